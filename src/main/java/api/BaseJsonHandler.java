/*
 * Base for JSON endpoints: fixes the MIME type to application/json and offers a helper that sends
 * a string as a fixed-length body.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import java.io.ByteArrayInputStream;

public class BaseJsonHandler extends RouterNanoHTTPD.DefaultHandler {
    protected NanoHTTPD.Response jsonResponse(NanoHTTPD.Response.IStatus statusCode, String mimeType, String json) {
        // Length is the encoded byte count, not the char count, so multi-byte characters are sized
        // correctly.
        return NanoHTTPD.newFixedLengthResponse(statusCode, mimeType, new ByteArrayInputStream(json.getBytes()), json.getBytes().length);
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public NanoHTTPD.Response.IStatus getStatus() {
        return NanoHTTPD.Response.Status.OK;
    }

    @Override
    public String getText() {
        return "not implemented";
    }

}
