/*
 * Uploads locally posted sales orders that are not yet synced, in batches of up to 20 and one POST
 * at a time. start() loads a batch, uploadNext() posts the order at orderIndex, and each response
 * handler advances the index and calls uploadNext() again. Once the batch is used up, uploadNext()
 * calls start() for the next one. The chain ends through the callback or a completion broadcast
 * when no such orders remain or retryCount reaches 5. A network error (code 0) ends it early with
 * an error broadcast and no callback. Only a successful post marks an order synced here, so orders
 * that fail stay unsynced.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request.Method;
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

public class SalesOrderSyncProcessor2 extends BaseSyncProcessor {
    private final AppDatabase database;
    private final Context context;
    /**
     * Holds the current batch; it is replaced on every start().
     */
    private List<SalesOrder> salesOrders;
    private int batchIndex = 0;
    /**
     * Index of the order in flight within salesOrders; it is reset to 0 by each start().
     */
    private int orderIndex;
    /**
     * Counts batches that came back partly full, or full after a batch that synced nothing. Five
     * of them end the sync even if orders are still pending.
     */
    private int retryCount = 0;
    /**
     * Starts true so that a full first batch does not count toward retryCount.
     */
    private boolean anySynced = true;
    private SyncCallback callback;
    /**
     * Holds the local id of the one order in flight while its id is zeroed for upload; a single
     * field is enough because only one request is outstanding at a time.
     */
    private int savedOrderId;

    public SalesOrderSyncProcessor2(Context context, iReapApplication application) {
        super(context, application);

        database = AppDatabase.getInstance(context);
        this.context = context;
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales_order) + " #" + (batchIndex + 1), 1, 0);
        salesOrders = database.salesOrderDao.findUnsyncedPosted(20);
        orderIndex = 0;

        // A full batch of 20 counts toward the retry limit only when the batch before it synced
        // nothing. A batch of 1 to 19 always does.
        if (salesOrders != null && (salesOrders.size() < 20 || !anySynced) && !salesOrders.isEmpty()) {
            // Example: if the server keeps rejecting the same 3 orders, each batch has 3 entries,
            // so retryCount goes 1, 2, 3, 4, and on the fifth start() it reaches 5 and the sync
            // ends before uploading again.
            retryCount++;
        }
        // Cleared before any upload of this batch; only onOrderPosted sets it back to true.
        anySynced = false;

        // The retry limit is checked after the increment, so the batch that hits 5 is never
        // uploaded.
        if (salesOrders == null || salesOrders.isEmpty() || retryCount >= 5) {
            if (callback != null) {
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
            return;
        }

        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales_order) + " #" + (batchIndex + 1), salesOrders.size(), 0);
        uploadNext();
    }

    private void uploadNext() {
        final Gson gson = getApplication().getGson();

        if (salesOrders == null || orderIndex >= salesOrders.size()) {
            // batchIndex only feeds the "#n" label in the progress message, which shows batchIndex
            // + 1.
            ++batchIndex;
            start();
            return;
        }

        final SalesOrder order = salesOrders.get(orderIndex);
        savedOrderId = order.getId();
        // The id is zeroed so the local id is not sent in the JSON; onOrderPosted puts
        // savedOrderId back before marking the row synced.
        order.setId(0);
        final String json = gson.toJson(order);

        final String url = Uri.parse(ApiUrls.SALES_ORDER_URL).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();

        // The XCode header value is computed from the full URL, including its mobileid parameter.
        final String xcode = ApiUrls.computeXCode(url);
        JSONObject jsonObject = null;

        // process json
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException ex) {
            Log.e("SyncSalesOrderProcessor", "error creating JSONObject from: " + json);
            Log.e("SyncSalesOrderProcessor", "error processing sales no: " + order.getDocNum());
            // An order whose JSON cannot be rebuilt is skipped without posting, and a failure to
            // send the log is caught so the skip still goes ahead.
            ++orderIndex;

            try {
                ApiUrls.sendLog(context,
                        SalesFilter.getInstance().getReference(),
                        "ERROR",
                        "json parsing problem " + ex.getMessage() + ", version " + Build.VERSION.RELEASE + ", " +
                                ApiUrls.getDeviceInfo());
            } catch (Exception ex2) {
                Log.e("SyncSalesOrderProcessor", "error sending log", ex2);
            }

            // This path recurses directly instead of waiting for a network callback.
            uploadNext();
            return;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.POST,
                url,
                jsonObject,
                (jsonObj) -> onOrderPosted(order, jsonObj),
                (error) -> onOrderError(order, error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("XCode", xcode);

                return params;
            }
        };

        RequestManager.getInstance().addToQueue(jsonObjectRequest);
    }

    private void onOrderPosted(SalesOrder order, JSONObject response) {
        response.toString();
        // The local id is restored so markSynced updates the row this order came from.
        order.setId(savedOrderId);
        database.salesOrderDao.markSynced(order);
        anySynced = true;
        ++orderIndex;

        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales_order) + " #" + (batchIndex + 1), salesOrders.size(), orderIndex);
        uploadNext();
    }

    private void onOrderError(SalesOrder order, VolleyError error) {
        ErrorInfo errorInfo;

        errorInfo = toErrorInfo(error);

        try {
            ApiUrls.sendLog(context,
                    SalesFilter.getInstance().getReference(),
                    "ERROR",
                    "callback response problem " + errorInfo.getExceptionMessage()
                            + ", version " + Build.VERSION.RELEASE + ", " +
                            ApiUrls.getDeviceInfo());
        } catch (Exception ex) {
            Log.e("SyncSalesOrderProcessor", "error sending log", ex);
        }

        // A network error stops the whole chain: orderIndex does not advance, no further upload is
        // queued, and the callback is not called.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            // error posting
            ++orderIndex;
            // A 400 and any other non-zero code are handled the same way: the order is skipped and
            // left unsynced, and the next one is posted.
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales_order) + " #" + (batchIndex + 1), salesOrders.size(), orderIndex);
            uploadNext();
        } else {
            ++orderIndex;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sales_order) + " #" + (batchIndex + 1), salesOrders.size(), orderIndex);
            uploadNext();
        }
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }
}
