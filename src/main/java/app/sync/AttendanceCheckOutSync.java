/*
 * Uploads check-out pictures for attendance records in batches of up to 20, sending one multipart
 * POST at a time. startSync loads a batch and resets the cursor, and uploadNext sends the record
 * at index. Each response handler advances index and calls uploadNext again, so the requests form
 * a strict chain rather than running in parallel. When a batch is used up, uploadNext bumps page
 * and calls startSync for the next one. The chain ends on an empty batch, when the retry counter
 * reaches five, or on a network error, and completion goes to the listener if one is set,
 * otherwise to a close broadcast.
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
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceCheckOutSync extends BaseSyncProcessor {

    /**
     * Batch number, used only in progress text, where it is shown one-based.
     */
    private int page = 0;
    /**
     * Number of counted batches; reaching 5 stops the sync.
     */
    private int pageRetries = 0;
    /**
     * Starts true so a full first batch is not counted. It is cleared at each batch start and set
     * again by any successful upload.
     */
    private boolean pageUploaded = true;
    private List<Attendance> attendances;
    /**
     * Position in attendances of the record being uploaded; it moves on after a success and after
     * every non-network failure.
     */
    private int index;

    private final AppDatabase repository;
    private SyncCallback listener;
    private final Context context;

    public AttendanceCheckOutSync(Context context, iReapApplication app) {
        super(context, app);
        this.repository = AppDatabase.getInstance(context);
        this.context = context;
    }

    /**
     * If the body is not JSON, the record is skipped without being marked synced and the chain
     * continues with the next upload.
     */
    private void onPictureUploaded(Gson gson, Attendance attendance, NetworkResponse response) {

        // Decodes the response bytes with the platform's default charset.
        String resultResponse = new String(response.data);
        try {

            JSONObject result = new JSONObject(resultResponse);
            result.toString();
            Attendance dto = gson.fromJson(result.toString(), Attendance.class);
            // Copies the local id onto the server's copy so the update writes to the existing
            // local row.
            dto.setId( attendance.getId());

            repository.specialPriceWhsDao.update(dto, "Out");
            // Records that this batch uploaded at least one picture, which keeps a following full
            // batch out of the retry count.
            pageUploaded = true;

            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_out_pict) + " #" + (page + 1), attendances.size(), index);
            uploadNext();
        }catch (JSONException e) {
            Log.e("SyncAttendanceOutProcss", "error parsing attendance check out picture", e);
            index++;
            uploadNext();
        }
    }

    private void onPictureUploadError(Attendance attendance, VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);

        try {
            ApiUrls.sendLog(context, SalesFilter.getInstance().getReference(), "ERROR", "callback response problem "+ errorInfo.getExceptionMessage()+", version "+Build.VERSION.RELEASE+", "+ ApiUrls.getDeviceInfo());
        }catch (Exception e){
            Log.e("SyncAttendanceOutProcss","error sending log", e);
        }

        // Code 0 means no response. The chain stops here without calling uploadNext or the
        // listener, so the rest of the batch is left for a later sync.
        if(errorInfo.getCode() == 0){
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        }else if(errorInfo.getCode() == 400){
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_out_pict) + " #" + (page + 1), attendances.size(), index);
            uploadNext();
        }else{
            index++;
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_out_pict) + " #" + (page + 1), attendances.size(), index);
            uploadNext();
        }
    }

    private void uploadNext() {
        Gson gson = getApplication().getGson();

        // A null list or an index past the end closes the batch; startSync then fetches a fresh
        // batch and sets index back to 0.
        if(this.attendances != null && index < attendances.size()){
            //prepare
            Attendance work = attendances.get(index);

            String attendanceObj = gson.toJson(work);
            // The record's picture path is added as one path segment (encoded by Uri.Builder)
            // under the picture endpoint, with the device reference as mobileid.
            String url = Uri.parse(ApiUrls.ATTENDANCE_PICTURE_URL).buildUpon()
                    .appendPath(work.getCheckOutPictUrl())
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build()
                    .toString();

            Log.e("SyncAttendanceOutProcss", "picture add url: "+url);

            //perform
            MultipartUploadRequest multipartRequest = new MultipartUploadRequest(Request.Method.POST, url, response -> onPictureUploaded(gson, work, response), error -> onPictureUploadError(work, error))
            {
                // Supplies a single "file" part whose name comes from getFileName and whose bytes
                // come from readImageBytes, both given the stored check-out picture path, sent as
                // image/jpeg.
                @Override
                protected Map<String, MultipartUploadRequest.FilePart> getFileParts() {
                    Map<String, MultipartUploadRequest.FilePart> params = new HashMap<>();
                    String nameofFile = getApplication().getFileName(work.getFileNamePictCheckOut());
                    params.put("file", new FilePart(nameofFile,
                            getApplication().readImageBytes(work.getFileNamePictCheckOut()),
                            "image/jpeg"));
                    return params;
                }

            };

            RequestManager.getInstance().addToQueue(multipartRequest);
        } else {
            page++;
            startSync();
        }
    }

    @Override
    public void startSync() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_out_pict) + " #" + (page + 1), 1, 0);
        this.attendances = repository.specialPriceWhsDao.getPending(20, "Out");
        this.index = 0;
        // a short, non-empty batch, or a full one after a batch with nothing uploaded, counts towards the retry limit
        if(this.attendances != null && (attendances.size() < 20 || !pageUploaded) && (! this.attendances.isEmpty()) ){
            this.pageRetries++;
        }
        // Cleared after the count so that the next batch is judged only by this batch's uploads.
        pageUploaded = false;
        // After five counted batches the sync ends even if records remain. Full batches of 20 count
        // only after a batch with nothing uploaded, and the counter is never reset within an instance.
        if (this.attendances != null && ! this.attendances.isEmpty() && pageRetries < 5) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_attendance_out_pict) + " #" + (page + 1), attendances.size(), 0);
            uploadNext();
        } else {
            if(listener != null){
                listener.onSyncFinished();
            }else{
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

}
