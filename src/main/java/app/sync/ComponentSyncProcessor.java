/*
 * Downloads component lines for this device in pages of up to 1000 and writes each one to the
 * local database. startSync sends a gzip GET request, and handleComponentResponse parses the body
 * with Gson. A non-empty page goes to a ComponentSyncTask on a fresh background thread, which
 * writes every line and then posts the last update time and id to the sync-time endpoint. The
 * reply to that post either starts the next page or ends the run. The pageCount, callback and
 * dateFormat fields are shared by the processor and its tasks, and each failure ends the run with
 * a STATUS_CLOSE broadcast carrying an error text.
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
import com.rallalin.ireappro.model.ComponentLine;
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

public class ComponentSyncProcessor extends BaseSyncProcessor {
    private final AppDatabase database;
    /**
     * Counts startSync calls on this instance and is never reset. It is incremented before each
     * request, so the first page is 1, and it numbers both the progress text and the error texts.
     */
    private int pageCount = 0;
    /**
     * Formats lastUpdateTime for the synctime parameter as year-month-day, a literal T, then
     * 24-hour time to the second, with no zone field.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * When non-null, onComplete is called in place of the completion broadcast at each successful
     * end point. It stays null until setCallback is called.
     */
    private SyncCallback callback;

    public ComponentSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        database = AppDatabase.getInstance(context);
    }

    /**
     * Handles the body of the GET request. A body Gson cannot parse ends the run with the
     * server-error text and the current page number, so the third request reports #3.
     */
    private void handleComponentResponse(String response) {
        Gson gson = getApplication().getGson();
        // The TypeToken subclass supplies the full generic element type. With a raw List class,
        // Gson would not build ComponentLine objects.
        Type componentListType = new ComponentListType(this).getType();

        List<ComponentLine> components;
        try {
            components = gson.fromJson(response, componentListType);
        } catch (Exception ex) {
            Log.e("SyncComponentProcessor", "parse error", ex);
            sendStatusBroadcast("STATUS_CLOSE",
                getContext().getString(R.string.error_server) + " \n(" +
                    getContext().getString(R.string.text_sync_progress_component) + " #" + pageCount + ").", 1, 1);
            return;
        }

        // A null or empty page means nothing is left. This is also how a run ends when the
        // previous page held exactly 1000 lines and so asked for one more.
        if (components != null && !components.isEmpty()) {
            ComponentSyncTask task = new ComponentSyncTask(getContext(), database, components);
            // Each page gets its own single-thread executor. Calling shutdown right after execute
            // still lets the queued task run, and then lets the thread end.
            ExecutorService exec = Executors.newSingleThreadExecutor();
            exec.execute(task);
            exec.shutdown();
        } else {
            if (callback != null)
                callback.onComplete();
            else
                sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.text_sync_complete), 1, 1);
        }
    }

    /**
     * Maps the code from toErrorInfo to a message: 0 gives the network-error text, 400 the
     * bad-request text, and any other code the server-error text. The last two also carry the page
     * number.
     */
    private void handleComponentError(VolleyError error) {
        ErrorInfo info = toErrorInfo(error);

        if (info.getCode() == 0)
            sendStatusBroadcast("STATUS_CLOSE",
                getContext().getString(R.string.error_network), 1, 1);
        else if (info.getCode() == 400)
            sendStatusBroadcast("STATUS_CLOSE",
                getContext().getString(R.string.error_badrequest) + " \n(" +
                    getContext().getString(R.string.text_sync_progress_component) + " #" + pageCount + ").", 1, 1);
        else
            sendStatusBroadcast("STATUS_CLOSE",
                getContext().getString(R.string.error_server) + " \n(" +
                    getContext().getString(R.string.text_sync_progress_component) + " #" + pageCount + ").", 1, 1);
    }

    @Override
    public void startSync() {
        ComponentSyncProcessor processor = this;
        // The task in run tests the literal 1000 rather than this variable, so both values must
        // change together to keep paging correct.
        int limit = 1000;

        // Incremented before the request, so the progress text and any error for this page show
        // the new number.
        pageCount++;
        sendStatusBroadcast("STATUS_SHOW",
            getContext().getString(R.string.text_sync_progress_component) + " phase " + pageCount, 1, 0);

        Uri.Builder builder = Uri.parse(ApiUrls.componentUrl).buildUpon();
        builder.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference());
        // The request carries no offset. Whether the next page differs depends only on the
        // synctime and lastid that finish posts after each page.
        builder.appendQueryParameter("lastupdate", "true");
        builder.appendQueryParameter("maxresult", String.valueOf(limit));

        String url = builder.build().toString();
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url,
            response -> processor.handleComponentResponse(response),
            error -> processor.handleComponentError(error)) {
            // The headers are rebuilt on each call. MobileIdx repeats the same reference that the
            // query sends as mobileid.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                headers.put("MobileIdx", SalesFilter.getInstance().getReference());
                return headers;
            }
        };
        RequestManager.getInstance().addToQueue(request);
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * Declared as an inner, non-static class so it can use the processor's callback, pageCount and
     * dateFormat, and call startSync for the next page.
     */
    public class ComponentSyncTask implements Runnable {
        private final Context context;
        private final List<ComponentLine> components;
        private final AppDatabase database;
        /**
         * Set in run to true when the page is full, meaning 1000 or more lines. That makes
         * onPageLoaded request another page.
         */
        private boolean hasMore = false;
        /**
         * This field and lastId are overwritten for every line, so after the loop they describe
         * the last line in list order. They feed synctime and lastid in finish.
         */
        private Date lastUpdateTime = null;
        private int lastId = 0;

        public ComponentSyncTask(Context context, AppDatabase database,
                                 List<ComponentLine> components) {
            this.context = context;
            this.database = database;
            this.components = components;
        }

        /**
         * Success reply to the sync-time post. For example, a page of 1000 lines sets hasMore, so
         * startSync fetches page 2. A page of 400 lines ends the run through the callback or the
         * completion broadcast.
         */
        private void onPageLoaded(JSONObject response) {
            if (hasMore)
                startSync();
            else if (callback != null)
                callback.onComplete();
            else
                sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.text_sync_complete), 1, 1);
        }

        /**
         * Uses the same code mapping as handleComponentError. The text says lastSync instead of a
         * page number because the call that failed was the sync-time post.
         */
        private void onPageError(VolleyError error) {
            ErrorInfo info = toErrorInfo(error);

            if (info.getCode() == 0)
                sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_network), 1, 1);
            else if (info.getCode() == 400)
                sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_badrequest) + " \n(" +
                        getContext().getString(R.string.text_sync_progress_component) + " lastSync).", 1, 1);
            else
                sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_server) + " \n(" +
                        getContext().getString(R.string.text_sync_progress_component) + " lastSync).", 1, 1);
        }

        /**
         * If the last line had a null update time, the sync-time post is skipped and the run
         * completes even when hasMore is true, so no further page is fetched. When success is
         * false, the run ends with the msg_looping text.
         */
        private void finish(Boolean success) {
            if (success) {
                if (lastUpdateTime != null) {
                    String strUpdateTime = dateFormat.format(lastUpdateTime);

                    Uri.Builder builder = Uri.parse(ApiUrls.syncTimeUrl).buildUpon();
                    builder.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference());
                    builder.appendQueryParameter("objecttype", "Component");
                    builder.appendQueryParameter("synctime", strUpdateTime);
                    builder.appendQueryParameter("lastid", String.valueOf(lastId));

                    String url = builder.build().toString();

                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                        this::onPageLoaded,
                        this::onPageError);

                    RequestManager.getInstance().addToQueue(request);
                } else if (callback != null)
                    callback.onComplete();
                else
                    sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.text_sync_complete), 1, 1);
            } else
                sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_component) + ").", 1, 1);
        }

        @Override
        public void run() {
            // Any exception, including one from a DAO call, leaves the loop and goes to
            // finish(false). Lines written before the failure stay in the database.
            try {
                sendStatusBroadcast("STATUS_SHOW",
                    context.getString(R.string.text_sync_progress_component) + " phase " + pageCount, components.size(), 0);
                int index = 1;
                // A full page, meaning 1000 or more lines, marks that more may remain. This must
                // match limit in startSync.
                hasMore = (components.size() >= 1000);
                for (ComponentLine gi: components) {

                    // Lines are matched by id: an unknown id is inserted, and a known id goes
                    // through updateComponentLine.
                    ComponentLine tmp = database.complineDao.findComponentLine(gi.getId());
                    if (tmp == null) {
                        database.complineDao.insertComponentLine(gi);
                    } else {
                        tmp.setComponent(gi.getComponent());
                        tmp.setQuantity(gi.getQuantity());
                        tmp.setListindex(gi.getListindex());
                        tmp.setDeleted(gi.isDeleted());

                        database.complineDao.updateComponentLine(gi);
                    }

                    lastUpdateTime = gi.getUpdateTime();
                    lastId = gi.getId();

                    // The last two arguments carry the page size and the count done so far, so
                    // progress runs from 1 up to size.
                    sendStatusBroadcast("STATUS_SHOW",
                        context.getString(R.string.text_sync_progress_component) + " " + pageCount, components.size(), index);
                    index++;
                }
                finish(true);
            } catch (Exception ex) {
                Log.e("ProcessComponentTask", "Error processing Component Line ", ex);
                finish(false);
            }
        }
    }
}
