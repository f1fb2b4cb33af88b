/*
 * Posts each unsynced transfer-in document to the server, one request at a time. start() loads the
 * unsynced documents and resets index, and uploadNextTransferIn() posts the document at index as
 * JSON. The success and error handlers both advance index and call it again. A successful post
 * marks that document synced, and any other outcome leaves it unsynced for a later run. The run
 * ends through the callback or a close broadcast after the last document, or stops early on a
 * network error.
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
import com.rallalin.ireappro.model.TransferIn;

import java.util.List;

import app.ui.SalesFilter;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferInUploadProcessor extends BaseSyncProcessor {

    private final AppDatabase repository;
    private int index;
    private SyncCallback callback;

    private List<TransferIn> transferIns;

    public TransferInUploadProcessor(Context context, iReapApplication application) {
        super(context, application);
        repository = AppDatabase.getInstance(context);
    }

    private void onTransferInUploaded(TransferIn transferIn, JSONObject json) {
        String addTransferInResult = json.toString();
        // The document is marked synced only once the server has answered with JSON; the fields of
        // the response are not read.
        repository.transferInDao.markSynced(transferIn);
        index++;
        // Progress uses the advanced index, so after the third of ten documents the bar shows 3 of
        // 10.
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_ti), transferIns.size(), index);
        uploadNextTransferIn();
    }

    /**
     * A code of 0 closes the status with a network error and stops the chain without calling the
     * callback; any other code, 400 included, skips this document without marking it and moves on.
     */
    private void onTransferInUploadError(TransferIn transferIn, VolleyError error) {
        new StringBuilder()
                .append("error posting transfer in ")
                .append(transferIn.getDocNum());
        ErrorInfo errorInfo = toErrorInfo(error);
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else {
            if (errorInfo.getCode() == 400) {
                index++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_ti), transferIns.size(), index);
                uploadNextTransferIn();
            } else {
                index++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_ti), transferIns.size(), index);
                uploadNextTransferIn();
            }
        }

    }

    private void uploadNextTransferIn() {
        Gson gson = getApplication().getGson();
        // A null or fully walked list completes the run, so an empty load in start() finishes at
        // once.
        if (transferIns != null && index < transferIns.size()) {
            new StringBuilder()
                    .append("uploading transfer in workindex: ")
                    .append(index);
            TransferIn transferIn = transferIns.get(index);
            String json = gson.toJson(transferIn);
            new StringBuilder()
                    .append("transfer in json: ")
                    .append(json);
            String url = Uri.parse(ApiUrls.URL_TRANSFER_IN)
                    .buildUpon()
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build()
                    .toString();
            new StringBuilder()
                    .append("add url: ")
                    .append(url);

            JSONObject obj = null;
            try {
                // The document is turned into a JSONObject for the request body; if that fails, it
                // is skipped without any request being sent.
                obj = new JSONObject(json);
            } catch (JSONException ex) {
                Log.e("SyncTransInProcessor", "error creating JSONObject from: " + json);
                Log.e("SyncTransInProcessor", "error processing transfer out no: " + transferIn.getDocNum());
                index++;
                // Consecutive failures here recurse once for each skipped document before the next
                // request is queued.
                uploadNextTransferIn();
                return;
            }

            JsonObjectRequest uploadRequest = new JsonObjectRequest(Request.Method.POST,
                    url,
                    obj,
                    (response) -> onTransferInUploaded(transferIn, response),
                    error -> onTransferInUploadError(transferIn, error));
            RequestManager.getInstance().addToQueue(uploadRequest);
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
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_ti), 1, 0);
        // Reloading the list and resetting index means a repeated start() begins again from the
        // first unsynced document.
        transferIns = repository.transferInDao.findUnsynced();
        index = 0;
        if (transferIns != null && !transferIns.isEmpty()) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_ti), transferIns.size(), 0);
        }
        uploadNextTransferIn();
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }
}
