/*
 * A GET runs get, then getSales, then sampleSales, then the parent's get. A subclass that
 * overrides getSales replaces the answer, and contentType reports the handler's MIME type.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import java.util.Map;

/**
 * A JSON nanolet whose GET answers through getSales. A subclass overrides get or getSales.
 */
public class BaseNanolet extends BaseJsonHandler {

    protected String contentType() {
        return getMimeType();
    }

    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> uriVars, NanoHTTPD.IHTTPSession request) {
        return getSales(session, uriVars, request);
    }

    public NanoHTTPD.Response getSales(RouterNanoHTTPD.UriResource session, Map<String, String> uriVars, NanoHTTPD.IHTTPSession request) {
        return sampleSales(session, uriVars, request);
    }

    public NanoHTTPD.Response sampleSales(RouterNanoHTTPD.UriResource session, Map<String, String> uriVars, NanoHTTPD.IHTTPSession request) {
        // Using super reaches BaseJsonHandler's get directly; calling this class's own get would
        // loop back into getSales.
        return super.get(session, uriVars, request);
    }
}
