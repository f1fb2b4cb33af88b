/*
 * Uploads the good issues that giDao reports as unsynced to the server, one at a time. start loads
 * the list and resets index. uploadNext posts the issue at index as JSON through the request
 * queue. The response or error callback then advances index and calls uploadNext again, so the
 * callbacks drive the chain with only one request in flight. When the list is used up, the next
 * step's onComplete runs; with no step set, a closing "sync complete" status is broadcast instead.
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
import com.rallalin.ireappro.model.GoodIssue;

import java.net.HttpURLConnection;
import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodIssueSyncProcessor extends BaseSyncProcessor {

    private final AppDatabase dataManager;
    /**
     * The next sync step. When it is null, completion is shown as a closing status.
     */
    private SyncCallback listener = null;

    public GoodIssueSyncProcessor(Context context, iReapApplication app) {
        super(context, app);
        dataManager = AppDatabase.getInstance(context);
    }

    /**
     * Shared by start and the request callbacks.
     */
    private List<GoodIssue> issues;
    /**
     * Both the position of the next issue and the count of issues handled, as shown in the
     * progress.
     */
    private int index = 0;

    private void onPostProcessed(GoodIssue history, JSONObject response) {
        response.toString();
        // Only the success path marks an issue synced.
        dataManager.giDao.markSynced(history);
        index++;
        // Progress, e.g. with 3 issues the first success shows 1 of 3.
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_gi), issues.size(), index);
        uploadNext();
    }

    private void onError(GoodIssue history, VolleyError error) {

        new StringBuilder().append("error posting good issue ").append(history.getDocNum());

        ErrorInfo info = toErrorInfo(error);

        // Code 0 ends the chain: the status closes with a network error, the remaining issues are
        // not posted and the listener is not called. A 400 or any other code skips this issue,
        // leaves it unmarked and continues.
        if(info.getCode()==0){
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        }else if(info.getCode()==HttpURLConnection.HTTP_BAD_REQUEST){
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_gi), issues.size(), index);
            uploadNext();
        }else{
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_gi), issues.size(), index);
            uploadNext();
        }

    }

    private void uploadNext(){

        Gson g = getApplication().getGson();

        // A null or used-up list goes to completion; an empty list reaches it at once.
        if(issues !=null && index < issues.size()){

            new StringBuilder().append("uploading good receipt work").append("index: ").append(index);

            final GoodIssue h = issues.get(index);
            String pjson = g.toJson(h);
            Log.e("SyncGoodIssueProcessor", pjson);

            // The reference key to the server
            String url = Uri.parse(ApiUrls.GOOD_ISSUE_URL).buildUpon()
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build().toString();

            new StringBuilder().append("add url: ").append(url);

            JSONObject wrapper = null;

            try {
                // Gson output that does not parse as a JSON object skips the issue, with no
                // progress broadcast.
                wrapper = new JSONObject(pjson);
            } catch (JSONException e) {

                Log.e("SyncGoodIssueProcessor", "error creating JSONObject from: " + pjson);
                Log.e("SyncGoodIssueProcessor", "error processing good issue no: " + h.getDocNum());

                index++;
                uploadNext();
                return;
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, wrapper,
                    jsonResponse -> onPostProcessed(h, jsonResponse),
                    error -> onError(h, error)
            );

            // this will queue the posting
            RequestManager.getInstance().addToQueue(request);

        }else {

            if(listener!=null){
                listener.onComplete();
            }else{
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    @Override
    public void start() {

        // Shows the status before loading; the real count follows once the list is known.
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_gi), 1, 0);

        issues = dataManager.giDao.getUnsyncedIssues();
        // Reset so that each start begins at the first issue.
        index = 0;

        if(issues !=null && !issues.isEmpty()){
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_gi), issues.size(), 0);
        }

        uploadNext();
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

}
