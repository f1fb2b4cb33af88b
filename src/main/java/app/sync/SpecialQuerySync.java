/*
 * Pushes completed special query records to the server with PUT, one record per request, in
 * repeated passes. startSync reads the records from specialQueryDao.getCompleted, and uploadNext
 * sends the record at index sentCount. The success and error callbacks advance sentCount and call
 * uploadNext again until the list is used up, and then the next pass begins. Successes are marked
 * synced; failures other than network ones are skipped and left unmarked. The run finishes on an
 * empty list or when the pass limit is hit, while a network error closes the status without
 * finishing.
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
import com.rallalin.ireappro.model.SpecialQuery;

import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads every record returned by roleDao.getCompleted with PUT, one at a time, and reloads the whole
 * table after each pass.
 */
public class SpecialQuerySync extends BaseSyncProcessor {

    /**
     * Records of the current pass; sentCount indexes the next one to send.
     */
    private List<SpecialQuery> queries;
    private int sentCount;
    private int pageIndex = 0;
    /**
     * Counts non-empty passes over the life of the instance and is never reset, so a reused
     * instance keeps its count.
     */
    private int emptyBatchCount = 0;
    private SyncCallback callback;
    private final AppDatabase database;
    private final Context appContext;
    public SpecialQuerySync(Context context, iReapApplication app) {
        super(context, app);
        database = AppDatabase.getInstance(context);
        appContext = context;
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    private void onUploadSuccess(SpecialQuery query, JSONObject response) {
        response.toString();
        // The record is marked synced through the dao before sentCount advances. sentCount is also
        // the index of the next record.
        database.specialQueryDao.markSynced(query);
        sentCount++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_special_query) + " #" + (pageIndex + 1), queries.size(), sentCount);
        uploadNext();
    }

    /**
     * The error is first logged through ApiUrls.sendLog. Code 0 closes the status and ends the
     * chain with no callback; code 400 and every other code both skip the record unmarked and go
     * on.
     */
    private void onUploadError(VolleyError error) {
            ErrorInfo errorInfo = toErrorInfo(error);
            try {
                ApiUrls.sendLog(appContext,SalesFilter.getInstance().getReference(), "ERROR", "callback response problem " + errorInfo.getExceptionMessage()
                        + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
            } catch (Exception e) {
                Log.e("SyncSpecialQuery", "error sending log: " + e.getMessage(), e);
            }
            if (errorInfo.getCode() == 0) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
            } else if (errorInfo.getCode() == 400) {
                sentCount++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_special_query) + " #" + (pageIndex + 1), queries.size(), sentCount);
                uploadNext();
            } else {
                sentCount++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_special_query) + " #" + (pageIndex + 1), queries.size(), sentCount);
                uploadNext();
            }
    }

    private void uploadNext() {
        Gson gson = getApplication().getGson();
        if (queries != null && sentCount < queries.size()) {
            Log.d("SyncSpecialQuery", "uploading special query workindex: " + sentCount);
            SpecialQuery special = queries.get(sentCount);
            String specialJson = gson.toJson(special);
            Log.d("SyncSpecialQuery", "sales json: " + specialJson);

            // getApplication().getLoggedInUser() must be non-null here, because its id is read for the
            // userid parameter.
            String urlWithQuery = Uri.parse(ApiUrls.specialQueryUrl)
                    .buildUpon()

                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .appendQueryParameter("userid", String.valueOf(getApplication().getLoggedInUser().getId()))

                    .build().toString();

            Log.d("SyncSpecialQuery", "add url: " + urlWithQuery);

            JSONObject specialJsonObject;
            try {
                // The body is the record's full Gson JSON reparsed as a JSONObject. If that fails,
                // the record is skipped unmarked and the next one is tried at once.
                specialJsonObject = new JSONObject(specialJson);
            } catch (JSONException e) {
                Log.e("SyncSpecialQuery", "error creating JSONObject from: " + specialJson);
                specialJsonObject = null;
                sentCount++;
                try {
                    ApiUrls.sendLog(appContext,SalesFilter.getInstance().getReference(), "ERROR", "json parsing problem " + e.getMessage()
                            + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
                } catch (Exception ex) {
                    Log.e("SyncSpecialQuery", "error sending log: " + ex.getMessage(), ex);
                }
                uploadNext();
                return;
            }

            // PUT with mobileid and userid as query parameters; the request callbacks drive the
            // next upload.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT,
                    urlWithQuery,
                    specialJsonObject,
                    response -> onUploadSuccess(special, response),
                    error -> onUploadError(error));

            RequestManager.getInstance().addToQueue(jsonObjectRequest);

        } else {
            // List used up: count a new pass and reread the table.
            pageIndex++;
            startSync();
        }
    }

    @Override
    public void startSync() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_special_query) +
                " #" + (pageIndex + 1), 1, 0);
        // getCompleted takes no limit, so a single pass covers every record it returns.
        this.queries = database.specialQueryDao.getCompleted();
        this.sentCount = 0;
        // every non-empty pass counts towards the pass limit below
        if (queries != null && !queries.isEmpty()) {
            emptyBatchCount++;
        }
        // The check runs after the increment, so at most four passes upload: a list that stays
        // non-empty is sent in passes 1 to 4, and pass 5 finishes.
        if (queries != null && !queries.isEmpty() && emptyBatchCount < 5) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_special_query) +
                    " #" + (pageIndex + 1), queries.size(), 0);
            uploadNext();
        } else {
            // An empty list and the pass limit both end here the same way, through the callback or
            // a completion broadcast.
            if (callback != null) {
                callback.onSyncFinished();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }
}
