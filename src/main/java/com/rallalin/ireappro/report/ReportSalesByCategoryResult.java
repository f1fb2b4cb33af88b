/*
 * Shows sales by category for the date range and measure passed in the "from", "to" and "sumby"
 * extras. onCreate queries the category summaries synchronously and builds three parallel arrays
 * from them: values (quantity or amount), names and colors. Those arrays feed a ChartView, and the
 * same list backs a SalesByCategoryAdapter. Each summary's color is stored on it, so the chart and
 * the list can share colors. Tapping a row opens the per-item report for that category. The menu
 * action writes a CSV to the external cache and offers it to a share chooser through FileProvider.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallalin.ireappro.R;
import app.report.adapter.SalesByCategoryAdapter;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import chart.ChartView;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesCategorySummary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ReportSalesByCategoryResult extends ListActivity {

    // values of the "sumby" extra
    public static final int SUM_BY_QUANTITY = 1;
    public static final int SUM_BY_AMOUNT = 2;

    /**
     * Fixed palette indexed by category position; categories past the array's length get random
     * colors instead.
     */
    private static int[] chartColors = new int[]{
            Color.parseColor("#068a9f"),
            Color.parseColor("#787bc0"),
            Color.parseColor("#fdf1c9"),
            Color.parseColor("#c0e573"),
            Color.parseColor("#d0264d"),
            Color.parseColor("#64d374"),
            Color.parseColor("#ffeb18"),
            Color.parseColor("#28a980"),
            Color.parseColor("#f85e46"),
            Color.parseColor("#02b689"),
            Color.parseColor("#fcdd80"),
            Color.parseColor("#f12639"),
            Color.parseColor("#fdbcde"),
            Color.parseColor("#08c3ec"),
            Color.parseColor("#fb59be"),
            Color.parseColor("#b7e8ef"),
            Color.parseColor("#8c54b9"),
            Color.parseColor("#ffa942"),
            Color.parseColor("#fcd242"),
            Color.parseColor("#fcdd80"),
    };

    private AppDatabase dataManager;
    /**
     * Filled from salesDao in onCreate; its order sets the chart order, the list positions and the
     * CSV rows. It stays null when the extras are missing.
     */
    private List<SalesCategorySummary> categorySummaries;
    private LinearLayout chartContainer;
    private iReapApplication app;
    private Date fromDate;
    private Date toDate;
    /**
     * Either SUM_BY_QUANTITY or SUM_BY_AMOUNT; it chooses which value is charted and is passed to
     * the adapter.
     */
    private int sumBy;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();
        // Portrait and landscape layouts are chosen by hand, so both must contain the chart
        // container, the period label and the list ids used below.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_report_sales_by_category_result);
        } else {
            setContentView(R.layout.activity_report_sales_by_category_result_landscape);
        }

        ListView listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        chartContainer = (LinearLayout) findViewById(R.id.report_salesbycategory_chart);
        TextView reportPeriod = (TextView) findViewById(R.id.report_period);

        Bundle bundle = getIntent().getExtras();
        // All three extras are required; without them nothing is loaded, categorySummaries stays
        // null and export shows the no-data toast.
        if (bundle != null &&
                bundle.containsKey("from") &&
                bundle.containsKey("to") &&
                bundle.containsKey("sumby")
        ) {

            fromDate = (Date) bundle.get("from");
            toDate = (Date) bundle.get("to");
            sumBy = bundle.getInt("sumby", SUM_BY_AMOUNT);

            //set header period
            reportPeriod.setText(dateFormat.format(fromDate) + " - " + dateFormat.format(toDate));

            // The query runs directly on the thread calling onCreate, before the chart and list
            // are built.
            categorySummaries = dataManager.salesDao.getSalesByCategorySummary(fromDate, toDate);
            double[] categoryValues = new double[categorySummaries.size()];
            int[] colors = new int[categorySummaries.size()];
            String[] categoryNames = new String[categorySummaries.size()];

            // Index i in the values, names and colors arrays matches position i in
            // categorySummaries; for example, with quantity selected and categories of quantity 3
            // and 5, the values are {3, 5}.
            for (int i = 0; i < categorySummaries.size(); i++) {
                SalesCategorySummary summary = categorySummaries.get(i);
                if (sumBy == ReportSalesByCategoryResult.SUM_BY_QUANTITY) {
                    categoryValues[i] = categorySummaries.get(i).getQuantity();
                } else {
                    categoryValues[i] = categorySummaries.get(i).getAmount();
                }
                categoryNames[i] = categorySummaries.get(i).getName();
                // The first categories, up to the palette's length, get stable palette colors;
                // later ones get a new Random each time, so their colors can change between
                // visits.
                if (i < chartColors.length) {
                    colors[i] = chartColors[i];
                } else {
                    Random rand = new Random();
                    int red = rand.nextInt(0xff);
                    int green = rand.nextInt(0xff);
                    int blue = rand.nextInt(0xff);
                    colors[i] = Color.rgb(red, green, blue);
                }
                // The color is stored on the summary so the list adapter can show the same color
                // as its chart slice.
                summary.setColor(colors[i]);
            }

            // With no categories, neither a chart nor an adapter is set.
            if (categorySummaries == null || categorySummaries.isEmpty()) {
                setListAdapter(null);
                return;
            }
            ChartView chart = new ChartView(
                    this,
                    null,
                    "Report Sales By Category ",
                    categoryValues,
                    categoryNames,
                    colors,
                    fromDate,
                    toDate
            );
            // The chart is added to the container that the chosen layout provides.
            chartContainer.addView(chart, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setListAdapter(new SalesByCategoryAdapter(this, app, categorySummaries, sumBy));
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Indexes categorySummaries by list position and passes the category name plus the
        // summary's own start and end dates to the per-item report.
        SalesCategorySummary selectedItem = categorySummaries.get(position);
        new StringBuilder().append("Category name selected: ").append(selectedItem.getName());
        Intent intent = new Intent(this, ReportSalesByCategoryResultPerItem.class);
        intent.putExtra("name", selectedItem.getName());
        intent.putExtra("from", selectedItem.getStartDate());
        intent.putExtra("to", selectedItem.getEndDate());
        startActivity(intent);
    }

    /**
     * Same export flow as the other report screens: with no data it shows a toast; otherwise it
     * writes one row per category, shows a toast and returns on a write failure, and offers the
     * file through the share chooser.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_report_bycategory_email:
                // write the report as csv
                File outputFile = new File(getExternalCacheDir(), "salesreportbycat.csv");
                if (categorySummaries == null || categorySummaries.isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.text_nodata), Toast.LENGTH_LONG).show();
                    break;
                }
                FileOutputStream outputs = null;
                PrintWriter writer = null;
                try {
                    if (outputFile.getAbsolutePath() != null) {
                    }
                    outputFile.setReadable(true, false);
                    outputs = new FileOutputStream(outputFile);
                    // Also assigned to writer so the finally block can close it.
                    final PrintWriter csvWriter = writer = new PrintWriter(outputs);
                    csvWriter.write("CategoryName,Quantity,Amount\n");
                    // This local shadows the field but refers to the same list, so the rows follow
                    // the chart and list order.
                    List<SalesCategorySummary> categorySummaries = this.categorySummaries;
                    for (SalesCategorySummary summary : categorySummaries) {
                        // The category name goes through AppUtils.csvField, while quantity and
                        // amount are joined by plain string concatenation.
                        csvWriter.write(AppUtils.csvField(summary.getName()) + "," +
                                summary.getQuantity() + "," +
                                summary.getAmount() + "\n"
                        );
                    }
                    csvWriter.flush();
                } catch (Exception e) {
                    Toast.makeText(this, "Failed preparing sales by category report "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                } finally {
                    try {
                        // Close errors are ignored in both blocks so that a failure on the writer
                        // does not stop the stream from being closed.
                        writer.close();
                    } catch (Exception skip) {
                    }
                    try {
                        if (outputs != null) outputs.close();
                    } catch (IOException e1) {
                    }
                }

                // send email
                try {
                    // The authority is the package name plus ".provider"; the read-grant flag lets
                    // the receiving app open the file, and any exception here ends in the "no
                    // email apps" toast.
                    Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", outputFile);

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                    // The subject uses the app's date format, unlike the on-screen period label,
                    // which uses the local yyyy-MM-dd format.
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sales Summary By Category Report (" + app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate) + ")");
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(Intent.createChooser(emailIntent, "Sending report"), 103);
                } catch (Exception e) {
                    Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(getClass().getName(), e.getLocalizedMessage());
                }
                break;
            default:

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_sales_by_category_result, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
