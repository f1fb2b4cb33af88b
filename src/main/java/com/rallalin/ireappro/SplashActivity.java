/*
 * Startup screen that routes the device to login, registration or a retry screen. onCreate
 * attaches two headless fragments tagged FIND_FRAGMENT and SEC_FRAGMENT, starts the token service,
 * syncs the language topic and starts a device lookup. onDeviceResult retries failed lookups
 * twice, 500 ms apart, and then hands over to onFindDeviceFailed. A found device is either
 * restored from the database or stored as a new registration; with no device, local registration
 * is cleared and a security fetch starts, whose onFailure outcome chooses the next screen.
 * Registration is tracked both in the "registered" preference and in the localVarDao flag, and
 * each branch reconciles the two first.
 */
package com.rallalin.ireappro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rallalin.ireappro.model.Company;
import com.rallalin.ireappro.model.Configuration;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.registration.RegistrationActivity;
import com.rallalin.ireappro.registration.RegistrationRetryActivity;

import app.rest.DeviceLookupFragment;
import app.rest.SecurityFragment;
import app.sync.SyncUtils;
import app.ui.AppDatabase;
import app.ui.SalesFilter;

public class SplashActivity extends Activity implements DeviceLookupFragment.DeviceListener, SecurityFragment.SecurityListener {

    private iReapApplication app;
    private AppDatabase appState;

    /**
     * Retry counters for device lookup and security fetch. Both are reset in onCreate and capped
     * at 2, which allows three attempts each.
     */
    private int findRetryCount, securityRetryCount;

    private FirebaseAnalytics analytics;

