/*
 * Downloads the category list from the server, stores each category locally, then reports the last
 * processed category back to the server. start queues a gzip GET. handleCategoryResponse parses
 * the body and hands a non-empty list to a CategoryUpdateTask on a fresh single-thread executor.
 * That task inserts or renames rows and then calls fetchNextBatch to POST the resume point.
 * Success goes to the listener when one is set, otherwise to a STATUS_CLOSE completion broadcast;
 * every failure path ends with a STATUS_CLOSE error broadcast and never reaches the listener.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.ErrorInfo;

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

public class CategorySyncProcessor extends BaseSyncProcessor { 
    private final AppDatabase database;
    /**
     * Optional; when null, each successful finish is shown as a sync-complete broadcast instead.
     */
    private SyncCallback listener;
    /**
     * Shared by every CategoryUpdateTask; it formats the last update time to whole seconds, with
     * no zone, for the synctime query parameter.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public CategorySyncProcessor(Context context, iReapApplication app) {
        super(context, app);
        database = AppDatabase.getInstance(context);
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        // Shows a placeholder count of 1 with 0 done, since the number of categories is known only
        // after the response arrives.
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_category), 1, 0);
        // mobileid carries the SalesFilter reference, and lastupdate is always sent as the literal
        // true.
        String urlStr = Uri.parse(ApiUrls.categoryUrl)
                .buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("lastupdate", "true")
                .build()
                .toString();

        // The anonymous subclass replaces the headers with Accept-Encoding: gzip alone, so the
        // server is asked for a compressed body.
        GzipStringRequest req = new GzipStringRequest(
                Request.Method.GET,
                urlStr,
                this::handleCategoryResponse,
                this::handleCategoryError
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("Accept-Encoding", "gzip");
                return headerMap;
            }
        };

        RequestManager.getInstance().addToQueue(req);
    }

    /**
     * Parsing happens in the callback, while the database writes run on a separate executor
     * thread.
     */
    private void handleCategoryResponse(String response) {
        Gson gson = getApplication().getGson();
        java.lang.reflect.Type listType = new CategoryListType().getType();
        List<Category> categories;
        // A malformed body ends the sync with a server error naming the category step.
        try {
            categories = gson.fromJson(response, listType);
        } catch (Exception e) {
            android.util.Log.e("SyncCategoryProcessor", "parse error", e);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_category) + ").", 1, 1);
            return;
        }
        // Gson returns null for an empty body; that case and an empty array both finish the sync
        // without the follow-up POST.
        if (categories == null || categories.isEmpty()) {
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
            return;
        }
        CategoryUpdateTask task = new CategoryUpdateTask(getContext(), database, categories);
        // A new executor is made for each response; calling shutdown right after execute lets the
        // queued task finish and then lets the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        executor.shutdown();
    }

    private void handleCategoryError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        // Code 0 is reported as a network error, 400 as a bad request, and any other code as a
        // server error.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_category) + ").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_category) + ").", 1, 1);
        }
    }

    /**
     * Holds the categories of one response and records the update time and id of the last one
     * written, which fetchNextBatch sends as the resume point.
     */
    public class CategoryUpdateTask implements Runnable {
        private final Context context;
        private final AppDatabase database;

        private final java.util.List<Category> categories;
        /**
         * Stays null if the loop fails before its first write, and null makes fetchNextBatch
         * finish without posting.
         */
        private Date lastUpdateTime=null;
        private int lastId=0;

        public CategoryUpdateTask(Context context, AppDatabase database, java.util.List<Category> categories) {
            this.context=context;
            this.database=database;
            this.categories=categories;
        }

        /**
         * The body of the marker response is ignored; any success completes the sync.
         */
        private void onLastSyncResponse(JSONObject data) {
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }

        /**
         * Uses the same code mapping as handleCategoryError, with lastSync added to the message to
         * mark that the follow-up POST failed.
         */
        private void onLastSyncError(VolleyError error) {
            ErrorInfo errorInfo = toErrorInfo(error);
            if (errorInfo.getCode() == 0) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
            } else if (errorInfo.getCode() == 400) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_category) + " lastSync).", 1, 1);
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_category) + " lastSync).", 1, 1);
            }
        }

        /**
         * Called once at the end of run: with TRUE after every category was written, or with FALSE
         * after an exception.
         */
        private void fetchNextBatch(Boolean isSuccess) {
            if (isSuccess) {
                if (lastUpdateTime != null) {
                    // Example: if the last category written had id 42, the POST carries lastid=42
                    // and that category's update time as synctime.
                    String syncTime = dateFormat.format(lastUpdateTime);
                    String urlStr = Uri.parse(ApiUrls.categorySyncUrl)
                            .buildUpon()
                            .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .appendQueryParameter("objecttype", "Category")
                            .appendQueryParameter("synctime", syncTime)
                            .appendQueryParameter("lastid", String.valueOf(lastId))
                            .build()
                            .toString();

                    // POST with a null body; all data travels in the query parameters.
                    JsonObjectRequest req = new JsonObjectRequest(
                            Request.Method.POST,
                            urlStr,
                            null,
                            this::onLastSyncResponse,
                            this::onLastSyncError
                    );

                    RequestManager.getInstance().addToQueue(req);
                } else {
                    if (listener != null) {
                        listener.onComplete();
                    } else {
                        sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                    }
                }
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_category) + ").", 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_category), categories.size(), 0);
                // Progress is broadcast after each write, so workIndex counts the categories
                // already stored; for 3 categories the broadcasts read 0, then 1, 2 and 3 of 3.
                int workIndex = 1; // Start from 1 for progress display
                for (Category category : categories) {
                    android.util.Log.d("ProcessCategoryTask", "updating: " + category.getName());
                    android.util.Log.d("ProcessCategoryTask", "updating id: " + category.getId());
                    android.util.Log.d("ProcessCategoryTask", "updatetime from server: " + category.getUpdateTime());
                    // Matching is by server id. A new id is inserted whole, while an existing row
                    // keeps all of its local fields except the name.
                    Category localCat = database.categoryDao.findById(category.getId());
                    if (localCat == null) {
                        database.categoryDao.insert(category);
                    } else {
                        localCat.setName(category.getName());
                        database.categoryDao.update(localCat);
                    }
                    // These are overwritten on each pass, so after the loop they hold the last
                    // list element's values, not necessarily the newest time or highest id.
                    lastUpdateTime = category.getUpdateTime();
                    lastId = category.getId();
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_category), categories.size(), workIndex);
                    workIndex++;
                }
                fetchNextBatch(Boolean.TRUE);
            } catch (Exception e) {
                android.util.Log.e("ProcessCategoryTask", "Error processing category ", e);
                fetchNextBatch(Boolean.FALSE);
            }
        }
    }
}
