package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.CalroLiaDTO;

import java.util.List;

// Captures the generic list type for Gson.
class CalroLiaListType extends TypeToken<List<CalroLiaDTO>> {
    final CalroLiaSync owner;

    CalroLiaListType(CalroLiaSync owner) {
        super();
        this.owner = owner;
    }
}
