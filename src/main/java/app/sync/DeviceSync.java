/*
 * Downloads the device list for the current mobile reference and rebuilds the local device table
 * from it. startSync queues a gzip GET whose response goes to parseDevices, which parses it with
 * Gson and hands a non-empty list to a DeviceUpdater on a one-off background thread. The updater
 * clears the table, inserts the devices, then reports completion through the shared callback
 * field, or a closing broadcast when no callback is set. Fetch and parse failures end the sync
 * with a closing error broadcast instead.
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
import com.rallalin.ireappro.model.Device;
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

public class DeviceSync extends BaseSyncProcessor {

    private SyncCallback callback;

    private final AppDatabase database;

    public DeviceSync(Context context, iReapApplication app) {
        super(context, app);
        database = AppDatabase.getInstance(context);
    }

    /**
     * A parse exception closes the status with a server error. A null or empty list finishes at
     * once without touching the table, so the old devices stay.
     */
    private void parseDevices(String response) {
        Gson gson = getApplication().getGson();

        Type listToken = new DeviceListToken(this).getType();

        List<Device> devices;
        try {
            devices = gson.fromJson(response, listToken);
        } catch (Exception ex) {
            Log.e( "SyncDevice", "parse error", ex);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_devices) + ").", 1, 1);
            return;
        }

        if (devices != null && !devices.isEmpty()) {
            DeviceUpdater articleTask = new DeviceUpdater(getContext(), database, devices);
            // A new single-thread executor is made for each response; calling shutdown right after
            // execute still lets the queued updater run, and then the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(articleTask);
            executor.shutdown();
        } else {
            if (callback != null) {
                callback.onSyncFinished();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    /**
     * Code 0 from toErrorInfo is reported as a network failure, 400 as a bad request and any other
     * code as a server error; every branch closes the status and nothing retries.
     */
    private void onDeviceFetchError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_devices) + ").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_devices) + ").", 1, 1);
        }
    }

    @Override
    public void startSync() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_devices), 1, 0);
        // The mobile reference travels as the mobileid query parameter, encoded by Uri.Builder.
        String deviceUrlWithQuery = Uri.parse(ApiUrls.deviceUrl)
                .buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();

        GzipStringRequest gzipStringRequest = new GzipStringRequest(Request.Method.GET,
                deviceUrlWithQuery,
                response -> parseDevices(response),
                error -> onDeviceFetchError(error)) {
            // The request sends only this Accept-Encoding header, asking the server for a gzip
            // body.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }
        };

        RequestManager.getInstance().addToQueue(gzipStringRequest);
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * Background task that replaces the stored devices with one downloaded list; it reads the
     * outer callback field and broadcasts progress from its own thread.
     */
    public class DeviceUpdater implements Runnable {
        private final Context context;
        private final AppDatabase database;
        private final List<Device> devices;
        public DeviceUpdater(Context context, AppDatabase database, List<Device> devices) {
            this.context = context;
            this.database = database;
            this.devices = devices;
        }
        /**
         * hasMore is passed true after run completes and false after an exception; only the true
         * case reaches the callback, and the false case closes with the looping message.
         */
        private void onFinished(final Boolean hasMore) {
            if (hasMore) {
                if (callback != null) {
                    callback.onSyncFinished();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_devices) + ").", 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                // Progress is reported against the list size, with position 0 before the loop and
                // index after each device; for example, 3 devices give 0, 1, 2, 3.
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_devices), devices.size(), 0);
                 // The table is emptied first, so if a later insert throws, the table holds only
                 // the devices inserted before the failure.
                 database.deviceDao.deleteAll();
                 int index = 1;
                for (Device device : devices) {
                    Log.d("SyncDeviceProc", "updating " + device.getMobileId());
                    // After deleteAll, findById can only hit a device inserted earlier in this
                    // loop, so when two entries share an id only the first is stored.
                    if (database.deviceDao.findById(device.getId()) == null) {
                        database.deviceDao.insert(device);
                    }
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_devices), devices.size(), index);
                    index++;
                }
                onFinished(true);
            } catch (Exception e) {
                Log.e("ProcessArticleTask", "Error processing article ", e);
                onFinished(false);
            }
        }

    }
}
