/*
 * Downloads the salesman's schedules with a single GET that accepts gzip, then stores the ones not
 * yet present in the local database. start() queues the request, and parseSchedules() turns the
 * body into a list with Gson. A non-empty list goes to ScheduleSaveTask on a single-thread
 * executor, so the database writes run off the thread that called parseSchedules. A failure at any
 * step closes the progress with a message naming the schedule sync. A success calls the listener
 * or closes with the completion text.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.SalesmanSchedule;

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

public class SalesmanScheduleSyncProcessor extends BaseSyncProcessor {
    private final AppDatabase db;
    private SyncCallback listener;

    /**
     * Constructs a new instance of the SalesmanScheduleSyncProcessor
     *
     * @param context     Android context
     * @param application Application instance
     */
    public SalesmanScheduleSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        db = AppDatabase.getInstance(context);
    }

    /**
     * A body that Gson cannot parse closes the progress with the server error text and stops
     * without calling the listener. Gson returns null for an empty body, and null is handled the
     * same as an empty list: nothing to save, so the sync completes.
     */
    private void parseSchedules(String response) {
        Gson gson = getApplication().getGson();
        Type type = new ScheduleListType().getType();
        List<SalesmanSchedule> schedules = null;
        try {
            schedules = gson.fromJson(response, type);
        } catch (Exception ex) {
            Log.e("SyncSalesmanSchedule", "parse error", ex);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)
                            + " \n(" + getContext().getString(R.string.text_sync_progress_salesman_schedule) + ")."
                    , 1
                    , 1);
            return;
        }

        if (schedules != null && !schedules.isEmpty()) {
            ScheduleSaveTask scheduleSaveTask = new ScheduleSaveTask(getContext(), db, schedules);
            // A new executor per call runs the one save task. shutdown() lets that task finish and
            // then releases the thread, without blocking here.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(scheduleSaveTask);
            executor.shutdown();
        } else {
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }

    }

    /**
     * Maps a failed fetch to a closing message. Code 0 gives the network error, 400 the
     * bad-request text, and any other code the server error; the last two also name the schedule
     * sync. No branch retries or calls the listener.
     */
    private void onFetchError(VolleyError volleyError) {
        ErrorInfo errorInfo = toErrorInfo(volleyError);

        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest)
                            + " \n(" + getContext().getString(R.string.text_sync_progress_salesman_schedule) + ")."
                    , 1
                    , 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)
                            + " \n(" + getContext().getString(R.string.text_sync_progress_salesman_schedule) + ")."
                    , 1
                    , 1);
        }
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_schedule), 1, 0);

        // The URL takes the form SALESMAN_URL/<reference>/schedule. Its from parameter is a fixed
        // value on every run, not taken from an earlier sync.
        String url = Uri.parse(ApiUrls.SALESMAN_URL)
                .buildUpon().appendPath(SalesFilter.getInstance().getReference())
                .appendPath("schedule")
                .appendQueryParameter("from", "2019-01-01").build().toString();

        // Overriding getHeaders asks the server for a gzip body. The new map replaces whatever
        // headers GzipStringRequest would otherwise return.
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url,
                this::parseSchedules,
                this::onFetchError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }
        };

        RequestManager.getInstance().addToQueue(request);
    }

    /**
     * Inserts the new schedules one at a time on the executor thread and broadcasts progress after
     * each. As an inner class, it uses the outer processor's listener and broadcasts.
     */
    public class ScheduleSaveTask implements Runnable {
        private final List<SalesmanSchedule> schedules;
        private final AppDatabase db;
        private final Context context;

        public ScheduleSaveTask(Context context, AppDatabase db, List<SalesmanSchedule> schedules) {
            this.context = context;
            this.db = db;
            this.schedules = schedules;
        }

        /**
         * Called from run() on the executor thread, so the listener is also called on that thread.
         * true completes the sync, and false closes with the msg_looping text naming the schedule
         * sync.
         */
        private void onSaveFinished(Boolean success) {
            if (success) {
                if (listener != null) {
                    listener.onComplete();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            }
            else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping)
                                + " \n(" + getContext().getString(R.string.text_sync_progress_salesman_schedule) + ")."
                        , 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_salesman_schedule), schedules.size(), 0);
                // i is 1-based, so with 3 schedules the broadcasts read 1 of 3, 2 of 3 and 3 of 3.
                int i = 1;
                for (SalesmanSchedule schedule : schedules) {
                    // only schedules not yet stored locally are inserted
                    SalesmanSchedule __obj = db.salesmanScheduleDao.findById(schedule.getId());
                    if (__obj == null) {
                        try {
                            // New rows are stored with status "NEW". Schedules already present are
                            // left untouched, not updated.
                            schedule.setStatus("NEW");
                            db.salesmanScheduleDao.insert(schedule);
                        } catch (Exception exc) {
                            // A failed insert is only logged; the loop goes on and the run still
                            // ends as a success.
                            Log.e("SalesmanScheduleTask", "An error occurred", exc);
                        }
                    }
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_salesman_schedule), schedules.size(), i);
                    i++;
                }

                onSaveFinished(true);
            } catch (Exception ex) {
                // An exception outside an insert, for example from findById or a broadcast, stops
                // the loop and reports failure. Rows inserted before that point stay stored.
                Log.e("SalesmanScheduleTask", "Error processing salesman schedule ", ex);
                onSaveFinished(false);
            }
        }
    }
}
