package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.InvBalanceDTO;

import java.util.List;

// Captures the generic list type for Gson.
class InvBalanceListType extends TypeToken<List<InvBalanceDTO>> {
    final InvBalanceSync owner;

    InvBalanceListType(InvBalanceSync owner) {
        super();
        this.owner = owner;
    }
}
