/*
 * Captures the generic type List<Store> so Gson can turn a JSON array into store objects.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.Store;

import java.util.List;

class StoreListType extends TypeToken<List<Store>> {
    final StoreSyncProcessor processor;

    StoreListType(StoreSyncProcessor processor) {
        this.processor = processor;
    }
}
