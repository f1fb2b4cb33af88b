/*
 * Saves a list of articles to the app database on a background AsyncTask and reports start,
 * per-item progress, cancellation and the final counts to the hosting activity. The activity must
 * implement ArticleSaveListener; onAttach binds it and onDetach clears it, so callbacks reach
 * whichever activity is attached at the time. The fragment is retained, so a running task survives
 * activity recreation. taskState lets only one save run at a time: startSave marks it busy, and
 * the task's onPostExecute or onCancelled marks it idle again.
 */
package com.rallalin.ireappro;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ProgressMessage;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppDatabase;

public class ArticleSaveFragment extends Fragment {

    private iReapApplication app;
    private AppDatabase dataManager;

    /**
     * These are instance fields, not static constants; their only use is as values for taskState.
     */
    public final int STATE_BUSY = 0;
    public final int STATE_IDLE = 1;

    private ArticleSaveListener listener;
    private ArticleSaveTask saveTask;
    private int taskState = STATE_IDLE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the instance across configuration changes keeps saveTask, its counters and
        // taskState alive while the activity is rebuilt.
        setRetainInstance(true);
        dataManager = AppDatabase.getInstance(getActivity());
        app = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host activity does not implement
        // ArticleSaveListener.
        listener = (ArticleSaveListener) activity;
    }

    public void cancelSave() {
        if (saveTask != null) {
            // cancel(true) does not stop a save already in progress: the loop checks isCancelled
            // only after the current article is saved and reported, and onCancelled then runs
            // instead of onPostExecute.
            saveTask.cancel(true);
        }
    }

    /**
     * Returns false and queues nothing while a save is busy. The list is iterated on the
     * background thread, so the caller should not change it until the task ends.
     */
    public boolean startSave(List<Article> articles) {
        if (taskState == STATE_IDLE) {
            saveTask = new ArticleSaveTask();
            saveTask.execute(articles);
            taskState = STATE_BUSY;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // While detached, every listener callback is skipped, but the task keeps running and its
        // results stay in its fields.
        listener = null;
    }

    private class ArticleSaveTask extends AsyncTask<List<Article>, ProgressMessage, Boolean> {

        /**
         * These counters and messages belong to a single run, because a new task object is created
         * for each startSave.
         */
        private List<String> messages = new ArrayList<String>();
        int processed = 0;
        int created = 0;
        int updated = 0;
        int failed = 0;

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onSaveStarted();
            }
        }

        @Override
        protected Boolean doInBackground(List<Article>... params) {
            List<Article> articles = params[0];
            boolean error = false;
            int max = articles.size();

            for (Article article : articles) {
                processed++;

                try {
                    // The id is read before saving. An id of 0 counts as a created article and any
                    // other id counts as an updated one.
                    int id = article.getId();
                    dataManager.articleDao.saveArticle(article);

                    if (id == 0) {
                        created++;
                    } else {
                        updated++;
                    }
                } catch (Throwable throwable) {
                    StringBuffer errmsg = new StringBuffer()
                            .append(app.getString(R.string.error_import_itemname, article.getDescription()) + "\n")
                            .append(app.getString(R.string.error_import_lineno) + processed);

                    messages.add(errmsg.toString());
                    failed++;
                    error = true;
                }

                // Progress is published for every article, failed ones included, so the progress
                // count reaches max when the loop completes.
                ProgressMessage pm = new ProgressMessage();
                pm.setMax(max);
                pm.setProgress(processed);
                pm.setMessage(article.getDescription());
                publishProgress(pm);

                if (isCancelled()) break;
            }

            // Returns false if any article failed, even when the others were saved.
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
                listener.onSaveFinished(aBoolean, created, updated, failed, messages);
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

    public interface ArticleSaveListener {
        void onSaveStarted();
        void onSaveProgress(ProgressMessage message);
        void onSaveCancelled();
        void onSaveFinished(boolean success, int articleSaved, int articleUpdated, int failed, List<String> messages);

    }
}
