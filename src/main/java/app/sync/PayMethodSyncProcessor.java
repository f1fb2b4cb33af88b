/*
 * Downloads the pay methods for this device's reference with a GET that asks for gzip, parses the
 * JSON array with the application's Gson, and upserts each entry by name into the local database
 * on a one-off background thread. start() queues the request, and Volley then calls handleResponse
 * or handleError. Every path ends with either the optional callback's onComplete or a STATUS_CLOSE
 * broadcast, and errors always take the broadcast. The callback is read only when a result
 * arrives, so it must be set before the response comes back.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.PayMethod;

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

public class PayMethodSyncProcessor extends BaseSyncProcessor {
    private final AppDatabase database;
    private SyncCallback callback;

    public PayMethodSyncProcessor(Context context, iReapApplication application) {
        super(context, application);

        database = AppDatabase.getInstance(context);
    }

    @Override
    public void start() {
        // Puts the pay-method message on screen with the numbers 1 and 0 before anything is
        // queued, so the user sees activity while the request is pending.
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_paymethod), 1, 0);

        // Only the mobileid query parameter is added, giving PAY_METHOD_URL?mobileid=<reference>.
        final String searchUrl = Uri.parse(ApiUrls.PAY_METHOD_URL).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();
        // The anonymous subclass's getHeaders returns a fresh map holding only Accept-Encoding:
        // gzip, so those are the headers this request sends.
        final GzipStringRequest stringRequest = new GzipStringRequest(Method.GET, searchUrl,
                this::handleResponse,
                this::handleError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Encoding", "gzip");
                return params;
            }
        };

        RequestManager.getInstance().addToQueue(stringRequest);
    }

    private void handleResponse(String string) {
        final Gson gson = getApplication().getGson();
        // The subclass keeps the List<PayMethod> type argument, which List.class would lose, so
        // Gson builds PayMethod objects rather than generic maps.
        final Type type = new PayMethodListType(this).getType();
        List<PayMethod> payMethods;

        try {
            // Malformed JSON throws and is reported as a server error, while an empty body makes
            // Gson return null, which the next check treats as nothing to sync.
            payMethods = gson.fromJson(string, type);
        } catch (Exception ex) {
            Log.e("SyncPayMethodProcessor", "parse error", ex);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" +
                    getContext().getString(R.string.text_sync_progress_paymethod) +
                    ").", 1, 1);
            return;
        }

        // An empty or null list is a successful sync with nothing to write, so it finishes the
        // same way a completed database update does.
        if (payMethods == null || payMethods.isEmpty()) {
            if (callback != null) {
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
            return;
        }

        // Update database on background thread
        PayMethodTask payMethodTask = new PayMethodTask(getContext(), database, payMethods);
        // A new single-thread executor is made for each response; shutdown right after execute
        // still lets the queued task run to the end, then the thread exits.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(payMethodTask);
        executor.shutdown();
    }

    private void handleError(VolleyError error) {
        final ErrorInfo errorInfo = toErrorInfo(error);

        // Code 0 is shown as a network error, 400 as a bad request, and any other code as a server
        // error; each of them closes the dialog.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n(" +
                    getContext().getString(R.string.text_sync_progress_paymethod) +
                    ").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" +
                            getContext().getString(R.string.text_sync_progress_paymethod) +
                            ").",
                    1, 1);
        }
    }

    /**
     * It is an inner class so run() and finish() can use the outer processor's callback and
     * sendStatusBroadcast.
     */
    public class PayMethodTask implements Runnable {
        private final Context context;
        private final AppDatabase database;
        private final List<PayMethod> payMethods;

        public PayMethodTask(Context context, AppDatabase database, List<PayMethod> payMethods) {
            this.context = context;
            this.database = database;
            this.payMethods = payMethods;
        }

        /**
         * true finishes through the callback or the completion broadcast; false closes the dialog
         * with the looping message instead, and never calls the callback.
         */
        private void finish(Boolean status) {
            if (status) {
                if (callback != null) {
                    callback.onComplete();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n(" +
                        getContext().getString(R.string.text_sync_progress_article) +
                        ").", 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_users), payMethods.size(), 0);

                int count = 1;

                for (PayMethod payMethod : payMethods) {
                    payMethod.dump();

                    // Rows are matched by name rather than id, so two entries with the same name
                    // in one list collapse into one row: the first is inserted, and the second
                    // finds it and overwrites it.
                    PayMethod existingPayMethod = database.payMethodDao.findByName(payMethod.getName());

                    if (existingPayMethod == null) {
                        database.payMethodDao.insert(payMethod);
                    } else {
                        // The row found by name is the object that gets changed and saved.
                        existingPayMethod.updateFrom(payMethod);
                        database.payMethodDao.update(existingPayMethod);
                    }

                    // count++ sends the value before incrementing: with 3 methods the reports are
                    // 0 before the loop, then 1, 2 and 3.
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_users), payMethods.size(), count++);
                }

                finish(Boolean.TRUE);
            } catch (Exception ex) {
                Log.e("ProcessPayMethodTask", "Error processing article ", ex);
                // Each insert or update is a separate DAO call, so rows written before the
                // exception stay in the database.
                finish(Boolean.FALSE);
            }
        }
    }

    /**
     * Replaces any earlier callback; with null, finishing falls back to the completion broadcast.
     */
    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }
}
