/*
 * Refreshes incomplete transfer-out documents with the server's copy. start loads them with
 * listIncompleteNew and calls fetchNextTransferOut. That method sends a gzip GET for the document
 * at workIndex, identified by its doc number and its source and destination store ids. The success
 * callback parses the reply, overwrites the matching local document and its lines, advances
 * workIndex and fetches the next; the error callback skips the document on 400 or other server
 * codes and stops on a network error. An empty list completes straight away through the listener
 * or a completion broadcast.
 */
package app.sync;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.TransferOut;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;

public class TransferOutSyncProcessor2 extends BaseSyncProcessor { 
    private final AppDatabase database;
    private SyncCallback listener;
    /**
     * Shared between start and the callbacks; workIndex points at the document whose request is in
     * flight.
     */
    private List<TransferOut> transferOuts;
    private int workIndex;

    public TransferOutSyncProcessor2(Context context, iReapApplication app) {
        super(context, app);
        database = AppDatabase.getInstance(context);
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        // Shows a placeholder count of 1 with 0 done until the number of documents is known.
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_to_fix), 1, 0);
        transferOuts = database.transferOutDao.listIncompleteNew();
        workIndex = 0;
        if (transferOuts != null && !transferOuts.isEmpty()) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_to_fix), transferOuts.size(), 0);
        }
        fetchNextTransferOut();
    }

    private void fetchNextTransferOut() {
        // Fetched once per document and reused inside the response lambda.
        Gson gson = getApplication().getGson();
        if (transferOuts == null || workIndex >= transferOuts.size()) {
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
            return;
        }

        android.util.Log.d("SyncTransOutProcessor","download transfer out fix workindex: "+workIndex);

        TransferOut transferOut = transferOuts.get(workIndex);

        // The serialized document is only logged; the GET sends no body.
        String transferoutStr = gson.toJson(transferOut);
        android.util.Log.d("SyncTransOutProcessor","transfer out json: "+transferoutStr);

        android.net.Uri.Builder builder = android.net.Uri.parse(ApiUrls.transferOutUrl).buildUpon();
        // Example: doc number D1 moving from store 3 to store 7 requests the get path with
        // docnum=D1, sourceid=3 and destid=7.
        String urlStr = builder.appendPath("get")
                .appendQueryParameter("docnum", transferOut.getDocNum())
                .appendQueryParameter("sourceid", String.valueOf(transferOut.getSourceStore().getId()))
                .appendQueryParameter("destid", String.valueOf(transferOut.getDestinationStore().getId()))
                .build()
                .toString();
        android.util.Log.d("SyncTransOutProcessor","add url: "+urlStr);


        GzipStringRequest req = new GzipStringRequest(
                Request.Method.GET,
                urlStr,
                (String response) -> {
                    try {
                        TransferOut transferOut2 = gson.fromJson(response, TransferOut.class);
                        // The server copy only overwrites a row that findByDocNum returns, and that
                        // row keeps its local id. A response with no local match is dropped.
                        TransferOut existing = database.transferOutDao.findByDocNum(transferOut2);
                        if (existing != null) {
                            transferOut2.setId(existing.getId());
                            database.transferOutDao.updateWithLines(transferOut2);
                        }
                        workIndex++;
                        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_to_fix), transferOuts.size(), workIndex);
                        fetchNextTransferOut();
                    } catch (Exception e) {
                        android.util.Log.e("SyncTransOutProcessor", "parse error", e);
                        sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_to_fix) + ").", 1, 1);
                    }
                },
                (VolleyError error) -> {
                    android.util.Log.d("SyncTransOutProcessor","error posting transfer in "+transferOut.getDocNum());
                    ErrorInfo errorInfo = toErrorInfo(error);
                    // Code 0 ends the run as a network error; a 400 or any other code leaves the
                    // local copy unchanged and moves on to the next document.
                    if (errorInfo.getCode() == 0) {
                        sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
                    }
                    else if (errorInfo.getCode() == 400) {
                        workIndex++;
                        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_to_fix), transferOuts.size(), workIndex);
                        fetchNextTransferOut();
                    } else {
                        workIndex++;
                        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_to_fix), transferOuts.size(), workIndex);
                        fetchNextTransferOut();
                    }
                }
        ) {
            // Replaces the default headers with Accept-Encoding: gzip alone.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Encoding", "gzip");
                return params;
            }
        };

        RequestManager.getInstance().addToQueue(req);
    }
}
