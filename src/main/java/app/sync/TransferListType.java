/*
 * Captures the generic type List<TransferOut> for Gson; DownToDestSyncProcessor passes itself in
 * and uses getType to parse page content.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.TransferOut;

import java.util.List;

class TransferListType extends TypeToken<List<TransferOut>> {
    final DownToDestSyncProcessor outer;

    TransferListType(DownToDestSyncProcessor outer) {
        super();
        this.outer = outer;
    }
}
