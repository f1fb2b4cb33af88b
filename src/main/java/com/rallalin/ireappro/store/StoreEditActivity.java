/*
 * Edits the store held by the application through a form and pushes the change to the server
 * before saving it locally. onCreate attaches a view-less StoreFragment under the tag
 * "STORE_REST_FRAGMENT", or reuses one already attached, then fills the form from the store. A
 * save first checks the form locally, copies it into the store and asks the fragment to search the
 * server by name. onSearchResult decides whether to call updateStore, and onUpdateResult links the
 * store to the local company, updates the local row and closes the screen. Every network step is
 * reached only through the fragment found by that tag.
 */
package com.rallalin.ireappro.store;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Company;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Store;

import app.rest.BaseActivity;
import app.rest.StoreFragment;
import app.ui.AppDatabase;
import app.ui.DialogHelper;

public class StoreEditActivity extends BaseActivity implements View.OnClickListener, StoreFragment.StoreListener {

    /**
     * The form views are looked up in onCreate and stay null until then.
     */
    private EditText nameInput;
    private EditText addressInput;
    private EditText cityInput;
    private EditText stateInput;
    private Spinner countrySpinner;
    private EditText postalInput;
    private EditText phoneInput;
    private EditText faxInput;
    private Button saveButton;
    /**
     * The form is written into this object before the server round trip, and its id is what both
     * the local and the server name checks compare against.
     */
    private Store store; //selected Store
    private iReapApplication app;
    private AppDatabase locator;

    /**
     * Only the name is trimmed; the other text fields are stored as typed. The country comes from
     * the spinner's selected item, which saveStore has already checked is not null.
     */
    private void populateStoreFromForm() {
        store.setName(nameInput.getText().toString().trim());
        store.setAddress(addressInput.getText().toString());
        store.setCity(cityInput.getText().toString());
        store.setState(stateInput.getText().toString());
        store.setCountry(countrySpinner.getSelectedItem().toString());
        store.setPostal(postalInput.getText().toString());
        store.setPhone(phoneInput.getText().toString());
        store.setFax(faxInput.getText().toString());
    }

    /**
     * Fills every field from the store; the spinner is set by matching the country text against
     * the adapter's items, which are cast to String.
     */
    private void showStoreInForm() {
        nameInput.setText(store.getName());
        addressInput.setText(store.getAddress());
        cityInput.setText(store.getCity());
        stateInput.setText(store.getState());
        Adapter adapter = countrySpinner.getAdapter();
        int pos = 0;
        // Linear scan for the first exact match. With items ["A", "B", "C"] and country "B", pos
        // becomes 1; a country not in the list leaves pos at 0, so the first item is shown.
        for (int i = 0; i < adapter.getCount(); i++) {
            String s = (String)adapter.getItem(i);
            if (store.getCountry().equals(s)) {
                pos = i;
                break;
            }
        }
        countrySpinner.setSelection(pos);
        postalInput.setText(store.getPostal());
        phoneInput.setText(store.getPhone());
        faxInput.setText(store.getFax());
    }

