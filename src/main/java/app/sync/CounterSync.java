/*
 * Downloads document counters from the server and stores the ones not yet present locally. start()
 * sends one GET that accepts gzip, whose URL carries the device reference and an xcode computed
 * over that URL. handleResponse() parses the body into a list and, when the list is non-empty,
 * hands it to a CounterSaveTask running on its own single-thread executor. The task inserts the
 * missing counters, broadcasts progress for each item and finishes through onFinished(). Parse
 * failures and request errors close the progress display instead and do not call the callback.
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
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.ErrorInfo;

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

public class CounterSync extends BaseSyncProcessor {

    private final AppDatabase db;
    private SyncCallback callback;

    public CounterSync(Context context, iReapApplication app) {
        super(context, app);
        this.db = AppDatabase.getInstance(context);
    }

    private void handleResponse(String body) {
        Gson gson = getApplication().getGson();
        Type listType = new CounterListType().getType();
        List<Counter> parsedList;
        try {
            // Any exception from Gson, such as one for malformed JSON, ends the run with the
            // server-error message.
            parsedList = gson.fromJson(body, listType);
        } catch (Exception e) {
            Log.e("SyncDownCounterProcess", "parse error", e);
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_counter) + ").", 1, 1);
            return;
        }
        // A null result, which Gson gives for an empty body, is treated like an empty list:
        // success with nothing to save.
        if (parsedList != null && parsedList.isEmpty() == false) {
            CounterSaveTask task = new CounterSaveTask(getContext(), this.db, parsedList);
            // A new executor is made for each response. shutdown() lets the task already submitted
            // run to its end but accepts nothing more, so the thread can exit afterwards.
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
        // Every branch ends the run with a closing broadcast and differs only in the message:
        // network for code 0, bad request for 400, server otherwise.
        if (errorinfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorinfo.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_download_counter) + ").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_counter) + ").", 1, 1);
        }
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW",
                getContext().getString(R.string.text_sync_progress_download_counter), 1, 0);
        String rawBase = ApiUrls.counterUrl;
        Uri parsed = Uri.parse(rawBase);
        String dbToUri = parsed.buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();

        // the signature of the plain url is sent along as xcode
        String x = ApiUrls.computeXCode(dbToUri);

        // The base is parsed again and xcode is appended, so the final URL is the signed URL plus
        // this one extra parameter, which the signature does not cover.
        parsed = Uri.parse(rawBase);
        String url = parsed.buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("xcode", x)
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
     * Saves a downloaded list on the executor thread. Being an inner class, it reports through the
     * outer instance's callback and broadcasts.
     */
    public class CounterSaveTask implements Runnable {
        private final Context context;
        private final AppDatabase db;
        private final List<Counter> items;

        public CounterSaveTask(Context context, AppDatabase db, List<Counter> items) {
            this.context = context;
            this.db = db;
            this.items = items;
        }

        /**
         * This runs on the executor thread, so the callback is invoked there too. A false result
         * shows the msg_looping text and skips the callback.
         */
        private void onFinished(Boolean result) {
            if (result) {
                if (callback != null)
                    callback.onComplete();
                else
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            } else {
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_download_counter) + ").", 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                // count starts at 1 and is broadcast after each item, so for n items the last
                // broadcast shows n of n.
                int count = 1;
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_download_counter), items.size(), 0);
                Iterator<Counter> itr = items.iterator();
                while (itr.hasNext()) {
                    Counter c = itr.next();
                    // A counter is matched by transaction type and document date. When a local one
                    // already exists it is left as it is, so server values never overwrite it.
                    Counter local = db.documentCounterDao.findByTransTypeAndDate(c.getTransType(), c.getDocDate());
                    if (local == null) {
                        db.documentCounterDao.insert(c);
                    }
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_download_counter), items.size(), count);
                    count++;
                }
                onFinished(true);
            } catch (Exception ex) {
                Log.e("ProcessCounterTask", "Error processing article ", ex);
                // An exception stops the loop, and counters inserted before it stay in the
                // database. For example, with 10 items failing on the 4th, the first three have
                // already been handled and the run closes with the failure message.
                onFinished(false);
            }
        }
    }

    /**
     * This TypeToken subclass captures List<Counter> so that Gson knows the element type at
     * runtime.
     */
    private class CounterListType extends TypeToken<List<Counter>> {
    }

}
