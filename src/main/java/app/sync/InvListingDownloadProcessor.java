/*
 * Pulls the inventory listing from the server and writes the quantities into the local article
 * table. start() builds a signed GET for page counter with up to 1000 rows, and handleResponse()
 * parses the rows and the page metadata. A new single-thread executor then runs
 * ProcessInvListingTask to save the rows outside the response listener. The task persists counter,
 * totalPages and the page's duration, then calls start() again through onPageProcessed while pages
 * remain, or finishes through the callback or a close broadcast. The stored duration and
 * totalPages feed the remaining-time estimate shown in the progress status.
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
import com.rallalin.ireappro.model.InvListingDTO;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.SalesFilter;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;

import org.json.JSONObject;

/**
 * Downloads the inventory listing one page at a time. Each saved page advances counter, and
 * counter is persisted, so a new instance resumes from the page after the last one saved.
 */
public class InvListingDownloadProcessor extends BaseSyncProcessor {

    /**
     * Told after a page is saved whether another page follows; handleResponse passes
     * onPageProcessed as the listener.
     */
    public interface LoopingListener {
        void onResult(boolean hasMorePages);
    }

    private final AppDatabase repository;
    /**
     * Zero-based page number sent as "page"; it is restored from preferences and rises only after
     * a page is saved.
     */
    private int counter;
    private SyncCallback callback;
    /**
     * 0 means no page count is known yet, in which case start() shows progress without a time
     * estimate.
     */
    private int totalPages;
    /**
     * Copied from the "last" field of the latest response and read by the save task to decide
     * whether to request another page.
     */
    private boolean lastPage = false;
    /**
     * Stays -1 until a response supplies totalElements; the latest value is sent back as
     * totalelement on each request.
     */
    private long totalElements = -1;

    private long startTime = 0;
    /**
     * Seconds the most recent page took from request to save, persisted and used as the per-page
     * cost in the estimate.
     */
    private long duration;

