/*
 * Uploads local transfer-out records that are not yet synced, posting each to the transfer-out
 * endpoint and marking it synced when the server accepts it. start() loads every such record in
 * one list, with no paging, and uploadNext() sends the record at index. Each Volley handler
 * advances index and calls uploadNext() again, so the requests run strictly one after another.
 * Completion calls the listener or closes the progress.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.TransferOut;

import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferOutSyncProcessor extends BaseSyncProcessor {
    private List<TransferOut> transferOuts;
    private int index;
    private SyncCallback listener;
    private final AppDatabase db;

    /**
     * Constructs a new instance of the TransferOutSyncProcessor
     *
     * @param context     Android context
     * @param application Application instance
     */
    public TransferOutSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        db = AppDatabase.getInstance(context);
    }

    /**
     * The record passed in, not the server reply, is what gets marked synced before moving on.
     */
    private void onUploadSuccess(TransferOut transferOut, JSONObject response) {
        String json = response.toString();

        db.transferOutDao.markSynced(transferOut);
        index++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_to), transferOuts.size(), index);
        uploadNext();
    }


    /**
     * Code 0 closes with the network error and stops the chain without a completion callback. Any
     * other code, 400 included, leaves the record unsynced and continues with the next one.
     */
    private void onUploadError(TransferOut transferOut, VolleyError volleyError) {
        ErrorInfo errorInfo = toErrorInfo(volleyError);

        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_to), transferOuts.size(), index);
            uploadNext();
        } else {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_to), transferOuts.size(), index);
            uploadNext();
        }
    }

    private void uploadNext() {
        Gson gson = getApplication().getGson();
        if (transferOuts != null && index < transferOuts.size()) {
            final TransferOut _transferOut = transferOuts.get(index);
            String json = gson.toJson(_transferOut);
            Log.e("SyncTransOutProcessor", "transfer out json: " + json);

            // All records go to one URL, with the device reference passed as mobileid.
            String url = Uri.parse(ApiUrls.TRANSFER_OUT_URL)
                    .buildUpon().appendQueryParameter("mobileid", SalesFilter.getInstance().getReference()).build().toString();

            JSONObject requestData;
            try {
                requestData = new JSONObject(json);
            } catch (JSONException ex) {
                requestData = null;
                Log.e("SyncTransOutProcessor", "error creating JSONObject from: " + json);
                Log.e("SyncTransOutProcessor", "error processing transfer out no: " + _transferOut.getDocNum());
                // A record that cannot be converted is skipped without a request and stays
                // unsynced locally.
                index++;
                uploadNext();
                return;
            }

            // Request.Method is written out in full because Volley's Request class is not imported
            // in this file.
            JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, requestData,
                    response -> onUploadSuccess(_transferOut, response),
                    volleyError -> onUploadError(_transferOut, volleyError));

            RequestManager.getInstance().addToQueue(request);
        } else {
            // This branch is also reached at once when listUnsynced returns null or an empty list.
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_to), 1, 0);

        // index is reset so a repeated start() begins at the first record.
        transferOuts = db.transferOutDao.listUnsynced();
        index = 0;
        if (transferOuts != null && !transferOuts.isEmpty()) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_to), transferOuts.size(), 0);
        }

        uploadNext();
    }

    /**
     * Must be set before start() for completion to reach the caller. The code-0 error path never
     * calls it.
     */
    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
