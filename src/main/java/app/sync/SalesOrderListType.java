/*
 * Gives Gson the generic type List<SalesOrder> for decoding a downloaded page's content array.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.SalesOrder;

import java.util.List;

class SalesOrderListType extends TypeToken<List<SalesOrder>> {
    final SalesOrderSyncProcessor3 outer;

    SalesOrderListType(SalesOrderSyncProcessor3 outer) {
        this.outer = outer;
    }
}
