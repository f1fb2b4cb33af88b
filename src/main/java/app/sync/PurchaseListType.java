/*
 * Captures the generic List of InAppPurchase type in a TypeToken subclass, so Gson can parse a
 * JSON array into that list.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.InAppPurchase;

import java.util.List;

class PurchaseListType extends TypeToken<List<InAppPurchase>> {
    final PurchaseSyncProcessor processor;

    PurchaseListType(PurchaseSyncProcessor processor) {
        this.processor = processor;
    }
}
