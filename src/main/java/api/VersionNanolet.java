/*
 * Answers GET with the app's own version code and version name, read from the package manager and
 * returned as a small JSON object. The body is written as bytes with a fixed length. If the
 * package entry is not found, the body is left empty with status OK. Any other exception becomes a
 * 503 response carrying an ErrorInfo.
 */
package api;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD.DefaultStreamHandler;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

public class VersionNanolet extends DefaultStreamHandler {
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    public VersionNanolet() {
    }

    @Override
    public NanoHTTPD.Response get(UriResource session, Map<String, String> path_parameter, NanoHTTPD.IHTTPSession request) {
        iReapApplication app= session.initParameter(0,iReapApplication.class);
        Gson gson=app.getGson();

        try {
            // Starts empty, and stays empty if the package lookup throws NameNotFoundException.
            String version = "";
            try {
                // Flag 0 asks for the basic package info, which already includes versionCode and
                // versionName.
                PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                JsonObject jsonObject=new JsonObject();
                jsonObject.addProperty("versionCode",pInfo.versionCode);
                jsonObject.addProperty("versionName",pInfo.versionName);
                // JsonObject.toString gives compact JSON, for example
                // {"versionCode":12,"versionName":"1.4"}, with no spaces.
                version=jsonObject.toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return buildResponse(NanoHTTPD.Response.Status.OK, getMimeType(), version);

        } catch (Exception e) {
            ErrorInfo error = new ErrorInfo();
            error.setCode(500);
            error.setUrl(request.getUri());
            error.setExceptionMessage("invalid current date calculated");
            error.setInternalMessage("invalid current date calculated");

            String json = gson.toJson(error);

            return buildResponse(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, getMimeType(), json);
        }

    }

    protected NanoHTTPD.Response buildResponse(NanoHTTPD.Response.IStatus statusCode, String mimeType, String text) {
        // The byte count sets Content-Length, so an empty version string gives a zero-length body.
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
