package com.rallalin.ireappro.issue;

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
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.model.InAppPurchase;

import app.subscription.SubscriptionExpiryChecker;

import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.DatePickerFragment;
import app.ui.DialogHelper;

import app.goodissue.ui.GoodIssueListAdapter;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Lists good issues for one selected date and starts creating or viewing them. The selected date
 * is shared with the application through its due date.
 */
public class GoodIssueActivity extends Activity implements DatePickerFragment.DateSelectedListener{
	private iReapApplication app;
	private ListView goodIssueList;
	private Button dateButton = null;
	private TextView dateLabel = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Date selectedDate;
	private AppDatabase appComponents;
	private List<GoodIssue> goodIssues =null;
	private BroadcastReceiver refreshReceiver;
	private boolean ascending;
	private ImageView orderIcon;

	/**
	 * Formatting and re-parsing as yyyy-MM-dd strips the time of day, so the difference counts
	 * whole calendar days. It returns true once the due date is 7 or more days before today; 6 days
	 * gives false. If a parse fails, that side keeps the current instant.
	 */
	private boolean isBackdatedOverWeek(){
		Date dueDate = new Date();
		Date currDate = new Date();
		SimpleDateFormat sdfDue = new SimpleDateFormat("yyyy-MM-dd" );
		String dueString = sdfDue.format( app.getDueDate() );
		try {
			dueDate = sdfDue.parse(dueString);
		} catch (Exception e) {
			e.printStackTrace();
		}

		SimpleDateFormat sdfCurrDate = new SimpleDateFormat("yyyy-MM-dd" );
		String datCurrDate = sdfCurrDate.format(new Date());
		try {
			currDate = sdfCurrDate.parse(datCurrDate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Days.daysBetween(new LocalDate(dueDate), new LocalDate(currDate)).getDays() > 6;
	}

	private void loadGoodIssues(){
		app = (iReapApplication)getApplication();
		AppDatabase appComponents = AppDatabase.getInstance(this);

		// Shared by loadGoodIssues, the sort toggle and onResume: the 801 access check only
		// switches the adapter's boolean flag. A null or empty result clears the adapter, so the
		// empty view set in onCreate shows.
		goodIssues = appComponents.giDao.getIssuesByDateOrdered(selectedDate, ascending);

		if (goodIssues != null && !goodIssues.isEmpty()) {
			if (appComponents.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
				GoodIssueListAdapter adapter = new GoodIssueListAdapter(this, app, goodIssues, true);
				goodIssueList.setAdapter(adapter);
			} else {
				GoodIssueListAdapter adapter = new GoodIssueListAdapter(this, app, goodIssues, false);
				goodIssueList.setAdapter(adapter);
			}
		}else{
			goodIssueList.setAdapter(null);
		}

	}

	public void createGoodIssue(){
		// The chosen date is stored as the due date before numbering, so it becomes the default
		// for later screens.
		app.setDueDate(selectedDate);
		String goodIssueDocNum = buildDocNum(selectedDate);
		if (goodIssueDocNum == null){
			Log.e(getClass().getName(), "error creating next good issue no for date " + selectedDate);
		} else{
			GoodIssue goodIssue = null;
			// An existing in-memory document is reused, not replaced. Its partner and lines are
			// cleared and totals recalculated so nothing from the previous document carries over.
			if (app.getGoodIssue() != null){
				goodIssue = app.getGoodIssue();
				goodIssue.setCreateTime(new Date());
				goodIssue.setDocDate(selectedDate);
				goodIssue.setPartner(null);
				goodIssue.setDocNum(goodIssueDocNum);
				goodIssue.getLines().clear();
				goodIssue.recalculate();
			} else{
				goodIssue = new GoodIssue();
				goodIssue.setCreateTime(new Date());
				goodIssue.setDocDate(selectedDate);
				goodIssue.setDocNum(goodIssueDocNum);
				app.setGoodIssue(goodIssue);
			}
			// Each new document gets a fresh random identifier before the add screen opens.
			app.setDeviceIdentifier(java.util.UUID.randomUUID().toString());
			Intent addGoodIssueIntent = new Intent(this, GoodIssueAddActivity.class);
			startActivity(addGoodIssueIntent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_good_issue);
		app = (iReapApplication)getApplication();
		appComponents = AppDatabase.getInstance(this);
		// Set before the sort icon is chosen below, so the list always starts ascending.
		ascending = true;
		selectedDate = app.getDueDate();

		dateLabel = (TextView) findViewById(R.id.gi_list_date);
		dateLabel.setText( dateFormat.format( selectedDate));

		dateButton = (Button) findViewById(R.id.button_setDate);
		dateButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerFragment newFragment = new DatePickerFragment(app.getDueDate());
				newFragment.show(getFragmentManager(), "goodIssueDate");
			}
		});

		LinearLayout emptyElement = (LinearLayout) findViewById(R.id.giEmpty);
		goodIssueList = (ListView) findViewById(R.id.listGi);
		goodIssueList.setEmptyView(emptyElement);
		goodIssueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (appComponents.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 52) ){
					// The bounds check guards against a click on a row from a list that has since
					// been reloaded.
					if (goodIssues != null && !goodIssues.isEmpty() && goodIssues.size() > position) {
						GoodIssue selectedissue = goodIssues.get(position);
						// The issue is fetched again by id instead of using the list row as it is.
						GoodIssue goodIssue = appComponents.giDao.getIssueById(selectedissue.getId());
						app.setGoodIssue(goodIssue);
						Intent viewGoodIssueIntent = new Intent(GoodIssueActivity.this, GoodIssueViewActivity.class);
						viewGoodIssueIntent.putExtra("date", goodIssue.getDocDate());
						viewGoodIssueIntent.putExtra("origin", "GI");
						startActivity(viewGoodIssueIntent);
					}
				}
				else{
					DialogHelper.showError(getString(R.string.error_permission_title), getString(R.string.error_permission), GoodIssueActivity.this);
				}
			}
		});

		ImageButton addGoodIssue = (ImageButton) findViewById(R.id.button_add);
		addGoodIssue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Date todayDate = new Date();
				// Dates are compared as yyyy-MM-dd strings, so only the calendar day matters. A
				// backdated issue needs both access 51 and 511, while today's needs only 51. In
				// both cases a due date a week or more away asks for confirmation, and the
				// negative button does nothing.
				if(!dateFormat.format(todayDate).equals(dateFormat.format(selectedDate))){
					// backdated transaction
					if (appComponents.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 51)
							&& appComponents.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 511)) {
						if (isBackdatedOverWeek()) {
							AppUtils.showConfirm(GoodIssueActivity.this, getResources().getString(R.string.warning_msg_date),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											createGoodIssue();
										}
									}, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											//do nothing
										}
									});
						} else {
							createGoodIssue();
						}
					}else{
						DialogHelper.showError(getString(R.string.text_backdate_transaction), getString(R.string.error_permission), GoodIssueActivity.this);
					}
				}else{// today's transaction

					if (appComponents.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 51)) {
						if(isBackdatedOverWeek()) {
							AppUtils.showConfirm(GoodIssueActivity.this, getResources().getString(R.string.warning_msg_date),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											createGoodIssue();
										}
									}, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											//do nothing
										}
									});
						}else{
							createGoodIssue();
						}
					}else{
						DialogHelper.showError(getString(R.string.error_permission_title), getString(R.string.error_permission), GoodIssueActivity.this);
					}
				}

			}

		});

		refreshReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				loadGoodIssues();
			}
		};


		orderIcon   = (ImageView)findViewById(R.id.orderby);
		if(ascending){
			orderIcon.setImageResource(R.drawable.ic_sort_asc);
		}
		else{
			orderIcon.setImageResource(R.drawable.ic_sort_desc);
		}


		orderIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Flips the order and queries again straight away. Any failure is shown as a
				// toast; the "" prefix keeps a null message from failing.
				if(ascending){
					ascending = false;
					orderIcon.setImageResource(R.drawable.ic_sort_desc);

				}
				else{
					ascending = true;
					orderIcon.setImageResource(R.drawable.ic_sort_asc);
				}

				try {
					 goodIssues = appComponents.giDao.getIssuesByDateOrdered(selectedDate, ascending);
					if (goodIssues != null && !goodIssues.isEmpty()) {
						if (appComponents.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
							GoodIssueListAdapter adapter = new GoodIssueListAdapter(GoodIssueActivity.this, app, goodIssues, true);
							goodIssueList.setAdapter(adapter);
						} else {
							GoodIssueListAdapter adapter = new GoodIssueListAdapter(GoodIssueActivity.this, app, goodIssues, false);
							goodIssueList.setAdapter(adapter);
						}
					}else{
						goodIssueList.setAdapter(null);
					}
					}catch (Exception e){
						Toast.makeText(GoodIssueActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Builds "I" + year + two-digit month + two-digit day + three-digit sequence. For example,
	 * sequence 7 on the 5th of March gives I<year>0305007. The sequence format keeps only the
	 * lowest three digits, so 1000 would print as 000.
	 */
	public String buildDocNum(Date date){
		String retval = null;
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);

		int seq = 1;

		String seqStr;
		NumberFormat twoDigitNumberFormat = NumberFormat.getIntegerInstance();
		twoDigitNumberFormat.setMaximumIntegerDigits(2);
		twoDigitNumberFormat.setMinimumIntegerDigits(2);

		NumberFormat threeDigitNumberFormat = NumberFormat.getIntegerInstance();
		threeDigitNumberFormat.setMaximumIntegerDigits(3);
		threeDigitNumberFormat.setMinimumIntegerDigits(3);
		AppDatabase appComponents = AppDatabase.getInstance(this);
		// check if good issue for the year/month/day already exist
		GoodIssue existingGoodIssue = appComponents.giDao.getLatestIssueByDate(date);
		Counter counter = appComponents.documentCounterDao.findCounter("GI",date);
		// If issues exist for the date but no "GI" counter does, a counter is seeded with the
		// existing issue's sequence and the next number follows it. With no issues and no counter,
		// the sequence starts at 1.
		if (existingGoodIssue != null) {
			if(counter == null) {
				int lastSeq = existingGoodIssue.getSeq();
				Counter newCounter = new Counter();
				newCounter.setLastNo(lastSeq);
				newCounter.setTransType("GI");
				newCounter.setDocDate(date);
				appComponents.documentCounterDao.insertCounter(newCounter);
				seq = lastSeq + 1;
				new StringBuilder().append("existing gi exist, docnum: ")
						.append(existingGoodIssue.getDocNum());
			}
			else{
				// This branch only reads the counter; it does not store the new number.
				int lastSeq = counter.getLastNo();
				seq = lastSeq+1;
			}
		}else{
			if(counter != null) {
				int lastSeq = counter.getLastNo();
				seq = lastSeq+1;
			}
		}

		seqStr = threeDigitNumberFormat.format(seq);
		retval = "I" + String.valueOf(year) + twoDigitNumberFormat.format(month) + twoDigitNumberFormat.format(day) + seqStr;
		return retval;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add_obrovo) {
			Date todayDate = new Date();
			if(!dateFormat.format(todayDate).equals(dateFormat.format(selectedDate))){
				// backdated transaction
				if (appComponents.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 51)
						&& appComponents.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 511)) {
					if (isBackdatedOverWeek()) {
						AppUtils.showConfirm(GoodIssueActivity.this, getResources().getString(R.string.warning_msg_date),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										createGoodIssue();
									}
								}, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										//do nothing
									}
								});
					} else {
						createGoodIssue();
					}
				}else{
					DialogHelper.showError(getString(R.string.text_backdate_transaction), getString(R.string.error_permission), GoodIssueActivity.this);
				}
			}else{// today's transaction

				if (appComponents.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 51)) {
					if(isBackdatedOverWeek()) {
						AppUtils.showConfirm(GoodIssueActivity.this, getResources().getString(R.string.warning_msg_date),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										createGoodIssue();
									}
								}, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										//do nothing
									}
								});
					}else{
						createGoodIssue();
					}
				}else{
					DialogHelper.showError(getString(R.string.error_permission_title), getString(R.string.error_permission), GoodIssueActivity.this);
				}
			}
		}


		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so refreshes arrive only while the screen is in
		// the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		app = (iReapApplication)getApplication();
		AppDatabase appComponents = AppDatabase.getInstance(this);

		goodIssues = appComponents.giDao.getIssuesByDateOrdered(selectedDate, ascending);

		if (goodIssues != null && !goodIssues.isEmpty()) {
			if (appComponents.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
				GoodIssueListAdapter adapter = new GoodIssueListAdapter(this, app, goodIssues, true);
				goodIssueList.setAdapter(adapter);
			} else {
				GoodIssueListAdapter adapter = new GoodIssueListAdapter(this, app, goodIssues, false);
				goodIssueList.setAdapter(adapter);
			}
		}else{
			goodIssueList.setAdapter(null);
		}

		// The receiver reloads the list whenever the REFRESH action is broadcast locally.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("com.rallalin.ireappro.REFRESH"));
		final InAppPurchase ip = appComponents.srDao.findLatest();
		Handler handler = new Handler();
		// The subscription expiry check runs 100 ms after resume, not inside the lifecycle call.
		handler.postDelayed(new SubscriptionExpiryChecker(ip.getActiveUntil(),this), 100L);
		super.onResume();
	}

	@Override
	public void onDateSelected(Date date, String relatedTo) {

		selectedDate = date;
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// The label updates only for the tag used when the picker was shown in onCreate. The date
		// itself is applied for any tag.
		if("goodIssueDate".equals(relatedTo) ) {
			dateLabel.setText(format.format(date));
		}

		app.setDueDate(date);

		// Called directly to reload the list for the new date. This also schedules the expiry check
		// again.
		onResume();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.good_issue, menu);
		return true;
	}

}
