/*
 * Runs the first registration screen, where the user enters a store name, email (typed twice),
 * password, phone and optional reseller email, then checks them against the server. Tapping Next
 * takes the store name as the company name, asks for location permission if needed, and tries to
 * reverse-geocode the device location into the address fields. It then validates the form and
 * shows an email confirmation dialog. Confirming starts a chain of lookups through three headless
 * fragments: company name, then user email, then reseller if one is given. Only when all pass does
 * saveRegistration build the Company, Store, User and Configuration on the application object and
 * open the second page.
 */
package com.rallalin.ireappro.registration;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Company;
import com.rallalin.ireappro.model.Configuration;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Reseller;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.User;

import app.rest.BaseActivity;
import app.rest.CompanyLookupFragment;
import app.rest.RestResellerFragment;
import app.rest.UserRestFragment;
import app.ui.ApiUrls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import androidx.core.content.ContextCompat;

/**
 * Acts as the callback target for all three lookup fragments, so each step of the company → user →
 * reseller chain resumes in one of the result methods at the bottom. Form drafts are kept in
 * default SharedPreferences between visits; the password is not part of that draft.
 */
public class RegisterFirstpageActivity extends BaseActivity implements CompanyLookupFragment.CompanyListener, UserRestFragment.UserCallback, RestResellerFragment.ResellerListener {

    private static final String TAG = RegisterFirstpageActivity.class.getSimpleName();

    /**
     * Request code shared by both permission request paths, so onRequestPermissionsResult can tell
     * its own results from any other request.
     */
    private static int REQUEST_LOCATION_PERMISSION = 1000;

    private iReapApplication app;
    private FirebaseAnalytics analytics;

    private EditText storeNameInput;
    private EditText emailInput;
    private EditText retypeEmailInput;
    private EditText passwordInput;
    private EditText phoneInput;
    private Spinner countryCodeSpinner;
    private EditText resellerEmailInput;
    private LinearLayout resellerLayout;
    private Button nextButton;

    private Spinner currencySpinner;
    private LinearLayout currencyLayout;
    private String[] currencies;
    private String[] currencyCountryCodes;

    /**
     * Fallback country name stored on the company; overwritten by the SIM match in onCreate and
     * again by any successful reverse-geocode.
     */
    private String country = "Indonesia";
    /**
     * Fallback index into the parallel country arrays and the country-code spinner, used when the
     * SIM country is not found.
     */
    private int defaultCountryIndex = 95;

    /**
     * Set from the store name field on each Next tap; onCompanyResult may rewrite it to a unique
     * variant before the company search is repeated.
     */
    private String companyName;
    /**
     * Address parts start empty and are only filled by a reverse-geocode, so a registration
     * without location keeps empty strings here.
     */
    private String address = "";
    private String city = "";
    private String state = "";
    private String region = "";
    private String postalCode = "";

    @Override
    protected int getLayoutResId() { return R.layout.activity_registration_firstpage; }

    /**
     * Receives the single fresh fix asked for by requestLocationUpdate when no last known location
     * exists, and fills the address fields the same way the getLastLocation listener does.
     */
    private LocationCallback locationCallback = new LocationCallback() {

        public void onLocationResult(LocationResult locationResult) {

            Location mLastLocation = locationResult.getLastLocation();
            Geocoder mGeocoder;
            mGeocoder = new Geocoder(getBaseContext(), Locale.getDefault());
            try {
                // Asks for at most one address match; only the first result is used.
                List<Address> addressList = mGeocoder.getFromLocation(
                        mLastLocation.getLatitude(), mLastLocation.getLongitude(), 1);
                // Each field is overwritten only when the geocoder returns a non-null, non-empty
                // value, so earlier values such as the SIM-derived country survive partial
                // results.
                if (addressList != null && addressList.size() > 0) {
                    if (addressList.get(0).getCountryName() != null && !addressList.get(0).getCountryName().isEmpty()) {
                        country = addressList.get(0).getCountryName();
                    }
                    if (addressList.get(0).getAdminArea() != null && !addressList.get(0).getAdminArea().isEmpty()) {
                        state = addressList.get(0).getAdminArea();
                    }
                    if (addressList.get(0).getSubAdminArea() != null && !addressList.get(0).getSubAdminArea().isEmpty()) {
                        city = addressList.get(0).getSubAdminArea();
                    }
                    if (addressList.get(0).getPostalCode() != null && !addressList.get(0).getPostalCode().isEmpty()) {
                        postalCode = addressList.get(0).getPostalCode();
                    }
                    if (addressList.get(0).getAddressLine(0) != null && !addressList.get(0).getAddressLine(0).isEmpty()) {
                        address = addressList.get(0).getAddressLine(0);
                    }

                }
            } catch (IOException e) {
                // A geocoder I/O failure leaves every address field as it was; registration can
                // still go on.
                e.printStackTrace();
            }
        }
    };

