/*
 * Shows the article list in pages read from the local database, filtered by the category spinner,
 * the text filter and the deleted checkbox. Every filter change, the refresh broadcast and each
 * resume clear the adapter, reset the endless scroll listener and load page zero. Scrolling near
 * the end appends the next page instead. The loading flag is set around each load and keeps the
 * delayed text filter from starting a reload during one. Adding or opening an article first checks
 * an action permission and otherwise shows an alert.
 */
package com.rallalin.ireappro;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.utils.EndlessScrollListener;

import app.ui.AppDatabase;
import app.ui.DialogHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class ArticleListActivity extends ListActivity implements ArticleAdapter.ArticleClickListener {

    private BroadcastReceiver refreshReceiver;
    private CheckBox deletedCheckBox;
    private AppDatabase appService;
    private iReapApplication app;
    private ArticleAdapter articleAdapter;
    private EndlessScrollListener scrollListener;
    /**
     * True only between showProgress and hideProgress, that is while loadArticles runs;
     * filterRunnable skips its reload while it is set.
     */
    private boolean loading = false;

    private ProgressBar progressBar;
    private ListView listView;
    private TextView emptyView;

    private Spinner categorySpinner;
    private TextView filterInput;
    private Button clearButton;

    /**
     * Delay between a text change and its reload. lastChangeTime holds the time of the most recent
     * change, and filterRunnable compares the clock against both.
     */
    private long filterDelayMs = 100;
    private long lastChangeTime = 0;

    /**
     * Bound to the looper of the thread that constructs the activity; filterRunnable is posted
     * here.
     */
    Handler handler = new Handler();

    private void bindViews() {
        categorySpinner = (Spinner) findViewById(R.id.spinner1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listView = (ListView) findViewById(android.R.id.list);
        filterInput = (TextView) findViewById(R.id.list_filter);
        clearButton = (Button) findViewById(R.id.button_clear);
        emptyView = (TextView) findViewById(R.id.empty);
        deletedCheckBox = (CheckBox) findViewById(R.id.check_deleted);

    }


    /**
     * Kept in the same order as the spinner entries that follow the leading "All Categories"
     * entry, so spinner position p maps to categories.get(p - 1).
     */
    private List<Category> categories = new ArrayList<>();

    /**
     * Requests a page with a size of 100 and an offset of 100 * page, so page 0 starts at 0 and
     * page 2 at 200. The database call runs on the calling thread between showProgress and
     * hideProgress.
     */
    private void loadArticles(int page) {
        showProgress();
        List<Article> articles = new ArrayList<>();
        // The checkbox shows deleted articles.
        boolean includeDeleted = deletedCheckBox.isChecked();
        // Position 0 is the "All Categories" entry and passes a null category. Any other position
        // p selects categories.get(p - 1), so position 3 gives the third category.
        if (categorySpinner.getSelectedItemPosition() == 0) {
            articles = appService.articleDao.findArticles(null, includeDeleted, true, "itemcode", 100, 100 * page, filterInput.getText().toString().trim());

        } else {
            String category = categories.get(categorySpinner.getSelectedItemPosition() - 1).getName();
            articles = appService.articleDao.findArticles(category, includeDeleted, true, "itemcode", 100, 100 * page, filterInput.getText().toString().trim());

        }
        // Appends rather than replaces, so callers that want a fresh list clear the adapter and
        // reset the scroll listener first.
        articleAdapter.addArticles(articles);
        hideProgress();
    }

    private void hideProgress() {
        loading = false;
        progressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs filterDelayMs after a text change. With the 100 ms delay, the time check passes once
     * the clock is past a point 400 ms before the last change. The reload is skipped while a load
     * is in progress.
     */
    private Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() > (lastChangeTime + filterDelayMs - 500)) {
                if (!loading) {
                    articleAdapter.clearArticles();
                    scrollListener.reset();
                    loadArticles(0);
                }
            }
        }
    };

    /**
     * Used by onResume and the refresh broadcast. It follows the same clear, reset and
     * load-page-zero order as the filter listeners.
     */
    private void reloadArticles() {
        articleAdapter.clearArticles();
        scrollListener.reset();
        loadArticles(0);
    }

    @Override
    public void onArticleClick(Article article) {
        // Opening an article for editing needs action permission 323 for the logged-in user at the
        // device's store; without it an alert is shown and nothing opens.
        if (appService.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 323)) {
            if (article != null) {
                ((iReapApplication) getApplication()).setSelectedArticle(article);
                startActivity(new Intent(this, ArticleEditActivity.class));
            } else {
                Log.v(getClass().getName(), "Invalid article ");
            }
        }else
            DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), this);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articlelist);

        bindViews();

        appService = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        // Loaded once here. The spinner entries and the categories list are built from this same
        // list, so their indexes stay aligned.
        categories = appService.categoryDao.findAll();

        // Setup custom spinner

        List<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("All Categories");
        for (Category category : categories) {
            spinnerArray.add(category.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
        // Each selection clears the list and loads page 0 for the new category. It uses
        // articleAdapter and scrollListener, which are assigned further down in onCreate.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                articleAdapter.clearArticles();
                scrollListener.reset();
                loadArticles(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The empty-list text is chosen once: one string when articleDao reports no articles at
        // all, another otherwise.
        if (!appService.articleDao.hasArticles()) {
            emptyView.setText(R.string.text_nodata_plus);

        } else emptyView.setText(R.string.text_nodata);


        listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setEmptyView(emptyView);
        // Listener pages become loadArticles pages by subtracting one, so listener page 2 loads
        // offset 100.
        scrollListener = new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                loadArticles(page - 1);
                return true;
            }
        };
        listView.setOnScrollListener(scrollListener);
        articleAdapter = new ArticleAdapter(this, app, this);
        listView.setAdapter(articleAdapter);

        filterInput.addTextChangedListener(new TextWatcher() {
            // Starts true, so the watcher posts nothing until a change actually inserts or removes
            // characters.
            boolean skipRefresh = true;

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // A change that neither removes (before) nor adds (count) characters sets
                // skipRefresh, for example setting empty text on an already empty field. Replacing
                // "abc" with "" gives before 3 and count 0, so it refreshes.
                if (before == 0 && count == 0) {
                    skipRefresh = true;
                } else {
                    skipRefresh = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every change updates the timestamp and posts another delayed run. Earlier posts
                // stay queued, so each of them still runs and checks the guards in filterRunnable.
                lastChangeTime = System.currentTimeMillis();
                if (!skipRefresh) handler.postDelayed(filterRunnable, filterDelayMs);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the text watcher, so clearing a non-empty filter reloads the list.
                filterInput.setText("");
            }
        });

        // Registered only between onResume and onPause, so refresh broadcasts sent while the
        // activity is paused are not received.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadArticles();
            }
        };

        // Toggling changes whether deleted articles are included and restarts from page 0.
        deletedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                articleAdapter.clearArticles();
                scrollListener.reset();
                loadArticles(0);
            }
        });

        // Keeps the keyboard hidden when the screen opens, even though the filter field is
        // present.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Adding an article needs action permission 321; the item is still passed to the
        // superclass afterwards.
        if (item.getItemId() == R.id.action_new_article) {
            if (appService.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 321))
                startActivity(new Intent(this, ArticleAddActivity.class));
            else
                DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), this);

        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made in the add or edit screens appear on return,
        // and then starts listening for refresh broadcasts.
        reloadArticles();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("com.rallalin.ireappro.REFRESH"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.articlelist, menu);
        return true;
    }
}
