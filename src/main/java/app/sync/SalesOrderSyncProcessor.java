/*
 * Uploads sales order mappings in batches and records which ones were synced. startSync reads up
 * to 20 pending batches, and uploadNextBatch posts them one at a time as a gzip request signed
 * with an XCode header. Each reply callback advances batchIndex and calls uploadNextBatch again;
 * after the last batch, page is incremented and startSync reads again. The step ends when a read
 * is empty or the partial-read limit is reached, and then starts the listener or closes the
 * dialog. A network failure closes the sync; any other failure skips the batch.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.SalesOrderMapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.SalesFilter;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;

import org.json.JSONArray;

public class SalesOrderSyncProcessor extends BaseSyncProcessor {
    private final AppDatabase database;
    private final Context context;
    /**
     * Counts completed reads and is used only in progress text.
     */
    private int page = 0;
    private List<List<SalesOrderMapping>> pendingBatches;
    private SyncCallback listener;
    /**
     * Index of the next batch in pendingBatches; reset to 0 on every read.
     */
    private int batchIndex;
    /**
     * Set when a batch of the current read is marked synced.
     */
    private boolean readSynced = true;

    public SalesOrderSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        database = AppDatabase.getInstance(context);
        this.context = context;
    }

    /**
     * Records the sync time of every mapping in the batch before moving on, and flags the read as
     * having synced a batch.
     */
    private void onBatchUploaded(List<SalesOrderMapping> batch, String response) {
        for (SalesOrderMapping mapping : batch) {
            database.salesOrderMappingDao.updateSyncTime(mapping);
        }
        readSynced = true;
        batchIndex++;
        sendStatusBroadcast("STATUS_SHOW",
                getContext().getString(R.string.text_sync_progress_sales)+" #" + (page + 1), pendingBatches.size(), batchIndex);
        uploadNextBatch();
    }

    /**
     * Every failure goes to the remote log first. Code 0 closes the sync. 400 and every other
     * code, including the parse fallback 1, skip the batch without recording its sync time and
     * continue with the next one.
     */
    private void onBatchError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        try {
            ApiUrls.sendLog(context, SalesFilter.getInstance().getReference(), "ERROR", "callback response problem "+errorInfo.getExceptionMessage()+", version " + Build.VERSION.RELEASE+", "+ApiUrls.getDeviceInfo());
        } catch (Exception e) {
            Log.e("SyncSOMappingProcessor", "error send log"+e.getMessage(), e);
        }
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            batchIndex++;
            sendStatusBroadcast("STATUS_SHOW",
                    getContext().getString(R.string.text_sync_progress_sales)+" #"+(page+1), pendingBatches.size(), batchIndex);
            uploadNextBatch();
        } else {
            batchIndex++;
            sendStatusBroadcast("STATUS_SHOW",
                    getContext().getString(R.string.text_sync_progress_sales)+" #"+(page+1), pendingBatches.size(), batchIndex);
            uploadNextBatch();
        }
    }

    private void uploadNextBatch() {
        iReapApplication application = getApplication();
        Gson gson = application.getGson();
        // Once every batch of the read has been handled, or none was read, page advances and
        // startSync reads again.
        if (pendingBatches != null && batchIndex < pendingBatches.size()) {
            List<SalesOrderMapping> batch = pendingBatches.get(batchIndex);
            // send the server id of each sales order instead of the local one
            for (SalesOrderMapping salesOrderMapping : batch) {
                salesOrderMapping.getSalesOrder().setId(salesOrderMapping.getSalesOrder().getIdFromServer());
            }
            String requestJson = gson.toJson(batch);

            String addUrl = Uri.parse(ApiUrls.SALES_ORDER_MAPPING_URL).buildUpon()
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build().toString();
            // The XCode value is derived from the final URL, mobileid included, so it has to be
            // computed after the URL is built.
            String xCode = ApiUrls.computeXCode(addUrl);
            JSONArray jsonObject = null;
            // A batch that cannot be turned into a JSON array is skipped without a progress
            // broadcast, and the recursive call moves on to the next batch.
            try {
                jsonObject = new JSONArray(requestJson);
            } catch (Exception e) {
                Log.e("SyncSOMappingProcessor", "error creating JSONObject from: " + requestJson);
                batchIndex++;

                try {
                    ApiUrls.sendLog(context, SalesFilter.getInstance().getReference(), "ERROR", "json parsing problem "+e.getMessage()+", version " + Build.VERSION.RELEASE+", "+ApiUrls.getDeviceInfo());
                } catch (Exception ex) {
                    Log.e("SyncSOMappingProcessor", "error send log"+ex.getMessage(), ex);
                }
                uploadNextBatch();
                return;
            }

            GzipStringRequest request2 = new GzipStringRequest(Request.Method.POST,
                    addUrl,
                    jsonObject,
                    response -> onBatchUploaded(batch, response),
                    error -> onBatchError(error)) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("XCode", xCode);
                    params.put("Accept-Encoding", "gzip");
                    return params;
                }
            };
            RequestManager.getInstance().addToQueue(request2);
        } else {
            page++;
            startSync();
        }
    }

    /**
     * Counts reads that returned fewer than 20 batches, or 20 after a read in which no batch
     * synced, over this processor's lifetime and is never reset. The fifth such read ends the step
     * without uploading it; for example, reads of 3, 3, 3, 3 and 3 batches upload only the first
     * four.
     */
    private int partialBatchCount = 0;

    @Override
    public void startSync() {
        sendStatusBroadcast("STATUS_SHOW",
                getContext().getString(R.string.text_sync_progress_sales)+" #"+(page+1), 1, 0);
        // The number of batches returned is compared with the same 20; a shorter non-empty read,
        // or a full one after a read in which no batch synced, counts toward the limit below.
        pendingBatches = database.salesOrderMappingDao.findNotUploaded(20);
        batchIndex = 0;
        if (pendingBatches != null && (pendingBatches.size() < 20 || !readSynced) && !pendingBatches.isEmpty()) {
            partialBatchCount++;
        }
        // Cleared only after the test above, so that test sees whether the previous read synced a
        // batch; the initial true keeps a first read of 20 from counting. For example, a read of
        // 20 whose batches all fail makes the next read of 20 count.
        readSynced = false;
        // Reads of 20 batches in which each earlier read synced at least one batch never count, so
        // the step keeps reading for as long as such reads come back.
        if (pendingBatches == null || pendingBatches.isEmpty() || partialBatchCount >= 5) {
            if (listener != null) {
                listener.startSync();
            } else {
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        } else {
            sendStatusBroadcast("STATUS_SHOW",
                    getContext().getString(R.string.text_sync_progress_sales)+" #"+(page+1), pendingBatches.size(), 0);
            uploadNextBatch();
        }
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
