/*
 * Captures the generic List<Category> type so Gson can deserialize category arrays.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.Category;

import java.util.List;

class CategoryListType extends TypeToken<List<Category>> {
}
