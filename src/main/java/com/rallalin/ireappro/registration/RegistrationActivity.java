/*
 * Shows the entry screen for a device that is not yet registered. It offers two paths: joining an
 * existing store with a six-character activation code, or opening new-store registration. It also
 * holds help, terms and chat links and a free-trial banner that appears after a delay. The code
 * goes to a TokenFragment added under the tag "TOKEN_FRAGMENT", which reports back through
 * onRequestStarted and onDeviceReceived. On success the device, store details and company
 * configuration are written to the database and default SharedPreferences, and a company topic is
 * handed to RegistrationIntentService when Google Play services is available. Control then passes
 * to LoginActivity, and preference flags keep the first-run analytics events and topic
 * subscription from repeating while preferences are kept.
 */
package com.rallalin.ireappro.registration;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rallalin.ireappro.LoginActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.RegistrationIntentService;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Company;
import com.rallalin.ireappro.model.Configuration;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Token;

import app.rest.BaseActivity;
import app.rest.TokenFragment;
import app.ui.AppDatabase;
import app.ui.AppUtils;

/**
 * Acts as the callback for the TokenFragment found by the tag "TOKEN_FRAGMENT"; onCreate and
 * onClick both use that exact string, so they must change together.
 */
public class RegistrationActivity extends BaseActivity implements View.OnClickListener, TokenFragment.TokenCallback {

    /**
     * Used to read business hours for the help link and to hold the device once activation
     * succeeds.
     */
    private iReapApplication app;
    /**
     * Database holding the device, company and local registration flag.
     */
    private AppDatabase dataStore;

    private Button registerButton;
    private Button joinButton;
    private EditText tokenEditText;
    private LinearLayout activateLayout;
    private TextView activateText;
    private ImageView activateImage;
    private ImageView diagramImage;
    private ImageView helpImage;
    private LinearLayout addStoreLayout;
    private FirebaseAnalytics analytics;

