/*
 * Holds the generic type List<InvTransDTO> so Gson can read the content array of a downloaded
 * page; owner only keeps the processor that created it.
 */
package app.sync;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.model.InvTransDTO;

import java.util.List;

class InvTransListTypeToken extends TypeToken<List<InvTransDTO>> {
    final SyncDownloadInvTransProcessor owner;
    InvTransListTypeToken(SyncDownloadInvTransProcessor syncDownloadInvTransProcessor){
        owner = syncDownloadInvTransProcessor;
    }
}