    public InvListingDownloadProcessor(Context context, iReapApplication application) {
        super(context, application);
        repository = AppDatabase.getInstance(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        counter = prefs.getInt("lastCounterInvListing", 0);
        totalPages = prefs.getInt("lastTotalPageInvListing", 0);
        duration = prefs.getLong("lastDurationInvListing", 0L);
    }

    /**
     * Multiplies the per-page duration by the pages still to fetch and formats the result as
     * HH:MM:SS. Example: duration 3, totalPages 50 and counter 10 give 120 seconds, so hour 0,
     * minute 2 and seconds 0, and the text ends in "00:02:00".
     */
    private String formatRemainingTime() {
        long remainingPage = totalPages - counter;
        long totalSecond = duration * remainingPage;
        long hour = totalSecond / 60 / 60;
        long minute = (totalSecond % (60 * 60)) / 60;
        // Hours and minutes are taken from the full total first, so the seconds are reduced to the
        // remainder only afterwards.
        if (totalSecond >= 60)
            totalSecond = totalSecond % 60;
        StringBuilder s = new StringBuilder();
        s.append("estimated remaining time: ");
        if (hour > 0) {
            if (hour < 10) {
                s.append("0");
            }
            s.append(hour);
            s.append(":");
        } else {
            s.append("00").append(":");
        }
        if (minute > 0) {
            if (minute < 10) {
                s.append("0");
            }
            s.append(minute);
            s.append(":");
        } else {
            s.append("00").append(":");
        }
        if (totalSecond > 0) {
            if (totalSecond < 10) {
                s.append("0");
            }
            s.append(totalSecond);
        } else {
            s.append("00");
        }
        return s.toString();
    }

    /**
     * The save task calls this only with true, so in practice it requests the next page; false
     * would close the status with the looping message.
     */
    private void onPageProcessed(boolean moreData) {
        if (moreData) {
            start();
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_download_invlisting) + ").", 1, 1);
        }
    }

    private void handleResponse(String json) {
        Gson gson = getApplication().getGson();
        // A type token for List<InvListingDTO>, needed because Gson cannot recover the element
        // type of a generic list from a class literal.
        Type type = new InvListingTypeToken(InvListingDownloadProcessor.this).getType();
        List<InvListingDTO> listings = null;
        // A null body skips parsing, leaves listings null and ends the run as complete below.
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // content, totalPages, last and totalElements must all be present. If any is
                // missing or of the wrong type, the run closes with a server error naming page
                // counter + 1, and counter is unchanged.
                listings = gson.fromJson(jsonObject.getJSONArray("content").toString(), type);
                totalPages = jsonObject.getInt("totalPages");
                lastPage = jsonObject.getBoolean("last");
                totalElements = jsonObject.getLong("totalElements");
            } catch (Exception e) {
                Log.e("SyncDwnInvListProcessor", "parse error", e);
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_invlisting) + " #" + (counter + 1) + ").", 1, 1);
                return;
            }
        }
        // An empty content array ends the run as complete, even when the response did not mark it
        // as the last page.
        if (listings != null && !listings.isEmpty()) {
            ProcessInvListingTask task = new ProcessInvListingTask(getContext(), repository, listings, this::onPageProcessed);
            // Each page gets its own single-thread executor; shutdown() after execute() lets the
            // queued task run to the end and then lets the thread stop.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
            executor.shutdown();
        } else {
            if (callback != null) {
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    private void handleError(VolleyError error) {
        Log.e("SyncDwnInvListProcessor", "volley error received");
        ErrorInfo errorInfo = toErrorInfo(error);
        Log.e("SyncDwnInvListProcessor", "Error code: " + errorInfo.getCode());
        // Every error branch closes the status and stops the loop; since counter has not moved,
        // the next run asks for the same page.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else {
            if (errorInfo.getCode() == 400) {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_download_invlisting) + " #" + (counter + 1) + ").", 1, 1);
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_invlisting) + " #" + (counter + 1) + ").", 1, 1);
            }
        }
    }

    @Override
    public void start() {
        // Taken before the request is queued, so the stored duration covers both the download and
        // the save.
        startTime = System.currentTimeMillis();
        if (totalPages == 0) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_invlisting), 1, 0);
        } else {
            String timeElapsed = formatRemainingTime();
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_invlisting) + "\n" + timeElapsed, totalPages, counter);
        }
        final String rawUrl = ApiUrls.URL_INV_LISTING_DOWNLOAD;
        String id = SalesFilter.getInstance().getReference();
        Uri uri = Uri.parse(rawUrl)
                .buildUpon()
                .appendQueryParameter("mobileid", id)
                .appendQueryParameter("page", String.valueOf(counter))
                .appendQueryParameter("maxresult", String.valueOf(1000))
                .appendQueryParameter("totalelement", String.valueOf(totalElements))
                .build();
        // the xcode parameter is derived from the full request URL without it
        String xcode = ApiUrls.computeXCode(uri.toString());
        // The signed URL is rebuilt with the same parameters in the same order, with xcode
        // appended last.
        uri = Uri.parse(rawUrl)
                .buildUpon()
                .appendQueryParameter("mobileid", id)
                .appendQueryParameter("page", String.valueOf(counter))
                .appendQueryParameter("maxresult", String.valueOf(1000))
                .appendQueryParameter("totalelement", String.valueOf(totalElements))
                .appendQueryParameter("xcode", xcode)
                .build();
        String requestMeUrl = uri.toString();
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET,
                requestMeUrl,
                this::handleResponse,
                this::handleError) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }
        };

        RequestManager.getInstance().addToQueue(request);
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }


    /**
     * An inner class, so it reads and writes the outer processor's counter, totalPages, duration,
     * startTime and lastPage, and reaches its completion callback.
     */
    public class ProcessInvListingTask implements Runnable {
        private final Context context;
        private final AppDatabase repository;
        private final LoopingListener callback;
        private final List<InvListingDTO> listings;
        private boolean hasMorePages = false;

        public ProcessInvListingTask(Context context, AppDatabase repository, List<InvListingDTO> listings, LoopingListener callback) {
            this.context = context;
            this.repository = repository;
            this.callback = callback;
            this.listings = listings;
        }

        /**
         * Runs after both success and failure. counter moves on only when the page was saved, so
         * a later run asks for a failed page again.
         */
        private void onListingSaved(Boolean result) {
            if (result)
                counter++;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("lastCounterInvListing", counter);
            prefsEdit.putInt("lastTotalPageInvListing", totalPages);
            // Whole seconds since start(). A page that takes under a second rounds to 0 and is
            // stored as 1, so the estimate never multiplies by zero after a save.
            duration = (System.currentTimeMillis() - startTime) / 1000L;
            if (duration == 0)
                duration = 1;
            prefsEdit.putLong("lastDurationInvListing", duration);
            // apply() writes the preferences asynchronously, while the in-memory fields are
            // already updated for the next start().
            prefsEdit.apply();
            if (result) {
                // This runs on the executor thread, so start() for the next page, the completion
                // callback and the broadcasts are all issued from that thread.
                if (hasMorePages) {
                    callback.onResult(true);
                } else {
                    if (InvListingDownloadProcessor.this.callback != null) {
                        InvListingDownloadProcessor.this.callback.onComplete();
                    } else {
                        sendStatusBroadcast("STATUS_CLOSE", context.getString(R.string.text_sync_complete), 1, 1);
                    }
                }
            } else {
                sendStatusBroadcast("STATUS_CLOSE", context.getString(R.string.msg_looping) + " \n(" + context.getString(R.string.text_sync_progress_download_invlisting) + ").", 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                // Read before the save, so the decision comes from the response that supplied
                // these listings.
                hasMorePages = !lastPage;
                // Any exception during the write is caught and reported as a failed page, which
                // closes the status with the looping message.
                repository.articleDao.updateQuantities(listings);
                onListingSaved(Boolean.TRUE);
            } catch (Exception ex) {
                Log.e("ProcessInvListingTask", "Error processing inventory listing", ex);
                onListingSaved(Boolean.FALSE);
            }
        }
    }

}
