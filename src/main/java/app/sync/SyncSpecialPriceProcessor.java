/*
 * Downloads special prices page by page for the device registered to the current salesman's
 * warehouse, and inserts or updates them in the local database on a background thread. start()
 * finds the salesman by the mobile reference and the device by the salesman's warehouse, then
 * requests page pageIndex with up to 5000 results. parseResponse turns the gzip body into a list
 * and runs SpecialPriceTask, whose finish() advances pageIndex and calls start() again after a
 * full page. A missing salesman or device, or an empty page, ends the sync as complete. The
 * counters live only in memory, so each new instance starts at page 0.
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
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.SalesmanDevice;
import com.rallalin.ireappro.model.SpecialPrice;

import java.lang.reflect.Type;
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

public class SyncSpecialPriceProcessor extends BaseSyncProcessor {
    private SyncCallback listener;
    private final AppDatabase repositories;
    /**
     * One-based label shown as "#n"; it is incremented on every start(), so it is 1 for the first
     * request.
     */
    private int pageCounter = 0;
    /**
     * Zero-based page sent to the server; it advances only after a page has been stored.
     */
    private int pageIndex = 0;

    public SyncSpecialPriceProcessor(Context context, iReapApplication application) {
        super(context, application);
        this.repositories = AppDatabase.getInstance(context);
    }

    private void parseResponse(String response) {
        final Gson gson = getApplication().getGson();
        final Type listType = new SpecialPriceListType(this).getType();

        List<SpecialPrice> prices = null;
        try {
            // Unlike the article endpoint, the body is a bare JSON array, so it is deserialized
            // directly.
            prices = gson.fromJson(response, listType);
        } catch (Exception ex) {
            Log.e("SyncSPWhsProcessor", "parse error", ex);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_specialprice_warehouse) + " #" + pageCounter + ").", 1, 1);
            return;
        }

        // A null or empty list means no more prices, so the sync ends as complete.
        if(prices != null && !prices.isEmpty()) {
            final SpecialPriceTask task = new SpecialPriceTask(getContext(), repositories, prices);
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(task);
            executorService.shutdown();
        } else {
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    /**
     * Same three-way error mapping as the other processors, labelled with the special-price step
     * and the page label.
     */
    private void handleError(VolleyError error) {
        final ErrorInfo info = toErrorInfo(error);
        if (info.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if(info.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_specialprice_warehouse) + " #" + pageCounter + ").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_specialprice_warehouse) + " #" + pageCounter + ").", 1, 1);
        }
    }

    @Override
    public void start() {
        pageCounter++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_specialprice_warehouse) + " #" + pageCounter, 1, 0);

        // Database lookups on the calling thread; on later pages that is the task's worker thread,
        // because finish() calls start() there.
        SalesmanDevice salesman = repositories.salesmanDeviceDao.findByMobileId(SalesFilter.getInstance().getReference());
        if(salesman == null) {
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
            return;
        }

        // The salesman must have a warehouse; its id selects the device whose mobile id is sent in
        // the query.
        Device device = repositories.deviceDao.findByStoreId(salesman.getWhs().getId());
        if(device == null) {
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
            return;
        }

        // Must equal the 5000 threshold in SpecialPriceTask.run, which decides whether another
        // page is requested.
        final int maxresult = 5000;
        final String url = Uri.parse(ApiUrls.SPECIAL_PRICE_URL).buildUpon()
                .appendQueryParameter("mobileid", device.getMobileId())
                .appendQueryParameter("lastupdate", "false")
                .appendQueryParameter("maxresult", String.valueOf(maxresult))
                .appendQueryParameter("page", String.valueOf(pageIndex))
                .build().toString();

        GzipStringRequest sr = new GzipStringRequest(Request.Method.GET, url,
                response -> parseResponse(response),
                error -> handleError(error)) {
            /**
             * Passing Some Request Headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept-Encoding", "gzip");
                // The salesman's own reference goes in this header, while the query carries the
                // warehouse device's mobile id.
                headers.put("MobileIdx", SalesFilter.getInstance().getReference());
                return headers;
            }
        };
        RequestManager.getInstance().addToQueue(sr);
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    /**
     * Inner class so it can advance the outer pageIndex and call start() and the listener.
     */
    public class SpecialPriceTask implements Runnable {
        private final List<SpecialPrice> prices;
        private final AppDatabase repositories;
        private final Context context;
        private boolean hasMore = false;
        private Date lastUpdate = null;
        private int lastPriceId = 0;

        public SpecialPriceTask(final Context context, final AppDatabase repositories, final List<SpecialPrice> prices) {
            this.context = context;
            this.repositories = repositories;
            this.prices = prices;
        }

        /**
         * On success with a full page, the next page is fetched; on failure the sync closes and
         * pageIndex stays unchanged.
         */
        private void finish(Boolean result) {
            if (result) {
                if(hasMore) {
                    pageIndex++;
                    start();
                } else {
                    if (listener != null) {
                        listener.onComplete();
                    } else {
                        sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                    }
                }
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping)
                        + " \n(" + getContext().getString(R.string.text_sync_progress_specialprice_warehouse) + ").", 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_specialprice_warehouse) + " #" + pageCounter, prices.size(), 0);
                // One-based so each broadcast reports the number of items already processed.
                int workIndex = 1;
                // a full page means another page may follow
                hasMore = prices.size() >= 5000;

                // Example: 5000 prices set hasMore and request the next page, while 4999 end the
                // sync. If the total is exactly 5000, the extra request returns an empty list and
                // completes through parseResponse.
                for (SpecialPrice price : prices) {
                    final String message = "updating: " + price.getArticle().getItemCode();
                    price.dump();

                    lastPriceId = price.getId();
                    // Looks up an existing row for the article. If none exists the price is
                    // inserted; otherwise the stored row takes the new values and is updated in
                    // place.
                    SpecialPrice cost = repositories.specialPriceDao.findWholesalePrice(price.getArticle());
                    if(cost == null) {
                        repositories.specialPriceDao.insertWholesalePrice(price);
                    } else {
                        cost.updateFrom(price);
                        repositories.specialPriceDao.updateWholesalePrice(cost);
                    }

                    lastUpdate = price.getUpdateTime();
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_specialprice_warehouse) + " #" + pageCounter, prices.size(), workIndex);
                    workIndex++;
                }
                finish(true);
            } catch (Exception ex) {
                Log.e("ProcessSpecialPriceTask", "Error processing article ", ex);
                finish(false);
            }
        }
    }
}
