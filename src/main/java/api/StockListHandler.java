/*
 * Answers GET requests with the stored loyalty configuration, read from the local database and
 * turned into JSON with the application's Gson instance. Init parameter 0 must be the application
 * and 1 the database.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import app.ui.AppDatabase;

public class StockListHandler extends RouterNanoHTTPD.DefaultStreamHandler {

    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> files, NanoHTTPD.IHTTPSession request) {
        new StringBuilder().append("handling request: ").append(request.getUri());
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        Gson gson = app.getGson();
        // No query parameters are read, so every GET gets the same configuration; a null result
        // from loadConfig serializes as the JSON text null.
        String json = gson.toJson(database.loyaltyConfigDao.loadConfig());
        return buildResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
    }

    protected NanoHTTPD.Response buildResponse(NanoHTTPD.Response.IStatus status, String contentType, String data) {
        return NanoHTTPD.newFixedLengthResponse(status, contentType, new ByteArrayInputStream(data.getBytes()), data.getBytes().length);
    }

    @Override
    public InputStream getData() {
        throw new IllegalStateException("this method should not be called in a text based nanolet");
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public NanoHTTPD.Response.IStatus getStatus() {
        return NanoHTTPD.Response.Status.OK;
    }
}
