/*
 * Serves sales documents as JSON through the embedded NanoHTTPD router. Each handler takes the
 * application object and the database from the route's init parameters, at index 0 and 1,
 * serializes with the application's Gson and replies through jsonResponse from the base class.
 * getSales returns one document for an "id" path variable. Without one, it returns a day's list
 * for the "date" query parameter (yyyy-MM-dd), or for today when that parameter is absent, ordered
 * by the optional "asc" flag. Failures reply with a serialized ErrorInfo instead of sales data.
 */
package api;

import android.util.Log;

import app.ui.AppDatabase;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Sales;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SalesHandler2 extends BaseNanolet {

    private static final String tag = "l3.z";

    /**
     * Day-only pattern, so a parsed value is midnight of that day in the default time zone, and
     * that Date is what getSalesByDate receives.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Returns a Sales object built in memory, with docnum "0001" and the current time as its doc
     * date, so a client can see the JSON shape; no stored row is read.
     */
    @Override
    public Response sampleSales(UriResource session, Map<String, String> uriVars, IHTTPSession request) {

        // Index 0 must hold the application object and index 1 the database, as set in the route's
        // init parameters; a different order fails the class lookup.
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        AppDatabase db = session.initParameter(1, AppDatabase.class);
        Gson gson = app.getGson();
        Sales sales = new Sales();
        sales.setDocNum("0001");
        sales.setDocDate(new Date());
        String json = gson.toJson(sales);

        return jsonResponse(Response.Status.OK, contentType(), json);
    }

    /**
     * Chooses one of three paths: lookup by document number, list for a given day, or list for
     * today.
     */
    @Override
    public Response getSales(UriResource session, Map<String, String> uriVars, IHTTPSession request) {

        iReapApplication app = session.initParameter(0, iReapApplication.class);
        AppDatabase db = session.initParameter(1, AppDatabase.class);
        Gson gson = app.getGson();
        // A path id takes priority, so any date or asc query parameter is ignored on this path.
        if (uriVars.containsKey("id")) {
            String id = uriVars.get("id");
            Sales sales = db.salesDao.findSalesByDocNum(id);
            // Null means no row has that docnum, which is reported as 404 with the URI and the id
            // in both messages.
            if (sales == null) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setCode(HttpURLConnection.HTTP_NOT_FOUND);
                errorInfo.setUrl(request.getUri());
                errorInfo.setExceptionMessage("sales with docnum: " + id + " not found");
                errorInfo.setInternalMessage("sales with docnum: " + id + " not found");
                String json = gson.toJson(errorInfo);
                return jsonResponse(Response.Status.NOT_FOUND, contentType(), json);
            }
            String json = gson.toJson(sales);
            return jsonResponse(Response.Status.OK, contentType(), json);

        } else {

            // Ascending is the default and changes only when an "asc" parameter is present.
            boolean asc = true;
            if (request.getParameters().containsKey("date")) {

                // Only the first value of a repeated date parameter is used.
                String docDateParam = request.getParameters().get("date").get(0);
                if (request.getParameters().containsKey("asc")) {
                    try {
                        // Boolean.parseBoolean yields true only for "true" in any letter case, so
                        // "asc=1" or "asc=yes" set it to false.
                        asc = Boolean.parseBoolean(request.getParameters().get("asc").get(0));
                    } catch (Exception ex) {
                        Log.e(tag, String.valueOf(ex.getMessage()), ex);
                    }
                }
                try {
                    // Parsing reads from the start of the text and may ignore trailing characters;
                    // text that does not begin with the pattern, such as "abc", throws
                    // ParseException and gets a 400 reply.
                    Date docDate = dateFormat.parse(docDateParam);
                    List<Sales> sales = db.salesDao.getSalesByDate(docDate, asc);
                    String json = gson.toJson(sales);
                    return jsonResponse(Response.Status.OK, contentType(), json);
                } catch (ParseException ex) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(HttpURLConnection.HTTP_BAD_REQUEST);
                    errorInfo.setUrl(request.getUri());
                    errorInfo.setExceptionMessage("date parameter cannot be parsed");
                    errorInfo.setInternalMessage("date parameter cannot be parsed");
                    String json = gson.toJson(errorInfo);
                    return jsonResponse(Response.Status.BAD_REQUEST,
                            contentType(), json);
                }

            } else {
                // Formatting the current time and parsing it back drops the time of day, giving
                // the same midnight Date an explicit date parameter would give.
                Date currentDate = new Date();
                String currentDateParam = dateFormat.format(currentDate);
                if (request.getParameters().containsKey("asc")) {
                    try {
                        asc = Boolean.parseBoolean(request.getParameters().get("asc").get(0));
                    } catch (Exception ex) {
                        Log.e(tag, String.valueOf(ex.getMessage()), ex);
                    }
                }
                try {
                    Date docDate = dateFormat.parse(currentDateParam);
                    List<Sales> sales = db.salesDao.getSalesByDate(docDate, asc);
                    String json = gson.toJson(sales);
                    return jsonResponse(Response.Status.OK, contentType(), json);
                } catch (ParseException ex) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                    errorInfo.setUrl(request.getUri());
                    errorInfo.setExceptionMessage("invalid current date calculated");
                    errorInfo.setInternalMessage("invalid current date calculated");
                    String json = gson.toJson(errorInfo);
                    return jsonResponse(Response.Status.SERVICE_UNAVAILABLE,
                            contentType(), json);
                }
            }
        }
    }
}
