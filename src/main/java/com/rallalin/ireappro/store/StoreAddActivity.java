/*
 * Collects a new store's details, checks the required fields, and creates the store only if a
 * search by name finds none. A headless StoreFragment tagged "FIND_FRAGMENT" does the remote work:
 * onClick starts searchStores, onSearchResult either reports a duplicate or builds a Store with
 * status OPEN from the form and calls saveStore, and onSaveResult attaches the local company,
 * inserts the store into the local database and finishes. The progress indicator shown in
 * onRequestStarted stays up across search and save and is dismissed on an error or a duplicate.
 */
package com.rallalin.ireappro.store;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Store;

import app.ui.AppDatabase;
import app.rest.BaseActivity;
import app.rest.StoreFragment;

public class StoreAddActivity extends BaseActivity implements View.OnClickListener, StoreFragment.StoreListener {

    private EditText nameInput;
    private EditText addressInput;
    private EditText cityInput;
    private EditText stateInput;
    private Spinner countrySpinner;
    private EditText postalInput;
    private EditText phoneInput;
    private EditText faxInput;
    private Button saveButton;

    private iReapApplication app;
    private AppDatabase dataManager;

    /**
     * Reads every form field into a fresh Store; the caller must make sure a country is selected,
     * as onClick does, since the selected item is converted to text.
     */
    private Store buildStoreFromForm() {
        Store store = new Store();

        store.setName(nameInput.getText().toString());
        store.setAddress(addressInput.getText().toString());
        store.setCity(cityInput.getText().toString());
        store.setState(stateInput.getText().toString());
        store.setCountry(countrySpinner.getSelectedItem().toString());
        store.setPostal(postalInput.getText().toString());
        store.setPhone(phoneInput.getText().toString());
        store.setFax(faxInput.getText().toString());

        return store;
    }

    @Override
    public void onRequestStarted(String tag) {
        showProgress();
    }

    @Override
    public void onSearchResult(ErrorInfo errorInfo, Store store) {
        if (errorInfo != null) {
            dismissProgress();
            showErrorAlert("StoreAddActivity", errorInfo);
        }
        else {
            // A non-null store means the name is already taken, so nothing is saved.
            if (store != null) {
                String message = getString(R.string.error_store_exist, nameInput.getText().toString());
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                dismissProgress();
            }
            else {
                Store storeObj = buildStoreFromForm();
                // Stores created on this screen are given status OPEN.
                storeObj.setStatus("OPEN");

                StoreFragment fragment = (StoreFragment) getFragmentManager().findFragmentByTag("FIND_FRAGMENT");
                // The same fragment is reused for the save, so the progress shown for the search
                // stays on until onSaveResult.
                if (fragment != null) {
                    fragment.saveStore(storeObj);
                }
            }
        }
    }

    @Override
    public void onSaveResult(ErrorInfo errorInfo, Store store) {
        if (errorInfo != null) {
            dismissProgress();
            showErrorAlert("StoreAddActivity", errorInfo);
        }
        else {
            // The company is read from the local database and set before the store is inserted
            // locally.
            store.setCompany(dataManager.companyDao.getCompany());

            if (store.getUpdateTime() != null) {
                new StringBuilder().append("store update time: ").append(store.getUpdateTime());
            }

            dataManager.storeDao.insert(store);

            String message = getString(R.string.success_store_save, store.getName());
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

            // Closing returns to the previous screen; StoreActivity reloads its list in onResume.
            finish();
        }
    }

    @Override
    public void onUpdateResult(ErrorInfo errorInfo, Store store) {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_store;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Checks run in form order and stop at the first empty required field, so only one message
        // shows at a time; phone and fax are not checked.
        if (id == R.id.button_store_save) {
            if (nameInput.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, R.string.error_store_name_empty, Toast.LENGTH_SHORT).show();
            }
            else if (addressInput.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, R.string.error_store_address_empty, Toast.LENGTH_SHORT).show();
            }
            else if (cityInput.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, R.string.error_store_city_empty, Toast.LENGTH_SHORT).show();
            }
            else if (stateInput.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, R.string.error_store_state_empty, Toast.LENGTH_SHORT).show();
            }
            else if (countrySpinner.getSelectedItem() == null) {
                Toast.makeText(this, R.string.error_store_country_empty, Toast.LENGTH_SHORT).show();
            }
            else if (postalInput.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.error_store_postal_empty, Toast.LENGTH_SHORT).show();
            }
            else {
                // Only the name is searched; the flow continues in onSearchResult.
                StoreFragment fragment = (StoreFragment) getFragmentManager().findFragmentByTag("FIND_FRAGMENT");
                if (fragment != null) {
                    fragment.searchStores(nameInput.getText().toString());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (iReapApplication) getApplication();
        dataManager = AppDatabase.getInstance(this);

        // Reused after recreation instead of adding a second one; onResume reads its isLoading
        // state to restore the progress indicator.
        StoreFragment fragment = (StoreFragment) getFragmentManager().findFragmentByTag("FIND_FRAGMENT");
        if (fragment == null) {
            fragment = StoreFragment.newInstance("FIND_FRAGMENT");
            getFragmentManager().beginTransaction()
                    .add(fragment, "FIND_FRAGMENT")
                    .commit();
        }

        nameInput = (EditText) findViewById(R.id.form_store_name);
        addressInput = (EditText) findViewById(R.id.form_store_address);
        cityInput = (EditText) findViewById(R.id.form_store_city);
        stateInput = (EditText) findViewById(R.id.form_store_state);
        countrySpinner = (Spinner) findViewById(R.id.form_store_country);
        postalInput = (EditText) findViewById(R.id.form_store_postal);
        phoneInput = (EditText) findViewById(R.id.form_store_phone);
        faxInput = (EditText) findViewById(R.id.form_store_fax);

        saveButton = (Button) findViewById(R.id.button_store_save);
        saveButton.setOnClickListener(this);

        // The default country is set only on first creation, so a restored spinner keeps the
        // user's choice. If Indonesia is not in countries_array, index 0 stays selected.
        if (savedInstanceState == null) {
            final String[] countries = getResources().getStringArray(R.array.countries_array);
            int indonesiaPos = 0;
            for (int i=0; i<countries.length; i++) {
                if ("Indonesia".equals(countries[i])) {
                    indonesiaPos = i;
                    break;
                }
            }
            new StringBuilder().append("indonesia pos: ").append(indonesiaPos);
            countrySpinner.setSelection(indonesiaPos);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Progress follows the fragment's loading state, so it stays visible when the activity is
        // recreated during a request.
        StoreFragment fragment = (StoreFragment) getFragmentManager().findFragmentByTag("FIND_FRAGMENT");
        if (fragment != null) {
            if (fragment.isLoading()) {
                showProgress();
            }
            else {
                dismissProgress();
            }
        }
    }
}
