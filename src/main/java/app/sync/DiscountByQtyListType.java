/*
 * Gives Gson the generic type List<DiscountByQty> for decoding a page's content array.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.DiscountByQty;

import java.util.List;

class DiscountByQtyListType extends TypeToken<List<DiscountByQty>> {
    final DiscountByQtySyncProcessor outer;

    DiscountByQtyListType(DiscountByQtySyncProcessor outer) {
        this.outer = outer;
    }
}
