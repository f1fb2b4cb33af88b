package com.rallalin.ireappro;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ErrorInfo;

import app.callback.Callback;
import app.rest.BaseActivity;
import app.rest.RestArticleFragment;
import app.ui.AppDatabase;
import app.ui.ArticleFormFragment;

/**
 * Adds an article. The form fragment builds it, a remote search by item code rejects clashes, then
 * it is posted. On success it is also stored locally and the form starts a new article.
 */
public class ArticleAddActivity extends BaseActivity implements RestArticleFragment.ArticleListener, Callback {

    private Article article;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_article_form;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The onboarding list opens this screen with "navigation"; the form then runs its tutorial.
        ((iReapApplication) getApplication()).setTutorialMode(getIntent().hasExtra("navigation"));

        Button saveButton = (Button) findViewById(R.id.button_save_article);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        RestArticleFragment restFragment = (RestArticleFragment) getFragmentManager().findFragmentByTag("REST_ARTICLE_FRAGMENT");
        if (restFragment == null) {
            restFragment = RestArticleFragment.newInstance("REST_ARTICLE_FRAGMENT");
            getFragmentManager().beginTransaction().add(restFragment, "REST_ARTICLE_FRAGMENT").commit();
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, ArticleFormFragment.newInstance(formMode()), "ARTICLE_FRAGMENT").commit();
        }
    }

    /**
     * The form starts the scanner through this activity, so the scan result arrives here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment form = getFragmentManager().findFragmentByTag("ARTICLE_FRAGMENT");
        if (form != null) {
            form.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The form's mode: 0 enters a new article. */
    protected int formMode() {
        return 0;
    }

    /**
     * An article the form rejects stops here; the form has shown why. An empty item code gets the
     * next free one, as a local save would give it.
     */
    protected void save() {
        ArticleFormFragment form = (ArticleFormFragment) getFragmentManager().findFragmentByTag("ARTICLE_FRAGMENT");
        RestArticleFragment restFragment = (RestArticleFragment) getFragmentManager().findFragmentByTag("REST_ARTICLE_FRAGMENT");
        if (form == null || restFragment == null) {
            return;
        }
        Article article = form.getValidatedArticle();
        if (article == null) {
            return;
        }
        if (article.getItemCode() == null || article.getItemCode().trim().isEmpty()) {
            article.setItemCode(AppDatabase.getInstance(this).articleDao.nextItemCode());
        }
        this.article = article;
        restFragment.searchByItemCode(article.getItemCode());
    }

    @Override
    public void onRequestStarted(String tag) {
        showProgress();
    }

    @Override
    public void onSearchResult(ErrorInfo errorInfo, Article found) {
        if (errorInfo != null) {
            dismissProgress();
            showErrorAlert("ArticleAddActivity", errorInfo);
        } else if (article == null) {
            // After recreation the pending article is read again from the restored form and
            // looked up once more.
            dismissProgress();
            save();
        } else if (found != null || AppDatabase.getInstance(this).articleDao.findByItemCode(article.getItemCode()) != null) {
            dismissProgress();
            Toast.makeText(this, getResources().getString(R.string.error_import_duplicate_itemcode, article.getItemCode()), Toast.LENGTH_SHORT).show();
        } else {
            RestArticleFragment restFragment = (RestArticleFragment) getFragmentManager().findFragmentByTag("REST_ARTICLE_FRAGMENT");
            if (restFragment != null) {
                restFragment.postArticle(article);
            }
        }
    }

    @Override
    public void onPostResult(ErrorInfo errorInfo, Article saved) {
        dismissProgress();
        if (errorInfo != null) {
            showErrorAlert("ArticleAddActivity", errorInfo);
            return;
        }
        // The server's copy is stored as already synced.
        AppDatabase.getInstance(this).articleDao.insertWithSync(saved);
        Toast.makeText(this, getResources().getString(R.string.success_article_saved, saved.getDescription()), Toast.LENGTH_SHORT).show();
        if (getIntent().hasExtra("navigation")) {
            finish();
            return;
        }
        ArticleFormFragment form = (ArticleFormFragment) getFragmentManager().findFragmentByTag("ARTICLE_FRAGMENT");
        if (form != null) {
            form.startNewArticle();
        }
    }

    @Override
    public void onUpdateResult(ErrorInfo errorInfo, Article article) {
    }

    /**
     * The form reports tutorial steps; this screen shows no tutorial of its own.
     */
    @Override
    public void notifyUpdate() {
    }
}
