/*
 * Downloads price list lines from the server in pages of up to 500 and inserts or updates them in
 * the local database. start() queues a GET for the next page, and processPriceListJson() parses it
 * and hands the list to a PriceListDetailTask on a fresh single-thread executor. The task upserts
 * each line, remembers the id and update time of the last one, then POSTs that position to the
 * last-sync endpoint. When that reply arrives, a full page calls start() for another page, and a
 * shorter page ends the sync through the listener or a completion broadcast.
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
import com.rallalin.ireappro.model.PriceListDetail;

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

public class PriceListDetailSyncProcessor extends BaseSyncProcessor {
    
    /**
     * Counts pages fetched. start() increments it first, so the first page shows as #1, and it is
     * only ever incremented.
     */
    private int pageIndex = 0;
    private final AppDatabase dataManager;
    /**
     * Formats lastUpdate for the synctime parameter, with no time zone suffix. It is used from the
     * task's worker thread.
     */
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SyncCallback listener;

    public PriceListDetailSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        dataManager = AppDatabase.getInstance(context);
    }

    /**
     * Runs on a background thread to write one page into the local database, then reports the
     * page's end position to the server.
     */
    public class PriceListDetailTask implements Runnable {
        private final List<PriceListDetail> details;

        private final Context context;
        private final AppDatabase dataManager;
        /**
         * Position of the last item written; lastId and lastUpdate are sent as lastid and synctime
         * in the last-sync POST.
         */
        private Date lastUpdate = null;
        private long lastId = 0;
        /**
         * Set when the page held at least 500 items, the maxresult asked for in start(), so
         * another page may be waiting.
         */
        private boolean batchFull = false;

        public PriceListDetailTask(Context context, AppDatabase dataManager, List<PriceListDetail> details) {
            this.context = context;
            this.dataManager = dataManager;
            this.details = details;
        }

        private void onPageResponse(JSONObject response) {
            // The response body is ignored; only batchFull decides the next step. start() here is
            // the outer processor's, so a page of 500 triggers a new fetch with pageIndex one
            // higher, while a page of, say, 120 finishes the sync.
            if (batchFull) {
                start();
            } else {
                if (listener != null) {
                    listener.onComplete();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            }
        }

        private void onPageError(VolleyError error) {
            ErrorInfo errorInfo = toErrorInfo(error);
            if (errorInfo.getCode() == 0) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
            } else if (errorInfo.getCode() == 400) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n" +
                        "(" + getContext().getString(R.string.text_sync_progress_customer_price_list_detail) + " lastSync).", 1, 1);
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n" +
                        "(" + getContext().getString(R.string.text_sync_progress_customer_price_list_detail) + " lastSync).", 1, 1);
            }

        }

        /**
         * false means writing the page failed part way, so the run stops with the msg_looping
         * message and nothing is posted.
         */
        private void fetchNextPage(Boolean success) {
            if (!success) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n" +
                        "(" + getContext().getString(R.string.text_sync_progress_customer_price_list_detail) + ").", 1, 1);
                return;
            }
            // lastUpdate is null only if the last item written had no update time. In that case no
            // position is posted and the sync completes, even if the page was full.
            if (lastUpdate != null) {
                String sync_time = dateFormat.format(lastUpdate);

                String url = Uri.parse(ApiUrls.LAST_SYNC_URL).buildUpon()
                        .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                        .appendQueryParameter("objecttype", "PriceListLine")
                        .appendQueryParameter("synctime", sync_time)
                        .appendQueryParameter("lastid", String.valueOf(lastId))
                        .build().toString();

                // A POST with no body; the whole position travels in the query string.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                        url,
                        null,
                        this::onPageResponse,
                        this::onPageError);

                RequestManager.getInstance().addToQueue(request);
            } else {
                if (listener != null) {
                    listener.onComplete();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            }
        }

        @Override
        public void run() {
            try {
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_customer_price_list_detail) + " #" + pageIndex, details.size(), 0);
                int workIndex = 1;
                // a full page means more data may still be waiting on the server
                if (details.size() >= 500) {
                    batchFull = true;
                }
                for (PriceListDetail newDetail : details) {
                    // Upsert by id: an existing row takes the new values via updateFrom and is
                    // saved with update, otherwise the new object is inserted.
                    PriceListDetail detail = dataManager.priceListDetailDao.findById(newDetail.getId());

                    if (detail == null) {
                        dataManager.priceListDetailDao.insert(newDetail);
                    } else {
                        detail.updateFrom(newDetail);
                        dataManager.priceListDetailDao.update(detail);
                    }
                    // Overwritten for each item, so after the loop these hold the last item in the
                    // order the server sent them.
                    lastId = newDetail.getId();
                    lastUpdate = newDetail.getUpdateTime();
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_customer_price_list_detail) + " #" + pageIndex, details.size(), workIndex);
                    workIndex++;
                }
                fetchNextPage(true);
            } catch(Exception e) {
                Log.e("ProcessArticleTask", "Error processing article ", e);
                fetchNextPage(false);
            }
        }
    }

    private void processPriceListJson(String json) {
        Gson gson = getApplication().getGson();
        Type listType = new PriceListDetailListType(PriceListDetailSyncProcessor.this).getType();
        List<PriceListDetail> priceListDetails;
        try {
            priceListDetails = gson.fromJson(json, listType);
        } catch (Exception exception) {
            Log.e("SyncPriceLDProcessor", "parse error", exception);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n" +
                    "(" + getContext().getString(R.string.text_sync_progress_customer_price_list_detail) + " #" + pageIndex + ").", 1, 1);
            return;
        }

        // An empty or null list completes the sync without starting a task or posting a sync
        // position.
        if (priceListDetails == null || priceListDetails.isEmpty()) {
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
            return;
        }
        PriceListDetailTask task = new PriceListDetailTask(getContext(), dataManager, priceListDetails);

        // Each page gets its own executor; shutdown() lets the queued task finish and then
        // releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        executor.shutdown();
    }

    private void handlePriceListError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n" +
                    "(" + getContext().getString(R.string.text_sync_progress_customer_price_list_detail) + " #" + pageIndex + ").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n" +
                    "(" + getContext().getString(R.string.text_sync_progress_customer_price_list_detail) + " #" + pageIndex + ").", 1, 1);
        }
    }

    @Override
    public void start() {
        // Incremented before the request is built so that progress and error messages name the
        // page being fetched.
        pageIndex++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_customer_price_list_detail) + " #" + pageIndex, 1, 0);

        String url = Uri.parse(ApiUrls.PRICE_LIST_DETAIL_URL).buildUpon()
                .appendQueryParameter("mobileid",  SalesFilter.getInstance().getReference())
                .appendQueryParameter("lastupdate", "true")
                .appendQueryParameter("maxresult", String.valueOf(500))
                .build().toString();

        GzipStringRequest gzip = new GzipStringRequest(Request.Method.GET,
                url,
                this::processPriceListJson,
                this::handlePriceListError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Encoding", "gzip");
                // The mobile id is sent both as a query parameter and as the MobileIdx header.
                params.put("MobileIdx", SalesFilter.getInstance().getReference());
                return params;
            }
        };

        RequestManager.getInstance().addToQueue(gzip);
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
