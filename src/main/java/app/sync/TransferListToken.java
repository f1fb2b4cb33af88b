/*
 * Captures the generic type List of TransferRequest so Gson can turn the transfer JSON array into
 * records.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.TransferRequest;

import java.util.List;

class TransferListToken extends TypeToken<List<TransferRequest>> {
    final TransferRequestSync owner;
    TransferListToken(TransferRequestSync owner) {
        super();
        this.owner = owner;
    }
}
