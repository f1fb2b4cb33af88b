/*
 * Fetches the loyalty configuration for this device's reference with one GET that asks for gzip.
 * It parses the reply with Gson into a ResponseLoyaltyConfig and, when that holds a config or a
 * history entry, stores them on a single-thread executor through LoyaltyConfigSaver. A successful
 * save, or a reply with nothing to store, ends by calling the callback's onComplete if one is set,
 * otherwise by a completion broadcast. Network, request, parse and save failures end with a
 * STATUS_CLOSE broadcast and leave the callback uncalled.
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
import com.rallalin.ireappro.model.HistoryLoyaltyConfig;
import com.rallalin.ireappro.model.LoyaltyConfig;
import com.rallalin.ireappro.model.ResponseLoyaltyConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

public class LoyaltyConfigSync extends BaseSyncProcessor {

    private final AppDatabase database;
    /**
     * Optional, and read only when the run ends. When it is null, completion is shown by a
     * STATUS_CLOSE broadcast instead.
     */
    private SyncCallback callback;

    public LoyaltyConfigSync(Context context, iReapApplication application) {
        super(context, application);
        database = AppDatabase.getInstance(context);
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void startSync() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_loyalty_config), 1, 0);
        // Request a string response from the provided URL.
        String loyaltyConfigUrlWithParams = Uri.parse(ApiUrls.loyaltyConfigUrl).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();
        // The request is only queued here, so startSync returns at once; onConfigResponse or
        // onConfigError runs later, when Volley delivers the result.
        GzipStringRequest loyaltyConfigRequest = new GzipStringRequest(Request.Method.GET,
                loyaltyConfigUrlWithParams,
                this::onConfigResponse,
                this::onConfigError){
            // Sends Accept-Encoding: gzip as the request's only header.
            @Override
            public Map<String, String> getHeaders() {
                 Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }
        };
        RequestManager.getInstance().addToQueue(loyaltyConfigRequest);
    }

    private void onConfigResponse(String response) {
        ResponseLoyaltyConfig result = null;
        Gson gson = getApplication().getGson();
        // A null response skips parsing and leaves result null, which the last branch treats as
        // done.
        if (response != null) {
            try{
                result = gson.fromJson(response, ResponseLoyaltyConfig.class);
            }catch (Exception ex){
                 // A parse exception closes the display with a server error naming this step, and
                 // the callback is not called.
                 Log.e("SyncLoyaltyConfig", "parse error", ex);
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_loyalty_config) + ").", 1, 1);
                return;
            }
        }
        if (result != null) {
            // With both parts null there is nothing to store, so the run completes at once.
            if(result.getLoyaltyConfig() == null && result.getHistoryLoyaltyConfig() == null) {
                // nothing to save, we are done
                if (callback != null) {
                    callback.onComplete();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            } else {
                LoyaltyConfigSaver configSaver = new LoyaltyConfigSaver(getContext(), database, result);
                // Each reply with data gets its own single-thread executor; shutdown lets the
                // queued saver finish and then lets the thread end. Completion is reported later
                // by LoyaltyConfigSaver, not here.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(configSaver);
                executor.shutdown();
            }
        } else {
            // result is also null when Gson returns null, as it does for an empty body; that
            // counts as done too.
            if (callback != null)
                callback.onComplete();
            else
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
        }
    }

    private void onConfigError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);

        // toErrorInfo turns the Volley error into a code: 0 is shown as a network error, 400 as a
        // bad request and any other code as a server error.
        if (errorInfo.getCode() == 0) {
            // network timeout
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else {
            if (errorInfo.getCode() == 400) {
                // bad request
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_loyalty_config) + ").", 1, 1);
            } else {
                // server error
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_loyalty_config) + ").", 1, 1);
            }
        }
    }

    /**
     * Runs on the executor thread and, as an inner class, uses the outer callback and
     * sendStatusBroadcast; it writes through the database given to its constructor.
     */
    public class LoyaltyConfigSaver implements Runnable {

        private final Context context;
        private final AppDatabase database;
        private final ResponseLoyaltyConfig config;

        public LoyaltyConfigSaver(Context context, AppDatabase database, ResponseLoyaltyConfig config) {
            this.context = context;
            this.database = database;
            this.config = config;
        }

        @Override
        public void run() {
            try{
                LoyaltyConfig loyaltyConfig = config.getLoyaltyConfig();
                HistoryLoyaltyConfig historyLoyaltyConfig = config.getHistoryLoyaltyConfig();

                // onConfigResponse starts the saver only when at least one part is non-null, so
                // loyaltyConfig is set whenever there is no history entry. The version is the
                // history entry's id (id 42 gives version 42), or 0 when no history entry came.
                if(historyLoyaltyConfig == null){
                    loyaltyConfig.setVersion(0L);
                }else if (loyaltyConfig != null) {
                    loyaltyConfig.setVersion(historyLoyaltyConfig.getId());
                }

                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_loyalty_config), 1, 0);

                // An existing config is updated rather than inserted again; a null config leaves
                // the stored one as it was.
                if (loyaltyConfig != null && database.loyaltyConfigDao.hasConfig()) {
                    database.loyaltyConfigDao.updateConfig(loyaltyConfig);
                } else if (loyaltyConfig != null) {
                    database.loyaltyConfigDao.saveConfig(loyaltyConfig);
                }

                if (historyLoyaltyConfig != null){
                    // History entries are only inserted: an id already stored is left unchanged,
                    // so a repeated response adds no duplicate.
                    if(database.historyLoyaltyConfigDao.findById(historyLoyaltyConfig.getId()) == null){
                        database.historyLoyaltyConfigDao.insert(historyLoyaltyConfig);
                    }
                }

                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_loyalty_config), 1, 1);

                onSaveResult(true);

            } catch (Exception ex) {
                // An exception from any step above ends the run with the failure broadcast instead
                // of completion.
                Log.e("ProcLoyaltyConfigTask", "Error processing article ", ex);
                onSaveResult(false);
            }
        }

        /**
         * true completes through the callback or the completion broadcast; false closes the
         * display with the msg_looping text for this step.
         */
        private void onSaveResult(Boolean success) {
            if (success) {
                if (callback != null)
                    callback.onComplete();
                else
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);

            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_loyalty_config) + ").", 1, 1);
            }
        }
    }
}
