/*
 * Lists the salesman visits for the date range and optional user sent by the setup screen, loading
 * 50 rows at a time. onCreate reads the extras into fromDate, toDate and userId and fills the
 * header views. onStart clears the list and loads the first page, and the scroll listener fetches
 * further pages as the user scrolls. Every page goes through loadPage, which queries the visit DAO
 * with the current filter and appends the rows to the adapter.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesmanVisit;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.utils.EndlessScrollListener;

import app.report.adapter.AttendanceAdapter;
import app.ui.AppDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportSalesmanVisitViewActivity extends ListActivity
{
	private iReapApplication app;
	private AppDatabase dataStore;
	private TextView periodView;
	private Date fromDate = new Date();
	private Date toDate = new Date();
	/**
	 * 0 means no user filter, and it stays 0 when the intent carries no user_id.
	 */
	private long userId = 0;
	private AttendanceAdapter adapter;
	private ListView listView;
	private TextView userNameView;
	/**
	 * Used only to show the period header, and it differs from the yyyy-MM-dd pattern the setup
	 * screen uses for entry.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	private User selectedUser;
	private ProgressBar progressBar;
	private EndlessScrollListener scrollListener;
	private boolean loading = false;

	private void bindViews()
	{
		userNameView = (TextView) findViewById(R.id.user_name);
		periodView = (TextView) findViewById(R.id.period);
		listView = (ListView) findViewById(android.R.id.list);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	/**
	 * The page is zero-based and the offset is page times 50, so page 0 reads rows 0 to 49 and
	 * page 2 starts at row 100. The query runs on the calling thread, so the progress bar is shown
	 * and hidden within this one call.
	 */
	private void loadPage(int page)
	{
		showLoading();

		// pages of 50 visits each
		List<SalesmanVisit> visits =
				dataStore.salesmanVisitDao.findByDocDateRange(userId, fromDate, toDate, 50, page * 50);

		adapter.addVisits(visits);

		hideLoading();
	}

	private void hideLoading()
	{
		loading = false;
		progressBar.setVisibility(View.GONE);
	}

	private void showLoading()
	{
		loading = true;
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_salesman_visit_view);

		bindViews();

		dataStore = AppDatabase.getInstance(this);
		app = (iReapApplication) getApplication();

		TextView emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setText(getResources().getString(R.string.text_nodata));

		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setEmptyView(emptyView);

		scrollListener = new EndlessScrollListener()
		{
			@Override
			public boolean onLoadMore(int page, int totalItemsCount)
			{
				// The listener's page number is lowered by one before it becomes loadPage's
				// zero-based page.
				loadPage(page - 1);

				return true;
			}
		};

		listView.setOnScrollListener(scrollListener);
		adapter = new AttendanceAdapter(this, app);
		listView.setAdapter(adapter);

		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			if (extras.containsKey("from") && extras.containsKey("to"))
			{
				// If either date key is missing, both dates keep the defaults set when the
				// activity was created, and the period header is never filled.
				fromDate = (Date) extras.get("from");
				toDate = (Date) extras.get("to");

				periodView.setText(String.format("%s - %s",
						dateFormat.format(fromDate),
						dateFormat.format(toDate)));
			}

			if (extras.containsKey("user_id"))
			{
				userId = extras.getLong("user_id");

				// A nonzero id is looked up to show that user's full name; 0 shows the all-users
				// label.
				if (userId != 0)
				{
					selectedUser = dataStore.userDao.getUserById(userId, false);
					userNameView.setText(selectedUser.getFullName());
				}
				else
				{
					userNameView.setText(getResources().getString(R.string.report_dailypayment_text_alluser));
				}
			}
			else
			{
				userNameView.setText(getResources().getString(R.string.report_dailypayment_text_alluser));
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The scroll state is reset and the adapter cleared before page 0 reloads, so rows are not
		// appended twice each time the activity becomes visible again.
		scrollListener.reset();
		adapter.clearVisits();
		loadPage(0);
	}
}
