/*
 * Uploads unsynced salesman visit pictures in batches of up to 20, with one multipart POST at a
 * time. Each upload is started from the callback of the one before it. startSync loads a batch and
 * resets uploadIndex. uploadNextPicture sends the picture at that index, with its JSON as the
 * "data" field and its JPEG bytes as the "pictures" file part. A success marks the row synced and
 * sets batchSynced. A network error ends the whole sync, and other errors skip to the next
 * picture. When a batch runs out, batchIndex grows and startSync loads the next batch. This
 * repeats until none remain or emptyBatchCount reaches 5.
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
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.SalesmanVisitPicture;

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

public class SalesmanVisitPictureSyncProcessor extends BaseSyncProcessor {
    /**
     * Current batch, replaced on each startSync.
     */
    private List<SalesmanVisitPicture> pictures;
    /**
     * Shown to the user as batchIndex + 1 in the progress text.
     */
    private int batchIndex = 0;
    /**
     * Index of the next picture to send, which also equals the number handled so far and is sent
     * as progress.
     */
    private int uploadIndex;
    private SyncCallback listener;
    /**
     * Counts batches that look stuck; it is never reset in this class, so it holds for the
     * object's whole lifetime.
     */
    private int emptyBatchCount = 0;
    /**
     * Starts true so the first batch is not counted even if it is full.
     */
    private boolean batchSynced = true;
    private final AppDatabase database;
    private final Context appContext;

    public SalesmanVisitPictureSyncProcessor(Context context, iReapApplication app) {
        super(context, app);
        this.database = AppDatabase.getInstance(context);
        this.appContext = context;
    }

    /**
     * Marks a picture synced after a successful upload, then advances uploadIndex and starts the
     * next upload.
     */
    private void handlePictureUploaded(Gson gson, SalesmanVisitPicture picture, NetworkResponse pictureResp) {
        String json = new String(pictureResp.data);
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(json);

            jsonObject.toString();

            SalesmanVisitPicture responsePicture = gson.fromJson(jsonObject.toString(), SalesmanVisitPicture.class);
            // The local id is copied onto the parsed response, so markPictureSynced receives the
            // local picture's id.
            responsePicture.setId(picture.getId());
            database.salesmanVisitDao.markPictureSynced(responsePicture);
            batchSynced = true;
            uploadIndex = uploadIndex + 1;

            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_visit_detail)
                            + " #" + (this.batchIndex + 1),
                    pictures.size(), uploadIndex);

            this.uploadNextPicture();
        } catch (JSONException e) {
            Log.e("SyncSalesVisitPictProc", "error parsing response " + e.getMessage(), e);
            uploadIndex = uploadIndex + 1;
            this.uploadNextPicture();
        }
    }

    private void handlePictureUploadError(SalesmanVisitPicture picture, VolleyError error) {
        new StringBuilder().append("error posting salesman visit picture ").append(picture.getId());

        ErrorInfo errorInfo = toErrorInfo(error);
        // A failure to send the log is only logged, so the error handling below still runs.
        try {
            ApiUrls.sendLog(appContext, SalesFilter.getInstance().getReference(), "ERROR",
                    "callback response problem " + errorInfo.getExceptionMessage() + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
        } catch (Exception ex) {
            Log.e("SyncSalesVisitPictProc", "error send log", ex);
        }

        // Code 0 ends the whole sync with the network-error text; no further picture is sent and
        // the listener is not called.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            uploadIndex = uploadIndex + 1;

            sendStatusBroadcast("STATUS_SHOW",
                    getContext().getString(R.string.text_sync_progress_salesman_visit_detail) + " #" + (this.batchIndex + 1),
                    pictures.size(), uploadIndex);
            this.uploadNextPicture();
        } else {
            uploadIndex = uploadIndex + 1;

            sendStatusBroadcast("STATUS_SHOW",
                    getContext().getString(R.string.text_sync_progress_salesman_visit_detail) + " #" + (this.batchIndex + 1),
                    pictures.size(), uploadIndex);

            this.uploadNextPicture();
        }
    }

    private void uploadNextPicture() {
        Gson gson = this.getApplication().getGson();

        // Once uploadIndex reaches the batch size, the else branch moves on to the next batch.
        if (pictures != null && uploadIndex < pictures.size()) {
            final SalesmanVisitPicture picture = pictures.get(uploadIndex);

            new StringBuilder().append("uploading attendande check in picture workindex: ").append(uploadIndex);

            // The JSON is built once here and returned by getParams as the "data" field.
            final String data = gson.toJson(picture);

            String path = Uri.parse(ApiUrls.salesmanVisitPictureUrl).buildUpon()
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build().toString();

            Log.e("SyncSalesVisitPictProc", "picture add url: " + path);

            MultipartUploadRequest multipartRequest = new MultipartUploadRequest(
                    Request.Method.POST,
                    path,
                    (pictureResp) -> handlePictureUploaded(gson, picture, pictureResp),
                    (error) -> handlePictureUploadError(picture, error)) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    params.put("data", data);
                    return params;
                }

                @Override
                protected Map<String, FilePart> getFileParts() {
                    Map<String, FilePart> attachments = new HashMap<>();

                    // The file name and bytes come from the picture's stored path through the
                    // application helpers, sent as image/jpeg.
                    FilePart dataPart = new FilePart(
                            getApplication().getFileName(picture.getFilePathName()),
                            getApplication().readImageBytes(picture.getFilePathName()),
                            "image/jpeg");
                    attachments.put("pictures", dataPart);

                    return attachments;
                }
            };

            RequestManager.getInstance().addToQueue(multipartRequest);
        } else {
            // A finished batch moves on to the next one, and startSync reloads whatever pictures
            // are still unsynced.
            this.batchIndex = this.batchIndex + 1;
            this.startSync();
        }
    }

    @Override
    public void startSync() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_salesman_visit_detail)
                + " #" + (this.batchIndex + 1), 1, 0);
        // Failed pictures stay unsynced, so the same rows can come back in each batch; the
        // emptyBatchCount limit ends that repetition.
        pictures = this.database.salesmanVisitDao.findUnsyncedPictures(20);
        uploadIndex = 0;

        // a partial batch counts toward the stop limit
        if (pictures != null && (pictures.size() < 20 || !batchSynced) && !pictures.isEmpty()) {
            // A full batch counts only when the previous batch synced nothing. The fifth counted
            // batch brings the count to 5 and is not uploaded, because the check below runs after
            // this increment.
            this.emptyBatchCount = this.emptyBatchCount + 1;
        }
        // Cleared before uploading, so the next call counts a full batch only if no upload in this
        // batch succeeded.
        batchSynced = false;

        // Example with 20 pictures that always fail with 400. Batch #1 is full and not counted.
        // Batches #2 to #5 bring the count to 4 and are uploaded. Batch #6 brings it to 5 and
        // finishes.
        if (pictures == null || pictures.isEmpty() || emptyBatchCount >= 5) {
            if (listener != null) {
                listener.onSyncFinished();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        } else {
            sendStatusBroadcast("STATUS_SHOW",
                    getContext().getString(R.string.text_sync_progress_salesman_visit_detail) + " #" + (this.batchIndex + 1),
                    pictures.size(), 0);
            uploadNextPicture();
        }
    }

    /**
     * Must be set before the batches run out for completion to go to the callback.
     */
    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
