package com.rallalin.ireappro;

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
 * Edits the article selected on the application object. The update is sent to the server, then
 * the local row is updated and the screen closes.
 */
public class ArticleEditActivity extends BaseActivity implements RestArticleFragment.ArticleListener, Callback {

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
                updateArticle();
            }
        });

        RestArticleFragment restFragment = (RestArticleFragment) getFragmentManager().findFragmentByTag("REST_ARTICLE_FRAGMENT");
        if (restFragment == null) {
            restFragment = RestArticleFragment.newInstance("REST_ARTICLE_FRAGMENT");
            getFragmentManager().beginTransaction().add(restFragment, "REST_ARTICLE_FRAGMENT").commit();
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, ArticleFormFragment.newInstance(1), "ARTICLE_FRAGMENT").commit();
        }
    }

    private void updateArticle() {
        ArticleFormFragment form = (ArticleFormFragment) getFragmentManager().findFragmentByTag("ARTICLE_FRAGMENT");
        RestArticleFragment restFragment = (RestArticleFragment) getFragmentManager().findFragmentByTag("REST_ARTICLE_FRAGMENT");
        if (form == null || restFragment == null) {
            return;
        }
        Article article = form.getValidatedArticle();
        if (article != null) {
            restFragment.updateArticle(article);
        }
    }

    @Override
    public void onRequestStarted(String tag) {
        showProgress();
    }

    @Override
    public void onSearchResult(ErrorInfo errorInfo, Article article) {
    }

    @Override
    public void onPostResult(ErrorInfo errorInfo, Article article) {
    }

    @Override
    public void onUpdateResult(ErrorInfo errorInfo, Article saved) {
        dismissProgress();
        if (errorInfo != null) {
            showErrorAlert("ArticleEditActivity", errorInfo);
            return;
        }
        AppDatabase database = AppDatabase.getInstance(this);
        database.categoryDao.update(saved);
        database.categoryDao.markSynced(saved);
        Toast.makeText(this, getResources().getString(R.string.success_article_saved, saved.getDescription()), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The form reports tutorial steps; this screen shows no tutorial of its own.
     */
    @Override
    public void notifyUpdate() {
    }
}
