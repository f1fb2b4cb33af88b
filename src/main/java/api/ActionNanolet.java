/*
 * Answers GET with every action in the database as JSON, status OK. The application and database
 * are read from the route's init parameters at index 0 and 1, so the route must register them in
 * that order.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import com.rallalin.ireappro.iReapApplication;

import app.ui.AppDatabase;

import java.util.Map;

/**
 * Serves all actions (the permissions a role can hold) as JSON.
 */
public class ActionNanolet extends BaseJsonHandler {

    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> uriVars, NanoHTTPD.IHTTPSession request) {
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        AppDatabase db = session.initParameter(1, AppDatabase.class);
        String json = app.getGson().toJson(db.actionDao.listAllActions());
        return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
    }
}
