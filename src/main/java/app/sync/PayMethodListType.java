/*
 * Captures the generic type List<PayMethod> so Gson can turn a JSON array into pay-method objects.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.PayMethod;

import java.util.List;

class PayMethodListType extends TypeToken<List<PayMethod>> {
    final PayMethodSyncProcessor processor;

    PayMethodListType(PayMethodSyncProcessor processor) {
        this.processor = processor;
    }
}
