/*
 * Downloads special prices for this device in pages of up to 500 and writes them to the local
 * database, matched by article. startSync sends a gzip GET request, and handleSpecialPriceResponse
 * parses the body with Gson. A non-empty page goes to a SpecialPriceSyncTask on its own background
 * thread. The task inserts or updates each price, then posts the last update time and id with
 * objecttype SpecialPrice. The reply to that post starts the next page when the page was full, and
 * otherwise ends the run. The pageCount, dateFormat and callback fields are shared by the
 * processor and its tasks.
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
import com.rallalin.ireappro.model.SpecialPrice;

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

public class SpecialPriceSyncProcessor extends BaseSyncProcessor {
    private final AppDatabase database;
    /**
     * Counts startSync calls on this instance and is never reset. It is incremented before each
     * request, so page numbers in progress and error texts start at 1.
     */
    private int pageCount = 0;
    /**
     * Formats lastUpdateTime for synctime as year-month-day, a literal T, then 24-hour time to the
     * second, with no zone field.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * When non-null, onComplete replaces the completion broadcast at each successful end point.
     */
    private SyncCallback callback;

    public SpecialPriceSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        database = AppDatabase.getInstance(context);
    }

    /**
     * A body Gson cannot parse ends the run with the server-error text and the page number. A null
     * or empty page means nothing is left, which also ends a run whose previous page held exactly
     * 500 entries.
     */
    private void handleSpecialPriceResponse(String response) {
        Gson gson = getApplication().getGson();
        // The Type handed to Gson comes from SpecialPriceListType, so Gson knows the element type
        // of the list.
        Type spListType = new SpecialPriceListType(this).getType();

        List<SpecialPrice> spList;
        try {
            spList = gson.fromJson(response, spListType);
        } catch (Exception ex) {
            Log.e("SyncSPProcessor", "parse error", ex);
            sendStatusBroadcast("STATUS_CLOSE",
                getContext().getString(R.string.error_server) + " \n(" +
                    getContext().getString(R.string.text_sync_progress_specialprice) + " #" + pageCount + ").", 1, 1);
            return;
        }

        if (spList != null && !spList.isEmpty()) {
            SpecialPriceSyncTask task = new SpecialPriceSyncTask(getContext(), database, spList);
            // A new single-thread executor per page. shutdown after execute lets the queued task
            // run, and then lets the thread end.
            ExecutorService exec = Executors.newSingleThreadExecutor();
            exec.execute(task);
            exec.shutdown();
        } else {
            if (callback != null)
                callback.onComplete();
            else
                sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.text_sync_complete), 1, 1);
        }
    }

    /**
     * Code 0 gives the network-error text, 400 the bad-request text, and any other code the
     * server-error text. The last two carry the page number.
     */
    private void handleSpecialPriceError(VolleyError error) {
        ErrorInfo info = toErrorInfo(error);

        if (info.getCode() == 0)
            sendStatusBroadcast("STATUS_CLOSE",
                getContext().getString(R.string.error_network), 1, 1);
        else if (info.getCode() == 400)
            sendStatusBroadcast("STATUS_CLOSE",
                getContext().getString(R.string.error_badrequest) + " \n(" +
                    getContext().getString(R.string.text_sync_progress_specialprice) + " #" + pageCount + ").", 1, 1);
        else
            sendStatusBroadcast("STATUS_CLOSE",
                getContext().getString(R.string.error_server) + " \n(" +
                    getContext().getString(R.string.text_sync_progress_specialprice) + " #" + pageCount + ").", 1, 1);
    }

    @Override
    public void startSync() {
        SpecialPriceSyncProcessor processor = this;
        // The task in run tests the literal 500 rather than this variable, so both values must
        // change together.
        int limit = 500;

        // Incremented before the request, so the progress text and any error show this page's
        // number.
        pageCount++;
        sendStatusBroadcast("STATUS_SHOW",
            getContext().getString(R.string.text_sync_progress_specialprice) + " #" + pageCount, 1, 0);

        Uri.Builder builder = Uri.parse(ApiUrls.specialPriceUrl).buildUpon();
        builder.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference());

        builder.appendQueryParameter("lastupdate", "true");
        // No offset is sent. Whether the next page differs depends only on the synctime and lastid
        // that finish posts after each page.
        builder.appendQueryParameter("maxresult", String.valueOf(limit));

        String url = builder.build().toString();
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url,
            response -> processor.handleSpecialPriceResponse(response),
            error -> processor.handleSpecialPriceError(error)) {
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
     * Declared as an inner, non-static class so it can use the outer callback, pageCount and
     * dateFormat, and call startSync for the next page.
     */
    public class SpecialPriceSyncTask implements Runnable {
        private final Context context;
        private final List<SpecialPrice> prices;
        private final AppDatabase database;
        /**
         * Set to true when the page holds 500 or more entries, which makes onPageLoaded request
         * another page.
         */
        private boolean hasMore = false;
        /**
         * This field and lastId end up describing the last entry in list order, and they are sent
         * as synctime and lastid in finish.
         */
        private Date lastUpdateTime = null;
        private int lastId = 0;

        public SpecialPriceSyncTask(Context context, AppDatabase database,
                                    List<SpecialPrice> prices) {
            this.context = context;
            this.database = database;
            this.prices = prices;
        }

        /**
         * Success reply to the sync-time post. For example, 500 entries set hasMore, so startSync
         * fetches the next page. A page of 120 entries ends the run through the callback or the
         * completion broadcast.
         */
        private void onPageLoaded(JSONObject response) {
            if (hasMore)
                startSync();
            else if (callback != null)
                callback.onComplete();
            else
                sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.text_sync_complete), 1, 1);
        }

        /**
         * The text says lastSync instead of a page number because the failed call was the
         * sync-time post. Otherwise the code mapping matches handleSpecialPriceError.
         */
        private void onPageError(VolleyError error) {
            ErrorInfo info = toErrorInfo(error);

            if (info.getCode() == 0)
                sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_network), 1, 1);
            else if (info.getCode() == 400)
                sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_badrequest) + " \n(" +
                        getContext().getString(R.string.text_sync_progress_specialprice) + " lastSync).", 1, 1);
            else
                sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_server) + " \n(" +
                        getContext().getString(R.string.text_sync_progress_specialprice) + " lastSync).", 1, 1);
        }

        /**
         * If the last entry's update time is null, the sync-time post is skipped and the run
         * completes even when hasMore is true.
         */
        private void finish(Boolean success) {
            if (success) {
                if (lastUpdateTime != null) {
                    String strUpdateTime = dateFormat.format(lastUpdateTime);

                    Uri.Builder builder = Uri.parse(ApiUrls.syncTimeUrl).buildUpon();
                    builder.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference());
                    builder.appendQueryParameter("objecttype", "SpecialPrice");
                    builder.appendQueryParameter("synctime", strUpdateTime);
                    builder.appendQueryParameter("lastid", String.valueOf(lastId));

                    String url = builder.build().toString();

                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                        this::onPageLoaded,
                        this::onPageError);

                    RequestManager.getInstance().addToQueue(request);
                } else if (callback != null)
                    callback.onComplete();
                else
                    sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.text_sync_complete), 1, 1);
            } else
                sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_specialprice_warehouse) + ").", 1, 1);
        }

        @Override
        public void run() {
            // Any exception leaves the loop and goes to finish(false). Entries written before it
            // stay in the database, and nothing is posted for the page.
            try {
                sendStatusBroadcast("STATUS_SHOW",
                    context.getString(R.string.text_sync_progress_specialprice) + " #" + pageCount, prices.size(), 0);
                int index = 1;
                // 500 or more entries count as a full page, matching limit in startSync.
                hasMore = (prices.size() >= 500);
                for (SpecialPrice sp: prices) {
                    StringBuilder msg = new StringBuilder();
                    // The article is dereferenced here and used again as the lookup key, so an
                    // entry without an article throws and the page ends through finish(false).
                    msg.append("updating: ").append(sp.getArticle().getItemCode());
                    sp.dump();

                    // Set before the database write, but it is only sent if the whole loop
                    // completes.
                    lastId = sp.getId();

                    // Matched by article, not by id. A stored entry takes the received values
                    // through updateFrom, and that stored object is the one written back.
                    SpecialPrice tmp = database.specialPriceDao.findSpecialPrice(sp.getArticle());
                    if (tmp == null)
                        database.specialPriceDao.insertSpecialPrice(sp);
                    else {
                        tmp.updateFrom(sp);
                        database.specialPriceDao.updateSpecialPrice(tmp);
                    }

                    lastUpdateTime = sp.getUpdateTime();
                    sendStatusBroadcast("STATUS_SHOW",
                        context.getString(R.string.text_sync_progress_specialprice) + " #" + pageCount, prices.size(), index);
                    index++;
                }
                finish(true);
            } catch (Exception ex) {
                Log.e("ProcessSpecialPriceTask", "Error processing article ", ex);
                finish(false);
            }
        }
    }
}
