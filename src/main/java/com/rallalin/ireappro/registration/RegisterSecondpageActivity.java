/*
 * Second registration page: the user picks currency, costing method, negative stock and negative
 * cash/bank options and types decimal places for amounts and quantities. On register the typed
 * values are checked, packed into a new Configuration set on the application object, and joined
 * with the company, default store and active user from earlier steps. The result is a
 * RegisterCompany request sent through a headless fragment tagged "registerFragment"; if any of
 * those objects is missing, the task restarts at RegisterFirstpageActivity instead. onStart
 * preselects a currency from the SIM country, with a fallback and an override from any
 * configuration already held. onRegisterResult saves the result, blanks the saved registration
 * form keys in shared preferences, and replaces the task with RegistrationInfoActivity.
 */
package com.rallalin.ireappro.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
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
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.User;

import app.rest.BaseActivity;
import app.rest.RegisterFragment;
import app.ui.AppDatabase;
import app.ui.SalesFilter;

public class RegisterSecondpageActivity extends BaseActivity implements RegisterFragment.RegisterCallback {
    private static final String TAG=RegisterSecondpageActivity.class.getSimpleName();

    private EditText decimalAmountField;
    private EditText decimalQuantityField;

    private Spinner  currencySpinner;
    private Spinner  costingMethodSpinner;
    private Spinner  negativeStockSpinner;
    private Spinner  negativeCashBankSpinner;

    private ImageView amountQuestionIcon;
    private TextView  amountInfoText;
    private ImageView quantityQuestionIcon;
    private TextView  quantityInfoText;

    /**
     * Each spinner's selected position is used directly as an index into the matching array, so
     * these arrays must list their entries in the same order as the spinners. currencyCountryCodes
     * must likewise line up index for index with currencyNames and the currency spinner.
     */
    private String[] currencyNames;
    private String[] costingMethods;
    private String[] negativeStockOptions;
    private String[] negativeCashBankOptions;
    private String[] currencyCountryCodes;


    private Button registerButton;
    private iReapApplication application;
    private AppDatabase storage;

