/*
 * Downloads the expense master list with one GET request and parses the body with Gson into
 * ExpenseMaster objects. Each object is then inserted or updated in the local database by
 * ExpenseMasterSaveTask on a single-use background executor. A null or empty list ends the sync at
 * once. Parse failures and HTTP errors end it with an error status. Success goes to the listener
 * from setListener when one is set; otherwise a completion status is sent. The listener field is
 * read both by the response callback and by the save task on its own thread.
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
import com.rallalin.ireappro.model.ExpenseMaster;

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

public class ExpenseMasterSyncProcessor extends BaseSyncProcessor {
    private final AppDatabase database;
    /**
     * When null, completion is reported as a STATUS_CLOSE with the sync-complete text instead of a
     * callback.
     */
    private SyncCallback listener;

    public ExpenseMasterSyncProcessor(Context context, iReapApplication app) {
        super(context, app);
        this.database = AppDatabase.getInstance(context);
    }

    @Override
    public void startSync() {

        // Placeholder status with total 1 and progress 0; the save task later resends it with the
        // real item count as total.
        this.sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_expense_master), 1, 0);

        String path = Uri.parse(ApiUrls.expenseMasterUrl).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();
        GzipStringRequest request = new GzipStringRequest(
                Request.Method.GET,
                path,
                this::handleResponse,
                this::handleError
        ) {
            // The request sends only this header map, asking the server for a gzip-encoded body.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }
        };
        RequestManager.getInstance().addToQueue(request);
    }

    private void handleResponse(String data) {
        Gson gson = this.getApplication().getGson();
        // The TypeToken subclass keeps the generic element type, so Gson builds ExpenseMaster
        // objects rather than generic maps.
        Type collectionType = new ExpenseMasterListType().getType();
        List<ExpenseMaster> expenseMasters = null;
        try {
            expenseMasters = gson.fromJson(data, collectionType);
        } catch (Exception ex) {
            Log.e("SyncExpenseMasterProces", "parse error", ex);
            this.sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_expense_master) + ").", 1, 1);
            return;
        }

        // Gson yields null for an empty body, so an empty response and an empty array both finish
        // without starting a save task.
        if (expenseMasters == null || expenseMasters.isEmpty()) {
            if (listener != null) {
                listener.onSyncFinished();
            } else {
                this.sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        } else {
            ExpenseMasterSaveTask task = new ExpenseMasterSaveTask(getContext(), this.database, expenseMasters);
            // A fresh executor runs just this task; shutdown lets the queued task finish and then
            // stops the thread.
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
            this.sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_expense_master) + ").", 1, 1);
        } else {
            this.sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_expense_master) + ").", 1, 1);
        }
    }

    /**
     * Inner class so it can reach the outer listener and sendStatusBroadcast from the executor
     * thread.
     */
    public class ExpenseMasterSaveTask implements Runnable {
        private final Context context;
        private final AppDatabase database;
        private final List<ExpenseMaster> expenseMasters;

        public ExpenseMasterSaveTask(Context context, AppDatabase database, List<ExpenseMaster> expenseMasters) {
            this.context = context;
            this.database = database;
            this.expenseMasters = expenseMasters;
        }

        /**
         * true means every item was saved and the sync completes; false closes with the
         * msg_looping text for this section.
         */
        private void onSaveComplete(Boolean continueProcess) {
            if (continueProcess) {
                if (listener != null) {
                    listener.onSyncFinished();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping)
                        + " \n(" + getContext().getString(R.string.text_sync_progress_expense_master) + ").", 1, 1);
            }
        }

        @Override
        public void run() {

            try {
                sendStatusBroadcast("STATUS_SHOW",
                        this.context.getString(R.string.text_sync_progress_expense_master),
                        expenseMasters.size(), 0);

                int progress = 1;
                for (ExpenseMaster expenseMaster : expenseMasters) {
                    expenseMaster.dump();
                    // Upsert by id: a missing row is inserted, while an existing row has the
                    // server fields copied in by updateFrom and is then updated. With 3 items,
                    // progress is sent as 1, 2 and 3 of 3.
                    ExpenseMaster dbExpenseMaster = database.expenseMasterDao.findById(expenseMaster.getId());
                    if (dbExpenseMaster == null) {
                        database.expenseMasterDao.insert(expenseMaster);
                    } else {
                        dbExpenseMaster.updateFrom(expenseMaster);
                        database.expenseMasterDao.update(dbExpenseMaster);
                    }
                    sendStatusBroadcast("STATUS_SHOW",
                            this.context.getString(R.string.text_sync_progress_expense_master),
                            expenseMasters.size(), progress);
                    progress++;
                }
                onSaveComplete(true);
            } catch (Exception ex) {
                Log.e("ProcessArticleTask", "Error processing article ", ex);
                onSaveComplete(false);
            }
        }
    }

    /**
     * Must be set before the response arrives for completion to go to the callback.
     */
    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
