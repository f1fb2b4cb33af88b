package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.Article;

import java.util.List;

/**
 * Subclassing TypeToken keeps List<Article> available at runtime, so Gson can build a typed list.
 */
class ArticleListType extends TypeToken<List<Article>> {

    final ArticleSyncProcessor2 owner;

    ArticleListType(final ArticleSyncProcessor2 owner){
        this.owner = owner;
    }

}
