/*
 * Uploads each unsynced inventory balance to the server one at a time, marking it synced when its
 * upload succeeds. start() loads the list and resets index, and uploadNext() posts the balance at
 * index. Each response or error handler advances index and calls uploadNext() again, so one
 * request is in flight at a time and the chain ends when index reaches the list size. Balances
 * that fail to serialize or get an HTTP error code are skipped and stay unsynced, while a code of
 * 0 stops the run.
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
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.InvBalance;

import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class InvBalanceSyncProcessor extends BaseSyncProcessor {

    private final AppDatabase database;
    /**
     * Snapshot loaded by start(); index points at the next balance to send.
     */
    private List<InvBalance> balances;
    private SyncCallback callback;
    private int index = 0;

    public InvBalanceSyncProcessor(Context context, iReapApplication app) {
        super(context, app);
        database = AppDatabase.getInstance(context);
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_calrolia), 1, 0);

        //get inventory balances from db
        try{
            // Any exception while loading the list or queuing the first upload closes with the
            // inventory sync error.
            balances = database.invBalDao.findUnsynced();
            index = 0;

            // A null or empty list skips the count update, and uploadNext() then finishes at once.
            if(balances!=null && !balances.isEmpty()){
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_calrolia), balances.size(), 0);
            }

            uploadNext();
        }catch (Exception e){
            Log.e("SyncInvBalanceProcessor", "error failed when retrieving balance from db", e);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_sync_calrolia), 1, 0);
        }
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    private void uploadNext(){

        Gson gson = getApplication().getGson();

        // This is also the exit for the chain: once index passes the last balance, the callback or
        // completion broadcast fires.
        if(balances==null || index >= balances.size()){
            if(callback!=null){
                callback.onComplete();
            }else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }else{

            InvBalance balance = balances.get(index);
            String json = gson.toJson(balance);
            String url =
                    Uri.parse(ApiUrls.INV_BALANCE).buildUpon()
                            .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .build().toString();
            // Gson output is re-parsed because JsonObjectRequest takes its body as a JSONObject;
            // if that fails, the balance is logged, left unsynced and skipped.
            JSONObject body = null;
            try {
                body = new JSONObject(json);
            } catch (JSONException e) {
                Log.e("SyncInvBalanceProcessor", "error creating JSONObject from: "+json);
                Log.e("SyncInvBalanceProcessor", "error processing inventory balance for article: "+balance.getArticle().getItemCode());
                index++;
                uploadNext();
                return;
            }
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    body,
                    response -> {
                        onBalanceUploaded(balance, response);
                    },
                    error -> {
                        onBalanceUploadError(balance, error);
                    });

            RequestManager.getInstance().addToQueue(request);
        }
    }

    /**
     * markSynced runs before index moves, so a balance is flagged only after the server answered
     * successfully.
     */
    private void onBalanceUploaded(final InvBalance balance, final JSONObject response){
        database.invBalDao.markSynced(balance);

        index++;

        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_calrolia), balances.size(), index);
        uploadNext();
    }

    /**
     * Code 0 ends the run with index unchanged. A 400 or any other code skips this balance,
     * leaving it unsynced, and continues with the next.
     */
    private void onBalanceUploadError(final InvBalance balance, final VolleyError error){

        ErrorInfo info = toErrorInfo(error);
        if(info.getCode()==0){

            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        }else if(info.getCode()==400){

            index++;

            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_calrolia), balances.size(), index);
            uploadNext();

        }else{

            index++;

            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_calrolia), balances.size(), index);
            uploadNext();
        }
    }
}
