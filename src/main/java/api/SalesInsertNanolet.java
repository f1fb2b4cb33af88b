/*
 * Handles a POST whose body is a JSON Article and replies with that article's component lines as a
 * JSON array. NanoHTTPD parses the body into a map, and the raw JSON is taken from it. Gson turns
 * that JSON into an Article, and the component-line DAO looks up lines by that parent. A missing
 * body or malformed JSON gives 400. A lookup failure or a body-reading failure gives 500, in each
 * case as a serialized ErrorInfo.
 */
package api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.rallalin.ireappro.api.ApiService;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ComponentLine;
import com.rallalin.ireappro.model.ErrorInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.AppDatabase;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD.DefaultStreamHandler;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

public class SalesInsertNanolet extends DefaultStreamHandler {

    @Override
    public NanoHTTPD.Response post(UriResource session, Map<String, String> path_parameter, NanoHTTPD.IHTTPSession request) {

        iReapApplication app = session.initParameter(0, iReapApplication.class);
        AppDatabase db = session.initParameter(1, AppDatabase.class);
        // Index 2 holds the API service registered with the route, fetched alongside the
        // application and the database.
        ApiService apiService= session.initParameter(2, ApiService.class);


        Gson gson=app.getGson();
        // parseBody fills this map; for a non-multipart body, NanoHTTPD stores the raw text under
        // the key postData.
        Map<String, String> files = new HashMap<>();
        // Starts empty so that a lookup returning no lines still serializes as [].
        List<ComponentLine> articles=new ArrayList<>();
        try {

            // Must run before the map is read. It consumes the request stream and can throw
            // IOException or ResponseException, both handled at the bottom.
            request.parseBody(files);

            if (files.containsKey("postData")) {

                String json= files.get("postData");
                // Malformed JSON throws JsonParseException, including its subclass
                // JsonSyntaxException, which is caught below and answered with 400.
                Article article = gson.fromJson(json, Article.class);


                try {
                    // Any exception from the lookup is answered with 500 and a fixed message,
                    // without the exception's own text.
                    articles = db.complineDao.findComponentLinesByParent(article);
                }

            catch (Exception e)
            {
                ErrorInfo error =new ErrorInfo();
                error.setCode(500);
                error.setUrl(request.getUri());
                error.setExceptionMessage("Cannot insert sales data");
                error.setInternalMessage("Cannot insert sales data");
                json=gson.toJson(error);
                return buildResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);

            }

                json=gson.toJson(articles);

                return buildResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
            }



            //error no post data
            ErrorInfo error=new ErrorInfo();
            // Reached when the body map holds no postData entry, for example on a POST with no
            // body.
            error.setCode(400);
            error.setUrl(request.getUri());
            error.setExceptionMessage("no post data found");
            error.setInternalMessage("no post data found");
            String json=gson.toJson(error);
            return buildResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);

        } catch (IOException ie)
        {
            ErrorInfo error=new ErrorInfo();
            error.setCode(500);
            error.setUrl(request.getUri());
            error.setExceptionMessage("SERVER INTERNAL ERROR: IOException: " + ie.getMessage());
            error.setInternalMessage("SERVER INTERNAL ERROR: IOException: " + ie.getMessage());
            String json=gson.toJson(error);
            return buildResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        } catch (NanoHTTPD.ResponseException re) {
            ErrorInfo error=new ErrorInfo();
            error.setCode(500);
            error.setUrl(request.getUri());
            error.setExceptionMessage(re.getMessage());
            error.setInternalMessage(re.getMessage());
            String json=gson.toJson(error);
            return buildResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        } catch (JsonParseException pe) {
            ErrorInfo error=new ErrorInfo();
            error.setCode(400);
            error.setUrl(request.getUri());
            error.setExceptionMessage(pe.getMessage());
            error.setInternalMessage(pe.getMessage());
            String json=gson.toJson(error);
            return buildResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
        }
    }

    protected NanoHTTPD.Response buildResponse(NanoHTTPD.Response.IStatus statusCode, String mimeType, String text) {
        // Content-Length uses the encoded byte count, which differs from the character count once
        // non-ASCII text appears.
        return NanoHTTPD.newFixedLengthResponse(statusCode, mimeType, new ByteArrayInputStream(text.getBytes()), text.getBytes().length);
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
