/*
 * Downloads the store list, upserts each store by id into the local database on a background
 * thread, copies the device's own store into the default shared preferences, and then reports the
 * last store's update time and id back to the server. start() queues a gzip GET with
 * lastupdate=true, and handleResponse parses the reply and hands the list to StoreTask. After
 * StoreTask.run writes the rows, finishUpdate either posts that sync marker or finishes directly.
 * The callback or the completion broadcast fires only after the marker post succeeds, or at once
 * when no update time was recorded; every failure ends with a STATUS_CLOSE error broadcast.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Store;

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

public class StoreSyncProcessor extends BaseSyncProcessor {
    private final AppDatabase database;
    /**
     * The pattern has no zone field, so times are formatted in the device's default time zone with
     * no offset; the format is used only from finishUpdate.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private SyncCallback callback;

    public StoreSyncProcessor(Context context, iReapApplication application) {
        super(context, application);

        database = AppDatabase.getInstance(context);
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_stores), 1, 0);

        // Besides mobileid, the request sends lastupdate=true.
        final String searchUrl = Uri.parse(ApiUrls.STORE_URL).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("lastupdate", "true")
                .build().toString();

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
        // The subclass keeps the List<Store> type argument so Gson builds Store objects.
        final Type type = new StoreListType(this).getType();
        List<Store> stores;

        try {
            // Malformed JSON is reported as a server error; an empty body gives null and is
            // handled below as nothing to sync.
            stores = gson.fromJson(string, type);
        } catch (Exception ex) {
            Log.e("SyncStoreProcessor", "parse error", ex);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" +
                    getContext().getString(R.string.text_sync_progress_stores) +
                    ").", 1, 1);
            return;
        }

        // An empty list finishes right away, and no sync marker is posted.
        if (stores == null || stores.isEmpty()) {
            if (callback != null) {
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
            return;
        }

        // Update database on background thread
        StoreTask storeTask = new StoreTask(getContext(), database, stores);
        // One short-lived executor per response; shutdown after execute lets the task finish and
        // then lets the thread exit.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(storeTask);
        executor.shutdown();
    }

    private void handleError(VolleyError error) {
        final ErrorInfo errorInfo = toErrorInfo(error);

        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n(" +
                    getContext().getString(R.string.text_sync_progress_stores) +
                    ").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" +
                            getContext().getString(R.string.text_sync_progress_stores) +
                            ").",
                    1, 1);
        }
    }

    /**
     * An inner class, so it shares the outer dateFormat and callback and can broadcast status.
     */
    public class StoreTask implements Runnable {
        private final Context context;
        private final AppDatabase database;
        private final List<Store> stores;
        /**
         * lastUpdate and lastId are overwritten for every store, so they end up holding the last
         * list entry, not the largest value: for ids listed 3, 9, 5, lastId ends as 5.
         */
        private Date lastUpdate = null;
        private long lastId = 0;

        public StoreTask(Context context, AppDatabase database, List<Store> stores) {
            this.context = context;
            this.database = database;
            this.stores = stores;
        }

        /**
         * The body of the reply is ignored; any successful marker post completes the sync.
         */
        private void onLastSyncResponse(JSONObject response) {
            if (callback != null) {
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }

        /**
         * The " lastSync" suffix marks failures of the marker post apart from failures of the
         * store download, which use the same texts without it.
         */
        private void onLastSyncError(VolleyError error) {
            final ErrorInfo errorInfo = toErrorInfo(error);

            if (errorInfo.getCode() == 0) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
            } else if (errorInfo.getCode() == 400) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n(" +
                        getContext().getString(R.string.text_sync_progress_stores) +
                        " lastSync).", 1, 1);
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" +
                                getContext().getString(R.string.text_sync_progress_stores) +
                                " lastSync).",
                        1, 1);
            }
        }

        private void finishUpdate(Boolean status) {
            if (status) {
                // Update last sync time
                if (lastUpdate != null) {
                    // This branch runs only when the last store carried an update time; a null
                    // time there skips the marker post even if earlier stores had one.
                    final String syncTime = dateFormat.format(lastUpdate);
                    // The marker is sent entirely in query parameters: mobileid, objecttype=Store,
                    // the formatted synctime and the lastid.
                    final String url = Uri.parse(ApiUrls.STORE_SYNC_URL).buildUpon()
                            .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .appendQueryParameter("objecttype", "Store")
                            .appendQueryParameter("synctime", syncTime)
                            .appendQueryParameter("lastid", String.valueOf(lastId))
                            .build().toString();
                    // The POST has a null JSON body, and no headers are overridden.
                    JsonObjectRequest lastSyncRequest = new JsonObjectRequest(Request.Method.POST,
                            url,
                            null,
                            this::onLastSyncResponse,
                            this::onLastSyncError);
                    RequestManager.getInstance().addToQueue(lastSyncRequest);
                } else if (callback != null) {
                    callback.onComplete();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }

            } else {
                // A failed write skips the marker post, so no sync time is reported for this run.
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n(" +
                        getContext().getString(R.string.text_sync_progress_stores) +
                        ").", 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_stores), stores.size(), 0);
                Device device = database.deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
                // With no device row, currentStoreId is 0, so the preferences are changed only if
                // a store has id 0.
                long currentStoreId = device != null ? device.getStore().getId() : 0;

                int count = 1;

                for (Store store : stores) {
                    // Unlike pay methods, stores are matched by server id.
                    Store existingStore = database.storeDao.findById(store.getId());

                    if (existingStore == null) {
                        database.storeDao.insert(store);
                    } else {
                        existingStore.updateFrom(store);
                        database.storeDao.update(existingStore);

                        // The preferences are refreshed only when the device's store already
                        // existed locally; inserting it for the first time leaves them unchanged.
                        if (existingStore.getId() == currentStoreId) {
                            SharedPreferences sharedPreferences =
                                    PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            editor.putString("storeName", existingStore.getName());

                            // A null or empty street, city, state or phone is saved as an empty
                            // string, so an old value does not linger.
                            if (existingStore.getAddress() != null && !existingStore.getAddress().isEmpty()) {
                                editor.putString("storeStreet", existingStore.getAddress());
                            } else {
                                editor.putString("storeStreet", "");
                            }

                            if (existingStore.getCity() != null && !existingStore.getCity().isEmpty()) {
                                editor.putString("storeCity", existingStore.getCity());
                            } else {
                                editor.putString("storeCity", "");
                            }

                            if (existingStore.getState() != null && !existingStore.getState().isEmpty()) {
                                editor.putString("storeState", existingStore.getState());
                            } else {
                                editor.putString("storeState", "");
                            }

                            // Country has no else branch, so a null or empty country keeps
                            // whatever country was saved before.
                            if (existingStore.getCountry() != null && !existingStore.getCountry().isEmpty()) {
                                editor.putString("storeCountry", existingStore.getCountry());
                            }

                            if (existingStore.getPhone() != null && !existingStore.getPhone().isEmpty()) {
                                editor.putString("storePhone", existingStore.getPhone());
                            } else {
                                editor.putString("storePhone", "");
                            }

                            // apply() queues an asynchronous write and commit() then writes the
                            // same edits synchronously on this background thread.
                            editor.apply();
                            editor.commit();
                        }
                    }

                    // These are recorded for inserted and updated stores alike.
                    lastUpdate = store.getUpdateTime();
                    lastId = store.getId();
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_stores), stores.size(), count++);
                }

                finishUpdate(Boolean.TRUE);
            } catch (Exception ex) {
                Log.e("ProcessStoreTask", "Error processing article ", ex);
                // Stores written before the exception stay saved, because each insert or update is
                // a separate DAO call.
                finishUpdate(Boolean.FALSE);
            }
        }
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }
}
