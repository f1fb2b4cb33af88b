/*
 * Sends form fields and files to a server as one multipart/form-data body through Volley, and
 * passes the raw NetworkResponse to the listener given at construction. Subclasses supply the text
 * fields by overriding getParams() and the files by overriding getFileParts(). getBody() writes
 * each text field, then each file, each opened by a separator line, and ends with the closing
 * boundary. getBodyContentType() announces the same boundary string, so the header and the body
 * both depend on the single boundary field of the instance.
 */
package app.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Volley request that posts a multipart/form-data body: the text fields from getParams() and the
 * files from getFileParts(), keyed by their form field names. The raw response is handed on.
 */
public class MultipartUploadRequest extends Request<NetworkResponse> {

	/**
	 * Fixed once per request from the clock at construction; the Content-Type header and every
	 * separator in the body must use this one value, or the server cannot split the parts.
	 */
	private final String boundary = "ireap-" + System.currentTimeMillis();
	private final Response.Listener<NetworkResponse> listener;

	public MultipartUploadRequest(int method, String url, Response.Listener<NetworkResponse> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	/**
	 * The files to send; none unless overridden.
	 */
	protected Map<String, FilePart> getFileParts() throws AuthFailureError {
		return null;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Map<String, String> params = getParams();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + e.getValue() + "\r\n");
				}
			}
			Map<String, FilePart> files = getFileParts();
			if (files != null) {
				for (Map.Entry<String, FilePart> e : files.entrySet()) {
					FilePart part = e.getValue();
					write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"; filename=\"" + part.getFileName() + "\"\r\nContent-Type: " + part.getType() + "\r\n\r\n");
					// A part with null content still gets its headers, so the field is sent as a
					// zero-length file.
					if (part.getContent() != null) {
						out.write(part.getContent());
					}
					// The CRLF ends the part's bytes; the next separator has to start on a fresh
					// line.
					write(out, "\r\n");
				}
			}
			// The closing boundary carries two trailing dashes and is written even when there are
			// no parts, giving a body of this line alone.
			write(out, "--" + boundary + "--\r\n");
		} catch (IOException e) {
			// On a write failure the method returns null rather than a partly written body.
			return null;
		}
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
		try {
			// The response is not parsed; only its cache headers are read, and the whole
			// NetworkResponse goes to deliverResponse.
			return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(NetworkResponse response) {
		listener.onResponse(response);
	}

	/**
	 * One file of the body: its name, its bytes and its MIME type.
	 */
	public static class FilePart {
		private final String fileName;
		private final byte[] content;
		private final String type;

		public FilePart(String fileName, byte[] content, String type) {
			this.fileName = fileName;
			this.content = content;
			this.type = type;
		}

		public String getFileName() {
			return fileName;
		}

		public byte[] getContent() {
			return content;
		}

		public String getType() {
			return type;
		}
	}
}
