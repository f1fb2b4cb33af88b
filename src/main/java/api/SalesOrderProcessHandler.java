/*
 * Replaces the parent's GET with a single searchNew query, paged the same way at 20 per page with
 * offset 20 * page. A page that is not an integer gets the parent's 400 error helper. The id path
 * variable and the date parameters are ignored here.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;

import app.ui.AppDatabase;

import java.util.List;
import java.util.Map;

/**
 * Serves the received sales orders still waiting to be processed into a sale (status NEW), a
 * page of 20, filtered by the keyword parameter when given.
 */
public class SalesOrderProcessHandler extends SalesOrderHandler {

    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> uriVars, NanoHTTPD.IHTTPSession request) {
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        AppDatabase db = session.initParameter(1, AppDatabase.class);
        Gson gson = app.getGson();
        Map<String, List<String>> params = request.getParameters();
        try {
            int page = params.containsKey("page") ? Integer.parseInt(params.get("page").get(0)) : 0;
            // Without a keyword, null is passed to searchNew; with several, only the first is
            // used.
            String keyword = params.containsKey("keyword") ? params.get("keyword").get(0) : null;
            return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(), gson.toJson(db.salesOrderDao.searchNew(20, 20 * page, keyword)));
        } catch (NumberFormatException ex) {
            return error(gson, NanoHTTPD.Response.Status.BAD_REQUEST, "invalid page value, must be a number", request.getUri());
        }
    }
}
