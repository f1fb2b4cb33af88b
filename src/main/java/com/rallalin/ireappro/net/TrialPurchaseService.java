/*
 * Runs as a started service that sends a stored in-app purchase, found by the purchaseCode extra,
 * to the purchase endpoint as a JSON POST through the shared Volley queue. The reply is handled by
 * TrialResponseListener, which stores the outcome, sets the current purchase on the application,
 * broadcasts a trial update and then stops the service; a request error or a missing code stops it
 * straight away.
 */
package com.rallalin.ireappro.net;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.InAppPurchase;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TrialPurchaseService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        iReapApplication application = (iReapApplication) getApplication();
        AppDatabase database = AppDatabase.getInstance(this);

        // 1. find purchase from database
        // 2. post purchase to server
        //
        //    a. on success, update local with response from server then service stop
        //    b. on failure, service stop

        Bundle extras = intent.getExtras();

        // Without the purchaseCode extra there is nothing to send, so the service stops at once.
        if(extras != null && extras.containsKey("purchaseCode")) {
            String code = extras.getString("purchaseCode");

            InAppPurchase purchase = database.srDao.findByCode(code);
            if(purchase != null) {
                // The purchase is serialized with the application's Gson and reparsed as a
                // JSONObject, since JsonObjectRequest takes its body in that form.
                String str = application.getGson().toJson(purchase);
                // The mobileid query parameter carries the SalesFilter reference alongside the
                // purchase body.
                String url = Uri.parse(ApiUrls.purchaseUrl).buildUpon()
                        .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                        .build().toString();

                JSONObject jsonRequest;
                try {
                    jsonRequest = new JSONObject(str);
                } catch(JSONException e) {
                    Log.e("TrialIntentService", "error creating JSONObject from: " + str);
                    return START_NOT_STICKY;
                }

                JsonObjectRequest request =
                        new JsonObjectRequest(Request.Method.POST, url, jsonRequest,
                            new TrialResponseListener(purchase, application, database),
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    stopSelf();
                                }
                            });
                RequestManager.getInstance().addToQueue(request);
            }
        } else {
            stopSelf();
        }

        // START_NOT_STICKY means that if the process is killed while the request is pending, the
        // system does not restart the service with this intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Returns null, so clients cannot bind to this service.
        return null;
    }

    public class TrialResponseListener implements Response.Listener<JSONObject> {

        private InAppPurchase purchase;
        private iReapApplication application;
        private AppDatabase database;

        public TrialResponseListener(InAppPurchase purchase, iReapApplication application,
                                     AppDatabase database) {

            this.purchase = purchase;
            this.application = application;
            this.database = database;
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                InAppPurchase result = application.getGson().fromJson(jsonObject.toString(),
                        InAppPurchase.class);

                // A reply whose orderId is TRIAL only extends the local purchase to the server's
                // activeUntil; any other reply is inserted as a new purchase row after the
                // existing one is updated, and becomes the application's current purchase.
                if("TRIAL".equals(result.getOrderId())) {

                    purchase.setActiveUntil(result.getActiveUntil());
                    database.srDao.update(purchase, true);
                    application.setInAppPurchase(purchase);

                } else {

                    database.srDao.update(purchase, true);
                    database.srDao.insert(result);
                    database.srDao.update(result, true);
                    application.setInAppPurchase(result);
                }

                // Sent after the database and application are updated, so receivers of the
                // TRIALUPDATE action see the new purchase.
                broadcastTrialUpdate();

                stopSelf();

            } catch(Exception e) {
                Log.e("TrialIntentService", "error parsing json result: " +
                        jsonObject.toString());
            }
        }
    }

    public void broadcastTrialUpdate() {
        // LocalBroadcastManager delivers this only to receivers registered in the same app
        // process.
        Intent intent = new Intent("com.rallalin.ireappro.TRIALUPDATE_BROADCAST");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
