/*
 * Downloads a single Security object from the server and replaces the locally stored one with it.
 * start() queues a GET that accepts gzip, and onLoad parses the body and runs SecurityTask on a
 * one-off worker thread. The task writes the object through securityDao.replaceSecurity and then
 * completes through the listener or a completion broadcast. A null result completes at once, while
 * parse, HTTP and database failures only broadcast a STATUS_CLOSE message.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Security;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;

public class SecuritySyncProcessor extends BaseSyncProcessor {

    private final AppDatabase dataManager;
    private SyncCallback listener = null;

    public SecuritySyncProcessor(Context context, iReapApplication app) {
        super(context, app);
        dataManager = AppDatabase.getInstance(context);
    }

    private void onLoad(String response) {

        Gson g = getApplication().getGson();
        Security security = null;

        // A parse failure ends the step with a server-error message, and the listener is not
        // called.
        try {
            security = g.fromJson(response, Security.class);
        } catch (Exception ex) {
            Log.e("SyncSecurityProcessor", "parse error", ex);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_security) + ").", 1, 1);
            return;
        }

        // Gson returns null for an empty body; in that case nothing is stored and the step
        // completes.
        if (security!=null){
            SecurityTask task = new SecurityTask(getContext(), dataManager, security);
            // A one-off executor runs the database write off the calling thread; shutdown() lets
            // the task finish and then lets the thread end.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            executor.execute(task);

            // This will make the executor accept no new tasks
            // and finish all existing tasks in the queue
            executor.shutdown();
        }else{

            if(listener!=null){
                listener.onComplete();
            }else{
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    private void onError(VolleyError error) {

        ErrorInfo info =  toErrorInfo(error);

        // Code 0 is reported as a network error, 400 as a bad request, and anything else as a
        // server error.
        if(info.getCode()==0){
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        }else if(info.getCode()==HttpURLConnection.HTTP_BAD_REQUEST){
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n("+ getContext().getString(R.string.text_sync_progress_security) +").", 1, 1);
        }else{
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_security) +").", 1, 1);
        }

    }

    @Override
    public void start() {

        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_security), 1, 0);

        // Unlike the other sync steps, no query parameters are added.
        String url = Uri.parse(ApiUrls.SECURITY_URL).buildUpon()
                .build().toString();

        new StringBuilder().append("url: ").append(url);

        // Sends only an Accept-Encoding: gzip header, replacing any headers the base request would
        // supply.
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url, this::onLoad, this::onError){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }
        };

        RequestManager.getInstance().addToQueue(request);

    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    public class SecurityTask implements Runnable {

        private final AppDatabase dataManager;
        private final Context context;
        private final Security security;

        public SecurityTask(Context context, AppDatabase dataManager,
                            Security security) {
            this.context = context;
            this.dataManager = dataManager;
            this.security = security;
        }

        /**
         * On success it completes through the listener or a completion broadcast; on failure it
         * only broadcasts msg_looping.
         */
        private void onFinished(Boolean success) {

            if(success){

                if(listener!=null){
                    listener.onComplete();
                }else{
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            }else{

                //handle error
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_article) +").", 1, 1);
            }

        }

        @Override
        public void run() {

            try{

                // Progress goes from 0 of 1 before the write to 1 of 1 after it, since there is a
                // single object.
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_security),  1, 0);
                // The whole update is one DAO call. Any exception it throws reaches the catch
                // below and reports failure.
                dataManager.securityDao.replaceSecurity(security);
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_security),  1, 1);

                onFinished(true);

            }catch (Exception eex){

                Log.e("UpdateSecurityTask", "Error processing article ", eex);

                onFinished(false);
            }

        }
    }

}
