/*
 * Lists the store's customers from the local database in pages of 100, filtered by a search field,
 * and either opens a customer for editing or, in lookup mode, returns its id to the caller. The
 * list is rebuilt from page 0 on every resume, on each debounced filter change and on each refresh
 * broadcast, while the endless scroll listener appends later pages. Opening and adding customers
 * are gated by action permissions checked through the security DAO.
 */
package com.rallalin.ireappro.partner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.sales.SalesAddActivity;
import com.rallalin.ireappro.utils.EndlessScrollListener;

import java.util.List;

import app.ui.AppDatabase;
import app.ui.DialogHelper;

@SuppressLint("NewApi")
public class CustomerActivity extends Activity implements View.OnClickListener, PartnerListAdapter.PartnerClickListener {

    private ListView listView;
    private EditText filterEditText;
    private iReapApplication app;
    private AppDatabase dataStore;
    private PartnerListAdapter partnerAdapter;
    private ProgressBar progressBar;
    private EndlessScrollListener endlessScrollListener;
    /**
     * Set from the "lookup" extra in onCreate; it switches taps from editing to returning an id
     * and changes the parent intent.
     */
    private boolean lookupMode = false;
    /**
     * True only while loadPartners runs; refreshTask skips its reload while it is set.
     */
    private boolean loading = false;
    private BroadcastReceiver refreshReceiver;

    private long debounceDelay = 100;
    private long lastChangeTime = 0;
    Handler handler = new Handler();

    /**
     * Loads one page of customers matching the current filter.
     * @param page zero-based page index
     */
    private void loadPartners(int page){

        showLoading();
        // Runs the query synchronously on the calling thread, which here is the UI thread. Limit
        // and offset are both 100 per page, so page 2 asks for up to 100 rows from offset 200; the
        // filter is trimmed first, so " ab " searches for "ab". Callers that want a fresh list
        // clear the adapter before calling.
        List<Partner> partners = dataStore.partnerDao.searchPartners("CUSTOMER", app.getDeviceStore().getId(), 100, page * 100, filterEditText.getText().toString().trim());
        partnerAdapter.addPartners(partners);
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
        // Permission 333 is checked before anything else, so a user without it gets the error
        // dialog even in lookup mode.
        if(dataStore.securityDao.hasActionPermission(app.getLoggedInUser(),
                app.getDevice().getStore(),
                333)) {
            if (partner != null) {
                if (lookupMode) {
                    // Reuses the launching intent as the result data, adding the customer id under
                    // "id" for the caller to read.
                    Intent data = getIntent();
                    data.putExtra("id", partner.getId());
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // The tapped partner is stored on the application object before
                    // CustomerEditActivity starts.
                    app.setPartner(partner);
                    Intent startIntent = new Intent(this, CustomerEditActivity.class);
                    startActivity(startIntent);
                }
            } else {
                Log.v(getClass().getName(), "Invalid customer");
            }
        } else {
            DialogHelper.showDialog(getString(R.string.error_permission_title),
                    getString(R.string.error_permission), this);
        }

    }

    @Override
    public Intent getParentActivityIntent() {
        // In lookup mode the sales add screen is named as the parent instead of the manifest
        // default.
        if (lookupMode) {
            return new Intent(this, SalesAddActivity.class);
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

        switch (v.getId()) {
            default:
                break;
            case R.id.button_partner_clear:
                // Clearing the text fires the filter watcher, which reloads the list unfiltered;
                // if the field is already empty, before and count are both 0 and no reload is
                // posted.
                filterEditText.setText("");
                break;
            case R.id.button_partner_add:
                // Adding needs permission 331, the same check as the new-customer menu item.
                if (dataStore.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(),
                        331)) {
                    Intent addIntent = new Intent(this, CustomerAddActivity.class);
                    startActivity(addIntent);
                } else {
                    DialogHelper.showDialog(getString(R.string.error_permission_title),
                            getString(R.string.error_permission), this);
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner);
        initViews();
        app = (iReapApplication) getApplication();
        dataStore = AppDatabase.getInstance(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("lookup")) {
            lookupMode = bundle.getBoolean("lookup", false);
        }

        listView.setEmptyView(findViewById(R.id.layout_partner_empty));
        endlessScrollListener = new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Subtracts one to turn the listener's page number into loadPartners' zero-based
                // index, so page 2 becomes index 1, offset 100.
                loadPartners(page - 1);
                return true;
            }
        };
        listView.setOnScrollListener(endlessScrollListener);
        partnerAdapter = new PartnerListAdapter(this, (iReapApplication) getApplication(), this);
        listView.setAdapter(partnerAdapter);
        filterEditText.addTextChangedListener(new TextWatcher() {
            boolean unchanged = true;

            @Override
            public void afterTextChanged(Editable editable) {
                lastChangeTime = System.currentTimeMillis();
                // Records the edit time and posts a refresh after debounceDelay (100 ms) unless
                // the edit changed no characters; each edit posts its own task.
                if (!unchanged)
                    handler.postDelayed(refreshTask, debounceDelay);
            }

            private Runnable refreshTask = new Runnable() {
                @Override
                public void run() {
                    // With debounceDelay at 100 the test is now > lastChangeTime − 400 ms, so an
                    // edit at 10,000 gives a threshold of 9,600. A reload clears the adapter and
                    // resets the scroll listener before fetching page 0, so paging starts over
                    // under the new filter.
                    if ((System.currentTimeMillis() > (lastChangeTime + debounceDelay - 500)) && !loading) {
                        partnerAdapter.clearPartners();
                        endlessScrollListener.reset();
                        loadPartners(0);
                    }

                }
            };

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // before == 0 and count == 0 means no characters were removed or inserted, as when
                // an empty field is set to empty; afterTextChanged reads this flag to skip the
                // refresh.
                if (before == 0 && count == 0)
                    unchanged = true;
                else
                    unchanged = false;
            }
        });
        findViewById(R.id.button_partner_clear).setOnClickListener(this);
        findViewById(R.id.button_partner_add).setOnClickListener(this);
        // Each broadcast it receives rebuilds the list through refreshList.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshList();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_new_customer:
                // Same permission 331 check as the add button; the superclass call still runs
                // afterwards.
                if (dataStore.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(),
                        331)) {
                    Intent addIntent = new Intent(this, CustomerAddActivity.class);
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
    protected void onPause() {
        // Unregisters before super.onPause so no refresh arrives while paused, pairing with the
        // registration in onResume.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from page 0 on every resume, so customers added or edited on screens opened from
        // here show on return.
        partnerAdapter.clearPartners();
        endlessScrollListener.reset();
        loadPartners(0);
        // Registered only while resumed; a "com.rallalin.ireappro.REFRESH" broadcast reloads the
        // list from page 0.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("com.rallalin.ireappro.REFRESH"));
    }

    private void refreshList() {
        partnerAdapter.clearPartners();
        endlessScrollListener.reset();
        loadPartners(0);
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes; in lookup mode no result is set, so the caller gets the default
        // canceled result.
        finish();
    }

    @Override
    public boolean onNavigateUp() {
        // Up is handled by finishing this screen rather than by starting the parent intent.
        finish();
        return true;
    }
}
