/*
 * Gson TypeToken subclass whose getType() yields the generic List<Article> type used to
 * deserialize article pages; both constructors only store their argument.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.Article;

import java.util.List;

class ArticleListType extends TypeToken<List<Article>> {
    final ArticleSyncProcessor processor;
    final ArticleSyncProcessor2 owner;

    ArticleListType(ArticleSyncProcessor processor) {
        this.processor = processor;
        this.owner = null;
    }

    ArticleListType(final ArticleSyncProcessor2 owner){
        this.processor = null;
        this.owner = owner;
    }
}
