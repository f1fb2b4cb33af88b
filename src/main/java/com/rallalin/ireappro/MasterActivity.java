/*
 * Main menu screen that routes to article, category, customer, supplier, import and stock-list
 * screens from both on-screen tiles and the options menu. For articles, categories, customers and
 * suppliers it first asks securityDao whether the logged-in user may perform a numbered action in
 * the device's store, opening the screen on success and showing a permission dialog otherwise.
 * Import and stock list open without a check, and backup and restore only show a message. The
 * database instance is obtained in onCreate before any click can query it, and the latest
 * subscription record is handed to an expiry checker shortly after start.
 */
package com.rallalin.ireappro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.partner.CustomerActivity;
import com.rallalin.ireappro.partner.SupplierActivity;
import com.rallalin.ireappro.stocklist.StockListActivity;

import app.ui.AppDatabase;
import app.ui.DialogHelper;
import app.subscription.SubscriptionExpiryChecker;

public class MasterActivity extends Activity implements View.OnClickListener {
	private iReapApplication app;
    /**
     * Database holder from AppDatabase.getInstance; supplies securityDao for permission checks and
     * srDao for subscription records.
     */
    private AppDatabase appContainer;
	@Override
	public void onClick(View v) {
		int clickedId = v.getId();
		// Each guarded branch passes the user, the current device's store and a fixed action code:
		// 32 here, 31 for categories, 33 for customers, 34 for suppliers. The options menu uses
		// the same codes, so changing one means changing both handlers.
		if (clickedId == R.id.button_article ){
			boolean canAccessPage = appContainer
                    .securityDao
					.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 32);
			if (canAccessPage){
				Intent i = new Intent(this, ArticleListActivity.class);
				this.startActivity(i);
			} else {
				DialogHelper.showDialog(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
			}
		} else if (clickedId == R.id.button_category) {
			boolean canAccessPage = appContainer
                    .securityDao
					.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 31);
			if (canAccessPage){
				Intent i = new Intent(this, CategoryListActivity.class);
				this.startActivity(i);
			} else {
				DialogHelper.showDialog(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
			}
		} else if (clickedId == R.id.button_customer) {
			boolean canAccessPage = appContainer
                    .securityDao
					.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 33);
			if (canAccessPage) {
				Intent i = new Intent(this, CustomerActivity.class);
				this.startActivity(i);
			} else {
				DialogHelper.showDialog(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
			}
		} else if (clickedId == R.id.button_supplier) {
			boolean canAccessPage = appContainer
                    .securityDao
					.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 34);
			if (canAccessPage) {
				Intent i = new Intent(this, SupplierActivity.class);
				this.startActivity(i);
			} else {
				DialogHelper.showDialog(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
			}
		} else if (clickedId == R.id.button_backup) {
			// Backup and restore only display an informational message; no screen is opened.
			DialogHelper.showMessage(getString(R.string.text_backup_unavailable),this);
		} else if (clickedId == R.id.button_restore) {
			DialogHelper.showMessage(getString(R.string.text_restore_unavailable),this);
		} else if (clickedId == R.id.button_import_moved) {
			// Import and stock list open without any permission check.
			Intent i = new Intent(this, ImportActivity.class);
			this.startActivity(i);
		} else if (clickedId == R.id.button_stock_list) {
			Intent i = new Intent(this, StockListActivity.class);
			this.startActivity(i);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_master);
		app = (iReapApplication)getApplication();

        // Must be assigned before the click listeners are attached below, since every guarded
        // click reads it.
        appContainer = AppDatabase.getInstance(this);

		LinearLayout articleButton = (LinearLayout)findViewById(R.id.button_article);
		LinearLayout categoryButton = (LinearLayout)findViewById(R.id.button_category);
		LinearLayout backupButton = (LinearLayout)findViewById(R.id.button_backup);
		LinearLayout restoreButton = (LinearLayout)findViewById(R.id.button_restore);
		LinearLayout customerButton = (LinearLayout)findViewById(R.id.button_customer);
		LinearLayout supplierButton = (LinearLayout)findViewById(R.id.button_supplier);
		LinearLayout importButton = (LinearLayout)findViewById(R.id.button_import_moved);
		LinearLayout stockListButton = (LinearLayout) findViewById(R.id.button_stock_list);
		articleButton.setOnClickListener(this);
		categoryButton.setOnClickListener(this);
		backupButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);
		customerButton.setOnClickListener(this);
		supplierButton.setOnClickListener(this);
		importButton.setOnClickListener(this);
		stockListButton.setOnClickListener(this);

		// The record is dereferenced directly, so findLatest must return a subscription row
		// whenever this screen opens.
		InAppPurchase subscription = appContainer.srDao.findLatest();
		// The checker runs on this thread's looper 100 ms after onCreate, receiving the expiry
		// from getActiveUntil together with this activity.
		new Handler().postDelayed(new SubscriptionExpiryChecker(subscription.getActiveUntil(), this), 100);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Mirrors the tile handler for menu entries, with the same action code per destination.
		int id = item.getItemId();
		if (id == R.id.action_article) {
			boolean canAccessPage = appContainer.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 32);
			if (canAccessPage) {
				Intent i = new Intent(this, ArticleListActivity.class);
				this.startActivity(i);
			} else {
				DialogHelper.showDialog(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
			}
		} else if (id == R.id.action_category) {
			boolean canAccessPage = appContainer.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 31);
			if (canAccessPage) {
				Intent i = new Intent(this, CategoryListActivity.class);
				this.startActivity(i);
			} else {
				DialogHelper.showDialog(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
			}
		}  else if (id == R.id.action_import) {
			Intent i = new Intent(this, ImportActivity.class);
			this.startActivity(i);
		} else if (id == R.id.action_customer) {
			boolean canAccessPage = appContainer.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 33);
			if (canAccessPage) {
				Intent i = new Intent(this, CustomerActivity.class);
				this.startActivity(i);
			} else {
				DialogHelper.showDialog(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
			}
		} else if (id == R.id.action_supplier) {
			boolean canAccessPage = appContainer.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 34);
			if (canAccessPage) {
				Intent i = new Intent(this, SupplierActivity.class);
				this.startActivity(i);
			} else {
				DialogHelper.showDialog(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
			}
		} else if (id == R.id.button_stock_list) {
			// This entry is matched by the same id the stock-list tile uses.
			Intent i = new Intent(this, StockListActivity.class);
			this.startActivity(i);
		}
		// Reached after every branch above, so handled entries other than settings still return
		// the superclass result; settings is consumed with no action.
		if (id == R.id.action_settings) {
		    return true;
		}
		return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.master, menu);
        return true;
    }
}