    /**
     * Validates in a fixed order and stops at the first failure with a toast, leaving the store
     * untouched. Phone and fax are optional.
     */
    private void saveStore() {
        if (nameInput.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.error_store_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // A name may only match the store being edited. Editing id 5 named "Main": a local match
        // with id 5 passes, but a match with id 7 is rejected.
        Store localStore = locator.storeDao.findByName(nameInput.getText().toString().trim());
        if (localStore != null && localStore.getId() != store.getId()) {
            Toast.makeText(this, getString(R.string.error_store_exist, nameInput.getText().toString()), Toast.LENGTH_SHORT).show();
            return;
        }
        if (addressInput.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.error_store_address_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (cityInput.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.error_store_city_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (stateInput.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.error_store_state_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The selected item is null only when the spinner has nothing to select.
        if (countrySpinner.getSelectedItem() == null) {
            Toast.makeText(this, R.string.error_store_country_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Unlike the fields above, the postal code is not trimmed, so a value of spaces passes
        // this check.
        if (postalInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.error_store_postal_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // The form is copied into the store only after every check has passed, so a rejected save
        // changes nothing.
        populateStoreFromForm();
        store.dump();
        // Starts the server-side name check; its answer arrives in onSearchResult. If no fragment
        // carries the tag, nothing is sent and no message appears.
        StoreFragment frag = (StoreFragment)getFragmentManager().findFragmentByTag("STORE_REST_FRAGMENT");
        if (frag != null)
            frag.searchStores(store.getName());
    }

    /**
     * This screen only updates, so results of a create are ignored.
     */
    @Override
    public void onSaveResult(ErrorInfo errInfo, Store st) {
        //do nothing - this is update
    }

    /**
     * Last step of a save: an error dismisses the progress and shows an alert, while success
     * writes the store locally and closes the screen.
     */
    @Override
    public void onUpdateResult(ErrorInfo errInfo, Store st) {
        if (errInfo != null) {
            dismissProgress();
            showErrorAlert("StoreEditActivity", errInfo);
            return;
        }
        //success - update local db
        //get company
        Company company = locator.companyDao.getCompany();
        //assign relationship between store and company
        store.setCompany(company);
        locator.storeDao.update(store);
        Toast.makeText(this, getString(R.string.success_store_update, store.getName()), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Second step of a save: the server's answer to the name search decides whether the update is
     * sent.
     */
    @Override
    public void onSearchResult(ErrorInfo errorInfo, Store st) {
        if (errorInfo != null) {
            dismissProgress();
            showErrorAlert("StoreEditActivity", errorInfo);
            return;
        }
        if (st != null) { //exist in server
            // A server store with the same name but another id means the name is taken there; the
            // same id means the store found is the one being edited.
            if (st.getId() != store.getId()) {
                Toast.makeText(this, getString(R.string.error_store_exist, nameInput.getText().toString()), Toast.LENGTH_SHORT).show();
                dismissProgress();
                return;
            }
            else { //edit
                StoreFragment frag = (StoreFragment)getFragmentManager().findFragmentByTag("STORE_REST_FRAGMENT");
                if (frag != null)
                    frag.updateStore(store);
            }
        }
        else { //not found in server, update
            // No store with this name exists on the server, so the rename can go ahead.
            StoreFragment frag = (StoreFragment)getFragmentManager().findFragmentByTag("STORE_REST_FRAGMENT");
            if (frag != null)
                frag.updateStore(store);
        }
    }

    /**
     * The save button and the accept menu item run the same permission check, with action code
     * 212, for the logged-in user and the device's store.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_store_save) {
            //check for permission
            if (locator.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),
                    212))
                saveStore();
            else
                DialogHelper.showAlert(getString(R.string.error_permission_title),
                        getString(R.string.error_permission), this);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_store;
    }

    /**
     * Shows the progress indicator when the fragment starts a request; the error paths dismiss it.
     */
    @Override
    public void onRequestStarted(String method) {
        showProgress();
    }

    /**
     * The fragment is added only when none is found by its tag, so recreating the activity keeps a
     * single fragment. The views must be looked up before showStoreInForm runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (iReapApplication)getApplication();
        locator = AppDatabase.getInstance(this);

        StoreFragment frag = (StoreFragment) getFragmentManager().findFragmentByTag("STORE_REST_FRAGMENT");
        if (frag == null) {
            // Add the fragment
            frag = StoreFragment.newInstance("STORE_REST_FRAGMENT");
            FragmentManager manager = getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            // Added by tag with no container, so the fragment has no view and only carries the
            // REST calls.
            ft.add(frag, "STORE_REST_FRAGMENT");
            ft.commit();
        }

        store = app.getStore();
        new StringBuilder().append("editing store id: ").append(store.getId());
        store.dump();

        nameInput = (EditText)findViewById(R.id.form_store_name);
        addressInput = (EditText)findViewById(R.id.form_store_address);
        cityInput = (EditText)findViewById(R.id.form_store_city);
        stateInput = (EditText)findViewById(R.id.form_store_state);
        countrySpinner = (Spinner)findViewById(R.id.form_store_country);
        postalInput = (EditText)findViewById(R.id.form_store_postal);
        phoneInput = (EditText)findViewById(R.id.form_store_phone);
        faxInput = (EditText)findViewById(R.id.form_store_fax);

        saveButton = (Button)findViewById(R.id.button_store_save);
        saveButton.setOnClickListener(this);

        // Runs last, once the store and every view are set.
        showStoreInForm();

    }

    /**
     * The accept item goes through the same permission and save path as the button, and the call
     * always falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_accept) {
            //check for permission
            if (locator.securityDao.hasActionPermission(app.getLoggedInUser(),
                    app.getDevice().getStore(), 212))
                saveStore();
            else
                DialogHelper.showAlert(getString(R.string.error_permission_title),
                        getString(R.string.error_permission), this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_edit, menu);
        // Returning true makes the inflated menu show.
        return true;
    }
}
