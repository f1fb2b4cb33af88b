/*
 * Replaces the local salesman device table with the list the server returns for this device's
 * mobile id. start() queues a GET that accepts gzip. processSalesmanDeviceJson() parses the body
 * and, if the list is not empty, runs a SalesmanDeviceTask on a new single-thread executor; the
 * task clears the table, inserts each device that has a mobile id, then signals completion.
 * Failures end the step with a closing broadcast instead of calling the listener, except for one
 * 400 case that is treated as success.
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
import com.rallalin.ireappro.model.SalesmanDevice;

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

public class SalesmanDeviceSyncProcessor extends BaseSyncProcessor {

    private final AppDatabase dataManager;
    private SyncCallback listener;

    public SalesmanDeviceSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        dataManager = AppDatabase.getInstance(context);
    }

    /**
     * Does the database work off the thread that delivered the response. finishSync() runs on that
     * worker thread, so the listener's onComplete() is called from there too.
     */
    public class SalesmanDeviceTask implements Runnable {
        private final List<SalesmanDevice> devices;

        private final Context context;
        private final AppDatabase dataManager;

        public SalesmanDeviceTask(Context context, AppDatabase dataManager, List<SalesmanDevice> devices) {
            this.context = context;
            this.dataManager = dataManager;
            this.devices = devices;
        }

        private void finishSync(Boolean success) {
            // Reached when the delete or an insert threw. Since the table was cleared first, it
            // may now hold only part of the list or nothing at all.
            if (!success) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n" +
                        "(" + getContext().getString(R.string.text_sync_progress_salesman_device) + ").", 1, 1);
                return;
            }
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_salesman_device), devices.size(), 0);

                int workIndex = 1;

                // Clearing before inserting makes this a full replace: rows the server no longer
                // returns disappear. An empty server list never starts this task, so in that case
                // the old rows are kept.
                dataManager.salesmanDeviceDao.deleteAll();

                for (SalesmanDevice newDevice : devices) {
                    // Devices without a mobile id are skipped but still counted, so progress
                    // reaches devices.size() either way.
                    if (newDevice.getMobileId() != null) {
                        dataManager.salesmanDeviceDao.insert(newDevice);
                    }
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_salesman_device), devices.size(), workIndex);
                    workIndex++;
                }

                finishSync(true);
            } catch(Exception e) {
                Log.e("ProcSalesmanDeviceTask", "Error processing article ", e);
                finishSync(false);
            }
        }
    }

    private void processSalesmanDeviceJson(String json) {
        Gson gson = getApplication().getGson();
        Type listType = new SalesmanDeviceListType(SalesmanDeviceSyncProcessor.this).getType();
        List<SalesmanDevice> salesmanDevices;
        try {
            salesmanDevices = gson.fromJson(json, listType);
        } catch (Exception exception) {
            Log.e("SyncSalesmanDevicePr", "parse error", exception);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n" +
                    "(" + getContext().getString(R.string.text_sync_progress_salesman_device) + ").", 1, 1);
            return;
        }

        // An empty or null list finishes the step without touching the table.
        if (salesmanDevices == null || salesmanDevices.isEmpty()) {
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
            return;
        }

        SalesmanDeviceSyncProcessor.SalesmanDeviceTask task = new SalesmanDeviceSyncProcessor.SalesmanDeviceTask(getContext(), dataManager, salesmanDevices);

        // A fresh executor for each response; shutdown() lets the single task run and then frees
        // the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        executor.shutdown();
    }

    private void handleSalesmanDeviceError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            // A 400 whose exception message contains this phrase counts as a normal end of the
            // step, so the chain continues. Any other 400 reports a bad request and stops.
            if (errorInfo.getExceptionMessage().contains("salesman device with mobileid")) {
                if (listener != null) {
                    listener.onComplete();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n" +
                        "(" + getContext().getString(R.string.text_sync_progress_salesman_device) + ").", 1, 1);
            }
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n" +
                    "(" + getContext().getString(R.string.text_sync_progress_salesman_device) + ").", 1, 1);
        }
    }

    @Override
    public void start() {
        // Shows 0 of 1 until the response arrives and the task broadcasts the real device count.
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_device), 1, 0);

        String url = Uri.parse(ApiUrls.SALESMAN_DEVICE_URL).buildUpon()
                .appendQueryParameter("mobileid",  SalesFilter.getInstance().getReference())
                .build().toString();

        GzipStringRequest gzip = new GzipStringRequest(Request.Method.GET,
                url,
                this::processSalesmanDeviceJson,
                this::handleSalesmanDeviceError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Encoding", "gzip");
                return params;
            }
        };

        RequestManager.getInstance().addToQueue(gzip);
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
