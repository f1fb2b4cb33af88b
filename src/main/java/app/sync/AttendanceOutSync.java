/*
 * Uploads locally stored attendance check-out records to the server in pages of up to 20, and
 * marks each one the server accepts as synced. start() loads a page and hands it to uploadNext(),
 * which posts one record at a time. Each Volley callback advances index and calls uploadNext()
 * again, so only one request is in flight at a time. When a page is used up, uploadNext() bumps
 * page and calls start() to query again. The run ends through the callback or a closing broadcast,
 * or with a network-error broadcast when a post fails with code 0.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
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

public class AttendanceOutSync extends BaseSyncProcessor {

    /**
     * Current page read from the database. It is replaced on every start() and read by the
     * callbacks for progress totals.
     */
    private List<Attendance> attendances;
    private final AppDatabase db;
    private final Context context;
    private SyncCallback callback;
    /**
     * Used only in progress text as page+1. The query takes no offset, so each start() simply
     * reads whatever is still unsynced.
     */
    private int page = 0;
    /**
     * Counts pages holding fewer than 20 records, and full pages fetched after a page in which
     * nothing synced. It is never reset, so it keeps its value across start() calls on the same
     * instance.
     */
    private int shortPageCount = 0;
    /**
     * Set false at the beginning of each page and true by any successful post, so the next start()
     * can tell whether the previous page synced anything.
     */
    private boolean pageSynced = true;

    /**
     * Position in attendances of the record being sent. It also serves as the done count in
     * progress broadcasts.
     */
    private int index;

    public AttendanceOutSync(Context context, iReapApplication app) {
        super(context, app);
        this.db = AppDatabase.getInstance(context);
        this.context = context;
    }

    private void onPostResponse(Gson gson, Attendance request, JSONObject response) {
        Log.e("SyncAttendanceOutProcss", response.toString());
        Attendance responseRequestNumber = gson.fromJson(response.toString(), Attendance.class);
        // The server's reply is parsed as an Attendance and then given the local record's id, so
        // updateSynced is passed the local id rather than the one in the reply.
        responseRequestNumber.setId(request.getId());

        db.specialPriceWhsDao.updateSynced(responseRequestNumber, "Out");
        pageSynced = true;
        index++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_out) + " #" + (page+1), this.attendances.size(), index);
        uploadNext();
    }

    private void onPostError(Attendance request, VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        try {
            ApiUrls.sendLog(context, SalesFilter.getInstance().getReference(), "ERROR", "callback response problem " + errorInfo.getExceptionMessage() + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
        } catch (Exception ex) {
            Log.e("SyncAttendanceOutProcss", "error sending log", ex);
        }
        // Code 0 stops the whole run, with no further uploads and no callback. Any other code
        // skips this record, which stays unsynced.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_out) + " #" + (page+1), this.attendances.size(), index);
            uploadNext();
        } else {
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_out) + " #" + (page+1), this.attendances.size(), index);
            uploadNext();
        }
    }

    private void uploadNext() {

        Gson gson = getApplication().getGson();
        if(this.attendances!=null && index < this.attendances.size()) {
            Attendance request = this.attendances.get(index);
            String json = gson.toJson(request);

            String url = Uri.parse(ApiUrls.attendanceOutUrl).buildUpon()
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build().toString();
            Log.e("SyncAttendanceOutProcss", "add url: " + url);

            JSONObject jsonRequest = null;
            try {
                jsonRequest = new JSONObject(json);
            } catch (JSONException e) {
                Log.e("SyncAttendanceOutProcss", "error creating JSONObject from: " + json);
                Log.e("SyncAttendanceOutProcss", "error processing attendance : "+request.getUser().getFullName());
                // A record that cannot be turned into a JSONObject is skipped, and uploadNext() is
                // called directly on the same stack.
                index++;
                try {
                    ApiUrls.sendLog(context, SalesFilter.getInstance().getReference(), "ERROR", "json parsing problem " + e.getMessage() + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
                } catch (Exception ex) {
                    Log.e("SyncAttendanceOutProcss", "error sending log", ex);
                }
                uploadNext();
                return;
            }

            JsonObjectRequest myRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest,
                    response -> onPostResponse(gson, request, response),
                    error -> onPostError(request, error)
            );
            RequestManager.getInstance().addToQueue(myRequest);
        } else {
            // page done, fetch the next batch
            page++;
            // Records that failed are still unsynced, so the new query can return them again.
            start();
        }
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_out) + " #" + (page+1), 1, 0);

        this.attendances = this.db.specialPriceWhsDao.findUnsynced(20, "Out");
        this.index = 0;
        // For example, pages of 20, 20 and 7 records count one short page. A full page counts too
        // when nothing synced in the page before it. After five counted pages the sync completes
        // even if unsynced records remain.
        if(attendances!=null && (attendances.size()<20 || !pageSynced) && !attendances.isEmpty())
            shortPageCount++;
        // A page in which every post fails leaves this false. For example, a full page of 20 that
        // always fails is not counted on its first load but is counted on each reload, so the run
        // completes on the sixth load, when the count reaches 5.
        pageSynced = false;
        // Completion here goes to the callback if one is set. Otherwise the progress display is
        // closed with the completion text.
        if (attendances == null || attendances.isEmpty() == true || shortPageCount>=5) {
            if (this.callback != null)
                this.callback.onComplete();
            else
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
        } else {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_out) + " #" + (page+1), this.attendances.size(), 0);
            uploadNext();
        }

    }

    /**
     * Set before start(). When it is set, completion is forwarded to it instead of broadcast. A
     * network error ends the run without reaching it.
     */
    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

}
