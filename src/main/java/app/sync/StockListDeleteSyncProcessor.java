/*
 * For each stock list marked deleted locally, sends a DELETE to the server, one request at a time,
 * and removes the local row once the server accepts it. start() loads the entries, and
 * uploadNext() sends the entry at index. Each response handler advances index and calls
 * uploadNext() again. When the list is used up, the listener is called or the progress closes as
 * complete.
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
import com.rallalin.ireappro.model.StockList;

import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class StockListDeleteSyncProcessor extends BaseSyncProcessor {
    private List<StockList> stockLists;
    private int index;
    private SyncCallback listener;
    private final AppDatabase db;

    /**
     * Constructs a new instance of the StockListDeleteSyncProcessor
     *
     * @param context     Android context
     * @param application Application instance
     */
    public StockListDeleteSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        db = AppDatabase.getInstance(context);
    }

    /**
     * The local row is removed only after a successful DELETE, so an entry whose request fails
     * stays in the database.
     */
    private void onDeleteSuccess(StockList stockList, JSONObject response) {
        String json = response.toString();

        db.stockListDao.delete(stockList);
        index++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_stock_list_deleted), stockLists.size(), index);
        uploadNext();
    }

    /**
     * Code 0 closes with the network error and ends the chain without a completion callback. Any
     * other code, 400 included, skips the entry, keeps its local row and continues with the next
     * one.
     */
    private void onDeleteError(StockList stockList, VolleyError volleyError) {
        ErrorInfo errorInfo = toErrorInfo(volleyError);

        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_stock_list_deleted), stockLists.size(), index);
            uploadNext();
        } else {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_stock_list_deleted), stockLists.size(), index);
            uploadNext();
        }
    }

    private void uploadNext() {
        Gson gson = getApplication().getGson();
        if (stockLists != null && index < stockLists.size()) {
            final StockList _stockList = stockLists.get(index);
            String json = gson.toJson(_stockList);

            // The id goes in the path and the device reference in mobileid; for example, id 42
            // gives STOCK_LIST_URL/42?mobileid=<reference>.
            String url = Uri.parse(ApiUrls.STOCK_LIST_URL)
                    .buildUpon()
                    .appendPath(String.valueOf(_stockList.getId()))
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build().toString();

            JSONObject requestData;
            try {
                requestData = new JSONObject(json);
            } catch (JSONException ex) {
                requestData = null;
                Log.e("SyncStockListDelProc", "error creating JSONObject from: " + json);
                Log.e("SyncStockListDelProc", "error processing stock list desc : " + _stockList.getDescription());
                // An entry that cannot be converted is skipped with no request sent and its local
                // row kept.
                index++;
                uploadNext();
                return;
            }

            // The entry's JSON is passed as the body of the DELETE request.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, requestData,
                    response -> onDeleteSuccess(_stockList, response),
                    volleyError -> onDeleteError(_stockList, volleyError));

            RequestManager.getInstance().addToQueue(request);
        } else {
            // This branch is also reached at once when findDeleted returns null or an empty list,
            // so start() then completes straight away.
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    /**
     * The second broadcast, sent only for a non-empty list, replaces the placeholder 0 of 1 with 0
     * of the real count.
     */
    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_stock_list_deleted), 1, 0);

        stockLists = db.stockListDao.findDeleted();
        // Resetting index lets the same instance be started again from the first entry.
        index = 0;
        if (stockLists != null && !stockLists.isEmpty()) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_upload_stock_list_deleted), stockLists.size(), 0);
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
