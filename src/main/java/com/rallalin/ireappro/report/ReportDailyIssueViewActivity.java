/*
 * Shows per-day goods-issue summaries for a date range, optionally limited to one supplier.
 * onCreate reads the "from", "to" and optional "partner" extras, queries giDao for the summaries,
 * shows the period and the supplier name, and sums the daily quantities into a total. A row click
 * opens the per-day list for that date and carries the supplier filter along. The email menu item
 * writes the same summaries to a CSV file in the external cache directory and shares it through a
 * FileProvider URI. The handlers read the summaries, range and partner that onCreate stores in
 * fields.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DailyIssueSummary;
import com.rallalin.ireappro.model.Partner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import app.report.adapter.DailyIssueSummaryAdapter;
import app.ui.AppDatabase;

public class ReportDailyIssueViewActivity extends ListActivity {

	private iReapApplication app;
	private AppDatabase dataManager;
	private TextView periodLabel;
	private TextView totalLabel;
	/**
	 * Row positions match this list's order, because the adapter is built from it; the list stays
	 * null when the range extras are missing.
	 */
	private List<DailyIssueSummary> summaries;
	private Date fromDate;
	private Date toDate;
	private LinearLayout supplierLayout;
	/**
	 * Non-null only when a "partner" extra was passed.
	 */
	private Partner partner;
	private TextView supplierNameLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_daily_issue_view);

		this.dataManager = AppDatabase.getInstance(this);
		this.app = (iReapApplication) getApplication();

		periodLabel = (TextView) findViewById(R.id.period);
		totalLabel = (TextView) findViewById(R.id.totalqty);
		supplierLayout = (LinearLayout) findViewById(R.id.supplier_layout);
		supplierNameLabel = (TextView) findViewById(R.id.form_gr_view_supplier);

		ListView listView = getListView();
		// Rows cannot take focus, so focusable views inside a row do not take the tap away from
		// onListItemClick.
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Both range extras are required; without them nothing loads and the email item later
			// shows the no-data toast.
			if (bundle.containsKey("from") && bundle.containsKey("to")) {
				fromDate = (Date) bundle.get("from");
				toDate = (Date) bundle.get("to");
				// The period is shown in the application's date format, not the yyyy-MM-dd form
				// the input screen uses.
				periodLabel.setText(this.app.getDateFormat().format(fromDate) + " - "
						+ this.app.getDateFormat().format(toDate));

				if (bundle.containsKey("partner")) {
					// The same "partner" id both filters the query and loads the supplier name
					// shown above the list.
					summaries = dataManager.giDao.getDailySummariesByPartner(fromDate, toDate, bundle.getInt("partner"));
					supplierLayout.setVisibility(View.VISIBLE);
					partner = dataManager.partnerDao.findPartnerById(bundle.getInt("partner"));
					supplierNameLabel.setText(partner.getName());
				} else {
					summaries = dataManager.giDao.getDailySummaries(fromDate, toDate);
					supplierLayout.setVisibility(View.GONE);
				}
				if (summaries != null && !summaries.isEmpty()) {
					DailyIssueSummaryAdapter summaryAdapter = new DailyIssueSummaryAdapter(this, app, summaries);
					setListAdapter(summaryAdapter);
					// The total sums quantity over every listed day; days of 2, 5 and 1.5 show 8.5
					// through the application's quantity format.
					double total = 0;
					for (DailyIssueSummary summary : summaries) {
						total += summary.getQuantity();
					}
					totalLabel.setText(app.getQuantityFormat().format(total));
				} else {
					// An empty or null result clears the adapter, so the list shows nothing.
					setListAdapter(null);
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes summaries directly, since the adapter was built from this same
		// list.
		DailyIssueSummary summary = summaries.get(position);
		Intent myIntent = new Intent(ReportDailyIssueViewActivity.this, ReportDailyIssueViewPerDayActivity.class);
		myIntent.putExtra("date", summary.getDate());
		myIntent.putExtra("totalqty", summary.getQuantity());
		// A supplier filter goes on, so the day lists only the issues that this total counts.
		if (partner != null) {
			myIntent.putExtra("partner", partner.getId());
		}
		startActivity(myIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_daily_issue_result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_email) {
			// The file name is fixed, so each export overwrites the previous file in the cache
			// directory.
			File exportFile = new File(this.getExternalCacheDir(), "report_daily_goods_issue.csv");
			if (summaries != null && !summaries.isEmpty()) {
				PrintWriter printWriter = null;
				FileOutputStream out = null;
				try {
					String path = exportFile.getAbsolutePath();
					// setReadable(true, false) makes the file readable by all users, not just the
					// owner.
					exportFile.setReadable(true, false);
					out = new FileOutputStream(exportFile);
					printWriter = new PrintWriter(out);
					// One row per day; amount and quantity are written as plain Java double text,
					// and the date uses the application's date format.
					printWriter.write("Date,TotalAmount,TotalQuantity,NumOfTransaction\n");
					for (DailyIssueSummary summary : summaries) {
						printWriter.write(app.getDateFormat().format(summary.getDate()) + "," + summary.getAmount()
								+ "," + summary.getQuantity() + "," + summary.getNumOfTrans() + "\n");
					}
					printWriter.flush();
				} catch (Exception e) {
					Toast.makeText(this, "Failed preparing purchase report " + e.getLocalizedMessage(),
							Toast.LENGTH_LONG).show();
					// If writing fails, the toast is shown and no share intent is started.
					return super.onOptionsItemSelected(item);
				}finally {
					// Runs on success and on failure; close errors are ignored so they cannot hide
					// the result above.
					if (printWriter != null) {
						try {
							printWriter.close();
						} catch (Exception e) {
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
				try {
					// The authority is the package name plus ".provider"; together with the
					// read-grant flag below it lets the receiving app open the file.
					Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()
							+ ".provider", exportFile);

					Intent mailIntent = new Intent(Intent.ACTION_SEND);
					mailIntent.setType("text/plain");
					mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
					mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Goods Issue Summary Report" + " ("
							+ this.app.getDateFormat().format(this.fromDate) + " - "
							+ this.app.getDateFormat().format(this.toDate) + ")");
					mailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
					mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
					mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// Request code 103 is not handled in this class; the result goes to the
					// default handling.
					startActivityForResult(Intent.createChooser(mailIntent, "Sending report"), 103);
				} catch (Exception e) {
					// Any failure while building or launching the share intent lands here and is
					// logged.
					Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
					Log.e(this.getClass().getName(), e.getLocalizedMessage());
				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.text_nodata), Toast.LENGTH_LONG).show();
			}
		}
		// Every item, including the email one after exporting, is still passed to super.
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
