/*
 * Uploads locally stored received sales orders that are not yet synced, twenty at a time and one
 * order per request. start loads a batch and calls uploadNextSalesOrder, which posts the order at
 * workIndex. Each response or skippable error advances workIndex and posts the next order, and the
 * end of a batch calls start again. The fields hold this shared loop state, so exactly one request
 * is in flight at a time. The loop ends through the listener or a completion broadcast once a
 * batch is empty or emptyBatchCount reaches five, and it stops early on a network error.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.SalesOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesOrderSyncProcessor4 extends BaseSyncProcessor {
    private final AppDatabase database;
    private final Context appContext;
    private int batchIndex=0;
    private int emptyBatchCount=0;
    /**
     * Starts true so the first full batch of 20 is not counted as a stalled round; any successful
     * upload sets it back to true.
     */
    private boolean batchSynced = true;
    /**
     * Local id of the order being uploaded; the response handler restores it onto the order before
     * markSynced.
     */
    private int currentOrderId;
    private List<SalesOrder> salesOrders;

    private SyncCallback listener;
    private int workIndex;

    public SalesOrderSyncProcessor4(Context context, iReapApplication app) {
        super(context, app);
        database = AppDatabase.getInstance(context);
        appContext = context;
    }

    public void setListener(SyncCallback listener){
        this.listener = listener;
    }

    @Override
    public void start() {
        // batchIndex only numbers the batch in the progress text, so the first batch shows #1.
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales_order_closed) + " #" + (batchIndex + 1), 1,0);
        salesOrders = database.salesOrderDao.findUnsyncedReceived(20);
        workIndex = 0;
        // A non-empty batch smaller than 20 adds one to emptyBatchCount, and so does a full batch
        // when the previous batch synced no order. After five such rounds the loop ends even if
        // orders are still pending, which bounds the repeated start() calls.
        if (salesOrders != null && (salesOrders.size() < 20 || !batchSynced) &&
            !salesOrders.isEmpty()) {
            emptyBatchCount++;
        }
        // Reset before the batch, so that when start runs next it tells whether this batch synced
        // at least one order.
        batchSynced = false;
        if (salesOrders != null && !salesOrders.isEmpty() && emptyBatchCount < 5) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales_order_closed) + " #" + (batchIndex + 1), salesOrders.size(), 0);
            uploadNextSalesOrder();
        } else {
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    private void uploadNextSalesOrder() {
        Gson gson = getApplication().getGson();
        // At the end of a batch the next one is loaded; batches chain through start, so the run
        // ends only at start's stop conditions.
        if (salesOrders == null || workIndex >= salesOrders.size()) {
            batchIndex++;
            start();
            return;
        }

        android.util.Log.d("SyncSalesOrderProcessor","uploading sales workindex: "+workIndex);

        SalesOrder salesOrder = salesOrders.get(workIndex);
        currentOrderId = salesOrder.getId();

        String salesOrderStr = gson.toJson(salesOrder);
        android.util.Log.d("SyncSalesOrderProcessor","sales json: "+salesOrderStr);

        Uri.Builder builder = Uri.parse(ApiUrls.salesOrderUrl).buildUpon();
        // The server id forms the last path segment, and mobileid carries the SalesFilter
        // reference.
        String urlStr = builder.appendPath(String.valueOf(salesOrder.getIdFromServer()))
                .appendQueryParameter("mobileid",SalesFilter.getInstance().getReference())
                .build()
                .toString();
        // Computed from the final URL string, so it must come after every query parameter has been
        // added.
        final String xCode = ApiUrls.computeXCode(urlStr);
        android.util.Log.d("SyncSalesOrderProcessor","add url: "+urlStr);

        // If the Gson output cannot be turned into a JSONObject, the order is skipped, left
        // unsynced and reported through sendLog; errors from the log call itself are swallowed.
        JSONObject jsOb = null;
        try {
            jsOb = new JSONObject(salesOrderStr);
        } catch (JSONException e) {
            android.util.Log.e("SyncSalesOrderProcessor","error creating JSONObject from: "+salesOrderStr);
            android.util.Log.e("SyncSalesOrderProcessor","error processing sales no: "+salesOrder.getDocNum());
            workIndex++;
            try {
                ApiUrls.sendLog(appContext, SalesFilter.getInstance().getReference(), "ERROR", "json parsing problem "+e.getMessage()+", version "+ Build.VERSION.RELEASE +", "+ApiUrls.getDeviceInfo());
            }
            catch (Exception ex) {
                android.util.Log.e("SyncSalesOrderProcessor","error send log",ex);
            }
            // Continues synchronously, so a run of unparseable orders recurses on the same stack.
            uploadNextSalesOrder();
            return;
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                urlStr,
                jsOb,
                (JSONObject response) -> handleSalesOrderResponse(salesOrder, response),
                (VolleyError error) -> handleSalesOrderError(salesOrder, error)
        ) {

            // Only the XCode header is sent with the request.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                params.put("XCode", xCode);
                return params;
            }
        };

        RequestManager.getInstance().addToQueue(req);
    }

    private void handleSalesOrderResponse(SalesOrder salesOrder, JSONObject data) {
        android.util.Log.d("SyncSalesOrderProcessor", data.toString());
        // Restores the id captured when the upload began before the row is marked synced.
        salesOrder.setId(currentOrderId);
        database.salesOrderDao.markSynced(salesOrder);
        batchSynced = true;
        workIndex++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales_order_closed) + " #" + (batchIndex + 1), salesOrders.size(),workIndex);
        uploadNextSalesOrder();
    }

    private void handleSalesOrderError(SalesOrder salesOrder, VolleyError error) {
        android.util.Log.d("SyncSalesOrderProcessor","error posting sales "+salesOrder.getDocNum());
        ErrorInfo errorInfo = toErrorInfo(error);
        try {
            ApiUrls.sendLog(appContext,SalesFilter.getInstance().getReference(),"ERROR","callback response problem "+errorInfo.getExceptionMessage()+", version "+ Build.VERSION.RELEASE +", "+ApiUrls.getDeviceInfo());
        }
        catch (Exception e) {
            android.util.Log.e("SyncSalesOrderProcessor","error send log",e);
        }
        // A network error (code 0) stops the whole run without calling the listener. A 400 or any
        // other code skips the order, leaves it unsynced and moves on.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            workIndex++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales_order_closed) + " #" + (batchIndex + 1), salesOrders.size(),workIndex);
            uploadNextSalesOrder();
        } else {
            workIndex++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales_order_closed) + " #" + (batchIndex + 1), salesOrders.size(),workIndex);
            uploadNextSalesOrder();
        }
    }
}
