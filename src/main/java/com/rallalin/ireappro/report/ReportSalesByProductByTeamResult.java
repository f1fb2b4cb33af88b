/*
 * Shows per-product sales totals for one team member or for all of them over a date range, and can
 * export those rows as a CSV file sent through an email chooser. onCreate reads the range, team id
 * and team count from the launching intent and attaches a headless loader fragment under a fixed
 * tag, reusing one the fragment manager already holds. onStart asks that fragment to load, and the
 * fragment reports back through onLoadStarted and onDataLoaded. onDataLoaded copies the rows into
 * reportItems, which the export reads, so exporting before any data arrives only shows the no-data
 * toast.
 */
package com.rallalin.ireappro.report;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;
import app.ui.AppUtils;

import app.report.adapter.SalesByProductByTeamAdapter;

public class ReportSalesByProductByTeamResult extends ListActivity implements
        TeamSalesByProductReportFragment.TeamSalesByProductReportCallback {

    /**
     * Both onCreate and onStart look the loader up by this tag, so they must agree or onCreate
     * adds a loader that onStart cannot find.
     */
    private String loaderFragmentTag = "loader_fragment";
    private ProgressDialog progressDialog;

    /**
     * Holds the last loaded rows for the CSV export and is refilled on every result rather than
     * appended to.
     */
    private List<ReportSalesByProductByTeamDTO> reportItems = new ArrayList<ReportSalesByProductByTeamDTO>();

    private TextView periodView, teamView;

    /**
     * Both dates stay at the moment of creation unless the intent carries both "from" and "to".
     */
    private Date fromDate = new Date();
    private Date toDate = new Date();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Stays 0 when the intent has no "team_id"; the intent uses -1 for all users.
     */
    private long teamId;
    private User selectedTeam;

    /**
     * Never read here beyond being passed unchanged to the loader.
     */
    private int teamCount;

    private AppDatabase dataAccess;
    private iReapApplication application;

    private void initViews() {
        periodView = (TextView) findViewById(R.id.period);
        teamView = (TextView) findViewById(R.id.team);
    }

    @Override
    public void onDataLoaded(List<ReportSalesByProductByTeamDTO> datas) {
        // The dialog is dismissed before the list changes, so an empty result also ends the
        // spinner.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // A null or empty result clears the export buffer too, so the email action cannot send
        // rows from an earlier load.
        if (datas == null || datas.isEmpty()) {
            reportItems.clear();
            setListAdapter(null);
        } else {
            reportItems.clear();
            reportItems.addAll(datas);

            // Any negative id, including the -1 all-users case, builds the adapter with true, and
            // a specific team builds it with false.
            if (teamId < 0L) {
                setListAdapter(new SalesByProductByTeamAdapter(datas,
                        application, this, true));
            } else {
                setListAdapter(new SalesByProductByTeamAdapter(datas,
                        application, this, false));
            }
        }

    }

    @Override
    public void onLoadStarted() {
        // The isShowing check prevents a second show when both this callback and onStart try to
        // open the dialog.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window is not left attached to a
        // destroyed activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public void createProgressDialog() {
        // Created once here, before onStart can show it; setCancelable(false) keeps the user from
        // dismissing it while the load runs.
        progressDialog = new ProgressDialog(ReportSalesByProductByTeamResult.this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.msg_progress_waiting));
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_sales_by_product_by_team_result);

        initViews();
        createProgressDialog();
        // dataAccess and application must be set here because onStart passes both to the loader.
        dataAccess = AppDatabase.getInstance(this);
        application = (iReapApplication) getApplication();

        TeamSalesByProductReportFragment dataLoader = (TeamSalesByProductReportFragment) getFragmentManager()
                .findFragmentByTag(loaderFragmentTag);

        // Adding only when the lookup fails keeps a single loader per activity.
        if (dataLoader == null) {
            dataLoader = new TeamSalesByProductReportFragment();
            getFragmentManager().beginTransaction()
                    .add(dataLoader, loaderFragmentTag).commit();
        }

        getListView().setItemsCanFocus(false);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("from") && bundle.containsKey("to")) {
                // Both values are read as Serializable objects and cast to Date, and the period
                // label is set only when both keys are present.
                fromDate = (Date) bundle.get("from");
                toDate = (Date) bundle.get("to");
                periodView.setText(String.format("%s - %s",
                        dateFormat.format(fromDate), dateFormat.format(toDate)));
            }

            if (bundle.containsKey("num_of_team")) {
                teamCount = bundle.getInt("num_of_team");
            }

            if (bundle.containsKey("team_id")) {
                teamId = bundle.getLong("team_id");
                // For any other id the user is looked up, and if none is found the team label
                // keeps its layout text.
                if (teamId == -1) {
                    teamView.setText(getResources().getString(R.string.report_sales_by_product_by_team_text_alluser));
                } else {
                    selectedTeam = dataAccess.userDao.getUserById(teamId, false);
                    if (selectedTeam != null) {
                        teamView.setText(selectedTeam.getFullName());
                    }
                }
            }else{
                // Without a "team_id" key, teamId keeps its default of 0 and the label shows the
                // empty-user text.
                teamView.setText(getResources().getString(R.string.text_empty_user));
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_sales_by_product_by_team_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_report_email:

                // A fixed name in the external cache, so each export overwrites the previous file.
                java.io.File dataFile = new java.io.File(getExternalCacheDir(),
                        "sales_by_product_by_team_report.csv");

                if (reportItems != null && !reportItems.isEmpty()) {

                    PrintWriter pw = null;
                    FileOutputStream fos = null;

                    try {

                        dataFile.getAbsolutePath();
                        // Made readable by all users, not just the owner.
                        dataFile.setReadable(true, false);

                        fos = new FileOutputStream(dataFile);
                        pw = new PrintWriter(fos);

                        // The header's column order must match the field order written for each
                        // row below.
                        pw.write("ItemCode,ItemDescription,Team,Transaction,Qty,TotalGross,TotalNet,TotalTax,TotalAmount,TotalCost,TotalProfit\n");

                        for (ReportSalesByProductByTeamDTO dto : reportItems) {

                            // A row with no team is written with the same empty-user text the
                            // screen uses.
                            String teamName = dto.getTeam() == null ? getResources().getString(R.string.text_empty_user) : dto.getTeam().getFullName();

                            // Only the text fields pass through csvField; the numeric totals are
                            // appended as raw values.
                            pw.write(AppUtils.csvField(dto.getArticle().getItemCode()) + ","
                                            + AppUtils.csvField(dto.getArticle().getDescription()) + "," + AppUtils.csvField(teamName) + ","
                                            + dto.getTotalSalesTeam() + ","
                                            + dto.getTotalQtyTeam() + "," + dto.getTotalGross() + "," + dto.getTotalNet() + "," + dto.getTotalTax() + ","
                                            + dto.getTotalAmount() + "," + dto.getTotalCost() + "," + dto.getTotalProfit()
                                            + "\n");
                        }

                        pw.flush();

                    } catch (Exception e) {
                        Toast.makeText(
                                this,
                                "Failed preparing sales by product by team report "
                                        + e.getLocalizedMessage(),
                                Toast.LENGTH_LONG).show();
                        // On a write failure the method returns here, so the sending block below
                        // is skipped.
                        Log.e("agal", String.valueOf(e));
                        // the report could not be written, so nothing is sent
                        return super.onOptionsItemSelected(item);
                    } finally {
                        // Each close is wrapped separately so a failure closing the writer still
                        // lets the stream close; fos also covers the case where the writer was
                        // never created.
                        if (pw != null) {
                            try {
                                pw.close();
                            } catch (Exception e) {
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                    try {

                        // getUriForFile throws if no FileProvider is registered under this
                        // authority, and that lands in the catch below with the no-email-app
                        // message.
                        Uri uri = FileProvider.getUriForFile(ReportSalesByProductByTeamResult.this,
                                getApplicationContext().getPackageName() + ".provider", dataFile);

                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.setType("text/plain");
                        email.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[]{""});
                        email.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                "Sales By Product By Team Summary Report"
                                        + " ("
                                        + application.getDateFormat()
                                        .format(fromDate)
                                        + " - "
                                        + application.getDateFormat()
                                        .format(toDate) + ")");
                        email.putExtra(Intent.EXTRA_STREAM, uri);
                        email.putExtra(Intent.EXTRA_TEXT, "");
                        // The read grant lets the receiving app open the content URI attached as
                        // the stream.
                        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ReportSalesByProductByTeamResult.this.startActivityForResult(
                                Intent.createChooser(email, "Sending report"), 103);
                    } catch (Exception e) {
                        // Any exception in this block, not only a missing email app, ends here
                        // with this message.
                        Toast.makeText(this, "Cannot send report, no email apps installed",
                                Toast.LENGTH_LONG).show();
                        Log.e(this.getClass().getName(), e.getLocalizedMessage());
                    }
                } else {
                    Toast.makeText(
                            this,
                            getResources().getString(
                                    R.string.text_nodata),
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
        // Both menu branches fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        TeamSalesByProductReportFragment dataLoader = (TeamSalesByProductReportFragment) getFragmentManager()
                .findFragmentByTag(loaderFragmentTag);

        // loadReport runs on every start, including returning from the email chooser, so the
        // report reloads each time with the range and team read in onCreate.
        if (dataLoader != null)
            dataLoader.loadReport(dataAccess, application, fromDate, toDate,
                    teamId, teamCount);

        // After recreation the loader may still be running without calling onLoadStarted again, so
        // the dialog is reopened from its isLoading state.
        if (progressDialog != null && !progressDialog.isShowing() && dataLoader != null && dataLoader.isLoading()) {
            progressDialog.show();
        }
    }

}
