/*
 * Lists the sales documents of one chosen day and starts new sales or returns dated on that day,
 * after permission checks. currentDate drives this: the date picker sets it together with the
 * application's start date, the list is loaded for it in the order held by ascending, and
 * createSales or createReturn number a new document for it with nextDocNo before resetting the
 * application's shared Sales and opening the add screen. The add-sales and add-return paths, from
 * the image buttons and from the options menu, run the same checks. A day other than today needs
 * actions 61 and 611, today needs 61, and a start date more than six days back asks for
 * confirmation first. Local broadcasts for list refresh and print messages are only received
 * between onResume and onPause.
 */
package com.rallalin.ireappro.sales;

import app.discount.SalesAdapter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.Sales;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.DatePickerFragment;
import app.ui.DialogHelper;
import app.ui.FeedbackDialog2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import p25.P25Session;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class SalesActivity extends Activity implements DatePickerFragment.DateSelectedListener {
	private Button dateButton = null;
	private ImageButton addSalesButton = null;
	private ImageButton addReturnButton = null;
	private TextView dateLabel = null;
	/**
	 * Shared by the date label and the today-versus-currentDate test; comparing formatted
	 * yyyy-MM-dd strings ignores the time of day.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * Day whose sales are listed and on which new sales and returns are dated; set from the
	 * application's start date in onCreate and by onDateSelected.
	 */
	private Date currentDate;
	private ListView salesListView;
	private iReapApplication app;
	private AppDatabase dataManager;
	/**
	 * Last list handed to the adapter; item clicks index into it by position, so it must be
	 * replaced together with the adapter.
	 */
	private List<Sales> salesList = null;
	private BroadcastReceiver refreshReceiver;
	private BroadcastReceiver printReceiver;
	/**
	 * Sort order passed to getSalesByDate; it is read from getAutoPrintEnabled in onCreate and
	 * written back through setAutoPrintEnabled, so it is kept on the application object between
	 * visits.
	 */
	private boolean ascending;
	private ImageView sortIcon;

	/**
	 * Shows FeedbackDialog2 when run; onCreate posts it on a Handler one second later rather than
	 * showing it directly.
	 */
	public class ShareRunnable implements Runnable {
		private Context context;

		private iReapApplication app;

		public ShareRunnable(Context context, iReapApplication app) {
			this.context = context;

			this.app = app;
		}

		@Override
		public void run() {
			FeedbackDialog2 dialog = new FeedbackDialog2(context, app);
			dialog.show();
		}
	}

	/**
	 * Prepares the application's shared state for a new return and opens ReturnAddActivity. The
	 * existing Sales object is reused when present, with its lines cleared and totals
	 * recalculated; otherwise a fresh one is stored. Either way it is typed RETURN, dated
	 * currentDate and given an R document number, and a new random device identifier is set.
	 * Unlike createSales it also clears the receipt-sent flag.
	 */
	private void createReturn() {

		app.setItemCount(0);
		app.setStartDate(currentDate);
		app.setReceiptSent(false);
		app.setCurrentSalesOrder(null);
		app.getSalesOrderMappings().clear();
		String docno = nextDocNo(currentDate, "R");
		if (null == docno) {
			Log.e(getClass().getName(), "error creating next return no for date "
					+ currentDate);
		} else {
			if (null != app.getSales()) {
				Sales sales = app.getSales();
				sales.setType("RETURN");
				sales.setCreateTime(new Date());
				sales.setDiscTotal(0.0);
				sales.setDocDate(currentDate);
				sales.setDocNum(docno);
				sales.setPartner(null);
				sales.setHoldNo(null);
				sales.setCurrentStage(0);
				sales.setEarningPoint(0);
				sales.setDiscountPoint(0);
				sales.setDiscountAmountPoint(0.0);
				sales.setVersionLoyaltyConfig(0L);
				// Clearing the lines before recalculate means the reused document's totals are
				// computed over an empty line list.
				sales.getLines().clear();
				sales.recalculate();
			} else {
				Sales sales = new Sales();
				sales.setType("RETURN");
				sales.setCreateTime(new Date());
				sales.setDiscTotal(0.0);
				
				sales.setDocDate(currentDate);
				sales.setCurrentStage(0);
				sales.setDocNum(docno);
				sales.setEarningPoint(0);
				sales.setDiscountPoint(0);
				sales.setDiscountAmountPoint(0.0);
				sales.setVersionLoyaltyConfig(0L);
				app.setSales(sales);
			}
			app.setDeviceIdentifier(UUID.randomUUID().toString());

			Intent intent = new Intent(SalesActivity.this,
					ReturnAddActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Same steps as createReturn for a SALES document numbered with prefix S, opening
	 * SalesAddActivity; the receipt-sent flag is left as it is.
	 */
	private void createSales() {
		app.setItemCount(0);
		app.setStartDate(currentDate);
		app.setCurrentSalesOrder(null);
		app.getSalesOrderMappings().clear();
		String docno = nextDocNo(currentDate, "S");
		if (null == docno) {
			Log.e(getClass().getName(), "error creating next sales no for date "
					+ currentDate);
		} else {
			if (null != app.getSales()) {
				Sales sales = app.getSales();
				sales.setType("SALES");
				
				sales.setDiscTotal(0.0);
				sales.setCreateTime(new Date());
				sales.setDocDate(currentDate);
				sales.setDocNum(docno);
				sales.getLines().clear();
				sales.setPartner(null);
				sales.setHoldNo(null);
				sales.setCurrentStage(0);
				sales.setEarningPoint(0);
				sales.setDiscountPoint(0);
				sales.setDiscountAmountPoint(0.0);
				sales.setVersionLoyaltyConfig(0L);
				sales.recalculate();
			} else {
				Sales sales = new Sales();
				sales.setType("SALES");
				sales.setCreateTime(new Date());
				
				sales.setDocDate(currentDate);
				sales.setDocNum(docno);
				sales.setHoldNo(null);
				sales.setDiscTotal(0.0);
				sales.setCurrentStage(0);
				sales.setCurrentStage(0);
				sales.setEarningPoint(0);
				sales.setDiscountPoint(0);
				sales.setDiscountAmountPoint(0.0);
				sales.setVersionLoyaltyConfig(0L);
				app.setSales(sales);
			}
			app.setDeviceIdentifier(UUID.randomUUID().toString());
			
			Intent intent = new Intent(SalesActivity.this,
					SalesAddActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Shows free device memory from ActivityManager and reveals the memory panel only when 200 MB
	 * or less is free. availMem and totalMem are bytes divided by 1048576 into whole MB; for
	 * example 157286400 bytes gives 150, which turns the figure red and makes the layout visible,
	 * while 300 hides it.
	 */
	private void refreshMemoryInfo() {
		LinearLayout layoutMem = (LinearLayout) findViewById(R.id.layout_memory);
		TextView memUsage = (TextView) findViewById(R.id.memory_usage);
		TextView memTotal = (TextView) findViewById(R.id.memory_total);
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		MemoryInfo memoryInfo = new MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		long availableMegs = memoryInfo.availMem / 1048576L;
		long totalMegs = memoryInfo.totalMem / 1048576L;
		memUsage.setText(String.format("%d ", availableMegs));
		memTotal.setText(String.format("/ %d MB)", totalMegs));
		if (availableMegs <= 200) {
			Resources res = getResources();
			memUsage.setTextColor(res.getColor(R.color.red_light));
		}
		if (availableMegs <= 200) {
			layoutMem.setVisibility(View.VISIBLE);
		} else {
			layoutMem.setVisibility(View.GONE);
		}
	}

	/**
	 * Tells whether the application's start date lies seven or more calendar days before today.
	 * Both dates are formatted to yyyy-MM-dd and parsed back, which drops the time of day so
	 * Days.daysBetween counts whole days. A start date 7 days back gives 7 > 6, true, while 6 days
	 * back or any future date gives false.
	 */
	private boolean isBackdatedBeyondLimit() {
		Date docdate = new Date();
		String pattern = "yyyy-MM-dd";
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		String docdateString = format.format(app.getStartDate());
		try {
			// If parsing fails, docdate keeps the current time set above.
			docdate = new SimpleDateFormat(pattern).parse(docdateString);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Date today = new Date();
		String todayPattern = "yyyy-MM-dd";
		SimpleDateFormat todayFormat = new SimpleDateFormat(todayPattern);
		String todayString = todayFormat.format(new Date());
		try {
			today = new SimpleDateFormat(todayPattern).parse(todayString);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// dateOld holds today and dateMax the start date, so the day count is positive when the
		// start date is in the past.
		LocalDate dateOld = new LocalDate(today);
		LocalDate dateMax = new LocalDate(docdate);
		// The result is true when DateUtils.daysBetween from the start date to today is more than
		// 6 days.
		return Days.daysBetween(dateMax, dateOld).getDays() > 6;

	}

	/**
	 * Reloads the list for currentDate in the current sort order; a null adapter lets the ListView
	 * show the empty view set in onCreate. Called by refreshReceiver, and any query failure is
	 * only logged.
	 */
	private void refreshList() {
		app = (iReapApplication) getApplication();
		AppDatabase db = AppDatabase.getInstance(this);
		try {
			salesList = db.salesDao.getSalesByDate(currentDate, ascending);

			if (null != salesList && !salesList.isEmpty()) {
				SalesAdapter adapter = new SalesAdapter(this, app, salesList);
				salesListView.setAdapter(adapter);
			} else {
				salesListView.setAdapter(null);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "refresh caused exception", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sales);

		app = (iReapApplication) getApplication();

		dataManager = AppDatabase.getInstance(this);

		ascending = app.getAutoPrintEnabled();

		// Starting from the application's start date means a day chosen earlier through
		// onDateSelected is shown again when the screen is recreated.
		currentDate = app.getStartDate();

		dateLabel = (TextView) findViewById(R.id.sales_list_date);
		dateLabel.setText(dateFormat.format(currentDate));

		dateButton = (Button) findViewById(R.id.button_setDate);
		// Opens the picker at the application's start date; the tag salesDate is what
		// onDateSelected checks before updating the label.
		dateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				DatePickerFragment firstTrxDateFragment = new DatePickerFragment(
						app.getStartDate());
				firstTrxDateFragment.show(getFragmentManager(), "salesDate");
			}
		});

		addSalesButton = (ImageButton) findViewById(R.id.button_sales_add);
		addReturnButton = (ImageButton) findViewById(R.id.button_return_add);

		// Add-sales flow: a day other than today needs permission for actions 61 and 611, and
		// today needs 61 alone; a denied check shows an alert and nothing is created. When allowed
		// and the start date is more than six days back, createSales is left to the first
		// confirmation listener, and the second listener does nothing.
		addSalesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Date dateNow = new Date();

				// Compares day strings, so any time on the same calendar day counts as today, and
				// future days take the stricter branch as well.
				if (!dateFormat.format(dateNow).equals(
						dateFormat.format(currentDate))) {

					// if not day, make sure you allow day trnx and back date
					if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app
									.getDevice().getStore(), 61)
							&& dataManager.securityDao.hasActionPermission(
									app.getLoggedInUser(), app.getDevice()
											.getStore(), 611)) {

						if (isBackdatedBeyondLimit()) {

							/** show warning msg */
							Context sc = SalesActivity.this;
							Resources res = getResources();
							AppUtils.showConfirmation(sc, res.getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									/** go to activity*/
									createSales();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});

						} else {
							/** go to activity*/
							createSales();
						}

					} else {
						DialogHelper.showAlert(getString(R.string.text_backdate_transaction),
								getString(R.string.error_permission),
								SalesActivity.this);
					}

				} else // d same date

				if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),
						app.getDevice().getStore(), 61)) {

					if (isBackdatedBeyondLimit()) {

						/** show warning msg */
						Context sc = SalesActivity.this;
						Resources res = getResources();
						AppUtils.showConfirmation(sc, res.getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								/** go to activity*/
								createSales();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});


					} else {
						/** go to activity*/
						createSales();
					}
				} else {
					DialogHelper.showAlert(
							getString(R.string.error_permission_title),
							getString(R.string.error_permission),
							SalesActivity.this);
				}

			}
		});

		// Same permission and back-date checks as the add-sales button, ending in createReturn.
		addReturnButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Date dateNow = new Date();

				if (!dateFormat.format(dateNow).equals(
						dateFormat.format(currentDate))) {

					// if not day, make sure you allow day trnx and back date
					if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),
							app.getDevice().getStore(), 61)
							&& dataManager.securityDao.hasActionPermission(
									app.getLoggedInUser(), app.getDevice()
											.getStore(), 611)) {

						if (isBackdatedBeyondLimit()) {

							/** show warning msg */
							Context sc = SalesActivity.this;
							Resources res = getResources();
							AppUtils.showConfirmation(sc, res.getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									/** go to activity*/
									createReturn();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});

						} else {
							/** go to activity*/
							createReturn();
						}

					} else {
						DialogHelper.showAlert(getString(R.string.text_backdate_transaction),
								getString(R.string.error_permission),
								SalesActivity.this);
					}

				} else // d same date

				if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice()
						.getStore(), 61)) {

					if (isBackdatedBeyondLimit()) {

						/** show warning msg */
						Context sc = SalesActivity.this;
						Resources res = getResources();
						AppUtils.showConfirmation(sc, res.getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								/** go to activity*/
								createReturn();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});


					} else {
						/** go to activity*/
						createReturn();
					}
				} else {
					DialogHelper.showAlert(
							getString(R.string.error_permission_title),
							getString(R.string.error_permission),
							SalesActivity.this);
				}

			}
			
		});

		// setEmptyView makes the list show salesEmpty whenever the adapter is null or has no rows.
		LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.salesEmpty);
		salesListView = (ListView) findViewById(R.id.listSales);
		salesListView.setEmptyView(emptyLayout);

		// Opening a listed document needs action 62. The row's id is used to load the Sales again
		// through findSalesById. That Sales becomes the application's current Sales before
		// SalesViewActivity starts with the document date and origin SALES. The size check ignores
		// clicks whose position lies outside salesList.
		salesListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),
						app.getDevice().getStore(), 62)) {
					if (salesList != null && !salesList.isEmpty()
							&& salesList.size() > position) {
						Sales tempSales = dataManager.salesDao
								.findSalesById(salesList.get(position).getId());
						app.setSales(tempSales);

						Intent intent = new Intent(SalesActivity.this,
								SalesViewActivity.class);
						intent.putExtra("date", tempSales.getDocDate());
						intent.putExtra("origin", "SALES");
						startActivity(intent);
					}
				} else {
					DialogHelper.showAlert(
							getString(R.string.error_permission_title),
							getString(R.string.error_permission),
							SalesActivity.this);
				}

			}
		});

		Bundle extras = getIntent().getExtras();
		
		// The feedback dialog is only considered when the starting intent carries Origin equal to
		// Sales. It shows when displayShare is true (default true) and numSale is a multiple of
		// 30; numSale 0 (its default), 30 or 60 qualify, and 31 does not.
		if (null != extras && extras.containsKey("Origin") && "Sales".equals(extras.getString("Origin"))) {
			SharedPreferences defaultPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			
			Boolean checked = defaultPrefs.getBoolean("displayShare", true);
			int numSale = defaultPrefs.getInt("numSale", 0);
			if (numSale % 30 == 0 && checked) {
				new Handler().postDelayed(new ShareRunnable(this, app), 1000L);

			}

		}

		// Both receivers are registered in onResume and unregistered in onPause, so broadcasts
		// sent while the screen is paused are not seen.
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshList();
			}
		};
		// Shows the PrintInfo string of a print broadcast as a long toast; intents without that
		// extra are ignored.
		printReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (null != intent) {
					Bundle data = intent.getExtras();
					if (null != data && data.containsKey("PrintInfo")) {
						String printDisplay = data.getString("PrintInfo");
						Toast.makeText(SalesActivity.this, printDisplay,
								Toast.LENGTH_LONG).show();
					}
				}

			}
		};
		sortIcon = (ImageView) findViewById(R.id.orderby);
		if(ascending) {
			sortIcon.setImageResource(R.drawable.ic_sort_asc);
		} else {
			sortIcon.setImageResource(R.drawable.ic_sort_desc);
		}

		// Flips the sort order, stores it on the application, swaps the icon and reloads the list.
		// A query failure is shown as a short toast, where a null message appears as the text
		// null.
		sortIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ascending) {
					ascending = false;
					app.setAutoPrintEnabled(ascending);
					sortIcon.setImageResource(R.drawable.ic_sort_desc);
				} else {
					ascending = true;
					app.setAutoPrintEnabled(ascending);
					sortIcon.setImageResource(R.drawable.ic_sort_asc);
				}
				try {
					salesList = dataManager.salesDao.getSalesByDate(currentDate, ascending);

					if (null != salesList && !salesList.isEmpty()) {

						SalesAdapter adapter = new SalesAdapter(SalesActivity.this, app,
								salesList);
						salesListView.setAdapter(adapter);

					} else {
						salesListView.setAdapter(null);
					}
				} catch (Exception ex) {
					Toast.makeText(SalesActivity.this,
							String.valueOf(ex.getMessage()), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sales, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Menu entries repeat the button flows: add sales and add return run the same day and
		// permission checks as the two image buttons.
		java.util.Date dateNow = new java.util.Date();
		switch (item.getItemId()) {
		case R.id.action_add_sales:

			if (!dateFormat.format(dateNow).equals(
					dateFormat.format(currentDate))) {

				// if not day, make sure you allow day trnx and back date
				if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),
						app.getDevice().getStore(), 61)
						&& dataManager.securityDao.hasActionPermission(
								app.getLoggedInUser(), app.getDevice()
										.getStore(), 611)) {

					if (isBackdatedBeyondLimit()) {

						/** show warning msg */
						Context sc = SalesActivity.this;
						Resources res = getResources();
						AppUtils.showConfirmation(sc, res.getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								/** go to activity*/
								createSales();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});


					} else {
						/** go to activity*/
						createSales();
					}

				} else {
					DialogHelper.showAlert(getString(R.string.text_backdate_transaction),
							getString(R.string.error_permission),
							SalesActivity.this);
				}

			} else // d same date

			if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),
					app.getDevice().getStore(), 61)) {

				if (isBackdatedBeyondLimit()) {

					/** show warning msg */
					Context sc = SalesActivity.this;
					Resources res = getResources();
					AppUtils.showConfirmation(sc, res.getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							/** go to activity*/
							createSales();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});


				} else {
					/** go to activity*/
					createSales();
				}

			} else {
				DialogHelper.showAlert(
						getString(R.string.error_permission_title),
						getString(R.string.error_permission),
						SalesActivity.this);
			}

			break;
		case R.id.action_add_return:

			if (!dateFormat.format(dateNow).equals(
					dateFormat.format(currentDate))) {

				// if not day, make sure you allow day trnx and back date
				if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),
						app.getDevice().getStore(), 61)
						&& dataManager.securityDao.hasActionPermission(
								app.getLoggedInUser(), app.getDevice()
										.getStore(), 611)) {

					if (isBackdatedBeyondLimit()) {

						/** show warning msg */
						Context sc = SalesActivity.this;
						Resources res = getResources();
						AppUtils.showConfirmation(sc, res.getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								/** go to activity*/
								createReturn();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

					} else {
						/** go to activity*/
						createReturn();
					}

				} else {
					DialogHelper.showAlert(getString(R.string.text_backdate_transaction),
							getString(R.string.error_permission),
							SalesActivity.this);
				}

			} else // d same date

			if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice()
					.getStore(), 61)) {

				if (isBackdatedBeyondLimit()) {

					/** show warning msg */
					Context sc = SalesActivity.this;
					Resources res = getResources();
					AppUtils.showConfirmation(sc, res.getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							/** go to activity*/
							createReturn();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});


				} else {
					/** go to activity*/
					createReturn();
				}

			} else {
				DialogHelper.showAlert(
						getString(R.string.error_permission_title),
						getString(R.string.error_permission),
						SalesActivity.this);
			}

			break;

		}
		// The superclass result is returned for every item, including the two handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Closes the P25 printer session only when the configured model matches BlueBamboo P25
		// Bluetooth ignoring case and a Bluetooth name is set; a RuntimeException from the session
		// is swallowed so super.onDestroy still runs.
		if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app
				.getPrinterModel())
				&& !app.getPrinterBluetoothName().isEmpty()) {
			try {
				P25Session session = P25Session.getInstance();
				if (null != session && session.isConnected()) {
					session.closeSession();
				}
			} catch (RuntimeException e) {
				// ignore
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Reloads the list before registering the receivers, so data changed while paused is shown
		// even without a refresh broadcast, then updates the memory panel.
		app = (iReapApplication) getApplication();
	
		salesList = AppDatabase.getInstance(this).salesDao.getSalesByDate(currentDate, ascending);

		if (null != salesList && !salesList.isEmpty()) {
			SalesAdapter adapter = new SalesAdapter(this, app, salesList);
			salesListView.setAdapter(adapter);

		} else {
			salesListView.setAdapter(null);
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
				new IntentFilter("com.rallalin.ireappro.REFRESH"));
		LocalBroadcastManager.getInstance(this).registerReceiver(printReceiver,
				new IntentFilter("com.rallalin.ireappro.PrintFilter"));
		refreshMemoryInfo();
		super.onResume();
	}

	/**
	 * Builds a document number from the prefix, the year, two-digit month and day, and a
	 * three-digit sequence. The sequence comes from the per-date counter stored under SALES
	 * whatever prefix is passed, so S and R numbers of one day share it. With neither a last sale
	 * nor a counter it is 1, and with a counter it is lastNo + 1. With a last sale but no counter,
	 * a counter is first inserted with lastNo equal to that sale's seq, and the result is seq + 1.
	 */
	public String nextDocNo(Date date, String transType) {
		String nextdocno = null;
		String month = null;
		String day = null;
		int dayInt, monthInt, year;
		Calendar fromCalendar;
		fromCalendar = Calendar.getInstance();
		fromCalendar.setTime(date);
		year = fromCalendar.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the plus one.
		monthInt = fromCalendar.get(Calendar.MONTH) + 1;
		dayInt = fromCalendar.get(Calendar.DAY_OF_MONTH);
		// Equal minimum and maximum digits pad with leading zeros, so month 3 gives 03 and
		// sequence 7 gives 007.
		NumberFormat format2digits = NumberFormat.getIntegerInstance();
		format2digits.setMaximumIntegerDigits(2);
		format2digits.setMinimumIntegerDigits(2);

		NumberFormat format3digits = NumberFormat.getIntegerInstance();
		format3digits.setMaximumIntegerDigits(3);
		format3digits.setMinimumIntegerDigits(3);
		month = format2digits.format(monthInt);
		day = format2digits.format(dayInt);
		AppDatabase mDb = AppDatabase.getInstance(this);
		Sales sales = mDb.salesDao.findLastSalesByDate(date);
		Counter counter = mDb.counterDao.find(
				"SALES", date);
		int counterNum = 1;
		int counterNext;
		// Only the seed row is written here; an existing counter is read but not advanced.
		if (null != sales) {
			if (null == counter) {
				// no counter yet: seed it from the existing sales sequence
				counterNext = sales.getSeq();

				Counter newCounter = new Counter();
				newCounter.setLastNo(counterNext);
				newCounter.setTransType("SALES");
				newCounter.setDocDate(date);
				mDb.counterDao.insert(newCounter);
				counterNum = counterNext + 1;
			} else {
				counterNext = counter.getLastNo();
				counterNum = counterNext + 1;

			}
		} else if (null != counter) {
			counterNext = counter.getLastNo();
			counterNum = counterNext + 1;
		}

		String paddedSeq = format3digits.format(counterNum);
		// Example: prefix S, month 03, day 05 and counterNum 7 give S, then the year, then
		// 0305007.
		nextdocno = transType + String.valueOf(year) + month + day + paddedSeq;
		return nextdocno;
	}

	/**
	 * Called with the picked date; currentDate and the application's start date change for any
	 * tag, but only the salesDate tag updates the label.
	 */
	@Override
	public void onDateSelected(Date date, String tag) {
		currentDate = date;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		if ("salesDate".equals(tag)) {
			dateLabel.setText(dateFormat.format(date));
		}

		app.setStartDate(date);
		// The list is reloaded for the new date.
		salesList = dataManager.salesDao.getSalesByDate(currentDate, ascending);
		if (null != salesList && !salesList.isEmpty()) {
			salesListView.setAdapter(new SalesAdapter(this, app, salesList));
		} else {
			salesListView.setAdapter(null);
		}
	}
}
