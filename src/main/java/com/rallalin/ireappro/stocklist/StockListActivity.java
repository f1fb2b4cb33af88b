/*
 * Lists every stock list stored in the local database and opens a details screen for the tapped
 * one. onCreate wires up the views and builds two receivers. onResume loads the rows, registers
 * both receivers with LocalBroadcastManager and schedules a subscription-expiry check, and onPause
 * unregisters the receivers. A refresh broadcast reloads the rows through refreshList, and a print
 * broadcast shows its PrintInfo text as a toast. The chosen row reaches the details screen through
 * the application object, not through intent extras.
 */
package com.rallalin.ireappro.stocklist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.model.StockList;

import app.ui.lists.StockListAdapter;

import app.subscription.SubscriptionExpiryChecker;

import java.util.List;

import app.ui.DialogHelper;
import app.ui.AppDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class StockListActivity extends Activity {
	private iReapApplication app;
	private AppDatabase appDataManager;
	/**
	 * Rows currently bound to the list view. The click handler indexes into this list, so it must
	 * always be replaced together with the adapter.
	 */
	private List<StockList> stockLists = null;
	private ListView listView;

	private BroadcastReceiver printReceiver;
	private BroadcastReceiver refreshReceiver;

	/**
	 * Reloads all stock lists and rebinds the adapter. A null or empty result binds a null adapter
	 * so the empty view shows. Any exception is only logged, and the rows already on screen stay.
	 */
	private void refreshList() {
		app = (iReapApplication) getApplication();

		try {
			stockLists = appDataManager.stockListDao.findAll();
			StockListAdapter adapter;
			if (stockLists != null && !stockLists.isEmpty()) {
				adapter = new StockListAdapter(this, app, stockLists);
				listView.setAdapter(adapter);
			} else {
				listView.setAdapter(null);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "refresh caused exception", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_list);

		app = (iReapApplication) getApplication();
		appDataManager = AppDatabase.getInstance(this);
		LinearLayout stockListEmpty = (LinearLayout) findViewById(R.id.transferOutEmpty);

		listView = (ListView) findViewById(R.id.listTransferOut);
		// The ListView shows this layout whenever its adapter is null or has no rows.
		listView.setEmptyView(stockListEmpty);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The details screen opens only if the logged-in user holds this action permission
				// for the device's store. Otherwise an error dialog is shown.
				if (appDataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),
						822)) {

					// The size check drops a click on a position that no longer exists after a
					// reload, for example position 4 when only 3 rows remain.
					if (stockLists != null && !stockLists.isEmpty() && stockLists.size() > position) {
						StockList stockList = stockLists.get(position);
						// The details screen reads its stock list from the application, so this
						// must be set before startActivity.
						app.setStockList(stockList);
						Intent intent = new Intent(StockListActivity.this, StockListDetailsViewActivity.class);
						startActivity(intent);
					}

				} else {
					DialogHelper.showMessage(getString(R.string.error_permission_title), getString(R.string.error_permission), StockListActivity.this);
				}

			}
		});

		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshList();
			}
		};

		printReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only intents that carry a PrintInfo extra produce a toast. Any other intent is
				// ignored.
				if (intent != null) {
					Bundle bundle = intent.getExtras();
					if (bundle != null && bundle.containsKey("PrintInfo")) {
						String printInfo = bundle.getString("PrintInfo");
						Toast.makeText(StockListActivity.this, printInfo,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		};

	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so broadcasts reach this screen only while it
		// is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		app = (iReapApplication) getApplication();
		AppDatabase appDatabase = AppDatabase.getInstance(this);
		// Same load as refreshList, but with its own database handle and without the try/catch.
		stockLists = appDatabase.stockListDao.findAll();

		StockListAdapter adapter;
		if (stockLists != null && !stockLists.isEmpty()) {
			adapter = new StockListAdapter(this, app, stockLists);
			listView.setAdapter(adapter);
		} else {
			listView.setAdapter(null);
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
				new IntentFilter("com.rallalin.ireappro.REFRESH"));
		LocalBroadcastManager.getInstance(this).registerReceiver(printReceiver,
				new IntentFilter("com.rallalin.ireappro.PrintFilter"));

		// The expiry checker gets the active-until time of the latest purchase record and runs 100
		// ms after resume on this thread's looper.
		InAppPurchase subscription = appDatabase.srDao.findLatest();
		Handler handler = new Handler();
		Runnable runnable = new SubscriptionExpiryChecker(subscription.getActiveUntil(), this);
		handler.postDelayed(runnable, 100);

		super.onResume();
	}

}
