/*
 * Fetches a sales-by-product report for a date range and group id on a background AsyncTask and
 * passes the rows to the host activity through SalesByProductReportCallback. loadReport records
 * the parameters and starts a task only while the state is ready; onPostExecute delivers the list
 * and then sets the state back to ready. Because the fragment is retained across activity
 * recreation, the task keeps running, and the callback is set in onAttach and cleared in onDetach
 * so results go to whichever activity is attached.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;

public class SalesByProductReportFragment extends Fragment {

    private AppDatabase dataManager;
    private iReapApplication app;
    private SalesByProductReportCallback callback;

    public final int stateLoading = 0;
    public final int stateReady = 1;
    private int state = stateReady;

    private LoadSalesByProductTask loadTask;

    private Date startDate = new Date();
    private Date endDate = new Date();
    /**
     * Passed to getSalesByProductByTeam unchanged; a load without loadReport is not possible, so
     * this default is always overwritten first.
     */
    private int groupId = 0;
    private List<ReportSalesByProductByTeamDTO> reports = new ArrayList<>();

    /**
     * Returns true only when a new task was started. The parameters are stored even when it
     * returns false, and the background query reads them from these fields.
     */
    public boolean loadReport(AppDatabase dataManager, iReapApplication app, Date startDate, Date endDate, int groupId)
    {
        this.dataManager = dataManager;
        this.app = app;
        this.startDate = startDate;
        this.endDate = endDate;
        this.groupId = groupId;
        if (state == stateReady) {
            loadTask = new LoadSalesByProductTask();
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
        // Throws ClassCastException if the host does not implement SalesByProductReportCallback.
        callback = (SalesByProductReportCallback)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceSate)
    {
        super.onCreate(savedInstanceSate);
        this.setRetainInstance(true);
        // Replaced by the AppDatabase given to loadReport.
        dataManager = AppDatabase.getInstance(getActivity());
        app = (iReapApplication) getActivity().getApplication();
    }

    public void onDetach()
    {
        super.onDetach();
        // Results from a task finishing while detached are lost, though the state still returns to
        // ready.
        callback = null;
    }



    /**
     * Asynchronously loads the sales by product report
     */
    private class LoadSalesByProductTask extends AsyncTask<String, ProgressMessage, List<ReportSalesByProductByTeamDTO>> {

        @Override
        protected void onPreExecute() {
            if (callback != null) callback.onLoadStarted();
        }

        @Override
        protected List<ReportSalesByProductByTeamDTO> doInBackground(String... messages) {
            List<ReportSalesByProductByTeamDTO> result = new ArrayList<>();
            // Replaces the empty list created above, so the callback receives whatever the DAO
            // returns.
            result = dataManager.salesDao.getSalesByProductByTeam(startDate, endDate, groupId);
            return result;
        }

        @Override
        protected void onPostExecute(List<ReportSalesByProductByTeamDTO> result) {
            if (callback != null) callback.onDataLoaded(result);
            // Reset after delivery, so isLoading is still true during onDataLoaded.
            state = stateReady;
        }
    }

    public interface SalesByProductReportCallback {

        void onLoadStarted();

        void onDataLoaded(List<ReportSalesByProductByTeamDTO> report);
    }

    public boolean isLoading()
    {
        return (state != stateReady);
    }
}
