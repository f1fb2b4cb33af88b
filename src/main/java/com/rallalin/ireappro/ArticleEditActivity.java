package com.rallalin.ireappro;

import android.widget.Toast;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ErrorInfo;

import app.rest.RestArticleFragment;
import app.ui.AppDatabase;
import app.ui.ArticleFormFragment;

/**
 * Edits the article selected on the application object, in the add screen's form. The update is
 * sent to the server, then the local row is updated and the screen closes.
 */
public class ArticleEditActivity extends ArticleAddActivity {

    @Override
    protected int formMode() {
        return 1;
    }

    @Override
    protected void save() {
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
    public void onUpdateResult(ErrorInfo errorInfo, Article saved) {
        dismissProgress();
        if (errorInfo != null) {
            showErrorAlert("ArticleEditActivity", errorInfo);
            return;
        }
        AppDatabase database = AppDatabase.getInstance(this);
        database.articleDao.update(saved);
        database.articleDao.markSynced(saved);
        Toast.makeText(this, getResources().getString(R.string.success_article_saved, saved.getDescription()), Toast.LENGTH_SHORT).show();
        finish();
    }
}
