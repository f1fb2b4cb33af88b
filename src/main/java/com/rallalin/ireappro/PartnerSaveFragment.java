/*
 * Saves a list of partners to the app database on a background AsyncTask and reports start,
 * progress, cancellation and the final counts to the hosting activity through PartnerSaveListener.
 * The fragment is retained across activity recreation. Its listener is bound in onAttach and
 * cleared in onDetach, and taskState lets only one save run at a time, from startSave until
 * onPostExecute or onCancelled.
 */
package com.rallalin.ireappro;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.ProgressMessage;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppDatabase;

public class PartnerSaveFragment extends Fragment {

    private iReapApplication app;
    private AppDatabase dataManager;

    public final int STATE_BUSY = 0;
    public final int STATE_IDLE = 1;

    private PartnerSaveListener listener;
    private PartnerSaveTask saveTask;
    private int taskState = STATE_IDLE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retention keeps saveTask, its counters and taskState alive while the activity is
        // recreated.
        setRetainInstance(true);
        dataManager = AppDatabase.getInstance(getActivity());
        app = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host activity does not implement
        // PartnerSaveListener.
        listener = (PartnerSaveListener) activity;
    }

    public void cancelSave() {
        if (saveTask != null) {
            // Cancellation takes effect only at the isCancelled check after the current partner.
            // onCancelled then runs instead of onPostExecute.
            saveTask.cancel(true);
        }
    }

    /**
     * Returns false without queuing when a save is running. The list is iterated on the background
     * thread while the task runs.
     */
    public boolean startSave(List<Partner> partners) {
        if (taskState == STATE_IDLE) {
            saveTask = new PartnerSaveTask();
            saveTask.execute(partners);
            taskState = STATE_BUSY;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Callbacks that arrive while detached are skipped, but the task keeps running.
        listener = null;
    }

    private class PartnerSaveTask extends AsyncTask<List<Partner>, ProgressMessage, Boolean> {

        private List<String> messages = new ArrayList<String>();

        /**
         * In this task only saved and failed are incremented. updated keeps its initial 0 when it
         * is passed to onSaveFinished.
         */
        int processed = 0;
        int saved = 0;
        int updated = 0;
        int failed = 0;

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onSaveStarted();
            }
        }

        @Override
        protected Boolean doInBackground(List<Partner>... params) {

            List<Partner> partners = params[0];
            boolean error = false;
            int max = partners.size();

            for (Partner partner : partners) {
                processed++;

                // Each partner that saves without throwing counts as saved, whether it was new or
                // already stored. A Throwable is recorded with the partner's name and 1-based
                // position, and the loop continues.
                try {
                    dataManager.partnerDao.savePartner(partner);
                    saved++;
                } catch (Throwable throwable) {

                    StringBuffer errmsg = new StringBuffer()
                            .append(app.getString(R.string.error_import_itemname, partner.getName()) + "\n")
                            .append(app.getString(R.string.error_import_lineno) + processed);

                    messages.add(errmsg.toString());
                    failed++;
                    error = true;
                }

                // Progress is published for every partner, including failures, so it reaches max
                // when the loop completes.
                ProgressMessage pm = new ProgressMessage();
                pm.setMax(max);
                pm.setProgress(processed);
                pm.setMessage(partner.getName());
                publishProgress(pm);

                if (isCancelled()) break;
            }

            // Returns false if any partner failed, even when the others were saved.
            if (error) return false;

            return true;
        }

        @Override
        protected void onProgressUpdate(ProgressMessage... values) {
            if (listener != null) {
                listener.onSaveProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (listener != null) {
                listener.onSaveFinished(aBoolean, saved, updated, failed, messages);
            }
            // Resetting to idle here and in onCancelled is what allows startSave to run again.
            taskState = STATE_IDLE;
        }

        @Override
        protected void onCancelled() {
            if (listener != null) {
                listener.onSaveCancelled();
            }
            taskState = STATE_IDLE;
        }
    }

    public interface PartnerSaveListener {
        void onSaveStarted();
        void onSaveProgress(ProgressMessage message);
        void onSaveCancelled();
        void onSaveFinished(boolean success, int articleSaved, int articleUpdated, int failed, List<String> messages);
    }
}
