/*
 * Updates an existing category after two checks: a local database lookup by name, then a server
 * name search through the REST fragment. A name is accepted when no category has it, or when the
 * match has the same id as the category being edited. The category under edit is held in a field
 * between the search and its callback, and it is rebuilt from the form if the activity was
 * recreated. A successful update is written to the local database and closes the screen. Both the
 * save button and the accept action need action permission 312.
 */
package com.rallalin.ireappro;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.ErrorInfo;

import app.rest.BaseActivity;
import app.rest.RestCategoryFragment;
import app.ui.AppDatabase;
import app.ui.CategoryEditFragment;
import app.ui.DialogHelper;

public class CategoryEditActivity extends BaseActivity implements RestCategoryFragment.CategoryListener {

    /**
     * Category waiting for the search result; null after recreation until onSearchResult rebuilds
     * it.
     */
    private Category category;

    private Button saveButton;

    private iReapApplication app;
    private AppDatabase appService;

    /**
     * Checks the local database first: a stored category with the same name but a different id
     * shows the duplicate message without any request. Renaming id 5 to a name held by id 7 stops
     * here, while keeping id 5's own name passes.
     */
    private void saveCategory() {
        CategoryEditFragment fragment = (CategoryEditFragment) getFragmentManager()
                .findFragmentByTag("CATEGORY_FRAGMENT");
        if (fragment != null) {
            Category category = fragment.buildCategory();
            if (category == null) {
                return;
            }
            AppDatabase service = AppDatabase.getInstance(this);
            Category dbCategory = service.categoryDao.findByName(category.getName());
            if (dbCategory != null && dbCategory.getId() != category.getId()) {
                Toast.makeText(this, getResources().getString(R.string.error_duplicate_category_name), Toast.LENGTH_SHORT).show();
            } else {
                submitCategory(category);
            }

        }
    }

    /**
     * Stores the category and starts the server name search; does nothing if the REST fragment is
     * missing.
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

    @Override
    public void onSearchResult(ErrorInfo error, Category category) {
        if (error != null) {
            dismissProgress();
            showErrorAlert("CategoryEditActivity", error);
            return;
        }

        // Rebuilding happens before the result is compared, because the id check below reads
        // this.category.
        if (this.category == null) {
            // After recreation the held category is gone, so rebuild it from the restored form.
            CategoryEditFragment fragment = (CategoryEditFragment) getFragmentManager()
                    .findFragmentByTag("CATEGORY_FRAGMENT");
            if (fragment != null) {
                this.category = fragment.buildCategory();
            }
            if (this.category == null) {
                dismissProgress();
                return;
            }
        }

        // A match with the same id is the category itself, so the update goes ahead. Any other id
        // means the name is already used on the server.
        if (category != null) {
            if (category.getId() == this.category.getId()) {
                RestCategoryFragment categoryFragment = (RestCategoryFragment) getFragmentManager()
                        .findFragmentByTag("REST_CATEGORY_FRAGMENT");
                if (categoryFragment != null) {
                    categoryFragment.updateCategory(this.category);
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.error_duplicate_category_name), Toast.LENGTH_SHORT).show();
                dismissProgress();
            }
        } else {
            // No match on the server means the name is free.
            RestCategoryFragment categoryFragment = (RestCategoryFragment) getFragmentManager()
                    .findFragmentByTag("REST_CATEGORY_FRAGMENT");
            if (categoryFragment != null) {
                categoryFragment.updateCategory(this.category);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (iReapApplication) getApplication();
        appService = AppDatabase.getInstance(this);

        saveButton = (Button) findViewById(R.id.button_save_category);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving needs action permission 312 for the logged-in user at the device's store.
                if (appService.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 312))
                    saveCategory();
                else
                    DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), CategoryEditActivity.this);

            }
        });

        // Reused after recreation when the fragment manager has restored it; added without a
        // container view only when it is absent.
        RestCategoryFragment categoryFragment = (RestCategoryFragment) getFragmentManager()
                .findFragmentByTag("REST_CATEGORY_FRAGMENT");
        if (categoryFragment == null) {
            categoryFragment = RestCategoryFragment.newInstance("REST_CATEGORY_FRAGMENT");
            getFragmentManager()
                    .beginTransaction()
                    .add(categoryFragment, "REST_CATEGORY_FRAGMENT")
                    .commit();
        }
        if (savedInstanceState == null) {
            // Added only on first creation. The argument 1 here differs from the 0 used by the add
            // screen.
            CategoryEditFragment categoryEditFragment = CategoryEditFragment.newInstance(1);
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, categoryEditFragment, "CATEGORY_FRAGMENT")
                    .commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_category_edit;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.category_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_update_category_accept: {
                if (appService.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 312))
                    saveCategory();
                else
                    DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), this);

                break;
            }
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Matches the progress indicator to the fragment's request state, for example when a
        // request is still running after recreation.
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

    }

    @Override
    public void onUpdateResult(ErrorInfo error, Category category) {
        if (error != null) {
            dismissProgress();
            showErrorAlert("CategoryEditActivity", error);
        } else {
            dismissProgress();

            AppDatabase service = AppDatabase.getInstance(this);
            category.dump();
            // The returned category updates the local row. finish then closes the screen, and
            // CategoryListActivity re-queries in its onResume.
            service.categoryDao.update(category);
            Toast.makeText(this, getResources().getString(R.string.success_category_updated), Toast.LENGTH_SHORT).show();
            finish();

        }
    }


    @Override
    public void onRequestStarted(String tag) {
        // Shows progress as soon as the REST fragment starts any request.
        showProgress();
    }
}
