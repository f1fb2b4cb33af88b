/*
 * Shows a per-day profit summary for the date range passed in the launching intent's "from" and
 * "to" extras. A tagged, headless DailySalesReportFragment does the loading: onCreate adds it
 * once, and each onStart asks it to load. It then calls back through onLoadStarted, which shows a
 * progress dialog, and onDataLoaded, which dismisses the dialog and fills the list and the total.
 * The loaded rows are kept in the summaries field, which is shared with row clicks and the
 * options-menu export. Tapping a row opens the per-day profit screen. The menu action writes the
 * rows to a CSV file in the external cache and offers it to a share chooser through FileProvider.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallalin.ireappro.R;
import app.report.adapter.DailyProfitSummaryAdapter;
import app.ui.AppDatabase;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DailySalesSummary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportProfitSummaryResult extends ListActivity implements DailySalesReportFragment.DailySalesReportCallback {

    /**
     * Created once in onCreate, shown by onLoadStarted or onStart, and dismissed by onDataLoaded
     * or onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * The fragment manager can find the loader again by this tag, so a recreated activity reuses
     * the restored fragment instead of adding a second one.
     */
    private String fragmentTag = "loader_fragment";
    private AppDatabase dataManager;
    private iReapApplication app;
    private TextView periodView;
    private TextView totalView;
    /**
     * fromDate and toDate stay null unless both extras are present; they are passed as they are to
     * the loader and to the email subject.
     */
    private Date fromDate;
    private Date toDate;
    /**
     * Rows currently shown in the list, in adapter order; onListItemClick indexes it by list
     * position and the CSV export iterates it.
     */
    private List<DailySalesSummary> summaries;

    /**
     * Returns the largest getAmount() value, starting from 0.0, so an empty list or all-negative
     * amounts give 0.0; for example, amounts 5, 12 and 7 give 12.
     */
    private double maxAmount(List<DailySalesSummary> summaries) {
        double max = 0.0;
        for (DailySalesSummary summary : summaries) {
            if (max < summary.getAmount()) {
                max = summary.getAmount();
            }
        }
        return max;
    }

    /**
     * Same scan as maxAmount but over getQuantity(); for example, quantities 2, 9 and 4 give 9.
     */
    private double maxQuantity(List<DailySalesSummary> summaries) {
        double max = 0.0;
        for (DailySalesSummary summary : summaries) {
            if (max < summary.getQuantity()) {
                max = summary.getQuantity();
            }
        }
        return max;
    }

    /**
     * Receives the loaded rows, replaces the contents of summaries, binds a new adapter and shows
     * the total profit; a null or empty result clears the list and shows the currency code
     * followed by 0.
     */
    @Override
    public void onDataLoaded(List<DailySalesSummary> summaries) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared before the null check so that an empty reload leaves no stale rows for clicks or
        // export; the list object itself is kept, and only its contents change.
        this.summaries.clear();
        if (summaries != null && !summaries.isEmpty()) {
            this.summaries.addAll(summaries);
            double maxQuantity = maxQuantity(summaries);
            double maxAmount = maxAmount(summaries);
            // The adapter wraps the callback's list, while summaries holds the same elements in
            // the same order, so list positions match the indexes in summaries.
            setListAdapter(new DailyProfitSummaryAdapter(ReportProfitSummaryResult.this, app, summaries));
            double total = 0;
            for (DailySalesSummary summary : summaries) {
                // Total profit is the sum of net amount minus cost; for example, days with net 100
                // and cost 60, and net 50 and cost 20, give 40 + 30 = 70.
                total += (summary.getNetAmount() - summary.getCost());
            }
            totalView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(total));
        } else {
            setListAdapter(null);
            totalView.setText(app.getCurrencyCode() + " 0");
        }
    }

    @Override
    public void onLoadStarted() {
        // Only shows the dialog when it is not already visible, so repeated load starts do not
        // stack dialogs.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * The dialog cannot be cancelled by the user, so only onDataLoaded or onDestroy dismisses it.
     * The window feature is requested before the dialog is ever shown.
     */
    public void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.msg_progress_waiting));
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so it is not left attached to the window
        // of a finished activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataManager = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();
        // Created before the loader can deliver data, because onDataLoaded clears and refills this
        // list rather than replacing it.
        summaries = new ArrayList<DailySalesSummary>();
        setContentView(R.layout.activity_report_profitsummary_result);

        // create progress dialog
        createProgressDialog();
        periodView = (TextView) findViewById(R.id.period);
        totalView = (TextView) findViewById(R.id.total);

        // loading report fragment container as background
        DailySalesReportFragment fragment = (DailySalesReportFragment) getFragmentManager().findFragmentByTag(fragmentTag);
        // The fragment is only added when none is found; on recreation the restored fragment with
        // the same tag is reused.
        if (fragment == null) {
            fragment = new DailySalesReportFragment();
            getFragmentManager().beginTransaction().add(fragment, fragmentTag).commit();
        }

        ListView listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Bundle bundle = getIntent().getExtras();
        // Both extras must be present; otherwise the period label stays empty and the dates stay
        // null.
        if (bundle != null &&
                bundle.containsKey("from") &&
                bundle.containsKey("to")
        ) {
            // The dates arrive as serialized Date extras, so bundle.get plus a cast recovers them.
            fromDate = (Date) bundle.get("from");
            toDate = (Date) bundle.get("to");
            periodView.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Uses the clicked position as an index into summaries, then passes that day's date and
        // its getProfit() value as "total" to the per-day screen.
        DailySalesSummary selectedItem = summaries.get(position);
        Intent intent = new Intent(this, ReportProfitResultPerDay.class);
        intent.putExtra("date", selectedItem.getDate());
        intent.putExtra("total", selectedItem.getProfit());
        startActivity(intent);
    }

    /**
     * The export action writes one CSV row per loaded day and shares the file; with no data it
     * only shows a toast, and a write failure shows a toast and returns before sharing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_report_profitsummary_email:
                // write the report as csv
                File outputFile = new File(getExternalCacheDir(), "profitreport.csv");
                if (summaries == null || summaries.isEmpty()) {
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
                    csvWriter.write("Date,TotalAmount,NetAmount,TotalCost,Profit,NumOfTransaction\n");
                    List<DailySalesSummary> summaryList = this.summaries;
                    for (DailySalesSummary summary : summaryList) {
                        // The date uses the app's date format; the numbers are joined by plain
                        // string concatenation, so doubles appear in Java's default form, such as
                        // 1500.0.
                        csvWriter.write(app.getDateFormat().format(summary.getDate()) + "," +
                                summary.getAmount() + "," +
                                summary.getNetAmount() + "," +
                                summary.getCost() + "," +
                                summary.getProfit() + "," +
                                summary.getNumOfTrans()+"\n"
                        );
                    }
                    csvWriter.flush();
                } catch (Exception e) {
                    Toast.makeText(this, "Failed preparing profit report "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                } finally {
                    try {
                        // Close errors are ignored in both blocks so that a failure closing the
                        // writer does not stop the stream from being closed.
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
                    // The URI authority is the package name plus ".provider", and the read-grant
                    // flag below lets the receiving app open the file; any exception here,
                    // including from getUriForFile, ends in the "no email apps" toast.
                    Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", outputFile);

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Profit Summary Report (" + app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate) + ")");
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
    protected void onStart() {
        // Runs on every start, so returning to this screen triggers a fresh load through the
        // fragment.
        super.onStart();

        // reuse the loader fragment if it already exists
        DailySalesReportFragment fragment = (DailySalesReportFragment) getFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null) {
            // load data through fragment
            fragment.loadDailySales(dataManager, app, fromDate, toDate);
        }

        // show progress
        if (progressDialog != null &&
                !progressDialog.isShowing() &&
                (fragment != null && fragment.isLoading())
        ) {
            progressDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_profit_result, menu);
        return true;
    }

}
