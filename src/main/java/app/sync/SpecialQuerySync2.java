/*
 * Downloads special queries from the server and stores the ones not yet held locally. start()
 * sends one GET carrying the device reference and a gzip Accept-Encoding header. handleResponse()
 * parses the body into a list and, when the list is non-empty, runs a SpecialQuerySaveTask on a
 * new single-thread executor. The task inserts each item whose id is unknown locally, broadcasts
 * progress for each item and ends through onFinished(). Parse and request errors close the
 * progress display without calling the callback.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.SpecialQuery;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

public class SpecialQuerySync2 extends BaseSyncProcessor {

    private final AppDatabase db;
    private SyncCallback callback;

    public SpecialQuerySync2(Context context, iReapApplication app) {
        super(context, app);
        this.db = AppDatabase.getInstance(context);
    }

    private void handleResponse(String body) {
        Gson gson = getApplication().getGson();
        // The anonymous TypeToken subclass keeps the List<SpecialQuery> element type at runtime
        // for Gson.
        Type listType = new TypeToken<List<SpecialQuery>>() {}.getType();
        List<SpecialQuery> parsedList;
        try {
            // Malformed JSON, or any other exception while parsing, ends the run with the
            // server-error message.
            parsedList = gson.fromJson(body, listType);
        } catch (Exception e) {
            Log.e("SyncDownSQProcess", "parse error", e);
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_special_query) + ").", 1, 1);
            return;
        }
        // A null result, which Gson gives for an empty body, is handled like an empty list:
        // completion with nothing saved.
        if (parsedList != null && parsedList.isEmpty() == false) {
            SpecialQuerySaveTask task = new SpecialQuerySaveTask(getContext(), this.db, parsedList);
            // One executor is made for each response. shutdown() still lets the submitted task
            // finish.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
            executor.shutdown();
        } else {
            if (callback != null)
                callback.onComplete();
            else
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
        }
    }

    private void onError(VolleyError error) {
        ErrorInfo errorinfo = toErrorInfo(error);
        // All three branches end the run. Only the message differs: network for code 0, bad
        // request for 400, server otherwise.
        if (errorinfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorinfo.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_download_special_query) + ").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_special_query) + ").", 1, 1);
        }
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW",
                getContext().getString(R.string.text_sync_progress_download_special_query), 1, 0);
        String url = Uri.parse(ApiUrls.specialQueryUrl).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();
        GzipStringRequest stringRequest = new GzipStringRequest(Request.Method.GET, url,
                response -> handleResponse(response),
                error -> onError(error)
        ){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }
        };
        RequestManager.getInstance().addToQueue(stringRequest);
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * Writes the parsed list on the executor thread and reports through the outer instance's
     * callback and broadcasts.
     */
    public class SpecialQuerySaveTask implements Runnable {
        private final Context context;
        private final AppDatabase db;
        private final List<SpecialQuery> items;

        public SpecialQuerySaveTask(Context context, AppDatabase db, List<SpecialQuery> items) {
            this.context = context;
            this.db = db;
            this.items = items;
        }

        /**
         * Called on the executor thread. On failure the callback is skipped and the msg_looping
         * text is shown.
         */
        private void onFinished(Boolean result) {
            if (result) {
                if (callback != null)
                    callback.onComplete();
                else
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            } else {
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_download_special_query) + ").", 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                int count = 1;
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_download_special_query), items.size(), 0);
                Iterator<SpecialQuery> itr = items.iterator();
                while (itr.hasNext()) {
                    SpecialQuery pq = itr.next();
                    // Items are matched by id only. An existing row is kept unchanged, so newer
                    // server copies of known queries are not applied.
                    SpecialQuery pqLocal = db.specialQueryDao.findById(pq.getId());
                    if (pqLocal == null) {
                        db.specialQueryDao.insert(pq);
                    }
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_download_special_query), items.size(), count);
                    count++;
                }
                // Reached only when every item has been handled. Any exception jumps past it, and
                // the items inserted before the exception stay saved.
                onFinished(true);
            } catch (Exception ex) {
                Log.e("ProcessSpecialQueryTask", "Error processing article ", ex);
                onFinished(false);
            }
        }
    }
}
