/*
 * Fetches this device's in-app purchase records with one gzip GET request and stores the first
 * record locally if its code is new. startSync sends the request, and handlePurchaseResponse
 * parses the body with Gson. A non-empty list goes to a PurchaseSyncTask on a fresh single-thread
 * executor. There is no page counter and no sync-time post, so one request ends the run. On
 * success the callback is called if set, and otherwise a completion broadcast is sent. Each
 * failure broadcasts STATUS_CLOSE with an error text.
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
import com.rallalin.ireappro.model.InAppPurchase;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

public class PurchaseSyncProcessor extends BaseSyncProcessor {
    private final AppDatabase database;
    /**
     * When non-null, onComplete replaces the completion broadcast at each successful end point.
     */
    private SyncCallback callback;

    public PurchaseSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        database = AppDatabase.getInstance(context);
    }

    /**
     * A body that fails to parse ends the run with the server-error text. A null or empty list
     * counts as a successful run with nothing to store.
     */
    private void handlePurchaseResponse(String response) {
        Gson gson = getApplication().getGson();
        // The TypeToken subclass keeps the element type, so Gson builds InAppPurchase objects
        // rather than generic maps.
        Type purchaseListType = new PurchaseListType(this).getType();

        List<InAppPurchase> purchases;
        try {
            purchases = gson.fromJson(response, purchaseListType);
        } catch (Exception e) {
            Log.e("SyncIAPProcessor", "parse error", e);
            sendStatusBroadcast("STATUS_CLOSE",
                getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_purchase) + ").", 1, 1);
            return;
        }

        if (purchases != null && !purchases.isEmpty()) {
            PurchaseSyncTask task = new PurchaseSyncTask(getContext(), database, purchases, getApplication());
            // shutdown right after execute still lets the queued task run, and then lets the
            // thread end.
            ExecutorService exec = Executors.newSingleThreadExecutor();
            exec.execute(task);
            exec.shutdown();
        } else {
            if (callback != null)
                callback.onComplete();
            else
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
        }
    }

    private void handlePurchaseError(VolleyError error) {
        ErrorInfo info = toErrorInfo(error);

        // Code 0 gives the network-error text, 400 the bad-request text, and any other code the
        // server-error text.
        if (info.getCode() == 0)
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        else if (info.getCode() == 400)
            sendStatusBroadcast("STATUS_CLOSE",
                getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_purchase) + ").", 1, 1);
        else
            sendStatusBroadcast("STATUS_CLOSE",
                getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_purchase) + ").", 1, 1);
    }

    @Override
    public void startSync() {
        PurchaseSyncProcessor processor = this;

        // Progress is reported as 0 of 1 before the request. run later reports 1 of 1.
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_purchase), 1, 0);

        Uri.Builder builder = Uri.parse(ApiUrls.purchaseUrl).buildUpon();
        // Only the device reference is sent. MobileIdx in the headers repeats that same value.
        builder.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference());

        String url = builder.build().toString();
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url,
            response -> processor.handlePurchaseResponse(response),
            error -> processor.handlePurchaseError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                headers.put("MobileIdx", SalesFilter.getInstance().getReference());
                return headers;
            }
        };
        RequestManager.getInstance().addToQueue(request);
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * Declared as an inner, non-static class so finish can reach the outer callback and broadcast
     * helpers.
     */
    public class PurchaseSyncTask implements Runnable {
        private final Context context;
        private final AppDatabase database;
        private final List<InAppPurchase> purchases;
        private final iReapApplication application;

        public PurchaseSyncTask(Context context, AppDatabase database,
                                List<InAppPurchase> purchases, iReapApplication application) {
            this.context = context;
            this.database = database;
            this.purchases = purchases;
            this.application = application;
        }

        /**
         * When success is false, the run ends with the msg_looping text rather than the
         * server-error text.
         */
        private void finish(Boolean success) {
            if (success) {
                if (callback != null)
                    callback.onComplete();
                else
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            } else
                sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_purchase) + ").", 1, 1);
        }

        @Override
        public void run() {
            try {
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_purchase), 1, 0);
                // Only the first element is examined, so any further purchases in the list are
                // neither checked nor stored.
                if (purchases != null && !purchases.isEmpty()) {
                    InAppPurchase purchase = purchases.get(0);
                    // Matched by code. A new code is inserted, then updated with the flag true,
                    // and then becomes the application's current purchase. A code already stored
                    // leaves the database and the application untouched.
                    InAppPurchase tmp = database.srDao.findByCode(purchase.getCode());
                    if (tmp == null) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("inapppurchase with code: ").append(purchase.getCode()).append(" not found");

                        database.srDao.insert(purchase);
                        database.srDao.update(purchase, true);
                        application.setInAppPurchase(purchase);
                    } else {
                        StringBuilder msg = new StringBuilder();
                        msg.append("inapppurchase with code: ").append(purchase.getCode()).append(" already exists");
                    }
                }
                // Reached for both a new code and an existing one, so both count as success.
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_purchase), 1, 1);
                finish(true);
            } catch (Exception ex) {
                // A DAO exception lands here and ends the run with the failure text, skipping the
                // callback.
                Log.e("ProcInAppPurchaseTask", "Error processing article ", ex);
                finish(false);
            }
        }
    }
}
