/*
 * Gson type token for deserializing a JSON array into ExpenseMaster objects.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.ExpenseMaster;

import java.util.List;

class ExpenseMasterListType extends TypeToken<List<ExpenseMaster>> {
}
