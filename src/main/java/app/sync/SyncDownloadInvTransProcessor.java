/*
 * Downloads inventory transactions from the server one page at a time and stores them in the local
 * database, resuming from progress saved in shared preferences. start() sends a GET for the page
 * in pageCounter, with an xcode parameter computed from the request URL. onPageReceived parses the
 * page and runs InvTransInsertTask on a single-thread executor. That task clears invTransDao on
 * page 0, inserts the rows, advances and saves pageCounter, and calls onInsertDone, which calls
 * start() again while the server has not flagged the last page. A page marked last or an empty
 * page clears the saved progress and reports completion through the callback or a closing
 * broadcast. pageCounter, totalPages, lastPage and durationSeconds are shared between the request
 * callbacks and the worker thread.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.InvTransDTO;

import java.lang.reflect.Type;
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

public class SyncDownloadInvTransProcessor extends BaseSyncProcessor  {
    private final AppDatabase db;
    /**
     * Zero-based index of the next page to request. It is restored from "lastCounterInvTrans" and
     * only advances after a page has been inserted.
     */
    private int pageCounter;
    /**
     * Set from the "last" flag of each parsed page; the insert task copies it into hasMore to
     * decide whether another request follows.
     */
    private boolean lastPage = false;
    private int totalPages;
    /**
     * Stays -1 until the first page is parsed, so the first request sends totalelement=-1.
     */
    private long totalElements = -1;

    /**
     * Seconds the previous page took, from start() to the end of its insert. It is persisted as
     * "lastDurationInvTrans", and zero means no measurement yet.
     */
    private long durationSeconds;
    private long startTime = 0;

    private SyncCallback callback;

    private final Context appContext;


    /**
     * Estimates the remaining time as the last page's duration times the pages still to fetch,
     * formatted as HH:MM:SS. For example, durationSeconds 90, totalPages 10 and pageCounter 4 give
     * 540 s, so 0 hours, 9 minutes and 540 % 60 = 0 seconds, printed as "00:09:00".
     */
    private String estimatedRemainingTime(){
        //total remaining time
        long timeLeft = durationSeconds * (totalPages-pageCounter);
        long leftHour = timeLeft / 3600;
        long leftMins = (timeLeft % 3600)/60;
        // Below 60 the value is already the seconds part; otherwise only the remainder after whole
        // minutes is kept.
        if(timeLeft >= 60){
            timeLeft = timeLeft % 60;
        }
        StringBuilder message = new StringBuilder();
        message.append("estimated remaining time: ");
        if(leftHour > 0){
            if(leftHour < 10){message.append("0");}
            message.append(leftHour);
            message.append(":");
        } else {
            message.append("00:");
        }
        if(leftMins > 0){
            if(leftMins < 10){message.append("0");}
            message.append(leftMins);
            message.append(":");
        } else {
            message.append("00:");
        }
        if(timeLeft > 0){
            if(timeLeft < 10){message.append("0");}
            message.append(timeLeft);
        } else {
            message.append("00");
        }
        return message.toString();
    }

    /**
     * The insert task calls this only after a page was stored and more pages remain, so start()
     * then requests the page now held in pageCounter.
     */
    private void onInsertDone(boolean result) {
        if (result) {
            start();
        } else {
            sendStatusBroadcast("STATUS_CLOSE",
                    appContext.getString(R.string.msg_looping) + " \n(" + appContext.getString(R.string.text_sync_progress_download_invtrans) + ").",
                    1, 1);
        }
    }

    /**
     * Writes one downloaded page to the database on the executor thread and reports the outcome
     * through onBatchInserted.
     */
    private class InvTransInsertTask implements Runnable {
        private final AppDatabase db;
        private boolean hasMore = false;
        private final BatchCallback batchCallback;
        private final List<InvTransDTO> transactions;
        private final Context context;

        public InvTransInsertTask(Context context,AppDatabase db, List<InvTransDTO> transactions, BatchCallback batchCallback) {
            this.context = context;
            this.db = db;
            this.batchCallback = batchCallback;
            this.transactions = transactions;
        }

        /**
         * Saves the total page count and the duration on every outcome, but saves the counter only
         * on success, so after a failure a later construction resumes at the same page.
         */
        private void onBatchInserted(Boolean inserted) {
            if (inserted) {pageCounter++;}
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if(inserted) {editor.putInt("lastCounterInvTrans", pageCounter);}
            editor.putInt("lastTotalPageInvTrans", totalPages);
            //for estimation of duration
            durationSeconds = ((System.currentTimeMillis()-startTime)/1000);
            if(durationSeconds == 0){
                durationSeconds = 1;
            }
            editor.putLong("lastDurationInvTrans",durationSeconds);
            editor.apply();
            if (inserted) {
                // When there is no next page, the saved resume keys are cleared and completion is
                // reported instead of a further request.
                if (hasMore) {
                    batchCallback.onResult(true);
                } else {
                    clearSyncPrefs();
                    if(callback != null){
                        callback.onComplete();
                    } else {
                        sendStatusBroadcast("STATUS_CLOSE", context.getString(R.string.text_sync_complete), 1, 1);
                    }
                }
            } else {
                sendStatusBroadcast("STATUS_CLOSE",
                        context.getString(R.string.msg_looping) + " \n(" + context.getString(R.string.text_sync_progress_download_invtrans) + ").",
                        1, 1);
            }
        }
        @Override
        public void run() {
            try {
                // The progress broadcast is sent only while no duration has been measured or
                // restored, that is, on the first page of a fresh run.
                if(durationSeconds == 0){
                    sendStatusBroadcast("STATUS_SHOW",
                            context.getString(R.string.text_sync_progress_download_invtrans) , totalPages, pageCounter);
                }
                // lastPage was set by onPageReceived before this task was queued, so it describes
                // the same page as transactions.
                hasMore = !lastPage;

                // Page 0 clears the stored rows first, so a full download replaces them; a resumed
                // run starting at a later page only appends.
                if (pageCounter == 0) {db.invTransDao.clearAll();}
                db.invTransDao.insertAll(transactions);
                this.onBatchInserted(true);
            } catch (Exception ex) {
                Log.e("ProcessInvTransTask", "Error happens when inserting invtrans", ex);
                onBatchInserted(false);
            }
        }
    }

    /**
     * Parses a page object holding a content array and totalPages, last and totalElements values.
     * A parse failure closes the dialog with a server error naming the page one-based (pageCounter
     * + 1). A null response skips parsing and is handled like an empty page.
     */
    private void onPageReceived(String response){
        List<InvTransDTO> invTrans = null;
        Gson gson = getApplication().getGson();
        Type type = new InvTransListTypeToken(this).getType();
        if(response != null) {
            try{
                JSONObject jsonObject = new JSONObject(response);
                invTrans = gson.fromJson(jsonObject.getJSONArray("content").toString(), type);
                totalPages = jsonObject.getInt("totalPages");
                lastPage = jsonObject.getBoolean("last");
                totalElements = jsonObject.getLong("totalElements");
            }catch (Exception e){
                Log.e("SyncDownloadInvTrans", "parse error", e);
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.error_server) + " \n("
                                + getContext().getString(R.string.text_sync_progress_download_invtrans) + " #" + (pageCounter+1) + ").",
                        1, 1);
                return;
            }
        }
        // An empty or missing page ends the sync the same way as a page flagged last: the saved
        // progress is cleared and completion is reported.
        if(invTrans == null || invTrans.isEmpty()) {
            clearSyncPrefs();
            if (callback != null) {
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", this.getContext().getString(R.string.text_sync_complete), 1, 1);
            }
            return;
        }
        final SyncDownloadInvTransProcessor p = this;
        InvTransInsertTask task = new InvTransInsertTask(this.appContext,db, invTrans, (result)->p.onInsertDone(result));
        // A fresh single-thread executor is made for each page; shutdown() still lets the queued
        // task run, after which the thread ends.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(task);
        exec.shutdown();

    }

    /**
     * Maps the Volley error: code 0 shows a network error, 400 a bad-request error, and any other
     * code a server error. The last two name the failing page one-based. Every branch ends the
     * run.
     */
    private void onPageError(VolleyError volleyError){
        ErrorInfo errorInfo = this.toErrorInfo(volleyError);
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", this.getContext().getString(R.string.error_network), 1, 1);
        }
        else {
            if (errorInfo.getCode() == 400) {
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_download_invtrans) + " #" + (pageCounter + 1) + ").", 1, 1);
            } else {
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_invtrans) + " #" + (pageCounter + 1) + ").", 1, 1);
            }
        }
    }

    /**
     * Restores the resume point, page count and last duration from preferences, so start() can
     * continue from a saved page and show an estimate straight away.
     */
    public SyncDownloadInvTransProcessor(Context context, iReapApplication application) {
        super(context, application);
        db = AppDatabase.getInstance(context);
        appContext = context;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pageCounter = pref.getInt("lastCounterInvTrans", 0);
        totalPages = pref.getInt("lastTotalPageInvTrans", 0);
        durationSeconds = pref.getLong("lastDurationInvTrans",0);
    }

    @Override
    public void start() {
        startTime = System.currentTimeMillis();
        // totalPages is zero only before any page has been parsed and when none was saved, so no
        // estimate is possible and a 1/0 progress is shown.
        if(totalPages == 0){
            sendStatusBroadcast("STATUS_SHOW", this.getContext().getString(R.string.text_sync_progress_download_invtrans), 1, 0);
        } else {
            String message = estimatedRemainingTime();
            sendStatusBroadcast("STATUS_SHOW", this.getContext().getString(R.string.text_sync_progress_download_invtrans)+"\n"+message, totalPages, pageCounter);
        }
        // The xcode is computed over this URL; the URL actually sent must repeat the same
        // parameters in the same order, with xcode added last.
        String calculatableUrl = Uri.parse(ApiUrls.INV_TRANS_DOWNLOAD_URL).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("page", String.valueOf(pageCounter))
                .appendQueryParameter("maxresult", String.valueOf(5000))
                .appendQueryParameter("totalelement", String.valueOf(totalElements))
                .build().toString();
        String xCode = ApiUrls.computeXCode(calculatableUrl);

        String urlStr =  Uri.parse(ApiUrls.INV_TRANS_DOWNLOAD_URL).buildUpon().appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("page", String.valueOf(pageCounter))
                .appendQueryParameter("maxresult", String.valueOf(5000))
                .appendQueryParameter("totalelement", String.valueOf(totalElements))
                .appendQueryParameter("xcode", xCode)
                .build().toString();
        final SyncDownloadInvTransProcessor p = this;
        GzipStringRequest gzipRequest = new GzipStringRequest(Request.Method.GET, urlStr,
                (response)-> p.onPageReceived(response),
                (error) -> p.onPageError(error)){
            // Returns only Accept-Encoding: gzip as the request headers, so GzipStringRequest
            // receives a compressed body.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Encoding", "gzip"); // Ensure the 'gzip' encoding is specified
                return params;
            }
        };
        RequestManager.getInstance().addToQueue(gzipRequest);
    }

    /**
     * Removes the resume keys of this download and of the InvBal, InvListing and Article
     * downloads, and sets "reset" to false. A later construction of this processor then starts at
     * page 0 with no estimate.
     */
    public void clearSyncPrefs() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putBoolean("reset", false);
        editor.remove("lastCounterInvTrans");
        editor.remove("lastTotalPageInvTrans");
        editor.remove("lastDurationInvTrans");

        editor.remove("lastCounterInvBal");
        editor.remove("lastTotalPageInvBal");
        editor.remove("lastDurationInvInvBal");

        editor.remove("lastCounterInvListing");
        editor.remove("lastTotalPageInvListing");
        editor.remove("lastDurationInvListing");

        editor.remove("lastCounterArticle");
        editor.remove("lastTotalPageArticle");

        editor.remove("lastArticle");

        editor.apply();
        editor.commit();
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    public interface BatchCallback {
        void onResult(boolean result);
    }
}
