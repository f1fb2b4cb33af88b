/*
 * Uploads up to 20 unsynced point transactions, one POST at a time, and marks each one synced as
 * soon as the server accepts it. startSync loads the batch and resets the index. uploadNext posts
 * the record at the index, and onPosted or onPostError advance the index and call uploadNext
 * again, so only one request is in flight. When the index passes the end of the batch, the sync
 * ends through the listener or a completion broadcast; this class does not load another batch
 * itself.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.PointTrx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class PointTrxSync extends BaseSyncProcessor {
    private final AppDatabase store;
    private SyncCallback listener;
    private List<PointTrx> trxs;
    /**
     * Position in trxs of the record being uploaded; it also serves as the progress count.
     */
    private int index;
    /**
     * Counts non-empty batches shorter than 20 over every startSync call on this instance; once it
     * reaches 5, startSync completes without uploading.
     */
    private int emptyBatches = 0;

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    public PointTrxSync(Context c, iReapApplication app) {
        super(c, app);
        this.store = AppDatabase.getInstance(c);
    }

    private void onPosted(com.rallalin.ireappro.model.PointTrx point, JSONObject response) {
        response.toString();
        // Marking the record before moving on keeps an accepted record out of the next
        // queryUnsynced batch.
        this.store.pointTrxDao.markSynced(point);
        this.index += 1;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_point_trx), trxs.size(), index );
        uploadNext();
    }

    private void onPostError(com.rallalin.ireappro.model.PointTrx point, VolleyError error) {
        new StringBuilder().append("error posting point trx ").append(point.getDocNum());
        ErrorInfo errorInfo = toErrorInfo(error);
        // A network failure ends the whole sync, and this record and the rest of the batch stay
        // unsynced. Any other code skips only this record, which stays unsynced for a later batch.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1 );

        } else {
            if (errorInfo.getCode() == 400) {
                index += 1;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_point_trx), trxs.size(), index );
                uploadNext();
            } else {
                index += 1;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_point_trx), trxs.size(), index );
                uploadNext();
            }
        }
    }

    private void uploadNext(){
        Gson gson = this.getApplication().getGson();
        if (trxs != null && this.index < this.trxs.size()) {
            new StringBuilder().append("uploading point trx workindex: ").append(this.index);
            com.rallalin.ireappro.model.PointTrx point = trxs.get(this.index);
            String pointJson = gson.toJson(point);
            Log.e("SyncPointTrxProcessor", pointJson);
            JSONObject jsonArticle = null;

            Uri baseUri = Uri.parse(ApiUrls.pointTrxUrl);
            Uri.Builder builder = baseUri.buildUpon()
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference());

            String url = builder.build().toString();
            // The signature covers the URL with only the mobileid parameter and is sent in the
            // XCode header, not in the query.
            String xCodeValue = ApiUrls.computeXCode(url);

            new StringBuilder().append("add url: ").append(url);

            try {
                jsonArticle = new JSONObject(pointJson);
            } catch (JSONException jsonException) {
                Log.e("SyncPointTrxProcessor", "error creating JSONObject from: " + pointJson);
                Log.e("SyncPointTrxProcessor", "error processing point trx no: " + point.getDocNum());
                // A record that cannot become a JSONObject is skipped without being marked synced;
                // the recursion is bounded by the batch size of 20.
                index += 1;
                uploadNext();
                return;
            }



            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonArticle,
                    (res) -> PointTrxSync.this.onPosted(point, res),
                    (e) -> PointTrxSync.this.onPostError(point, e))
            {
                @Override
                public Map<String, String> getHeaders(){
                    Map<String, String> stringStringMap = new HashMap<>();
                    stringStringMap.put("XCode", xCodeValue);
                    return stringStringMap;
                }
            };
            RequestManager.getInstance().addToQueue(req);
            return;
        }
        if (listener != null) {
            listener.onComplete();
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1 );

        }
    }

    @Override
    public void startSync() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_point_trx), 1, 0 );

        trxs = this.store.pointTrxDao.queryUnsynced(20);
        index = 0;
        // Example: batches of 7 records on five calls bring emptyBatches to 5, and the fifth call
        // completes without uploading; an empty list never increments it.
        if (this.trxs != null && this.trxs.size() < 20) {
            if (!this.trxs.isEmpty()) {
                emptyBatches++;
            }
        }
        // stop after several short batches so the loop cannot run forever
        if (trxs != null && !trxs.isEmpty() && emptyBatches < 5) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_point_trx), trxs.size(), 0 );
            uploadNext();
            return;
        }
        if (this.listener != null) {
            this.listener.onComplete();
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1 );
        }
    }
}
