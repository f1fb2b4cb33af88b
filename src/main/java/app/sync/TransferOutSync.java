/*
 * Downloads transfer-out records for this device as the source, in pages of up to 100, and copies
 * their status, updater and update time onto matching local records. startSync queues a gzip GET
 * and counts the page. processResponse parses the JSON array and runs a TransferOutProcessor on a
 * worker thread. The processor updates the matches, then POSTs a TOStatus call carrying the update
 * time and id of the last matched record. Only the response to that call decides whether startSync
 * fetches another page, and a set listener replaces the completion broadcast.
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
import com.rallalin.ireappro.model.TransferOut;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONObject;

public class TransferOutSync extends BaseSyncProcessor {
    private final AppDatabase store;
    /**
     * One-based number of the current page request, incremented before each request and used in
     * progress and error messages.
     */
    private int page = 0;
    /**
     * Formats synctime in the device's local time to the second, with no zone or fraction.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SyncCallback listener;

    public TransferOutSync(Context c, iReapApplication app) {
        super(c, app);
        this.store = AppDatabase.getInstance(c);
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    @Override
    public void startSync() {
        // Incrementing first makes the first request #1.
        page += 1;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_to_source) + " #" + page, 1, 0 );

        Uri baseUri = Uri.parse(ApiUrls.transferOutBySourceUrl);

        // No page index is sent; every request uses the same URL with lastupdate=true and a limit
        // of 100.
        Uri.Builder builder = baseUri.buildUpon()
                .appendPath("bysource")
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("lastupdate", "true")
                .appendQueryParameter("maxresult", String.valueOf(100));

        String url = builder.build().toString();

        GzipStringRequest req = new GzipStringRequest(
                Request.Method.GET,
                url,
                TransferOutSync.this::processResponse,
                TransferOutSync.this::handleError){
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> stringStringMap = new HashMap<>();
                stringStringMap.put("Accept-Encoding", "gzip");
                stringStringMap.put("MobileIdx", SalesFilter.getInstance().getReference());
                return stringStringMap;
            }
        };

        RequestManager.getInstance().addToQueue(req);
    }

    private void processResponse(String response) {
        Gson gson = getApplication().getGson();
        Type listType = new app.sync.TransferOutListType(this).getType();

        List<TransferOut> transferouts = null;

        try {
            // The body is parsed as a bare JSON array; a null result or an empty list ends the
            // sync as complete.
            transferouts = gson.fromJson(response, listType);
        } catch (Exception e) {
            Log.e("SyncDownTOBySourProces", "parse error", e);
            // A parse failure closes the sync with a server error naming the page and does not
            // retry.
            String msg = getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_to_source) + " #" + page + ").";
            sendStatusBroadcast("STATUS_CLOSE", msg, 1, 1 );
            return;
        }

        if (transferouts == null || transferouts.isEmpty()) {
            if (this.listener != null) {
                this.listener.onComplete();
                return;
            }
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1 );
            return;
        }
        // Processing runs on a fresh single-thread executor; shutdown lets that one task finish,
        // and then the thread ends.
        TransferOutProcessor transferOutProcessor = new TransferOutProcessor(getContext(), store, transferouts);
        ExecutorService mainTaskExecutor = Executors.newSingleThreadExecutor();
        mainTaskExecutor.execute(transferOutProcessor);
        mainTaskExecutor.shutdown();
    }

    private void handleError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", this.getContext().getString(R.string.error_network), 1, 1 );

        } else {
            // 400 and all other non-zero codes close with the page number; code 0 reports a
            // network error.
            if (errorInfo.getCode() == 400) {
                String msg = getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_download_to_source) + " #" + page + ").";
                sendStatusBroadcast("STATUS_CLOSE", msg, 1, 1 );

            } else {
                String msg = getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_to_source) + " #" + page + ").";
                sendStatusBroadcast("STATUS_CLOSE", msg, 1, 1 );
            }
        }
    }

    public class TransferOutProcessor implements Runnable {
        private final Context context;
        private final AppDatabase store;
        private final List<TransferOut> transferOuts;
        /**
         * True when the page held 100 or more records; it is read only after the TOStatus call
         * succeeds.
         */
        private boolean hasMore = false;
        /**
         * Update time and id of the last record in list order that matched a local record; they
         * stay null and 0 when none matched.
         */
        private Date lastUpdateTime = null;
        private int lastId = 0;

        public TransferOutProcessor(Context c, AppDatabase store, List<TransferOut> transferOuts) {
            this.context = c;
            this.store = store;
            this.transferOuts = transferOuts;
        }

        /**
         * The response body is ignored; a full page starts the next request, otherwise the sync
         * completes.
         */
        private void onBatchSaved(JSONObject response) {
            if (hasMore) {
                startSync();
            } else {
                if (listener != null) {
                    listener.onComplete();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1 );
                }
            }
        }

        private void onUploadError(VolleyError e) {
            ErrorInfo errorInfo = toErrorInfo(e);
            // Errors from the TOStatus call close the sync without a page number.
            if (errorInfo.getCode() == 0) {
                sendStatusBroadcast("STATUS_CLOSE", TransferOutSync.this.getContext().getString(R.string.error_network), 1, 1 );
            } else {
                if (errorInfo.getCode() == 400) {
                    sendStatusBroadcast("STATUS_CLOSE", TransferOutSync.this.getContext().getString(R.string.error_badrequest), 1, 1 );
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", TransferOutSync.this.getContext().getString(R.string.error_server), 1, 1 );
                }
            }
        }

        private void finishBatch(Boolean success) {
            if (!success) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_download_to_source) + ").", 1, 1 );
                return;
            }

            // With no matched record there is nothing to acknowledge, so the sync completes here
            // without the POST, even when the page was full and hasMore is true.
            if (this.lastUpdateTime == null) {
                if (listener != null) {
                    listener.onComplete();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1 );
                }
                return;
            }
            String lastUpdate = dateFormat.format(this.lastUpdateTime);

            Uri baseUri = Uri.parse(ApiUrls.transferOutStatusUrl);

            Uri.Builder builder = baseUri.buildUpon()
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .appendQueryParameter("objecttype", "TOStatus")
                    .appendQueryParameter("synctime", lastUpdate)
                    .appendQueryParameter("lastid", String.valueOf(this.lastId));

            String url = builder.build().toString();


            // A POST with no body; all data is sent in the query parameters.
            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    null,
                    TransferOutProcessor.this::onBatchSaved,
                    TransferOutProcessor.this::onUploadError);

            RequestManager.getInstance().addToQueue(req);

        }

        @Override
        public void run() {
            try {
                TransferOutSync.this.sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_download_to_source) + " #" + TransferOutSync.this.page, transferOuts.size(), 0 );

                int counter = 1;
                // a full page means the server may hold more records
                this.hasMore = transferOuts.size() >= 100;

                for (TransferOut transferOut :
                        transferOuts) {
                    new StringBuilder().append("updating id: ").append(transferOut.getId());
                    transferOut.dump();

                    // Records without a local match are skipped but still counted in the progress.
                    TransferOut existing = this.store.transferOutDao.findByDocNum(transferOut);
                    if (existing != null) {
                        // Only status, updater and update time are copied; the other fields of the
                        // local record stay as stored.
                        existing.setStatus(transferOut.getStatus());
                        existing.setUpdateBy(transferOut.getUpdateBy());
                        existing.setUpdateTime(transferOut.getUpdateTime());
                        this.store.transferOutDao.updateStatus(existing);
                        this.lastId = transferOut.getId();
                        this.lastUpdateTime = transferOut.getUpdateTime();
                    }
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_download_to_source) + " #" + TransferOutSync.this.page, transferOuts.size(), counter );
                    counter += 1;
                }
                // Reached only when every record was handled; an exception during the loop sends
                // false instead, so no acknowledgement is sent and the sync closes.
                finishBatch(Boolean.TRUE);
            } catch (Exception e) {
                Log.e("ProcTOBySourceTask", "Error processing article ", e);
                finishBatch(Boolean.FALSE);
            }
        }
    }
}
