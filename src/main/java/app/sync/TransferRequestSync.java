/*
 * Downloads transfer requests for this device in pages of up to 100 and stores the new ones that
 * come from the device's own store. startSync queues a gzip GET, and parseTransfers turns the body
 * into records and runs a TransferUpdater on a background thread. The updater saves matching
 * records while remembering the id and update time of the page's last record. It then POSTs those
 * values to the sync endpoint; when that succeeds, a full page starts another startSync and a
 * shorter one finishes through the callback or a completion broadcast. Fetch, parse, processing
 * and POST failures each close the status with an error message.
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
import com.rallalin.ireappro.model.TransferRequest;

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

public class TransferRequestSync extends BaseSyncProcessor {
    private SyncCallback callback;

    /**
     * Formats the time sent as synctime, with no zone or milliseconds, in the device's default
     * time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private final AppDatabase database;

    /**
     * Number of the page being fetched; startSync raises it before the request, so the first page
     * is #1 and all messages for that page show the same number.
     */
    private int pageIndex = 0;

    public TransferRequestSync(Context context, iReapApplication app) {
        super(context, app);
        database = AppDatabase.getInstance(context);
    }

    /**
     * A parse exception closes with a server error naming the page. A null or empty page finishes
     * at once without posting a sync time.
     */
    private void parseTransfers(String response) {

        Gson gson = getApplication().getGson();
        Type listToken = new TransferListToken(this).getType();

        List<TransferRequest> transferRequests;
        try {
            transferRequests = gson.fromJson(response, listToken);
        } catch (Exception ex) {
            Log.e( "SyncDownTRProces", "parse error", ex);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_tr) + " #" + pageIndex + ").", 1, 1);
            return;
        }

        if (transferRequests != null && !transferRequests.isEmpty()) {
            TransferUpdater articleTask = new TransferUpdater(getContext(), database, transferRequests);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(articleTask);
            executor.shutdown();
        } else {
            if (callback != null) {
                callback.onSyncFinished();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    /**
     * Code 0 means a network error, 400 a bad request and any other code a server error; each
     * closes the status with the page number.
     */
    private void onTransferFetchError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_download_tr) + " #" + pageIndex + ").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_tr) + " #" + pageIndex + ").", 1, 1);
        }
    }

    @Override
    public void startSync() {
        pageIndex++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_tr) + " #" + pageIndex, 1, 0);
        // Every page uses the same query: mobileid, lastupdate=true and a cap of 100 results,
        // which matches the full-page test in run.
        String transferUrlWithQuery = Uri.parse(ApiUrls.transferListUrl)
                .buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("lastupdate", "true")
                .appendQueryParameter("maxresult", String.valueOf(100))
                .build().toString();

        GzipStringRequest gzipStringRequest = new GzipStringRequest(Request.Method.GET,
                transferUrlWithQuery,
                response -> parseTransfers(response),
                error -> onTransferFetchError(error)) {
            // Besides asking for gzip, the request repeats the mobile reference in a MobileIdx
            // header.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                headers.put("MobileIdx", SalesFilter.getInstance().getReference());
                return headers;
            }
        };

        RequestManager.getInstance().addToQueue(gzipStringRequest);
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * Background task for one downloaded page. Its hasMore, lastUpdate and lastId fields are
     * filled by run and read by onProcessed and onMoreFetched on the same instance.
     */
    public class TransferUpdater implements Runnable {
        private final Context context;
        private final AppDatabase database;
        private final List<TransferRequest> transferRequests;
        private boolean hasMore = false;
        private Date lastUpdate = null;
        private int lastId = 0;

        public TransferUpdater(Context context, AppDatabase database, List<TransferRequest> transferRequests) {
            this.context = context;
            this.database = database;
            this.transferRequests = transferRequests;
        }

        /**
         * The response body is not read; success alone decides, and hasMore chooses between
         * fetching the next page and finishing.
         */
        private void onMoreFetched(final JSONObject response) {
            if (hasMore) {
                startSync();
            } else {
                if (callback != null) {
                    callback.onSyncFinished();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            }
        }

        /**
         * POST failures close the status with the error kind and a lastSync label instead of a
         * page number, and no further page is fetched.
         */
        private void onMoreError(VolleyError error) {
            ErrorInfo errorInfo = toErrorInfo(error);
            if (errorInfo.getCode() == 0) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
            } else if (errorInfo.getCode() == 400) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_download_tr) + " lastSync).", 1, 1);
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_tr) + " lastSync).", 1, 1);
            }
        }

        /**
         * The argument is true when run finished the loop and false after an exception, which
         * closes with the looping message. On the true path the POST goes out whenever lastUpdate
         * is set, for short pages too.
         */
        private void onProcessed(Boolean hasMore) {
            if (hasMore) {
                // A null lastUpdate means the page's last record carried no update time, so the
                // sync ends without posting and without another page, even after a full page.
                if (lastUpdate != null) {
                    String lastSync = dateFormat.format(lastUpdate);

                    // synctime and lastid come from the last record of the page in list order,
                    // not the newest or highest.
                    String transferUrlWithQuery = Uri.parse(ApiUrls.transferSyncUrl)
                            .buildUpon()
                            .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .appendQueryParameter("objecttype", "TR")
                            .appendQueryParameter("synctime", lastSync)
                            .appendQueryParameter("lastid", String.valueOf(lastId))
                            .build().toString();

                    // A POST with no body; all values travel in the query string.
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                            transferUrlWithQuery,
                            null,
                            response -> onMoreFetched(response),
                            error -> onMoreError(error));

                    RequestManager.getInstance().addToQueue(jsonObjectRequest);
                } else {
                    if (callback != null) {
                        callback.onSyncFinished();
                    } else {
                        sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                    }
                }
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_download_tr) + ").", 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                // Progress counts records: position 0 of the page size first, then 1 up to the
                // size after each record.
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_download_tr) + " #" + pageIndex, transferRequests.size(), 0);
                // a full page means more records may be waiting on the server
                hasMore = transferRequests.size() >= 100;
                int i = 1;
                for (TransferRequest transferRequest: transferRequests) {
                    Log.d("ProcTRTask", "updating id: " + transferRequest.getId());
                    // A record is inserted only if it is not found locally and its source store
                    // matches this device's store. lastId and lastUpdate move on every record, so
                    // the marker passes the skipped ones too; lastId is read before saveRequest
                    // replaces the id with the local row id.
                    lastId = transferRequest.getId();
                    if (database.transferRequestDao.findByDocNum(transferRequest) == null) {
                        // A null source store, device or device store throws here. That stops the
                        // loop and leads to onProcessed(false), with the earlier records already
                        // saved.
                        if (transferRequest.getSourceStore().getId() == getApplication().getDevice().getStore().getId()) {
                            database.transferRequestDao.saveRequest(transferRequest);
                        }
                    }
                    lastUpdate = transferRequest.getUpdateTime();
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_download_tr) + " #" + pageIndex, transferRequests.size(), i);
                    i++;
                }

                // Reached only when every record was handled without an exception.
                onProcessed(true);
            } catch (Exception e) {
                Log.e("ProcTRTask", "Error processing article ", e);
                onProcessed(false);
            }
        }

    }
}
