/*
 * Asks the server whether multi-price is enabled for this device's mobile id, and stores the
 * answer as the boolean preference "multiPrice" in the default shared preferences. start() queues
 * one GET that accepts gzip. The success handler parses the body into a BooleanWrapper, writes the
 * flag, then signals completion through the listener or a completion broadcast. The error handler
 * only broadcasts a closing message chosen by error code, so the listener is not called on
 * failure.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.BooleanWrapper;
import com.rallalin.ireappro.model.ErrorInfo;

import java.util.HashMap;
import java.util.Map;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

public class MultiPriceSyncProcessor extends BaseSyncProcessor {

    private SyncCallback listener;
    private final iReapApplication application;
    private final Context context;

    public MultiPriceSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        this.application = application;
        this.context = context;
    }

    private void processMultiPriceResponse(String json) {
        BooleanWrapper result = null;
        // Any exception here is swallowed, including one from a body that parses to null. The
        // stored flag keeps its previous value and the step still reports completion.
        try {
            result = application.getGson().fromJson(json, BooleanWrapper.class);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (result.isResult()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("multiPrice", true);
                editor.apply();
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("multiPrice", false);
                editor.apply();
            }
        } catch (Exception e) {
        }

        if (listener != null) {
            listener.onComplete();
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
        }
    }

    private void handleMultiPriceError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);
        // Code 0 gets the network message. 400 gets a bad-request message and every other code a
        // server message, both tagged with this step's name; all three end the sync here.
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n" +
                    "(" + getContext().getString(R.string.text_sync_progress_sp_status) + ").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n" +
                    "(" + getContext().getString(R.string.text_sync_progress_sp_status) + ").", 1, 1);
        }
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_sp_status), 1, 0);

        String url = Uri.parse(ApiUrls.MULTI_PRICE_STATUS_URL).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();

        GzipStringRequest gzip = new GzipStringRequest(Request.Method.GET,
                url,
                this::processMultiPriceResponse,
                this::handleMultiPriceError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Encoding", "gzip");
                return params;
            }
        };

        RequestManager.getInstance().addToQueue(gzip);
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
