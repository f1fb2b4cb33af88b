/*
 * Captures the generic List of ComponentLine type in a TypeToken subclass, so Gson can parse a
 * JSON array into that list.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.ComponentLine;

import java.util.List;

class ComponentListType extends TypeToken<List<ComponentLine>> {
    final ComponentSyncProcessor processor;

    ComponentListType(ComponentSyncProcessor processor) {
        this.processor = processor;
    }
}
