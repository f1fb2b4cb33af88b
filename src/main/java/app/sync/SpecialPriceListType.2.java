package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.SpecialPrice;

import java.util.List;

/**
 * Carries the List<SpecialPrice> generic type so Gson can build a typed list. The processor field
 * is not read in this class.
 */
class SpecialPriceListType extends TypeToken<List<SpecialPrice>> {
    final SpecialPriceSyncProcessor processor;

    SpecialPriceListType(SpecialPriceSyncProcessor processor) {
        this.processor = processor;
    }
}