    /**
     * SERVICE_VERSION_UPDATE_REQUIRED also counts as available here, so only other results stop
     * the token service from starting.
     */
    private boolean isPlayServicesAvailable(){
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);
        if(result == ConnectionResult.SUCCESS){
            return true;
        }
        else if(result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED){
            return true;
        }
        else{
            Log.i("SplashActivity", "This device is not supported.");
            return false;
        }
    }

    @Override
    public void onDeviceResult(ErrorInfo info, Device device) {
        if(info != null){
            //failure or network error, problem
            // retrying to search device details
            if(findRetryCount<2){
                findRetryCount++;
                new Handler().postDelayed(new FindDeviceRetryTask(info), 500);
            }
            else{
                //give up
                onFindDeviceFailed(info);
            }
        }
        else{

            //success
            if( findRetryCount == 0){
                // The event name records which attempt succeeded. Logging errors are caught so
                // analytics cannot interrupt startup.
                try {
                    analytics.logEvent("registration_retry_find_device_first", null);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if( findRetryCount == 1){
                try {
                    analytics.logEvent("registration_retry_find_device_second", null);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if( findRetryCount == 2){
                try {
                    analytics.logEvent("registration_retry_find_device_third", null);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            if(device!=null){

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean registered = prefs.getBoolean("registered", false);
                if(!registered){
                    // the preference value is missing, restore it from the stored flag
                    if (appState.localVarDao.isRegistered()) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("registered", true);
                        editor.apply();
                        editor.commit();
                        registered = true;
                    }
                }
                else {
                    //when preference = TRUE, keep the stored flag in line with it
                    appState.localVarDao.setRegistered(true);
                }


                if (registered){
                    // When already registered, the stored Device is used instead of the one just
                    // returned. It is found by the same SalesFilter reference used as the search
                    // key.
                    Device savedDevice = appState.deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
                    if(savedDevice!=null){
                        app.setDevice(savedDevice);
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                        SplashActivity.this.finish();
                    }
                    else{
                        // Registered but with no stored device: a dialog that cannot be cancelled
                        // is shown, and OK only logs the event and closes the activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.app_name));
                        builder.setMessage(getString(R.string.error_invalid_database));
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    analytics.logEvent("registration_retry_invalid_database", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                finish();
                            }
                        });

                        builder.create();
                        builder.show();
                    }
                }
                else{
                    // First registration: "reset" is set together with "registered". Address
                    // fields that are null or empty are skipped, so any value already stored under
                    // those keys stays as it is.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("registered", true);
                    editor.putBoolean("reset", true);
                    editor.putString("storeName", device.getStore().getName());
                    if(device.getStore().getAddress()!=null && !device.getStore().getAddress().isEmpty())
                        editor.putString("storeStreet", device.getStore().getAddress());

                    if(device.getStore().getCity()!=null && !device.getStore().getCity().isEmpty())
                        editor.putString("storeCity", device.getStore().getCity());

                    if(device.getStore().getState()!=null && !device.getStore().getState().isEmpty())
                        editor.putString("storeState", device.getStore().getState());

                    if(device.getStore().getCountry()!=null && !device.getStore().getCountry().isEmpty())
                        editor.putString("storeCountry", device.getStore().getCountry());

                    if(device.getStore().getPhone()!=null && !device.getStore().getPhone().isEmpty())
                        editor.putString("storePhone", device.getStore().getPhone());

                    //check if COMPANY has configuration object
                    if(device.getCompany().getConfiguration()!=null){
                        // Decimal counts are stored as strings, so a count of 2 is written as "2".
                        // Without a configuration the currency and decimal keys stay unchanged.
                        Configuration  conf = device.getCompany().getConfiguration();
                        editor.putString("currency", conf.getCurrency());
                        editor.putString("costingMethod", conf.getCostingMethod());
                        editor.putString("amountDecimalPoint", String.valueOf(conf.getAmountDecimalNum()));
                        editor.putString("quantityDecimalPoint", String.valueOf(conf.getQuantityDecimalNum()));
                    }

                    editor.apply();
                    editor.commit();

                    appState.companyDao.saveCompany(device.getCompany());
                    appState.storeDao.insert(device.getStore());

                    appState.deviceDao.insert(device);
                    // The local flag is set after the company, store and device rows are written.
                    // setDevice then makes this device the application's current one before
                    // LoginActivity starts.
                    appState.localVarDao.setRegistered(true);

                    app.setDevice(device);

                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
            }
            else{
                // No device was returned. If the device was registered, all local registration is
                // undone: both flags, the sync account, the company topic, every table and the
                // listed preference keys.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean registered = prefs.getBoolean("registered", false);
                if (registered) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("registered", false);
                    editor.apply();
                    editor.commit();

                    appState.localVarDao.setRegistered(false);
                    SyncUtils.removeSyncAccount(this);

                    // unsubscribe from the company topic before deleting data
                    Device savedDevice = appState.deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
                    if (savedDevice != null) {
                        // Builds the topic from the company id, for example 42 gives "COMP_42".
                        // This is the same form onCreate passes to the registration service.
                        String topicWithPrefix = "COMP_" + String.valueOf(savedDevice.getCompany().getId());

                        Intent i = new Intent(this, UnRegistrationIntentService.class);
                        i.putExtra("CompanyKey", topicWithPrefix);
                        startService(i);
                    }

                    appState.dropAllTables();
                    // The same editor is reused for these removals and applied again once the
                    // tables are dropped.
                    editor.remove("lastCounterInvTrans");
                    editor.remove("lastArticle");
                    editor.remove("lastCounterArticle");
                    editor.remove("isRegisterDevice");
                    editor.apply();
                    editor.commit();

                }
                else{
                    appState.localVarDao.setRegistered(false);
                }

                // Whether or not the device was registered, the security fetch runs next.
                // onFailure below handles its reported outcome.
                SecurityFragment sFragment = (SecurityFragment) getFragmentManager()
                        .findFragmentByTag("SEC_FRAGMENT");


                if(sFragment!=null){
                    sFragment.fetchSecurity();
                }

            }
        }
    }

    /**
     * Posted 500 ms after a failed lookup. The fragment is looked up by tag when the task runs; if
     * it is gone, the error that caused the retry is treated as final.
     */
    class FindDeviceRetryTask implements Runnable{

        private ErrorInfo errorInfo;
        public FindDeviceRetryTask(ErrorInfo info){
            errorInfo = info;
        }

        @Override
        public void run() {

            DeviceLookupFragment dlFragment = (DeviceLookupFragment) getFragmentManager()
                    .findFragmentByTag("FIND_FRAGMENT");

            if (dlFragment != null) {
                dlFragment.searchDevice(SalesFilter.getInstance().getReference());
            }
            else{
                 try {
                analytics.logEvent("registration_retry_fragment_null", null);
                }catch (Exception e){
                e.printStackTrace();
                }

                onFindDeviceFailed(errorInfo);
            }
        }
    }

    /**
     * Final lookup failure. The flags are reconciled as in onDeviceResult. A registered device
     * with a stored record goes on to login; a registered device without one gets the database
     * dialog. An unregistered device gets a toast and the retry screen.
     */
    void onFindDeviceFailed(ErrorInfo info){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean registered = prefs.getBoolean("registered", false);

        if(!registered){
            // the preference value is missing, restore it from the stored flag
            if(appState.localVarDao.isRegistered()){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("registered", true);
                editor.apply();
                editor.commit();

                registered = true;
            }
        }
        else{
            //when preference = TRUE, keep the stored flag in line with it
            appState.localVarDao.setRegistered(true);
        }

        if(registered) {
            Device savedDevice = appState.deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
            if(savedDevice!=null) {
                app.setDevice(savedDevice);

                try {
                    analytics.logEvent("registration_find_device_third_err_login", null);
                }catch (Exception e){
                    e.printStackTrace();
                }

                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.error_invalid_database));
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            analytics.logEvent("registration_retry_invalid_database", null);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        finish();
                    }
                });

                builder.create();
                builder.show();
            }
        }
        else {
            // info is non-null here because both callers pass the failing ErrorInfo. Code 0 marks
            // a network error and gets a long toast; any other code gets a short server-error
            // toast.
            if (info.getCode() == 0) {
                //network error
                Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
            } else {
                //failure
                Toast.makeText(this, R.string.error_server, Toast.LENGTH_SHORT).show();
            }

            try {
                analytics.logEvent("registration_find_device_third_err_retry", null);
            }catch (Exception e){
                e.printStackTrace();
            }

            Intent intent = new Intent(this, RegistrationRetryActivity.class);
            startActivity(intent);
            SplashActivity.this.finish();
        }
    }

    /**
     * Posted by onFailure to open registration 500 ms later and close the splash screen.
     */
    class RegistrationRedirectTask implements Runnable{
        @Override
        public void run() {
            Intent intent = new Intent(SplashActivity.this, RegistrationActivity.class);
            startActivity(intent);
            SplashActivity.this.finish();
        }
    }

    /**
     * Retries the security fetch through the fragment found by tag. If the fragment is gone, it
     * goes straight to the retry screen.
     */
    class SecurityRetryTask implements Runnable{

        private ErrorInfo errorInfo;
        public SecurityRetryTask(ErrorInfo info){
            this.errorInfo = info;
        }

        @Override
        public void run() {
            SecurityFragment sFragment = (SecurityFragment) getFragmentManager()
                    .findFragmentByTag("SEC_FRAGMENT");
            if (sFragment != null) {
                sFragment.fetchSecurity();
            }
            else{
                try {
                    analytics.logEvent("registration_retry_security_frag_null", null);
                }catch (Exception e){
                    e.printStackTrace();
                }
                Intent intent = new Intent(SplashActivity.this, RegistrationRetryActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }

        }
    }

    /**
     * Keeps exactly one language topic subscribed and records it under "topic_lang". "id" in any
     * letter case selects "id"; anything else, null included, selects "en". Example: stored "en"
     * and language "ID" unsubscribe "en", subscribe "id" and store "id". If the stored topic
     * already matches, no messaging call is made.
     */
    void updateTopicLanguage(String language){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String oldTopic = "topic_lang";

        SharedPreferences.Editor editor = prefs.edit();
        String topicLang = prefs.getString(oldTopic, "");
        if(language!=null && language.toLowerCase().equals("id")){
            if(topicLang.isEmpty()){
                FirebaseMessaging.getInstance().subscribeToTopic("id");
            }
            else if(!topicLang.equals("id")){
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topicLang);
                FirebaseMessaging.getInstance().subscribeToTopic("id");
            }

            editor.putString(oldTopic, "id");
            editor.apply();
        }
        else{
            if(topicLang.isEmpty()){
                FirebaseMessaging.getInstance().subscribeToTopic("en");
            }
            else if(!topicLang.equals("en")){
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topicLang);
                FirebaseMessaging.getInstance().subscribeToTopic("en");
            }

            editor.putString(oldTopic, "en");
            editor.apply();
        }

    }


    @Override
    public void onSearchStarted(String result) {
        // nothing to do before the search starts
    }

    @Override
    public void onFailure(ErrorInfo info) {
        if(info==null){

            if(securityRetryCount==0){
                try {
                    analytics.logEvent("registration_retry_security_first", null);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if(securityRetryCount==1){
                try {
                    analytics.logEvent("registration_retry_security_second", null);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if(securityRetryCount==2){
                try {
                    analytics.logEvent("registration_retry_security_third", null);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            new Handler().postDelayed(new RegistrationRedirectTask(), 500);
        }
        else{
            //server / server communication problem, will retry to fetch security code
            if( securityRetryCount<2 ){
                securityRetryCount++;
                new Handler().postDelayed(new SecurityRetryTask(info), 500);
            }
            else{
                try {
                    analytics.logEvent("registration_security_third_err_retry", null);
                }catch (Exception e){
                    e.printStackTrace();
                }

                Intent intent = new Intent(this, RegistrationRetryActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        app = (iReapApplication) getApplication();
        appState = AppDatabase.getInstance(this);

        analytics = FirebaseAnalytics.getInstance(this);

        // Reset on each creation, so a recreated activity gets a fresh set of three attempts.
        findRetryCount = 0;
        securityRetryCount = 0;

        DeviceLookupFragment deviceFragment =
                (DeviceLookupFragment) getFragmentManager().findFragmentByTag("FIND_FRAGMENT");
        // let's add a background lookup service
        if (deviceFragment == null) {
            deviceFragment = DeviceLookupFragment.newInstance("FIND_FRAGMENT");
            getFragmentManager().beginTransaction()
                    .add(deviceFragment, "FIND_FRAGMENT")
                    .commit();
        }

        SecurityFragment securityFragment =
                (SecurityFragment) getFragmentManager().findFragmentByTag("SEC_FRAGMENT");
        // let's add a background lookup service
        if (securityFragment == null) {
            securityFragment = SecurityFragment.newInstance("SEC_FRAGMENT");
            getFragmentManager().beginTransaction()
                    .add(securityFragment, "SEC_FRAGMENT")
                    .commit();
        }

        final TextView versionLabel = (TextView) findViewById(R.id.apps_title);
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // Example: versionName "1.2" and versionCode 34 give "iReap Pro version 1.2 r34".
            String buildVersion = " r"+ String.valueOf(versionCode);
            versionLabel.setText("iReap Pro version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName+buildVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        getActionBar().hide();
        ImageView imgView = (ImageView) findViewById(R.id.logo);
        imgView.setBackgroundResource(R.drawable.anilogo);

        AnimationDrawable frameAnimation = (AnimationDrawable) imgView.getBackground();
        // Not one-shot, so the logo animation loops until the activity finishes.
        frameAnimation.setOneShot(false);
        frameAnimation.start();


        if(isPlayServicesAvailable()){
            Intent intent = new Intent(this, RegistrationIntentService.class);
            final Company comp = appState.companyDao.getCompany();
            // The company topic is passed only when a company is stored; otherwise the service
            // starts without CompanyKey.
            if(comp!=null) {
                String topicWithPrefix = "COMP_"+String.valueOf(comp.getId());
                intent.putExtra("CompanyKey", topicWithPrefix);

            }
            startService(intent);
        }

        try {
            String currentLang = getResources().getString(R.string.mode_lang);
            updateTopicLanguage(currentLang);
        }catch(Exception e){
            e.printStackTrace();
        }

        // Called on the local instance because the add transaction above is committed
        // asynchronously and may not be found by tag yet.
        deviceFragment.searchDevice(SalesFilter.getInstance().getReference());
    }
}
