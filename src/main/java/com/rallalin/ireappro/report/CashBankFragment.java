/*
 * Loads a cash and bank report off the main thread: the expense lines dated within a range,
 * filtered, plus the account balance at the start of the range. The fragment retains itself across
 * activity recreation and allows one task at a time through state. It rebinds the Listener in
 * onAttach and drops it in onDetach. load stores the range and account before starting the task,
 * and onPostExecute hands the built ReportCashBank to whichever activity is attached.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ExpenseLineTransaction;
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.model.ReportCashBank;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;

public class CashBankFragment extends Fragment {

    public interface Listener {
        void onLoading();

        void onCashBankLoaded(ReportCashBank reportCashBank);
    }

    public final int STATE_LOADING = 0;
    public final int STATE_READY = 1;
    private AppDatabase dataManager;
    private iReapApplication app;
    private List<ExpenseLineTransaction> transactions = new ArrayList<>();
    private Listener listener;
    private LoadCashBankTask loadTask;
    private int state = STATE_READY;
    private Date fromDate = new Date();
    private Date toDate = new Date();
    private int accountId;

    public CashBankFragment() {
    }

    /**
     * Parameters are replaced even when a load is running and false is returned. An accountId of 0
     * means no account filter.
     */
    public boolean load(AppDatabase dataManager, iReapApplication app, Date fromDate, Date toDate, int accountId) {
        this.dataManager = dataManager;
        this.app = app;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.accountId = accountId;
        if (state == STATE_READY) {
            loadTask = new LoadCashBankTask();
            loadTask.execute();
            state = STATE_LOADING;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (Listener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        this.dataManager = AppDatabase.getInstance(getActivity());
        this.app = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public boolean isLoading() {
        return state != STATE_READY;
    }

    private class LoadCashBankTask extends AsyncTask<String, ProgressMessage, ReportCashBank> {
        @Override
        protected void onPreExecute() {
            if (listener != null) listener.onLoading();
        }

        @Override
        protected ReportCashBank doInBackground(String... params) {
            List<ExpenseLineTransaction> mapTransaction = new ArrayList<>();
            // The query result is also stored in transactions, replacing whatever an earlier load
            // left there.
            transactions = dataManager.expenseTransactionDao.getLineTransactionsBetween(fromDate, toDate);
            // With an account selected, a line is considered only when the first line of its
            // header is posted to that account. All lines of a matching document therefore go on
            // to the next test together.
            if (accountId != 0) {
                for (ExpenseLineTransaction expenseLineTransaction : transactions) {
                    if (expenseLineTransaction.getHeader().getLines().get(0).getAcct().getId() == accountId) {
                        if (expenseLineTransaction.getHeader().getType().equals("EX") && expenseLineTransaction.getLineNo() == 1) {
                            if (expenseLineTransaction.getAcct().getType().equalsIgnoreCase("C") &&
                                    !expenseLineTransaction.getHeader().getNotes().trim().equalsIgnoreCase("") &&
                                    expenseLineTransaction.getCredit() == 0) {
                                mapTransaction.add(expenseLineTransaction);
                            }
                        } else {
                            mapTransaction.add(expenseLineTransaction);
                        }
                    }
                }
            } else {
                // The same rule as above, applied to every line in the range.
                for (ExpenseLineTransaction expenseLineTransaction : transactions) {
                    if (expenseLineTransaction.getHeader().getType().equals("EX") && expenseLineTransaction.getLineNo() == 1) {
                        if (expenseLineTransaction.getAcct().getType().equalsIgnoreCase("C") &&
                                !expenseLineTransaction.getHeader().getNotes().trim().equalsIgnoreCase("") &&
                                expenseLineTransaction.getCredit() == 0) {
                            mapTransaction.add(expenseLineTransaction);
                        }
                    } else {
                        mapTransaction.add(expenseLineTransaction);
                    }
                }
            }

            // The balance is fetched with fromDate and the same accountId, 0 included when no
            // account is selected.
            double beginningBalance = dataManager.expenseTransactionDao.getAccountBalance(fromDate, accountId);

            ReportCashBank report = new ReportCashBank();
            report.setBeginning(beginningBalance);
            report.setLine(mapTransaction);

            return report;
        }

        @Override
        protected void onPostExecute(ReportCashBank result) {
            // A detached activity misses the report, but state is reset either way.
            if (listener != null)
                listener.onCashBankLoaded(result);
            state = STATE_READY;
        }
    }
}
