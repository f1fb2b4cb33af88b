/*
 * Shows a bar chart of daily sales totals for the date range passed in the launching intent's
 * "from" and "to" extras. onCreate loads the daily summaries into salesSummaries. Each onResume
 * then copies the chart assets into the app's files directory and rewrites bar.html into
 * barfull.html with one data point per summary. It then loads either that page or nodata.html into
 * the WebView. buildChartHtml needs copyAssets to have run first, because it reads bar.html from
 * the files directory.
 */
package com.rallalin.ireappro.report;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DailySalesSummary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import app.report.adapter.AssetWebActivity;
import app.ui.AppDatabase;

public class ReportDailySalesBarChart extends AssetWebActivity {

	private iReapApplication app;
	private TextView headerView;
	private WebView chartView;

	private List<DailySalesSummary> salesSummaries;
	private Date fromDate;
	private Date toDate;
	private AppDatabase dataManager;

	/**
	 * Copies the stylesheet, the script libraries and both HTML templates from the assets into the
	 * files directory, so buildChartHtml can read bar.html there; it runs on every resume.
	 */
	public void copyAssets() {
		copyAssetFileToFiles("css", "morris.css");
		copyAssetFileToFiles("js", "jquery-3.4.1.min.js");
		copyAssetFileToFiles("js", "morris.min.js");
		copyAssetFileToFiles("js", "raphael-min.js");
		copyAssetToFiles("bar.html");
		copyAssetToFiles("nodata.html");
	}

	/**
	 * Streams bar.html line by line into barfull.html, copying every line unchanged except those
	 * containing [data], which are replaced by the chart points. With two summaries the
	 * placeholder becomes "{x: 'd1', y: 150.0},\n{x: 'd2', y: 80.0}\n", where only the last entry
	 * lacks a comma. If bar.html cannot be opened, the method returns before barfull.html is
	 * written.
	 */
	public void buildChartHtml() {
		String basePath = this.getFilesDir() + File.separator;
		String filePath = basePath + "bar.html";

		BufferedReader br = null;
		PrintWriter pw = null;
		try {
			FileInputStream fstream = new FileInputStream(filePath);
			br = new BufferedReader(new InputStreamReader(fstream));

			pw = new PrintWriter(getFilesDir() + File.separator + "barfull.html");
			String buffer = br.readLine();
			while (buffer != null) {
				// the [data] placeholder line is replaced by the chart points
				if (buffer.contains("[data]")) {
					// With no summaries the placeholder line is written out as an empty line.
					buffer  = "";
					if (salesSummaries != null && !salesSummaries.isEmpty()) {
						// cnt counts entries, so the last one (cnt equal to size) can be written
						// without a trailing comma.
						int cnt = 0;
						for (DailySalesSummary summary : salesSummaries) {
							cnt++;
							if (cnt != salesSummaries.size()) {
								// The date is quoted and formatted with the application's date
								// format; the amount is written unquoted as String.valueOf of the
								// value.
								buffer += String.format("{x: '%s', y: %s},\n", app.getDateFormat().format(summary.getDate()), String.valueOf(summary.getAmount()));
							}
							else {
								buffer += String.format("{x: '%s', y: %s}\n", app.getDateFormat().format(summary.getDate()), String.valueOf(summary.getAmount()));
							}
						}
					}
				}

				// The newline is appended because readLine strips it from each line.
				pw.write(buffer + "\n");
				buffer = br.readLine();
			}
			pw.flush();
			br.close();
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
			// The finally block still runs on this return and closes whatever was opened.
			return;
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ignored) {	}
			}
			if (pw != null) {
				pw.close();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_daily_sales_bar_chart);

		dataManager = AppDatabase.getInstance(this);
		app = (iReapApplication)this.getApplication();
		headerView = findViewById(R.id.report_header);
		chartView = findViewById(R.id.webView);

		Bundle extras = getIntent().getExtras();
		// Both extras must be present; otherwise salesSummaries stays null and onResume shows
		// nodata.html.
		if (extras != null && extras.containsKey("from") && extras.containsKey("to")) {
			fromDate = (Date)extras.get("from");
			toDate = (Date)extras.get("to");
			headerView.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));

			// The data is queried only here, so later resumes rebuild the page from the same list.
			salesSummaries = dataManager.salesDao.getDailySummaries(fromDate, toDate);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_daily_sales_bar_chart, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		copyAssets();
		// barfull.html is regenerated on every resume, even when it will not be shown.
		buildChartHtml();
		// This matches buildChartHtml, which writes a blank placeholder when the list is empty, so
		// the no-data page is used instead.
		if (salesSummaries == null || salesSummaries.isEmpty()) {
			setupWebView(chartView, "nodata.html");
		}
		else {
			setupWebView(chartView, "barfull.html");
		}
	}
}
