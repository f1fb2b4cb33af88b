/*
 * Adds a category through a request cycle run by a REST fragment that is added without a container
 * view. The form is read from the edit fragment, and a name search checks for a duplicate. Only an
 * empty search result leads to posting the category. The pending category is held in a field
 * between the search and its callback. A successful post inserts the returned category into the
 * local database, records a first-category event once and resets the form for another entry.
 */
package com.rallalin.ireappro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.utils.CustomerJourneyService;

import app.rest.BaseActivity;
import app.rest.RestCategoryFragment;
import app.ui.AppDatabase;
import app.ui.CategoryEditFragment;

public class CategoryAddActivity extends BaseActivity implements RestCategoryFragment.CategoryListener {

    private Button saveButton;

    /**
     * Category waiting for the search result; set by submitCategory and read by onSearchResult
     * when posting.
     */
    private Category category;

    /**
     * Does nothing when the REST fragment is missing. Otherwise it stores the category and starts
     * a search by its name, whose answer arrives in onSearchResult.
     */
    private void submitCategory(Category category) {
        RestCategoryFragment categoryFragment = (RestCategoryFragment) getFragmentManager()
                .findFragmentByTag("REST_CATEGORY_FRAGMENT");
        if (categoryFragment != null) {
            this.category = category;
            // validate by searching
            categoryFragment.searchCategories(category.getName());
        }
    }

    /**
     * Called after a successful post, so the edit fragment starts a new category for the next
     * entry.
     */
    private void resetCategoryFragment() {
        CategoryEditFragment fragment = (CategoryEditFragment) getFragmentManager()
                .findFragmentByTag("CATEGORY_FRAGMENT");
        if (fragment != null) {
            fragment.createCategory();
        }
    }

    /**
     * When buildCategory returns null, the save stops before any request and no progress is shown.
     * Otherwise the category goes to the duplicate-name search.
     */
    private void saveCategory() {
        CategoryEditFragment fragment = (CategoryEditFragment) getFragmentManager()
                .findFragmentByTag("CATEGORY_FRAGMENT");
        if (fragment != null) {
            Category category = fragment.buildCategory();
            if (category == null) {
                return;
            }
            submitCategory(category);
        }
    }

    @Override
    public void onSearchResult(ErrorInfo error, Category category) {
        // A search error ends the flow with an alert, and nothing is posted.
        if (error != null) {
            dismissProgress();
            showErrorAlert("CategoryAddActivity", error);
            return;
        }
        // A non-null search result means the name is already taken, so the post is skipped.
        if (category != null) {
            Toast.makeText(this, getResources().getString(R.string.error_duplicate_category_name), Toast.LENGTH_SHORT).show();
            dismissProgress();
        } else {
            RestCategoryFragment categoryFragment = (RestCategoryFragment) getFragmentManager()
                    .findFragmentByTag("REST_CATEGORY_FRAGMENT");
            if (this.category == null) {
                // The pending category is not kept across recreation, so it is rebuilt from the form.
                CategoryEditFragment editFragment = (CategoryEditFragment) getFragmentManager()
                        .findFragmentByTag("CATEGORY_FRAGMENT");
                if (editFragment != null) {
                    this.category = editFragment.buildCategory();
                }
                // If rebuilding from the form also yields null, progress is dismissed and nothing
                // is posted.
                if (this.category == null) {
                    dismissProgress();
                    return;
                }
            }
            // The post result arrives in onPostResult.
            if (categoryFragment != null) {
                categoryFragment.postCategory(this.category);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        saveButton = (Button) findViewById(R.id.button_save_category);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCategory();
            }
        });

        // Looked up by tag first, so a recreated activity reuses the fragment that the fragment
        // manager restored instead of adding a second one.
        RestCategoryFragment categoryFragment = (RestCategoryFragment) getFragmentManager()
                .findFragmentByTag("REST_CATEGORY_FRAGMENT");
        if (categoryFragment == null) {
            categoryFragment = RestCategoryFragment.newInstance("REST_CATEGORY_FRAGMENT");
            getFragmentManager()
                    .beginTransaction()
                    .add(categoryFragment, "REST_CATEGORY_FRAGMENT")
                    .commit();
        }

        // The edit form is added only on first creation; after recreation the fragment manager
        // restores it under the same tag. The argument 0 here differs from the 1 used by the edit
        // screen.
        if (savedInstanceState == null) {
            CategoryEditFragment categoryEditFragment = CategoryEditFragment.newInstance(0);
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, categoryEditFragment, "CATEGORY_FRAGMENT")
                    .commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_category_add;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.category_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The accept action runs the same save path as the save button.
        switch (id) {
            case R.id.action_add_category_accept: {
                saveCategory();
                break;
            }
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Matches the progress indicator to the fragment's request state, for example after
        // recreation while a request is still running.
        RestCategoryFragment categoryFragment = (RestCategoryFragment) getFragmentManager()
                .findFragmentByTag("REST_CATEGORY_FRAGMENT");
        if (categoryFragment != null) {
            if (categoryFragment.isLoading()) {
                showProgress();
            } else {
                dismissProgress();
            }
        }
    }

    @Override
    public void onPostResult(ErrorInfo error, Category category) {

        if (error != null) {
            dismissProgress();
            showErrorAlert("CategoryAddActivity", error);
        } else {
            dismissProgress();

            AppDatabase service = AppDatabase.getInstance(this);
            // The category returned with the result, not the form copy, is inserted locally.
            category.dump();
            service.categoryDao.insert(category);
            Toast.makeText(this, getResources().getString(R.string.success_category_saved, category.getName()), Toast.LENGTH_SHORT).show();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();

            // The flag is set before the work is queued, so the customer journey event is queued
            // only the first time a category is saved with these preferences.
            if (!preferences.getBoolean("make_a_category", false)) {
                editor.putBoolean("make_a_category", true).apply();
                // Mark the 7 Step CustomerJourney - Created First Category
                Intent cjIntent = new Intent(this, CustomerJourneyService.class);
                cjIntent.putExtra("customer_journey_key", "cj_7step_create_category");
                CustomerJourneyService.enqueueWork(this, cjIntent);
            }
            resetCategoryFragment();
        }
    }

    @Override
    public void onUpdateResult(ErrorInfo error, Category category) {

    }

    /**
     * Shows progress as soon as the REST fragment starts any request.
     */
    @Override
    public void onRequestStarted(String tag) {
        showProgress();
    }
}
