/*
 * Lists published transfer requests from the database and opens the details screen for a tapped
 * one once the user's permission check passes. The chosen request is handed over by storing it on
 * the application object before the details activity starts. Two local broadcast receivers are
 * registered in onResume and removed in onPause, so they fire only while the screen is in the
 * foreground: one reloads the list, the other shows a print message as a toast. onResume also
 * reloads the list itself and schedules a subscription expiry check 100 ms later.
 */
package com.rallalin.ireappro.transfer.transfer_request;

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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.model.TransferRequest;

import app.transfer.TransferRequestAdapter;

import app.subscription.SubscriptionExpiryChecker;

import java.util.List;

import app.ui.DialogHelper;
import app.ui.AppDatabase;

public class TransferRequestActivity extends Activity {

	private ListView listView;	
	private iReapApplication app;
	private AppDatabase db;
	private List<TransferRequest> requests = null;
	private BroadcastReceiver printReceiver;
	private BroadcastReceiver refreshReceiver;

	/**
	 * Reloads the requests from the database and rebinds the list.
	 */
	private void refreshList() {
		  // re-establish the instance variables
		  app = (iReapApplication) getApplication();
		  // Any exception from the query or adapter is logged and the list keeps its previous
		  // adapter.
		  try{
	        this.requests = db.transferRequestDao.findPublished();
			if (this.requests != null && !this.requests.isEmpty()) {				
				TransferRequestAdapter arrayAdapter = new TransferRequestAdapter(
						this, app, requests);
				listView.setAdapter(arrayAdapter);	
			} else {
				// A null or empty result removes the adapter so the empty view set in onCreate is
				// shown.
				listView.setAdapter(null);
			}
	      } catch (Exception ex) {
	    	  Log.e(this.getClass().getName(), "refresh caused exception", ex);
	      }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_request);

		app = (iReapApplication) getApplication();
		db = AppDatabase.getInstance(this);
		
		LinearLayout emptyElement = (LinearLayout) findViewById(R.id.transferOutEmpty);

		listView = (ListView) findViewById(R.id.listTransferOut);
		listView.setEmptyView(emptyElement);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The check uses the logged-in user, the device's store and action code 822; a
				// denied user gets an alert and nothing is stored or opened.
				boolean allowed = db.securityDao.hasActionPermission(
						app.getLoggedInUser(), app.getDevice().getStore(), 822); 
				if (allowed) {
					if (requests != null) {
						if (!requests.isEmpty()) {
							// The position is checked against the current list so a tap that
							// arrives after a reload shrank it cannot index past the end.
							if (requests.size() > position) {
								TransferRequest selectedRequest = requests.get(position);
								// Store to application
								app.setTransferRequest(selectedRequest);

								Intent intent = new Intent(
										TransferRequestActivity.this,
										TransferRequestDetailsViewActivity.class);
								startActivity(intent);
							}
						}
					}
				} else {
					DialogHelper.showAlert(
							getString(R.string.error_permission_title),
							getString(R.string.error_permission), TransferRequestActivity.this);
				}
			}
		});
		
		// Both receivers are only created here; they are registered in onResume and unregistered
		// in onPause, so their lifetime follows the foreground state.
		refreshReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				refreshList();
			}

		};
		printReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					Bundle extras = intent.getExtras();
					// Only broadcasts carrying a "PrintInfo" extra produce a toast; others are
					// ignored.
					if (extras != null && extras.containsKey("PrintInfo")) {
						String print_info = extras.getString("PrintInfo");
						Toast msg = Toast.makeText(
								TransferRequestActivity.this, print_info,
								Toast.LENGTH_LONG);
						msg.show();
					}
				}
			}

		};
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				refreshReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				printReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {

		app = (iReapApplication) getApplication();		
		AppDatabase db = AppDatabase.getInstance(
				this);
		
		this.requests = db.transferRequestDao.findPublished();
		
		if (this.requests != null && !this.requests.isEmpty()) {				
			TransferRequestAdapter arrayAdapter = new TransferRequestAdapter(
					this, app, requests);
			listView.setAdapter(arrayAdapter);	
		} else {
			listView.setAdapter(null);
		}
		
		LocalBroadcastManager.getInstance(this).registerReceiver(
				refreshReceiver, new IntentFilter("com.rallalin.ireappro.REFRESH"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				printReceiver, new IntentFilter("com.rallalin.ireappro.PrintFilter"));		
		
		InAppPurchase purchase = db.srDao.findLatest();
		// The expiry check uses the latest purchase's active-until value and runs on the main
		// thread 100 ms after resume.
		new Handler().postDelayed(new SubscriptionExpiryChecker(
				purchase.getActiveUntil(), this), 100);

		super.onResume();
	}
}
