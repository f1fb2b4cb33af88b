/*
 * Lists the store's suppliers from the local database in pages of 100, filtered by a search field,
 * and either opens a supplier for editing or, in lookup mode, returns its id to the caller. The
 * list is rebuilt from page 0 on each resume and on each debounced filter change, while the
 * endless scroll listener appends later pages. Opening needs permission 343 and adding needs 341;
 * the "showMenu" extra can hide the options menu.
 */
package com.rallalin.ireappro.partner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.receipt.GoodReceiptAddActivity;
import com.rallalin.ireappro.utils.EndlessScrollListener;

import java.util.List;

import app.ui.AppDatabase;
import app.ui.DialogHelper;

public class SupplierActivity extends Activity implements View.OnClickListener, PartnerListAdapter.PartnerClickListener {

    private ListView listView;
    private EditText filterEditText;
    private iReapApplication app;
    private AppDatabase dataStore;
    private PartnerListAdapter supplierAdapter;
    private ProgressBar progressBar;
    private EndlessScrollListener endlessScrollListener;
    private boolean lookupMode = false;
    /**
     * Defaults to true, so the menu shows unless the caller passes "showMenu" as false.
     */
    private boolean showMenu = true;
    /**
     * True only while loadSuppliers runs; refreshTask skips its reload while it is set.
     */
    private boolean loading = false;

    private long debounceDelay = 100;
    private long lastChangeTime = 0;
    Handler handler = new Handler();
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Posted by the filter watcher after debounceDelay. The test reduces to now >
            // lastChangeTime − 400 ms, so an edit at 20,000 gives a threshold of 19,600. A passing
            // run clears the adapter and resets the scroll listener before loading page 0, so
            // paging restarts under the new filter.
            if ((System.currentTimeMillis() > (lastChangeTime + debounceDelay - 500)) && !loading) {
                supplierAdapter.clearPartners();
                endlessScrollListener.reset();
                loadSuppliers(0);
            }

        }
    };

    /**
     * Loads one page of suppliers matching the current filter.
     * @param page zero-based page index
     */
    private void loadSuppliers(int page){

        showLoading();
        // Synchronous query on the UI thread with the trimmed filter; page 3 asks for up to 100
        // rows from offset 300.
        List<Partner> partners = dataStore.partnerDao.searchPartners("SUPPLIER", app.getDeviceStore().getId(), 100, page * 100, filterEditText.getText().toString().trim());
        supplierAdapter.addPartners(partners);
        hideLoading();
    }

    private void hideLoading(){
        loading = false;
        progressBar.setVisibility(View.GONE);

    }
    private void showLoading(){
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPartnerClick(Partner partner) {
        // Permission 343 is checked first, so lookup mode needs it as well.
        if(dataStore.securityDao.hasActionPermission(app.getLoggedInUser(),
                app.getDevice().getStore(),
                343)) {
            if(partner != null) {
                if (lookupMode) {
                    // The launching intent is reused as the result, carrying the supplier id under
                    // "id".
                    Intent data = getIntent();
                    data.putExtra("id", partner.getId());
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // The supplier is stored on the application object before SupplierEditActivity
                    // starts.
                    app.setPartner(partner);
                    Intent startIntent = new Intent(this, SupplierEditActivity.class);
                    startActivity(startIntent);
                }
            } else {
                Log.v(getClass().getName(), "Invalid supplier ");
            }
        } else {
            DialogHelper.showDialog(getString(R.string.error_permission_title),
                    getString(R.string.error_permission), this);
        }

    }

    @SuppressLint("NewApi")
    @Override
    public Intent getParentActivityIntent(){
        // In lookup mode the goods receipt add screen is named as the parent instead of the
        // manifest default.
        if(lookupMode) {
            return new Intent(this, GoodReceiptAddActivity.class);
        } else {
            return super.getParentActivityIntent();
        }
    }

    private void initViews() {
        filterEditText = findViewById(R.id.form_partner_filter);
        listView = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            default: break;
            case R.id.button_partner_clear:
                // When the field is already empty nothing changes, so the watcher posts no reload.
                filterEditText.setText("");
                break;
            case R.id.button_partner_add:
                // This button checks permission 341 before opening the add screen, as the menu
                // item does.
                if(dataStore.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(),
                        341)) {
                    Intent addIntent = new Intent(this, SupplierAddActivity.class);
                    startActivity(addIntent);
                } else {
                    DialogHelper.showDialog(getString(R.string.error_permission_title),
                            getString(R.string.error_permission), this);
                }
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Shares the partner list layout with the customer screen.
        setContentView(R.layout.activity_partner);
        initViews();

        app = (iReapApplication) getApplication();
        dataStore = AppDatabase.getInstance(this);

        Bundle bundle = getIntent().getExtras();
        // Each flag changes only when its key is present, so a missing extra keeps the field's
        // default.
        if(bundle != null && bundle.containsKey("lookup")) {
            lookupMode = bundle.getBoolean("lookup", false);
        }

        if(bundle != null && bundle.containsKey("showMenu")) {
            showMenu = bundle.getBoolean("showMenu", false);
        }

        LinearLayout empty =  findViewById(R.id.layout_partner_empty);
        listView = findViewById(R.id.listView);
        listView.setEmptyView(empty);

        endlessScrollListener = new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // One is subtracted to turn the listener's page number into a zero-based index, so
                // page 2 loads offset 100.
                loadSuppliers(page - 1);
                return true;
            }
        };
        listView.setOnScrollListener(endlessScrollListener);
        supplierAdapter = new PartnerListAdapter(this, (iReapApplication) getApplication(), SupplierActivity.this);
        listView.setAdapter(supplierAdapter);
        filterEditText.addTextChangedListener(new TextWatcher() {
            boolean unchanged = true;

            @Override
            public void afterTextChanged(Editable editable) {
                new StringBuilder().append("filtering: ").append(editable.toString());
                lastChangeTime = System.currentTimeMillis();
                // Each edit posts its own refresh after debounceDelay unless the edit changed no
                // characters.
                if (!unchanged)
                    handler.postDelayed(refreshTask, debounceDelay);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An edit with no characters removed and none inserted is marked unchanged.
                if (before == 0 && count == 0)
                    unchanged = true;
                else
                    unchanged = false;
            }
        });
        ((Button) findViewById(R.id.button_partner_clear)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.button_partner_add)).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        if(showMenu) {
            // Only inflated when showMenu is true; returning true either way still lets the menu
            // show, empty when nothing was inflated.
            getMenuInflater().inflate(R.menu.supplier, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case R.id.action_new_supplier:
                // Same 341 check as the add button; the superclass call runs afterwards for every
                // item.
                if(dataStore.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(),
                        341)) {
                    Intent addIntent = new Intent(this, SupplierAddActivity.class);
                    startActivity(addIntent);
                } else {
                    DialogHelper.showDialog(getString(R.string.error_permission_title),
                            getString(R.string.error_permission), this);
                }
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reloads from page 0 each time the screen resumes; unlike the customer list, there is no
        // refresh broadcast receiver.
        supplierAdapter.clearPartners();
        endlessScrollListener.reset();
        loadSuppliers(0);
    }
}
