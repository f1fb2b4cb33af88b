/*
 * Volley request that delivers the response body as a UTF-8 string after gunzipping it, and can
 * send a JSON array as its request body. parseNetworkResponse always inflates the raw bytes, so a
 * response that is not gzip becomes a ParseError for the error listener. A successfully decoded
 * string reaches the success listener through deliverResponse.
 */
package app.sync;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;

public class GzipStringRequest extends Request<String> {
    private final Response.Listener<String> listener;
    private final String body;

    public GzipStringRequest(int method, String url,
                             Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.body = null;
    }

    public GzipStringRequest(int method, String url, JSONArray body,
                             Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        // The array is serialized once here; getBody returns the same text on every call.
        this.body = body == null ? null : body.toString();
    }

    /**
     * Copies the stream in 4 KB chunks until EOF and decodes once at the end, so multi-byte
     * characters split across chunks still decode correctly.
     */
    private String readGzipStream(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024*4];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, n);
        }
        return baos.toString("UTF-8");
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        final String result;
        try {
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(response.data);
            // The GZIPInputStream constructor reads the gzip header and throws IOException on
            // non-gzip data, which becomes a ParseError.
            result = readGzipStream(new GZIPInputStream(new BufferedInputStream(inputStream)));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
        // Cache headers come from the HTTP response so Volley's cache handles this entry like any
        // other.
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        // getBytes() uses the platform default charset, which is UTF-8 on Android and matches the
        // declared content type.
        return body == null ? null : body.getBytes();
    }

    @Override
    public String getBodyContentType() {
        // Declared on every request, including GETs that send no body.
        return "application/json; charset=utf-8";
    }
}
