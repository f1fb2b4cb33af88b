/*
 * Lists the stock requests for one posting date, lets the user change the date and the sort order,
 * opens a tapped request, and starts new ones. The date is held both in this.date and in the
 * application's post date; the date picker updates both and then reruns onResume to reload. Before
 * creating a request, the code asks for confirmation if the posting date is more than six days
 * old. It then builds a document number from the date and a per-date counter, prepares the
 * application's current request and opens the add screen. A refresh broadcast reloads the list
 * while the screen is resumed.
 */
package com.rallalin.ireappro.stockrequest;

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

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.model.StockRequest;

import stockrequestui.StockRequestAdapter;

import app.subscription.SubscriptionExpiryChecker;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.ui.AppUtils;
import app.ui.AppDatabase;
import app.ui.DatePickerFragment;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class StockRequestActivity extends Activity implements DatePickerFragment.DateSelectedListener {

	private iReapApplication app;
	private AppDatabase appDataManager;

	private List<StockRequest> stockRequests = null;
	private Button setDateButton = null;
	private ListView listView;
	private TextView dateView = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * Date whose requests are listed and which new requests receive. It starts as the
	 * application's post date.
	 */
	private Date date;

	private BroadcastReceiver refreshReceiver;

	/**
	 * Sort direction passed to findByDate. It is set to true in onCreate and flips on each tap of
	 * the sort icon.
	 */
	private boolean ascending;

	private ImageView sortImage;

	/**
	 * Both dates go through yyyy-MM-dd and are parsed back, which drops the time of day so only
	 * calendar days are compared. If parsing fails, the fallback keeps the current time of day.
	 * The result is true only when daysBetween(posting date, today) exceeds 6, so a gap of 7 is
	 * out of range and 6 is not.
	 */
	private boolean isDateOutOfRange()
	{
		String postingDateStr = new SimpleDateFormat("yyyy-MM-dd")
				.format(app.getPostDate());
		Date postingDate = new Date ();
		try
		{
			postingDate = new SimpleDateFormat("yyyy-MM-dd")
					.parse(postingDateStr);
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}

		String currentDateStr = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date());
		Date currentDate = new Date ();

		try {
			currentDate = new SimpleDateFormat("yyyy-MM-dd")
					.parse(currentDateStr);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reads the application's post date, not this.date; onDateSelected and createStockRequest
		// both keep the two equal.
		return Days.daysBetween(new LocalDate(postingDate),
				new LocalDate(currentDate)).getDays() > 6;
	}

	/**
	 * Rebinds the list for the current date and sort order. The refresh broadcast receiver calls
	 * this.
	 */
	private void loadStockRequests()
	{
		app = (iReapApplication) getApplication();

		AppDatabase appDatabase = AppDatabase.getInstance(this);

		stockRequests = appDatabase.stockRequestDao.findByDate(date, ascending);
		StockRequestAdapter adapter;
		if (stockRequests != null && !stockRequests.isEmpty()) {
			adapter = new StockRequestAdapter(this, app, stockRequests);
			listView.setAdapter(adapter);
		} else {
			listView.setAdapter(null);
		}
	}

	/**
	 * Reuses the application's current request when there is one, resetting its create time, date,
	 * number and lines; otherwise it creates a new request and stores it. In both cases a fresh
	 * device identifier is set before the add screen opens. A null document number only logs an
	 * error and opens nothing.
	 */
	public void createStockRequest()
	{
		app.setPostDate(date);
		String docNum = generateDocNum(date);
		if (docNum == null) {
			Log.e(getClass().getName(),
					"error creating stock request no for date: " + date);
		} else {
			if (app.getStockRequest() != null)
			{
				StockRequest stockRequest = app.getStockRequest();
				stockRequest.setCreateTime(new Date());
				stockRequest.setDocDate(date);
				stockRequest.setDocNum(docNum);
				// Lines are cleared before recalculate, so recalculate works on the emptied
				// request.
				stockRequest.getLines().clear();
				stockRequest.recalculate();
			}
			else {
				//FirstStockRequest
				StockRequest stockRequest = new StockRequest();
				stockRequest.setCreateTime(new Date());
				stockRequest.setDocDate(date);
				stockRequest.setDocNum(docNum);
				app.setStockRequest(stockRequest);
			}

				//Generate a new device identifier for this stock request
				String devId = UUID.randomUUID().toString();
				app.setDeviceIdentifier(devId);

				Intent intent = new Intent(this, StockRequestAddActivity.class);
				startActivity(intent);
		}

	}
	
	/**
	 * Builds Q, then the four-digit year, two-digit month, two-digit day and a three-digit
	 * counter. The counter is the stored SR counter's last number plus one. If no counter is
	 * stored but a request already exists for the date, a counter is created from that request's
	 * sequence and saved, and the next number is that sequence plus one. With neither, the counter
	 * is 1. Example: month 3, day 5 and last number 7 give a number ending in 0305008.
	 */
	public String generateDocNum(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1; // need to add 1 here since
													// month is zero based -
													// need to +1 to make it
													// JAN = month 1
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		NumberFormat formatter = NumberFormat.getIntegerInstance();
		// Two-digit padding, so month 3 prints as 03 and day 12 stays 12.
		formatter.setMaximumIntegerDigits(2);
		formatter.setMinimumIntegerDigits(2);

		NumberFormat counterFormatter = NumberFormat.getIntegerInstance();
		// Three-digit padding, so counter 7 prints as 007. The maximum of 3 keeps only the low
		// three digits, so 1000 would print as 000.
		counterFormatter.setMaximumIntegerDigits(3);
		counterFormatter.setMinimumIntegerDigits(3);

		int counter = 1;

		AppDatabase appDatabase = AppDatabase
				.getInstance(this);
		StockRequest existingStockRequest = appDatabase.stockRequestDao
				.findLatestByDate(date);
		Counter jpCounter = appDatabase.documentCounterDao.findCounter(
				"SR", date);
		if (existingStockRequest != null) {
			if (jpCounter == null) {
				new StringBuilder().append("existing sr exist, docnum: ")
						.append(existingStockRequest.getDocNum());
				// use the sequence to get the counter - this is because
				// there is no last_no and thus jp counter available
				int sequence = existingStockRequest.getSeq();

				// create the journal counter
				jpCounter = new Counter();
				// Seeding the counter from the existing request's sequence makes later numbers for
				// this date continue after that request.
				jpCounter.setLastNo(sequence);
				jpCounter.setTransType("SR");
				jpCounter.setDocDate(date);

				// save jp counter
				appDatabase.documentCounterDao.saveCounter(jpCounter);

				// set the counter to be the next one
				counter = sequence + 1;
			} else {
				// use the jp counter to determine the counter to be used
				int currentCounter = jpCounter.getLastNo();
				counter = currentCounter + 1;
			}
		} else {
			if (jpCounter != null) {
				// use the jp counter to determine the counter to be used
				int currentCounter = jpCounter.getLastNo();
				counter = currentCounter + 1;
			}
		}

		String counterString = counterFormatter.format(counter);

		StringBuilder builder = new StringBuilder();
		builder.append("Q");
		builder.append(String.valueOf(year));
		builder.append(formatter.format(month));
		builder.append(formatter.format(dayOfMonth));
		builder.append(counterString);
		return builder.toString();

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_request);

		app = (iReapApplication) getApplication();
		appDataManager = AppDatabase
				.getInstance(this);
		// ascending is set before the icon choice below, so the screen always opens showing the
		// ascending icon.
		ascending = true;
		date = app.getPostDate();
		dateView = (TextView) findViewById(R.id.sr_list_date);
		dateView.setText(dateFormat.format(date));

		setDateButton = (Button) findViewById(R.id.button_setDate);
		setDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the application's post date. onDateSelected updates the date
				// label only for this same tag.
				new DatePickerFragment(
						app.getPostDate()).show(getFragmentManager(), "stockRequestDate");
			}
		});
		
		LinearLayout stockRequestEmpty = (LinearLayout) findViewById(R.id.srEmpty);
		
		
		listView = (ListView) findViewById(R.id.listSR);
		listView.setEmptyView(stockRequestEmpty);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(stockRequests!= null
						&&!stockRequests.isEmpty()
						&&stockRequests.size()>position)
				{
					StockRequest stockRequest = stockRequests.get(position);
					 
					 // reload the full stock request by its id
					stockRequest = appDataManager.stockRequestDao.findById(stockRequest.getId());
					
					app.setStockRequest(stockRequest);
				
					Intent intent = new Intent(StockRequestActivity.this, StockRequestViewActivity.class);
					// Only the date and an SR origin travel as extras. The request itself is
					// passed through the application.
					intent.putExtra("date", stockRequest.getDocDate());
					intent.putExtra("origin", "SR");
					startActivity(intent);
				
				} 
				
			}
		});
		
		ImageButton addStockRequest = (ImageButton) findViewById(R.id.button_add);
		addStockRequest.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The add button and the add menu item both run the same out-of-range check before
				// calling createStockRequest.
				if(isDateOutOfRange())
				{
					//Warn user
					AppUtils.showConfirm(StockRequestActivity.this,  getResources().getString(R.string.warning_msg_date),  
						new DialogInterface.OnClickListener() {
			   				@Override
			   				public void onClick(DialogInterface dialog, int which) {
			   				createStockRequest();
			   					
			   			}
						},
						new DialogInterface.OnClickListener() {
			   				@Override
			   				public void onClick(DialogInterface dialog, int which) {
			   			}});
				}
				else
				{
				createStockRequest();
				}
			}
			
	});
		
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadStockRequests();
			}
		};

		sortImage = (ImageView)findViewById(R.id.orderby);

		if(ascending)
		{
			sortImage.setImageResource(R.drawable.ic_sort_asc);
		}else
		{
			sortImage.setImageResource(R.drawable.ic_sort_desc);
		}

		sortImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				StockRequestAdapter adapter;
				// Flips the order and swaps the icon before reloading, so the icon shows the new
				// order even if the reload fails.
				if(ascending)
				{
					ascending = false;
					sortImage.setImageResource(R.drawable.ic_sort_desc);
				}else
				{
					ascending = true;
					sortImage.setImageResource(R.drawable.ic_sort_asc);
				}
				try {
					stockRequests = appDataManager.stockRequestDao.findByDate(date, ascending);
					if (stockRequests != null && !stockRequests.isEmpty()) {
						adapter = new StockRequestAdapter(StockRequestActivity.this, app, stockRequests);
						listView.setAdapter(adapter);
					} else {
						listView.setAdapter(null);
					}
				}catch(Exception ex)
				{
					// String.valueOf turns a null exception message into the text "null" instead
					// of throwing.
					Toast.makeText(StockRequestActivity.this, String.valueOf(ex.getMessage()), Toast.LENGTH_SHORT).show();
					return;
				}

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stock_request, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Same flow as the add button: confirm first when the posting date is out of range,
		// otherwise create directly.
		if (id == R.id.action_add_stockrequest) {
			if(isDateOutOfRange())
			{
				//Warn user
				AppUtils.showConfirm(this,  getResources().getString(R.string.warning_msg_date),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								createStockRequest();
								return;
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
			}
			else {
				createStockRequest();
			}
			}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so refresh broadcasts reach this screen only
		// while it is resumed.
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(refreshReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {

		app = (iReapApplication) getApplication();

		AppDatabase appDatabase = AppDatabase.getInstance(this);

		stockRequests = appDatabase.stockRequestDao.findByDate(date, ascending);
		StockRequestAdapter adapter;
		if (stockRequests != null && !stockRequests.isEmpty()) {
			adapter = new StockRequestAdapter(this, app, stockRequests);
			listView.setAdapter(adapter);
		} else {
			listView.setAdapter(null);
		}

		// Unregistering first keeps a single registration when onResume is called directly from
		// onDateSelected. Without it, the same receiver would be added twice and each refresh
		// would reload twice.
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(refreshReceiver);
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(refreshReceiver, new IntentFilter("com.rallalin.ireappro.REFRESH"));

		// Each resume, including the one triggered from onDateSelected, posts a new expiry check
		// 100 ms later.
		InAppPurchase subscription = appDatabase.srDao.findLatest();
		Handler handler = new Handler();
		Runnable runnable = new SubscriptionExpiryChecker(subscription.getActiveUntil(), this);
		handler.postDelayed(runnable, 100);

		super.onResume();
	}

	@Override
	public void onDateSelected(Date date, String dateValue) {
		// The picked date is stored before onResume runs, because onResume lists requests for
		// this.date.
		this.date = date;
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd");
		// The label changes only for the stockRequestDate tag, but the date and post date below
		// are set for any tag.
		if ("stockRequestDate".equals(dateValue)) {
			dateView.setText(formatter.format(date));
		}
		
		app.setPostDate(date);

		// Re-runs onResume to reload the list for the new date. This also schedules another
		// expiry check.
		this.onResume();

	}
}
