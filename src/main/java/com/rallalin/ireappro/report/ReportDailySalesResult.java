/*
 * Lists per-day sales summaries for the "from"/"to" range passed in the intent, with a grand
 * total. The user can open one day or email the list as CSV. onCreate queries the summaries once
 * into salesSummaries, which the list adapter, the click handler and the export all read, so a
 * list position is an index into that list. The email menu action writes salesreport.csv to the
 * external cache directory and shares it through a FileProvider URI.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DailySalesSummary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import app.report.adapter.DailySalesSummaryAdapter;
import app.ui.AppDatabase;

public class ReportDailySalesResult extends ListActivity {

	private iReapApplication app;
	private AppDatabase dataManager;

	private Date fromDate;
	private Date toDate;

	private TextView periodView;
	private TextView totalView;

	private List<DailySalesSummary> salesSummaries;

	/**
	 * Returns the largest amount, starting from 0. For amounts 120, 75 and 300 it returns 300; for
	 * an empty list or all-negative amounts it returns 0.
	 */
	private double maxAmount(List<DailySalesSummary> data) {
		double max = 0;
		for (DailySalesSummary summary : data) {
			if (max < summary.getAmount()) max = summary.getAmount();
		}
		return max;
	}

	/**
	 * Returns the largest quantity in the same way, with 0 as the floor for empty or all-negative
	 * input.
	 */
	private double maxQuantity(List<DailySalesSummary> data) {
		double max = 0;
		for (DailySalesSummary summary : data) {
			if (max < summary.getQuantity()) max = summary.getQuantity();
		}
		return max;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataManager = AppDatabase.getInstance(this);
		app = (iReapApplication)this.getApplication();
		setContentView(R.layout.activity_report_daily_sales_result);

		periodView = findViewById(R.id.period);
		totalView = findViewById(R.id.total);

		// The list is single-choice and its rows hold no focusable children, so a tap on a row
		// reaches onListItemClick.
		ListView listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		Bundle extras = getIntent().getExtras();
		// Both extras are required; without them nothing is loaded, salesSummaries stays null and
		// the total text is left as laid out.
		if (extras != null && extras.containsKey("from") && extras.containsKey("to")) {
			fromDate = (Date)extras.get("from");
			toDate = (Date)extras.get("to");
			periodView.setText(app.getDateFormat().format(fromDate)
					+ " - " + app.getDateFormat().format(toDate));

			salesSummaries = dataManager.salesDao.getDailySummaries(fromDate, toDate);
			if (salesSummaries != null && !salesSummaries.isEmpty()) {
				double maxQty = maxQuantity(salesSummaries);
				double maxAmnt = maxAmount(salesSummaries);
				// The adapter gets both maxima along with the list it shows from.
				setListAdapter(new DailySalesSummaryAdapter(
						this,
						app,
						salesSummaries,
						maxQty, maxAmnt
				));

				// Sums every amount; for 120, 75 and 300 it shows the currency code followed by
				// 495 in the application's amount format.
				double total = 0;
				for (DailySalesSummary summary : salesSummaries) {
					total += summary.getAmount();
				}
				totalView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(total));
			}
			else {
				// With no data the list has no adapter and the total reads as the currency code
				// plus "0".
				setListAdapter(null);
				totalView.setText(app.getCurrencyCode() + " 0");
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes salesSummaries directly, which holds only because the adapter was
		// built from that same list.
		DailySalesSummary selectedSummary = salesSummaries.get(position);
		Intent intent = new Intent(this, ReportDailySalesResultPerDay.class);
		intent.putExtra("date", selectedSummary.getDate());
		// The per-day screen shows this amount as its total rather than recomputing it.
		intent.putExtra("total", selectedSummary.getAmount());
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_daily_sales_result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_report_dailysales_email) {
			// The export always goes to the same file name, so each export overwrites the last
			// one.
			final File exportFile = new File(getExternalCacheDir(), "salesreport.csv");
			if (salesSummaries != null && !salesSummaries.isEmpty()) {
				PrintWriter pw = null;
				FileOutputStream stream = null;
				try {
					exportFile.getAbsolutePath();
					exportFile.setReadable(true, false);

					stream = new FileOutputStream(exportFile);
					pw = new PrintWriter(stream);

					// Each data row is the formatted date followed by the raw amount, quantity,
					// transaction count and service charge, with no quoting.
					pw.write("Date,TotalAmount,TotalQuantity,NumOfTransaction,ServiceCharge\n");
					for (DailySalesSummary summary : salesSummaries) {
						pw.write(app.getDateFormat().format(summary.getDate())
							+ "," + summary.getAmount()
							+ "," + summary.getQuantity()
							+ "," + summary.getNumOfTrans()
							+ "," + summary.getServiceCharge()
						+ "\n");
					}
					pw.flush();
				}
				catch (Exception ex) {
					Toast.makeText(this,
						"Failed preparing sales report " + ex.getLocalizedMessage(),
						Toast.LENGTH_LONG)
					.show();
					return super.onOptionsItemSelected(item);
				}
				finally {
					if (pw != null) try {pw.close();} catch (Exception ignored) {}
					if (stream != null) try {stream.close();} catch (IOException ignored){}
				}

				// The FileProvider authority is the package name plus ".provider", which must
				// match a provider declared by the app. A failure here or in starting the chooser
				// falls to the catch below.
				try {
					// create intent for sending email
					Uri uri = FileProvider.getUriForFile(
							this,
							getApplicationContext().getPackageName() + ".provider",
							exportFile
					);

					Intent sendEmail = new Intent(Intent.ACTION_SEND);
					sendEmail.setType("text/plain");
					sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					sendEmail.putExtra(Intent.EXTRA_SUBJECT, "Sales Summary Report (" + app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate) + ")");
					sendEmail.putExtra(Intent.EXTRA_STREAM, uri);
					sendEmail.putExtra(Intent.EXTRA_TEXT, "" );
					// Grants the receiving app read access to the content URI.
					sendEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					startActivityForResult(Intent.createChooser(sendEmail, "Sending report"), 103);
				}
				catch (Exception ex) {
					// The same message is shown for any exception in this block, not only a
					// missing email app.
					Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
					Log.e(getClass().getName(), ex.getLocalizedMessage());
				}
			}
			else {
				// Nothing to export: only a no-data toast is shown.
				Toast.makeText(this, getResources().getString(R.string.text_nodata), Toast.LENGTH_LONG).show();
			}
		}

		// Control always ends in the superclass handler, including after a successful share.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
