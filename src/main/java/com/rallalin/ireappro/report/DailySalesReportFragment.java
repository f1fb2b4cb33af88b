/*
 * Runs a daily sales summary query for a date range on a background AsyncTask and passes the list
 * to the host activity through DailySalesReportCallback. Only one load runs at a time:
 * loadDailySales moves state to loading, and onPostExecute moves it back to ready after delivering
 * the result. setRetainInstance(true) keeps the fragment and its running task across activity
 * recreation, while onAttach and onDetach swap the callback so results reach the current activity
 * or are dropped while none is attached.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DailySalesSummary;
import com.rallalin.ireappro.model.ProgressMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;

public class DailySalesReportFragment extends Fragment {

    private AppDatabase dataManager;
    private iReapApplication app;
    private DailySalesReportFragment.DailySalesReportCallback callback;

    public final int stateLoading = 0;
    public final int stateReady = 1;
    /**
     * Starts ready so the first loadDailySales call can start a task.
     */
    private int state = stateReady;

    private DailySalesReportFragment.LoadDailySalesTask loadTask;

    private Date startDate = new Date();
    private Date endDate = new Date();
    private List<DailySalesSummary> summaries = new ArrayList<>();

    /**
     * Returns true if a new task was started and false if one is still running. The arguments are
     * stored in either case, and the background query reads the dates from these fields when it
     * runs.
     */
    public boolean loadDailySales(AppDatabase dataManager, iReapApplication app, Date startDate, Date endDate)
    {
        this.dataManager = dataManager;
        this.app = app;
        this.startDate = startDate;
        this.endDate = endDate;
        if (state == stateReady) {
            loadTask = new DailySalesReportFragment.LoadDailySalesTask();
            loadTask.execute();
            // Set after execute, but onPostExecute is posted to the main thread, so it cannot run
            // before this line.
            state = stateLoading;
            return true;
        }
        else
            return false;
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity must implement DailySalesReportCallback, or this cast throws
        // ClassCastException.
        callback = (DailySalesReportFragment.DailySalesReportCallback)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceSate)
    {
        super.onCreate(savedInstanceSate);
        this.setRetainInstance(true);
        // These defaults are replaced by whatever the caller passes to loadDailySales.
        dataManager = AppDatabase.getInstance(getActivity());
        app = (iReapApplication) getActivity().getApplication();
    }

    public void onDetach()
    {
        super.onDetach();
        // While detached, finished results are discarded, but onPostExecute still resets the
        // state.
        callback = null;
    }



    /**
     * Asynchronously loads the daily sales summaries
     */
    private class LoadDailySalesTask extends AsyncTask<String, ProgressMessage, List<DailySalesSummary>> {

        @Override
        protected void onPreExecute() {
            if (callback != null) callback.onLoadStarted();
        }

        @Override
        protected List<DailySalesSummary> doInBackground(String... messages) {
            return dataManager.salesDao.getDailySummaries(startDate, endDate);
        }

        @Override
        protected void onPostExecute(List<DailySalesSummary> result) {
            if (callback != null) callback.onDataLoaded(result);
            // Reset after the callback, so isLoading is still true inside onDataLoaded, and a
            // loadDailySales call made there returns false.
            state = stateReady;
        }
    }

    public interface DailySalesReportCallback {

        void onLoadStarted();

        void onDataLoaded(List<DailySalesSummary> report);
    }

    public boolean isLoading()
    {
        // True from a successful loadDailySales call until onPostExecute finishes.
        return (state != stateReady);
    }
}
