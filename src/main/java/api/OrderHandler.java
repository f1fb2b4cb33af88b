/*
 * Serves held orders (Hold records) over GET, POST, PUT and DELETE, keyed by a yyyy-MM-dd date
 * plus a document number. When the route supplies both :date and :docnum, the call acts on that
 * single hold. Otherwise GET lists holds by a date query parameter or by today, POST inserts, PUT
 * locks by a numeric id, and DELETE answers 404. A successful POST write also starts the
 * synchronization service with a specific-transaction extra. Responses are JSON with fixed-length
 * bodies; failures carry a serialised ErrorInfo, except unexpected PUT exceptions, which return a
 * bare errorMessage object.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonObject;
import com.rallalin.ireappro.api.ApiService;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.sync.SynchronizationService;

import app.ui.AppDatabase;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends the stream handler rather than BaseJsonHandler, so it carries its own JSON helper below.
 * Init parameters arrive in route order: application, database, then the API service.
 */
public class OrderHandler extends RouterNanoHTTPD.DefaultStreamHandler {
    /**
     * Shared by all four methods of an instance: it parses path and query dates and, in GET,
     * formats today. It is lenient and uses the default time zone, so a parsed date is midnight
     * local time of that day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public NanoHTTPD.Response delete(RouterNanoHTTPD.UriResource session, Map<String, String> context, NanoHTTPD.IHTTPSession request) {
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        Gson gson = application.getGson();
        // Both path keys exist only on the /v1/order/:date/:docnum route; the bare /v1/order route
        // falls to the 404 below.
        if(context.containsKey("date") && context.containsKey("docnum")) {

                try {
                    // The date is parsed before the lookup, so a malformed date never reaches the
                    // DAO and goes to the ParseException branch.
                    Hold hold = database.holdDao.findHold(dateFormat.parse(context.get("date")), context.get("docnum"));
                    if(hold == null) {
                        ErrorInfo info = new ErrorInfo();
                        info.setCode(404);
                        info.setUrl(request.getUri());
                        info.setExceptionMessage("hold with docnum: " + context.get("docnum") + " not found");
                        info.setInternalMessage("hold with docnum: " + context.get("docnum") + " not found");
                        String json = gson.toJson(info);
                        return buildJsonResponse(NanoHTTPD.Response.Status.NOT_FOUND, getMimeType(), json);
                    } else {
                        // Deletes the loaded entity rather than by key, then confirms with its
                        // document number, e.g. {"status":"0005 delete successfully"}.
                        database.holdDao.delete(hold);
                        JsonObject info = new JsonObject();
                        info.addProperty("status", hold.getDocNum() + " delete successfully");
                        String json = info.toString();

                        return buildJsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(),  json);
                    }
                } catch (ParseException e) {
                    ErrorInfo info = new ErrorInfo();
                    info.setCode(400);
                    info.setUrl(request.getUri());
                    info.setExceptionMessage("date cannot be parsed");
                    info.setInternalMessage("date cannot be parsed");
                    String json = gson.toJson(info);
                    return buildJsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
                }
        } else {

            // Deleting without a specific date and docnum is answered as not found rather than
            // clearing anything.
            ErrorInfo info = new ErrorInfo();
            info.setCode(404);
            info.setUrl(request.getUri());
            info.setExceptionMessage("hold not found");
            info.setInternalMessage("hold not found");
            String json = gson.toJson(info);
            return buildJsonResponse(NanoHTTPD.Response.Status.NOT_FOUND, getMimeType(), json);
        }

    }

    @Override
    public NanoHTTPD.Response post(RouterNanoHTTPD.UriResource session, Map<String, String> context, NanoHTTPD.IHTTPSession request) {
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        ApiService apiService = session.initParameter(2, ApiService.class);
        Gson gson = application.getGson();

        // Receives the request body from parseBody. NanoHTTPD puts a non-form POST body under
        // postData, so an empty or form-encoded body leaves it absent and yields 400.
        Map<String, String> map = new HashMap<String, String>();
        try {
            request.parseBody(map);

            if(map.containsKey("postData")) {

                String json = map.get("postData");

                // Malformed JSON throws a JsonParseException here, and a body of just null yields
                // a null Hold.
                Hold hold = gson.fromJson(json, Hold.class);

                try {
                    // With path keys present, the hold replaces the existing record for the parsed
                    // date. The path docnum only selects this branch; the body carries the hold
                    // itself.
                    if (context.containsKey("date") && context.containsKey("docnum")) {
                        database.holdDao.replace(dateFormat.parse(context.get("date")),hold);
                    } else {
                        database.holdDao.insert(hold);
                    }

                    // ApiService serves as the Android Context here, so this route must be
                    // registered with it at index 2. The extra asks the service for a
                    // specific-transaction sync, and it is started only after the write returned
                    // normally.
                    Intent msgIntent = new Intent(apiService, SynchronizationService.class);
                    msgIntent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
                    apiService.startService(msgIntent);

                } catch (Exception e) {
                    // A failure in the date parse, the write or the service start lands here as
                    // 500; if the write throws, no sync is started.
                    ErrorInfo info = new ErrorInfo();
                    info.setCode(500);
                    info.setUrl(request.getUri());
                    info.setExceptionMessage("Cannot insert sales data");
                    info.setInternalMessage("Cannot insert sales data");
                    json = gson.toJson(info);
                    return buildJsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
                }

                // A null hold, as from a JSON null body, is answered with a placeholder numbered
                // 0001 and dated now rather than with an error.
                if(hold == null) {
                    hold = new Hold();
                    hold.setDocNum("0001");
                    hold.setDocDate(new Date());
                }

                // Serialises the same object that was passed to the DAO; it is not reloaded, so
                // the response shows whatever that object holds afterwards.
                json = gson.toJson(hold);

                return buildJsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(),  json);

            } else {
                ErrorInfo info = new ErrorInfo();
                info.setCode(400);
                info.setUrl(request.getUri());
                info.setExceptionMessage("no post data found");
                info.setInternalMessage("no post data found");
                String json = gson.toJson(info);
                return buildJsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
            }
        } catch (IOException e) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(500);
            info.setUrl(request.getUri());
            info.setExceptionMessage("SERVER INTERNAL ERROR: IOException: " + e.getMessage());
            info.setInternalMessage("SERVER INTERNAL ERROR: IOException: " + e.getMessage());
            String json = gson.toJson(info);
            return buildJsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        } catch (NanoHTTPD.ResponseException e) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(500);
            info.setUrl(request.getUri());
            info.setExceptionMessage(e.getMessage());
            info.setInternalMessage(e.getMessage());
            String json = gson.toJson(info);
            return buildJsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        } catch (JsonParseException e) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(400);
            info.setUrl(request.getUri());
            info.setExceptionMessage("invalid post data");
            info.setInternalMessage("invalid post data");
            String json = gson.toJson(info);
            return buildJsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
        }



    }

    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> context, NanoHTTPD.IHTTPSession request) {

        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        Gson gson = application.getGson();

        // Same path-key test as delete: both keys present select one hold by date and docnum.
        if(context.containsKey("date") && context.containsKey("docnum")) {
            try {
                Hold hold = database.holdDao.findHold(dateFormat.parse(context.get("date")), context.get("docnum"));
                if(hold == null) {
                    ErrorInfo info = new ErrorInfo();
                    info.setCode(404);
                    info.setUrl(request.getUri());
                    info.setExceptionMessage("hold with docnum: " + context.get("docnum") + " not found");
                    info.setInternalMessage("hold with docnum: " + context.get("docnum") + " not found");
                    String json = gson.toJson(info);
                    return buildJsonResponse(NanoHTTPD.Response.Status.NOT_FOUND, getMimeType(), json);
                } else {
                    String json = gson.toJson(hold);
                    return buildJsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(),  json);
                }
            } catch (ParseException e) {
                ErrorInfo info = new ErrorInfo();
                info.setCode(400);
                info.setUrl(request.getUri());
                info.setExceptionMessage("date cannot be parsed");
                info.setInternalMessage("date cannot be parsed");
                String json = gson.toJson(info);
                return buildJsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
            }
        } else if(request.getParameters().containsKey("date")) {
            try {
                List<Hold> holds = database.holdDao.findHoldsByDate(dateFormat.parse(request.getParameters().get("date").get(0)));
                String json = gson.toJson(holds);
                return buildJsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(),  json);
            } catch (ParseException e) {
                ErrorInfo info = new ErrorInfo();
                info.setCode(400);
                info.setUrl(request.getUri());
                info.setExceptionMessage("date parameter cannot be parsed");
                info.setInternalMessage("date parameter cannot be parsed");
                String json = gson.toJson(info);
                return buildJsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
            }
        } else {

            // today's date with the time part cut off
            Date current_date = new Date();
            // Formatting and then re-parsing with the day-only pattern drops the time of day. For
            // example, 15:42 today becomes 00:00 today in local time, the same form that query
            // dates take when parsed.
            String current_date_str = dateFormat.format(current_date);
            try {
                Date doc_date = dateFormat.parse(current_date_str);
                List<Hold> holds = database.holdDao.findHoldsByDate(doc_date);
                String json = gson.toJson(holds);
                return buildJsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(),  json);
            } catch (ParseException e) {
                ErrorInfo info = new ErrorInfo();
                info.setCode(500);
                info.setUrl(request.getUri());
                info.setExceptionMessage("invalid current date calculated");
                info.setInternalMessage("invalid current date calculated");
                String json = gson.toJson(info);
                return buildJsonResponse(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, getMimeType(), json);
            }
        }
    }

    @Override
    public NanoHTTPD.Response put(RouterNanoHTTPD.UriResource session, Map<String, String> context, NanoHTTPD.IHTTPSession request) {
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        Gson gson = application.getGson();

        try {
            // Called for its side effect only: for PUT, NanoHTTPD stores the body in a temporary
            // file listed in the discarded map, so lock and id are read from the query string.
            request.parseBody(new HashMap<String, String>());
            if (context.containsKey("date") && context.containsKey("docnum")) {
                try {
                    // Boolean.valueOf is true only for "true" in any case, so "1", "yes" or an
                    // empty value store false. A missing lock parameter makes get return null, and
                    // the resulting NullPointerException falls to the generic catch as 500.
                    database.holdDao.setLockByDocNum(dateFormat.parse(context.get("date")), context.get("docnum"), Boolean.valueOf(request.getParameters().get("lock").get(0)));
                    JsonObject info = new JsonObject();
                    // Echoes the lock text as sent rather than the parsed boolean, so lock=TRUE
                    // returns "TRUE".
                    info.addProperty("lock", request.getParameters().get("lock").get(0));
                    String json = info.toString();
                    return buildJsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(),  json);
                } catch (ParseException e) {
                    ErrorInfo info = new ErrorInfo();
                    info.setCode(400);
                    info.setUrl(request.getUri());
                    info.setExceptionMessage("date cannot be parsed");
                    info.setInternalMessage("date cannot be parsed");
                    String json = gson.toJson(info);
                    return buildJsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
                }
            } else if (request.getParameters().containsKey("id")) {
                try {
                    database.holdDao.setLockById(Integer.parseInt(request.getParameters().get("id").get(0)), Boolean.valueOf(request.getParameters().get("lock").get(0)));
                    JsonObject info = new JsonObject();
                    info.addProperty("lock", request.getParameters().get("lock").get(0));
                    String json = info.toString();
                    return buildJsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(),  json);
                } catch (NumberFormatException e) {
                    ErrorInfo info = new ErrorInfo();
                    info.setCode(400);
                    info.setUrl(request.getUri());
                    info.setExceptionMessage("date parameter cannot be parsed");
                    info.setInternalMessage("date parameter cannot be parsed");
                    String json = gson.toJson(info);
                    return buildJsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
                }
            } else {

                // With neither path keys nor an id there is nothing to lock, so the request is
                // answered as not found.
                ErrorInfo info = new ErrorInfo();
                info.setCode(404);
                info.setUrl(request.getUri());
                info.setExceptionMessage("hold not found");
                info.setInternalMessage("hold not found");
                String json = gson.toJson(info);
                return buildJsonResponse(NanoHTTPD.Response.Status.NOT_FOUND, getMimeType(), json);

            }
        } catch (IOException e) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(500);
            info.setUrl(request.getUri());
            info.setExceptionMessage("SERVER INTERNAL ERROR: IOException: " + e.getMessage());
            info.setInternalMessage("SERVER INTERNAL ERROR: IOException: " + e.getMessage());
            String json = gson.toJson(info);
            return buildJsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);

        } catch (NanoHTTPD.ResponseException e) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(500);
            info.setUrl(request.getUri());
            info.setExceptionMessage(e.getMessage());
            info.setInternalMessage(e.getMessage());
            String json = gson.toJson(info);
            return buildJsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        } catch (Exception e) {
            e.printStackTrace();
            JsonObject info = new JsonObject();
            info.addProperty("errorMessage", e.getMessage());
            String json = info.toString();
            return buildJsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        }
    }

    /**
     * Does the same as BaseJsonHandler.jsonResponse, repeated here because this class has a
     * different parent; the length is counted in bytes.
     */
    protected NanoHTTPD.Response buildJsonResponse(NanoHTTPD.Response.IStatus statusCode, String mimeType, String json) {
        return NanoHTTPD.newFixedLengthResponse(statusCode, mimeType, new ByteArrayInputStream(json.getBytes()), json.getBytes().length);
    }

    @Override
    public InputStream getData() {
        // The overridden methods build fixed-length responses themselves and never call this;
        // anything that does call it fails immediately.
        throw new IllegalStateException("this method should not be called in a text based nanolet");
    }

    @Override
    public String getMimeType() {
        // Used by every response this class sends, errors included.
        return "application/json";
    }

    @Override
    public NanoHTTPD.Response.IStatus getStatus() {
        // Only the base class's default responses use this; each method here passes its own
        // status.
        return NanoHTTPD.Response.Status.OK;
    }
}
