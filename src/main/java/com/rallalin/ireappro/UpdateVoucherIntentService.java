/*
 * Builds a Voucher from three intent extras and sends it as JSON in a PUT to the voucher endpoint
 * for one mobile id. The URL carries an xcode computed by ApiUrls from the URL that holds only
 * mobileid. The request goes to the shared Volley queue; success is ignored and errors are only
 * logged.
 */
package com.rallalin.ireappro;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.model.Voucher;

import java.util.Date;

import app.ui.ApiUrls;
import app.ui.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateVoucherIntentService extends IntentService {

    public UpdateVoucherIntentService(){
        super("UpdateVoucherIntentService");
    }


    //update a voucher for a specific mobileId
    @Override
    protected void onHandleIntent(Intent intent) {

        // String literals are interned, so any code locking on the same literal shares this lock.
        synchronized ("UpdateVoucherIntentService") {

            Bundle extra = intent.getExtras();
            if(extra!=null){
                // All three keys must be present; if any is missing, no request is made.
                if(extra.containsKey("KeyMobileId") &&
                        extra.containsKey("KeyVoucherCode") &&
                        extra.containsKey("KeyActiveUntil")){
                    String mobileId = extra.getString("KeyMobileId");

                    String voucherCode = extra.getString("KeyVoucherCode");
                    // KeyActiveUntil holds a millisecond count, which becomes the voucher's Date.
                    long activeUntil = extra.getLong("KeyActiveUntil");

                    Voucher voucher = new Voucher();
                    voucher.setCode(voucherCode);
                    voucher.setActiveUntil(new Date(activeUntil));

                    iReapApplication app = (iReapApplication) getApplication();
                    Gson gson = app.getGson();

                    String json = gson.toJson(voucher);

                    String baseURL = ApiUrls.VOUCHER_URL;

                    String url = Uri.parse(baseURL).buildUpon()
                            .appendQueryParameter("mobileid",mobileId).build().toString();

                    // The code is computed over the URL before xcode is added. The final URL is
                    // then rebuilt from baseURL with mobileid first and xcode second.
                    String xcode = ApiUrls.computeXCode(url);

                    String finalURL = Uri.parse(baseURL).buildUpon()
                            .appendQueryParameter("mobileid",mobileId)
                            .appendQueryParameter("xcode",xcode)
                            .build().toString();

                    JSONObject obj = null;
                    try {
                        // If parsing fails, obj stays null and the PUT is still queued.
                        obj = new JSONObject(json);
                    } catch (JSONException e) {
                        Log.e("UpdateVoucherIntentService", "error creating JSONObject from: "+json);
                    }

                    JsonObjectRequest request = new JsonObjectRequest(
                            Request.Method.PUT, finalURL, obj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("UpdateVoucherIntentService", "update voucher result ERR");
                            }
                        }
                    );

                    RequestManager.getInstance().addToQueue(request);
                }

            }

        }
    }
}
