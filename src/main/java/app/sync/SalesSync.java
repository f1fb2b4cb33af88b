/*
 * Uploads unsynced sales in batches of up to 20, one POST at a time, and keeps loading new batches
 * until none remain or the short-batch limit is reached. startSync loads a batch, and uploadNext
 * posts the record at the index. onPosted marks the record synced and onPostError skips it, and
 * both then call uploadNext again. When a batch is exhausted, uploadNext increments page and calls
 * startSync, so the loop continues with no outside call. Upload errors and records that cannot be
 * turned into JSON are also reported through ApiUrls.sendLog.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Sales;

import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesSync extends BaseSyncProcessor {
    private final AppDatabase store;
    /**
     * Batch counter: 0 on the first load, and shown to the user one-based.
     */
    private int page = 0;
    private List<Sales> sales;
    private int index;
    private int emptyBatches = 0;
    /**
     * Records marked synced in the current batch; startSync reads it for the previous batch before
     * resetting it.
     */
    private int syncedInBatch = 0;
    private SyncCallback listener;
    private final Context context;

    public SalesSync(Context c, iReapApplication app) {
        super(c, app);
        this.context = c;
        this.store = AppDatabase.getInstance(c);
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    @Override
    public void startSync() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales) + " #" + (page + 1), 1, 0 );

        sales = this.store.salesDao.getUnsyncedSalesLimit(20);
        index = 0;
        // Example: batch #2 holds 20 records that all fail with a 500, so syncedInBatch stays 0;
        // the next startSync sees page 1 and stalled true and counts that full batch. Five such
        // batches end the loop even though records remain.
        boolean stalled = page > 0 && syncedInBatch == 0;
        syncedInBatch = 0;
        // Records skipped after an error are not marked uploaded and return in the next
        // getPending, so a short batch repeats. Full batches of 20 are counted only when the
        // previous batch uploaded nothing.
        if (sales != null && (sales.size() < 20 || stalled)) {
            if (!sales.isEmpty()) {
                emptyBatches++;
            }
        }
        // stop after several short batches so the loop cannot run forever
        if (sales != null && !sales.isEmpty() && emptyBatches < 5) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales) + " #" + (page + 1), sales.size(), 0 );
            uploadNext();
            return;
        }
        if (this.listener != null) {
            this.listener.onComplete();
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1 );
        }
    }

    private void onPosted(Sales docs, JSONObject response) {
        response.toString();
        // Only records the server accepted are marked, so they drop out of the next
        // getUnsyncedSalesLimit query.
        this.store.salesDao.markSynced(docs);
        syncedInBatch++;
        index = index + 1;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales) + " #" + (page + 1), sales.size(), index );
        uploadNext();
    }

    private void onPostError(Sales docs, VolleyError e) {
        new StringBuilder().append("error posting sales ").append(docs.getDocNum());
        ErrorInfo errorInfo = toErrorInfo(e);
        // A failing log upload is caught, so it cannot stop the error handling below.
        try {
            ApiUrls.sendLog(context, SalesFilter.getInstance().getReference(), "ERROR", "callback response problem " + errorInfo.getExceptionMessage() + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
        } catch (Exception e2) {
            Log.e("SyncSalesProcessor", "error sending log", e2);
        }
        // Code 0 ends the sync with a network error and leaves the batch unfinished; every other
        // code skips the record, which stays unsynced.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1 );

        } else {
            if (errorInfo.getCode() == 400) {
                index += 1;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales) + " #" + (page + 1), sales.size(), index );
                uploadNext();
            } else {
                index += 1;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales) + " #" + (page + 1), sales.size(), index );
                uploadNext();
            }
        }
    }

    private void uploadNext(){
        Gson gson = this.getApplication().getGson();
        if (sales != null && index < sales.size()) {
            new StringBuilder().append("uploading sales workindex: ").append(index);
            Sales docs = sales.get(index);
            String docsJson = gson.toJson(docs);
            new StringBuilder().append("sales json: ").append(docsJson);
            JSONObject jsonArticle = null;

            Uri baseUri = Uri.parse(ApiUrls.salesUrl);
            Uri.Builder builder = baseUri.buildUpon()
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference());

            String url = builder.build().toString();

            new StringBuilder().append("add url: ").append(url);

            try {
                jsonArticle = new JSONObject(docsJson);
            } catch (JSONException jsonException) {
                Log.e("SyncSalesProcessor", "error creating JSONObject from: " + docsJson);
                Log.e("SyncSalesProcessor", "error processing sales no: " + docs.getDocNum());
                // The record is skipped, reported, and the next one is tried; it stays unsynced
                // and returns in a later batch.
                index += 1;
                try {
                    ApiUrls.sendLog(context, SalesFilter.getInstance().getReference(), "ERROR", "json parsing problem " + jsonException.getMessage() + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
                } catch (Exception e) {
                    Log.e("SyncSalesProcessor", "error sending log", e);
                }
                uploadNext();
                return;
            }

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonArticle,
                    (res) -> SalesSync.this.onPosted(docs,res),
                    (e) -> SalesSync.this.onPostError(docs,e));

            RequestManager.getInstance().addToQueue(req);
            return;
        }
        // Reaching the end of a batch always loads the next one; the loop ends only inside
        // startSync.
        this.page += 1;
        startSync();
    }
}