    /**
     * Assigned in requestLastLocation and requestLocationUpdate; it has no value before the first
     * location request.
     */
    FusedLocationProviderClient fusedLocationClient;

    /**
     * Binds views, registers the lookup fragments, and on a fresh start picks the country from the
     * SIM, sets currency visibility and restores the saved draft.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (iReapApplication)getApplication();
        analytics = FirebaseAnalytics.getInstance(this);

        nextButton = findViewById(R.id.button_next);
        storeNameInput = findViewById(R.id.form_store_name);
        emailInput = findViewById(R.id.form_user_email);
        retypeEmailInput = findViewById(R.id.form_user_retypeemail);
        passwordInput = findViewById(R.id.form_user_password);
        resellerEmailInput = findViewById(R.id.form_reseller_email);
        phoneInput = findViewById(R.id.form_user_phone);
        countryCodeSpinner = findViewById(R.id.spin_countrycode);

        // Must come before any countryCodeSpinner.setSelection call below, since selection needs
        // the adapter built here.
        setupCountryCodeSpinner();

        resellerLayout = findViewById(R.id.resellerlayout);
        resellerLayout.setVisibility(View.GONE);

        currencyLayout = findViewById(R.id.currency_layout);
        currencyLayout.setVisibility(View.GONE);
        currencySpinner = findViewById(R.id.currency);
        // currencies and currencyCountryCodes are read by the same index in onStart and
        // saveRegistration, and that index is also the currency spinner position, so all three
        // must stay in the same order.
        currencies = getResources().getStringArray(R.array.Currency);
        currencyCountryCodes = getResources().getStringArray(R.array.CurrencyCountryCode);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The company name is taken from the store name on every tap, which discards any
                // unique suffix added by an earlier duplicate check.
                companyName = String.valueOf(storeNameInput.getText());

                // Validation and the confirm dialog are reached from here only through the
                // permission flow, whether the permission is granted or refused.
                checkLocationPermissionAndProceed();

            }
        });

        // find company fragment
        CompanyLookupFragment companyLookupFragment =
                (CompanyLookupFragment) getFragmentManager().findFragmentByTag("findCompanyFragment");
        // Headless fragments are found by tag first so that a recreated activity reuses the
        // existing instances instead of adding duplicates; later steps look them up by the same
        // tags.
        if(companyLookupFragment == null) {
            companyLookupFragment = CompanyLookupFragment.newInstance("findCompanyFragment");
            getFragmentManager().beginTransaction().add(companyLookupFragment, "findCompanyFragment").commit();
        }

        // find user fragment
        UserRestFragment userFragment =
                (UserRestFragment) getFragmentManager().findFragmentByTag("findUserFragment");
        if(userFragment == null) {
            userFragment = UserRestFragment.newInstance("findUserFragment");
            getFragmentManager().beginTransaction().add(userFragment, "findUserFragment").commit();
        }

        // find reseller fragment
        RestResellerFragment resellerFragment =
                (RestResellerFragment) getFragmentManager().findFragmentByTag("findReseller");
        if(resellerFragment == null) {
            resellerFragment = RestResellerFragment.newInstance("findReseller");
            getFragmentManager().beginTransaction().add(resellerFragment, "findReseller").commit();
        }

        // Only on a fresh start; after recreation the views restore their own state and the draft
        // is not reapplied.
        if(savedInstanceState == null) {

            //fill in country on creation
            String[] countries = getResources().getStringArray(R.array.CountryCodesNames);
            String[] countriesCodes = getResources().getStringArray(R.array.CountryCodes);

            int selectedCountryIndex;
            // get country from network SIM
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // The SIM ISO code is uppercased and then matched exactly against CountryCodes, so
                // that array is expected to hold uppercase codes; an empty ISO string finds no
                // match and falls to the default.
                String code = telephonyManager.getSimCountryIso().toUpperCase();
                Log.d(TAG, "sim iso country code: " + code);

                int currentIndex = -1;
                // CountryCodes, CountryCodesNames and the country-code spinner (built from
                // PhoneCodes) are parallel, so the matched index selects the name and the dialing
                // code together.
                for (int i = 0; i < countriesCodes.length; ++i) {
                    if (countriesCodes[i].equals(code)) {
                        currentIndex = i;
                        break;
                    }
                }
                selectedCountryIndex = currentIndex;
            } else {
                selectedCountryIndex = -1;
                // Setting the default here does not end the work; the -1 check just below sets the
                // same selection again and resets the country name.
                countryCodeSpinner.setSelection(defaultCountryIndex);
            }

            // Example: a SIM whose ISO code is not listed gives -1, so country becomes "Indonesia"
            // and the spinner moves to index 95.
            if (selectedCountryIndex == -1) {
                country = "Indonesia";
                countryCodeSpinner.setSelection(defaultCountryIndex);
            } else {
                Log.d(TAG, "country code found, selected: " + selectedCountryIndex);
                country = countries[selectedCountryIndex];
                countryCodeSpinner.setSelection(selectedCountryIndex);
            }

            // The currency picker stays hidden for the default country index and for the "Id"
            // language setting; when hidden, the spinner still holds the selection made in
            // onStart, and saveRegistration reads it.
            if (selectedCountryIndex == defaultCountryIndex) {
                currencyLayout.setVisibility(View.GONE);
            } else if (getResources().getString(R.string.lang_setting).equalsIgnoreCase("Id")) {
                currencyLayout.setVisibility(View.GONE);
            } else {
                currencyLayout.setVisibility(View.VISIBLE);
            }

            // Sets the Next button to its skip wording.
            nextButton.setText(getResources().getString(R.string.button_company_next_skip));

            // Restores the draft written by validateAndShowConfirm and onBackPressed; missing keys
            // give empty strings, and the password field is never refilled.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String savedStoreName =  preferences.getString("registerStoreName", "");
            String savedCompanyName =  preferences.getString("registerCompanyName", "");
            String savedEmail =  preferences.getString("registerEmail", "");
            String savedEmailConfirm =  preferences.getString("registerEmailConfirm", "");
            String savedPhone =  preferences.getString("registerPhone", "");

            storeNameInput.setText(savedStoreName);
            companyName =  savedCompanyName;
            emailInput.setText(savedEmail);
            phoneInput.setText(savedPhone);
            retypeEmailInput.setText(savedEmailConfirm);
        }
        // hide keyboard initially
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Returns a four-digit string from 0000 to 9999; for example nextInt giving 7 is formatted as
     * "0007".
     */
    @SuppressLint("DefaultLocale")
    private String generateRandomSuffix() {
        Random rand = new Random();
        int randVal = rand.nextInt(10000);
        return String.format("%04d", randVal);
    }

