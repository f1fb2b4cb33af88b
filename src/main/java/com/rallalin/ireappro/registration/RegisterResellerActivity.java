/*
 * Collects an optional reseller email and finishes company registration from the company,
 * configuration, default store and active user already held by the application object. Clicking
 * register either goes straight to registration with no reseller, or first looks the reseller up
 * by email through a headless fragment tagged "RESELLER_FRAGMENT", whose onResellerResult callback
 * either continues or shows an alert. The registration request goes through a second headless
 * fragment tagged "REGISTER_FRAGMENT". Its onRegisterResult callback saves the result locally,
 * flags the app as registered, may start RegistrationIntentService, and replaces the task with
 * RegistrationInfoActivity.
 */
package com.rallalin.ireappro.registration;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.RegistrationIntentService;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Company;
import com.rallalin.ireappro.model.Configuration;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.RegisterCompany;
import com.rallalin.ireappro.model.Reseller;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.User;

import app.rest.BaseActivity;
import app.rest.RegisterFragment;
import app.rest.RestResellerFragment;
import app.ui.AppDatabase;
import app.ui.SalesFilter;

public class RegisterResellerActivity extends BaseActivity implements
        RestResellerFragment.ResellerListener,
        RegisterFragment.RegisterCallback {

    private EditText emailField;
    private Button registerButton;
    private AppDatabase storage;
    private iReapApplication application;

    /**
     * Only a SUCCESS status from GooglePlayServicesUtil returns true; any other status is logged
     * and gives false, so the caller skips starting the service instead of failing registration.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
                Log.i("RegisterReseller", "This device is not supported.");
            return false;
        }
        return true;
    }

    /**
     * When any of company, configuration, default store or active user is null, or the register
     * fragment is not found by its tag, no request is sent and no alert is shown. The Device
     * carries the SalesFilter reference as its mobile id, the same key onRegisterResult later uses
     * to read the stored device back.
     */
    private void registerCompany(Reseller reseller) {
        Company company;
        Store store;
        Configuration configuration;
        User user;
        Device device;

        company = application.getCompany();
        configuration = application.getConfiguration();
        store = application.getDefaultStore();
        user = application.getActiveUser();
        if (company != null && configuration != null && store != null && user != null) {
            device = new Device();
            device.setMobileId(SalesFilter.getInstance().getReference());

            RegisterCompany params = new RegisterCompany(
                    company,
                    user,
                    device,
                    store,
                    configuration);
            RegisterFragment fragment = (RegisterFragment) getFragmentManager().findFragmentByTag("REGISTER_FRAGMENT");
            if (fragment != null) {
                // A null reseller comes from a blank email field and sends no reseller email;
                // otherwise the email is taken from the Reseller the server returned, not from the
                // typed text.
                if (reseller == null)
                    fragment.registerCompany(params, null);
                else
                    fragment.registerCompany(params, reseller.getEmail());
            }
        }
    }

    private void submitReseller() {
        RestResellerFragment fragment;

        // The blank test trims whitespace, so "   " counts as no reseller, but a non-blank entry
        // is passed to requestByEmail untrimmed.
        if (emailField.getText().toString().trim().isEmpty()) {
            this.registerCompany(null);
        } else {
            fragment = (RestResellerFragment) getFragmentManager().findFragmentByTag("RESELLER_FRAGMENT");
            if (fragment != null)
                fragment.requestByEmail(emailField.getText().toString());
        }
    }

    /**
     * An error hides progress and shows it; a found reseller goes on to registration with progress
     * left up until onRegisterResult; no error and no reseller means the email matched nothing,
     * and the alert names the typed email.
     */
    @Override
    public void onResellerResult(ErrorInfo error, Reseller result) {

        if (error != null) {
            dismissProgress();
            showErrorAlert("RegisterReseller", error);
        } else if (result != null) {
            this.registerCompany(result);
        } else {
            dismissProgress();
            showAlert("RegisterReseller", getString(R.string.error_registration_invalid_reseller, emailField.getText().toString()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (iReapApplication) getApplication();
        storage = AppDatabase.getInstance(this);

        emailField = (EditText) findViewById(R.id.form_reseller_email);
        registerButton = (Button) findViewById(R.id.button_reseller_register);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReseller();
            }
        });

        // Looking a fragment up by tag before adding it means that when the activity is recreated,
        // the fragment manager's restored instance is reused rather than a second one being added
        // under the same tag.
        RestResellerFragment findFragment = (RestResellerFragment) getFragmentManager().findFragmentByTag("RESELLER_FRAGMENT");
        if (findFragment == null) {
            findFragment = RestResellerFragment.newInstance("RESELLER_FRAGMENT");
            getFragmentManager().beginTransaction().add(findFragment, "RESELLER_FRAGMENT").commit();
        }

        RegisterFragment fragment = (RegisterFragment) getFragmentManager().findFragmentByTag("REGISTER_FRAGMENT");
        if (fragment == null) {
            fragment = RegisterFragment.newInstance("REGISTER_FRAGMENT");
            getFragmentManager().beginTransaction().add(fragment, "REGISTER_FRAGMENT").commit();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onRegisterResult(ErrorInfo error, RegisterCompany result) {
        // Progress is dismissed first, so it ends on every outcome, including the caught failure
        // below.
        dismissProgress();
        if (error != null) {
            showErrorAlert("RegisterReseller", error);
        } else if (result != null) {
            try {
                Intent intent;
                String topicName;
                // An exception anywhere from here to finish, such as a null store in the result,
                // is caught below; the user then stays on this screen with a toast.
                storage.companyRegistrar.register(result);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("registered", true);
                editor.putString("storeName", result.getStore().getName());
                editor.apply();
                editor.commit();
                storage.localVarDao.setRegistered(true);
                // The topic name is "COMP_" plus the stored company id, so id 42 gives "COMP_42";
                // without Play services or a stored company, registration still completes without
                // starting the service.
                if (checkPlayServices()) {
                    Company company = storage.companyDao.getCompany();
                    if (company != null) {
                        topicName ="COMP_" + String.valueOf(company.getId());
                        intent = new Intent(this, RegistrationIntentService.class);
                        intent.putExtra("CompanyKey", topicName);
                        startService(intent);
                    }
                }
                // The application's device is the stored row found by the same mobile id sent in
                // the request, not the bare Device built in registerCompany.
                Device device = storage.deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
                application.setDevice(device);
                intent = new Intent(this, RegistrationInfoActivity.class);
                if (result.getAdmin() != null) intent.putExtra("email", result.getAdmin().getEmail());
                // closing all activities in task
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } catch (Exception ex) {
                Log.e("RegisterReseller", "error saving object to local db", ex);
                Toast.makeText(this, "Registration failed, unable to save registration information to local storage", Toast.LENGTH_LONG).show();
            }
        } else {
            // A null result with no error is treated as a server failure.
            showAlert("RegisterReseller", getString(R.string.error_server));
        }
    }

    /**
     * Progress is shown for every mode, so both the reseller lookup and the registration request
     * display it.
     */
    @Override
    public void onSearchStarted(String mode) {
        showProgress();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_register_reseller;
    }
}
