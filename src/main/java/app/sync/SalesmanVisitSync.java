/*
 * Uploads local salesman visits that are not yet synced, in batches of up to 20, posting each
 * visit as JSON with the device reference as mobileid and an XCode header computed from the URL.
 * startSync fetches a batch and calls uploadNext, which posts one visit at a time. Each Volley
 * response comes back into onVisitPosted or onVisitError, which advance uploadIndex and call
 * uploadNext again, and a finished batch loops back into startSync. The fields visits,
 * uploadIndex, batchIndex and batchProgress carry the run's position between these callbacks. The
 * run ends on an empty fetch, at the fifth counted batch or at the first error with code 0.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.SalesmanVisit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesmanVisitSync extends BaseSyncProcessor {

    /**
     * Optional; when it is null, completion is shown by a STATUS_CLOSE broadcast instead.
     */
    private SyncCallback callback;
    private final AppDatabase database;
    /**
     * The current batch, replaced on every startSync, which also resets uploadIndex to 0 so the
     * index refers to this list.
     */
    private List<SalesmanVisit> visits;
    /**
     * Index of the next visit to post. It advances after a success, a non-zero error code or a
     * JSON failure; a code 0 error leaves it in place and the run stops.
     */
    private int uploadIndex;
    private final Context context;
    /**
     * Number of finished batches, shown as #batchIndex+1 in the progress text; it is never reset.
     */
    private int batchIndex = 0;
    /**
     * Counts fetched batches holding 1 to 19 rows, or full batches fetched after a batch in which
     * nothing was synced. It is never reset across startSync calls on this instance.
     */
    private int emptyBatchCount = 0;
    /**
     * Set by each successful post and cleared when the next batch is fetched, so startSync can
     * tell whether the previous batch synced anything. It starts true so that a first full batch
     * is not counted.
     */
    private boolean batchProgress = true;

    public SalesmanVisitSync(Context context, iReapApplication application) {
        super(context, application);
        database = AppDatabase.getInstance(context);
        this.context = context;
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void startSync() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_visit) + " #" + (batchIndex + 1), 1, 0);
        // get pending SalesmanVisits
        visits = database.salesmanVisitDao.findUnsynced(20);
        // Starts again at the first visit of the new batch.
        uploadIndex = 0;
        // count batches that are not full, or that follow a batch with nothing synced
        if (visits != null && !visits.isEmpty() && (visits.size() < 20 || !batchProgress)) {
            // Full batches count only after a batch without progress. On the fifth counted batch
            // the run ends without uploading that batch.
            emptyBatchCount++;
        }
        // Example: if the server rejects every visit with 400 and findUnsynced keeps returning the
        // same 20 rows, the first fetch is not counted, each later one is, and the sixth fetch
        // brings the count to 5 and ends the run.
        batchProgress = false;
        // stop when there is no pending data or after 5 counted batches
        if (visits != null && !visits.isEmpty() && emptyBatchCount < 5) {
            // Resets the shown progress to 0 of the batch size before the first post.
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_visit) + " #" + (batchIndex + 1), visits.size(), 0);
            uploadNext();
        } else {
            if (callback != null) {
                // An empty fetch or the counted-batch limit ends the run normally, whatever visits
                // were skipped on the way.
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    /**
     * Parses the server's reply into a SalesmanVisit and gives it the posted visit's local id, so
     * the object passed to markSynced carries the local id together with the fields returned by
     * the server. gson is the instance uploadNext used for the request.
     */
    private void onVisitPosted(Gson gson, SalesmanVisit visit, JSONObject visitJsonResponse) {
        visitJsonResponse.toString();
        SalesmanVisit visitResult = gson.fromJson(visitJsonResponse.toString(), SalesmanVisit.class);
        visitResult.setId(visit.getId());
        String.valueOf(visitResult.getIdServer());
        database.salesmanVisitDao.markSynced(visitResult);
        // Marks this batch as having synced something, so the next full batch is not counted
        // toward the limit of five.
        batchProgress = true;
        uploadIndex++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_visit) + " #" + (batchIndex + 1), visits.size(), uploadIndex);
        uploadNext();
    }

    /**
     * The error is first sent through ApiUrls.sendLog with its message, the OS release and the
     * device info. A failure while logging only goes to logcat and does not stop the handling
     * below.
     */
    private void onVisitError(SalesmanVisit visit, VolleyError volleyError) {
        new StringBuilder().append("error posting sales ").append(visit.getDocNum());
        ErrorInfo errorInfo = toErrorInfo(volleyError);

        try {
            ApiUrls.sendLog(context, SalesFilter.getInstance().getReference(),"ERROR","callback response problem " + errorInfo.getExceptionMessage()
                    + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
        } catch (Exception ex) {
            Log.e("SyncSalesVisitProcessor", "error send log" + ex.getMessage(), ex);
        }

        // Code 0 ends the run with a network-error broadcast; neither uploadNext nor the callback
        // is called.
        if (errorInfo.getCode() == 0) {
            // network timeout
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else {
            // Any other code, 400 or not, skips this visit and goes on. The visit stays unsynced
            // and batchProgress is not set.
            if (errorInfo.getCode() == 400) {
                // bad request: skip this item
                uploadIndex++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_visit) + " #" + (batchIndex + 1), visits.size(), uploadIndex);
                uploadNext();
            } else {
                // server error: skip this item
                uploadIndex++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_visit) + " #" + (batchIndex + 1), visits.size(), uploadIndex);
                uploadNext();
            }
        }
    }

    /**
     * Take the next SalesmanVisit from the list and upload
     */
    private void uploadNext() {

        // Fetched on each call and passed on to onVisitPosted for reading the reply.
        Gson gson = getApplication().getGson();

        // Once uploadIndex passes the end of the batch, the else branch fetches the next one; only
        // startSync can end the loop.
        if (visits != null && uploadIndex < visits.size()) {
            new StringBuilder().append("uploading salesman visit workindex: ").append(uploadIndex);
            SalesmanVisit visit = visits.get(uploadIndex);
            String visitJson = gson.toJson(visit);
            new StringBuilder().append("salesman visit json: ").append(visitJson);

            String addUrlWithParams = Uri.parse(ApiUrls.salesmanVisitUrl).buildUpon()
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build().toString();

            // Computed from the finished URL, mobileid included, so it has to come after the URL
            // is built.
            final String token = ApiUrls.computeXCode(addUrlWithParams);
            new StringBuilder().append("add url: ").append(addUrlWithParams);
            JSONObject visitJsonObject = null;
            try {
                visitJsonObject = new JSONObject(visitJson);
            } catch (JSONException e) {
                // If Gson's output cannot be read back as a JSONObject, the visit is skipped, the
                // problem is logged locally and remotely, and uploadNext is called directly for
                // the next visit.
                Log.e("SyncSalesVisitProcessor", "error creating JSONObject from: " + visitJson);
                Log.e("SyncSalesVisitProcessor", "error processing sales no: " + visit.getDocNum());
                uploadIndex++;   // skip this item and move to the next
                try {
                    ApiUrls.sendLog(context, SalesFilter.getInstance().getReference(),"ERROR","json parsing problem " + e.getMessage()
                            + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
                } catch (Exception ex) {
                    Log.e("SyncSalesVisitProcessor", "error send log" + ex.getMessage(), ex);
                }

                uploadNext();
                return;
            }

            // The lambdas capture this visit and gson, so each reply is matched to its own visit
            // even though uploadIndex is shared.
            JsonObjectRequest requestSaleVisit = new JsonObjectRequest(Request.Method.POST,
                    addUrlWithParams,
                    visitJsonObject, response -> onVisitPosted(gson, visit, response),
                    error -> onVisitError(visit, error)) {
                // Sends the XCode value computed above as the request's only header.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("XCode", token);
                    return headers;
                }
            };

            // Only queues the post; the chain continues from the response callback.
            RequestManager.getInstance().addToQueue(requestSaleVisit);
        } else {
            // Counts the finished batch before fetching the next, so the progress text shows the
            // next number.
            batchIndex++;
            startSync();
        }
    }

}
