/*
 * Shared base for the sync steps: it keeps the Context and application object, turns a Volley
 * failure into an ErrorInfo and broadcasts progress to in-process receivers. Subclasses call
 * toErrorInfo from their error callbacks and branch on its code. Code 0 means no HTTP response
 * arrived, 1 means the body could not be read as ErrorInfo JSON, and any other value comes from
 * the parsed body. Progress and closing messages all go through sendStatusBroadcast.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.SalesFilter;
import app.ui.ApiUrls;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class BaseSyncProcessor implements SyncCallback {

    private final iReapApplication application;
    private final Context context;

    public BaseSyncProcessor(Context context, iReapApplication application){
        this.context = context;
        this.application = application;
    }

    /**
     * Returns a non-null ErrorInfo in every branch, so callers can read getCode directly; when the
     * body parses it also sends a remote log line.
     */
    protected ErrorInfo toErrorInfo(VolleyError error) {
        ErrorInfo errorInfo = null;
        Gson gson = application.getGson();
        if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            Log.e(getClass().getName(), "status code: " + statusCode);
            String errJson = new String(error.networkResponse.data);
            Log.e(getClass().getName(), "errJson: " + errJson);
            try {
                errorInfo = gson.fromJson(errJson, ErrorInfo.class);
                // Gson yields null for an empty body; throwing here sends that case into the same
                // fallback as malformed JSON.
                if (errorInfo == null) {
                    throw new IllegalStateException("empty error body");
                }
                // The log call has its own catch, so a logging failure cannot discard an error
                // that was already parsed.
                try {
                    ApiUrls.sendLog(getContext(), SalesFilter.getInstance().getReference(), "ERROR", errorInfo.getExceptionMessage() + ", "+ApiUrls.getDeviceInfo());
                } catch (Exception e) {
                    Log.e(getClass().getName(), "error sending log info: " + e.getMessage(), e);
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "error parsing json string: " + errJson);
                errorInfo = new ErrorInfo();
                // Code 1 is neither 0 nor 400, so callers report this case as a server error.
                errorInfo.setCode(1);
                errorInfo.setUrl("");
                if (error.getMessage() != null) {
                    errorInfo.setExceptionMessage(error.getMessage());
                    errorInfo.setInternalMessage(error.getMessage());
                } else {
                    errorInfo.setExceptionMessage("error parsing message");
                    errorInfo.setInternalMessage("error parsing message");
                }
                try {
                    String htmlEncodeText = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    String strMessage = "";
                    // Takes the text between a bold Message label and the following Description
                    // paragraph of an HTML error page. DOTALL lets the match span lines, and the
                    // loop keeps the last match, or an empty string if there is none. For a body
                    // containing "<b>Message</b> Not found</p><p><b>Description</b>" the logged
                    // text is "Not found".
                    Pattern pattern = Pattern.compile("<b>Message</b> (.*?)</p><p><b>Description</b>", Pattern.DOTALL);
                    Matcher matcher = pattern.matcher(htmlEncodeText);
                    while (matcher.find()) {
                        strMessage = matcher.group(1);
                    }
                    ApiUrls.sendLog(getContext(), SalesFilter.getInstance().getReference(), "ERROR", strMessage + ", "+ApiUrls.getDeviceInfo());
                } catch (Exception e2) {
                    Log.e(getClass().getName(), "error sending log info: " + e2.getMessage(), e2);
                }
            }
        } else {
            errorInfo = new ErrorInfo();
            errorInfo.setCode(0);
            errorInfo.setUrl("");
            errorInfo.setExceptionMessage("network error");
            errorInfo.setInternalMessage("network error");
        }
        return errorInfo;
    }

    public void sendStatusBroadcast(String status, String message, int max, int progress) {
        Intent intent = new Intent("com.rallalin.ireappro.SYNC_BROADCAST");
        intent.putExtra("KEY_STATUS", status);
        intent.putExtra("KEY_MESSAGE", message);
        intent.putExtra("KEY_MAX", max);
        intent.putExtra("KEY_PROGRESS", progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public iReapApplication getApplication() {
        return application;
    }

    public Context getContext() {
        return context;
    }
}
