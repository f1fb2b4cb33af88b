/*
 * Holds the generic type List<PriceList> so Gson can read a price list response; owner only keeps
 * the processor that created it.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.PriceList;

import java.util.List;

class PriceListTypeToken extends TypeToken<List<PriceList>>{
    final SyncPriceListProcessor owner;
    PriceListTypeToken(SyncPriceListProcessor syncPriceListProcessor){
        owner = syncPriceListProcessor;
    }
}
