/*
 * Shows a cash/bank report for a date range and an optional account. onCreate reads the range and
 * account from the launching intent's extras and attaches a headless CashBankFragment under a
 * fixed tag. onStart asks that fragment to load with the stored fields, and the fragment reports
 * back through onLoading and onCashBankLoaded. The progress dialog is shown while the load runs
 * and dismissed when the result arrives. onCashBankLoaded rebuilds the running balance from the
 * beginning balance plus each line, then fills the list and both balance texts.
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
import com.rallalin.ireappro.model.ReportCashBank;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.report.adapter.ExpenseLineTransactionAdapter;
import app.ui.AppDatabase;

/**
 * Implements CashBankFragment.Listener so the loader fragment can call onLoading and
 * onCashBankLoaded on this activity.
 */
public class ReportCashBankViewActivity extends ListActivity implements CashBankFragment.Listener {
    private TextView beginningBalanceText;
    private TextView totalText;
    private TextView cashBankText;
    private TextView periodText;
    private AppDatabase dataStore;
    private iReapApplication application;
    private ProgressDialog progressDialog;
    private String loaderFragmentTag="loader_fragment";
    private Date fromDate=new Date();
    private Date toDate=new Date();
    /**
     * Stays 0 when the intent carries no cashbank_id, and is passed to the fragment as it stands.
     */
    private int cashBankId=0;
    private String cashBankName="";
    /**
     * Holds the last computed closing balance, which onStart shows again, so before the first
     * result it prints as zero.
     */
    private double runningBalance=0f;

    /**
     * Used only for the period label, so the displayed dates use slashes.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");


    private void initViews(){
        cashBankText=(TextView)findViewById(R.id.cash_bank);
        periodText=(TextView)findViewById(R.id.period);
        totalText=(TextView)findViewById(R.id.total);
        beginningBalanceText=(TextView)findViewById(R.id.beginning_balance);
    }

    @Override
    public void onCashBankLoaded(ReportCashBank cashBank) {
        if(this.progressDialog!=null){
            if(this.progressDialog.isShowing()){
                this.progressDialog.dismiss();
            }
        }
        // Starts from the beginning balance on every result, so a repeated load replaces the total
        // rather than adding to it.
        this.runningBalance=cashBank.getBeginning();
        if(cashBank.getLine()!=null && !cashBank.getLine().isEmpty()){
            for(ExpenseLineTransaction line:cashBank.getLine()){
                // For "EX" entries the notes prefix decides whether the amount is subtracted or added
                if(line.getHeader().getType().equals("EX")){
                    // Blank or whitespace-only notes count as money out.
                    if(line.getHeader().getNotes().trim().equalsIgnoreCase("")){
                        runningBalance-=Math.abs(line.getDebit());
                    }else{
                        // The match is case-insensitive on the first two characters, and notes
                        // starting with anything other than CI or EX leave the balance unchanged.
                        // Example: with a beginning of 100, an EX line with notes "ci..." and
                        // debit -20 gives 100 - 20 = 80, then a non-EX line with debit 30 gives
                        // 110.
                        if(line.getHeader().getNotes().regionMatches(true,0,"CI",0,2)){
                            runningBalance-=Math.abs(line.getDebit());
                        }else if(line.getHeader().getNotes().regionMatches(true,0,"EX",0,2)){
                            runningBalance+=Math.abs(line.getDebit());
                        }
                    }
                }else{
                    // Non-EX lines add the debit with its stored sign, unlike the EX branch, which
                    // uses the absolute value.
                    runningBalance+=line.getDebit();
                }
            }
            setListAdapter(new ExpenseLineTransactionAdapter(cashBank.getLine(),this.application,this));
        }else{
            // Clears any list left from an earlier load when there are no lines.
            setListAdapter(null);
        }
        // The beginning text shows the value from the report, while the total text shows the
        // balance after all lines.
        beginningBalanceText.setText(String.format("%s %s",this.application.getCurrencyCode(),this.application.getAmountFormat().format(cashBank.getBeginning())));
        totalText.setText(String.format("%s %s",this.application.getCurrencyCode(),this.application.getAmountFormat().format(runningBalance)));
    }

    @Override
    public void onLoading() {
        if(this.progressDialog!=null){
            if(!this.progressDialog.isShowing()){
                this.progressDialog.show();
            }
        }
    }

    /**
     * Not cancelable, so the user cannot dismiss it while the fragment is still loading; only
     * onCashBankLoaded and onDestroy close it.
     */
    public void createProgressDialog(){
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(this.getResources().getString(R.string.msg_progress_waiting));
        this.progressDialog.setCancelable(false);
    }
    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a showing dialog from outliving its window.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_cash_bank_view);
        initViews();
        createProgressDialog();
        this.dataStore = AppDatabase.getInstance(this);
        this.application = (iReapApplication)this.getApplication();
        // Reuses a fragment already registered under the tag, so recreating the activity does not
        // add a second loader.
        CashBankFragment fragment = (CashBankFragment)this.getFragmentManager().findFragmentByTag(this.loaderFragmentTag);
        if(fragment==null){
            fragment = new CashBankFragment();
            this.getFragmentManager().beginTransaction().add(fragment, this.loaderFragmentTag).commit();
        }
        this.getListView().setItemsCanFocus(false);
        Bundle bundle = this.getIntent().getExtras();
        if(bundle!=null){
            // The period is read only when both bounds are present; otherwise both dates keep the
            // time at which the activity was created.
            if(bundle.containsKey("from") && bundle.containsKey("to")){
                this.fromDate = (Date)bundle.get("from");
                this.toDate = (Date)bundle.get("to");
                this.periodText.setText(String.format("%s - %s",this.dateFormat.format(this.fromDate),this.dateFormat.format(this.toDate)));
            }
            if(bundle.containsKey("cashbank_id")){
                this.cashBankId = bundle.getInt("cashbank_id");
                this.cashBankName = bundle.getString("cashbank");
                cashBankText.setText(this.cashBankName);
            }else{
                cashBankText.setText(this.getResources().getString(R.string.report_text_filter_allcashbank));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        CashBankFragment fragment = (CashBankFragment)this.getFragmentManager().findFragmentByTag(this.loaderFragmentTag);
        if(fragment!=null){
            // A load is requested on every start, using the fields that onCreate set.
            fragment.load(this.dataStore,this.application,this.fromDate,this.toDate,this.cashBankId);
        }
        if(this.progressDialog!=null){
            if(!this.progressDialog.isShowing()){
                if(fragment!=null){
                    // The spinner is shown only if the fragment reports it is still loading, so a
                    // finished load does not leave the dialog open.
                    if(fragment.isLoading()){
                        this.progressDialog.show();
                    }
                }
            }
        }
        totalText.setText(String.format("%s %s",this.application.getCurrencyCode(),this.application.getAmountFormat().format(this.runningBalance)));
    }
}
