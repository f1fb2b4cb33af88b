/*
 * Uploads each unsynced stock request as its own JSON POST, in the order the database returns
 * them. startSync loads the list and resets index. uploadNextRequest and its reply callbacks then
 * advance index and call each other until the list is used up, and finally start the listener's
 * step or close the dialog. A request is marked synced only after the server accepts it.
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
import com.rallalin.ireappro.model.StockRequest;

import java.util.List;

import app.ui.SalesFilter;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class StockRequestSyncProcessor extends BaseSyncProcessor {
    private final AppDatabase database;
    /**
     * Loaded once per startSync; index is the position of the next request to send.
     */
    private List<StockRequest> requests;
    private SyncCallback listener;
    private int index;

    public StockRequestSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        database = AppDatabase.getInstance(context);
    }

    /**
     * Marking happens only after a successful reply, and progress then counts the request as done.
     */
    private void onRequestUploaded(StockRequest request, JSONObject response) {
        response.toString();
        database.stockRequestDao.markSynced(request);
        index++;
        sendStatusBroadcast("STATUS_SHOW",
                getContext().getString(R.string.text_sync_progress_sr), requests.size(), index);
        uploadNextRequest();
    }

    /**
     * Code 0 closes the sync without starting the listener's step. 400 and every other code skip
     * the request, which stays unsynced, and continue.
     */
    private void onRequestError(StockRequest request, VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            index++;
            sendStatusBroadcast("STATUS_SHOW",
                    getContext().getString(R.string.text_sync_progress_sr), requests.size(), index);
            uploadNextRequest();
        } else {
            index++;
            sendStatusBroadcast("STATUS_SHOW",
                    getContext().getString(R.string.text_sync_progress_sr), requests.size(), index);
            uploadNextRequest();
        }
    }

    private void uploadNextRequest() {
        iReapApplication application = getApplication();
        Gson gson = application.getGson();
        // A null or empty list, or an index past the end, lands in the else branch, so an empty
        // run still hands off to the listener.
        if (requests != null && index < requests.size()) {
            StockRequest stockRequest = requests.get(index);
            String requestJson = gson.toJson(stockRequest);

            String addUrl = Uri.parse(ApiUrls.STOCK_REQUEST_URL).buildUpon()
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build().toString();

            JSONObject jsonObject = null;
            try {
                // A request that cannot be converted to JSON is logged with its document number
                // and skipped without a progress broadcast.
                jsonObject = new JSONObject(requestJson);
            } catch (JSONException e) {
                Log.e("SyncStockRequestProc", "error creating JSONObject from: " + requestJson);
                Log.e("SyncStockRequestProc", "error processing stock request no: " + stockRequest.getDocNum());
                index++;
                uploadNextRequest(); // skip current
                return;
            }

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST,
                    addUrl,
                    jsonObject,
                    response -> onRequestUploaded(stockRequest, response),
                    error -> onRequestError(stockRequest, error));
            RequestManager.getInstance().addToQueue(postRequest);
        } else {
            if (listener != null) {
                listener.startSync();
            } else {
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    @Override
    public void startSync() {
        sendStatusBroadcast("STATUS_SHOW",
                getContext().getString(R.string.text_sync_progress_sr), 1, 0);

        requests = database.stockRequestDao.findUnsynced();
        index = 0;
        // The progress maximum is set to the request count only when there is something to send.
        if (requests != null && !requests.isEmpty()) {
            sendStatusBroadcast("STATUS_SHOW",
                    getContext().getString(R.string.text_sync_progress_sr), requests.size(), 0);
        }
        uploadNextRequest();
    }

    /**
     * With no listener, finishing closes the dialog with a completion message.
     */
    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
