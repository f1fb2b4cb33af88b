/*
 * Downloads articles page by page as gzip-compressed JSON and stores each page in the local
 * database on a background thread, repeating until the server flags the last page or sends an
 * empty one. start() builds the request from pageCounter and totalElements. parseResponse reads
 * the content, totalPages, last and totalElements fields and hands the articles to
 * ArticlePageTask. That task saves them, advances and persists the page counter, and loops back
 * through onBatchFinished into start(). Completion goes to the listener when one is set, otherwise
 * it is sent as a STATUS_CLOSE broadcast.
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
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ErrorInfo;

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

public class ArticleSyncProcessor extends BaseSyncProcessor {
    private SyncCallback listener;
    private final AppDatabase repositories;
    /**
     * Zero-based page number sent as the "page" query parameter; persisted under
     * lastCounterArticle so an interrupted sync resumes at the same page.
     */
    private int pageCounter;
    /**
     * Page count from the last response; 0 means no response has been seen yet, which start()
     * shows as indeterminate 0-of-1 progress.
     */
    private int totalPages;
    /**
     * Copied from the response's "last" flag in parseResponse and read by ArticlePageTask.run to
     * decide whether another page is fetched.
     */
    private boolean lastPage = false;
    /**
     * Stays -1 until the first page is parsed; sent back to the server as "totalelement" on every
     * request.
     */
    private long totalElements = -1;

    public ArticleSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        this.repositories = AppDatabase.getInstance(context);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Restores paging state from a previous run; the stored counter is not reset when a sync
        // completes, so a new instance starts from whatever page was last written.
        pageCounter = sharedPreferences.getInt("lastCounterArticle", 0);
        totalPages = sharedPreferences.getInt("lastTotalPageArticle", 0);
    }

    /**
     * Callback target of ArticlePageTask; true starts the request for the next page, false ends
     * the sync with the looping message.
     */
    private void onBatchFinished(boolean result) {
        if (result) {
            start();
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_article) + ").", 1, 1);
        }
    }

    private void parseResponse(String response) {
        final Gson gson = getApplication().getGson();
        // Subclassing TypeToken captures List<Article> at runtime, which a plain List.class could
        // not express for Gson.
        final Type listType = new ArticleListType(this).getType();
        List<Article> articles = null;

        try {
            // A null body leaves articles null, so the code below reports completion instead of
            // failing.
            if (response != null) {
                final JSONObject jsonObject = new JSONObject(response);
                // The page object wraps the list in "content"; it is re-serialized so Gson can map
                // it. A missing key throws and lands in the catch below.
                final String articleJsonString = jsonObject.getJSONArray("content").toString();
                articles = gson.fromJson(articleJsonString, listType);

                // These fields are written before the task starts, so the task sees this page's
                // "last" value.
                totalPages = jsonObject.getInt("totalPages");
                lastPage = jsonObject.getBoolean("last");
                totalElements = jsonObject.getLong("totalElements");
            }
        } catch (Exception ex) {
            Log.e("SyncArticleProcessor", "parse error", ex);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_article) + " #" + pageCounter + ").", 1, 1);
            return;
        }

        // An empty page ends the sync as complete even when the server did not flag it as last.
        if(articles != null && !articles.isEmpty()) {
            final ArticlePageTask task = new ArticlePageTask(getContext(), repositories, articles,
                    (result) -> onBatchFinished(result));
            // A fresh single-thread executor per page keeps the database write off the response
            // callback's thread; shutdown() still lets the queued task run, then lets the thread
            // end.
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
     * Maps the failure to one of three closing messages: code 0 as a network error, 400 as a bad
     * request, anything else as a server error. The last two carry the current page number.
     */
    private void handleError(VolleyError error) {
        final ErrorInfo info = toErrorInfo(error);
        if (info.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if(info.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_article) + " #" + pageCounter + ").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_article) + " #" + pageCounter + ").", 1, 1);
        }
    }

    @Override
    public void start() {
        // Before any page has been parsed, progress is shown as 0 of 1; afterwards it is shown as
        // pageCounter of totalPages.
        if(totalPages == 0) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_article), 1, 0);
        } else {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_article), totalPages, pageCounter);
        }

        // Page size is fixed; the server's "last" flag, not this number, decides when paging
        // stops.
        final int page_size = 1000;
        final String url = Uri.parse(ApiUrls.ARTICLE_URL).buildUpon()
                .appendPath("bypage")
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("page", String.valueOf(pageCounter))
                .appendQueryParameter("size", String.valueOf(page_size))
                .appendQueryParameter("totalelement", String.valueOf(totalElements))
                .build().toString();

        // GzipStringRequest always gunzips the body, so a response that is not gzip fails as a
        // ParseError and reaches handleError.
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
                return headers;
            }
        };
        // The request runs asynchronously; control continues in parseResponse or handleError.
        RequestManager.getInstance().addToQueue(sr);
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    /**
     * Inner class so it can update the outer pageCounter and totalPages and read lastPage and
     * listener.
     */
    public class ArticlePageTask implements Runnable {
        private final List<Article> articles;
        private final AppDatabase repositories;
        private final ArticleBatchCallback callback;
        private final Context context;
        /**
         * Copied from the outer lastPage at the start of run(); true means another page should be
         * requested.
         */
        private boolean hasMore = false;

        public ArticlePageTask(final Context context, final AppDatabase repositories, final List<Article> articles, final ArticleBatchCallback callback) {
            this.context = context;
            this.repositories = repositories;
            this.callback = callback;
            this.articles = articles;
        }

        /**
         * pageCounter advances only when the page was stored, so the next run asks for a failed
         * page again.
         */
        private void finish(Boolean result) {
            if (result) {
                pageCounter++;
            }
            // Counters are written on failure too, so the stored state always matches the
            // in-memory counter.
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("lastCounterArticle", pageCounter);
            editor.putInt("lastTotalPageArticle", totalPages);
            editor.apply();

            // Example: totalPages 3, page 0 saved with last=false, so pageCounter becomes 1 and
            // start() asks for page=1. After page 2 arrives with last=true, the counter is stored
            // as 3 and completion is reported.
            if (result) {
                if(hasMore) { // batch
                    callback.onBatchDone(true);
                } else {
                    if (listener != null) {
                        listener.onComplete();
                    } else {
                        sendStatusBroadcast("STATUS_CLOSE", context.getString(R.string.text_sync_complete), 1, 1);
                    }
                }
            } else {
                sendStatusBroadcast("STATUS_CLOSE", context.getString(R.string.msg_looping)
                        + " \n(" + context.getString(R.string.text_sync_progress_article) + ").", 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                // Read here rather than in the constructor; parseResponse has already set lastPage
                // for this page.
                hasMore = !lastPage;

                // Any exception from the save, such as a database constraint error, takes the
                // finish(false) path and leaves pageCounter unchanged.
                repositories.articleDao.saveAll(articles);

                finish(true);
            } catch (Exception ex) {
                Log.e("ProcessArticleTask", "Error processing articles", ex);
                finish(false);
            }
        }
    }

    /**
     * Implemented by the lambda in parseResponse that forwards to onBatchFinished.
     */
    public interface ArticleBatchCallback {
        void onBatchDone(boolean result);
    }
}
