/*
 * Downloads discount-by-quantity records page by page, five per page, and merges them into the
 * local database. startSync sends a gzip GET for the current page, and processPage decodes the
 * content array along with the totalPages and last fields. A DiscountByQtySaveTask then stores the
 * batch on a fresh single-thread executor. When the batch is saved, finishBatch either requests
 * the next page or, after the last page, confirms the sync to the server with the time and id of
 * the final record. The page counter is kept in shared preferences under lastDiscountByQty so a
 * new instance resumes from it, and it is removed once the last page has been stored and, where
 * needed, confirmed.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DiscountByQty;
import com.rallalin.ireappro.model.ErrorInfo;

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

public class DiscountByQtySyncProcessor extends BaseSyncProcessor {

    /**
     * Zero-based page to request; it starts from the stored value, not from 0.
     */
    private int page;
    /**
     * Zero until the first page arrives, which selects the progress text without a total.
     */
    private int totalPages = 0;
    /**
     * Copied from the latest response's "last" field. The save task reads it to choose between
     * fetching more and confirming.
     */
    private boolean lastPage = false;

    private final AppDatabase repository;
    /**
     * Formats the last record's update time for the synctime parameter.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SyncCallback listener;

    public DiscountByQtySyncProcessor(Context context, iReapApplication app) {
        super(context, app);
        this.repository = AppDatabase.getInstance(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Because finishBatch stores the page it just finished, a new instance fetches that page
        // again. For example, after pages 0 to 3 were saved it resumes at 3.
        this.page = prefs.getInt("lastDiscountByQty", 0);
    }

    @Override
    public void startSync() {
        int size = 5;

        if (totalPages < 1) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_disc_by_qty) + " #" + (page + 1), 1, 0);
        } else {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_disc_by_qty) + " #" + (page + 1) + "/" + totalPages, 1, 0);
        }
        Uri.Builder builder = Uri.parse(ApiUrls.DISC_BY_QTY_URL).buildUpon();
        // lastupdate=true goes out on every page request, along with the page number and a size of
        // 5.
        builder.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("lastupdate", "true")
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("size", String.valueOf(size));
        String url = builder.build().toString();

        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url, this::processPage, this::handleError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Asks the server for a gzip-encoded body.
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }
        };
        RequestManager.getInstance().addToQueue(request);
    }

    private void processPage(String response) {
        Gson gson = getApplication().getGson();
        Type type = new DiscountByQtyListType(this).getType();
        List<DiscountByQty> discounts = null;

        // A null body leaves discounts null, and the run is then reported as complete below.
        if (response != null){
            try {
                JSONObject jObj = new JSONObject(response);
                discounts = gson.fromJson(jObj.getJSONArray("content").toString(), type);

                this.totalPages = jObj.getInt("totalPages");
                this.lastPage = jObj.getBoolean("last");
            } catch (Exception e) {
                Log.e("SyncDiscByQtyProcessor", "parse error", e);
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)+" \n(" +getContext().getString(R.string.text_sync_progress_article) + " #"+page+").", 1, 1);
                return;
            }
        }

        // An empty page also ends the run without reaching finishBatch, so the stored page number
        // stays in preferences.
        if (discounts != null && ! discounts.isEmpty()) {
            DiscountByQtySaveTask task = new DiscountByQtySaveTask(getContext(), repository, discounts);
            // The database writes run off the calling thread. shutdown lets the queued task finish
            // and then releases the thread.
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
     * Each failure closes the progress with a message chosen by status: 0 as a network error, 400
     * as a bad request, anything else as a server error. No retry is made.
     */
    private void handleError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);

        if(errorInfo.getCode() == 0){
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        }else if(errorInfo.getCode() == 400){
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest)+" \n(" +getContext().getString(R.string.text_sync_progress_disc_by_qty) + ").", 1, 1);
        }else{
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)+" \n(" +getContext().getString(R.string.text_sync_progress_disc_by_qty) + ").", 1, 1);
        }
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    /**
     * Saves one page of discounts and decides what happens next through finishBatch. As an inner
     * class it shares page, totalPages, lastPage and listener with the processor.
     */
    public class DiscountByQtySaveTask implements Runnable {
        private final List<DiscountByQty> discounts;
        private final Context context;
        private final AppDatabase repository;

        /**
         * Update time and id of the last record written in this batch, sent as synctime and lastid
         * when the final page is confirmed.
         */
        private Date lastUpdateTime = null;
        private long lastId = 0;

        public DiscountByQtySaveTask(Context context, AppDatabase repository, List<DiscountByQty> discounts) {
            this.context = context;
            this.repository = repository;
            this.discounts = discounts;
        }

        private void finishBatch(Boolean success) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor edit = prefs.edit();

            // A failed batch skips the preference update entirely, so a later instance restarts
            // from the page stored earlier.
            if (success) {
                if (! lastPage) {
                    // stores the page just processed, then moves on to the next one
                    edit.putInt("lastDiscountByQty", page++);
                    edit.apply();
                    startSync();
                } else {
                    // Inserted records always carry a fresh time, so this is null only when the
                    // last record was an update whose server copy carried no update time.
                    if (lastUpdateTime != null) {
                        String synctime = dateFormat.format(lastUpdateTime);
                        String lastid = String.valueOf(lastId);

                        String url = Uri.parse(ApiUrls.SYNC_CONFIRM_URL).buildUpon()
                                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                                .appendQueryParameter("objecttype", "DiscByQty")
                                .appendQueryParameter("synctime", synctime)
                                .appendQueryParameter("lastid", lastid)
                                .build().toString();

                        // POST with no body; whether the run finishes or shows an error depends
                        // only on this request's outcome.
                        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, this::onSyncSuccess, this::onSyncError);
                        RequestManager.getInstance().addToQueue(request);

                    } else {
                        // This branch removes the stored page number.
                        edit.remove("lastDiscountByQty");
                        edit.apply();

                        if(listener != null){
                            listener.onSyncFinished();
                        }else{
                            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                        }
                    }
                }
            } else {
                // Reached when any record in the batch throws; the whole run stops with the
                // msg_looping text.
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping)+" \n(" +getContext().getString(R.string.text_sync_progress_disc_by_qty) + ").", 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_disc_by_qty) + " #" + (page + 1) + "/" + totalPages, discounts.size(), 0);

                int cnt = 1;
                for (DiscountByQty source : discounts) {
                    // check if the discount is in the system
                    DiscountByQty existingEntity = repository.discountByQtyDao.findById(source.getId(), true);
                    // Missing locally: the server copy is inserted with a local update time.
                    if (existingEntity == null) {
                        source.setUpdateTime(new Date());
                        repository.discountByQtyDao.insert(source);
                    } else { // existing discount
                        // Only the deleted flag, article, lines, dates and version come from the
                        // server. The other fields of the local entity are kept, and its update
                        // time is set locally.
                        existingEntity.setDeleted(source.isDeleted());
                        existingEntity.setArticle(source.getArticle());
                        existingEntity.getLines().clear();
                        existingEntity.setLines(source.getLines());
                        existingEntity.setStartDate(source.getStartDate());
                        existingEntity.setStopDate(source.getStopDate());
                        existingEntity.setVersion(source.getVersion());
                        existingEntity.setUpdateTime(new Date());
                        repository.discountByQtyDao.update(existingEntity);
                    }
                    // For an insert this is the local time set above. For an update it is the
                    // server's value, since source itself gets no new time.
                    lastUpdateTime = source.getUpdateTime();
                    lastId = source.getId();

                    // Progress counts from 1, so the last record shows as discounts.size() of
                    // discounts.size().
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_disc_by_qty), discounts.size(), cnt++);
                }
                finishBatch(true);
            } catch (Exception e) {
                Log.e("ProcDiscountByQtyTask", "Error processing article ", e);
                finishBatch(false);
            }
        }

        /**
         * Confirmation accepted: the stored page is dropped so the next instance starts at page 0.
         */
        private void onSyncSuccess(JSONObject result) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("lastDiscountByQty").apply();
            if(listener != null){
                listener.onSyncFinished();
            }else{
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }

        /**
         * Uses the same status mapping as handleError. The stored page is kept, so a new instance
         * resumes from the last page number saved.
         */
        private void onSyncError(VolleyError error) {
            ErrorInfo errorInfo = toErrorInfo(error);

            if(errorInfo.getCode() == 0){
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
            }else if(errorInfo.getCode() == 400){
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest)+" \n(" +getContext().getString(R.string.text_sync_progress_disc_by_qty) + " lastSync).", 1, 1);
            }else{
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)+" \n(" +getContext().getString(R.string.text_sync_progress_disc_by_qty) + " lastSync).", 1, 1);
            }
        }
    }

}
