/*
 * Shows one stock list's details in a fragment and lets the user delete that list from the options
 * menu. The list comes from the application object, which the caller sets before starting this
 * screen. Deleting asks for confirmation first. It then marks the record deleted, resets the
 * application's selection, starts the sync service for the specific transaction, and returns to
 * the stock list screen.
 */
package com.rallalin.ireappro.stocklist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockList;
import com.rallalin.ireappro.sync.SynchronizationService;

import stocklistui.StockListDetailsFragment;

import app.ui.AppUtils;
import app.ui.AppDatabase;

public class StockListDetailsViewActivity extends FragmentActivity {
	private iReapApplication app;
	private AppDatabase appDataManager;
	/**
	 * Elapsed-realtime of the last delete tap, used to ignore repeat taps that come within 3
	 * seconds. The starting value of 0 lets the first tap through.
	 */
	private long lastDeleteClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_content_frame);

		app = (iReapApplication) getApplication();
		appDataManager = AppDatabase.getInstance(this);

		// The fragment is added only on first creation, because after a configuration change the
		// fragment manager restores it.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new StockListDetailsFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stock_list_details_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_delete) {
			final StockList stockList = app.getStockList();
			// Example: a tap at 10,000 ms that follows one at 8,500 ms is 1,500 ms apart, so it
			// returns without opening a second dialog.
			if (SystemClock.elapsedRealtime() - lastDeleteClickTime < 3000L) {
				return true;
			}
			lastDeleteClickTime = SystemClock.elapsedRealtime();
            String stockListName = stockList.getDescription();
            //Confirm deletion of the stock list
			AppUtils.showConfirm(this, getResources().getString(R.string.warning_msg_stock_list_deleted,stockListName),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								//Mark the stock list deleted; the sync sends the delete and removes it
								StockList stockList = app.getStockList();
								appDataManager.stockListDao.markDeleted(stockList);
								// The toast shows right after markDeleted returns, before the sync
								// service has run.
								Context context = StockListDetailsViewActivity.this;
                                Toast.makeText(context, context.getResources().getString(R.string.stock_list_success_deleted), Toast.LENGTH_SHORT).show();

								//Cleaning up current update
								app.setStockList(new StockList());

								//Start the synchronization service for the specific transaction
								Intent synchronizationIntent = new Intent(StockListDetailsViewActivity.this, SynchronizationService.class);
								synchronizationIntent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
								startService(synchronizationIntent);

								Intent returnIntent = new Intent(StockListDetailsViewActivity.this, StockListActivity.class);
								// If the list screen is already in this task, CLEAR_TOP finishes
								// this screen and any above it, so Back cannot return to the
								// deleted list.
								returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(returnIntent);
							} catch (Exception ex) {
								// A failure anywhere in this block is only printed, and the user
								// stays on this screen.
								ex.printStackTrace();
							}
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling leaves the stock list and the application's selection
							// untouched.
							dialog.dismiss();
							return;
						}
					});
		}
		// The superclass result is returned for every item, delete included.
		return super.onOptionsItemSelected(item);
	}
}
