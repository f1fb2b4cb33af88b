/*
 * Refreshes incomplete transfer requests from the server, one request at a time. start() loads the
 * incomplete requests and resets index, and fixNextTransferRequest() fetches the server copy of
 * the request at index by its document number and store ids. onFixResponse() stores that copy over
 * the matching local row, then moves on. The run ends through the callback or a close broadcast
 * after the last request, and stops early on a network error or an unreadable response.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.TransferRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;

public class TransferRequestFixProcessor extends BaseSyncProcessor {

    private final AppDatabase repository;
    private int index;
    private SyncCallback callback;
    private List<TransferRequest> transferRequests;


    public TransferRequestFixProcessor(Context context, iReapApplication application) {
        super(context, application);
        repository = AppDatabase.getInstance(context);
    }

    /**
     * Parses the server copy and looks up the local row by its document number. When a row is
     * found the copy takes the local id, so the update replaces that row.
     */
    private void onFixResponse(Gson gson, String responseMessage) {
        try {
            TransferRequest downloadedHeader = gson.fromJson(responseMessage, TransferRequest.class);
            TransferRequest header = repository.transferRequestDao.findByDocNum(downloadedHeader);
            if (header != null) {
                downloadedHeader.setId(header.getId());
                repository.transferRequestDao.updateRequest(downloadedHeader);
            }
            // A copy with no local match is not stored, but it still counts as done and the next
            // request follows.
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_tr_fix), transferRequests.size(), index);
            fixNextTransferRequest();
        } catch (Exception ex) {
            Log.e("SyncTransReqProcessor", "parse error", ex);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_tr_fix) + ").", 1, 1);
        }
    }

    /**
     * A code of 0 closes the status with a network error and stops the chain; any other code, 400
     * included, leaves this request as it was and moves on to the next one.
     */
    private void onFixError(TransferRequest transferRequest, VolleyError error) {
        new StringBuilder()
                .append("error posting transfer in ")
                .append(transferRequest.getDocNum());
        ErrorInfo errorInfo = toErrorInfo(error);
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else {
            if (errorInfo.getCode() == 400) {
                index++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_tr_fix), transferRequests.size(), index);
                fixNextTransferRequest();
            } else {
                index++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_tr_fix), transferRequests.size(), index);
                fixNextTransferRequest();
            }
        }

    }

    private void fixNextTransferRequest() {
        Gson gson = getApplication().getGson();
        // A null or fully walked list completes the run, so an empty load in start() finishes at
        // once.
        if (transferRequests != null && index < transferRequests.size()) {
            new StringBuilder()
                    .append("download transfer request fix workindex: ")
                    .append(index);
            TransferRequest transferRequest = transferRequests.get(index);
            String xlsxJson = gson.toJson(transferRequest);
            new StringBuilder()
                    .append("transfer request json: ")
                    .append(xlsxJson);
            // The lookup uses the "get" path with docnum, sourceid and destid, so each request
            // needs both a source and a destination store.
            String addTransferRequestUrl = Uri.parse(ApiUrls.URL_TRANSFER_REQUEST)
                    .buildUpon()
                    .appendPath("get")
                    .appendQueryParameter("docnum", transferRequest.getDocNum())
                    .appendQueryParameter("sourceid", String.valueOf(transferRequest.getSourceStore().getId()))
                    .appendQueryParameter("destid", String.valueOf(transferRequest.getDestinationStore().getId()))
                    .build()
                    .toString();
            new StringBuilder()
                    .append("add url: ")
                    .append(addTransferRequestUrl);

            // A gzip-accepting GET; the response is handed to onFixResponse as a string.
            GzipStringRequest addPersonRequest = new GzipStringRequest(Request.Method.GET,
                    addTransferRequestUrl,
                    (response) -> onFixResponse(gson, response),
                    error -> onFixError(transferRequest, error)) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept-Encoding", "gzip");
                    return headers;
                }
            };
            RequestManager.getInstance().addToQueue(addPersonRequest);
        } else {
            if (callback != null) {
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }


    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_tr_fix), 1, 0);
        // Reloading the list and resetting index means a repeated start() begins again from the
        // first incomplete request.
        transferRequests = repository.transferRequestDao.findIncompleteRequests();
        index = 0;
        if (transferRequests != null && !transferRequests.isEmpty()) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_tr_fix), transferRequests.size(), 0);
        }
        fixNextTransferRequest();
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }
}
