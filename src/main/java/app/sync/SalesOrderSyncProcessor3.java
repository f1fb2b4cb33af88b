/*
 * Downloads sales orders page by page, up to 500 per request, and records them locally. startSync
 * sends a gzip GET for the current page, and processPage decodes the content array along with the
 * totalPages and last fields. A SalesOrderSaveTask on a fresh single-thread executor then writes
 * the orders. The task's finishBatch advances page and either calls startSync again or ends the
 * run, so pages are fetched strictly one after another. The page number lives only in this
 * instance and is not saved to preferences.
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
import com.rallalin.ireappro.model.SalesOrder;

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

import org.json.JSONObject;

public class SalesOrderSyncProcessor3 extends BaseSyncProcessor {

    /**
     * Zero-based page sent as the page parameter and shown one-based in progress text.
     */
    private int page = 0;
    /**
     * Zero until a page has been decoded, which selects the progress text without a total.
     */
    private int totalPages = 0;
    /**
     * Latest response's "last" field; the save task turns it into hasMore.
     */
    private boolean lastPage = false;

    private final AppDatabase repository;
    private SyncCallback listener;

    public SalesOrderSyncProcessor3(Context context, iReapApplication app) {
        super(context, app);
        this.repository = AppDatabase.getInstance(context);
    }

    @Override
    public void startSync() {
        // Page size, sent as maxresult.
        int size = 500;

        if (totalPages==0) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_sales_order) + " #" + (page + 1), 1, 0);
        } else {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_sales_order) + " #" + (page + 1) + "/" + totalPages, 1, 0);
        }
        Uri.Builder builder = Uri.parse(ApiUrls.SALES_ORDER_URL).buildUpon();
        builder
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("maxresult", String.valueOf(size));
        String url = builder.build().toString();

        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url, this::processPage, this::handleError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }
        };
        RequestManager.getInstance().addToQueue(request);
    }

    private void processPage(String response) {
        Gson gson = getApplication().getGson();
        Type type = new SalesOrderListType(this).getType();
        List<SalesOrder> salesOrders = null;

        // A null body leaves salesOrders null, and the run is then reported as complete.
        if (response != null){
            try {
                JSONObject jObj = new JSONObject(response);
                salesOrders = gson.fromJson(jObj.getJSONArray("content").toString(), type);

                this.totalPages = jObj.getInt("totalPages");
                this.lastPage = jObj.getBoolean("last");
            } catch (Exception e) {
                // Any decode failure, including a missing key, ends the run with a server-error
                // broadcast and no retry.
                Log.e("SyncSalesOrderProc", "parse error", e);
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)+" \n(" +getContext().getString(R.string.text_sync_progress_download_sales_order) + " #"+page+").", 1, 1);
                return;
            }
        }

        // An empty page ends the run even if the server's last field was false.
        if (salesOrders != null && ! salesOrders.isEmpty()) {
            SalesOrderSaveTask task = new SalesOrderSaveTask(getContext(), repository, salesOrders);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
            executor.shutdown();
        } else {
            if(listener != null){
                listener.onSyncFinished();
            }else{
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }

    }

    /**
     * The status maps to a network, bad-request or server-error message; the page shown in the
     * message is the zero-based page that failed.
     */
    private void handleError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);

        if(errorInfo.getCode() == 0){
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        }else if(errorInfo.getCode() == 400){
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest)+" \n(" +getContext().getString(R.string.text_sync_progress_download_sales_order) + " #"+page+").", 1, 1);
        }else{
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)+" \n(" +getContext().getString(R.string.text_sync_progress_download_sales_order) + " #"+page+").", 1, 1);
        }

    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    /**
     * Writes one page of orders. As an inner class it reads and advances the processor's page,
     * totalPages and lastPage.
     */
    public class SalesOrderSaveTask implements Runnable {
        private final List<SalesOrder> orders;
        private final Context context;
        private final AppDatabase repository;

        /**
         * Set from lastPage at the start of run; finishBatch uses it to decide whether another
         * page is requested.
         */
        private boolean hasMore = false;

        public SalesOrderSaveTask(Context context, AppDatabase repository, List<SalesOrder> orders) {
            this.context = context;
            this.repository = repository;
            this.orders = orders;
        }

        private void finishBatch(Boolean success) {
            // page moves on before success is checked, so it also advances on failure, though the
            // run then stops.
            page++;
            if (success) {
                if (hasMore) {
                    startSync();
                } else {
                    if(listener != null){
                        listener.onSyncFinished();
                    }else{
                        sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                    }
                }
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping)+" \n(" +getContext().getString(R.string.text_sync_progress_download_sales_order) + ").", 1, 1);
            }
        }

        @Override
        public void run() {

            try {
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_download_sales_order) + " #" + (page + 1) + "/" + totalPages, orders.size(), 0);

                hasMore = ! lastPage;
                int cnt = 1;
                for (SalesOrder source : orders) {
                    // An order already found by server id is left untouched, and only the progress
                    // count moves.
                    SalesOrder existingEntityByIdFromServer = repository.salesOrderDao.findByServerId(source.getId());
                    if (existingEntityByIdFromServer == null) {
                        // Otherwise a local order with the same document number is looked up.
                        SalesOrder existingEntityByDocRef = repository.salesOrderDao.findByDocNum(source.getDocNum());

                        if (existingEntityByDocRef == null) {
                            // new order
                            try{
                                // Copies the server id into idFromServer and marks the order as
                                // type receive. It is stamped as created now, created and updated
                                // by SYSTEM, and tagged with this device's reference.
                                source.setIdFromServer(source.getId());
                                source.setDocType("receive");
                                source.setCreateTime(new Date());
                                source.setCreateBy("SYSTEM");
                                source.setUpdateBy("SYSTEM");
                                source.setMobileid(SalesFilter.getInstance().getReference());

                                repository.salesOrderDao.insert(source);
                            }catch (Exception e){
                                // A failed insert is logged and skipped; the batch carries on and
                                // still counts as successful.
                                Log.e("ProcessSalesOrderTask", "Error processing article ", e);
                            }
                        } else { // existing order
                            // Only a local order of type post is updated through markReceived;
                            // orders of any other type are left as they are.
                            if(existingEntityByDocRef.getDocType().equals("post")){
                                try{
                                    repository.salesOrderDao.markReceived(existingEntityByDocRef.getId(), source);
                                }catch (Exception e){
                                    Log.e("ProcessSalesOrderTask", "Error processing article ", e);
                                }
                            }
                        }
                    }

                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_download_sales_order) + " #" + (page + 1) + "/" + totalPages, orders.size(), cnt++);
                }
                finishBatch(true);
            } catch (Exception e) {
                // Exceptions outside the inner try blocks, such as from the lookups, end the run
                // through finishBatch(false).
                Log.e("ProcessSalesOrderTask", "Error processing article ", e);
                finishBatch(false);
            }
        }
    }
}
