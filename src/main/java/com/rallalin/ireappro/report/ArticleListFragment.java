/*
 * Runs one article query off the main thread and hands the result to whichever activity is
 * attached at the time. Because the fragment retains itself, the task, its filters and the loading
 * state survive activity recreation, while the listener is rebound in onAttach and cleared in
 * onDetach. load stores the filters and starts a task only when state is ready; the task reads
 * those fields in doInBackground, and onPostExecute sets state back to ready.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ProgressMessage;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppDatabase;

/**
 * Loads articles in the background and reports to the attached activity.
 * Only one load runs at a time; onLoading is dispatched before loading and
 * onArticlesLoaded (called during onPostExecute) when the articles are retrieved.
 */
public class ArticleListFragment extends Fragment {

    public interface Listener {
        void onLoading();

        void onArticlesLoaded(List<Article> articles);
    }

    /**
     * isLoading treats any value other than STATE_READY as loading.
     */
    public final int STATE_LOADING = 0;
    public final int STATE_READY = 1;
    private AppDatabase dataManager;
    private iReapApplication app;
    private List<Article> articles = new ArrayList<>();
    private Listener listener;
    private LoadArticlesTask loadTask;
    private int state;
    private boolean byPeriod = false;
    private boolean includeInactive = true;
    private double minQuantity = 0d;
    private String barcode;

    public ArticleListFragment() {
        state = STATE_READY;
    }

    /**
     * Fields are assigned before the state check, so a call that returns false still replaces the
     * filters. Returns true only when a new task was started.
     */
    public boolean load(AppDatabase dataManager, iReapApplication app, String barcode, boolean byPeriod, double minQuantity, boolean includeInactive) {
        this.dataManager = dataManager;
        this.app = app;
        this.barcode = barcode;
        this.byPeriod = byPeriod;
        this.minQuantity = minQuantity;
        this.includeInactive = includeInactive;
        if (state == STATE_READY) {
            loadTask = new LoadArticlesTask();
            loadTask.execute();
            // Set after execute, which has already run onPreExecute on the calling thread.
            state = STATE_LOADING;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement Listener.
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

    private class LoadArticlesTask extends AsyncTask<String, ProgressMessage, List<Article>> {
        @Override
        protected void onPreExecute() {
            if (listener != null) listener.onLoading();
        }

        @Override
        protected List<Article> doInBackground(String... params) {
            // Picks one of four queries. A null barcode queries all articles; otherwise barcode is
            // passed as the category name. byPeriod switches to the variant that also takes
            // minQuantity.
            if (barcode == null) {
                if (byPeriod) {
                    articles = dataManager.articleDao.findLowStock(minQuantity, true, includeInactive);
                } else {
                    articles = dataManager.articleDao.findArticles(true, includeInactive);
                }
            } else {
                if (byPeriod) {
                    articles = dataManager.articleDao.findByCategoryNameBelowQuantity(barcode, minQuantity, true, includeInactive);
                } else {
                    articles = dataManager.articleDao.findByCategoryName(barcode, true, includeInactive);
                }
            }
            return articles;
        }

        @Override
        protected void onPostExecute(List<Article> results) {
            // With no activity attached the result is dropped, but state still returns to ready so
            // the next load can start.
            if (listener != null) listener.onArticlesLoaded(results);
            state = STATE_READY;
        }
    }

}
