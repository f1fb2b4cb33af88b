/*
 * Started once per intent, this service asks FirebaseMessaging for the current token. When the
 * request succeeds, it saves the token, sends it to the registration endpoint and subscribes to
 * FCM topics. The upload puts the token, device name, app version and the latest in-app purchase
 * expiry into query parameters of a Volley POST. Volley failures go through parseError, which
 * turns the response into an ErrorInfo and sends a log line to the server. The "sentTokenToServer"
 * preference is set true once the callback has queued the upload and started the subscriptions. It
 * is set false only if requesting the token throws.
 */
package com.rallalin.ireappro;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.InAppPurchase;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    /**
     * Assigned at the start of onHandleIntent; the completion callback relies on that.
     */
    private SharedPreferences prefs;
    private static final String[] topics = { "global" };
    /**
     * Has no time zone suffix, so it formats in the device's default zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * Upper-cases only the first character, e.g. "acme" becomes "Acme"; null or empty input gives
     * "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private void sendTokenToServer(String token)
    {
        // Built as versionName + "r" + versionCode, e.g. name "3.1" and code 45 give "3.1r45"; if
        // the lookup fails, the parameter is sent as "".
        String iReapVersion;
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            iReapVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "r" + String.valueOf(versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("RegIntentService", "Error retrieving version information", e);
            iReapVersion = "";
        } catch (Exception e) {
            Log.e("RegIntentService", "Other error");
            iReapVersion = "";
        }
        // Reads the latest purchase from the database on the calling thread; activeuntil is added
        // only when one exists.
        InAppPurchase inAppPurchase = AppDatabase.getInstance(this).srDao.findLatest();

        Uri.Builder builder = Uri.parse(ApiUrls.TOKEN_REGISTRATION_URL).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("token", token)
                .appendQueryParameter("model", getDeviceName())
                .appendQueryParameter("version", iReapVersion);

        if(inAppPurchase != null)
            builder.appendQueryParameter("activeuntil", dateFormat.format(inAppPurchase.getActiveUntil()));

        // All data travels in the query string and the request body is null.
        String url = builder.build().toString();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response == null)
                            return;

                        String json = response.toString();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorInfo errInfo = parseError(error);
                        Log.e("RegIntentService", "send data iReap version error : " + errInfo.getExceptionMessage(),
                                error);
                    }
                });
        // Only queues the request; the network call and both listeners run later, after this
        // method returns.
        RequestManager.getInstance().addToQueue(jsObjRequest);
    }

    /**
     * Subscribes to the given FCM topic.
     */
    private void subscribeToTopic(String topic) {
        new StringBuilder().append("subscribing to: ").append(topic);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    /**
     * Subscribes to the FCM topics listed in topics.
     */
    private void subscribeToGlobalTopics() {
        for (String topic : topics) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    /**
     * The prefix check is case-sensitive. Manufacturer "acme" with model "Phone 5" gives "Acme
     * Phone 5", while model "acme 5" gives "Acme 5".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Has three outcomes. Without a networkResponse it returns code 0 "network error" and sends no
     * remote log. A body that parses as ErrorInfo is returned and its message is logged remotely.
     * A body that does not parse gives code 1 with Volley's message, plus a remote log of text
     * taken from an HTML error page. Failures of the remote logging are ignored.
     */
    protected ErrorInfo parseError(VolleyError error)
    {

        iReapApplication app = (iReapApplication) getApplication();
        Gson gson = app.getGson();
        if(error.networkResponse != null)
        {
            int errorCode = error.networkResponse.statusCode;

            Log.e(getClass().getName(), "status code: " + errorCode);
            // Decoded with the platform default charset, whereas the HTML fallback below decodes
            // the same bytes as UTF-8.
            String errJson = new String(error.networkResponse.data);
            Log.e(getClass().getName(), "errJson: " + errJson);
            ErrorInfo errInfo;
            try {
                errInfo = gson.fromJson(errJson, ErrorInfo.class);
                // Gson returns null for an empty body, so that case is sent to the fallback below.
                if (errInfo == null) {
                    throw new IllegalStateException("empty error body");
                }
            }
            catch (Exception ex)
            {
                Log.e(getClass().getName(), "error parsing json string: " + errJson);
                errInfo = new ErrorInfo();
                errInfo.setCode(1);
                errInfo.setUrl("");
                if(error.getMessage() != null) {
                    errInfo.setExceptionMessage(error.getMessage());
                    errInfo.setInternalMessage(error.getMessage());
                }
                else {
                    errInfo.setExceptionMessage("error parsing message");
                    errInfo.setInternalMessage("error parsing message");
                }
                try{
                    // the body is not JSON; take the message from the HTML error page
                    String html = new String(error.networkResponse.data, "utf-8");
                    // DOTALL lets the lazy group span line breaks, and the loop keeps the last
                    // match. With no match, html_error stays "" and the log text starts with ", ".
                    Pattern p = Pattern.compile("<b>Message</b> (.*?)</p><p><b>Description</b>", Pattern.DOTALL);
                    Matcher m = p.matcher(html);
                    String html_error = "";
                    while (m.find())
                        html_error = m.group(1);
                    ApiUrls.sendLog(this, SalesFilter.getInstance().getReference(), "ERROR", html_error + ", " + ApiUrls.getDeviceInfo());
                }
                catch (Exception exception)
                { }

                return errInfo;
            }
            try {
                ApiUrls.sendLog(this, SalesFilter.getInstance().getReference(), "ERROR", errInfo.getExceptionMessage() + ", " + ApiUrls.getDeviceInfo());
            }
            catch (Exception exception)
            { }

            return errInfo;
        }
        else
        {
            ErrorInfo errInfo = new ErrorInfo();
            errInfo.setCode(0);
            errInfo.setUrl("");
            errInfo.setExceptionMessage("network error");
            errInfo.setInternalMessage("network error");

            return errInfo;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // The lock on the TAG constant covers only the token request and listener
            // registration; the callback runs later, outside it.
            synchronized (TAG) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure nothing is saved and the sentTokenToServer flag keeps its
                        // previous value.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        new StringBuilder().append("Refreshed token: ").append(token);
                        Log.i(TAG, "FCM Registration Token received");

                        // Save the token
                        prefs.edit().putString("registrationToken", token).apply();
                        // The token is stored before the upload, and the upload is only queued
                        // here.
                        sendTokenToServer(token);
                        // Subscribe to topic channels
                        subscribeToGlobalTopics();

                        // Reads the intent held by the callback; an absent or empty CompanyKey
                        // means no company topic is added.
                        Bundle b = intent.getExtras();
                        if (b != null) {
                            boolean hasCompany = b.containsKey("CompanyKey");
                            if (hasCompany) {
                                String key = b.getString("CompanyKey", "");
                                if (!"".equals(key)) {
                                    subscribeToTopic(key);
                                }
                            }
                        }
                        // Set as soon as the steps above are started, without waiting for the
                        // server's reply or the subscription results.
                        prefs.edit().putBoolean("sentTokenToServer", true).apply();
                    }
                });
            }
        }
        catch (Exception e)
        {
            // Catches only exceptions from requesting the token; exceptions inside the callback
            // are not caught here.
            prefs.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    private static final String TAG = "RegIntentService";
}
