/*
 * Loads a team sales-by-product report for a date range, user id and report type on a background
 * AsyncTask and hands the rows to the host activity through TeamSalesByProductReportCallback.
 * loadReport stores the parameters and starts a task only when the state is ready, and
 * onPostExecute returns the state to ready after delivering the result. The fragment is retained
 * across activity recreation so the task survives, and onAttach and onDetach keep the callback on
 * the current host or null.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;
import com.rallalin.ireappro.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;

public class TeamSalesByProductReportFragment extends Fragment {

    private AppDatabase dataManager;
    private iReapApplication app;
    private TeamSalesByProductReportCallback callback;

    public final int stateLoading = 0;
    public final int stateReady = 1;
    private int state = stateReady;

    private LoadTeamSalesByProductTask loadTask;

    private Date startDate = new Date();
    private Date endDate = new Date();
    /**
     * Chooses how the user argument for getSalesByTeam is built; see doInBackground.
     */
    private long userId;
    /**
     * Forwarded to getSalesByTeam without being checked.
     */
    private int reportType;
    private List<ReportSalesByProductByTeamDTO> reports = new ArrayList<>();

    /**
     * Returns false when a task is still running, but the stored parameters are overwritten either
     * way, and the background query reads them from these fields.
     */
    public boolean loadReport(AppDatabase dataManager, iReapApplication app, Date startDate, Date endDate, long userId, int reportType)
    {
        this.dataManager = dataManager;
        this.app = app;
        this.startDate = startDate;
        this.endDate = endDate;
        this.userId = userId;
        this.reportType = reportType;
        if (state == stateReady) {
            loadTask = new LoadTeamSalesByProductTask();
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
        // The host activity must implement TeamSalesByProductReportCallback, or this cast throws
        // ClassCastException.
        callback = (TeamSalesByProductReportCallback)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceSate)
    {
        super.onCreate(savedInstanceSate);
        this.setRetainInstance(true);
        dataManager = AppDatabase.getInstance(getActivity());
        app = (iReapApplication) getActivity().getApplication();
    }

    public void onDetach()
    {
        super.onDetach();
        // Results that arrive while detached are discarded; the state is still reset.
        callback = null;
    }



    /**
     * Asynchronously loads the sales by product by team report
     */
    private class LoadTeamSalesByProductTask extends AsyncTask<String, ProgressMessage, List<ReportSalesByProductByTeamDTO>> {

        @Override
        protected void onPreExecute() {
            if (callback != null) callback.onLoadStarted();
        }

        @Override
        protected List<ReportSalesByProductByTeamDTO> doInBackground(String... messages) {
            List<ReportSalesByProductByTeamDTO> result = new ArrayList<>();
            // Three cases: -1 passes a null user, 0 passes a new User with id 0 without a database
            // lookup, and any other id is looked up through userDao.
            if (userId == -1)
                result = dataManager.salesDao.getSalesByTeam(startDate, endDate, null, reportType);
            else if (userId == 0)
            {
                // Built in memory so the DAO receives a User carrying id 0; nothing else on it is
                // set here.
                User user = new User();
                user.setId(userId);
                result = dataManager.salesDao.getSalesByTeam(startDate, endDate, user, reportType);
            }
            else
            {
                // Whatever getUserById returns, including a missing user, is passed straight to
                // getSalesByTeam.
                User user = dataManager.userDao.getUserById(userId, false);
                result = dataManager.salesDao.getSalesByTeam(startDate, endDate, user, reportType);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<ReportSalesByProductByTeamDTO> result) {
            if (callback != null) callback.onDataLoaded(result);
            // Reset after the callback, so isLoading is still true inside onDataLoaded.
            state = stateReady;
        }
    }

    public interface TeamSalesByProductReportCallback {

        void onLoadStarted();

        void onDataLoaded(List<ReportSalesByProductByTeamDTO> report);
    }

    public boolean isLoading()
    {
        return (state != stateReady);
    }
}
