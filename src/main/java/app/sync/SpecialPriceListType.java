/*
 * Gson TypeToken whose getType() gives List<SpecialPrice> for deserializing price lists; each
 * constructor only stores its processor argument.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.SpecialPrice;

import java.util.List;

class SpecialPriceListType extends TypeToken<List<SpecialPrice>> {
    final Object processor;

    SpecialPriceListType(SyncSpecialPriceProcessor processor) {
        this.processor = processor;
    }

    SpecialPriceListType(SpecialPriceSyncProcessor processor) {
        this.processor = processor;
    }
}
