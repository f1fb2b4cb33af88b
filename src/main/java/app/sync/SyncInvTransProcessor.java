/*
 * Uploads unsynced inventory transactions to the server in pages of up to 100, posting one record
 * at a time. start() loads a page with findUnsyncedLimit(100), and sendNext posts the record at
 * processedCount. Each response callback advances processedCount and calls sendNext again; when
 * the page is used up, sendNext increments pageNumber and calls start() for a fresh query. A
 * successful post marks the record synced. Records rejected with a non-network error are skipped
 * without marking, so a later query can return them again. The run ends on an empty page or when
 * shortPageCount reaches five, both reported as completion, or silently on a network error.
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
import com.rallalin.ireappro.model.InvTrans;

import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncInvTransProcessor extends BaseSyncProcessor {
    private final AppDatabase db;
    private int pageNumber = 0;
    /**
     * Counts pages that returned between 1 and 99 records, and full pages fetched after a page in
     * which nothing synced. Once it reaches 5, start() ends the run even if unsynced records
     * remain.
     */
    private int shortPageCount = 0;
    /**
     * Starts true so the first page, even if full, is not counted. start() resets it to false, and
     * any successful post on the page sets it again.
     */
    private boolean pageSynced = true;

    /**
     * Holds the current page; processedCount is the index of the next record to post and also the
     * progress shown.
     */
    private List<InvTrans> transactions;
    private int processedCount;
    private SyncCallback callback;

    private final Context appContext;

    public SyncInvTransProcessor(Context context, iReapApplication application) {
        super(context, application);
        db = AppDatabase.getInstance(context);
        appContext = context;
    }
    /**
     * Marks the record synced locally before moving on; the content of the response body is not
     * used.
     */
    private void onPostSuccess(InvTrans invTrans, JSONObject jsonObject) {
        jsonObject.toString();
        db.invTransDao.markSynced(invTrans);
        pageSynced = true;
        processedCount++;
        this.sendStatusBroadcast("STATUS_SHOW", this.getContext().getString(R.string.text_sync_progress_invtrans) + " #" + (this.pageNumber + 1), transactions.size(), processedCount);
        sendNext();
    }

    /**
     * Sends a log line to the server first, ignoring failures of the logging itself. Code 0 stops
     * the run with a network error and no completion callback. A 400 or any other code skips the
     * record and continues with the next one.
     */
    private void onPostError(InvTrans invTrans, VolleyError volleyError) {
        new StringBuilder().append("error posting invtrans ").append(invTrans.getDocNum());
        ErrorInfo errorInfo = this.toErrorInfo(volleyError);
        try{
            ApiUrls.sendLog(appContext, SalesFilter.getInstance().getReference(),"ERROR",
                    "callback response problem "+ errorInfo.getExceptionMessage()+", "+
                            "version "+ Build.VERSION.RELEASE + ", " +
                            ApiUrls.getDeviceInfo());
        }catch(Exception e){
            Log.e("SyncInvTransProcessor", "error sending log", e);
        }
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", this.getContext().getString(R.string.error_network), 1, 1);
        }
        else {
            if (errorInfo.getCode() == 400) {
                processedCount++;
                sendStatusBroadcast("STATUS_SHOW", this.getContext().getString(R.string.text_sync_progress_invtrans) + " #" + (this.pageNumber + 1), transactions.size(), processedCount);
                sendNext();
            } else {
                processedCount++;
                sendStatusBroadcast("STATUS_SHOW", this.getContext().getString(R.string.text_sync_progress_invtrans) + " #" + (this.pageNumber + 1), transactions.size(), processedCount);
                sendNext();
            }
        }
    }
    /**
     * Serializes the record with the application's Gson and turns it into a JSONObject for the
     * POST body. A record that cannot be converted is counted as processed, logged and skipped.
     */
    private void sendNext() {
        Gson gson = getApplication().getGson();
        if (transactions != null && processedCount < transactions.size()) {
            InvTrans invTrans = transactions.get(processedCount);
            String invTransString = gson.toJson(invTrans);
            String urlStr =  Uri.parse(ApiUrls.INV_TRANS_ADD_URL).buildUpon().appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build().toString();
            new StringBuilder().append("add url: ").append(urlStr);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(invTransString);
            } catch (JSONException jSONException) {
                Log.e("SyncInvTransProcessor", "error creating JSONObject from: " + invTransString);
                Log.e("SyncInvTransProcessor", "error processing invtrans no: " + invTrans.getDocNum());
                processedCount++;
                try{
                    ApiUrls.sendLog(appContext, SalesFilter.getInstance().getReference(),"ERROR",
                            "json parsing problem "+ jSONException.getMessage()+", "+
                                    "version "+ Build.VERSION.RELEASE + ", " +
                                    ApiUrls.getDeviceInfo());
                }catch(Exception e){
                    Log.e("SyncInvTransProcessor", "error sending log", e);
                }
                // Recurses directly for each unconvertible record, which is bounded by the page
                // size of 100.
                sendNext();
                return;
            }

            final InvTrans i = invTrans;
            final SyncInvTransProcessor p = this;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlStr, jsonObject,
                    (jsonObjectResponse) -> p.onPostSuccess(i, jsonObjectResponse),
                    (error) -> p.onPostError(i, error));
            RequestManager.getInstance().addToQueue(jsonObjectRequest);
        } else {
            // Once the page is done, start() queries again; records marked synced drop out, while
            // skipped ones can be returned again.
            pageNumber++;
            this.start();
        }
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW",
                this.getContext().getString(R.string.text_sync_progress_invtrans) + " #" + (pageNumber + 1), 1, 0);
        transactions = db.invTransDao.findUnsyncedLimit(100);
        processedCount = 0;
        // Worked case: if the same 100 records keep failing, the first full page is not counted
        // because pageSynced starts true. Every later page counts because nothing synced, so
        // counts 1 to 5 come on queries 2 to 6, and the run ends without posting that sixth page.
        if (transactions != null && (transactions.size() < 100 || !pageSynced) && !transactions.isEmpty()) {
            //count short pages, and full pages after a page with nothing synced; the sync stops after five of them
            shortPageCount++;
        }
        // Cleared before this page is posted, so the next start() sees whether any record on this
        // page succeeded.
        pageSynced = false;
        // An empty or null page, or the fifth counted page, ends the run. When a callback is set it
        // replaces the closing broadcast.
        if(transactions == null || transactions.isEmpty() || shortPageCount >= 5) {
            if (callback != null) {
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", this.getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        } else {
            // The progress total is the size of this page, and the counter restarts at 0 for each
            // page.
            sendStatusBroadcast("STATUS_SHOW",
                    this.getContext().getString(R.string.text_sync_progress_invtrans) + " #" + (pageNumber + 1), transactions.size(), 0);
            sendNext();
        }
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

}
