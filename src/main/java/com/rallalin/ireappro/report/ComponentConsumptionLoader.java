/*
 * Loads a component consumption summary for a date range from sales data on a background thread
 * and delivers the single result object to the attached activity. The retained instance keeps the
 * task and state across activity recreation, while onAttach and onDetach swap the callback. load
 * begins a task only when state is ready, and onPostExecute restores ready after delivering.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.model.ReportComponentConsumption;

import java.util.Date;

import app.ui.AppDatabase;

/**
 * Loads the component consumption summary for a date range, and reports to the attached activity
 * through ComponentConsumptionCallback.
 */
public class ComponentConsumptionLoader extends Fragment {

    public interface ComponentConsumptionCallback {
        void onLoading();

        void onConsumptionLoaded(ReportComponentConsumption data);
    }

    public final int STATE_LOADING = 0;
    public final int STATE_READY = 1;

    private LoadComponentConsumptionTask loadTask;

    private ComponentConsumptionCallback listener;

    private AppDatabase dataManager;
    private iReapApplication app;

    private int state = STATE_READY;

    private Date fromDate = new Date();
    private Date toDate = new Date();

    public ComponentConsumptionLoader() {

    }

    /**
     * The range is overwritten even when this returns false because a load is already running.
     */
    public boolean load(AppDatabase dataManager, iReapApplication app, Date fromDate, Date toDate) {
        this.dataManager = dataManager;
        this.app = app;
        this.fromDate = fromDate;
        this.toDate = toDate;
        if (state == STATE_READY) {
            loadTask = new LoadComponentConsumptionTask();
            loadTask.execute();
            // Set after execute so that isLoading reports true until onPostExecute runs.
            state = STATE_LOADING;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement ComponentConsumptionCallback; otherwise this cast throws
        // ClassCastException.
        listener = (ComponentConsumptionCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // The retained fragment gets these once; load replaces them with the caller's values.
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

    private class LoadComponentConsumptionTask extends AsyncTask<String, ProgressMessage, ReportComponentConsumption > {
        @Override
        protected void onPreExecute() {
            if (listener != null) listener.onLoading();
        }

        @Override
        protected ReportComponentConsumption doInBackground(String... params) {
            // Reads fromDate and toDate on the background thread when the task runs.
            return dataManager.salesDao.getComponentConsumption(fromDate, toDate);
        }

        @Override
        protected void onPostExecute(ReportComponentConsumption result) {
            // When no activity is attached the result is lost, but state returns to ready.
            if (listener != null)
                listener.onConsumptionLoaded(result);
            state = STATE_READY;
        }
    }
}
