package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.ZalriRo;

import java.util.List;

/**
 * Subclassing TypeToken keeps List<ZalriRo> available at runtime, so Gson builds
 * ZalriRo objects.
 */
class ZalriRoListType extends TypeToken<List<ZalriRo>> {

    ZalriRoListType(ZalriRoSyncProcessor zalriRoSyncProcessor) {
        this.processor = zalriRoSyncProcessor;
    }

    final ZalriRoSyncProcessor processor;
}
