/*
 * Uploads unsynced good receipts from the local database one at a time as JSON POSTs and marks
 * each accepted one as synced. start() loads the list and resets index, then uploadNext sends
 * receipts[index]. The success callback and the 400 and server-error callbacks each advance index
 * and call uploadNext again, so the chain runs until the list is exhausted and completion is
 * reported. A network failure (code 0) stops the chain instead.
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
import com.rallalin.ireappro.model.GoodReceipt;

import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncGoodReceiptProcessor extends BaseSyncProcessor {
    private SyncCallback listener;
    private final AppDatabase repositories;
    /**
     * Position of the next receipt to send; it also serves as the progress count in broadcasts.
     */
    private int index;
    private List<GoodReceipt> receipts;

    public SyncGoodReceiptProcessor(Context context, iReapApplication application) {
        super(context, application);
        this.repositories = AppDatabase.getInstance(context);
    }

    private void onReceiptUploaded(GoodReceipt document, JSONObject response) {
        response.toString();

        // Only accepted receipts are marked; skipped ones stay unsynced and are picked up again by
        // the next start().
        repositories.grDao.markSynced(document);

        index++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_gr), receipts.size(), index);
        uploadNext();
    }

    private void onReceiptUploadError(GoodReceipt document, VolleyError error) {
        final String errorMessage = "error posting good receipt " + document.getDocNum();
        final ErrorInfo info = toErrorInfo(error);
        // Without a network the whole run stops; index is not advanced, so the current receipt is
        // sent again on the next start().
        if (info.getCode() == 0) { // no network
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if(info.getCode() == 400) { // bad request
            // Rejected receipts are skipped rather than retried, so one bad document cannot block
            // the rest.
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_gr), receipts.size(), index);
            uploadNext();
        } else { // server errors
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_gr), receipts.size(), index);
            uploadNext();
        }
    }

    private void uploadNext() {
        final Gson gson = getApplication().getGson();

        // next
        if(receipts != null && index < receipts.size()) {
            final String message = "uploading good receipt workindex: " + index;
            final GoodReceipt document = receipts.get(index);
            final String json = gson.toJson(document);

            final String url = Uri.parse(ApiUrls.GOOD_RECEIPT_URL).buildUpon()
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build().toString();

            final String urlMessage = "add url: " + url;
            JSONObject jsonObject = null;
            // JsonObjectRequest needs a JSONObject, so Gson's output is parsed back into one.
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                final String errorJson = "error creating JSONObject from: " + json;
                Log.e("SyncGRProcessor", errorJson);
                Log.e("SyncGRProcessor", "error processing good receipt no: " + document.getDocNum());
                // A receipt that cannot be converted is skipped synchronously by recursing, with
                // no request sent and no progress broadcast.
                index++;
                uploadNext();
                return;
            }

            JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    response -> onReceiptUploaded(document, response),
                    error -> onReceiptUploadError(document, error));
            RequestManager.getInstance().addToQueue(sr);
        } else {
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_gr), 1, 0);

        // Runs a database query on the calling thread; the list is fixed for this run.
        receipts = repositories.grDao.getUnsyncedReceipts();
        index = 0;

        if(receipts != null && !receipts.isEmpty()) {
            // Example: three unsynced receipts show 0 of 3, then each callback moves the progress
            // to 1, 2 and 3 of 3.
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_gr), receipts.size(), 0);
        }

        uploadNext();
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
