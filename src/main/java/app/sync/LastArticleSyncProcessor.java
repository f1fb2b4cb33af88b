/*
 * Finds an article sync point and then posts an article sync request stamped with that time.
 * startSync parses the JSON stored under the preference key "lastArticle". If it holds a sync
 * time, ArticleSyncTask starts at once; otherwise a POST to the beginsync path fetches the point,
 * stores it under that key, and then starts the task. The task formats the sync time with
 * dateFormat and posts to the article sync URL. Only the arrival of that response matters, since
 * its body is not read. Errors from either request end the sync with a status message, and success
 * goes to the listener or to a completion status.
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
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.LastSync;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONObject;

public class LastArticleSyncProcessor extends BaseSyncProcessor {
    /**
     * No zone in the pattern, so the time is formatted in the device's default zone, to the
     * second, with a literal T between date and time.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SyncCallback listener;

    public LastArticleSyncProcessor(Context context, iReapApplication app) {
        super(context, app);
    }

    @Override
    public void startSync() {
        // Placeholder status with total 1 and progress 0 while the sync point is looked up.
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_last_article), 1, 0);

        // Begin-sync URL: the lastArticleUrl with a beginsync path segment and the mobileid
        // reference as a query parameter.
        String lastSyncUrl = Uri.parse(ApiUrls.lastArticleUrl).buildUpon()
                .appendPath("beginsync")
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();
        // A POST with no JSON body; it is queued only in the branch with no stored sync time.
        JsonObjectRequest reqLastSync = new JsonObjectRequest(Request.Method.POST, lastSyncUrl, null,
                this::handleLastSyncResponse, this::handleError);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        Gson gson = this.getApplication().getGson();

        // a stored sync point skips the begin-sync request
        String lastSyncStr = sharedPreferences.getString("lastArticle", "{}");
        // A missing key falls back to "{}", which has no syncTime field, so the request branch
        // runs unless LastSync supplies a default.
        LastSync lastSync = gson.fromJson(lastSyncStr, LastSync.class);
        // Nothing in this class clears the key, so once a sync point with a time is stored, later
        // runs reuse it and skip beginsync.
        if (lastSync != null && lastSync.getSyncTime() != null) {
            ArticleSyncTask task = new ArticleSyncTask(getContext(), lastSync);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
            executor.shutdown();
        } else {
            RequestManager.getInstance().addToQueue(reqLastSync);
        }
    }

    private void handleLastSyncResponse(JSONObject resp) {
        if (resp != null) {
            resp.toString();
        }
        Gson gson = this.getApplication().getGson();
        LastSync lastSync = null;
        try {
            if (resp != null) {
                // The response is saved only after it parses, so a parse failure keeps the
                // previous stored value.
                lastSync = gson.fromJson(resp.toString(), LastSync.class);
                SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit();
                sharedPreferencesEditor.putString("lastArticle", resp.toString());
                sharedPreferencesEditor.apply();
                sharedPreferencesEditor.commit();
            }
        } catch (Exception ex) {
            Log.e("SyncLastArticle", "parse error", ex);
            // A parse failure is reported under the article section text, not the last-article
            // one.
            this.sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_server) + " \n("
                            + getContext().getString(R.string.text_sync_progress_article) + ").", 1, 1);
            return;
        }

        // lastSync is null only when the response itself was null, which ends the sync without any
        // article request.
        if (lastSync == null) {
            if (listener != null) {
                listener.onSyncFinished();
            } else {
                this.sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        } else {
            // The task runs even if the response has no syncTime; requestArticles then finishes
            // without posting.
            ArticleSyncTask task = new ArticleSyncTask(getContext(), lastSync);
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
            this.sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n("
                    + getContext().getString(R.string.text_sync_progress_article) + ").", 1, 1);
        } else {
            this.sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n("
                    + getContext().getString(R.string.text_sync_progress_article) + ").", 1, 1);
        }
    }

    /**
     * Inner class so it can reach the outer listener, dateFormat and sendStatusBroadcast from the
     * executor thread.
     */
    public class ArticleSyncTask implements Runnable {
        private final Context context;
        private final LastSync lastSync;
        /**
         * Set in run from lastSync; null sends requestArticles down the finish path with no
         * network call.
         */
        private Date lastSyncDate = null;

        public ArticleSyncTask(Context context, LastSync lastSync) {
            this.context = context;
            this.lastSync = lastSync;
        }

        /**
         * true with a date posts the article request; true without a date finishes; false closes
         * with the msg_looping text.
         */
        private void requestArticles(Boolean continueProcess) {
            if (continueProcess) {

                if (lastSyncDate != null) {

                    String synctime = dateFormat.format(lastSyncDate);

                    // The synctime query parameter carries the formatted sync point, along with
                    // mobileid and an objecttype of Article.
                    String articlesUrl = Uri.parse(ApiUrls.articleSyncUrl).buildUpon()
                            .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .appendQueryParameter("objecttype", "Article")
                            .appendQueryParameter("synctime", synctime)
                            .build().toString();
                    JsonObjectRequest reqArticles = new JsonObjectRequest(Request.Method.POST, articlesUrl,
                            null, this::onArticleResponse, this::handleArticleError);
                    RequestManager.getInstance().addToQueue(reqArticles);

                } else {
                    if (listener != null) {
                        listener.onSyncFinished();
                    } else {
                        sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                    }
                }
            } else {

                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n("
                        + getContext().getString(R.string.text_sync_progress_article) + ").", 1, 1);
            }
        }

        /**
         * The " lastSync" suffix in these messages sets article-request errors apart from
         * begin-sync errors.
         */
        private void handleArticleError(VolleyError error) {
            ErrorInfo errorInfo = toErrorInfo(error);
            if (errorInfo.getCode() == 0) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
            } else if (errorInfo.getCode() == 400) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest)
                        + " \n(" + getContext().getString(R.string.text_sync_progress_article) + " lastSync).", 1, 1);
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)
                        + " \n(" + getContext().getString(R.string.text_sync_progress_article) + " lastSync).", 1, 1);
            }
        }

        /**
         * The response body is ignored; its arrival alone completes the sync.
         */
        private void onArticleResponse(JSONObject resp) {
            if (listener != null) {
                listener.onSyncFinished();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }

        @Override
        public void run() {

            try {
                sendStatusBroadcast("STATUS_SHOW",
                        this.context.getString(R.string.text_sync_progress_last_article),
                        1, 0);

                lastSyncDate = lastSync.getSyncTime();

                // Queuing happens inside the try, so an exception while building the URL or
                // request is routed to requestArticles(false).
                requestArticles(true);

            } catch (Exception ex) {
                Log.e("ProcessArticleTask", "Error processing article ", ex);
                requestArticles(false);
            }
        }
    }

    /**
     * Must be set before either callback fires for completion to go to the callback.
     */
    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
