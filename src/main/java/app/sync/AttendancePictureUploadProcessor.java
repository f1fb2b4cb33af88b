/*
 * Uploads the check-in pictures of attendance records that are still pending, in pages of up to 20
 * read from the local database. start() loads a page and resets index, and uploadNextPicture()
 * posts the picture at index as a multipart request. The success and error handlers both advance
 * index and call uploadNextPicture() again, so only one upload is in flight at a time. When a page
 * runs out, pageNumber rises and start() reads the next page. The run ends through the callback,
 * or a close broadcast when none is set, once a page comes back empty or five counted pages have
 * been seen; a network error closes the status and stops the chain.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Attendance;
import com.rallalin.ireappro.model.ErrorInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.rest.MultipartUploadRequest;
import app.ui.SalesFilter;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendancePictureUploadProcessor extends BaseSyncProcessor {

    private final AppDatabase repository;
    private int index;
    /**
     * Only used for the page number shown in status texts, which adds one, so the first page reads
     * "#1".
     */
    private int pageNumber = 0;
    private int emptyPageCount = 0;
    /**
     * Each start() sets this to false and each parsed upload response sets it back to true, so at
     * the next start() it tells whether the previous page uploaded anything.
     */
    private boolean pageUploaded = true;
    private SyncCallback callback;
    private List<Attendance> attendances;
    private final Context context;

    public AttendancePictureUploadProcessor(Context context, iReapApplication application) {
        super(context, application);
        this.repository = AppDatabase.getInstance(context);
        this.context = context;
    }

    /**
     * The server's attendance is stored under the local id. A response that is not JSON is
     * logged and skipped. No status is sent for it and the next picture is requested.
     */
    private void onPictureUploaded(Gson gson, Attendance attendance, NetworkResponse response) {
        // The response body bytes are decoded with the platform default charset before being
        // parsed as JSON.
        String resultString = new String(response.data);
        try {
            JSONObject json = new JSONObject(resultString);
            String addAttendanceResult = json.toString();
            Attendance editedAttendance = gson.fromJson(json.toString(), Attendance.class);
            editedAttendance.setId(attendance.getId());
            repository.specialPriceWhsDao.update(editedAttendance, "In");
            pageUploaded = true;
            // index is advanced before the broadcast, so progress counts finished records: after
            // the first picture of a 20-record page it shows 1 of 20.
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_in_pict) + " #" + (pageNumber + 1), attendances.size(), index);
            uploadNextPicture();
        } catch (JSONException ex) {
            Log.e("SyncAttendanceInProcess", "error parsing response", ex);
            // pageUploaded is left unchanged here, so a page whose responses all fail to parse
            // still counts toward the five-page limit at the next start().
            index++;
            uploadNextPicture();
        }

    }

    /**
     * Sends a log entry to the server before deciding what to do, and a failure of that report is
     * only logged locally. A code of 0 closes the status with a network error and requests nothing
     * more, so neither the callback nor start() runs. Any other code, 400 included, skips the
     * record and requests the next one.
     */
    private void onPictureUploadError(Attendance attendance, VolleyError error) {
        new StringBuilder()
                .append("error posting attendance ")
                .append(attendance.getUser().getFullName());
        ErrorInfo msg = toErrorInfo(error);
        try {
            ApiUrls.sendLog(context,
                    SalesFilter.getInstance().getReference(),
                    "ERROR",
                    "callback response problem " + msg.getExceptionMessage() + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
        } catch (Exception ex) {
            Log.e("SyncAttendanceInProcess", "error send log", ex);
        }
        if (msg.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else {
            if (msg.getCode() == 400) {
                index++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_in_pict) + " #" + (pageNumber + 1), attendances.size(), index);
                uploadNextPicture();
            } else {
                index++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_in_pict) + " #" + (pageNumber + 1), attendances.size(), index);
                uploadNextPicture();
            }
        }
    }

    private void uploadNextPicture() {
        Gson gson = getApplication().getGson();
        // A null list or an index past the end means the current page is done.
        if (attendances != null && index < attendances.size()) {
            new StringBuilder()
                    .append("uploading attendande check in picture workindex: ")
                    .append(index);
            Attendance attendance = attendances.get(index);
            String json = gson.toJson(attendance);
            new StringBuilder()
                    .append("attendance json: ")
                    .append(json);
            // The record's check-in picture URL becomes a path segment, and the device reference
            // is sent as mobileid.
            String url = Uri.parse(ApiUrls.URL_ATTENDANCE_PICTURE)
                    .buildUpon()
                    .appendPath(attendance.getCheckInPictUrl())
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build()
                    .toString();
            Log.e("SyncAttendanceInProcess", "picture add url: " + url);

            MultipartUploadRequest multipartRequest = new MultipartUploadRequest(Request.Method.POST,
                    url,
                    (response) -> onPictureUploaded(gson, attendance, response),
                    error -> onPictureUploadError(attendance, error)) {
                @Override
                protected Map<String, FilePart> getFileParts() {
                    Map<String, MultipartUploadRequest.FilePart> fileUpload = new HashMap<>();
                    fileUpload.put("file",
                            new MultipartUploadRequest.FilePart(
                                    getApplication().getFileName(attendance.getFileNamePictCheckIn()),
                                    getApplication().readImageBytes(attendance.getFileNamePictCheckIn()),
                                    "image/jpeg"));
                    return fileUpload;
                }
            };
            RequestManager.getInstance().addToQueue(multipartRequest);
        } else {
            // Moving to the next page goes back through start(), which reads pending records again
            // and applies the empty-page and five-page checks.
            pageNumber++;
            start();
        }
    }

    @Override
    public void start() {
        // The first broadcast uses a one-step bar at 0 because the page size is not known yet.
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_in_pict) + " #" + (pageNumber + 1), 1, 0);
        // Reads at most 20 pending records of kind "In".
        attendances = repository.specialPriceWhsDao.getPending(20, "In");
        index = 0;
        // a page smaller than the batch size, or any page after one where nothing was uploaded,
        // is counted; after five of them the upload stops
        if (attendances != null && !attendances.isEmpty() && (attendances.size() < 20 || !pageUploaded)) {
            emptyPageCount++;
        }
        pageUploaded = false;
        // The run stops on an empty page or once five counted pages have been seen. emptyPageCount
        // is never reset, so counted pages count across every start() of this instance.
        if (attendances == null || attendances.isEmpty() || emptyPageCount >= 5) {
            if (callback != null) {
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        } else {
            // The bar maximum is the page size, which matches the index-based progress sent after
            // each record.
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_in_pict) + " #" + (pageNumber + 1), attendances.size(), 0);
            uploadNextPicture();
        }
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }
}
