/*
 * Serves pay methods from the local database as JSON over GET. With a name path variable it
 * returns the one matching pay method or a 404; otherwise it returns every stored pay method with
 * no filtering. The application and database come from the route's init parameters at indexes 0
 * and 1.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import android.util.Log;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.PayMethod;

import app.ui.AppDatabase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

public class PayMethodListNanolet extends RouterNanoHTTPD.DefaultStreamHandler {
    private static final String TAG = "l3.t";

    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> filePath, NanoHTTPD.IHTTPSession request) {
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase db = session.initParameter(1, AppDatabase.class);
        Gson gson = application.getGson();

        // name is a route path variable that the router puts into filePath, not a query parameter.
        if(filePath.containsKey("name")) {
            //getting name
            String name = filePath.get("name");
            try {
                PayMethod entity = db.payMethodDao.findByName(name);
                // A null result means no row has that name, and the reply then uses the real 404
                // status.
                if (entity != null) {
                    String json = gson.toJson(entity);
                    return buildResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
                } else {
                    ErrorInfo info = new ErrorInfo();
                    info.setCode(404);
                    info.setUrl(request.getUri());
                    info.setInternalMessage("pay method with name" + name + " not found");
                    info.setExceptionMessage("pay method with name" + name + " not found");
                    String json = gson.toJson(info);
                    return buildResponse(NanoHTTPD.Response.Status.NOT_FOUND, getMimeType(), json);
                }
            } catch (NumberFormatException ex) {
                Log.e(TAG,"name parameter is not a number");

                ErrorInfo info = new ErrorInfo();
                info.setCode(400);
                info.setUrl(request.getUri());
                info.setInternalMessage("id parameter is not a number");
                info.setExceptionMessage("id parameter is not a number");
                String json = gson.toJson(info);

                return buildResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
            }
        } else {
            // The full list is returned as the DAO gives it, with no type filtering.
            String json = gson.toJson(db.payMethodDao.getAll());
            return buildResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
        }
    }

    @Override
    public InputStream getData() {
        // Always throws, because responses are built directly in get.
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

    protected NanoHTTPD.Response buildResponse(NanoHTTPD.Response.IStatus status, String mimeType, String message) {
        // Length and stream use the same default-charset bytes, so Content-Length matches the
        // body.
        return NanoHTTPD.newFixedLengthResponse(status, mimeType, new ByteArrayInputStream(message.getBytes()), message.getBytes().length);
    }
}
