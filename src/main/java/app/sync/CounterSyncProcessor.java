/*
 * Uploads each locally stored document counter to the server one at a time, and deletes a row from
 * the local table only after the server accepts it. start() loads all rows and resets the shared
 * index, then uploadNextCounter() posts the item at that index. Each success or error callback
 * advances the index and calls uploadNextCounter() again, so the list and index act as a cursor
 * across asynchronous callbacks. The chain ends with the listener's onComplete() (or a completion
 * broadcast) once the index passes the end, or it stops early on a network error.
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
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.ErrorInfo;

import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class CounterSyncProcessor extends BaseSyncProcessor {

    private final AppDatabase dataManager;
    private SyncCallback listener;
    /**
     * Snapshot loaded by start(). index points at the next counter to upload and also serves as
     * the progress count, e.g. 3 of 10 after three callbacks.
     */
    private List<Counter> counters;
    private int index;

    public CounterSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        dataManager = AppDatabase.getInstance(context);
    }

    private void saveCounterResponse(Counter counter, JSONObject response) {
        response.toString();
        // Deleting only on success means rows that failed stay in the table and are picked up
        // again by the next start().
        dataManager.documentCounterDao.delete(counter);
        index++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_counter), counters.size(), index);
        uploadNextCounter();
    }

    private void handleCounterError(Counter counter, VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        // Code 0 aborts the whole run without advancing, leaving this and every later counter in
        // the table. Any other error code skips just this counter, which is kept locally, and
        // moves on.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_counter), counters.size(), index);
            uploadNextCounter();
        } else {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_counter), counters.size(), index);
            uploadNextCounter();
        }
    }

    private void uploadNextCounter() {
        Gson gson = getApplication().getGson();
        // Also reached when the table was empty, so an empty run still reports completion.
        if (counters == null || index >= counters.size()) {
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
            return;
        }
        final Counter counter = this.counters.get(index);
        String json = gson.toJson(counter);
        String url = Uri.parse(ApiUrls.COUNTER_URL).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            Log.e("SyncCounterProcessor", "error creating JSONObject from: " + json);
            Log.e("SyncCounterProcessor", "error processing counter: " + counter.getDocDate());
            index++;
            uploadNextCounter();
            return;
        }

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST,
                url,
                jsonObject,
                (response) -> saveCounterResponse(counter, response),
                (error) -> handleCounterError(counter, error));

        RequestManager.getInstance().addToQueue(objectRequest);

    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_counter), 1, 0);

        try {
            counters = dataManager.documentCounterDao.findAll();
            // Resetting index before uploading lets a second start() walk the freshly loaded list
            // from its first item.
            index = 0;
            if (counters != null && !counters.isEmpty()) {
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_counter), counters.size(), 0);
            }
            uploadNextCounter();
        } catch (Exception exception) {
            Log.e("SyncCounterProcessor", "error failed when retrieving counter from db", exception);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_sync_counter), 1, 0);
            return;
        }

    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
