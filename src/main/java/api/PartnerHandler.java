/*
 * Serves partner records over a local HTTP router. GET lists partners of a given type for the
 * device's store from the local database. POST creates or updates a partner by sending the posted
 * JSON to a remote backend and then copying the backend's reply into the local database. The
 * router passes three init parameters in a fixed order (application, database, service), and each
 * handler method reads them by index. POST holds its serving thread on a Volley future for up to
 * 20 seconds, so the backend call finishes before any local write, and every failure becomes an
 * ErrorInfo JSON body.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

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

/**
 * Builds every response itself from JSON strings instead of serving a stream through the inherited
 * stream accessors.
 */
public class PartnerHandler extends RouterNanoHTTPD.DefaultStreamHandler {

    /**
     * Tag used for every Log.e call in this handler.
     */
    private static final String LOG_TAG = "l3.o";

    /**
     * Routes on the exact URI: only v1/partner/update, in any letter case, takes the update
     * branch, and any other URI mapped here is handled as a create. Both branches read the form
     * field postData, parse it twice (Gson into Partner, then org.json into JSONObject for
     * Volley), send it with the logged-in user's id and the SalesFilter reference as query
     * parameters, and wait for the reply.
     */
    @Override
    public NanoHTTPD.Response post(RouterNanoHTTPD.UriResource session, Map<String, String> files, NanoHTTPD.IHTTPSession request) {
        new StringBuilder().append("serving post request ").append(session.getUri());
        // Init parameters are positional: index 0 must be the application, 1 the database and 2
        // the service later used as the broadcast context.
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        ApiService apiService = session.initParameter(2, ApiService.class);
        Gson gson = app.getGson();
        Map<String, String> params = new HashMap<>();
        // check if update partner
        if ("v1/partner/update".equalsIgnoreCase(session.getUri())) {
            try {
                // parseBody fills params with the body's form fields, so it must run before the
                // postData lookup; its IOException and ResponseException are handled at the end of
                // this branch.
                request.parseBody(params);
                if (params.containsKey("postData")) {
                    String json = params.get("postData");
                    new StringBuilder().append("json=").append(json);
                    Partner partner;
                    try {
                        partner = gson.fromJson(json, Partner.class);
                        new StringBuilder().append("updating id: ").append(partner.getId());
                        // The partner must already exist locally; an unknown id ends here with a
                        // 400 code before anything is sent to the backend.
                        Partner p = database.partnerDao.findPartnerById(partner.getId());
                        if(p == null){
                            new StringBuilder().append("cannot find partner with id: ").append(partner.getId());
                            return buildErrorResponse(gson, 400, "cannot find partner with id: "+partner.getId(), request.getUri());
                        }
                    } catch (JsonSyntaxException jse){
                        jse.getMessage();
                        return buildErrorResponse(gson, 400, "cannot convert json data to partner object", request.getUri());
                    }
                    // The query parameters identify the device reference and the logged-in user to
                    // the backend; for a user with id 7 the URL gains userid=7 next to mobileid.
                    Uri.Builder builder = Uri.parse(ApiUrls.UPDATE_PARTNER_URL).buildUpon();
                    builder.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .appendQueryParameter("userid", String.valueOf(app.getLoggedInUser().getId()));
                    String url = builder.build().toString();
                    JSONObject jsonObject;
                    try {
                        // The same posted text is parsed again with org.json because
                        // JsonObjectRequest needs a JSONObject body; a failure here also ends in a
                        // 400 code.
                        jsonObject = new JSONObject(json);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "error creating JSONObject from: " + json);
                        return buildErrorResponse(gson, 400, "cannot convert posted data to JSONObject", request.getUri());
                    }
                    // The future is passed as both the success and the error listener, so a Volley
                    // error comes back as ExecutionException from get.
                    RequestFuture<JSONObject> future = RequestFuture.newFuture();
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                            Request.Method.PUT, url, jsonObject, future, future);
                    RequestManager.getInstance().addToQueue(jsonObjectRequest);
                    try {
                        // Waits at most 20 seconds; on timeout the caller gets code 599 and the
                        // local database is not changed.
                        JSONObject jsonObj = future.get(20, TimeUnit.SECONDS);
                        try {
                            Partner p = gson.fromJson(jsonObj.toString(), Partner.class);
                            // The backend reply replaces the local row, but its type is taken from
                            // the stored partner, so the partner keeps the type the local database
                            // already held.
                            p.setType(database.partnerDao.findPartnerById(partner.getId()).getType());
                            database.partnerDao.updatePartner(p);
                            // A local REFRESH broadcast tells listeners in this app to reload
                            // after the update; the create branch sends none.
                            Intent refreshIntent = new Intent("com.rallalin.ireappro.REFRESH");
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(apiService).sendBroadcast(refreshIntent);
                            // The backend's JSON goes back to the caller unchanged.
                            return buildResponse(NanoHTTPD.Response.Status.OK, getMimeType(), jsonObj.toString());
                        } catch (JsonSyntaxException jse) {
                            return buildErrorResponse(gson,500, "Invalid response from server " + jse.getMessage(), request.getUri());
                        }
                    } catch (InterruptedException e) {
                        return buildErrorResponse(gson, 500, "Interupted " + e.getMessage(), request.getUri());
                    } catch (ExecutionException e) {
                        // Backend failures and timeouts both use code 599 in the body, which sets
                        // them apart from local errors coded 500.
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
            } catch (NanoHTTPD.ResponseException be) {
                Log.e(LOG_TAG, be.getMessage());
                return buildErrorResponse(gson, 500, be.getMessage(), request.getUri());
            }
        } else {
            // Create branch: the same steps as the update branch, but with a POST to the create
            // URL, no existence check and no refresh broadcast.
            try {
                request.parseBody(params);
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
                            // Saves the partner exactly as the backend returned it, so the stored
                            // row holds the backend's values rather than the posted ones.
                            database.partnerDao.savePartner(p);
                            return buildResponse(NanoHTTPD.Response.Status.OK, getMimeType(), jsonObj.toString());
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
            } catch (NanoHTTPD.ResponseException be) {
                Log.e(LOG_TAG, be.getMessage());
                return buildErrorResponse(gson, 500, be.getMessage(), request.getUri());
            }
        }
    }

