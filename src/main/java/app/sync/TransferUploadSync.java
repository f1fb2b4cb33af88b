/*
 * Pushes local deletions of transfer requests to the server, and removes the local rows once the
 * server accepts them. start() loads every transfer request that is deleted but unsynced and calls
 * uploadNext(). uploadNext() handles one item at a time in two steps. First a GET looks the item
 * up by document number and source and destination store ids. Then postTransfer() sends a DELETE
 * using the id from that reply. Each step's callbacks advance index and call uploadNext() again,
 * so at most one request is in flight. The run ends through the callback or a completion
 * broadcast, or with a network-error broadcast on code 0.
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

import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferUploadSync extends BaseSyncProcessor {

    /**
     * Loaded once per start() and worked through whole, without paging.
     */
    private List<TransferRequest> transfers;
    private final AppDatabase db;
    private SyncCallback callback;
    /**
     * Position of the item being processed. It moves only when the DELETE finishes or the item is
     * skipped, never after the GET alone.
     */
    private int index;

    public TransferUploadSync(Context context, iReapApplication app) {
        super(context, app);
        this.db = AppDatabase.getInstance(context);
    }

    private void uploadNext() {

        Gson gson = getApplication().getGson();
        if(this.transfers !=null && index < this.transfers.size()) {
            final TransferRequest request = this.transfers.get(index);
            String json = gson.toJson(request);

            // The lookup URL carries no mobileid. The item is identified by docnum and the two
            // store ids.
            String url = Uri.parse(ApiUrls.transferInUrl).buildUpon()
                    .appendPath("get")
                    .appendQueryParameter("docnum", request.getDocNum())
                    .appendQueryParameter("sourceid", String.valueOf(request.getSourceStore().getId()))
                    .appendQueryParameter("destid", String.valueOf(request.getDestinationStore().getId()))
                    .build().toString();

            JSONObject jsonRequest = null;
            try {
                jsonRequest = new JSONObject(json);

            } catch (JSONException e) {
                Log.e("SyncTransReqProcessor", "error creating JSONObject from: " + json);
                Log.e("SyncTransReqProcessor", "error processing transfer out no: "+request.getDocNum());
                // An item that cannot become a JSONObject is skipped, and its local row is kept.
                index++;
                uploadNext();
                return;
            }

            // look up the server id of the transfer request before deleting it there
            JsonObjectRequest myRequest = new JsonObjectRequest(Request.Method.GET, url, jsonRequest,
                    response -> onGetResponse(gson, request, response),
                    error -> onGetError(request, error)
            );
            RequestManager.getInstance().addToQueue(myRequest);
        } else {
            // This is also reached straight from start() when nothing is pending, and then
            // completes without sending any request.
            if (this.callback != null)
                this.callback.onComplete();
            else
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
        }
    }

    private void onGetResponse(Gson gson, TransferRequest request, JSONObject response) {
        TransferRequest responseRequestNumber = gson.fromJson(response.toString(), TransferRequest.class);
        // Only the id from the reply is used. For example, a reply carrying id 42 makes the DELETE
        // go to the transfer request URL with 42 as its last path segment.
        postTransfer(request, responseRequestNumber.getId());

    }

    private void onGetError(TransferRequest request, VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        // Code 0 ends the run without the callback and leaves the remaining items for a later
        // start(). Any other code skips this item.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_tr_deleted), this.transfers.size(), index);
            uploadNext();
        } else {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_tr_deleted), this.transfers.size(), index);
            uploadNext();
        }
    }

    /**
     * deleteRequest runs only after the DELETE succeeds. Items skipped on error stay pending and are
     * picked up again by the next start().
     */
    private void onPostResponse(TransferRequest request, JSONObject response) {
        db.transferRequestDao.deleteRequest(request);
        index++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_tr_deleted), this.transfers.size(), index);
        uploadNext();
    }

    private void onPostError(TransferRequest request, VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        // Handled the same way as the lookup: code 0 stops the run, and any other code skips the
        // item, so its local row is kept.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_tr_deleted), this.transfers.size(), index);
            uploadNext();
        } else {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_tr_deleted), this.transfers.size(), index);
            uploadNext();
        }
    }

    private void postTransfer(final TransferRequest request, int id) {

        Gson gson = getApplication().getGson();

        // The full request is serialized again and sent as the body of the DELETE.
        String json = gson.toJson(request);

        String url = Uri.parse(ApiUrls.transferRequestUrl).buildUpon()
                .appendPath(String.valueOf(id))
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();

        JSONObject jsonRequest = null;
        try {
            jsonRequest = new JSONObject(json);

        } catch (JSONException e) {
            Log.e("SyncTransReqProcessor", "error creating JSONObject from: " + json);
            Log.e("SyncTransReqProcessor", "error processing transfer out no: "+request.getDocNum());
            // A serialization failure at this step skips the item just as in uploadNext(), so no
            // DELETE is sent for it.
            index++;
            uploadNext();
            return;
        }

        JsonObjectRequest myRequest = new JsonObjectRequest(Request.Method.DELETE, url, jsonRequest,
                response -> onPostResponse(request, response),
                error -> onPostError(request, error)
        );

        RequestManager.getInstance().addToQueue(myRequest);
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_tr_deleted), 1, 0);

        this.transfers = this.db.transferRequestDao.findDeletedUnsynced();
        this.index = 0;

        // The count broadcast is left out for an empty list, and uploadNext() then completes at
        // once.
        if (transfers != null && !transfers.isEmpty()) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_tr_deleted), this.transfers.size(), 0);
        }
        uploadNext();
    }

    /**
     * Set before start(). A network error ends the run without reaching it.
     */
    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }
}