    private Configuration configuration;

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
                Log.i(TAG, "This device is not supported.");
            return false;
        }
        return true;
    }

    /**
     * This is a linear, case-sensitive search for an exact match in currencyNames. It returns the
     * first matching index, or -1 when nothing matches, and callers then leave the spinner as it
     * is.
     */
    private int findCurrencyIndex(String currencyCode) {
        for(int i=0;i<currencyNames.length; i++) {
            if (currencyNames[i].equals(currencyCode))  {
                return i;
            }
        }
        return -1;
    }

    @Override
	protected int getLayoutResId() {
        return R.layout.activity_registration_secondpage;
    }

    /**
     * Amount decimals must parse to 0 through 2 and quantity decimals to 0 through 4. Empty,
     * non-numeric or out-of-range input shows that field's alert and returns before anything is
     * built. For example, "3" is rejected for amounts but accepted for quantities.
     */
    private void submitConfiguration() {
        int amountDecNum=-1;
        int quantityDecNum=-1;

        if(decimalAmountField.getText().toString().isEmpty()){
            showAlert(TAG, getString(R.string.error_firstconfig_decamt_invalid));
            return;
        } else {
            try {
                // Integer.parseInt rejects text such as "1.5" or " 2" with a
                // NumberFormatException, which leads to the same alert as an out-of-range value.
                amountDecNum = Integer.parseInt(decimalAmountField.getText().toString());
                if ((amountDecNum < 0) || (amountDecNum > 2))  {
                    showAlert(TAG, getString(R.string.error_firstconfig_decamt_invalid));
                    return;
                }
            } catch (NumberFormatException e) {
                showAlert(TAG, getString(R.string.error_firstconfig_decamt_invalid));
                return;
            }
        }
        if(decimalQuantityField.getText().toString().isEmpty()){
            showAlert(TAG, getString(R.string.error_firstconfig_decqty_invalid));
            return;
        } else {
            try {

                quantityDecNum = Integer.parseInt(decimalQuantityField.getText().toString());

                if ((quantityDecNum < 0) || (quantityDecNum > 4))  {
                    showAlert(TAG, getString(R.string.error_firstconfig_decqty_invalid));
                    return;
                }
            } catch (NumberFormatException e) {
                showAlert(TAG, getString(R.string.error_firstconfig_decqty_invalid));
                return;
            }
        }
        // A new Configuration is built on every submit, so nothing carries over from a
        // configuration the application held before. It is set on the application object before
        // the other registration data is gathered.
        configuration = new Configuration();
        configuration.setCurrency(currencyNames[currencySpinner.getSelectedItemPosition()]);
        configuration.setAmountDecimalNum(amountDecNum);
        configuration.setQuantityDecimalNum(quantityDecNum);

        configuration.setCostingMethod(costingMethods[costingMethodSpinner.getSelectedItemPosition()]);
        configuration.setNegativeStock(negativeStockOptions[negativeStockSpinner.getSelectedItemPosition()]);
        configuration.setNegativeCashbank(negativeCashBankOptions[negativeCashBankSpinner.getSelectedItemPosition()]);
        application.setConfiguration(configuration);
        Company company;
        Store store;
        User user;
        Device device;

        company = application.getCompany();
        Configuration configuration = application.getConfiguration();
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

            RegisterFragment registerFragment =
                    (RegisterFragment) getFragmentManager()
                            .findFragmentByTag("registerFragment");
            // The reseller email, if any, comes from the reseller stored on the application
            // object; with none, the request carries no reseller email.
            if (registerFragment != null)
                if (application.getReseller() == null)
                    registerFragment.registerCompany(params, null);
                else
                    registerFragment.registerCompany(params, application.getReseller().getEmail());
        } else {
            // FLAG_ACTIVITY_CLEAR_TASK removes this activity along with the rest of the task, so
            // the user restarts from the first page with no back stack.
            Intent intent = new Intent(this, RegisterFirstpageActivity.class);
            // closing all activities in task
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }


    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        application = (iReapApplication) getApplication();
        storage = AppDatabase.getInstance(this);

       decimalAmountField =(EditText) findViewById(R.id.decimalamount);
       decimalQuantityField=(EditText) findViewById(R.id.decimalquantity);

       currencySpinner=(Spinner) findViewById(R.id.currency);
       costingMethodSpinner=(Spinner) findViewById(R.id.costingmethod);;
       negativeStockSpinner =(Spinner) findViewById(R.id.negativestock);
       negativeCashBankSpinner=(Spinner) findViewById(R.id.negative_cash_bank);
       amountQuestionIcon=(ImageView)findViewById(R.id.amt_question);
       amountInfoText=(TextView)findViewById(R.id.amt_info);
       quantityQuestionIcon=(ImageView)findViewById(R.id.qty_question);
       quantityInfoText=(TextView)findViewById(R.id.qty_info);


       // Each question icon toggles its info text between VISIBLE and GONE; GONE also frees the
       // text's layout space, and any state other than VISIBLE becomes VISIBLE.
       amountQuestionIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (amountInfoText.getVisibility() == View.VISIBLE) {
                    amountInfoText.setVisibility(View.GONE);

                } else {
                    amountInfoText.setVisibility(View.VISIBLE);

                }
            }
        });
       quantityQuestionIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (quantityInfoText.getVisibility() == View.VISIBLE) {
                    quantityInfoText.setVisibility(View.GONE);

                } else {
                    quantityInfoText.setVisibility(View.VISIBLE);

                }
            }
        });

        currencyNames=getResources().getStringArray(R.array.Currency);
        costingMethods=getResources().getStringArray(R.array.CostingMethod);
        negativeStockOptions=getResources().getStringArray(R.array.NegativeStock);
        negativeCashBankOptions=getResources().getStringArray(R.array.NegativeCashBank);
        currencyCountryCodes = getResources().getStringArray(R.array.CurrencyCountryCode);

        registerButton= (Button) findViewById(R.id.button_register);

        registerButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                submitConfiguration();
            }
        });
        // The defaults are applied only on first creation, so spinner selections restored after
        // recreation are not overwritten.
        if (savedInstanceState == null) {
                /* set default item selections of costing method and negative cash bank spinners */
            costingMethodSpinner.setSelection(1);
            negativeCashBankSpinner.setSelection(1);
        }
        // The tag "registerFragment" must match the lookup in submitConfiguration, or the request
        // is never sent.
        RegisterFragment registerFragment =
                (RegisterFragment) getFragmentManager()
                        .findFragmentByTag("registerFragment");
        if (registerFragment == null) {
            // add the fragment
            registerFragment = RegisterFragment.newInstance("registerFragment");
            getFragmentManager().beginTransaction().add(registerFragment, "registerFragment").commit();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * This runs every time the activity starts. Precedence, lowest to highest: the spinner's own
     * default, then the "IDR" entry, then the entry matching the SIM country, then the currency of
     * a configuration already held by the application.
     */
    @Override
    protected void onStart() {
        TelephonyManager tm = null;
        int selectedIndex = -1;
        super.onStart();
                /* to set the spinner's selection based on the country's iso code */
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The SIM country code is empty when no SIM country is available; it then matches no
            // entry, and the currency falls back to the "IDR" entry if that is listed.
            String countryCode = tm.getSimCountryIso().toUpperCase();
            for (int i = 0; i < currencyCountryCodes.length; i++) {
                if (currencyCountryCodes[i].equalsIgnoreCase(countryCode)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        if (selectedIndex == -1) {
                        /* fall back to IDR if the country code is not found */
            int cIndex = findCurrencyIndex("IDR");
            if (cIndex != -1) {
                currencySpinner.setSelection(cIndex);
            }
        } else {
            currencySpinner.setSelection(selectedIndex);
        }
        // reading the stored configuration
        Configuration configuration = application.getConfiguration();
        // set the configured currency
        if (configuration != null) {
            int configuredIndex = findCurrencyIndex(configuration.getCurrency());
            if (configuredIndex != -1) {
                currencySpinner.setSelection(configuredIndex);
            }
        }
    }

    @Override
    public void onRegisterResult(ErrorInfo error, RegisterCompany result) {
        dismissProgress();
        if (error != null) {
            showErrorAlert(TAG, error);
        } else if (result != null) {
            try {
                SharedPreferences sharedPref;
                SharedPreferences.Editor editor;
                Device device;
                String topicName;
                Intent intent;

                // Besides the registered flag and store name, this page remembers the admin email
                // as "rememberUserId" and writes empty strings to five registration form keys. An
                // exception in this block, for example from a null store or admin in the result,
                // ends in the catch below with a toast, and the user stays on this page.
                storage.companyRegistrar.register(result);
                sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                editor = sharedPref.edit();
                editor.putBoolean("registered", true);
                editor.putString("storeName", result.getStore().getName());
                editor.putString("rememberUserId", result.getAdmin().getEmail());
                editor.putString("registerStoreName", "");
                editor.putString("registerCompanyName", "");
                editor.putString("registerEmail", "");
                editor.putString("registerEmailConfirm", "");
                editor.putString("registerPhone", "");
                editor.apply();
                editor.commit();
                // Registration is flagged in both shared preferences and the local database.
                storage.localVarDao.setRegistered(true);
                if (checkPlayServices()) {
                    Company company = storage.companyDao.getCompany();
                    if (company != null) {
                        // The topic name is "COMP_" plus the stored company id, so company id 7
                        // gives "COMP_7"; without Play services or a stored company, the service
                        // is not started.
                        topicName ="COMP_" + String.valueOf(company.getId());
                        intent = new Intent(this, RegistrationIntentService.class);
                        intent.putExtra("CompanyKey", topicName);
                        startService(intent);
                    }
                }
                // The stored device row is looked up by the same SalesFilter reference that was
                // sent as the mobile id.
                device = storage.deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
                application.setDevice(device);
                intent = new Intent(this, RegistrationInfoActivity.class);
                if (result.getAdmin() != null) intent.putExtra("email", result.getAdmin().getEmail());
                // closing all activities in task
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } catch (Exception ex) {
                Log.e(TAG, "error saving object to local db", ex);
                Toast.makeText(this, "Registration failed, unable to save registration information to local storage", Toast.LENGTH_LONG).show();
            }
            // registration success
        } else {
            // A null result without an error is reported as a server error.
            showAlert(TAG, getString(R.string.error_server));
            // registration failed
        }
    }

    @Override
    public void onSearchStarted(String mode) {
        // Progress is shown for any mode; onRegisterResult dismisses it first on every outcome.
        showProgress();
    }
}
