/*
 * Reads the application and database from the route's init parameters 0 and 1. It then either
 * looks up one order by the id path variable or parses the date, page, asc and others query
 * parameters into a paged query for one day. A missing order yields 404, and a date or page that
 * cannot be parsed yields 400. Both are JSON bodies built by error, which the subclass also uses.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.SalesOrder;

import app.ui.AppDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Serves sales orders as JSON: one by docnum when the route carries an id, else a page of 20
 * orders of one day (the date parameter's day, else today), as the sales order list shows them.
 */
public class SalesOrderHandler extends BaseJsonHandler {

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> uriVars, NanoHTTPD.IHTTPSession request) {
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        AppDatabase db = session.initParameter(1, AppDatabase.class);
        Gson gson = app.getGson();
        Map<String, List<String>> params = request.getParameters();
        try {
            if (uriVars.containsKey("id")) {
                SalesOrder order = db.salesOrderDao.findByDocNum(uriVars.get("id"));
                if (order == null) {
                    return error(gson, NanoHTTPD.Response.Status.NOT_FOUND, "sales order with docnum: " + uriVars.get("id") + " not found", request.getUri());
                }
                return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(), gson.toJson(order));
            }
            // With no date parameter, today is formatted and parsed back, which drops the time of
            // day so the query gets midnight of today. Only the first value of a repeated
            // parameter is used.
            Date date = params.containsKey("date") ? dateFormat.parse(params.get("date").get(0)) : dateFormat.parse(dateFormat.format(new Date()));
            // Page is zero-based, so page 2 skips 20 * 2 = 40 orders and returns the next 20.
            int page = params.containsKey("page") ? Integer.parseInt(params.get("page").get(0)) : 0;
            // asc defaults to true when absent and others to false. Boolean.parseBoolean is true
            // only for "true" in any case, so asc=yes sorts descending.
            boolean asc = !params.containsKey("asc") || Boolean.parseBoolean(params.get("asc").get(0));
            boolean others = params.containsKey("others") && Boolean.parseBoolean(params.get("others").get(0));
            List<SalesOrder> orders = db.salesOrderDao.findByDatePaged(date, 20, 20 * page, asc, others);
            return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(), gson.toJson(orders));
        } catch (ParseException | NumberFormatException ex) {
            return error(gson, NanoHTTPD.Response.Status.BAD_REQUEST, "date or page parameter cannot be parsed", request.getUri());
        }
    }

    protected NanoHTTPD.Response error(Gson gson, NanoHTTPD.Response.Status status, String message, String uri) {
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.setCode(status.getRequestStatus());
        errorInfo.setUrl(uri);
        errorInfo.setExceptionMessage(message);
        // Both messages carry the same text, and the code is the numeric HTTP status, such as 404.
        errorInfo.setInternalMessage(message);
        return jsonResponse(status, getMimeType(), gson.toJson(errorInfo));
    }
}
