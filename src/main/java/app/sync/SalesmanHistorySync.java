/*
 * Uploads pending salesman location records to the server in passes of at most 20, one POST at a
 * time. startSync loads a batch of unsynced rows, and uploadNext sends the record at index
 * sentCount. Each success or error callback advances sentCount and calls uploadNext again; when
 * the batch is used up, the pass number rises and startSync loads the next batch. Successful
 * uploads are marked synced and announced in a notification. The run ends on an empty batch, on
 * the pass limit kept in emptyBatchCount and batchSynced, or early on a network error, which
 * closes the status without calling the callback.
 */
package app.sync;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.SalesmanLocationHistory;

import java.text.SimpleDateFormat;
import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesmanHistorySync extends BaseSyncProcessor {

    /**
     * Current batch from findUnsynced; sentCount is both the number of records handled and the
     * index of the next one to send.
     */
    private List<SalesmanLocationHistory> salesmanHistories;
    private int sentCount;
    /**
     * Zero-based pass number, shown to the user as pageIndex + 1.
     */
    private int pageIndex = 0;
    /**
     * Counts passes that returned a non-empty batch shorter than 20, or a full one after a pass in
     * which nothing synced. At 5 the sync stops even if records are still pending.
     */
    private int emptyBatchCount = 0;
    /**
     * True once any upload in the current pass has succeeded. It starts true, so the first full
     * batch is not counted. Neither it nor emptyBatchCount is ever reset, so the limit spans the
     * whole life of the instance.
     */
    private boolean batchSynced = true;
    private SyncCallback callback;
    private final AppDatabase database;
    private final Context appContext;
    public SalesmanHistorySync(Context context, iReapApplication app) {
        super(context, app);
        database = AppDatabase.getInstance(context);
        appContext = context;
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets batchSynced so the next full batch is not counted towards the pass limit, then reports
     * progress and sends the next record.
     */
    private void onUploadSuccess(SalesmanLocationHistory history, JSONObject response) {
        response.toString();
        // The uploaded record is marked synced through the same dao that startSync reads with
        // findUnsynced.
        database.salesmanLocationHistoryDao.markSynced(history);
        batchSynced = true;
        sentCount++;


        // Success and failure notifications share this channel id and notification id 7, so each
        // one replaces the one before it.
        String CHANNEL_ID = "iReap Pro Location Service ID";
        String title = appContext.getResources().getString(R.string.notification_title_salesman);
        // The time shown is the record's own local time as HH:mm:ss, not the upload time.
        String text = appContext.getResources().getString(R.string.notification_salesman_send_successfully) + " " + new SimpleDateFormat("HH:mm:ss").format(history.getLocalTime());

        Notification notification = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(null)
                .build();

        NotificationManagerCompat.from(appContext).notify(7, notification);


        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_location_history) + " #" + (pageIndex + 1), salesmanHistories.size(), sentCount);
        uploadNext();
    }

    /**
     * Every error is first reported through ApiUrls.sendLog, and a failure to send that log is
     * only logged locally. Code 0 closes the status and stops the chain: no further record is sent
     * and the callback is not called. Any other code skips the record without marking it, so it
     * stays unsynced.
     */
    private void onUploadError(SalesmanLocationHistory history, VolleyError error) {
        Log.d("SyncSalesmanHistoryProc", "error posting salesman location history " + history.getLocalTime());
        ErrorInfo errorInfo = toErrorInfo(error);

        try {
            ApiUrls.sendLog(appContext, SalesFilter.getInstance().getReference(), "ERROR", "callback response problem " + errorInfo.getExceptionMessage()
                    + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
        } catch (Exception e) {
            Log.e("SyncSalesmanHistoryProc", "error sending log: " + e.getMessage(), e);
        }
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            sentCount++;


            // The failure notification shows the current clock time, not the record's time.
            String CHANNEL_ID = "iReap Pro Location Service ID";
            String title = appContext.getResources().getString(R.string.notification_title_salesman);
            String text = appContext.getResources().getString(R.string.notification_salesman_send_failed) + " " + new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis() );

            Notification notification = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .build();

            NotificationManagerCompat.from(appContext).notify(7, notification);


            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_location_history) + " #" + (pageIndex + 1), salesmanHistories.size(), sentCount);
            uploadNext();
        } else {
            sentCount++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_location_history) + " #" + (pageIndex + 1), salesmanHistories.size(), sentCount);
            uploadNext();
        }
    }
    /**
     * Sends the record at sentCount, or starts the next pass when the batch is used up. It is
     * called again from the request callbacks, so records go out one after another.
     */
    private void uploadNext() {
        Gson gson = getApplication().getGson();
        if (salesmanHistories != null && sentCount < salesmanHistories.size()) {
            Log.d("SyncSalesmanHistoryProc", "uploading sales workindex: " + sentCount);
            SalesmanLocationHistory salesmanLocationHistory = salesmanHistories.get(sentCount);
            // The Gson form is only logged; the request body is built by hand below with just lat,
            // lon and localTime.
            String salesmanHistoryJson = gson.toJson(salesmanLocationHistory);
            Log.d("SyncSalesmanHistoryProc", "salesman location json: " + salesmanHistoryJson);
            // Unlike the other syncs, the mobile reference is added here as a path segment rather
            // than a query parameter.
            String urlWithQuery = Uri.parse(ApiUrls.salesmanLocationUrl)
                    .buildUpon()
                    .appendPath(SalesFilter.getInstance().getReference())
                    .build().toString();

            Log.e("SyncSalesmanHistoryProc", urlWithQuery);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("lat", salesmanLocationHistory.getLat());
                jsonObject.put("lon", salesmanLocationHistory.getLon());
                jsonObject.put("localTime", salesmanLocationHistory.getLocalTime());

            } catch (JSONException e) {
                // A record that cannot be put into JSON is skipped without being marked, and the
                // loop moves on synchronously to the next index.
                Log.e("SyncSalesmanHistoryProc", "error creating JSONObject from: " + salesmanHistoryJson);
                sentCount++;
                try {
                    ApiUrls.sendLog(appContext, SalesFilter.getInstance().getReference(), "ERROR", "json parsing problem " + e.getMessage()
                            + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
                } catch (Exception ex) {
                    Log.e("SyncSalesmanHistoryProc", "error sending log: " + ex.getMessage(), ex);
                }
                uploadNext();
                return;
            }

            Log.d("SyncSalesmanHistoryProc", "add url: " + urlWithQuery);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    urlWithQuery,
                    jsonObject,
                    response -> onUploadSuccess(salesmanLocationHistory, response),
                    error -> onUploadError(salesmanLocationHistory, error));

            RequestManager.getInstance().addToQueue(jsonObjectRequest);

        } else {
            // Batch used up: count the pass and reload from the database rather than stopping.
            pageIndex++;
            startSync();
        }
    }

    @Override
    public void startSync() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_location_history) +
                " #" + (pageIndex + 1), 1, 0);

        // Loads at most 20 unsynced rows; sentCount restarts at 0 for the new batch.
        salesmanHistories = database.salesmanLocationHistoryDao.findUnsynced(20);
        this.sentCount = 0;
        // a partial, non-empty batch, or a full one after a pass with nothing synced, counts
        // towards the pass limit below
        if (salesmanHistories != null && (salesmanHistories.size() < 20 || !batchSynced)) {
            if(!salesmanHistories.isEmpty()){
                emptyBatchCount++;
            }
        }
        // This flag is cleared before uploading, so unless a success sets it again, the next full
        // batch counts towards the limit. For example, with full batches of 20 that all fail, pass
        // 1 is not counted, passes 2 to 6 count 1 to 5, and pass 6 stops, so five passes upload.
        batchSynced = false;


        // The run ends on the first null or empty batch, or on the fifth counted batch. For
        // example, if every pass returns 7 records, passes 1 to 4 upload and the fifth stops.
        if (salesmanHistories != null && !salesmanHistories.isEmpty() && emptyBatchCount < 5) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_location_history) +
                    " #" + (pageIndex + 1), salesmanHistories.size(), 0);
            uploadNext();
        } else {
            if (callback != null) {
                callback.onSyncFinished();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }
}
