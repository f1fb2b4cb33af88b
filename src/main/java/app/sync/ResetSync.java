/*
 * Sends one POST, with no body, to the reset URL, carrying the device reference as mobileid. A
 * success calls the callback, or broadcasts completion when none is set; the content of the reply
 * is not read. Any error closes the progress display with a network, bad-request or server message
 * and never reaches the callback.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONObject;

public class ResetSync extends BaseSyncProcessor {

    private SyncCallback callback;

    private void onResetResponse(JSONObject jsonObject) {
        if(this.callback!=null)
            this.callback.onComplete();
        else
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
    }

    private void onResetError(VolleyError volleyError) {
        ErrorInfo errorinfo = toErrorInfo(volleyError);
        if(errorinfo.getCode()==0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if(errorinfo.getCode()==400) {
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_reset) + ").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_reset) + ").", 1, 1);
        }
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_reset), 1, 0);
        String url = Uri.parse(ApiUrls.resetUrl).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();
        // Passing null as the JSON argument makes Volley send the POST without a body.
        JsonObjectRequest myRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> onResetResponse(response),
                error -> onResetError(error)
        );
        RequestManager.getInstance().addToQueue(myRequest);
    }

    public ResetSync(Context context, iReapApplication app) {
        super(context, app);
    }

    /**
     * Set before start() so that success is forwarded to the callback instead of broadcast.
     */
    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

}
