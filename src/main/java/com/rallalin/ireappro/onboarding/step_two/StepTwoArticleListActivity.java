/*
 * Lists the local articles for the product onboarding step, 100 rows per page, filtered by search
 * text, a category spinner and a deleted checkbox. Every filter change, clear, refresh broadcast
 * and onResume goes through the same reset: the adapter is cleared, the EndlessScrollListener is
 * reset and page 0 is loaded. Scrolling then appends further pages. loadArticles queries the DAO
 * and fills the adapter within one call on the calling thread. Opening an article needs action
 * permission 323, and adding one needs 321, from both the toolbar button and the menu. The
 * onboarding panels and app bar start hidden and appear one second after each onStart. The skip
 * button allows printing and clears back to MainActivity.
 */
package com.rallalin.ireappro.onboarding.step_two;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallalin.ireappro.ArticleAddActivity;
import com.rallalin.ireappro.ArticleAdapter;
import com.rallalin.ireappro.ArticleEditActivity;
import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.utils.EndlessScrollListener;

import app.ui.AppDatabase;
import app.ui.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class StepTwoArticleListActivity extends ListActivity implements ArticleAdapter.ArticleClickListener,
        View.OnClickListener {

    private AppDatabase dataSource;

    private ListView listView;
    private TextView emptyView;
    private TextView filterField;
    private Button clearButton;

    private ProgressBar progressBar;
    private ArticleAdapter articleAdapter;
    private EndlessScrollListener endlessScroll;

    private Spinner categorySpinner;
    private CheckBox deletedCheckBox;

    private iReapApplication app;

    /**
     * This flag is true only while loadArticles runs, and debounceRunnable skips its reload while
     * it is set.
     */
    private boolean loading = false;

    /**
     * lastTextChange holds the time of the last filter edit in milliseconds, and debounceDelay is
     * how long each reload is postponed after an edit.
     */
    private long lastTextChange = 0;
    private long debounceDelay = 100; //0.1s

    /**
     * This field handler is created during construction on the main thread, so the debounce runs,
     * and the list updates it makes, happen on the main looper.
     */
    Handler handler = new Handler();

    private BroadcastReceiver refreshReceiver;
    private LinearLayout stepTwoPanel;
    private LinearLayout messagePanel;
    private ImageView addArticleButton;
    private FrameLayout appBar;

    private Runnable debounceRunnable = new Runnable() {

        @Override
        public void run() {
            // A change at t=1000 ms with debounceDelay 100 gives a threshold of 1000+100-500=600
            // ms. The run at about t=1100 passes. Posts are not removed on later keystrokes, so
            // each posted run performs its own reload.
            if (System.currentTimeMillis() > (lastTextChange + debounceDelay - 500) && !loading) {
                articleAdapter.clearArticles();
                endlessScroll.reset();
                loadArticles(0);
            }
        }
    };
    /**
     * Entry i of this list matches spinner position i+1, because position 0 is the "All
     * Categories" item.
     */
    private List<Category> categories = new ArrayList<>();

    private void bindViews() {
        categorySpinner = (Spinner) findViewById(R.id.spinner1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listView = (ListView) findViewById(android.R.id.list);
        filterField = (TextView) findViewById(R.id.list_filter);
        clearButton = (Button) findViewById(R.id.button_clear);
        emptyView = (TextView) findViewById(R.id.empty);
        deletedCheckBox = (CheckBox) findViewById(R.id.check_deleted);
        stepTwoPanel = findViewById(R.id.layout_step_two_panel);
        messagePanel = findViewById(R.id.step_two_main_message);

        findViewById(R.id.skip_from_step_two_message).setOnClickListener(this);

    }

    /**
     * Fetch Articles using given offset
     *
     * @param offset
     */
    private void loadArticles(int offset) {
        // disable clients to load further
        showLoading();
        // load articles
        List<Article> articles = new ArrayList<>();
        // With the box unchecked, available articles are listed; with it checked, deleted ones
        // are listed too.
        boolean includeDeleted = deletedCheckBox.isChecked();

        // Position 0 passes a null category. The page offset is scaled by the page size of 100:
        // offset 2 asks for up to 100 rows starting at row 200. The filter text is trimmed first.
        if (categorySpinner.getSelectedItemPosition() == 0) {
            articles = dataSource.articleDao.findArticles(null, includeDeleted, true, "itemcode", 100, offset * 100, filterField.getText().toString().trim());
        } else {
            // Subtracting one skips the "All Categories" item. For example, spinner position 3
            // reads categories.get(2).
            String selectedCategory = categories.get(categorySpinner.getSelectedItemPosition() - 1).getName();
            articles = dataSource.articleDao.findArticles(selectedCategory, includeDeleted, true, "itemcode", 100, offset * 100, filterField.getText().toString().trim());
        }
        // add articles
        articleAdapter.addArticles(articles);
        // enable clients to load further
        hideLoading();
    }

    /**
     * Hide loading indicator and re-enable further article loading
     */
    private void hideLoading() {
        loading = false;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Show loading indicator and prevent further article loading
     */
    private void showLoading() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Clear current selection and reload articles
     */
    private void refresh() {
        // The spinner, the checkbox and debounceRunnable each repeat these same three steps
        // inline.
        articleAdapter.clearArticles();
        endlessScroll.reset();
        loadArticles(0);
    }


    @Override
    public void onArticleClick(Article article) {
        // The permission is checked before the null check. A null article from a permitted user is
        // only logged, and no dialog is shown.
        if (dataSource.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 323)) {
            if (article != null) {
                ((iReapApplication) getApplication()).setSelectedArticle(article);
                Intent intent = new Intent(this, ArticleEditActivity.class);
                startActivity(intent);
            } else {
                Log.v(getClass().getName(), "Invalid article ");
            }
        } else {
            DialogHelper.showAlert(getString(R.string.error_permission_title),
                    getString(R.string.error_permission), this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.skip_from_step_two_message) {
            app.setPrintAllowed(true);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_two_article_list);

        bindViews();

        dataSource = AppDatabase.getInstance(this);
        app = ((iReapApplication) getApplication());

        // Categories are read once here, so the spinner does not pick up categories added while
        // this screen stays alive.
        categories = dataSource.categoryDao.getCategories();
        List<String> spinnerItems = new ArrayList<>();
        spinnerItems.add("All Categories"); // Option to include all items

        for (Category category : categories) {
            spinnerItems.add(category.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
        // This listener uses articleAdapter and endlessScroll, which are assigned further down in
        // onCreate. Selection events are delivered after onCreate returns, by which point both are
        // set.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                articleAdapter.clearArticles();
                endlessScroll.reset();
                loadArticles(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // set empty list text
        if (!dataSource.articleDao.hasArticles()) {
            emptyView.setText(R.string.text_nodata_plus);
        } else {
            emptyView.setText(R.string.text_nodata);
        }

        // setup article list
        listView = getListView();
        listView.setItemsCanFocus(false);
        // one selection
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // set empty view
        listView.setEmptyView(emptyView);
        // endless scrolling
        listView.setOnScrollListener(endlessScroll = new EndlessScrollListener() {

            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                loadArticles(page - 1);
                return true;
            }
        });

        // setup article adapter
        articleAdapter = new ArticleAdapter(this, app, this);
        listView.setAdapter(articleAdapter);

        // search / filter text changes
        filterField.addTextChangedListener(new TextWatcher() {

            // This flag suppresses the reload when a change replaced zero characters with zero
            // characters. setText("") on an empty field gives before=0 and count=0, so nothing
            // reloads. Clearing "abc" gives before=3 and count=0, which reloads.
            boolean cleared = true;

            @Override
            public void afterTextChanged(Editable s) {
                lastTextChange = System.currentTimeMillis();
                if (!cleared) {
                    handler.postDelayed(debounceRunnable, debounceDelay);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (before == 0 && count == 0) {
                    cleared = true;
                } else {
                    cleared = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // clear filter field
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing goes through the TextWatcher, so emptying a non-empty field schedules a
                // debounced reload.
                filterField.setText("");
            }
        });

        // prepare refresh intent receiver
        refreshReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        };

        deletedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                articleAdapter.clearArticles();
                endlessScroll.reset();
                loadArticles(0);
            }
        });

        // These two views are looked up here rather than in bindViews. They must be assigned
        // before the visibility call and the listener below.
        addArticleButton = findViewById(R.id.menu_add_article);
        appBar = findViewById(R.id.layout_app_bar);
        // These stay hidden until the delayed task in onStart shows them.
        stepTwoPanel.setVisibility(View.GONE);
        messagePanel.setVisibility(View.GONE);
        appBar.setVisibility(View.GONE);

        addArticleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same action 321 check as the new-article menu item, so both entry
                // points follow one rule.
                if (dataSource.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 321)) {
                    Intent intent = new Intent(StepTwoArticleListActivity.this, ArticleAddActivity.class);
                    intent.putExtra("navigation", true);
                    startActivity(intent);
                } else {
                    DialogHelper.showAlert(getString(R.string.error_permission_title),
                            getString(R.string.error_permission), StepTwoArticleListActivity.this);
                }
            }
        });
        // start search with keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.articlelist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_article) {
            if (dataSource.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 321)) {
                Intent intent = new Intent(this, ArticleAddActivity.class);
                intent.putExtra("navigation", true);
                startActivity(intent);
            } else {
                DialogHelper.showAlert(getString(R.string.error_permission_title),
                        getString(R.string.error_permission), this);
            }
        }
        // super is called even after the new-article item has been handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // stop receiving refresh / reload requests
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        // continue pausing
        super.onPause();
    }

    /**
     * Each resume reloads from page 0, so returning from the add or edit screens shows their
     * changes. The receiver is registered only after that reload.
     */
    @Override
    protected void onResume() {
        // continue resuming
        super.onResume();
        // show any updates
        refresh();
        // listen for refresh / reload requests
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(
                "com.rallalin.ireappro.REFRESH"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This local Handler hides the field of the same name. The task is posted on every onStart
        // and is not cancelled.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stepTwoPanel.setVisibility(View.VISIBLE);
                messagePanel.setVisibility(View.VISIBLE);
                appBar.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        // disallow back press
    }
}
