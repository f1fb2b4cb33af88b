/*
 * Turns three intent extras into a Log record stamped with the handling time. The record is sent
 * as JSON in a POST to the log endpoint through the shared Volley queue. The method returns once
 * the request is queued, and the response and any error are ignored.
 */
package com.rallalin.ireappro;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.model.Log;

import java.util.Date;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitLogIntentService extends IntentService {

    public SubmitLogIntentService(){
        super("LogIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // String literals are interned, so this lock is shared with any other code that locks on
        // the same literal.
        synchronized ("LogIntentService") {

        Bundle extras = intent.getExtras();
        if(extras!=null){

            // All three keys must be present; if any is missing, nothing is sent.
            if(extras.containsKey("KeyMobileId") &&
                    extras.containsKey("KeyLogText") &&
                    extras.containsKey("KeyLogType")){

                final String mobileId = extras.getString("KeyMobileId");
                final String text = extras.getString("KeyLogText");
                final String type = extras.getString("KeyLogType");

                final Log log = new Log();
                log.setMobileId(mobileId);
                // The date is the time the service handles the intent, which can be later than
                // when the intent was sent.
                log.setLogDate(new Date());
                log.setType(type);
                log.setLog(text);

                iReapApplication app = (iReapApplication) getApplication();
                Gson gson = app.getGson();
                final String json = gson.toJson(log);

                // The query and the body both carry the KeyMobileId
                // extra.
                String url = Uri.parse(ApiUrls.LOG_URL).buildUpon()
                        .appendQueryParameter("mobileid", mobileId)
                        .build().toString();

                JSONObject obj = null;
                // If parsing fails, the error is logged, obj stays null and the request is still
                // queued.
                try {
                    obj = new JSONObject(json);
                } catch (JSONException e) {
                    android.util.Log.e("SubmitLogIntentService", "error creating JSONObject from: " + json);
                }

                // Both listeners are empty, so the outcome of the POST is never reported to the
                // app.
                JsonObjectRequest request = new JsonObjectRequest(
                        Request.Method.POST, url, obj,
                        new com.android.volley.Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                            }
                        },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        }
                );

                RequestManager.getInstance().addToQueue(request);
            }
        }
        }
    }
}
