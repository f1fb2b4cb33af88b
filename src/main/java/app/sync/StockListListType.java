/*
 * Gson type token for deserializing a JSON array into StockList objects.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.StockList;

import java.util.List;

class StockListListType extends TypeToken<List<StockList>> {
}
