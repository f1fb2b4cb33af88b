/*
 * Started service that uploads unsynced inventory transactions to the server one at a time.
 * onStartCommand loads the unsynced list and starts uploadNext, which posts the current item with
 * Volley. A success marks the item synced and moves on, while an HTTP error skips it and moves on.
 * A failure with no response, or the end of the list, stops the service. The list, the index and
 * the uploading flag are shared between the loader and the request callbacks.
 */
package com.rallalin.ireappro.sync;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.InvTrans;

import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleInvTransService extends Service {

    private LocalBinder binder = new LocalBinder();
    private iReapApplication app;
    private AppDatabase locator;
    /**
     * True while an upload is queued, so a new start command does not reload the list in the
     * middle of a batch.
     */
    private boolean uploading;
    private List<InvTrans> pendingTransactions = null;
    /**
     * Position in pendingTransactions of the item being uploaded next.
     */
    private int uploadIndex = 0;

    /**
     * Rereads the unsynced rows and restarts at index 0, unless a batch is already running.
     */
    private void loadPendingTransactions() {
        if (uploading)
            return;
        pendingTransactions = locator.invTransDao.findUnsynced();
        uploadIndex = 0;
        if (pendingTransactions != null)
            new StringBuilder().append("list size: ").append(pendingTransactions.size());
        uploadNext();
    }

    private void uploadNext() {
        final Gson gson = app.getGson();

        // Ends the chain when there is no list or the index has passed the last item; a list of 3
        // stops once the index reaches 3.
        if (pendingTransactions != null && uploadIndex < pendingTransactions.size()) {
            new StringBuilder().append("uploading workindex: ").append(uploadIndex);
            final InvTrans invTrans = pendingTransactions.get(uploadIndex);
            final String invTransJson = gson.toJson(invTrans);
            // The target is INV_TRANS_URL with the SalesFilter reference added as the mobileid
            // query parameter.
            Uri.Builder builder = Uri.parse(ApiUrls.INV_TRANS_URL).buildUpon();
            builder.appendQueryParameter("mobileid",
                    SalesFilter.getInstance().getReference());
            String url = builder.build().toString();
            new StringBuilder().append("add url: ").append(url);
            JSONObject jsonObj = null;
            // Gson's string is parsed again because JsonObjectRequest takes a JSONObject. If
            // parsing fails, the item is skipped without being marked, so it stays unsynced for a
            // later run.
            try {
                jsonObj = new JSONObject(invTransJson);
            }
            catch (JSONException je) {
                Log.e("SingleInvTransService", "error creating JSONObject from: " + invTransJson);
                Log.e("SingleInvTransService", "error processing invtrans no: " + invTrans.getDocNum());
                uploadIndex++;
                uploadNext();
                return;
            }
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    url,
                    jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            String x = response.toString();
                            // Marked before advancing, so the next load of unsynced rows does not
                            // pick this item up again.
                            locator.invTransDao.markSynced(invTrans);
                            uploadIndex++;
                            uploadNext();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    new StringBuilder().append("error posting invtrans ").append(invTrans.getDocNum());
                    int statusCode = 0;

                    // Volley leaves networkResponse null when no HTTP response arrived, so
                    // statusCode stays 0 in that case.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        statusCode = response.statusCode;
                        Log.e("SingleInvTransService", "status code: " + statusCode);
                        Log.e("SingleInvTransService", "errJson: " + new String(error.networkResponse.data));
                    } else {
                        Log.e("SingleInvTransService", "status code: " + statusCode);
                    }

                    // With no response, the whole batch stops and the rest stay unsynced for a
                    // later start. A server status such as 500 only skips this item, which stays
                    // unsynced, and the batch continues.
                    if (statusCode == 0) {
                        uploading = false;
                        stopSelf();
                    }
                    else {
                        uploadIndex++;
                        uploadNext();
                    }
                }
            });

            RequestManager.getInstance().addToQueue(req);
            // Set after the request is queued and cleared only where the chain stops.
            uploading = true;
        }
        else {
            // The list is finished or empty, so the flag is cleared and the service stops itself.
            uploading = false;
            stopSelf();
        }
    }


    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
    }



    @Override
    public void onCreate() {
        super.onCreate();
        app = (iReapApplication)getApplication();
        locator = AppDatabase.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * START_NOT_STICKY means the service is not restarted if killed; items not yet marked remain
     * unsynced and are picked up by the next start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        loadPendingTransactions();
        return START_NOT_STICKY;
    }

}
