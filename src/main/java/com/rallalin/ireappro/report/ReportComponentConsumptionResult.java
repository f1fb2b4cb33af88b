/*
 * Lists component consumption summaries and their total cost for a date range, loaded through a
 * ComponentConsumptionLoader fragment kept in the fragment manager under a tag. onCreate builds
 * the progress dialog, adds the fragment if it is missing, and shows the period from the "from"
 * and "to" extras. onStart starts a load and redraws the last known total. The loader reports
 * through onLoading and onConsumptionLoaded, and the latter stores the report. A row click reads
 * the stored report to open ReportComponentConsumptionDetailActivity for that row's article over
 * the same range.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import app.report.adapter.ReportComponentConsumptionSummaryAdapter;
import app.ui.AppDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportComponentConsumptionResult
        extends ListActivity
        implements ComponentConsumptionLoader.ComponentConsumptionCallback {

    private TextView periodText;
    private TextView totalText;
    private AppDatabase dataAccess;
    private iReapApplication app;
    private ProgressDialog progressDialog;
    private Date fromDate;
    private Date toDate;
    /**
     * The last report delivered by the loader; row clicks index into its summary list, so it stays
     * null until the first callback.
     */
    private com.rallalin.ireappro.model.ReportComponentConsumption report;
    /**
     * Kept in a field so onStart can redraw the total before a load completes; it starts at 0.
     */
    private double totalCost;

    private final String loaderTag = "loader_fragment";
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    public ReportComponentConsumptionResult() {

    }

    private void bindViews() {
        periodText = (TextView) findViewById(R.id.period);
        totalText = (TextView) findViewById(R.id.total);
    }

    @Override
    public void onConsumptionLoaded(com.rallalin.ireappro.model.ReportComponentConsumption report) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Reset first so a null report shows a formatted zero instead of the previous total.
        totalCost = 0;
        if (report == null) {
            setListAdapter(null);
        } else {
            // The total comes from the report even when its summary list is empty.
            totalCost = report.getTotalCost();
            if (report.getSummaryList() == null || report.getSummaryList().isEmpty()) {
                setListAdapter(null);
            } else {
                setListAdapter(new ReportComponentConsumptionSummaryAdapter(report.getSummaryList(), app, this));
            }
        }

        // The zero case also goes through the amount format here, unlike the literal " 0" used by
        // the cashier sales screen.
        totalText.setText(String.format("%s %s", app.getCurrencyCode(),
                app.getAmountFormat().format(totalCost)));
        this.report = report;
    }

    @Override
    public void onLoading() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    public void createProgressDialog(){
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.msg_progress_waiting));
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_component_consumption_result);

        bindViews();

        createProgressDialog();

        // Defaults to today for a launch without the extras; the period label is then left unset.
        fromDate = new Date();
        toDate = new Date();
        dataAccess = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        ComponentConsumptionLoader loaderFragment = (ComponentConsumptionLoader)
                getFragmentManager().findFragmentByTag(loaderTag);

        if (loaderFragment == null) {
            loaderFragment = new ComponentConsumptionLoader();
            getFragmentManager().beginTransaction().add(loaderFragment, loaderTag).commit();
        }

        ListView list = getListView();
        list.setItemsCanFocus(false);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            if (args.containsKey("from") && args.containsKey("to")) {
                fromDate = (Date) args.get("from");
                toDate = (Date) args.get("to");
                // Uses the fixed yyyy/MM/dd pattern rather than the app's date format.
                periodText.setText(String.format("%s - %s", dateFormat.format(fromDate), dateFormat.format(toDate)));
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, ReportComponentConsumptionDetailActivity.class);
        intent.putExtra("from", fromDate);
        intent.putExtra("to", toDate);
        // The position indexes the same summary list the adapter was built from; the article id
        // travels as an Integer extra under "articleId", which the detail screen reads together
        // with "from" and "to".
        intent.putExtra("articleId", report.getSummaryList().get(position).getArticle().getId());
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ComponentConsumptionLoader loaderFragment = (ComponentConsumptionLoader)
                getFragmentManager().findFragmentByTag(loaderTag);

        if (loaderFragment != null) {
            // Called on every start with this screen's stored range.
            loaderFragment.load(dataAccess, app, fromDate, toDate);
        }

        if (progressDialog != null && !progressDialog.isShowing() && loaderFragment != null && loaderFragment.isLoading())
            progressDialog.show();

        // Redraws from the stored totalCost, which is 0 until the first load completes.
        totalText.setText(String.format("%s %s", app.getCurrencyCode(),
                app.getAmountFormat().format(totalCost)));
    }
}
