/*
 * Shows the sales orders of one chosen date as an endlessly scrolling list, twenty per page, and
 * is where orders are opened or created. onResume rebuilds the list from page 0, registers the
 * refresh and print receivers and schedules the subscription check. Date picks, the filter button,
 * the sort toggle and refresh broadcasts all end in the same clear-and-reload path. Opening an
 * order and creating one are both gated by action permissions from the security DAO, and creating
 * one also depends on how far the chosen date lies from today. createNewOrder prepares the
 * application's current order and document number before starting the add screen.
 */
package com.rallalin.ireappro.salesorder;

import android.app.ListActivity;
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.utils.EndlessScrollListener;

import app.subscription.SubscriptionExpiryChecker;

import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.DatePickerFragment;
import app.ui.DialogHelper;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SalesOrderListActivity extends ListActivity implements SalesOrderAdapter.OrderClickListener, View.OnClickListener, DatePickerFragment.DateSelectedListener {

	private AppDatabase dataManager;
	private iReapApplication app;
	private ProgressBar progressBar;
	private EndlessScrollListener endlessScrollListener;
	private SalesOrderAdapter adapter;
	private boolean loading = false;
	private ListView listView;
	/**
	 * Date whose orders are listed and on which new orders are created; onCreate replaces it with
	 * the application's transaction date, and each date pick replaces it again.
	 */
	private Date selectedDate = new Date();
	/**
	 * Used to compare dates at day precision by their yyyy-MM-dd text.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private EditText docNumEdit;
	private EditText customerEdit;
	private EditText docDateEdit;
	private EditText salesmanEdit;
	private ImageView expandedImage, orderByImage;
	private LinearLayout filterLayout;
	private TextView dateText;
	/**
	 * Passed to the paged query; onCreate ends by setting it from the application's multi-team
	 * setting.
	 */
	private boolean filterCondition = false;
	private BroadcastReceiver refreshReceiver;
	private BroadcastReceiver printReceiver;
	/**
	 * Sort direction of the paged query; it starts false, so the first load is descending and
	 * initViews shows the descending icon.
	 */
	private boolean ascending;

	/**
	 * Runs before app and dataManager are assigned in onCreate, so it must only look up views and
	 * set listeners.
	 */
	private void initViews() {
		listView = findViewById(android.R.id.list);
		progressBar = findViewById(R.id.progressBar);
		docNumEdit = findViewById(R.id.docnum);
		findViewById(R.id.clear_docnum).setOnClickListener(this);
		customerEdit = findViewById(R.id.customer);
		findViewById(R.id.clear_customer).setOnClickListener(this);
		docDateEdit = findViewById(R.id.docdate);
		findViewById(R.id.choose_date).setOnClickListener(this);
		findViewById(R.id.clear_docdate).setOnClickListener(this);
		salesmanEdit = findViewById(R.id.salesman);
		findViewById(R.id.clear_salesman).setOnClickListener(this);
		findViewById(R.id.filter).setOnClickListener(this);
		findViewById(R.id.expanded).setOnClickListener(this);
		expandedImage = findViewById(R.id.img_expanded);
		filterLayout = findViewById(R.id.layout_filter);
		findViewById(R.id.button_sales_order_add).setOnClickListener(this);
		findViewById(R.id.button_setDate).setOnClickListener(this);
		dateText = findViewById(R.id.sales_list_date);
		orderByImage = findViewById(R.id.orderby);
		orderByImage.setOnClickListener(this);
		if (ascending)
			orderByImage.setImageResource(R.drawable.ic_sort_asc);
		else
			orderByImage.setImageResource(R.drawable.ic_sort_desc);

	}

	/**
	 * Compares the order date the user picked with today. Both are cut to whole days first.
	 */
	private boolean isBackdated() {
		// Formatting to yyyy-MM-dd and parsing back drops the time of day; if parsing fails, the
		// value stays at the current moment.
		Date startDate = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String startDateString = format.format(selectedDate);
		try {
			startDate = new SimpleDateFormat("yyyy-MM-dd").parse(startDateString);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Date currentdate = new Date();
		SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd");
		String currentdateString = clock.format(new Date());
		try {
			currentdate = new SimpleDateFormat("yyyy-MM-dd").parse(currentdateString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// if difference between current date and
		// startDate is more than 6 then return true

		int dateDiff = Days.daysBetween(new LocalDate(startDate), new LocalDate(currentdate)).getDays();
		// daysBetween counts from the picked day to today, so a past day is positive and a future
		// one negative. Seven days back gives 7 and returns true, six back gives 6 and returns
		// false, and any future day returns false.
		return dateDiff > 6;
	}

	/**
	 * Appends one page to the adapter. Page n asks the DAO for at most 20 orders of selectedDate
	 * starting at offset 20*n, in the current sort direction and filter; page 2, for example,
	 * reads from offset 40. It never clears the adapter, so callers that restart from page 0 clear
	 * it first.
	 */
	private void loadPage(int pageNumber) {
		showProgress();

		// The filter date is only parsed here; the result is not used
		if (!String.valueOf(docDateEdit.getText()).equalsIgnoreCase("-")) {
			// The dash excluded above is the placeholder written by the clear-date button; a parse
			// failure is only logged.
			try {
				app.getDateFormat().parse(String.valueOf(docDateEdit.getText()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		List<SalesOrder> orders = new ArrayList<SalesOrder>();
		if (app.loadSalesmanDevice() != null) {
			orders = dataManager.salesOrderDao.findByDatePaged(selectedDate, 20, 20 * pageNumber, ascending, filterCondition);
		} else {
			orders = dataManager.salesOrderDao.findByDatePaged(selectedDate, 20, 20 * pageNumber, ascending, filterCondition);
		}

		adapter.addOrders(orders);
		hideProgress();
	}

	private void hideProgress() {
		loading = false;
		progressBar.setVisibility(View.GONE);
	}

	private void showProgress() {
		loading = true;
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onOrderClick(int orderId) {
		// Opening an order for review needs permission code 62 for the logged-in user in the
		// device's store. The review screen receives the id as the extra sales_order_id.
		boolean authorize = dataManager.securityDao.hasActionPermission(
				app.getLoggedInUser(),
				app.getDevice().getStore(),
				62);
		if (authorize) {
			Intent intent = new Intent(this, SalesOrderReviewActivity.class);
			intent.putExtra("sales_order_id", orderId);
			startActivity(intent);
		} else {
			DialogHelper.showMessage(getString(R.string.error_permission_title),
					getString(R.string.error_permission), this);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sales_order_list);
		initViews();

		dataManager = AppDatabase.getInstance(this);
		app = (iReapApplication) getApplication();

		// Replaces the view found in initViews with the ListActivity's own list, which requires
		// the layout to contain android.R.id.list.
		listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		LinearLayout emptyElement = findViewById(R.id.salesOrderEmpty);
		listView.setEmptyView(emptyElement);

		endlessScrollListener = new EndlessScrollListener() {

			@Override
			public boolean onLoadMore(int page, int totalItemsCount) {
				// loadPage counts from zero, so the listener's page is shifted down by one; page 1
				// loads offset 0 and page 3 loads offset 40.
				loadPage(page - 1);
				return true;
			}
		};

		listView.setOnScrollListener(endlessScrollListener);
		// Created after app is assigned because the adapter reads its formatters and currency code
		// from it.
		adapter = new SalesOrderAdapter(this, app, this);
		listView.setAdapter(adapter);

		// The list date starts at the application's transaction date while the filter date field
		// starts at today, so the two can differ.
		selectedDate = app.getTransactionDate();

		// Set the default Transaction date
		docDateEdit.setText(app.getDateFormat().format(new Date()));
		dateText.setText(app.getDateFormat().format(selectedDate));

		// Keep the soft keyboard hidden when the screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Broadcast receivers
		refreshReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A refresh broadcast reruns the whole onResume path: it clears the list, reloads
				// page 0, re-registers the receivers and re-checks the subscription.
				onResume();
			}
		};

		printReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Shows the PrintInfo text of a print broadcast as a long toast; intents without
				// that extra are ignored.
				if (intent != null) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						if (bundle.containsKey("PrintInfo")) {
							String line = bundle.getString("PrintInfo");
							Toast.makeText(SalesOrderListActivity.this, line, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		};
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			if (extra.containsKey("condition")) {

				filterCondition = extra.getBoolean("condition", false);
			}
		}

		filterCondition = app.getMultiTeamEnabled();
	}

	/**
	 * Builds prefix + year + two-digit month + two-digit day + store id + three-digit sequence.
	 * The sequence is the SO counter's last number for that date plus one, or 1 when no counter
	 * exists. For prefix O, month 3, day 7, store id 5 and last number 41, the parts are O, the
	 * year, 0307, 5 and 042. Calendar months are zero-based, hence the +1.
	 */
	public String generateDocNum(Date docdate, String docprefix) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(docdate);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		NumberFormat integerFormat = NumberFormat.getIntegerInstance();
		integerFormat.setMaximumIntegerDigits(2);
		integerFormat.setMinimumIntegerDigits(2);

		NumberFormat integerFormatD = NumberFormat.getIntegerInstance();
		integerFormatD.setMaximumIntegerDigits(3);
		integerFormatD.setMinimumIntegerDigits(3);

		Counter counter = AppDatabase.getInstance(this).documentCounterDao.findCounter(
				"SO", docdate);
		int rollno = 1;
		if (counter != null) {
			rollno = counter.getLastNo() + 1;
		}

		String docNum = integerFormatD.format(rollno);
		return docprefix + year + integerFormat.format(month) + integerFormat.format(day)
				+ app.getDeviceStore().getId() + docNum;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sales_order_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.action_add_sales:

				Date currentDate = new Date();
				boolean backdated = false;
				// Any day other than today, past or future, counts as backdated here, compared by
				// yyyy-MM-dd text.
				backdated = !dateFormat.format(currentDate).equals(dateFormat.format(selectedDate));
				if (backdated) {
					// Creating on another day needs permission codes 61 and 611; creating on today
					// needs only 61.
					boolean authorize = dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),
							app.getDevice().getStore(), 61);
					boolean canBackDate = authorize && dataManager.securityDao.hasActionPermission(
							app.getLoggedInUser(),
							app.getDevice().getStore(),
							611);
					if (authorize && canBackDate) {
						// A picked day more than six days back asks for confirmation before
						// creating the order. Cancelling does nothing.
						boolean isBackdated = isBackdated();

						if (isBackdated) {
							AppUtils.showConfirm(this,
									getResources().getString(R.string.warning_msg_date),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											createNewOrder();
										}
									}, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											// Do nothing

										}
									});
						} else {
							createNewOrder();
						}
					} else {
						DialogHelper.showMessage(getString(R.string.text_backdate_transaction),
								getString(R.string.error_permission), SalesOrderListActivity.this);
					}

				} else {
					boolean authorize = dataManager.securityDao.hasActionPermission(
							app.getLoggedInUser(),
							app.getDevice().getStore(),
							61);
					if (authorize) {

						boolean isBackdated = isBackdated();

						if (isBackdated) {
							AppUtils.showConfirm(this,
									getResources().getString(R.string.warning_msg_date),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											createNewOrder();
										}
									}, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											// Do nothing

										}
									});
						} else {
							createNewOrder();
						}

					} else {
						DialogHelper.showMessage(getString(R.string.error_permission_title),
								getString(R.string.error_permission), SalesOrderListActivity.this);
					}
				}

				break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shared by the add menu item and the add button once their permission and date checks pass.
	 */
	private void createNewOrder() {
		// Storing the date on the application makes it the default list date when this screen is
		// created again.
		app.setTransactionDate(selectedDate);
		String docNum = generateDocNum(selectedDate, "O");

		if (docNum == null) {
			Log.e(SalesOrderListActivity.this.getClass().getName(),
					"error creating next sales no for date " + selectedDate);
			return;
		} else {
			// An existing current order is reused and reset in place. Its lines and partner are
			// cleared and its totals recalculated, so nothing from the previous order carries
			// over.
			if (app.getCurrentSalesOrder() == null) {

				SalesOrder order = new SalesOrder();
				order.setType("SALES");
				order.setCreateTime(new Date());
				order.setDocDate(selectedDate);
				order.setDocNum(docNum);
				order.setDiscTotal(0.00);

				app.setCurrentSalesOrder(order);
			} else {
				// reset the order

				SalesOrder order = app.getCurrentSalesOrder();
				order.setType("SALES");
				order.setDiscTotal(0.00);
				order.setCreateTime(new Date());
				order.setDocDate(selectedDate);
				order.setDocNum(docNum);
				order.getLines().clear();
				order.setPartner(null);
				order.recalculate();
			}
		}
		// A fresh random identifier is stored on the application for each new order before the add
		// screen opens.
		app.setDeviceIdentifier(UUID.randomUUID().toString());
		Intent addIntent = new Intent(this, SalesOrderAddActivity.class);
		startActivity(addIntent);
	}

	@Override
	protected void onPause() {
		// Receivers are registered only while the screen is in the foreground; onResume registers
		// them again.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		adapter.clearOrders();
		endlessScrollListener.reset();
		loadPage(0);
		// Unregistering first keeps each receiver registered once, because onResume is also called
		// directly from the refresh receiver and from onDateSelected.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
				new IntentFilter("com.rallalin.ireappro.REFRESH"));
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(printReceiver,
				new IntentFilter("com.rallalin.ireappro.PrintFilter"));
		InAppPurchase purchase = dataManager.srDao.findLatest();
		// The subscription check runs 100 ms after resume on a Handler bound to the calling
		// thread's looper, using the latest purchase's active-until value.
		Handler handler = new Handler();
		SubscriptionExpiryChecker testRun = new SubscriptionExpiryChecker(purchase.getActiveUntil(), SalesOrderListActivity.this);
		handler.postDelayed(testRun, 100);
		super.onResume();
	}

	@Override
	public void onDateSelected(Date date, String tag) {
		// The date is stored for any tag, but the two text fields change only for salesOrderDate,
		// the tag both date buttons use. onResume then reloads the list for the new date.
		selectedDate = date;
		if ("salesOrderDate".equals(tag)) {
			docDateEdit.setText(app.getDateFormat().format(date));
			dateText.setText(app.getDateFormat().format(date));
		}
		onResume();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.expanded) {
			// Toggles the filter panel and flips the arrow icon to match.
			if (filterLayout.getVisibility() == View.VISIBLE) {
				filterLayout.setVisibility(View.GONE);
				expandedImage.setImageResource(R.drawable.ic_baseline_arrow_drop_down);
			} else {
				filterLayout.setVisibility(View.VISIBLE);
				expandedImage.setImageResource(R.drawable.ic_baseline_arrow_drop_up);
			}
		} else if (v.getId() == R.id.clear_customer) {
			customerEdit.setText("");
		} else if (v.getId() == R.id.clear_docnum) {
			docNumEdit.setText("");
		} else if (v.getId() == R.id.clear_salesman) {
			salesmanEdit.setText("");
		} else if (v.getId() == R.id.clear_docdate) {
			// The dash marks an empty filter date, which loadPage skips when parsing.
			docDateEdit.setText("-");
		} else if (v.getId() == R.id.filter) {
			// Filter, sort and refresh all restart at page 0. The adapter is cleared and the
			// scroll listener reset, so its page count starts over.
			adapter.clearOrders();
			endlessScrollListener.reset();
			loadPage(0);
		} else if (v.getId() == R.id.choose_date) {
			DatePickerFragment dateFragment = new DatePickerFragment(selectedDate);
			dateFragment.show(getFragmentManager(), "salesOrderDate");
		} else if (v.getId() == R.id.button_sales_order_add) {

			Date currentDate = new Date();
			boolean backdated = false;
			// Same day comparison, permission codes and confirmation flow as the add menu item.
			backdated = !dateFormat.format(currentDate).equals(dateFormat.format(selectedDate));
			if (backdated) {
				boolean authorize = dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),
						app.getDevice().getStore(), 61);
				boolean canBackDate = authorize && dataManager.securityDao.hasActionPermission(
						app.getLoggedInUser(),
						app.getDevice().getStore(),
						611);
				if (authorize && canBackDate) {

					boolean isBackdated = isBackdated();

					if (isBackdated) {
						AppUtils.showConfirm(this,
								getResources().getString(R.string.warning_msg_date),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										createNewOrder();
									}
								}, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// Do nothing

									}
								});
					} else {
						createNewOrder();
					}

				} else {
					DialogHelper.showMessage(getString(R.string.text_backdate_transaction),
							getString(R.string.error_permission), SalesOrderListActivity.this);
				}

			} else {
				boolean authorize = dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),
						app.getDevice().getStore(), 61);
				if (authorize) {

					boolean isBackdated = isBackdated();

					if (isBackdated) {
						AppUtils.showConfirm(this,
								getResources().getString(R.string.warning_msg_date),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										createNewOrder();
									}
								}, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// Do nothing

									}
								});
					} else {
						createNewOrder();
					}

				} else {
					DialogHelper.showMessage(getString(R.string.error_permission_title),
							getString(R.string.error_permission), SalesOrderListActivity.this);
				}
			}
		} else if (v.getId() == R.id.button_setDate) {
			DatePickerFragment dateFragment = new DatePickerFragment(selectedDate);
			dateFragment.show(getFragmentManager(), "salesOrderDate");
		} else if (v.getId() == R.id.orderby) {
			// Flipping the direction reorders the query, so the list is rebuilt from page 0 rather
			// than appended.
			if (ascending) {
				ascending = false;
				orderByImage.setImageResource(R.drawable.ic_sort_desc);
			} else {
				ascending = true;
				orderByImage.setImageResource(R.drawable.ic_sort_asc);
			}
			adapter.clearOrders();
			endlessScrollListener.reset();
			loadPage(0);
		}
	}
}
