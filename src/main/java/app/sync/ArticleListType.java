package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.Article;

import java.util.List;

/**
 * Captures List<Article> so Gson can turn the content array into Article objects.
 */
class ArticleListType extends TypeToken<List<Article>> {
    final ArticleSyncProcessor processor;

    ArticleListType(ArticleSyncProcessor processor) {
        this.processor = processor;
    }
}
