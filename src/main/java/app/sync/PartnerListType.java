/*
 * Gson type token that captures List<Partner>, so a JSON array can be read into that list.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.Partner;

import java.util.List;

class PartnerListType extends TypeToken<List<Partner>> {

    final PartnerSyncProcessor outer;

    PartnerListType(PartnerSyncProcessor out) {
        super();
        this.outer = out;
    }

}
