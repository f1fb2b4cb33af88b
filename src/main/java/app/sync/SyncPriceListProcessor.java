/*
 * Downloads price lists from the server in pages of up to 250 and merges them into the local price
 * list table. start() sends a GET with lastupdate=true, and onPriceListReceived parses the JSON
 * array and runs PriceListUpdater on a single-thread executor. The updater inserts records with
 * new ids, updates existing ones, and keeps the id and update time of the last record.
 * finishUpdates then POSTs that id and time to the last-sync endpoint. On success, start() runs
 * again if the page was full, and otherwise completion is reported. The GET carries no page or
 * offset parameter; each further request is sent only after the previous page's last-sync report
 * has succeeded.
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
import com.rallalin.ireappro.model.PriceList;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONObject;

public class SyncPriceListProcessor extends BaseSyncProcessor {
    private final AppDatabase db;

    /**
     * One-based count of requests in this run, incremented at the top of start(). It is used only
     * in progress and error text.
     */
    private int pageNumber = 0;
    /**
     * Formats the last update time for the synctime parameter, without a zone designator, in the
     * device's default time zone.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SyncCallback callback;

    public SyncPriceListProcessor(Context context, iReapApplication application) {
        super(context, application);
        db = AppDatabase.getInstance(context);
    }
    /**
     * Processes one received page on the executor thread; hasMore, lastId and lastUpdateTime all
     * describe that page only.
     */
    public class PriceListUpdater implements Runnable {
        private final AppDatabase db;
        private boolean hasMore = false;
        /**
         * Stays null only if the page's last record has a null update time; finishUpdates then
         * reports completion without a last-sync post.
         */
        private Date lastUpdateTime = null;
        private long lastId = 0;
        private final List<PriceList> priceLists;
        private final Context context;

        public PriceListUpdater(Context context, AppDatabase db, List<PriceList> priceLists) {
            this.context = context;
            this.db = db;
            this.priceLists = priceLists;
        }

        /**
         * Called after the last-sync post succeeds, with the response unused. A full page leads to
         * another start(); otherwise the run is complete.
         */
        private void onIncrementalSynced(JSONObject jsonObject) {
            if (hasMore) {
                start();
            } else if(callback != null){
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }

        /**
         * Uses the same error mapping as onPriceListError, but the text is labelled lastSync
         * instead of a page number.
         */
        private void onIncrementalError(VolleyError volleyError) {
            ErrorInfo errorInfo = toErrorInfo(volleyError);
            if (errorInfo.getCode() == 0) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
            }
            else {
                if (errorInfo.getCode() == 400) {
                    sendStatusBroadcast("STATUS_CLOSE",
                            getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_customer_price_list) + " lastSync).",
                            1, 1);
                } else {
                    sendStatusBroadcast("STATUS_CLOSE",
                            getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_customer_price_list) + " lastSync).",
                            1, 1);
                }
            }
        }

        /**
         * On success, reports the page's last record to the server before deciding whether to
         * continue. On failure, it closes with the looping message.
         */
        private void finishUpdates(Boolean result){
            if(result){
                if(lastUpdateTime == null){
                    if(callback != null){
                        callback.onComplete();
                    } else {
                        sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                    }
                } else {
                    //report the last synced item to the server
                    String synctime = timestampFormat.format(lastUpdateTime);
                    // The request is a POST with no body, and all data goes in the query:
                    // mobileid, objecttype PriceList, synctime and lastid.
                    String urlStr = Uri.parse(ApiUrls.LAST_SYNC_URL).buildUpon().appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .appendQueryParameter("objecttype", "PriceList")
                            .appendQueryParameter("synctime", synctime)
                            .appendQueryParameter("lastid", String.valueOf(lastId))
                            .build().toString();
                    final PriceListUpdater p = this;
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlStr, null,
                            (jsonObjectResponse) -> p.onIncrementalSynced(jsonObjectResponse),
                            (error) -> p.onIncrementalError(error));
                    RequestManager.getInstance().addToQueue(jsonObjectRequest);
                }
            } else {
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_customer_price_list) + ").",
                        1, 1);
            }
        }

        @Override
        public void run() {
            try {
                sendStatusBroadcast("STATUS_SHOW",
                        context.getString(R.string.text_sync_progress_customer_price_list)  + " #" +  pageNumber, priceLists.size(), 0);
                // 250 matches maxresult in start(), so a full page triggers another request. If
                // that request returns an empty array, the run completes there.
                hasMore = priceLists.size() >= 250;
                int pageIndex = 1;
                for (PriceList priceList : priceLists) {
                    new StringBuilder().append("updating: ").append(priceList.getName());
                    new StringBuilder().append("updating id: ").append(priceList.getId());
                    new StringBuilder().append("updatetime from server: ").append(priceList.getUpdateTime());
                    // The lookup by id decides between inserting a new row and updating the stored
                    // one.
                    PriceList pl = db.priceListDao.findById(priceList.getId());
                    if (pl == null) {
                        db.priceListDao.insertPriceList(priceList);
                    } else {
                        pl.updateFrom(priceList);
                        // After updateFrom, if the stored name differs from the server's only by
                        // surrounding whitespace, the server's exact spelling is taken. For
                        // example, "Retail " becomes "Retail". Other name differences are left as
                        // updateFrom left them.
                        if(!pl.getName().equals(priceList.getName())) {
                            if (pl.getName().trim().equals(priceList.getName().trim())) {
                                pl.setName(priceList.getName());
                            }
                        }
                        db.priceListDao.updatePriceList(pl);
                    }
                    // Overwritten for each record, so finishUpdates reports the values of the last
                    // record in the list.
                    lastId = priceList.getId();
                    lastUpdateTime = priceList.getUpdateTime();
                    // Progress is counted one-based, so after the third record it shows 3 of the
                    // page size.
                    sendStatusBroadcast("STATUS_SHOW",
                            context.getString(R.string.text_sync_progress_customer_price_list) + " #" + pageNumber, priceLists.size(), pageIndex);
                    pageIndex++;
                }
                finishUpdates(true);
            } catch (Exception e) {
                Log.e("ProcessPriceListTask", "Error processing article ", e);
                finishUpdates(false);
            }
        }
    }

    /**
     * Expects the body to be a bare JSON array of price lists. A parse failure closes the dialog
     * with a server error. A null or empty result completes the run without a last-sync post.
     */
    private void onPriceListReceived(String response){
        List<PriceList> priceLists = null;
        Gson gson = getApplication().getGson();
        Type type = new PriceListTypeToken(this).getType();
        try {
            priceLists = gson.fromJson(response, type);
        } catch (Exception e) {
            Log.e("SyncPriceListProcessor", "parse error", e);
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_customer_price_list) + " #" + pageNumber + ").",
                    1, 1);
            return;
        }
        if(priceLists == null || priceLists.isEmpty()){
            if(callback != null){
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", this.getContext().getString(R.string.text_sync_complete), 1, 1);
            }
            return;
        }
        // A fresh single-thread executor runs each page; shutdown() still lets the queued task
        // finish.
        PriceListUpdater t = new PriceListUpdater(this.getContext(), db, priceLists);
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(t);
        exec.shutdown();
    }

    /**
     * Code 0 shows a network error, 400 a bad-request error, and any other code a server error;
     * each branch ends the run.
     */
    private void onPriceListError(VolleyError volleyError){
        ErrorInfo errorInfo = this.toErrorInfo(volleyError);
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", this.getContext().getString(R.string.error_network), 1, 1);
        }
        else {
            if (errorInfo.getCode() == 400) {
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_customer_price_list) + " #" + pageNumber + ").",
                        1, 1);
            } else {
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_customer_price_list) + " #" + pageNumber + ").",
                        1, 1);
            }
        }
    }

    @Override
    public void start(){
        // Incremented before the request, so the first request is shown as #1.
        pageNumber++;
        String desc = this.getContext().getString(R.string.text_sync_progress_customer_price_list) + " #" + pageNumber;
        sendStatusBroadcast("STATUS_SHOW", desc, 1, 0);
        // Asks for at most 250 records; nothing in the URL says which page to return.
        String urlStr = Uri.parse(ApiUrls.PRICE_LIST_URL).buildUpon().appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("lastupdate", "true")
                .appendQueryParameter("maxresult", String.valueOf(250))
                .build().toString();
        final SyncPriceListProcessor p = this;
        GzipStringRequest gzipRequest = new GzipStringRequest(Request.Method.GET, urlStr,
                (response)-> p.onPriceListReceived(response),
                (error) -> p.onPriceListError(error)){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Encoding", "gzip"); // Ensure the 'gzip' encoding is specified
                // Sends the same reference as the mobileid query parameter, this time as a
                // MobileIdx header.
                params.put("MobileIdx", SalesFilter.getInstance().getReference());
                return params;
            }
        };
        RequestManager.getInstance().addToQueue(gzipRequest);
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }
}
