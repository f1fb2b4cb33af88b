package app.ui;

import android.content.Context;

import com.rallalin.ireappro.ArticleAdapter;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;

/**
 * Lists the articles read from an import file, held on the application object. A tap does nothing.
 */
public class ArticlePreviewAdapter extends ArticleAdapter {

	public ArticlePreviewAdapter(Context context, iReapApplication app) {
		super(context, app, new ArticleClickListener() {
			@Override
			public void onArticleClick(Article item) {
			}
		});
		addArticles(app.getArticles());
	}
}
