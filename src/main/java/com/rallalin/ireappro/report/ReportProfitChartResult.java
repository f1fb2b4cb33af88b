/*
 * Shows the profit chart for the date range handed over by ReportProfitChart. onCreate reads the
 * "from" and "to" extras, loads the daily summaries from the database and totals net sales, cost
 * and profit into three views. onResume then copies the chart assets into the files directory,
 * fills the profitline.html template into profitlinefull.html with one data row per summary, and
 * loads either that page or nodata.html into the web view. salesSummaries is the state these steps
 * share, so the chart relies on onCreate having set it first.
 */
package com.rallalin.ireappro.report;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;

import app.report.adapter.AssetWebActivity;

public class ReportProfitChartResult extends AssetWebActivity {

    private Date fromDate;
    private Date toDate;

    private TextView headerView;
    private WebView webView;
    private LinearLayout summaryLayout;

    private List<DailySalesSummary> salesSummaries;
    private AppDatabase dataHelper;
    private iReapApplication app;

    /**
     * Copies the stylesheet, the scripts and both HTML pages through AssetWebActivity helpers; it
     * has to run before writeChartHtml, which reads the copied template.
     */
    public void copyAssets(){
        copyAssetFileToFiles("css", "morris.css");
        copyAssetFileToFiles("js", "jquery-3.4.1.min.js");
        copyAssetFileToFiles("js", "morris.min.js");
        copyAssetFileToFiles("js", "raphael-min.js");
        copyAssetToFiles("profitline.html");
        copyAssetToFiles("nodata.html");
    }

    /**
     * Copies the template line by line to profitlinefull.html, replacing each line that contains
     * the literal marker "[data]" with the chart rows; the String.format call has no format
     * specifiers, so str is just that marker.
     */
    public void writeChartHtml() {
        String str = String.format("[data]");
        String chartLine;
        String htmlFileName = String.valueOf(getFilesDir()) + File.separator + "profitline.html";
        String fullHtmlFileName = String.valueOf(getFilesDir()) + File.separator + "profitlinefull.html";

        BufferedReader reader = null;
        PrintWriter writer = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(htmlFileName)));
            writer = new PrintWriter(fullHtmlFileName);
            while ((chartLine = reader.readLine()) != null) {
                if (chartLine.contains(str)) {
                    // The marker line is blanked first, so with no summaries it becomes an empty
                    // line and the placeholder text never reaches the page.
                    chartLine = "";
                    if (salesSummaries != null && !salesSummaries.isEmpty()) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM");
                        int count = 0;
                        for (DailySalesSummary sales : salesSummaries) {
                            count += 1;
                            // Each row is {y: date, a: amount, b: cost}, and only the last one
                            // drops the trailing comma, so three summaries give rows ending ",",
                            // "," and nothing.
                            if (count == salesSummaries.size()) {
                                chartLine = chartLine + String.format("{y: '%s', a: %s, b: %s}\n", app.getDateFormat().format(sales.getDate()), String.valueOf(sales.getAmount()), String.valueOf(sales.getCost()));
                            } else {
                                chartLine = chartLine + String.format("{y: '%s', a: %s, b: %s},\n", app.getDateFormat().format(sales.getDate()), String.valueOf(sales.getAmount()), String.valueOf(sales.getCost()));
                            }
                        }
                    }
                }
                // Every line is written with a newline appended, so a filled marker line gets one
                // extra blank line after its last row.
                writer.write(chartLine + "\n");
            }
            writer.flush();
        } catch (FileNotFoundException e) {
            // Failures are only printed to the stack trace; onResume still goes on to load the
            // output file.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases both files even when a read fails partway through.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    // Discard
                }
            }
            if (writer != null) {
                writer.close();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_profit_chart_result);
        dataHelper = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();
        headerView = findViewById(R.id.report_header);
        webView = findViewById(R.id.webView);
        summaryLayout = findViewById(R.id.profitchart_summary_layout);
        TextView netSales = findViewById(R.id.profitchart_salesnet);
        TextView cost = findViewById(R.id.profitchart_cost);
        TextView profit = findViewById(R.id.profitchart_profit);
        double salesnet, totalCost, totalProfit;
        // Totals start at zero, so a range with no sales still shows zero amounts.
        salesnet = totalCost = totalProfit = 0.0;
        Bundle data = getIntent().getExtras();
        // Without both extras, the header, totals and salesSummaries stay unset, and onResume then
        // shows nodata.html.
        if (data != null && data.containsKey("from") && data.containsKey("to")) {
            fromDate = (Date) data.get("from");
            toDate = (Date) data.get("to");
            headerView.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));
            // This one query result drives both the totals below and the chart rows written in
            // onResume.
            salesSummaries = dataHelper.salesDao.getDailySummaries(fromDate, toDate);

            if (salesSummaries != null && !salesSummaries.isEmpty()) {
                for (DailySalesSummary sales : salesSummaries) {
                    // The totals sum net amount, while the chart rows plot the plain amount; for
                    // example, summaries with net 100 and 50 and cost 60 and 20 total 150 and 80.
                    salesnet += sales.getNetAmount();
                    totalCost += sales.getCost();
                    totalProfit += sales.getProfit();
                }
            }
            // Each total is shown as the currency code, a space and the value in the application's
            // amount format.
            netSales.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(salesnet));
            cost.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(totalCost));
            profit.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(totalProfit));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_profit_chart_result, menu);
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
        // The files are rewritten on every resume, and the copy must come before writeChartHtml
        // reads the template.
        copyAssets();
        writeChartHtml();
        if (salesSummaries != null && !salesSummaries.isEmpty()) {
            setupWebView(webView, "profitlinefull.html");
            // The summary totals are shown only together with the chart and hidden with the
            // no-data page.
            summaryLayout.setVisibility(View.VISIBLE);
        }else {
            setupWebView(webView, "nodata.html");
            summaryLayout.setVisibility(View.GONE);
        }
    }
}
