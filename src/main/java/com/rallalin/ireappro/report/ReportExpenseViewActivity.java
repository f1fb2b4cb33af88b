/*
 * Lists expense lines for a period, category and cash/bank account chosen elsewhere, and shows the
 * sum of their debits. onCreate reads those filters from the intent extras and makes sure a
 * view-less LoaderFragment2 exists under loaderFragmentTag. onStart asks that fragment to load
 * transactions with the stored filters each time the activity starts. Results come back through
 * the LoaderListener callbacks: onLoadStarted shows the shared non-cancelable progress dialog, and
 * onDataLoaded hides it, fills the list and recomputes totalDebit.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ExpenseLineTransaction;

import app.report.adapter.ExpenseLineAdapter;
import app.ui.AppDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportExpenseViewActivity extends ListActivity implements LoaderFragment2.LoaderListener {

    private String                    loaderFragmentTag = "loader_fragment";
    private Date fromDate = new Date();
    private Date toDate = new Date();
    private int cashBankId = 0;
    private int categoryId = 0;
    private String cashBankName = "";
    private AppDatabase dataManager;
    private TextView cashBankText;
    private TextView periodText;
    private TextView totalText;
    /**
     * Sum of getDebit over the last loaded list; it stays 0 until the first result arrives, so
     * onStart shows a zero total before then.
     */
    private double totalDebit;
    private iReapApplication app;
    private ProgressDialog progressDialog;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    private void initViews() {
        cashBankText = (TextView) findViewById(R.id.cash_bank);
        periodText = (TextView) findViewById(R.id.period);
        totalText = (TextView) findViewById(R.id.total);
    }

    @Override
    public void onDataLoaded(List<ExpenseLineTransaction> trans) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Reset before summing so a reload does not add onto the previous total; for debits 10.5
        // and 4.5 the total becomes 15.0.
        totalDebit = 0D;

        if (trans != null && !trans.isEmpty()) {

            for (ExpenseLineTransaction t : trans) {
                totalDebit += t.getDebit();
            }

            setListAdapter(new ExpenseLineAdapter(trans, app, this));

        } else {
            setListAdapter(null);
        }

        totalText.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(totalDebit)));

    }

    @Override
    public void onLoadStarted() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.msg_progress_waiting));
        // Not cancelable, so only onDataLoaded or onDestroy take it down.
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destruction so the dialog is not left attached to a finished activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_expense_view);

        initViews();
        createProgressDialog();

        dataManager = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        LoaderFragment2 loaderFragment = (LoaderFragment2) getFragmentManager().findFragmentByTag(loaderFragmentTag);
        // On recreation the fragment manager already holds the earlier fragment under this tag, so
        // a new one is added only the first time.
        if (loaderFragment == null) {
            loaderFragment = new LoaderFragment2();
            getFragmentManager().beginTransaction().add(loaderFragment, loaderFragmentTag).commit();
        }

        getListView().setItemsCanFocus(false);

        Bundle b = getIntent().getExtras();

        if (b != null) {

            // The period is read only when both dates are present; otherwise fromDate and toDate
            // keep their construction-time value of now and the period text stays as laid out.
            if (b.containsKey("from") && b.containsKey("to")) {
                fromDate = (Date) b.get("from");
                toDate = (Date) b.get("to");
                periodText.setText(String.format("%s - %s", dateFormat.format(fromDate), dateFormat.format(toDate)));
            }
            if (b.containsKey("category_id")) {
                categoryId = b.getInt("category_id");
            }
            // The account name is read together with the id; without an id the filter stays 0 and
            // the label shows the all-cash/bank text.
            if (b.containsKey("cashbank_id")) {
                cashBankId = b.getInt("cashbank_id");
                cashBankName = b.getString("cashbank");
                cashBankText.setText(cashBankName);
            } else {
                // All Cash Bank
                cashBankText.setText(getResources().getString(R.string.report_text_filter_allcashbank));
            }

        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        LoaderFragment2 loaderFragment = (LoaderFragment2) getFragmentManager().findFragmentByTag(loaderFragmentTag);

        if (loaderFragment != null) {
            // Runs on every start, including a return from another screen, with whatever filters
            // onCreate stored.
            loaderFragment.loadTransactions(dataManager, app, fromDate, toDate, categoryId, cashBankId);
        }

        // Reopens the spinner when the fragment reports a load still in progress, since each newly
        // created dialog starts hidden.
        if (progressDialog != null && !progressDialog.isShowing() && loaderFragment != null && loaderFragment.isLoading()) {
            progressDialog.show();
        }

        totalText.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(totalDebit)));

    }

}
