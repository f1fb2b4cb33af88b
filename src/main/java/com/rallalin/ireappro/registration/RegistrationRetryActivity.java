/*
 * Looks a device up again with the reference held by SalesFilter when the user taps retry, through
 * a DeviceLookupFragment and a SecurityFragment added in onCreate under fixed tags. When a device
 * comes back, its store details and company configuration go to default SharedPreferences, its
 * company, store and device go to the database, and LoginActivity opens. A result with neither
 * error nor device starts a security fetch, and a failure of that fetch with no error sends the
 * user back to RegistrationActivity. onResume keeps the progress indicator in step with whether
 * the lookup fragment is still searching.
 */
package com.rallalin.ireappro.registration;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallalin.ireappro.LoginActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Configuration;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.ErrorInfo;

import app.rest.BaseActivity;
import app.rest.DeviceLookupFragment;
import app.rest.SecurityFragment;
import app.ui.AppDatabase;
import app.ui.SalesFilter;

public class RegistrationRetryActivity extends BaseActivity implements View.OnClickListener,
        DeviceLookupFragment.DeviceListener, SecurityFragment.SecurityListener {

    private Button retryButton;
    private iReapApplication app;
    private AppDatabase dataStore;
    private FirebaseAnalytics analytics;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_registration_retry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (iReapApplication) getApplication();
        dataStore = AppDatabase.getInstance(this);
        analytics=FirebaseAnalytics.getInstance(this);

        // Both fragments are looked up by tag before adding, so a recreated activity reuses the
        // restored instances; onResume and onClick depend on these exact tags.
        DeviceLookupFragment fragment = (DeviceLookupFragment) getFragmentManager().findFragmentByTag("FIND_FRAGMENT");

        if (fragment == null) {
            fragment = DeviceLookupFragment.newInstance("FIND_FRAGMENT");
            getFragmentManager().beginTransaction()
                    .add(fragment, "FIND_FRAGMENT").commit();
        }

        SecurityFragment secureFragment = (SecurityFragment) getFragmentManager().findFragmentByTag("SEC_FRAGMENT");

        if (secureFragment == null) {
            secureFragment = SecurityFragment.newInstance("SEC_FRAGMENT");
            getFragmentManager().beginTransaction()
                    .add(secureFragment, "SEC_FRAGMENT").commit();
        }

        retryButton = (Button) findViewById(R.id.button_registration_retry);
        retryButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs the progress indicator with the fragment's state, for example when the user
        // returns while a search is still running.
        DeviceLookupFragment fragment = (DeviceLookupFragment) getFragmentManager().findFragmentByTag("FIND_FRAGMENT");
        if (fragment != null) {
            if (fragment.isSearching()) {
                showProgress();
            } else {
                dismissProgress();
            }
        }
    }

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
            case R.id.button_registration_retry:
                try {
                    analytics.logEvent("registration_tap_retry", null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                DeviceLookupFragment fragment = (DeviceLookupFragment) getFragmentManager().findFragmentByTag("FIND_FRAGMENT");
                if (fragment != null) {
                    // Uses whatever reference the SalesFilter singleton holds at the moment of the
                    // tap.
                    fragment.searchDevice(SalesFilter.getInstance().getReference());
                }
                break;
        }
    }

    @Override
    public void onSearchStarted(String tag) {
        new StringBuilder().append("pre execute: ").append(tag);
        showProgress();
    }

    @Override
    public void onDeviceResult(ErrorInfo errorInfo, Device device) {

        // Three outcomes: an error shows an alert, a device is saved and leads to login, and
        // neither falls through to the security fetch.
        dismissProgress();

        if (errorInfo != null) {
            showErrorAlert("RegistraRetryActivity", errorInfo);
        } else if (device != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("registered", true);
            editor.putBoolean("reset", true);
            // device.getStore() and device.getCompany() are used without null checks; optional
            // store fields are written only when non-empty, so earlier values under those keys
            // stay otherwise.
            editor.putString("storeName", device.getStore().getName());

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
                editor.putString("amountDecimalPoint", String.valueOf(config.getAmountDecimalNum()));
                editor.putString("quantityDecimalPoint", String.valueOf(config.getQuantityDecimalNum()));
            }
            editor.apply();
            editor.commit();

            // Unlike RegistrationActivity, this path inserts the company and store itself as well
            // as the device.
            dataStore.companyDao.saveCompany(device.getCompany());
            dataStore.storeDao.insert(device.getStore());
            dataStore.deviceDao.insert(device);
            dataStore.localVarDao.setRegistered(true);

            app.setDevice(device);
            startActivity(new Intent(RegistrationRetryActivity.this, LoginActivity.class));
            finish();

        } else {
            // The security fetch's failure comes back through onFailure.
            SecurityFragment secureFragment = (SecurityFragment) getFragmentManager().findFragmentByTag("SEC_FRAGMENT");
            if (secureFragment != null) {
                secureFragment.fetchSecurity();
            }
        }
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {

        dismissProgress();
        // A null error means the user returns to RegistrationActivity and this screen closes; a
        // non-null error shows an alert and keeps this screen open for another retry.
        if (errorInfo == null) {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
        } else {
            showErrorAlert("RegistraRetryActivity", errorInfo);
        }
    }
}
