package api;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.rallalin.ireappro.api.ApiService;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Partner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

public class PartnerHandler extends m6.a_2.e_2 {

    private static final String LOG_TAG = "l3.o";

    @Override
    public l6.a_2.o_2 c(m6.a_2.j_2 session, Map<String, String> files, l6.a_2.m_2 request) {
        new StringBuilder().append("serving post request ").append(session.h());
        iReapApplication app = session.i(0, iReapApplication.class);
        AppDatabase database = session.i(1, AppDatabase.class);
        ApiService apiService = session.i(2, ApiService.class);
        Gson gson = app.getGson();
        Map<String, String> params = new HashMap<>();
        // check if update partner
        if ("v1/partner/update".equalsIgnoreCase(session.h())) {
            try {
                request.c(params);
                if (params.containsKey("postData")) {
                    String json = params.get("postData");
                    new StringBuilder().append("json=").append(json);
                    Partner partner;
                    try {
                        partner = gson.fromJson(json, Partner.class);
                        new StringBuilder().append("updating id: ").append(partner.getId());
                        Partner p = database.complineDao.findById(partner.getId());
                        if(p == null){
                            new StringBuilder().append("cannot find partner with id: ").append(partner.getId());
                            return buildErrorResponse(gson, 400, "cannot find partner with id: "+partner.getId(), request.getUri());
                        }
                    } catch (JsonSyntaxException jse){
                        jse.getMessage();
                        return buildErrorResponse(gson, 400, "cannot convert json data to partner object", request.getUri());
                    }
                    Uri.Builder builder = Uri.parse(ApiUrls.UPDATE_PARTNER_URL).buildUpon();
                    builder.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .appendQueryParameter("userid", String.valueOf(app.getLoggedInUser().getId()));
                    String url = builder.build().toString();
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(json);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "error creating JSONObject from: " + json);
                        return buildErrorResponse(gson, 400, "cannot convert posted data to JSONObject", request.getUri());
                    }
                    RequestFuture<JSONObject> future = RequestFuture.newFuture();
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                            Request.Method.PUT, url, jsonObject, future, future);
                    RequestManager.getInstance().addToQueue(jsonObjectRequest);
                    try {
                        JSONObject jsonObj = future.get(20, TimeUnit.SECONDS);
                        try {
                            Partner p = gson.fromJson(jsonObj.toString(), Partner.class);
                            p.setType("CUSTOMER");
                            database.complineDao.update(p);
                            Intent refreshIntent = new Intent("com.rallalin.ireappro.REFRESH");
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(apiService).sendBroadcast(refreshIntent);
                            return buildResponse(l6.a_2.o_2.d_2.OK, g(), jsonObj.toString());
                        } catch (JsonSyntaxException jse) {
                            return buildErrorResponse(gson,500, "Invalid response from server " + jse.getMessage(), request.getUri());
                        }
                    } catch (InterruptedException e) {
                        return buildErrorResponse(gson, 500, "Interupted " + e.getMessage(), request.getUri());
                    } catch (ExecutionException e) {
                        return buildErrorResponse(gson, 599, "Backend error " + e.getMessage(), request.getUri());
                    } catch (TimeoutException e) {
                        return buildErrorResponse(gson, 599, "Timeout " + e.getMessage(), request.getUri());
                    }
                } else {
                    return buildErrorResponse(gson, 400, "no post data found", request.getUri());
                }
            } catch (IOException ioe) {
                Log.e(LOG_TAG, ioe.getMessage());
                return buildErrorResponse(gson, 500, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage(), request.getUri());
            } catch (l6.a_2.p_2 be) {
                Log.e(LOG_TAG, be.getMessage());
                return buildErrorResponse(gson, 500, be.getMessage(), request.getUri());
            }
        } else {
            try {
                request.c(params);
                if (params.containsKey("postData")) {
                    String json = params.get("postData");
                    new StringBuilder().append("json=").append(json);
                    Partner partner;
                    try {
                        partner = gson.fromJson(json, Partner.class);
                        new StringBuilder().append("name: ").append(partner.getName());
                    } catch (JsonSyntaxException jse){
                        jse.getMessage();
                        return buildErrorResponse(gson, 400, "cannot convert json data to partner object", request.getUri());
                    }
                    Uri.Builder builder = Uri.parse(ApiUrls.CREATE_PARTNER_URL).buildUpon();
                    builder.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .appendQueryParameter("userid", String.valueOf(app.getLoggedInUser().getId()));
                    String url = builder.build().toString();
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(json);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "error creating JSONObject from: " + json);
                        return buildErrorResponse(gson, 400, "cannot convert posted data to JSONObject", request.getUri());
                    }
                    RequestFuture<JSONObject> future = RequestFuture.newFuture();
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                            Request.Method.POST, url, jsonObject, future, future);
                    RequestManager.getInstance().addToQueue(jsonObjectRequest);
                    try {
                        JSONObject jsonObj = future.get(20, TimeUnit.SECONDS);
                        try {
                            Partner p = gson.fromJson(jsonObj.toString(), Partner.class);
                            database.complineDao.insert(p);
                            return buildResponse(l6.a_2.o_2.d_2.OK, g(), jsonObj.toString());
                        } catch (JsonSyntaxException jse) {
                            return buildErrorResponse(gson,500, "Invalid response from server " + jse.getMessage(), request.getUri());
                        }
                    } catch (InterruptedException e) {
                        return buildErrorResponse(gson, 500, "Interupted " + e.getMessage(), request.getUri());
                    } catch (ExecutionException e) {
                        return buildErrorResponse(gson, 599, "Backend error " + e.getMessage(), request.getUri());
                    } catch (TimeoutException e) {
                        return buildErrorResponse(gson, 599, "Timeout " + e.getMessage(), request.getUri());
                    }
                } else {
                    return buildErrorResponse(gson, 400, "no post data found", request.getUri());
                }
            } catch (IOException ioe) {
                Log.e(LOG_TAG, ioe.getMessage());
                return buildErrorResponse(gson, 500, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage(), request.getUri());
            } catch (l6.a_2.p_2 be) {
                Log.e(LOG_TAG, be.getMessage());
                return buildErrorResponse(gson, 500, be.getMessage(), request.getUri());
            }
        }
    }

    @Override
    public l6.a_2.o_2 d(m6.a_2.j_2 session, Map<String, String> files, l6.a_2.m_2 request) {
        new StringBuilder().append("handling request: ").append(request.getUri());
        iReapApplication app = session.i(0, iReapApplication.class);
        AppDatabase database = session.i(1, AppDatabase.class);
        Gson gson = app.getGson();
        if (request.getParameters().containsKey("type")) {
            List<String> types = request.getParameters().get("type");
            String type = types.get(0);
            if (!"CUSTOMER".equalsIgnoreCase(type) &&
                    !"SUPPLIER".equalsIgnoreCase(type)) {
                Log.e(LOG_TAG, "invalid type value: " + type);
                ErrorInfo info = new ErrorInfo();
                info.setCode(HttpURLConnection.HTTP_BAD_REQUEST);
                info.setUrl(request.getUri());
                info.setInternalMessage("invalid type value");
                info.setExceptionMessage("invalid type value");
                String json = gson.toJson(info);
                return buildResponse(l6.a_2.o_2.d_2.BAD_REQUEST, g(), json);
            }
            String json = gson.toJson(database.complineDao.findByTypeAndStore(type, ((iReapApplication)app).getDeviceStore().getId()));
            return buildResponse(l6.a_2.o_2.d_2.OK, g(), json);
        } else {
            Log.e(LOG_TAG, "type value not found in query param");
            ErrorInfo info = new ErrorInfo();
            info.setCode(HttpURLConnection.HTTP_BAD_REQUEST);
            info.setUrl(request.getUri());
            info.setInternalMessage("invalid type value");
            info.setExceptionMessage("invalid type value");
            String json = gson.toJson(info);
            return buildResponse(l6.a_2.o_2.d_2.BAD_REQUEST, g(), json);
        }
    }

    protected l6.a_2.o_2 buildErrorResponse(Gson gson, int code, String errorMesssage, String uri) {
        ErrorInfo info = new ErrorInfo();
        info.setCode(code);
        info.setUrl(uri);
        info.setExceptionMessage(errorMesssage);
        info.setInternalMessage(errorMesssage);
        String json = gson.toJson(info);
        return buildResponse(l6.a_2.o_2.d_2.INTERNAL_ERROR, g(), json);
    }

    protected l6.a_2.o_2 buildResponse(l6.a_2.o_2.c_2 status, String contentType, String data) {
        l6.a_2.o_2 response = l6.a_2.o(status, contentType, new ByteArrayInputStream(data.getBytes()), data.getBytes().length);
        return response;
    }

    @Override
    public InputStream f() {
        throw new IllegalStateException("this method should not be called in a text based nanolet");
    }

    @Override
    public String g() {
        return "application/json";
    }

    @Override
    public l6.a_2.o_2.c_2 h() {
        return l6.a_2.o_2.d_2.OK;
    }
}
