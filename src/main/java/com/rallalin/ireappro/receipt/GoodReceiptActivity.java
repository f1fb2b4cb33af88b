/*
 * Shows the goods receipts for one chosen date, lets the user open a receipt or start a new one,
 * and uses permission checks and a backdate warning before creating one. The selectedDate and
 * sortAscending fields drive every list load through grDao.getReceiptsByDateOrdered, which
 * onResume, the REFRESH broadcast and the sort icon all repeat. Both the add button and the menu
 * item run the same permission and backdate branches and end in createReceipt, which calls
 * nextDocNo, stores the receipt on the application object and starts GoodReceiptAddActivity.
 * Picking a date updates selectedDate and the application's end date, then reloads by calling
 * onResume directly.
 */
package com.rallalin.ireappro.receipt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.model.InAppPurchase;

import app.subscription.SubscriptionExpiryChecker;

import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.DatePickerFragment;
import app.ui.DialogHelper;
import app.ui.lists.GoodReceiptAdapter;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class GoodReceiptActivity extends Activity implements DatePickerFragment.DateSelectedListener {
	private Button setDateButton = null;
	private TextView dateLabel = null;
	/**
	 * Used to compare today with selectedDate as day strings, so two dates on the same day with
	 * different times count as equal.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Item clicks index this list by position, so it must be the same list that was last handed to
	 * the adapter.
	 */
	private List<GoodReceipt> receipts = null;
	private ListView receiptList;
	/**
	 * Registered in onResume and unregistered in onPause, so the list only refreshes from
	 * broadcasts while the screen is in front.
	 */
	private BroadcastReceiver refreshReceiver;
	private AppDatabase services;
	/**
	 * Starts as the application's end date and is kept equal to it by onDateSelected and
	 * createReceipt.
	 */
	private Date selectedDate;
	private iReapApplication app;
	private boolean sortAscending;
	private ImageView sortIcon;

	/**
	 * Both the end date and today are cut to yyyy-MM-dd and parsed back, so the time of day never
	 * affects the result. If a parse fails, that side keeps the current time. Returns true only
	 * when Days.daysBetween(end date, today) exceeds 6 days.
	 */
	private boolean isBackdated(){
		Date endDate = new Date();
		String dateString = new SimpleDateFormat("yyyy-MM-dd").format(app.getEndDate());
		
		try {
			endDate = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Date today = new Date();
		dateString = new SimpleDateFormat("yyyy-MM-dd").format(
				new Date());

		try {
			today = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		LocalDate todayDay = new LocalDate(today);
		LocalDate endDay = new LocalDate(endDate);

		// If the end date is 7 days before today, daysBetween gives 7 and this returns true. At 6
		// days it returns false, and an end date after today gives a negative count, which also
		// returns false.
		if (Days.daysBetween(endDay, todayDay).getDays() > 6) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Broadcast path for reloading the list. Unlike onResume, it catches and logs any exception,
	 * so a failed load leaves the previous adapter in place.
	 */
	private void refreshList() {
		app = (iReapApplication) getApplication();
		AppDatabase db = AppDatabase.getInstance(this);
		try {
			receipts = db.grDao.getReceiptsByDateOrdered(selectedDate,sortAscending);
			if (receipts != null && !receipts.isEmpty()) {
				GoodReceiptAdapter adapter = new GoodReceiptAdapter(this, app, receipts);
				receiptList.setAdapter(adapter);
			} else {
				// A null adapter makes the ListView show the grEmpty placeholder set in onCreate.
				receiptList.setAdapter(null);
			}
		} catch (Exception ex) {
			Log.e(getClass().getName(), "refresh caused exception", ex);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gr);
		app = (iReapApplication) getApplication();
		selectedDate = app.getEndDate();
		services = AppDatabase.getInstance(this);
		sortAscending =true;
		

		dateLabel = (TextView) findViewById(R.id.gr_list_date);
		dateLabel.setText(dateFormat.format(selectedDate));

		setDateButton = (Button) findViewById(R.id.button_setDate);
		setDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the application's end date, and its choice comes back
				// through onDateSelected with the tag "goodReceiptDate".
				DatePickerFragment dialog = new DatePickerFragment(
					app.getEndDate());
				dialog.show(getFragmentManager(), "goodReceiptDate");
			}
		});

		LinearLayout empty_placeholder = (LinearLayout)findViewById(R.id.grEmpty);
		receiptList = (ListView)findViewById(R.id.listGr);
		receiptList.setEmptyView(empty_placeholder);
		receiptList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opening a receipt needs action 42 for the logged-in user in the device's store.
				// Otherwise only a permission message is shown.
				if (services.securityDao.hasActionPermission(app.getLoggedInUser(),
						app.getDevice().getStore(), 42)) {
					// The bounds check guards against a click arriving after the list was reloaded
					// with fewer rows.
					if (receipts != null && !receipts.isEmpty()
							&& receipts.size() > position) {
						GoodReceipt selected = receipts.get(position);
						// The receipt is reloaded by id, and this reloaded instance, not the list
						// entry, becomes the application's current receipt and supplies the "date"
						// extra.
						GoodReceipt selectedAgain = services.grDao
								.getReceiptById(selected.getId());
						app.setGoodReceipt(selectedAgain);
						Intent intent = new Intent(
								GoodReceiptActivity.this,
								GoodReceiptViewActivity.class);
						intent.putExtra("date", selectedAgain.getDocDate());
						intent.putExtra("origin", "GR");
						startActivity(intent);
					}
				} else {
					DialogHelper
							.showMessage(getString(R.string.error_permission_title),
									getString(R.string.error_permission),
									GoodReceiptActivity.this);
				}
			}
			
		});

		ImageButton addReceiptButton = (ImageButton) findViewById(R.id.button_add);
		addReceiptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date date = new Date();
				// A selected date other than today needs both action 41 and action 411. Today's
				// date needs only 41, and the two denials show different titles.
				if(!dateFormat.format(date).equals(dateFormat.format(
						selectedDate))){
					if (services.securityDao.hasActionPermission(app.getLoggedInUser(),
							app.getDevice().getStore(), 41) && services.securityDao.hasActionPermission(app.getLoggedInUser(),
									app.getDevice().getStore(), 411)) {
						// isBackdated checks the application's end date, not selectedDate. If it
						// returns true, createReceipt runs only when the user confirms, and the
						// negative button does nothing.
						if (isBackdated()) {
							AppUtils.showConfirm(GoodReceiptActivity.this, getResources()
									.getString(R.string.warning_msg_date),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											createReceipt();
										}
									}, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									});
						} else {
							createReceipt();
						}
					} else {
						DialogHelper.showMessage(getString(R.string.text_backdate_transaction),
								getString(R.string.error_permission),
								GoodReceiptActivity.this);
					}
				}else{
					if (services.securityDao.hasActionPermission(app.getLoggedInUser(),
							app.getDevice().getStore(), 41)) {
						if (isBackdated()) {
							AppUtils.showConfirm(GoodReceiptActivity.this, getResources()
									.getString(R.string.warning_msg_date),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											createReceipt();
										}
									}, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									});
						} else {
							createReceipt();
						}

					} else {
						DialogHelper
								.showMessage(getString(R.string.error_permission_title),
										getString(R.string.error_permission),
										GoodReceiptActivity.this);
					}
				}
				
			}
		});
		// Reloads the list whenever a "com.rallalin.ireappro.REFRESH" local broadcast arrives
		// while the activity is resumed.
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshList();
			}
		};

		sortIcon = (ImageView) findViewById(R.id.orderby);
		// sortAscending was set to true just above, so the ascending icon is always shown first.
		if (sortAscending) {
			sortIcon.setImageResource(R.drawable.ic_sort_asc);
		} else {
			sortIcon.setImageResource(R.drawable.ic_sort_desc);
		}

		sortIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Flips the order and its icon, then reloads straight away. Load errors are shown
				// as a Toast instead of being logged.
				if (sortAscending) {
					sortAscending = false;
					sortIcon.setImageResource(R.drawable.ic_sort_desc);
				} else {
					sortAscending = true;
					sortIcon.setImageResource(R.drawable.ic_sort_asc);
				}

				try {
					GoodReceiptActivity.this.receipts =  services.grDao.getReceiptsByDateOrdered(selectedDate,sortAscending);
					if (receipts != null && !receipts.isEmpty()) {
						GoodReceiptAdapter adapter = new GoodReceiptAdapter(
								GoodReceiptActivity.this, app, receipts);
						receiptList.setAdapter(adapter);
					} else {
						receiptList.setAdapter(null);
					}
				} catch (Exception ex) {
					Toast.makeText(GoodReceiptActivity.this,
							String.valueOf(ex.getMessage()), Toast.LENGTH_SHORT).show();
				}

			}
		});

	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.goodreceipt, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The menu item repeats the add button's permission and backdate logic exactly, so a
		// change to one should be made to both.
		if (item.getItemId() == R.id.action_add_goodreceipt) {
			Date date = new Date();
			if(!dateFormat.format(date).equals(dateFormat.format(
					selectedDate))){
				if (services.securityDao.hasActionPermission(app.getLoggedInUser(),
						app.getDevice().getStore(), 41) && services.securityDao.hasActionPermission(app.getLoggedInUser(),
								app.getDevice().getStore(), 411)) {
					if (isBackdated()) {
						AppUtils.showConfirm(GoodReceiptActivity.this, getResources()
								.getString(R.string.warning_msg_date),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										createReceipt();
									}
								}, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {

									}
								});
					} else {
						createReceipt();
					}
				} else {
					DialogHelper.showMessage(getString(R.string.text_backdate_transaction),
							getString(R.string.error_permission),
							GoodReceiptActivity.this);
				}
			}else{
				if (services.securityDao.hasActionPermission(app.getLoggedInUser(),
						app.getDevice().getStore(), 41)) {
					if (isBackdated()) {
						AppUtils.showConfirm(GoodReceiptActivity.this, getResources()
								.getString(R.string.warning_msg_date),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										createReceipt();
									}
								}, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {

									}
								});
					} else {
						createReceipt();
					}

				} else {
					DialogHelper
							.showMessage(getString(R.string.error_permission_title),
									getString(R.string.error_permission),
									GoodReceiptActivity.this);
				}
			}
			
		}
		// Always passes on to the superclass, whichever item was chosen.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so no receiver outlives the visible screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		app = (iReapApplication) getApplication();
		AppDatabase db = AppDatabase.getInstance(this);
		// There is no try here, so a database exception on resume propagates instead of being
		// logged as in refreshList.
		receipts = db.grDao.getReceiptsByDateOrdered(selectedDate,sortAscending);
		if (receipts != null && !receipts.isEmpty()) {
			GoodReceiptAdapter adapter = new GoodReceiptAdapter(this, app, receipts);
			receiptList.setAdapter(adapter);
		} else {
			receiptList.setAdapter(null);
		}
		// Unregistering first stops a second registration when onResume runs again, for example
		// when onDateSelected calls it directly.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
				new IntentFilter("com.rallalin.ireappro.REFRESH"));
		/*
		 * subscription expiry check
		 */
		InAppPurchase purchase = db.srDao.findLatest();
		// The expiry checker runs on this thread's Handler 100 ms after resume, using the
		// active-until value of the latest purchase record.
		Handler handler = new Handler();
		Runnable expiry_check = new SubscriptionExpiryChecker(
				purchase.getActiveUntil(), GoodReceiptActivity.this);
		handler.postDelayed(expiry_check, 100);
		super.onResume();
	}

	/**
	 * Needs a date already in selectedDate. It copies that date to the application's end date
	 * before building the number, so isBackdated and the add screen see the same day.
	 */
	public void createReceipt() {
		app.setEndDate(selectedDate);
		String nextNo = nextDocNo(selectedDate);
		if (nextNo == null) {
			Log.e(getClass().getName(),
					"error creating next good receipt no for date "
							+ selectedDate);
		} else {
			// An existing receipt on the application object is reused: its date, number and create
			// time are reset, and its partner and lines are cleared before recalculate. This way
			// no data from the last receipt carries over.
			if (app.getGoodReceipt() != null) {
				GoodReceipt gr = app.getGoodReceipt();
				gr.setCreateTime(new Date());
				gr.setDocDate(selectedDate);
				gr.setDocNum(nextNo);
				gr.setPartner(null);
				gr.getLines().clear();
				gr.recalculate();
			} else {
				GoodReceipt gr = new GoodReceipt();
				gr.setCreateTime(new Date());
				gr.setDocDate(selectedDate);
				gr.setDocNum(nextNo);
				app.setGoodReceipt(gr);
			}
			
			// The stock selection is cleared and a new random identifier is set before the add
			// screen starts, so each new receipt begins with fresh values.
			app.setStockListSelected(null);
			app.setDeviceIdentifier(UUID.randomUUID().toString());
			Intent intent = new Intent(GoodReceiptActivity.this,
					GoodReceiptAddActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Builds "G" + four-digit year + two-digit month + two-digit day + three-digit sequence. For
	 * month 3, day 9 and seq 12, that is "G" followed by the year, then "03", "09" and "012".
	 */
	public String nextDocNo(Date selectedDate) {
		int seq = 1;
		final Calendar c = Calendar.getInstance();
		c.setTime(selectedDate);
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so one is added to get 1 to 12.
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		NumberFormat intFormatter = NumberFormat.getIntegerInstance();
		intFormatter.setMaximumIntegerDigits(2);
		intFormatter.setMinimumIntegerDigits(2);

		NumberFormat seqFormatter = NumberFormat.getIntegerInstance();
		seqFormatter.setMaximumIntegerDigits(3);
		seqFormatter.setMinimumIntegerDigits(3);

		AppDatabase db = AppDatabase.getInstance(this);
		GoodReceipt gr = db.grDao.getLatestReceiptByDate(selectedDate);
		Counter counter = db.documentCounterDao.getCounter("GR", selectedDate);

		// The sequence comes from the "GR" counter for the date when one exists. If a receipt
		// exists but no counter does, the counter is created from that receipt's seq and saved. If
		// there is neither, numbering starts at 1.
		if (gr != null) {
			if (counter == null) {
				new StringBuilder()
						.append("existing gr exist, docnum: ")
						.append(gr.getDocNum());
				int lastNo = gr.getSeq();
				counter = new Counter();
				counter.setLastNo(lastNo);
				counter.setTransType("GR");
				counter.setDocDate(selectedDate);
				// This seeding branch is the only place this method writes a counter. In the other
				// branches it only reads lastNo.
				db.documentCounterDao.save(counter);
				// For example, if the latest receipt for the date has seq 4 and no counter exists,
				// a counter with lastNo 4 is saved and the result ends in "005".
				seq = lastNo + 1;
			} else {
				seq = counter.getLastNo() + 1;
			}

		} else {
			if (counter != null) {
				seq = counter.getLastNo() + 1;
			}

		}
		String sequence = seqFormatter.format(seq);

		return "G" + String.valueOf(year) + intFormatter.format(month)
				+ intFormatter.format(day) + sequence;
	}

	@Override
	public void onDateSelected(Date date, String fragmentTag) {
		// Sets both selectedDate and the application's end date, so the picker, isBackdated and
		// later list loads all use the new day.
		selectedDate = date;
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		// The label is only updated for the picker opened by this activity's button.
		if ("goodReceiptDate".equals(fragmentTag)) {
			dateLabel.setText(dateFormat.format(date));
		}
		this.app.setEndDate(date);
		// Calling onResume directly reloads the list for the new date, registers the receiver
		// again and schedules another expiry check.
		onResume();
	}

}
