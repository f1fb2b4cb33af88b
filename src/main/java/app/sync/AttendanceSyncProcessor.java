/*
 * Uploads locally stored attendance records tagged "In" to the server in pages of up to 20,
 * sending one POST at a time. start() loads a page, and uploadNext() sends the record at index.
 * Each Volley response handler advances index and calls uploadNext() again, so the requests form a
 * chain rather than running in parallel. When a page is used up, pageIndex grows and start() loads
 * the next page. This repeats until no records come back or retryPages reaches its limit. Progress
 * is reported through status broadcasts, and the end through the listener when one is set.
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
import com.rallalin.ireappro.model.Attendance;
import com.rallalin.ireappro.model.ErrorInfo;

import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceSyncProcessor extends BaseSyncProcessor {
    private final AppDatabase db;
    private final Context context1;
    /**
     * The current page as returned by findUnsynced; it is replaced on every call to start().
     */
    private List<Attendance> attendances;
    private SyncCallback listener;
    /**
     * Position of the next record to send within attendances. It is reset to 0 for each page and
     * advanced after a success, a skipped error or a failed JSON conversion.
     */
    private int index;
    /**
     * Zero-based count of pages handled so far and never reset. It is shown as pageIndex + 1, so
     * the first page reads "#1".
     */
    private int pageIndex = 0;
    /**
     * Counts pages that look like repeats. start() stops uploading once it reaches 5, and nothing
     * resets it for this instance.
     */
    private int retryPages = 0;
    /**
     * Set when a record of the current page is stored as synced.
     */
    private boolean pageSynced = true;

    /**
     * Constructs a new instance of the AttendanceSyncProcessor
     *
     * @param context     Android context
     * @param application Application instance
     */
    public AttendanceSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        db = AppDatabase.getInstance(context);
        context1 = context;
    }

    /**
     * Gson parses the server reply into an Attendance. The local id is copied onto that result, so
     * updateSynced receives the stored record's id together with the fields the server returned,
     * such as getIdServer.
     */
    private void onUploadSuccess(final Gson gson, Attendance attendance, JSONObject response) {
        String json = response.toString();
        Log.e("SyncAttendanceInProcess", response.toString());

        Attendance result = gson.fromJson(json, Attendance.class);
        result.setId(attendance.getId());
        Log.e("SyncAttendanceInProcess", String.valueOf(result.getIdServer()));

        db.specialPriceWhsDao.updateSynced(result, "In");
        // This marks the page as having at least one success, so the next full page does not count
        // towards retryPages.
        pageSynced = true;
        index++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_in)
                + " #" + (pageIndex + 1), attendances.size(), index);
        uploadNext();

    }

    /**
     * Code 0 (no response) closes the progress and ends the chain with index unchanged. Neither
     * the next record nor the next page is tried, and the listener is not called. Any other code,
     * 400 included, leaves the record as it was locally and goes on with the next one.
     */
    private void onUploadError(Attendance attendance, VolleyError volleyError) {
        ErrorInfo errorInfo = toErrorInfo(volleyError);

        // Reporting the failure is best effort: any exception from sendLog is only logged, so the
        // branching below still runs.
        try {
            ApiUrls.sendLog(context1, SalesFilter.getInstance().getReference(), "ERROR",
                    "callback response problem " + errorInfo.getExceptionMessage() + ", version " + android.os.Build.VERSION.RELEASE
                            + ", " + ApiUrls.getDeviceInfo());
        } catch (Exception exc){Log.e("SyncAttendanceInProcess", "error send log", exc);}

        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_in)
                    + " #" + (pageIndex + 1), attendances.size(), index);
            uploadNext();
        } else {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_in)
                    + " #" + (pageIndex + 1), attendances.size(), index);
            uploadNext();
        }
    }

    /**
     * Sends the record at index. When the page is done, or attendances is null, it moves on to the
     * next page by calling start() again.
     */
    private void uploadNext() {
        Gson gson = getApplication().getGson();
        if (attendances != null && index < attendances.size()) {
            final Attendance _attendance = attendances.get(index);
            String json = gson.toJson(_attendance);

            // Every record is posted to the same endpoint, with the device reference passed as the
            // mobileid query parameter.
            String url = Uri.parse(ApiUrls.ATTENDANCE_URL)
                    .buildUpon().appendQueryParameter("mobileid", SalesFilter.getInstance().getReference()).build().toString();
            Log.e("SyncAttendanceInProcess", "add url: " + url);

            JSONObject requestData;
            try {
                requestData = new JSONObject(json);
            } catch (JSONException ex) {
                requestData = null;
                Log.e("SyncAttendanceInProcess", "error creating JSONObject from: " + json);
                Log.e("SyncAttendanceInProcess", "error processing attendance : " + _attendance.getUser().getFullName());
                // A record that cannot be turned into a JSONObject is skipped at once with no
                // request sent, so its local row is not updated.
                index++;

                try {
                    ApiUrls.sendLog(context1, SalesFilter.getInstance().getReference(), "ERROR",
                            "json parsing problem " + ex.getMessage() + ", version " + android.os.Build.VERSION.RELEASE
                            + ", " + ApiUrls.getDeviceInfo());
                } catch (Exception exc){Log.e("SyncAttendanceInProcess", "error sending log", exc);}

                uploadNext();
                return;
            }

            // The handlers run when Volley delivers the result, and each one continues the chain.
            // As a result, at most one upload of this processor is waiting at any time.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestData,
                    response -> onUploadSuccess(gson, _attendance, response),
                    volleyError -> onUploadError(_attendance, volleyError));

            RequestManager.getInstance().addToQueue(request);
        } else {
            // pageIndex advances only here, once per finished page, before start() fetches again
            // from the database.
            pageIndex++;
            start();
        }
    }

    /**
     * Loads up to 20 records tagged "In", then either begins uploading them or finishes. It is
     * called once to begin and again after each page. The first broadcast shows 0 of 1 because the
     * page size is not yet known.
     */
    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_in)
                + " #" + (pageIndex + 1), 1, 0);

        attendances = db.specialPriceWhsDao.findUnsynced(20, "In");
        index = 0;

        // a partial page, or a full page after a page with nothing synced, counts towards the limit of five such pages
        if (attendances != null && !attendances.isEmpty() && (attendances.size() < 20 || !pageSynced)) {
            // Example: a first page of 20 with pageSynced still true leaves retryPages at 0, and a
            // following page of 7 raises it to 1.
            retryPages++;
        }
        // Cleared before uploading. onUploadSuccess sets it back to true, so once the page ends it
        // tells whether any of its records was stored.
        pageSynced = false;

        // The increment happens before this test. As a result, the fifth partial page is fetched
        // but not uploaded, so at most four such pages are sent per instance.
        if (attendances != null && !attendances.isEmpty() && retryPages < 5) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_in)
                    + " #" + (pageIndex + 1), attendances.size(), 0);
            uploadNext();
        } else {
            // With a listener set, the caller decides what follows; without one, the progress is
            // closed as complete.
            if (listener != null) {
                listener.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    /**
     * Must be set before start() for completion to reach the caller. The code-0 error path never
     * calls it.
     */
    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
