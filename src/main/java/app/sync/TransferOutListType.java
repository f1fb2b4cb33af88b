package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.TransferOut;

import java.util.List;

// Captures the generic list type for Gson.
class TransferOutListType extends TypeToken<List<TransferOut>> {
    /**
     * getType() returns the generic superclass List<TransferOut>; owner plays no part in it.
     */
    final TransferOutSync owner;

    TransferOutListType(TransferOutSync owner) {
        super();
        this.owner = owner;
    }
}
