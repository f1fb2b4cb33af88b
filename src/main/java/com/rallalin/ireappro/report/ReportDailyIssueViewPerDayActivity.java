/*
 * Shows the goods issues of a single day, opens one of them in detail, and can export their lines
 * as a CSV file for sharing. The day's date and total come from the caller. The total is displayed
 * as given and never recomputed from the loaded issues. A row tap stores the chosen issue on the
 * application object and then starts GoodIssueViewActivity. The email menu item writes one CSV row
 * per issue line, shares the file through FileProvider and uses the same cleanup and error toasts
 * as the range summary screen.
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
import com.rallalin.ireappro.issue.GoodIssueViewActivity;
import com.rallalin.ireappro.model.GoodIssue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.goodissue.ui.GoodIssueListAdapter;
import app.ui.AppDatabase;
import app.ui.AppUtils;

/**
 * Lists every goods issue of one day, or one supplier's when a "partner" id is passed. It needs
 * both "date" and "totalqty" extras; without them nothing loads.
 */
public class ReportDailyIssueViewPerDayActivity extends ListActivity {

	/**
	 * Used only for the date label; the CSV export uses the application's date format.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private iReapApplication app;
	private AppDatabase dataManager;
	private List<GoodIssue> issues;
	private Date date;
	/**
	 * Taken from the caller's summary row, not summed from the issues loaded here, so it is shown
	 * exactly as passed.
	 */
	private double totalQuantity;
	private TextView dateLabel;
	private TextView quantityLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_daily_issue_view_per_day);

		this.dataManager = AppDatabase.getInstance(this);
		this.app = (iReapApplication) getApplication();

		dateLabel = (TextView) findViewById(R.id.form_dailypurchaseperday_date);
		quantityLabel = (TextView) findViewById(R.id.form_dailypurchaseperday_totalqty);

		ListView listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("date") && bundle.containsKey("totalqty")) {
				date = (Date) bundle.get("date");
				totalQuantity = bundle.getDouble("totalqty");

				dateLabel.setText(dateFormat.format(this.date));
				quantityLabel.setText(this.app.getQuantityFormat().format(this.totalQuantity));

				// All issues of that day, or only the supplier's when a "partner" id is passed in.
				issues = dataManager.giDao.getIssuesByDate(date);
				if (bundle.containsKey("partner")) {
					// The iterator's remove lets the loop drop entries while walking the list; an
					// issue with no partner is always dropped. For partner 7, issues with partners
					// 7, 3 and none leave only the first.
					for (Iterator<GoodIssue> it = issues.iterator(); it.hasNext(); ) {
						GoodIssue issue = it.next();
						if (issue.getPartner() == null || issue.getPartner().getId() != bundle.getInt("partner")) it.remove();
					}
				}

				// After filtering, an empty list clears the adapter instead of showing an empty
				// one.
				if (issues != null && !issues.isEmpty()) {
					GoodIssueListAdapter issueAdapter = new GoodIssueListAdapter(this, app, issues, false);
					setListAdapter(issueAdapter);
				} else {
					setListAdapter(null);
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The size check keeps a position beyond the list from indexing past its end.
		if (issues != null && issues.size() > position) {
			GoodIssue issue = issues.get(position);
			// The chosen issue reaches the detail screen through the application object; the
			// intent itself carries only the date and the "REPORT" origin.
			app.setGoodIssue(issue);
			Intent myIntent = new Intent(ReportDailyIssueViewPerDayActivity.this, GoodIssueViewActivity.class);
			myIntent.putExtra("date", issue.getDocDate());
			myIntent.putExtra("origin", "REPORT");
			startActivity(myIntent);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_daily_issue_result_per_day, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_report_email) {
			// The file name is fixed, so each export overwrites the previous file in the cache
			// directory.
			File exportFile = new File(this.getExternalCacheDir(), "report_daily_goods_issue_per_day.csv");
			if (issues != null && !issues.isEmpty()) {
				PrintWriter printWriter = null;
				FileOutputStream out = null;
				try {
					String path = exportFile.getAbsolutePath();
					exportFile.setReadable(true, false);
					out = new FileOutputStream(exportFile);
					printWriter = new PrintWriter(out);
					// Rows are per line, so an issue with three lines gives three rows sharing
					// date and document number; only item code and description pass through
					// AppUtils.csvField.
					printWriter.write("Date,DocNum,No,ItemCode,Description,Quantity,SellingPrice\n");
					for (GoodIssue issue : issues) {
						for (GoodIssue.Line line : issue.getLines()) {
							printWriter.write(app.getDateFormat().format(issue.getDocDate())+","+issue.getDocNum()+","+line.getLineNo()+","+
									AppUtils.csvField(line.getArticle().getItemCode())+","+AppUtils.csvField(line.getArticle().getDescription())+","+line.getQuantity()+","+line.getPrice()+"\n");
						}
					}
					printWriter.flush();
				} catch (Exception e) {
					Toast.makeText(this, "Failed preparing sales report " + e.getLocalizedMessage(),
							Toast.LENGTH_LONG).show();
					// If writing fails, the toast is shown and no share intent is started.
					return super.onOptionsItemSelected(item);
				}finally {
					// Runs on success and on failure, with close errors ignored.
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
					// The file is shared through the package's ".provider" authority with a read
					// grant, as on the summary screen.
					Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()
							+ ".provider", exportFile);

					Intent mailIntent = new Intent(Intent.ACTION_SEND);
					mailIntent.setType("text/plain");
					mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
					mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Daily Goods Issue Report" + " ("
							+ this.app.getDateFormat().format(this.date) + ")");
					mailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
					mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
					mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivityForResult(Intent.createChooser(mailIntent, "Sending report"), 103);
				} catch (Exception e) {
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

}
