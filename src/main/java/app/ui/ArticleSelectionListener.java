/*
 * Callbacks for picking either an article or an article partner entry.
 */
package app.ui;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;

public interface ArticleSelectionListener {
    void onArticleSelected(Article article);
    void onPartnerSelected(ArticlePartner partner);
}
