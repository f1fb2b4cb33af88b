/*
 * Answers GET requests for a document counter of one object type on one day. The object path
 * segment is normalised to SALES or SO, and the date segment is parsed as yyyy-MM-dd. The pair is
 * then looked up through the counter DAO. A found counter is returned as JSON with status OK. An
 * unknown or missing object type, or a missing or unparseable date, gives 400, and no match gives
 * 404, each as a serialized ErrorInfo.
 */
package api;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.ErrorInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import app.ui.AppDatabase;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

public class CounterNanolet extends BaseJsonHandler {
    /**
     * Pattern for the date path segment. SimpleDateFormat is lenient by default, so out-of-range
     * fields such as month 13 roll over instead of failing. parse(String) also ignores any text
     * after a valid prefix.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    public CounterNanolet() {
    }

    @Override
    public NanoHTTPD.Response get(UriResource session, Map<String, String> path_parameter, NanoHTTPD.IHTTPSession request) {
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        AppDatabase db = session.initParameter(1, AppDatabase.class);

        Gson gson = app.getGson();

        // Both values come from the route pattern. When the object segment is absent, control
        // falls through to the 400 response at the end.
        if (path_parameter.containsKey("object")) {
            String objectValue = path_parameter.get("object");

            String object = null;

            // Matching ignores case, so sales, Sales and SALES all map to the key SALES. Any name
            // other than these two is rejected with 400.
            if ("sales".equalsIgnoreCase(objectValue)) {
                object = "SALES";
            } else if ("SO".equalsIgnoreCase(objectValue)) {
                object = "SO";
            } else {

                ErrorInfo error = new ErrorInfo();
                error.setCode(400);
                error.setUrl(request.getUri());
                error.setExceptionMessage("required object type not found in the path");
                error.setInternalMessage("required object type not found in the path");
                String json = gson.toJson(error);
                return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
            }
            if (path_parameter.containsKey("date")) {
                String usDate = path_parameter.get("date");
                Date docDate;

                Counter counter = null;
                try {
                    // The parsed Date holds midnight in the default time zone, and that instant is
                    // what the DAO receives.
                    docDate = sdf.parse(usDate);
                    counter = db.counterDao.find(object,docDate);
                } catch (ParseException pe) {
                    ErrorInfo error = new ErrorInfo();

                    error.setCode(400);
                    error.setUrl(request.getUri());
                    error.setExceptionMessage("unparseable date parameter: " + usDate);
                    error.setInternalMessage("unparseable date parameter: " + usDate);

                    String json = gson.toJson(error);
                    return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
                }

                // A null result means no row matched; it is reported as 404 with the requested
                // date echoed back.
                if (counter != null) {
                    String json = gson.toJson(counter);
                    return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
                } else {
                    ErrorInfo error = new ErrorInfo();

                    error.setCode(404);
                    error.setUrl(request.getUri());
                    error.setExceptionMessage("no counter found on date: " + usDate);
                    error.setInternalMessage("no counter found on date: " + usDate);

                    String json = gson.toJson(error);
                    return jsonResponse(NanoHTTPD.Response.Status.NOT_FOUND, getMimeType(), json);
                }

            } else {
                ErrorInfo error = new ErrorInfo();
                error.setCode(400);
                error.setUrl(request.getUri());
                error.setExceptionMessage("no parseable date parameter in the path");
                error.setInternalMessage("no parseable date parameter in the path");
                String json = gson.toJson(error);
                return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);

            }


        }


        // Shared fallback for requests whose path carries no object segment.
        ErrorInfo error = new ErrorInfo();
        error.setCode(400);
        error.setUrl(request.getUri());
        error.setExceptionMessage("required object type not found in the path");
        error.setInternalMessage("required object type not found in the path");
        String json = gson.toJson(error);
        return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);


    }
}
