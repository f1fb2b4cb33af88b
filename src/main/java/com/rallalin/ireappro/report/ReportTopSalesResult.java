/*
 * Runs the top-sales query for the period, ranking mode and count sent by ReportTopSales, and
 * lists the results. All the work happens once, in onCreate. It reads the extras, formats the
 * period header with the application date format, and uses the sales DAO result to decide whether
 * a TopSalesAdapter is installed.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TopSales;

import app.report.adapter.TopSalesAdapter;
import app.ui.AppDatabase;

import java.util.Date;
import java.util.List;

public class ReportTopSalesResult extends ListActivity {

	private TextView periodView;
	private Date fromDate, toDate;
	private int topCount, sumType;
	private AppDatabase dataStore;
	private iReapApplication app;
	private List<TopSales> topSales;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataStore = AppDatabase.getInstance(this);
		app = (iReapApplication) getApplication();

		setContentView(R.layout.activity_report_top_sales_result);

		ListView listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		periodView = (TextView) findViewById(R.id.report_period);

		Bundle extras = getIntent().getExtras();

		// All four extras are required; if any is missing, the query is skipped and the list is
		// left without an adapter.
		if (extras != null && extras.containsKey("from") && extras.containsKey("to") && extras.containsKey("topcount") && extras.containsKey("sumtype"))
		{
			fromDate = (Date) extras.get("from");
			toDate = (Date) extras.get("to");
			topCount = extras.getInt("topcount");
			sumType = extras.getInt("sumtype");

			// The same application date format the setup screen used for entry is used here for
			// display.
			periodView.setText(app.getDateFormat().format(fromDate)
					+ " - "
					+ app.getDateFormat().format(toDate));

			topSales = dataStore.salesDao.getTopSales(fromDate, toDate, sumType, topCount);

			// A null or empty result sets no adapter rather than an adapter over an empty list.
			if (topSales != null && !topSales.isEmpty())
			{
				setListAdapter(new TopSalesAdapter(this, app, topSales));
			}
			else
			{
				setListAdapter(null);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_top_sales_result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}
}
