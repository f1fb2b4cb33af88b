/*
 * Downloads the full token list and replaces every locally stored token with it. start() queues a
 * gzip GET, and parseTokens turns the body into a list. A non-empty list is written by
 * TokenSaveTask on a single-use background thread, which clears the table first and then inserts
 * each token. A null or empty list ends the sync without touching the table. Completion goes to
 * the callback when set and otherwise to a broadcast, while parse, HTTP and save failures each
 * close with an error message.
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
import com.rallalin.ireappro.model.Token;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

public class TokenSyncProcessor extends BaseSyncProcessor {

    private final AppDatabase database;
    /**
     * When non-null, receives onComplete() in place of the sync-complete broadcast.
     */
    private SyncCallback callback;

    public TokenSyncProcessor(Context context, iReapApplication app) {
        super(context, app);
        database = AppDatabase.getInstance(context);
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_token), 1, 0);

        String url =
                Uri.parse(ApiUrls.TOKENS).buildUpon()
                        .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                        .build().toString();

        GzipStringRequest request = new GzipStringRequest(
                Request.Method.GET, url,
                response -> {
                    parseTokens(response);
                },
                //error listener
                this::handleError){
            @Override
            public Map<String, String> getHeaders()  {
                // Only Accept-Encoding is sent; unlike the article request there is no MobileIdx
                // header, so the mobile reference travels in the query alone.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }};

        RequestManager.getInstance().addToQueue(request);
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * A parse failure closes with a server error. A null or empty list finishes without deleting
     * anything, so the stored tokens stay.
     */
    private void parseTokens(String json){

        Gson gson = getApplication().getGson();
        Type listType = new TokenListType(this).getType();

        List<Token> tokens;
        try{
            tokens = gson.fromJson(json, listType);
        }catch (Exception e){
            Log.e("SyncToken","parse error",e);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)+" \n("+getContext().getString(R.string.text_sync_progress_token)+").", 1 , 1);
            return;
        }

        if(tokens==null || tokens.isEmpty()){
            if(callback!=null){
                callback.onComplete();
            }else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }else{
            // shutdown() right after execute() still lets the queued task run, then lets the
            // thread end.
            ExecutorService threadPool = Executors.newSingleThreadExecutor();
            TokenSaveTask task = new TokenSaveTask(getContext(), database, tokens);
            threadPool.execute(task);
            threadPool.shutdown();
        }
    }

    /**
     * Code 0 is shown as a network error, 400 as a bad request and anything else as a server
     * error, each tagged with the token step.
     */
    private void handleError(VolleyError error){

        ErrorInfo info = toErrorInfo(error);
        if(info.getCode()==0){

            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        }else if(info.getCode()==400){

            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest)+" \n("+getContext().getString(R.string.text_sync_progress_token)+").", 1 , 1);
        }else{

            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)+" \n("+getContext().getString(R.string.text_sync_progress_token)+").", 1 , 1);
        }
    }

    /**
     * Replaces the token table with the downloaded list, broadcasting the list size and a 1-based
     * count after each insert.
     */
    public class TokenSaveTask implements Runnable{

        private final Context context;
        private final AppDatabase database;
        private final List<Token> tokens;

        public TokenSaveTask(final Context context, final AppDatabase database, final List<Token> tokens){
            this.context = context;
            this.database = database;
            this.tokens = tokens;
        }

        @Override
        public void run() {
            try {

                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_token), tokens.size(), 0);

                // The table is cleared before the loop, so after a successful run the stored set
                // is the downloaded list, and tokens the server no longer returns are gone.
                database.tokenDao.deleteAllTokens();

                int workIndex = 1;

                for(Token token : tokens){

                    database.tokenDao.insertToken(token);

                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_token), tokens.size(), workIndex);

                    workIndex++;
                }

                onSaveFinished(true);
            }catch(Exception e){
                Log.e("ProcessTokenTask", "Error processing article ", e);
                onSaveFinished(false);
            }
        }

        /**
         * true finishes the sync; false, reached only through an exception in run(), closes with
         * the msg_looping text for the token step.
         */
        private void onSaveFinished(Boolean finished){
            if(finished){

                if(callback!=null){
                    callback.onComplete();
                }else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            }else{
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping)+" \n("+getContext().getString(R.string.text_sync_progress_token)+").", 1, 1);
            }
        }
    }

}
