/*
 * Answers any GET on its route with a fixed plain-text server banner and status OK, without
 * reading the request.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import java.util.Map;

public class WelcomeHandler extends BaseNanolet {

    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> headers, NanoHTTPD.IHTTPSession request) {
        // The text/plain type passed here overrides the handler's default MIME type.
        return jsonResponse(NanoHTTPD.Response.Status.OK, "text/plain", "iREAP POS PRO MultiDevice Server");
    }
}
