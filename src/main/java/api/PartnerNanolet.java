/*
 * Serves partner records over the embedded HTTP server. POST either updates an existing partner
 * (when the route URI is v4/partner/update) or creates one, and GET lists CUSTOMER or SUPPLIER
 * partners for the device's store. Writes parse the postData body into a Partner and send the raw
 * JSON to the backend through a Volley request on the shared RequestManager queue. The handler
 * then blocks up to 20 seconds for the answer, stores the backend's returned partner in the local
 * database and passes the backend body on to the client. Every reply is JSON, and errors are
 * serialized ErrorInfo objects.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.volley.ClientError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.rallalin.ireappro.api.ApiService;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Partner;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds every response itself in get and post, so the stream hooks of the base class only report
 * fixed values or throw.
 */
public class PartnerNanolet extends RouterNanoHTTPD.DefaultStreamHandler {
    private static final String TAG = "l3.r";

    @Override
    public NanoHTTPD.Response post(RouterNanoHTTPD.UriResource session, Map<String, String> files, NanoHTTPD.IHTTPSession request) {
        // Init parameters are looked up by position, so the route must be registered with the
        // application, database and service at indexes 0, 1 and 2 in that order.
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase db = session.initParameter(1, AppDatabase.class);
        ApiService service =  session.initParameter(2, ApiService.class);

        Gson gson = application.getGson();

        // NanoHTTPD's parseBody stores a non-form request body under the postData key of this map,
        // which is why both branches look for that key.
        Map<String, String> data = new HashMap<>();
        // Only a case-insensitive match of the route URI selects the update path; any other URI
        // routed to this handler is treated as a create.
        if("v4/partner/update".equalsIgnoreCase(session.getUri())) {
            try {
                request.parseBody(data);
                if (data.containsKey("postData")) {
                    String json = data.get("postData");
                    Partner partner;
                    try {
                        // The posted text is parsed twice: here into a Partner for the id lookup,
                        // and below into a JSONObject that is sent to the backend unchanged.
                        partner = gson.fromJson(json, Partner.class);

                        //check if partner with id already exists
                        Partner entity = db.partnerDao.findPartnerById(partner.getId());
                        // An unknown id is rejected locally, before any network call, with code
                        // 400 in the body.
                        if (entity == null) {
                            return buildErrorResponse(gson, 400, "cannot find partner with id: " + partner.getId(), request.getUri());
                        }

                        // Both query parameters are read at call time, from the current
                        // SalesFilter reference and the logged-in user's id.
                        String url = Uri.parse(ApiUrls.PARTNER_URL)
                                .buildUpon()
                                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                                .appendQueryParameter("userid", String.valueOf(application.getLoggedInUser().getId()))
                                .build()
                                .toString();

                        //create json object
                        JSONObject jsonObject;
                        try {
                            // A failure of this second parse gets its own 400 message, separate
                            // from the Gson failure below.
                            jsonObject = new JSONObject(json);
                        } catch (JSONException ex) {
                            Log.e(TAG, "error creating JSONObject from: " + json);
                            return buildErrorResponse(gson, 400, "cannot convert posted data to JSONObject", request.getUri());
                        }

                        //volley request
                        RequestFuture<JSONObject> future = RequestFuture.newFuture();
                        // The future is both the success and the error listener, so get() either
                        // returns the backend JSON or throws an ExecutionException that wraps the
                        // Volley error.
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT,
                                url,
                                jsonObject,
                                future,
                                future);

                        // After queueing, this thread blocks on the future, so the handler must
                        // not run on the thread that delivers Volley responses.
                        RequestManager.getInstance().addToQueue(jsonObjectRequest);
                        try {
                            // Waits at most 20 seconds. Running out raises TimeoutException, which
                            // is reported below as 599.
                            JSONObject response = future.get(20, TimeUnit.SECONDS);
                            try {
                                //convert response to partner object and save into db
                                partner = gson.fromJson(response.toString(), Partner.class);

                                //set partner type
                                partner.setType(entity.getType());
                                // The type is kept from the stored partner here, whatever the backend
                                // returned. The create branch keeps the returned type.
                                db.partnerDao.updatePartner(partner);

                                //broadcast refresh
                                Intent refreshIntent = new Intent("com.rallalin.ireappro.REFRESH");
                                // The broadcast goes out only after updatePartner has returned,
                                // through the service's LocalBroadcastManager.
                                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(service).sendBroadcast(refreshIntent);

                                // The client gets the backend body verbatim, not the merged
                                // Partner carrying the stored type.
                                return buildResponse(NanoHTTPD.Response.Status.OK, getMimeType(), response.toString());
                            } catch (JsonSyntaxException ex) {
                                // The backend answered, but its JSON does not map onto Partner, so
                                // the local row is left unchanged.
                                return buildErrorResponse(gson, 500, "Invalid response from server " + ex.getMessage(), request.getUri());
                            }

                        } catch (InterruptedException ex) {
                            return buildErrorResponse(gson, 500, "Interupted " + ex.getMessage(), request.getUri());
                        } catch (ExecutionException ex) {
                            // A ClientError whose networkResponse.statusCode is 422 becomes code
                            // 422 with message "1000". Any other failure, such as another 4xx or a
                            // connection error, becomes 599 with the exception text.
                            if (ex.getCause() instanceof ClientError && ((ClientError) ex.getCause()).networkResponse.statusCode == 422) {
                                //reported as error code 1000
                                return buildErrorResponse(gson, 422, "1000", request.getUri());
                            }
                            return buildErrorResponse(gson, 599, "Backend error " + ex.getMessage(), request.getUri());
                        } catch (TimeoutException ex) {
                            return buildErrorResponse(gson, 599, "Timeout " + ex.getMessage(), request.getUri());
                        }

                    } catch (JsonSyntaxException ex) {
                        // Gson rejected the posted text, and no network call has been made yet.
                        return buildErrorResponse(gson, 400, "cannot convert json data to partner object", request.getUri());
                    }
                } else {
                    // For example, a form-encoded body, whose fields parseBody does not store
                    // under postData.
                    return buildErrorResponse(gson, 400, "no post data found", request.getUri());
                }
            } catch (IOException ioe) {
                // Raised while reading the request body in parseBody.
                Log.e(TAG, ioe.getMessage());
                return buildErrorResponse(gson, 500, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage(), request.getUri());
            } catch (NanoHTTPD.ResponseException exception) {
                Log.e(TAG, exception.getMessage());
                return buildErrorResponse(gson, 500, exception.getMessage(), request.getUri());
            }
        } else {
            //creating partner
            try {
                // Unlike the update path, there is no local lookup here, so any id in the posted
                // JSON is sent to the backend as is.
                request.parseBody(data);
                if (data.containsKey("postData")) {
                    String json = data.get("postData");
                    Partner partner;
                    try {
                        // Parsed only to check the text. The variable is replaced by the backend's
                        // reply below.
                        partner = gson.fromJson(json, Partner.class);
                    } catch (JsonSyntaxException ex) {
                        return buildErrorResponse(gson, 400, "cannot convert json data to partner object", request.getUri());
                    }

                    String url = Uri.parse(ApiUrls.PARTNER_URL)
                            .buildUpon()
                            .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .appendQueryParameter("userid", String.valueOf(application.getLoggedInUser().getId()))
                            .build()
                            .toString();

                    //create json object
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(json);
                    } catch (JSONException ex) {
                        Log.e(TAG, "error creating JSONObject from: " + json);
                        return buildErrorResponse(gson, 400, "cannot convert posted data to JSONObject", request.getUri());
                    }

                    //volley request
                    RequestFuture<JSONObject> future = RequestFuture.newFuture();
                    // Uses POST instead of PUT, with the same URL building, timeout and error
                    // mapping as the update path.
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                            url,
                            jsonObject,
                            future,
                            future);

                    RequestManager.getInstance().addToQueue(jsonObjectRequest);
                    try {
                        JSONObject response = future.get(20, TimeUnit.SECONDS);
                        try {
                            //convert response to partner object and save into db
                            partner = gson.fromJson(response.toString(), Partner.class);
                            // Stores the partner exactly as the backend returned it, type
                            // included, and sends no refresh broadcast.
                            db.partnerDao.savePartner(partner);

                            return buildResponse(NanoHTTPD.Response.Status.OK, getMimeType(), response.toString());
                        } catch (JsonSyntaxException ex) {
                            return buildErrorResponse(gson, 500, "Invalid response from server " + ex.getMessage(), request.getUri());
                        }

                    } catch (InterruptedException ex) {
                        return buildErrorResponse(gson, 500, "Interupted " + ex.getMessage(), request.getUri());
                    } catch (ExecutionException ex) {
                        if (ex.getCause() instanceof ClientError && ((ClientError) ex.getCause()).networkResponse.statusCode == 422) {
                            //reported as error code 1000
                            return buildErrorResponse(gson, 422, "1000", request.getUri());
                        }
                        return buildErrorResponse(gson, 599, "Backend error " + ex.getMessage(), request.getUri());
                    } catch (TimeoutException ex) {
                        return buildErrorResponse(gson, 599, "Timeout " + ex.getMessage(), request.getUri());
                    }
                } else {
                    return buildErrorResponse(gson, 400, "no post data found", request.getUri());
                }
            } catch (IOException ioe) {
                Log.e(TAG, ioe.getMessage());
                return buildErrorResponse(gson, 500, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage(), request.getUri());
            } catch (NanoHTTPD.ResponseException exception) {
                Log.e(TAG, exception.getMessage());
                return buildErrorResponse(gson, 500, exception.getMessage(), request.getUri());
            }
        }
    }

    /**
     * With both type and page, returns one page of up to 50 partners matching filter. With only
     * type, returns every partner of that type for the device store. Without type, the reply is a
     * 400.
     */
    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> filePath, NanoHTTPD.IHTTPSession request) {
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase db = session.initParameter(1, AppDatabase.class);
        Gson gson = application.getGson();

        if(request.getParameters().containsKey("type") && request.getParameters().containsKey("page")) {
            //get page param
            int page = 0;
            if (request.getParameters().containsKey("page")) {
                // Only the first value of a repeated parameter is used.
                String pageValue = request.getParameters().get("page").get(0);
                try {
                    page = Integer.parseInt(pageValue);
                } catch (NumberFormatException ex) {
                    Log.e(TAG, "invalid page value, must be a number");

                    ErrorInfo info = new ErrorInfo();
                    info.setCode(400);
                    info.setUrl(request.getUri());
                    info.setInternalMessage("invalid page value, must be a number");
                    info.setExceptionMessage("invalid page value, must be a number");
                    String json = gson.toJson(info);

                    // Unlike buildErrorResponse, these inline error paths set the real HTTP
                    // status, 400.
                    return buildResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
                }
            }

            //get type param
            String type = request.getParameters().get("type").get(0);

            //get filter param
            String filter = "";
            // Without filter, an empty string is passed to the search.
            if (request.getParameters().containsKey("filter")) {
                filter = request.getParameters().get("filter").get(0);
            }

            //validate type param
            if (!"CUSTOMER".equalsIgnoreCase(type) && !"SUPPLIER".equalsIgnoreCase(type)) {
                // type is checked case-insensitively but passed on as given, so "customer" reaches
                // the DAO in lower case.
                Log.e(TAG, "invalid type value: " + type);

                ErrorInfo info = new ErrorInfo();
                info.setCode(400);
                info.setUrl(request.getUri());
                info.setInternalMessage("invalid type value");
                info.setExceptionMessage("invalid type value");
                String json = gson.toJson(info);

                return buildResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
            }

            // Pages count from 0 at 50 rows each. For example, page=2 gives limit 50 and offset
            // 100.
            List<Partner> list = db.partnerDao.searchPartners(type, application.getDeviceStore().getId(), 50, page * 50, filter);
            String json = gson.toJson(list);
            return buildResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);

        } else if(request.getParameters().containsKey("type")){
            String type = request.getParameters().get("type").get(0);

            //validate type param
            if (!"CUSTOMER".equalsIgnoreCase(type) && !"SUPPLIER".equalsIgnoreCase(type)) {
                Log.e(TAG, "invalid type value: " + type);

                ErrorInfo info = new ErrorInfo();
                info.setCode(400);
                info.setUrl(request.getUri());
                info.setInternalMessage("invalid type value");
                info.setExceptionMessage("invalid type value");
                String json = gson.toJson(info);

                return buildResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
            }

            // No paging here: the whole list for the type and store is serialized in one response.
            List<Partner> list = db.partnerDao.getPartnersByTypeAndStore(type, application.getDeviceStore().getId());
            String json = gson.toJson(list);
            return buildResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
        } else {
            // Reached whenever type is missing, even if page or filter are present.
            Log.e(TAG, "type value not found in query param");

            ErrorInfo info = new ErrorInfo();
            info.setCode(400);
            info.setUrl(request.getUri());
            info.setInternalMessage("invalid type value");
            info.setExceptionMessage("invalid type value");
            String json = gson.toJson(info);

            return buildResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
        }
    }

    @Override
    public InputStream getData() {
        // Always throws. Responses are built in get and post, so nothing may take the base class's
        // stream path.
        throw new IllegalStateException("this method should not be called in a text based nanolet");
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public NanoHTTPD.Response.IStatus getStatus() {
        // Only a default for the base class. Each built response carries its own status.
        return NanoHTTPD.Response.Status.OK;
    }

    /**
     * statusCode only goes into the JSON body, and the HTTP status line is always 500
     * INTERNAL_ERROR. For example, an unknown partner id gives HTTP 500 with code 400 in the body.
     */
    protected NanoHTTPD.Response buildErrorResponse(Gson gson, int statusCode, String message, String uri) {
        ErrorInfo info = new ErrorInfo();
        info.setCode(statusCode);
        info.setUrl(uri);
        info.setExceptionMessage(message);
        info.setInternalMessage(message);
        String json = gson.toJson(info);

        return buildResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
    }

    protected NanoHTTPD.Response buildResponse(NanoHTTPD.Response.IStatus status, String mimeType, String message) {
        // The length and the stream both come from getBytes() with the same default charset, so
        // Content-Length matches the bytes sent even for non-ASCII text.
        return NanoHTTPD.newFixedLengthResponse(status, mimeType, new ByteArrayInputStream(message.getBytes()), message.getBytes().length);
    }
}