    private LinearLayout needHelpLayout;
    /**
     * Returns true only when Google Play services reports SUCCESS; any other result code is logged
     * and treated as unavailable, which skips the company topic subscription after activation.
     */
    private boolean isGooglePlayAvailable() {
        int checkVal = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (checkVal != ConnectionResult.SUCCESS) {
            Log.i("RegistrationActivity", "This device is not supported.");
            return false;
        }
        return true;
    }
    /**
     * Builds a full-window banner dialog that closes when its image is tapped, picks the banner
     * from the SIM country and the language setting, and shows it one second later.
     */
    private void showFreeTrialDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogFreeTrial).create();
        LayoutInflater inflater = LayoutInflater.from(this);

        final View dialogLayout = inflater.inflate(R.layout.dialog_ireap_free_trial, null);
        final ImageView free_trial_img = (ImageView) dialogLayout.findViewById(R.id.banner_image);

        free_trial_img.setImageResource(R.drawable.ireap_free_trial);
        free_trial_img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { dialog.dismiss();
            }
        });
        // Stays -1 when there is no telephony service or no code matches, and -1 never equals 95,
        // so the language setting then picks the banner.
        int selected = -1;
        // Both arrays are read with the same index, so they must keep the same order and length.
        String accepted_cc_names[] = this.getResources().getStringArray(R.array.CountryCodesNames);
        String accepted_cc_codes[] = this.getResources().getStringArray(R.array.CountryCodes);

        TelephonyManager tel = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
        if (tel != null) {
            // Matching uses exact equals against the uppercased SIM ISO code, so entries in
            // CountryCodes must be stored in upper case to be found.
            String networkOperator = tel.getSimCountryIso().toUpperCase();
            new StringBuilder().append("sim iso country code: ").append(networkOperator);
            for (int i = 0; i < accepted_cc_codes.length; i++) {
                if (accepted_cc_codes[i].equals(networkOperator)) {
                    selected = i;
                    break;
                }
            }
        }
        if (selected != -1) {
            new StringBuilder().append("country code found, selected: ").append(selected);
            String selected_cc = accepted_cc_names[selected];
        }

        // Only index 95 of CountryCodes forces the first banner; any other index, for example 12
        // with lang_setting "en", falls to the language check and ends with ireap_free_trial_en.
        if (selected == 95) {
            free_trial_img.setImageResource(R.drawable.ireap_free_trial);
        } else {
            String lang = this.getResources().getString(R.string.lang_setting);
            if (lang.equalsIgnoreCase("Id")) {
                free_trial_img.setImageResource(R.drawable.ireap_free_trial);
            } else {
                free_trial_img.setImageResource(R.drawable.ireap_free_trial_en);
            }
        }


        dialog.setView(dialogLayout);

        dialog.setCancelable(true);

        dialog.getWindow().setDimAmount(0.7f);

        // The window is set to full screen width and 90% of screen height, for example 1080 by
        // 2000 pixels gives 1080 by 1800.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = (int) (displayMetrics.heightPixels * 0.9);
        dialog.getWindow().setLayout(width, height);
        // Showing is posted 1000 ms later on the main thread, so it runs after onCreate returns;
        // BadTokenException is caught because by then the activity window may no longer be valid.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }
    /**
     * Supplies the layout to BaseActivity; the view lookups in onCreate expect the ids from this
     * layout.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_registration;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (iReapApplication) getApplication();
        dataStore = AppDatabase.getInstance(this);
        analytics = FirebaseAnalytics.getInstance(this);

        // Looks the fragment up before adding it, so a recreated activity reuses the instance the
        // fragment manager restored instead of adding a second one.
        TokenFragment fragment = (TokenFragment) getFragmentManager().findFragmentByTag("TOKEN_FRAGMENT");

        if (fragment == null) {
            fragment = TokenFragment.newInstance("TOKEN_FRAGMENT");
            getFragmentManager().beginTransaction()
                    .add(fragment, "TOKEN_FRAGMENT").commit();
        }
        registerButton = (Button) findViewById(R.id.button_reg);
        joinButton = (Button) findViewById(R.id.button_join);
        tokenEditText = (EditText) findViewById(R.id.registration_token);

        activateLayout = (LinearLayout) findViewById(R.id.activate_layout);
        activateText = (TextView) findViewById(R.id.text_activate);
        activateText.setText(Html.fromHtml(getString(R.string.registration_text_info2)));
        activateImage = (ImageView) findViewById(R.id.img_activate);
        diagramImage = (ImageView) findViewById(R.id.diagram);
        helpImage = (ImageView) findViewById(R.id.imghelp);
        addStoreLayout = (LinearLayout) findViewById(R.id.add_store_layout);
        needHelpLayout = (LinearLayout) findViewById(R.id.need_help_layout);
        // The activation panel starts hidden; the add-store row toggles it.
        activateLayout.setVisibility(View.GONE);
        // English diagram is the default and is replaced only when lang_setting equals "Id",
        // ignoring case, the same check used for the terms link and topic choice.
        diagramImage.setImageResource(R.drawable.register_img_en);
        String lang = this.getResources().getString(R.string.lang_setting);
        if (lang.equalsIgnoreCase("Id")) {
            diagramImage.setImageResource(R.drawable.register_img_id);
        }
        registerButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        TextView agree = (TextView) findViewById(R.id.agree);
        agree.setText(Html.fromHtml(getString(R.string.text_disclaimer)));
        agree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The terms page language follows the same "Id" check as the diagram.
                String termCondition = "https://www.pos-vendor.example/en/term-of-services.html";
                String lang = getResources().getString(R.string.lang_setting);
                if (lang.equalsIgnoreCase("Id")) {
                    termCondition = "https://www.pos-vendor.example/id/term-of-services.html";
                }

                Intent gm = new Intent(Intent.ACTION_VIEW);
                gm.setData(Uri.parse(termCondition));
                startActivity(gm);
            }
        });

        helpImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String url = getString(R.string.text_activate_url);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        needHelpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Business hours choose both the message text and the target number; the message
                // string is appended straight after the number, so those resources must carry
                // their own query-parameter text.
                boolean isBusinessHours = AppUtils.isBusinessHours(app);

                String pesan = null;
                String phoneNumber = null;

                if(isBusinessHours){
                    pesan = getResources().getString(R.string.registration_need_help_pesan);
                    phoneNumber = "+15550100001";
                }else{
                    pesan = getResources().getString(R.string.bot_registration);
                    phoneNumber = "+15550100002";
                }
                try {
                    String url = "https://api.whatsapp.com/send?phone="+phoneNumber+ pesan;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (Exception e) {
                    // startActivity throws when no app can open the link; the exception text is
                    // shown as a toast instead of crashing.
                    Toast.makeText(RegistrationActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        addStoreLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the activation panel and swaps its icon to match the new state.
                if (activateLayout.getVisibility() == View.GONE) {
                    activateLayout.setVisibility(View.VISIBLE);
                    activateImage.setImageResource(R.drawable.ic_down_device);

                } else {
                    activateLayout.setVisibility(View.GONE);
                    final Handler handler = new Handler();
                    activateImage.setImageResource(R.drawable.ic_add_device);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 200);
                }
            }
        });

        // Keeps the keyboard closed on entry even though the token field is on screen.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Scheduled on every onCreate, so recreating the activity schedules the banner again.
        showFreeTrialDialog();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        // Tests only whether the key exists, not its value, so the language topic subscription
        // happens once on a fresh preferences file.
        if(!pref.contains("isRegisterDevice")) {
            editor.putBoolean("isRegisterDevice", false);
            editor.apply();

            lang = getResources().getString(R.string.lang_setting);
            if (lang.equalsIgnoreCase("Id")) {
                FirebaseMessaging.getInstance().subscribeToTopic("unknownDeviceId");
            } else {
                FirebaseMessaging.getInstance().subscribeToTopic("unknownDeviceEn");
            }
        }

        // The flag is written before logging, so an analytics failure does not make the event fire
        // again on the next visit.
        boolean already_first_time_register_new_device_screen= pref.getBoolean("already_first_time_register_new_device_screen",false);
        if(!already_first_time_register_new_device_screen){
            editor.putBoolean("already_first_time_register_new_device_screen", true);
            editor.apply();
            try {
                analytics.logEvent("first_time_register_new_device_screen", null);
            } catch (Exception ex) {
                Log.e(this.getClass().getName(), "Firebase Analytics Error : " + ex.getMessage());
            }
        }

    }

    /**
     * Returns true without inflating any items, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_join:
                // Emptiness is checked on the untrimmed text, so input of only spaces passes here,
                // trims to length 0 and gets the too-short message.
                if (tokenEditText.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.error_registration_token_empty, Toast.LENGTH_LONG).show();
                } else {
                    // Example: " AB12CD " trims to six characters and passes, while seven
                    // characters such as "AB12CDE" get the same message as fewer than six.
                    String token = String.valueOf(tokenEditText.getText()).trim();
                    // Length is checked on the trimmed text, which is also the text that is sent.
                    // Only exactly six characters pass.
                    // Ten characters get their own voucher message; that check must stay first
                    // because the >6 branch would otherwise catch it.
                    if(token.length()==10){
                        Toast.makeText(this, R.string.error_registration_token_same_voucher, Toast.LENGTH_LONG).show();
                        return;
                    }else if(token.length()<6){
                        Toast.makeText(this, R.string.error_registration_token_less_then, Toast.LENGTH_LONG).show();
                        return;
                    }else if(token.length()>6){
                        Toast.makeText(this, R.string.error_registration_token_less_then, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The code is read and trimmed again from the field, giving the same value as
                    // token.
                    Token register = new Token();
                    register.setCode(tokenEditText.getText().toString().trim());

                    // When the fragment is not found, the tap does nothing; progress is shown only
                    // when the fragment calls onRequestStarted.
                    TokenFragment fragment = (TokenFragment) getFragmentManager().findFragmentByTag("TOKEN_FRAGMENT");
                    if (fragment != null) {
                        fragment.registerToken(register);
                    }
                }
                break;
            case R.id.button_reg:
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = pref.edit();
                // Logs the new-store analytics event only on the first tap, but opens
                // RegisterFirstpageActivity on every tap.
                boolean already_first_time_register_from_entry= pref.getBoolean("already_first_time_register_from_entry",false);
                if(!already_first_time_register_from_entry){
                    editor.putBoolean("already_first_time_register_from_entry", true);
                    editor.apply();
                    try {
                        analytics.logEvent("first_time_register_from_entry", null);
                    } catch (Exception ex) {
                        Log.e(this.getClass().getName(), "Firebase Analytics Error : " + ex.getMessage());
                    }
                }
                startActivity(new Intent(this, RegisterFirstpageActivity.class));
                break;
        }
    }

    @Override
    public void onDeviceReceived(ErrorInfo errorInfo, Device device) {

        // Progress is dismissed before any branch, pairing with showProgress in onRequestStarted.
        dismissProgress();

        if (errorInfo != null) {
            // A 404 gets the specific activation-code message; any other error code uses the
            // generic error alert. When both arguments are null, nothing further happens.
            if (errorInfo.getCode() == 404) {
                showAlert("RegistrationActivity", getString(R.string.error_activation_code));
            } else {
                showErrorAlert("RegistrationActivity", errorInfo);
            }
            try {
                analytics.logEvent("registration_activation_store_failed", null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (device != null) {

            try {
                // Any exception thrown from here through finish is caught and only printed, so
                // this screen stays open in that case.
                dataStore.deviceDao.save(device);

                try {
                    analytics.logEvent("registration_activation_store_success", null);
                } catch (Exception ex) {
                    Log.e("RegistrationActivity", "Firebase Analytics Error : " + ex.getMessage());
                }

                if (isGooglePlayAvailable()) {
                    // The company is read back from the database rather than from device; its
                    // topic key is "COMP_" plus the id, for example id 42 gives "COMP_42", passed
                    // as the CompanyKey extra.
                    Company comp = dataStore.companyDao.getCompany();
                    if (comp != null) {
                        String reg_id = "COMP_" + String.valueOf(comp.getId());
                        new StringBuilder().append("Subscribing topic: ").append(reg_id);
                        Intent intent = new Intent(this, RegistrationIntentService.class);
                        intent.putExtra("CompanyKey", reg_id);
                        startService(intent);
                    }
                }

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("registered", true);
                // device.getStore() and device.getCompany() are dereferenced without null checks,
                // so a null store or company throws into the catch below.
                editor.putString("storeName", device.getStore().getName());
                editor.putBoolean("reset", true);
                editor.putBoolean("displayGuide",false);

                // Each optional store field is written only when non-empty, so a value saved
                // earlier under that key stays when the new one is null or empty.
                if (device.getStore().getAddress() != null && !device.getStore().getAddress().isEmpty()) {
                    editor.putString("storeStreet", device.getStore().getAddress());
                }

                if (device.getStore().getCity() != null && !device.getStore().getCity().isEmpty()) {
                    editor.putString("storeCity", device.getStore().getCity());
                }

                if (device.getStore().getState() != null && !device.getStore().getState().isEmpty()) {
                    editor.putString("storeState", device.getStore().getState());
                }

                if (device.getStore().getCountry() != null && !device.getStore().getCountry().isEmpty()) {
                    editor.putString("storeCountry", device.getStore().getCountry());
                }

                if (device.getStore().getPhone() != null && !device.getStore().getPhone().isEmpty()) {
                    editor.putString("storePhone", device.getStore().getPhone());
                }

                if (device.getCompany().getConfiguration() != null) {
                    Configuration config = device.getCompany().getConfiguration();
                    editor.putString("currency", config.getCurrency());
                    editor.putString("costingMethod", config.getCostingMethod());
                    // Decimal counts are stored as strings, for example 2 becomes "2", so readers
                    // must parse them.
                    editor.putString("amountDecimalPoint", String.valueOf(config.getAmountDecimalNum()));
                    editor.putString("quantityDecimalPoint", String.valueOf(config.getQuantityDecimalNum()));
                }
                editor.putBoolean("youtube_disable", true);
                editor.apply();
                editor.commit();

                // The database flag is set alongside the "registered" preference so both stores
                // agree.
                dataStore.localVarDao.setRegistered(true);

                // The device is set on the application before LoginActivity starts, and finish
                // removes this screen from the back stack.
                app.setDevice(device);
                startActivity(new Intent(RegistrationActivity.this, LoginActivity.class));
                finish();


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTokenReceived(ErrorInfo errorInfo, Token token) {

    }

    /**
     * Paired with dismissProgress at the start of onDeviceReceived.
     */
    @Override
    public void onRequestStarted(final String tag) {
        showProgress();
    }
}
