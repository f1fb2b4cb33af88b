/*
 * Downloads inventory balances page by page into the local database and resumes from a page
 * counter kept in shared preferences. startSync signs the page request and queues it as a gzip
 * GET. processResponse reads the page fields from the JSON wrapper and hands the rows to an
 * InvBalanceProcessor on a one-off worker thread. The processor stores the rows, advances the
 * counter and saves progress, and while the server reports more pages it calls back into
 * onBatchFinished to request the next page. The request callbacks and that worker thread share the
 * fields pageNumber, totalPages, lastDuration and startTime, and a set listener replaces the final
 * completion broadcast.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.InvBalanceDTO;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class InvBalanceSync extends BaseSyncProcessor {
    private final AppDatabase store;
    private SyncCallback listener;
    /**
     * Copied from the server's last flag on each response; the processor treats its negation as
     * more pages still to fetch.
     */
    private boolean lastPage = false;
    /**
     * Sent as the totalelement parameter: -1 until the first response of this instance, then the
     * server's totalElements.
     */
    private long totalElements = -1;
    /**
     * Zero-based page to request next; it is also the resume point restored from preferences.
     */
    private int pageNumber;
    private int totalPages;
    private long lastDuration;
    /**
     * Wall-clock start of the current page request, which finishBatch uses to time the page.
     */
    private long startTime = 0;

    public InvBalanceSync(Context c, iReapApplication app) {
        super(c, app);
        this.store = AppDatabase.getInstance(c);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Restoring the saved counter makes a new instance continue after the last page that was
        // stored; with no saved value it starts at page 0, which clears the table first.
        pageNumber = sharedPref.getInt("lastCounterInvBal", 0);
        totalPages = sharedPref.getInt("lastTotalPageInvBal", 0);
        lastDuration = sharedPref.getLong("lastDurationInvInvBal", 0);

    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    @Override
    public void startSync() {

        startTime = System.currentTimeMillis();
        // A saved page total means an earlier run timed its pages, so the estimate and the real
        // page position are shown; otherwise a 0 of 1 placeholder is shown.
        if (totalPages != 0) {
            String msg = buildEstimatedTime();
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_calrolia) + "\n" + msg, totalPages, pageNumber);
        } else {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_calrolia), 1, 0 );
        }


        Uri baseUri = Uri.parse(ApiUrls.invBalanceUrl);

        Uri.Builder builder = baseUri.buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("page", String.valueOf(this.pageNumber))
                .appendQueryParameter("maxresult", String.valueOf(5000))
                .appendQueryParameter("totalelement", String.valueOf(this.totalElements));

        // the request url is signed and the signature sent as the xcode parameter
        String toBeSigned = builder.build().toString();
        String xCodeValue = ApiUrls.computeXCode(toBeSigned);

        // Same parameters in the same order as the signed URL, with xcode appended last, so the
        // signed string equals the final URL without its xcode parameter.
        Uri.Builder builder2 = baseUri.buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("page", String.valueOf(this.pageNumber))
                .appendQueryParameter("maxresult", String.valueOf(5000))
                .appendQueryParameter("totalelement", String.valueOf(this.totalElements))
                .appendQueryParameter("xcode", xCodeValue);

        String url = builder2.build().toString();

        GzipStringRequest req = new GzipStringRequest(
                Request.Method.GET,
                url,
                InvBalanceSync.this::processResponse,
                InvBalanceSync.this::handleError){
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> stringStringMap = new HashMap<>();
                stringStringMap.put("Accept-Encoding", "gzip");
                return stringStringMap;
            }
        };

        // The response arrives asynchronously, and processResponse or handleError continues the
        // chain.
        RequestManager.getInstance().addToQueue(req);

    }

    private void processResponse(String response) {
        Gson gson = getApplication().getGson();
        Type listType = new app.sync.InvBalanceListType(this).getType();
        List<InvBalanceDTO> balances = null;

        // A null response leaves balances null and falls through to the completion branch below.
        if (response != null) {
            try {
                JSONObject obj = new JSONObject(response);
                JSONArray jProducts = obj.getJSONArray("content");
                balances = gson.fromJson(jProducts.toString(), listType);
                this.totalPages = obj.getInt("totalPages");
                this.lastPage = obj.getBoolean("last");
                this.totalElements = obj.getLong("totalElements");
            } catch (Exception e) {
                Log.e("SyncDwnInvBalProcessor", "parse error", e);
                // The page is named one-based, so page index 3 shows #4; pageNumber is not changed
                // here, so a later attempt requests the same page.
                String msg = getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_calrolia) + " #" + (pageNumber + 1) + ").";
                sendStatusBroadcast("STATUS_CLOSE", msg, 1, 1 );
                return;
            }
        }

        // An empty content array ends the sync; a set listener takes over from the close
        // broadcast, so only one of the two runs.
        if (balances == null || balances.isEmpty()) {
            if (this.listener != null) {
                this.listener.onComplete();
                return;
            }
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1 );
            return;
        }
        InvBalanceProcessor invBalanceProcessor = new InvBalanceProcessor(getContext(), store, balances, finished -> {
            InvBalanceSync.this.onBatchFinished(finished);
        });
        // Storing runs off the callback thread on a fresh single-thread executor; shutdown lets
        // the queued task finish and then ends the thread, so the next page request is issued from
        // that worker thread.
        ExecutorService mainTaskExecutor = Executors.newSingleThreadExecutor();
        mainTaskExecutor.execute(invBalanceProcessor);
        mainTaskExecutor.shutdown();
    }

    /**
     * Called with true when a stored page leaves more to fetch; finishBatch has already advanced
     * pageNumber, so startSync requests the following page.
     */
    private void onBatchFinished(boolean success) {
        if (success) {
            startSync();
        } else {
            String msg = getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_download_calrolia) + ").";
            sendStatusBroadcast("STATUS_CLOSE", msg, 1, 1 );
        }
    }

    private void handleError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        // Code 0 is reported as a network error without a page number; 400 and every other code
        // close with the one-based page number.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", this.getContext().getString(R.string.error_network), 1, 1 );

        } else {
            if (errorInfo.getCode() == 400) {
                String msg = getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_download_calrolia) + " #" + (pageNumber + 1) + ").";
                sendStatusBroadcast("STATUS_CLOSE", msg, 1, 1 );

            } else {
                String msg = getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_calrolia) + " #" + (pageNumber + 1) + ").";
                sendStatusBroadcast("STATUS_CLOSE", msg, 1, 1 );
            }
        }
    }


    private String buildEstimatedTime() {
        StringBuilder message = new StringBuilder();
        // The estimate is the last page's duration in seconds times the pages left. Example:
        // totalPages 10, pageNumber 4 and lastDuration 25 give 6 pages and 150 s, so hours 0,
        // minute 2 and second 30, and the text ends 00:02:30.
        long pageLeft = (totalPages - pageNumber);
        long estTime = lastDuration * pageLeft;
        long hours = estTime / 3600;
        long minute = ((estTime % 3600) / 60);
        long second = ((estTime >= 60) ? estTime % 60 : estTime);

        message.append("estimated remaining time: ");
        // Each part is zero-padded to two digits; hours of 100 or more print in full.
        if (hours > 0) {
            if (hours < 10) {
                message.append("0");
            }
            message.append(hours);
            message.append(":");
        } else {
            message.append("00:");
        }
        if (minute > 0) {
            if (minute < 10) {
                message.append("0");
            }
            message.append(minute);
            message.append(":");
        } else {
            message.append("00:");
        }
        if (second > 0) {
            if (second < 10) {
                message.append("0");
            }
            message.append(second);
        } else {
            message.append("00");
        }

        return message.toString();
    }

    public interface InvBalanceCallback {
        void onFinished(boolean success);
    }

    /**
     * Stores one downloaded page on a worker thread and reports through finishBatch; it reads and
     * writes the outer page fields directly.
     */
    public class InvBalanceProcessor implements Runnable {
        private final Context context;

        private final AppDatabase store;

        private final List<InvBalanceDTO> balances;

        private final InvBalanceCallback callback;

        private boolean hasMore = false;

        public InvBalanceProcessor(Context context, AppDatabase store, List<InvBalanceDTO> balances, InvBalanceCallback callback) {
            this.context = context;
            this.store = store;
            this.callback = callback;
            this.balances = balances;
        }

        private void finishBatch(Boolean success) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();

            // The resume counter advances and is written only after a stored page, so a failed
            // page is requested again. After the last page it stays past the end until
            // SyncDownloadInvTransProcessor.clearSyncPrefs removes it. The page total and duration
            // are written after every page.
            if (success) {
                pageNumber += 1;
                editor.putInt("lastCounterInvBal", pageNumber);
            }

            editor.putInt("lastTotalPageInvBal", totalPages);

            // The duration covers the request, download and storage of this page, in whole seconds
            // since startSync.
            lastDuration = (System.currentTimeMillis() - startTime) / 1000;

            // Results that round down to zero are raised to 1, so later estimates stay above zero
            // while pages remain.
            if (lastDuration == 0) {
                lastDuration = 1;
            }

            editor.putLong("lastDurationInvInvBal", lastDuration);

            // apply writes asynchronously; the in-memory fields already hold the new values for
            // the next request.
            editor.apply();

            // On success with more pages the callback triggers the next request; on the last page
            // the listener or a completion broadcast ends the sync.
            if (success) {
                if (hasMore) {
                    callback.onFinished(true);
                } else {
                    if (listener != null) {
                        listener.onComplete();
                    } else {
                        sendStatusBroadcast("STATUS_CLOSE", this.context.getString(R.string.text_sync_complete), 1, 1 );
                    }
                }
            } else {
                String msg = this.context.getString(R.string.msg_looping) + " \n(" + this.context.getString(R.string.text_sync_progress_download_calrolia) + ").";
                sendStatusBroadcast("STATUS_CLOSE", msg, 1, 1 );
            }
        }

        @Override
        public void run() {
            try {
                // Taken from the flag of the page this processor was given, since processResponse
                // set lastPage just before starting it.
                hasMore = !lastPage;
                // the first page replaces all stored balances
                if (InvBalanceSync.this.pageNumber == 0) {
                    this.store.invBalDao.deleteAll();
                }
                this.store.invBalDao.insertAll(balances);
                finishBatch(Boolean.TRUE);
            } catch (Exception e) {
                Log.e("ProcessInvBalanceTask", "Error processing inventory balance", e);
                finishBatch(Boolean.FALSE);
            }
        }
    }
}