    /**
     * Lists partners of the requested type in the device's store. The type query parameter must be
     * CUSTOMER or SUPPLIER in any letter case, and only its first value is used; a missing or
     * different value gets an ErrorInfo body with BAD_REQUEST status and code 400.
     */
    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> files, NanoHTTPD.IHTTPSession request) {
        new StringBuilder().append("handling request: ").append(request.getUri());
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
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
                return buildResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
            }
            // The type is passed on exactly as received, so a caller sending customer queries with
            // the lower-case string.
            String json = gson.toJson(database.partnerDao.getPartnersByTypeAndStore(type, app.getDeviceStore().getId()));
            return buildResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
        } else {
            Log.e(LOG_TAG, "type value not found in query param");
            ErrorInfo info = new ErrorInfo();
            info.setCode(HttpURLConnection.HTTP_BAD_REQUEST);
            info.setUrl(request.getUri());
            info.setInternalMessage("invalid type value");
            info.setExceptionMessage("invalid type value");
            String json = gson.toJson(info);
            return buildResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
        }
    }

    /**
     * Builds an ErrorInfo body whose code field holds the given code (400, 500 or 599 in this
     * class) while the HTTP status is always INTERNAL_ERROR; callers must read the body's code to
     * tell these cases apart.
     */
    protected NanoHTTPD.Response buildErrorResponse(Gson gson, int code, String errorMesssage, String uri) {
        ErrorInfo info = new ErrorInfo();
        info.setCode(code);
        info.setUrl(uri);
        info.setExceptionMessage(errorMesssage);
        info.setInternalMessage(errorMesssage);
        String json = gson.toJson(info);
        return buildResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
    }

    /**
     * Sends a fixed-length body; the length is taken from the same getBytes encoding as the
     * stream, so the two always match.
     */
    protected NanoHTTPD.Response buildResponse(NanoHTTPD.Response.IStatus status, String contentType, String data) {
        return NanoHTTPD.newFixedLengthResponse(status, contentType, new ByteArrayInputStream(data.getBytes()), data.getBytes().length);
    }

    @Override
    public InputStream getData() {
        // Responses are built directly from strings in this handler, so a call to the stream
        // accessor throws.
        throw new IllegalStateException("this method should not be called in a text based nanolet");
    }

    @Override
    public String getMimeType() {
        // Content type of every response from this handler, success and error alike.
        return "application/json";
    }

    @Override
    public NanoHTTPD.Response.IStatus getStatus() {
        return NanoHTTPD.Response.Status.OK;
    }
}
