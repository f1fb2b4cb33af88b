/*
 * A Gson TypeToken that captures List<PriceListDetail> as its generic type and keeps the processor
 * that created it.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.PriceListDetail;

import java.util.List;

class PriceListDetailListType extends TypeToken<List<PriceListDetail>> {

    PriceListDetailListType(PriceListDetailSyncProcessor priceListDetailSyncProcessor) {
        this.processor = priceListDetailSyncProcessor;
    }

    final PriceListDetailSyncProcessor processor;
}
