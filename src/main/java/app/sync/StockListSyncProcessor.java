/*
 * Fetches stock lists page by page. Each GET with lastupdate=true returns a list, which
 * StockListSaveTask writes to the local database on a background thread. After saving, the task
 * posts the update time and id of the last item to the stock list sync URL. When that POST
 * answers, a page of 500 or more items calls startSync again for page #2 and onward. A smaller
 * page completes the sync. The outer page counter and dateFormat are shared with the task, which
 * also calls back into startSync.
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

public class StockListSyncProcessor extends BaseSyncProcessor {
    private final AppDatabase database;
    /**
     * Incremented at the start of each startSync, so the first page shows as #1; never reset in
     * this class.
     */
    private int page = 0;
    private SyncCallback listener;
    /**
     * Formats the time to the second in the device's default zone, with no zone suffix.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public StockListSyncProcessor(Context context, iReapApplication app) {
        super(context, app);
        this.database = AppDatabase.getInstance(context);
    }

    @Override
    public void startSync() {
        this.page = this.page + 1;

        this.sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_stocklist)
                + " #" + this.page, 1, 0);

        String path = Uri.parse(ApiUrls.stockListUrl).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("lastupdate", "true")
                .build().toString();
        GzipStringRequest request = new GzipStringRequest(
                Request.Method.GET,
                path,
                this::handleResponse,
                this::handleError
        ) {
            // Along with asking for gzip, the same reference used as mobileid is also sent as the
            // MobileIdx header.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept-Encoding", "gzip");
                headers.put("MobileIdx", SalesFilter.getInstance().getReference());
                return headers;
            }
        };
        RequestManager.getInstance().addToQueue(request);
    }

    private void handleResponse(String data) {
        Gson gson = this.getApplication().getGson();
        Type collectionType = new StockListListType().getType();
        List<StockList> stockListList = null;
        try {
            stockListList = gson.fromJson(data, collectionType);
        } catch (Exception ex) {
            Log.e("SyncStockListProcessor", "parse error", ex);
            this.sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_stocklist)
                            + " #" + this.page + ").", 1, 1);
            return;
        }

        // Gson yields null for an empty body, so an empty response and an empty array both
        // complete the sync.
        if (stockListList == null || stockListList.isEmpty()) {
            if (listener != null) {
                listener.onSyncFinished();
            } else {
                this.sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        } else {
            // A fresh executor runs just this task; shutdown lets the queued task finish and then
            // stops the thread.
            StockListSaveTask task = new StockListSaveTask(getContext(), this.database, stockListList);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
            executor.shutdown();
        }
    }

    private void handleError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        if (errorInfo.getCode() == 0) {
            this.sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            this.sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_stocklist) + " #" + this.page + ").", 1, 1);
        } else {
            this.sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_stocklist) + " #" + this.page + ").", 1, 1);
        }
    }

    /**
     * Inner class so it can reach page, dateFormat, listener and startSync of the outer processor.
     */
    public class StockListSaveTask implements Runnable {
        private final Context context;
        private final AppDatabase database;
        private final List<StockList> stockListList;
        /**
         * Set in run before the loop; decides whether onPageResponse starts another page.
         */
        private boolean hasFullPage = false;
        /**
         * lastUpdateTime and lastId come from the last item in list order, not the highest one:
         * ids 7 then 3 send lastid 3.
         */
        private Date lastUpdateTime = null;
        private int lastId = 0;

        public StockListSaveTask(Context context, AppDatabase database, List<StockList> stockListList) {
            this.context = context;
            this.database = database;
            this.stockListList = stockListList;
        }

        /**
         * The response body is ignored. Only hasFullPage picks between the next page and
         * completion.
         */
        private void onPageResponse(JSONObject resp) {

            if (hasFullPage) {
                startSync();
            } else {
                if (listener != null) {
                    listener.onSyncFinished();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            }
        }

        private void requestNextPage(Boolean continueProcess) {
            if (continueProcess) {


                // A null update time on the last item ends the sync without the POST, even when
                // the page was full.
                if (lastUpdateTime != null) {

                    String synctime = dateFormat.format(lastUpdateTime);

                    String path = Uri.parse(ApiUrls.stockListSyncUrl).buildUpon()
                            .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .appendQueryParameter("objecttype", "StockList")
                            .appendQueryParameter("synctime", synctime)
                            .appendQueryParameter("lastid", String.valueOf(lastId))
                            .build().toString();

                    // A POST with no JSON body; its answer leads to onPageResponse.
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, path,
                            null, this::onPageResponse, this::handleError);
                    RequestManager.getInstance().addToQueue(request);
                } else {
                    if (listener != null) {
                        listener.onSyncFinished();
                    } else {
                        sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                    }
                }
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n("
                        + getContext().getString(R.string.text_sync_progress_stocklist) + ").", 1, 1);
            }
        }

        /**
         * The " lastSync" suffix sets errors from the sync-time POST apart from errors of the page
         * GET.
         */
        private void handleError(VolleyError error) {
            ErrorInfo errorInfo = toErrorInfo(error);
            if (errorInfo.getCode() == 0) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
            } else if (errorInfo.getCode() == 400) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest)
                        + " \n(" + getContext().getString(R.string.text_sync_progress_stocklist) + " lastSync).", 1, 1);
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)
                        + " \n(" + getContext().getString(R.string.text_sync_progress_stocklist) + " lastSync).", 1, 1);
            }
        }

        @Override
        public void run() {

            try {
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_stocklist)
                                + " #" + page,
                        stockListList.size(), 0);

                // a page of 500 or more means another page is fetched afterwards
                hasFullPage = stockListList.size() >= 500;
                // Progress starts at 1, so the last item sends progress equal to the page size.
                int progress = 1;
                for (StockList stockList : stockListList) {
                    new StringBuilder().append("updating id: ").append(stockList.getId());

                    stockList.dump();
                    // A new id is inserted; an existing row is handled by the status check below.
                    StockList dbStockList = this.database.stockListDao.findById(stockList.getId());
                    if (dbStockList == null) {
                        this.database.stockListDao.insert(stockList);
                    } else {
                        // Existing rows take server data only while their local status is
                        // PUBLISHED, in any case; other rows keep local data. A null local status
                        // throws, and the catch then closes with the msg_looping text.
                        if (dbStockList.getStatus().equalsIgnoreCase("PUBLISHED")) {
                            dbStockList.updateFrom(stockList);
                            database.stockListDao.update(dbStockList);
                        }
                    }

                    // Recorded for every item, including ones skipped by the status check.
                    lastUpdateTime = stockList.getUpdateTime();
                    lastId = stockList.getId();

                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_stocklist)
                                    + " #" + page,
                            stockListList.size(), progress);

                    progress = progress + 1;
                }

                requestNextPage(true);

            } catch (Exception ex) {
                Log.e("ProcessStockListTask", "Error processing article ", ex);
                requestNextPage(false);
            }
        }
    }

    /**
     * Must be set before the last page completes for completion to go to the callback.
     */
    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