    /**
     * True if either the GPS or the network provider is on; with both off, requestLastLocation
     * opens the location settings screen instead of reading a fix.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Starts a location lookup that finishes asynchronously; the address fields it fills are read
     * only when saveRegistration runs. Without permission it requests permission, and with
     * location off it opens the system location settings.
     */
    @SuppressWarnings("MissingPermission")
    private void requestLastLocation() {
        // Either coarse or fine is enough here, matching the checks made by the callers.
        if (hasLocationPermission()) {
            if (isLocationEnabled()) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                // A fresh client is fetched on each call and kept in the field that
                // requestLocationUpdate also assigns.
                fusedLocationClient.getLastLocation()
                        .addOnCompleteListener(
                                new OnCompleteListener<Location>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Location> task) {
                                        // A failed task is treated like a missing last location,
                                        // so both cases fall back to asking for one fresh update.
                                        Location location = task.isSuccessful() ? task.getResult() : null;
                                        if (location == null) {
                                            requestLocationUpdate();
                                        } else {
                                            Geocoder mGeocoder;
                                            mGeocoder = new Geocoder(getBaseContext(), Locale.getDefault());
                                            try {
                                                // Same reverse-geocode and per-field overwrite rules
                                                // as in locationCallback, applied to the cached last
                                                // location.
                                                List<Address> addressList = mGeocoder.getFromLocation(
                                                        location.getLatitude(), location.getLongitude(), 1);
                                                if (addressList != null && addressList.size() > 0) {
                                                    if (addressList.get(0).getCountryName() != null && !addressList.get(0).getCountryName().isEmpty()) {
                                                        country = addressList.get(0).getCountryName();
                                                    }
                                                    if (addressList.get(0).getAdminArea() != null && !addressList.get(0).getAdminArea().isEmpty()) {
                                                        state = addressList.get(0).getAdminArea();
                                                    }
                                                    if (addressList.get(0).getSubAdminArea() != null && !addressList.get(0).getSubAdminArea().isEmpty()) {
                                                        city = addressList.get(0).getSubAdminArea();
                                                    }
                                                    if (addressList.get(0).getPostalCode() != null && !addressList.get(0).getPostalCode().isEmpty()) {
                                                        postalCode = addressList.get(0).getPostalCode();
                                                    }
                                                    if (addressList.get(0).getAddressLine(0) != null && !addressList.get(0).getAddressLine(0).isEmpty()) {
                                                        address = addressList.get(0).getAddressLine(0);
                                                    }

                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
            } else {
                // location setting popup part
                // if location is not turned on, we open the setting popup to turn it on
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        } else { // we don't have location permission, we must request
            // This path returns through onRequestPermissionsResult, which calls this method again
            // once permission is granted.
            requestLocationPermission();
        }
    }

    // no last known location, ask for a single fresh update
    @SuppressWarnings("MissingPermission")
    private void requestLocationUpdate() {
        // Asks for exactly one high-accuracy fix with no delay; the result goes to
        // locationCallback on the calling thread's looper, and the request ends after that single
        // update.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        locationRequest.setNumUpdates(1);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Either coarse or fine permission is enough to count as having location access.
     */
    private boolean hasLocationPermission() {
        int permissionStateCoarse = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionStateFine = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionStateCoarse == PackageManager.PERMISSION_GRANTED
                || permissionStateFine == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lists coarse first, while checkLocationPermissionAndProceed lists fine first, so
     * grantResults[0] in onRequestPermissionsResult refers to whichever permission its caller put
     * first.
     */
    private void requestLocationPermission() {
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        ActivityCompat.requestPermissions(this, permissions, REQUEST_LOCATION_PERMISSION);
    }

    /**
     * Handles only REQUEST_LOCATION_PERMISSION and passes other codes to the superclass. Either
     * way the form is validated, so refusing location still lets registration continue without
     * address data.
     */
    @Override
    @SuppressWarnings("MissingPermission")
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Continues on the granted path only when both results came back and the first one
            // listed was granted; any other outcome goes to plain validation.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(
                                this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Location starts first, then validation runs right away; it does not wait for
                    // the asynchronous geocode.
                    requestLastLocation();
                    validateAndShowConfirm();
                }
            } else {
                // Permission refused or dismissed: continue without location.
                validateAndShowConfirm();
            }
        } else {
            // Other request codes go to the superclass handler.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Entry point from the Next button. With either location permission already held, it starts
     * the location lookup and validates at once. Otherwise it asks for permission, first showing
     * an explanation dialog when the system says a rationale is due.
     */
    private void checkLocationPermissionAndProceed() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Both calls run back to back; validation does not depend on the location result.
            requestLastLocation();
            validateAndShowConfirm();
        } else {
            // Fine is listed first here, so in onRequestPermissionsResult grantResults[0] is the
            // fine-location result for requests made from this method.
            final String[] permissions =
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

            // The rationale dialog cannot be cancelled, so the user must pick one of its two
            // buttons.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.regis_permission_location_title));
                builder.setMessage(getResources().getString(R.string.regis_permission_location_message));
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.regis_permission_location_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining skips the permission request and moves straight to
                                // validation.
                                validateAndShowConfirm();
                            }
                        });
                builder.setPositiveButton(R.string.regis_permission_location_accept,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting requests permissions; the flow then continues in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(
                                        RegisterFirstpageActivity.this,
                                        permissions,
                                        REQUEST_LOCATION_PERMISSION);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // most likely first time show permission request
                ActivityCompat.requestPermissions(
                        RegisterFirstpageActivity.this, permissions, REQUEST_LOCATION_PERMISSION);
            }
        }
    }

    /**
     * Runs on every start, including returns from other screens, and picks the currency from the
     * SIM country each time, replacing any currency the user chose earlier.
     */
    @Override
    @SuppressWarnings("MissingPermission")
    protected void onStart() {
        super.onStart();

        // get country from network SIM
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int selectedCurrencyIndex;
        if (telephonyManager != null) {
            // Matched case-insensitively, unlike the exact country match in onCreate.
            String code = telephonyManager.getSimCountryIso().toUpperCase();
            Log.d(TAG, "iso code: " + code);

            int currentIndex = -1;
            // The match index is used directly as the currency spinner position, so
            // CurrencyCountryCode must follow the spinner's order.
            for (int i = 0; i < currencyCountryCodes.length; ++i) {
                if (currencyCountryCodes[i].equalsIgnoreCase(code)) {
                    currentIndex = i;
                    break;
                }
            }
            selectedCurrencyIndex = currentIndex;
        } else {
            selectedCurrencyIndex = -1;
        }

        // With no SIM match, the currency falls back to the "IDR" entry; if that entry is missing,
        // the selection is left as it is.
        if (selectedCurrencyIndex == -1) {
            // set indonesia rupiah as default
            int rupiahIndex = indexOfCurrency("IDR");
            if (rupiahIndex != -1)
                currencySpinner.setSelection(rupiahIndex);
        } else {
            Log.d(TAG, "country code found, selected index: " + selectedCurrencyIndex);
            currencySpinner.setSelection(selectedCurrencyIndex);
        }
    }

    /**
     * Inflates the register_first menu and returns true so the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register_first, menu);
        return true;
    }

    /**
     * No item is handled here; every selection goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the form draft, then checks the fields in order and shows the first error found. If
     * all checks pass, it shows the entered email for confirmation, and OK starts the company-name
     * search that leads to onCompanyResult.
     */
    private void validateAndShowConfirm() {

        // The draft is saved before validation, so even invalid input is kept for the next visit;
        // apply() writes it without blocking.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RegisterFirstpageActivity.this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("registerStoreName", String.valueOf(storeNameInput.getText()));
        edit.putString("registerCompanyName", companyName);
        edit.putString("registerEmail", String.valueOf(emailInput.getText()));
        edit.putString("registerEmailConfirm", String.valueOf(retypeEmailInput.getText()));
        edit.putString("registerPhone", String.valueOf(phoneInput.getText()));
        edit.apply();

        // First failing check wins and aborts: store name, then empty email, then email format,
        // then email confirmation, then password.
        if(storeNameInput.getText().toString().isEmpty()) {
            // Each failed check shows one alert and returns, so the confirmation dialog appears
            // only when every field passes.
            showAlert(TAG, getString(R.string.error_store_name_empty));
            return;
        }
        if (emailInput.getText().toString().isEmpty()) {
            showAlert(TAG, getString(R.string.error_user_email_empty));
            return;
        } else if (! Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {
            showAlert(TAG, getString(R.string.error_user_email_invalid));
            return;
        } else if (!emailInput.getText().toString().equals(retypeEmailInput.getText().toString())) {
            showAlert(TAG, getString(R.string.error_user_email_retype));
            return;
        }

        if (passwordInput.getText().toString().isEmpty()) {
            showAlert(TAG, getString(R.string.error_user_password_empty));
            return;
        }

        // The dialog shows the email so the user can confirm it before any server lookup runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.email_confirm, null);
        TextView emailAddress = (TextView) view.findViewById(R.id.email_address);
        emailAddress.setText(emailInput.getText().toString());
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fragment is looked up by the tag used in onCreate; if it is absent, OK does
                // nothing.
                CompanyLookupFragment companyLookupFragment =
                        (CompanyLookupFragment) getFragmentManager().findFragmentByTag("findCompanyFragment");
                if (companyLookupFragment != null)
                    companyLookupFragment.searchCompany(companyName);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Saves the same draft keys as validateAndShowConfirm, logs an analytics event, then leaves
     * the screen through the default back handling.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RegisterFirstpageActivity.this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("registerStoreName", String.valueOf(storeNameInput.getText()));
        edit.putString("registerCompanyName", companyName);
        edit.putString("registerEmail", String.valueOf(emailInput.getText()));
        edit.putString("registerEmailConfirm", String.valueOf(retypeEmailInput.getText()));
        edit.putString("registerPhone", String.valueOf(phoneInput.getText()));
        edit.apply();
        // Any analytics failure is caught and printed so that leaving the screen is never blocked.
        try {
            analytics.logEvent("registration_firstcomp_backpressed", null);
        } catch (Exception e) {e.printStackTrace();}
        super.onBackPressed();
    }

    /**
     * Up navigation reuses back handling, so the draft is saved on that path too.
     */
    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return super.onNavigateUp();
    }

    /**
     * Empty: this screen only uses the user lookup callback, onFindResult.
     */
    @Override
    public void onSaveResult(ErrorInfo error, User user) {
    }

    @Override
    public void onUpdateResult(ErrorInfo error, User user) {
    }

    /**
     * Linear exact-match search over the currency codes; returns -1 when the code is absent.
     */
    private int indexOfCurrency(String target) {
        for (int i = 0; i < currencies.length; ++i) {
            if (currencies[i].equals(target))
                return i;
        }
        return -1;
    }

    /**
     * Builds the registration objects from the current fields and stores them on the application
     * object for the next page. It makes no network call. Callers run it only after the company,
     * user and (if given) reseller checks have passed.
     */
    private void saveRegistration() {

        Company company = new Company();
        company.setName(companyName);
        company.setAddress(address);
        company.setCity(city);
        company.setState(state);
        company.setCountry(country);
        company.setPostal(postalCode);
        String phoneNumber = "";
        // Leading zeros are stripped, but a string made only of zeros keeps one: "0812345" becomes
        // "812345", and "000" becomes "0".
        if (!String.valueOf(phoneInput.getText()).isEmpty()) {
            phoneNumber = phoneInput.getText().toString();
            phoneNumber = phoneNumber.replaceFirst("^0+(?!$)", "");
        }
        // The stored phone is the selected dialing-code text, a space, then the number; an empty
        // field leaves just the code and a space.
        company.setPhone(countryCodeSpinner.getSelectedItem().toString()+" "+phoneNumber);
        company.setFax("");
        company.setStatus("NEW");
        app.setCompany(company);

        Store defaultStore = new Store();
        defaultStore.setName(storeNameInput.getText().toString());
        defaultStore.setAddress(company.getAddress());
        defaultStore.setCity(company.getCity());
        defaultStore.setState(company.getState());
        defaultStore.setCountry(company.getCountry());
        defaultStore.setPostal(company.getPostal());
        app.setDefaultStore(defaultStore);

        User user = new User();
        user.setFirstName("");
        user.setLastName("");
        user.setEmail(emailInput.getText().toString());
        // Only the hashed password is kept on the user object.
        user.setPassword(ApiUrls.hashPassword(passwordInput.getText().toString()));

        String phoneContact = "";
        user.setPhone(phoneContact);
        user.setAdmin(true);
        app.setActiveUser(user);

        Configuration config = new Configuration();
        // The spinner position indexes the currencies array, which relies on the spinner and array
        // sharing one order.
        config.setCurrency(currencies[currencySpinner.getSelectedItemPosition()]);
        app.setConfiguration(config);
    }

    /**
     * Called when a company search starts; the progress shown here is dismissed by whichever
     * result branch ends the chain.
     */
    @Override
    public void onSearchStarted(String companyName) {
        showProgress();
    }

    /**
     * Builds the dialing-code spinner. The closed spinner shows only the code, while each dropdown
     * row shows the code and the country name at the same position from the parallel
     * CountryCodesNames array.
     */
    private void setupCountryCodeSpinner() {
        final ArrayList<String>  phoneCodes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.PhoneCodes)));
        final ArrayList<String> countryNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.CountryCodesNames)));
        // The adapter's items are the PhoneCodes strings, so getSelectedItem().toString() in
        // saveRegistration gives the dialing code.
        ArrayAdapter<String> phoneCodeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, phoneCodes) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // A new row view is inflated on every call; convertView is not reused.
                View view = View.inflate(RegisterFirstpageActivity.this, R.layout.countrycodedropdown, null);
                ((TextView)view.findViewById(R.id.codeText)).setText(phoneCodes.get(position));
                ((TextView)view.findViewById(R.id.nameText)).setText(countryNames.get(position));
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The closed spinner uses a separate layout holding only the code text.
                View view = View.inflate(RegisterFirstpageActivity.this, R.layout.countrycodeview, null);
                ((TextView)view.findViewById(R.id.codeText)).setText(phoneCodes.get(position));
                return view;
            }
        };
        countryCodeSpinner.setAdapter(phoneCodeAdapter);
    }

    // ResellerListener
    @Override
    public void onResellerResult(ErrorInfo error, Reseller reseller) {
        // Last step of the lookup chain, reached only when a reseller email was given; the
        // progress kept by onFindResult is dismissed here on every outcome.
        dismissProgress();
        // A server error is logged to analytics with its code in the event name and shown to the
        // user; nothing is saved.
        if (error != null) {

            try {
                analytics.logEvent("registration_firstcomp_err_findrsell_" + error.getCode(), null);
            } catch (Exception e) {e.printStackTrace();}

            showErrorAlert(TAG, error);
        }
        else if (reseller != null) {
            // The reseller is stored before saveRegistration, so the second page has both the
            // reseller and the new company.
            app.setReseller(reseller);

            // create a company, assigns the current user as administrator,
            // creates default store
            saveRegistration();
            startActivity(new Intent(this, RegisterSecondpageActivity.class));
        }
        else {
            // A lookup with no error and no reseller means the email matched none; the message
            // includes the entered reseller email.
            String message = getString(R.string.error_registration_invalid_reseller, resellerEmailInput.getText().toString());
            showAlert(TAG, message);
        }
    }

    // UserListener
    @Override
    public void onFindResult(ErrorInfo error, User user) {
        // An error ends the chain: progress is dismissed and the error is shown.
        if (error != null) {
            dismissProgress();

            try {
                analytics.logEvent("registration_firstcomp_err_finduser_" +
                        error.getCode(), null);

            } catch (Exception e) {e.printStackTrace();}

            showErrorAlert(TAG, error);
        }
        else if (user == null) {
            // did the user specify a reseller?
            if (!resellerEmailInput.getText().toString().trim().isEmpty() && resellerLayout.getVisibility() == View.VISIBLE) {
                // With a visible, non-blank reseller field, the chain goes on to the reseller
                // lookup and progress stays up until onResellerResult.
                RestResellerFragment resellerFragment =
                        (RestResellerFragment) getFragmentManager().findFragmentByTag("findReseller");
                if (resellerFragment != null)
                    resellerFragment.requestByEmail(resellerEmailInput.getText().toString());
            }
            else {
                // with no reseller, we create a company, assigns the current user as administrator,
                // creates default store
                dismissProgress();
                // Clears any reseller set earlier so the new registration carries none.
                app.setReseller(null);
                saveRegistration();
                startActivity(new Intent(this, RegisterSecondpageActivity.class));
            }
        }
        else {
            // email exists!
            dismissProgress();

            try {

                analytics.logEvent("registration_firstcomp_err_dup_user", null);

            } catch (Exception e) {e.printStackTrace();}

            // The email is already registered: focus returns to the email field so the user can
            // change it.
            emailInput.requestFocus();
            showAlert(TAG, getString(R.string.error_useremail_exist));
        }
    }

    // CompanyListener
    @Override
    public void onCompanyResult(ErrorInfo error, Company company) {
        // First result in the chain. An error stops it, a taken name triggers a rename and
        // re-confirmation, and a free name moves on to the email check.
        if (error != null) {
            dismissProgress();

            try {
                analytics.logEvent("registration_firstcomp_err_findcomp_" +
                        error.getCode(), null);
            } catch (Exception e) {e.printStackTrace();}

            showErrorAlert(TAG, error);
        }
        else if (company != null) {
            // The name is taken, so progress is dismissed while the user confirms again.
            dismissProgress();
            // Builds a new name from the taken one: "My Shop" becomes "my_shop" and then, for
            // example, "my_shop_0427". Confirming the dialog again searches for this new name, and
            // another clash adds a further suffix.
            companyName = companyName.replace(" ", "_");
            companyName = companyName.toLowerCase();
            companyName += "_" + generateRandomSuffix();
            // Re-runs validation and the email dialog; the retried search uses the rewritten
            // companyName.
            validateAndShowConfirm();

            try {
                analytics.logEvent("registration_err_company_duplicate", null);
            } catch (Exception e) {e.printStackTrace();}
        }
        else {
            // company does not exist
            // now do the email check
            UserRestFragment userFragment =
                    (UserRestFragment) getFragmentManager().findFragmentByTag("findUserFragment");
            // The company name is free, so the email is checked next and the chain continues in
            // onFindResult; if the fragment is missing, the chain stops with progress still shown.
            if (userFragment != null)
                userFragment.findUser(emailInput.getText().toString(), false);
        }
    }
}
