/*
 * Started service that uploads unsynced sales to the server one at a time, in the same way as the
 * inventory upload service. onStartCommand loads the unsynced list and uploadNext posts the
 * current sale with Volley. A success marks the sale synced and moves on, while an HTTP error
 * skips it. A failure with no response, or the end of the list, stops the service. The sales list,
 * the index and the uploading flag are shared between the loader and the callbacks.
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
import com.rallalin.ireappro.model.Sales;

import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleSalesService extends Service {

    private LocalBinder binder = new LocalBinder();
    private iReapApplication app;
    private AppDatabase locator;
    /**
     * While a batch is in progress, this makes further start commands return without reloading the
     * list.
     */
    private boolean uploading;
    private List<Sales> pendingSales = null;
    /**
     * Index in pendingSales of the sale to post next.
     */
    private int uploadIndex = 0;

    /**
     * Skipped while uploading; otherwise rereads the unsynced sales and begins again from index 0.
     */
    private void loadPendingSales() {
        if (uploading)
            return;
        pendingSales = locator.salesDao.getUnsyncedSales();
        uploadIndex = 0;
        if (pendingSales != null)
            new StringBuilder().append("list size: ").append(pendingSales.size());
        uploadNext();
    }

    private void uploadNext() {
        final Gson gson = app.getGson();

        // The chain stops once the index reaches the list size or the list is null; with 2 sales
        // it stops at index 2.
        if (pendingSales != null && uploadIndex < pendingSales.size()) {
            new StringBuilder().append("uploading sales workindex: ").append(uploadIndex);
            final Sales sale = pendingSales.get(uploadIndex);
            // Despite its name, this holds the sale's Gson JSON.
            final String invTransJson = gson.toJson(sale);
            // The sale is posted to SALES_URL with the SalesFilter reference as the mobileid query
            // parameter.
            Uri.Builder builder = Uri.parse(ApiUrls.SALES_URL).buildUpon();
            builder.appendQueryParameter("mobileid",
                    SalesFilter.getInstance().getReference());
            String url = builder.build().toString();
            new StringBuilder().append("add url: ").append(url);
            JSONObject jsonObj = null;
            // A sale whose JSON cannot be parsed is skipped without being marked, so it is tried
            // again on a later run.
            try {
                jsonObj = new JSONObject(invTransJson);
            }
            catch (JSONException je) {
                Log.e("SingleSalesService", "error creating JSONObject from: " + invTransJson);
                Log.e("SingleSalesService", "error processing sales no: " + sale.getDocNum());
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
                            // The sale is marked synced before advancing, so a later load skips
                            // it.
                            locator.salesDao.markSynced(sale);
                            uploadIndex++;
                            uploadNext();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    new StringBuilder().append("error posting sales ").append(sale.getDocNum());
                    int statusCode = 0;
                    // A null networkResponse means no HTTP response came back, and statusCode then
                    // stays 0.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        statusCode = response.statusCode;
                        Log.e("SingleSalesService", "status code: " + statusCode);
                        Log.e("SingleSalesService", "errJson: " + new String(error.networkResponse.data));
                    } else {
                        Log.e("SingleSalesService", "status code: " + statusCode);
                    }

                    // No response stops the batch, leaving the remaining sales unsynced; any HTTP
                    // status skips only this sale and goes on.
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
            // Raised once the request is queued; cleared only where the chain ends.
            uploading = true;
        }
        else {
            // Nothing left to post: clear the flag and stop the service.
            uploading = false;
            stopSelf();
        }
    }

    /**
     * Empty binder returned from onBind; it exposes no methods, so binding gives no access to the
     * upload state.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        loadPendingSales();
        // Not restarted if killed; unmarked sales wait for the next start.
        return START_NOT_STICKY;
    }

}
