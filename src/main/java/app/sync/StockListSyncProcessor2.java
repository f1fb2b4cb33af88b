/*
 * Sends each stock list returned by findUsed to the server with one PUT per list, and marks each
 * accepted list as posted. start loads the lists and always calls uploadNextStockList, which
 * either finishes or sends a request for the list at workIndex. The response and error handlers
 * advance workIndex and call it again. A null or empty list completes at once, and a network error
 * (code 0) stops the run without reaching the listener.
 */
package app.sync;

import android.content.Context;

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

public class StockListSyncProcessor2 extends BaseSyncProcessor { 
    private final AppDatabase database;
    private SyncCallback listener;
    /**
     * Loaded by start and read by the handlers; workIndex points at the list whose request is in
     * flight.
     */
    private List<StockList> stockLists;
    private int workIndex;

    public StockListSyncProcessor2(Context context, iReapApplication app) {
        super(context, app);
        database = AppDatabase.getInstance(context);
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        // Shows a placeholder count of 1 with 0 done until the list size is known.
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_stocklistupdate), 1, 0);
        stockLists = database.stockListDao.findUsed();
        workIndex = 0;
        if (stockLists != null && !stockLists.isEmpty()) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_stocklistupdate), stockLists.size(), 0);
        }
        // Called even for an empty list, so completion is reported through the same path.
        uploadNextStockList();
    }

    private void uploadNextStockList() {
        Gson gson = getApplication().getGson();
        if (stockLists == null || workIndex >= stockLists.size()) {
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
            return;
        }

        android.util.Log.d("SyncStockListUpdatePro","uploading stock list workindex: "+workIndex);

        StockList stockList = stockLists.get(workIndex);

        String stockListStr = gson.toJson(stockList);

        android.net.Uri.Builder builder = android.net.Uri.parse(ApiUrls.stockListUrl).buildUpon();
        // The local stock list id forms the last path segment, and mobileid carries the
        // SalesFilter reference.
        String urlStr = builder.appendPath(String.valueOf(stockList.getId()))
                .appendQueryParameter("mobileid",SalesFilter.getInstance().getReference())
                .build()
                .toString();
        android.util.Log.d("SyncStockListUpdatePro","add url: "+urlStr);

        // If the Gson output cannot be parsed into a JSONObject, the list is skipped without a
        // request and stays unposted.
        JSONObject jsOb = null;
        try {
            jsOb = new JSONObject(stockListStr);
        } catch (JSONException e) {
            android.util.Log.e("SyncStockListUpdatePro","error creating JSONObject from: "+stockListStr);
            android.util.Log.e("SyncStockListUpdatePro","error processing stock list no: "+stockList.getId());
            workIndex++;
            uploadNextStockList();
            return;
        }


        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.PUT,
                urlStr,
                jsOb,
                (JSONObject response) -> handleStockListResponse(stockList, response),
                (VolleyError error) -> handleStockListError(stockList, error)
        );

        RequestManager.getInstance().addToQueue(req);
    }

    private void handleStockListResponse(StockList stockList, JSONObject data) {
        android.util.Log.d("SyncStockListUpdatePro", data.toString());
        // Only a successful response marks a list posted; lists that fail are not retried in this
        // run.
        database.stockListDao.markPosted(stockList);
        workIndex++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_stocklistupdate), stockLists.size(),workIndex);
        uploadNextStockList();
    }

    private void handleStockListError(StockList stockList, VolleyError error) {
        android.util.Log.d("SyncStockListUpdatePro","error update stock list "+stockList.getId());
        ErrorInfo errorInfo = toErrorInfo(error);
        // A 400 or any other server code skips the list and continues; only code 0 closes the run
        // with a network error.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1,1);
        } else if (errorInfo.getCode() == 400) {
            workIndex++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_stocklistupdate), stockLists.size(),workIndex);
            uploadNextStockList();
        } else {
            workIndex++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_stocklistupdate), stockLists.size(),workIndex);
            uploadNextStockList();
        }
    }
}
