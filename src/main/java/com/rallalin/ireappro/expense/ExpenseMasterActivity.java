/*
 * Shows the cash and bank accounts as a list that grows in pages of 50 as the user scrolls. When
 * an account is tapped, it returns that account to the caller as the activity result.
 */
package com.rallalin.ireappro.expense;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ExpenseMaster;
import com.rallalin.ireappro.utils.EndlessScrollListener;

import java.util.List;

import app.rest.BaseActivity;
import app.ui.AppDatabase;

/**
 * Acts as its own adapter listener, so a tap on an adapter row reaches onMasterClick.
 */
public class ExpenseMasterActivity extends BaseActivity implements ExpenseMasterAdapter.ExpenseMasterListener {
    private AppDatabase dataHelper;
    private ListView listView;
    private EndlessScrollListener scrollListener;
    private ExpenseMasterAdapter adapter;
    private ProgressBar progressBar;

    private void bindViews() {
        listView = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listView = (ListView) findViewById(R.id.listView);
        LinearLayout emptyView = (LinearLayout) findViewById(R.id.layout_empty);
        listView.setEmptyView(emptyView);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_expense_master;
    }

    /**
     * Loads the page synchronously and appends it to the adapter, so the rows already loaded stay
     * in place.
     */
    private void loadPage(int page) {
        showProgress2();
        // pages of 50 accounts of type "C"
        List<ExpenseMaster> masters = dataHelper.expenseMasterDao.listWithBalance("C", false, 50, page * 50);
        adapter.addMasters(masters);
        hideProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        iReapApplication application = (iReapApplication) getApplication();
        dataHelper = AppDatabase.getInstance(this);
        scrollListener = new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Shifts the listener's page number down by one before computing the offset; for
                // example, page 2 becomes loadPage(1), which is offset 50.
                loadPage(page - 1);
                return true;
            }
        };
        listView.setOnScrollListener(scrollListener);
        adapter = new ExpenseMasterAdapter(this, application, this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the adapter and resetting the scroll listener before reloading page 0 keeps
        // rows from being duplicated when the screen is shown again.
        adapter.clearMasters();
        scrollListener.reset();
        loadPage(0);
    }

    @Override
    public void onMasterClick(ExpenseMaster master) {
        // Reuses the launching intent as the result data; ExpenseAddFragment reads the
        // "expense_master" parcelable from it.
        Intent result = getIntent();
        result.putExtra("expense_master", master);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void showProgress2() {
        progressBar.setVisibility(View.VISIBLE);
    }
}
