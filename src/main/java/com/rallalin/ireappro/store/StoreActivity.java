/*
 * Lists the stores from the local database and routes the user to adding, editing or token
 * generation, each gated by a permission check for the logged-in user on the device's store. A
 * headless TokenFragment tagged "TOKEN_FRAGMENT" performs token requests and reports back through
 * onRequestStarted and onTokenReceived, which toggle the progress indicator and, on success, save
 * the token and rebuild the list. The list is reloaded in onResume and on local refresh
 * broadcasts, and each reload also replaces the stores field so that item clicks map list
 * positions to stores.
 */
package com.rallalin.ireappro.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.Token;

import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ui.AppDatabase;
import app.ui.DialogHelper;
import app.rest.BaseActivity;
import app.rest.TokenFragment;

public class StoreActivity extends BaseActivity implements View.OnClickListener, StoreListAdapter.TokenRequestListener, TokenFragment.TokenCallback {

    private ListView storeList;
    private ImageButton addButton;

    private iReapApplication app;
    private AppDatabase dataManager;

    private BroadcastReceiver refreshReceiver;

    /**
     * Kept in step with the adapter so an item click position can be mapped to a store; null until
     * the first load.
     */
    private List<Store> stores = null;

    /**
     * Leaving the adapter null for an empty result lets the ListView show the empty layout set in
     * onCreate.
     */
    private void loadStores() {
        stores = dataManager.storeDao.findAll(true);
        if (stores != null && !stores.isEmpty()) {
            StoreListAdapter storeListAdapter = new StoreListAdapter(this, app, stores, this);
            storeList.setAdapter(storeListAdapter);
        }
        else {
            storeList.setAdapter(null);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_store_list;
    }

    @Override
    public void onRequestStarted(String tag) {
        showProgress();
    }

    @Override
    public void onTokenReceived(ErrorInfo errorInfo, Token token) {

        dismissProgress();

        if (errorInfo != null) {
            // This code and message pair gets its own message; every other error goes to the
            // generic error alert.
            if (errorInfo.getCode() == 422 && "5001".equals(errorInfo.getExceptionMessage())) {
                String message = getString(R.string.error_token_exist);
                showAlert("StoreActivity", message);
            }
            else {
                showErrorAlert("StoreActivity", errorInfo);
            }
        }
        else {
            // A null token with no error changes nothing and leaves the list as it was.
            if (token != null) {
                try {
                    dataManager.tokenDao.insertToken(token);
                } catch (RuntimeException e) {
                    // The local save failed although the server issued the token.
                    showAlert("StoreActivity", "Failed saving token data");
                    return;
                }

                // Rebuilds the list the same way as loadStores once the token is stored.
                stores = dataManager.storeDao.findAll(true);
                if (stores != null && !stores.isEmpty()) {
                    StoreListAdapter storeListAdapter = new StoreListAdapter(this, app, stores, this);
                    storeList.setAdapter(storeListAdapter);
                }
                else {
                    storeList.setAdapter(null);
                }
            }
        }
    }

    @Override
    public void onDeviceReceived(ErrorInfo errorInfo, Device device) {

    }

    @Override
    public void onGenerateToken(Store store) {

        // Action code 214 must be allowed for the logged-in user on this device's store; otherwise
        // a permission dialog is shown.
        if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 214)) {
            new StringBuilder().append("generate token for store: ").append(store.getName());
            TokenFragment fragment = (TokenFragment) getFragmentManager().findFragmentByTag("TOKEN_FRAGMENT");
            // If the fragment is not found the request is skipped without a message; the fragment
            // is added in onCreate.
            if (fragment != null) {
                fragment.registerStore(store);
            }
        }
        else {
            String message = getString(R.string.error_permission);
            DialogHelper.showDialog(getString(R.string.error_permission_title), message, this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.button_store_add) {
            // Same permission check as the action_add_store menu item, so both entry points behave
            // alike.
            if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 211)) {
                Intent addIntent = new Intent(StoreActivity.this, StoreAddActivity.class);
                startActivity(addIntent);
            }
            else {
                String message = getString(R.string.error_permission);
                DialogHelper.showDialog(getString(R.string.error_permission_title), message, this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (iReapApplication) getApplication();
        dataManager = AppDatabase.getInstance(this);

        // Looked up first because after recreation the fragment manager restores it; onResume
        // reads its isRequesting state to restore the progress indicator.
        TokenFragment tokenFragment = (TokenFragment) getFragmentManager().findFragmentByTag("TOKEN_FRAGMENT");
        if (tokenFragment == null) {
            tokenFragment = TokenFragment.newInstance("TOKEN_FRAGMENT");
            getFragmentManager().beginTransaction()
                    .add(tokenFragment, "TOKEN_FRAGMENT")
                    .commit();
        }

        LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);

        addButton = (ImageButton) findViewById(R.id.button_store_add);
        addButton.setOnClickListener(this);

        storeList = (ListView) findViewById(R.id.listView);
        storeList.setEmptyView(emptyLayout);
        storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 213)) {
                    // The bounds check stops a click on a position that the current stores list
                    // does not have.
                    if (stores != null && i < stores.size()) {
                        Store store = stores.get(i);
                        store.dump();

                        // StoreEditActivity gets the selected store through the application
                        // object, not through intent extras.
                        app.setStore(store);

                        Intent editIntent = new Intent(StoreActivity.this, StoreEditActivity.class);
                        startActivity(editIntent);
                    }
                }
                else {
                    String message = getString(R.string.error_permission);
                    DialogHelper.showDialog(getString(R.string.error_permission_title), message, StoreActivity.this);
                }
            }
        });

        // Reloads on local "com.rallalin.ireappro.REFRESH" broadcasts. It is registered only
        // between onResume and onPause, so broadcasts sent while paused are not received. onResume
        // reloads anyway.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadStores();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_store) {
            if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 211)) {
                Intent addIntent = new Intent(StoreActivity.this, StoreAddActivity.class);
                startActivity(addIntent);
            }
            else {
                String message = getString(R.string.error_permission);
                DialogHelper.showDialog(getString(R.string.error_permission_title), message, this);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, pairing with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reloads on each resume, so a store inserted by StoreAddActivity appears when the user
        // comes back.
        stores = dataManager.storeDao.findAll(true);
        if (stores != null && !stores.isEmpty()) {
            StoreListAdapter storeListAdapter = new StoreListAdapter(this, app, stores, this);
            storeList.setAdapter(storeListAdapter);
        }
        else {
            storeList.setAdapter(null);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("com.rallalin.ireappro.REFRESH"));

        TokenFragment tokenFragment = (TokenFragment) getFragmentManager().findFragmentByTag("TOKEN_FRAGMENT");
        if (tokenFragment != null) {
            // A token request still running after recreation keeps the progress indicator visible.
            if (tokenFragment.isRequesting()) {
                showProgress();
            }
            else {
                dismissProgress();
            }
        }

        super.onResume();
    }
}
