/*
 * Loads expense line transactions for a date range and location on a background AsyncTask,
 * optionally keeps only those for one account, and passes the list to the host activity through
 * LoaderListener. loadTransactions stores the filter values and starts a task only when none is
 * running; the state field goes to loading and returns to ready in onPostExecute. The fragment is
 * retained across activity recreation, so a running task outlives the activity, and onAttach and
 * onDetach keep the callback pointing at the current host or null.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ExpenseLineTransaction;
import com.rallalin.ireappro.model.ProgressMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;

public class LoaderFragment2 extends Fragment {

    private AppDatabase dataManager;
    private iReapApplication app;
    private LoaderListener callback;

    public final int stateLoading = 0;
    public final int stateReady = 1;
    /**
     * Starts ready so the first loadTransactions call can start a task.
     */
    private int state = stateReady;

    private LoadTransactionsTask loadTask;

    private Date startDate = new Date();
    private Date endDate = new Date();
    private int locationId;
    private int accountId;
    private List<ExpenseLineTransaction> transactions = new ArrayList<>();

    /**
     * Returns false without starting a task when one is still running, yet still overwrites the
     * stored dates and ids that a running task reads.
     */
    public boolean loadTransactions(AppDatabase dataManager, iReapApplication app, Date startDate, Date endDate, int locationId, int accountId)
    {
        this.dataManager = dataManager;
        this.app = app;
        this.startDate = startDate;
        this.endDate = endDate;
        this.locationId = locationId;
        this.accountId = accountId;
        if (state == stateReady) {
            loadTask = new LoaderFragment2.LoadTransactionsTask();
            loadTask.execute();
            state = stateLoading;
            return true;
        }
        else
            return false;
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity must implement LoaderListener, or this cast throws
        // ClassCastException.
        callback = (LoaderListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceSate)
    {
        super.onCreate(savedInstanceSate);
        this.setRetainInstance(true);
        // Replaced by the AppDatabase passed to loadTransactions.
        dataManager = AppDatabase.getInstance(getActivity());
        app = (iReapApplication) getActivity().getApplication();
    }

    public void onDetach()
    {
        super.onDetach();
        // A task that finishes while detached drops its result but still resets the state.
        callback = null;
    }



    /**
     * Asynchronously loads the report transactions
     */
    private class LoadTransactionsTask extends AsyncTask<String, ProgressMessage, List<ExpenseLineTransaction>> {

        @Override
        protected void onPreExecute() {
            if (callback != null) callback.onLoadStarted();
        }

        @Override
        protected List<ExpenseLineTransaction> doInBackground(String... messages) {
            List<ExpenseLineTransaction> filteredTransactions = new ArrayList<>();
            // Runs on the worker thread and replaces the shared transactions field with the
            // unfiltered query result.
            transactions = dataManager.expenseTransactionDao.getExpenseLinesBetween(startDate, endDate, locationId);

            // An accountId of 0 means no account filter. For example, with accountId 7, only
            // transactions whose header's first line has account id 7 are kept.
            if (accountId != 0)
            {
                for (ExpenseLineTransaction trans : transactions)
                {
                    // Only the first line of each transaction's header is checked; accounts on
                    // later lines are ignored.
                    if (trans.getHeader().getLines().get(0).getAcct().getId() == accountId)
                        filteredTransactions.add(trans);
                }
            }
            else
            {
                filteredTransactions.addAll(transactions);
            }
            // The returned list is a new list, separate from the transactions field.
            return filteredTransactions;
        }

        @Override
        protected void onPostExecute(List<ExpenseLineTransaction> result) {
            if (callback != null) callback.onDataLoaded(result);
            // Cleared after the callback, so isLoading still returns true inside onDataLoaded.
            state = stateReady;
        }
    }

    public interface LoaderListener {

        void onLoadStarted();
        void onDataLoaded(List<ExpenseLineTransaction> report);
    }

    public boolean isLoading()
    {
        return (state != stateReady);
    }
}
