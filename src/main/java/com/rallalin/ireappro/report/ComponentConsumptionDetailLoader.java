/*
 * Runs one sales query for a component's consumption details on a background thread and passes the
 * list to the attached activity. The fragment retains its instance, so a task started before a
 * configuration change keeps running and delivers to whichever activity is attached when it
 * finishes. state prevents overlapping loads: load starts a task only when ready, and
 * onPostExecute sets it ready again.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.model.ReportComponentConsumptionDetail;

import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;

/**
 * Loads consumption details for one component over a date range, and reports to the attached
 * activity through ComponentConsumptionDetailCallback.
 */
public class ComponentConsumptionDetailLoader extends Fragment{

    public interface ComponentConsumptionDetailCallback {
        void onLoading();

        void onConsumptionDetailsLoaded(List<ReportComponentConsumptionDetail> data);
    }

    public final int STATE_LOADING = 0;
    public final int STATE_READY = 1;

    private LoadConsumptionDetailTask loadTask;

    private ComponentConsumptionDetailCallback listener;

    private iReapApplication app;
    private AppDatabase dataManager;

    private int state = STATE_READY;

    private int componentId;
    private Date fromDate = new Date();
    private Date toDate = new Date();

    public ComponentConsumptionDetailLoader() {

    }

    /**
     * The date range and component id are stored before the state check, so they change even when
     * a load is in progress and false is returned.
     */
    public boolean load(AppDatabase dataManager, iReapApplication app, Date fromDate, Date toDate, int componentId) {
        this.dataManager = dataManager;
        this.app = app;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.componentId = componentId;

        if (state == STATE_READY) {
            loadTask = new LoadConsumptionDetailTask();
            loadTask.execute();
            // Marks loading after execute, which has already called onPreExecute, and with it
            // onLoading, on this thread.
            state = STATE_LOADING;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement ComponentConsumptionDetailCallback; otherwise this cast throws
        // ClassCastException.
        listener = (ComponentConsumptionDetailCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Defaults used until load supplies its own database and application.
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

    private class LoadConsumptionDetailTask extends AsyncTask<String, ProgressMessage, List<ReportComponentConsumptionDetail>> {
        @Override
        protected void onPreExecute() {
            if (listener != null) listener.onLoading();
        }

        @Override
        protected List<ReportComponentConsumptionDetail> doInBackground(String... params) {
            // Runs off the main thread and reads the range and component id as they are when the
            // work starts.
            return dataManager.salesDao.getComponentConsumptionDetails(fromDate, toDate, componentId);
        }

        @Override
        protected void onPostExecute(List<ReportComponentConsumptionDetail> result) {
            // Skips delivery when no activity is attached; state is still reset so a later load
            // can start.
            if (listener != null)
                listener.onConsumptionDetailsLoaded(result);
            state = STATE_READY;
        }
    }
}
