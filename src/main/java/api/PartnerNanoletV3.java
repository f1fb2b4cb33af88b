/*
 * Exposes JSON endpoints for partners on the embedded NanoHTTPD router, backed by the local
 * database and the remote backend. GET needs a type of CUSTOMER or SUPPLIER. With a page
 * parameter, it returns a filtered page of 50 partners for the device's store. Without one, it
 * returns them all. POST forwards the posted partner JSON to the backend through the shared Volley
 * queue. It waits up to 20 seconds for the reply, then updates an existing local partner, for the
 * update route, or saves a new one on any other route. Body, parse, network and timeout failures
 * are answered with a serialized ErrorInfo from errorResponse.
 */
package api;

import fi.iki.elonen.NanoHTTPD;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.rallalin.ireappro.api.ApiService;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Partner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.ui.AppDatabase;
import app.ui.ApiUrls;
import app.ui.SalesFilter;
import app.ui.RequestManager;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.ResponseException;
import fi.iki.elonen.router.RouterNanoHTTPD.DefaultStreamHandler;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The route must pass, as init parameters 0, 1 and 2, the application, the database and the
 * ApiService; post uses all three, get only the first two.
 */
public class PartnerNanoletV3 extends DefaultStreamHandler {
	private static final String logTag = "l3.q";
	
	/**
	 * Both branches parse the body the same way. They differ in the backend URL, the HTTP verb,
	 * the DAO call, and the refresh broadcast that only the update branch sends.
	 */
	@Override
	public Response post(UriResource session, Map<String, String> header,
			IHTTPSession postProcessRequest) {
		iReapApplication app = session.initParameter(0, iReapApplication.class);
		AppDatabase db = session.initParameter(1, AppDatabase.class);
		ApiService service = session.initParameter(2, ApiService.class);
		Gson gson = app.getGson();
		
		// parseBody fills this map; a raw POST body ends up as one string under the key postData.
		Map<String, String> files = new HashMap<String, String>();
		// update of an existing partner; any other path creates a new one
		if ("v3/partner/update".equalsIgnoreCase(session.getUri())) {
			try {
				postProcessRequest.parseBody(files);
				
				if (files.containsKey("postData")) {
					String json = files.get("postData");
					Partner p;
					try {
						p = gson.fromJson(json, Partner.class);
						// An id not held locally returns 400 and nothing is sent to the backend.
						if (db.partnerDao.findPartnerById(p.getId()) == null) {
							return errorResponse(gson, 400, "cannot find partner with id: " + p.getId(),
									postProcessRequest.getUri());
						} else {
							// Uri.Builder encodes mobileid and userid into the query; a logged-in
							// user must be present.
							String url = Uri.parse(ApiUrls.PARTNER_UPDATE_V3).buildUpon()
									.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
									.appendQueryParameter("userid", String.valueOf(app.getLoggedInUser().getId()))
									.build().toString();
							
							// The raw posted JSON is forwarded rather than the Gson object, so
							// fields outside Partner survive the trip.
							JSONObject postData;
							try {
								postData = new JSONObject(json);
							} catch (JSONException e) {
								Log.e(logTag, "error creating JSONObject from: " + json);
								return errorResponse(gson, 400, "cannot convert posted data to JSONObject",
										postProcessRequest.getUri());
							}
							
							// Using the future as both listeners makes get return the reply or
							// throw ExecutionException on a Volley error.
							RequestFuture<JSONObject> future = RequestFuture.newFuture();
							JsonObjectRequest req = new JsonObjectRequest(Method.PUT, url, postData, future, future);
							
							RequestManager.getInstance().addToQueue(req);
							try {
								// Holds this server thread for at most 20 seconds.
								JSONObject response = future.get(20, TimeUnit.SECONDS);
								try {
									Partner result = gson.fromJson(response.toString(), Partner.class);
									// The locally updated row keeps its stored type whatever
									// the reply says. The reply text returned to the caller is not
									// changed.
									result.setType(db.partnerDao.findPartnerById(p.getId()).getType());
									
									// The local row is replaced only after the backend answered
									// successfully.
									db.partnerDao.updatePartner(result);
									
									// A local broadcast, sent through the service context, asks
									// listeners to reload after the update.
									Intent intent = new Intent("com.rallalin.ireappro.REFRESH");
                                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
									return jsonResponse(Response.Status.OK, getMimeType(), response.toString());
								} catch (JsonSyntaxException ex) {
									return errorResponse(gson, 500, "Invalid response from server " + ex.getMessage(),
											postProcessRequest.getUri());
								}
							} catch (InterruptedException exi) {
								return errorResponse(gson, 500, "Interupted " + exi.getMessage(), postProcessRequest.getUri());
							} catch (ExecutionException ex) {
								// 599 separates backend failures, an error reply or a timeout,
								// from request and parse errors, which use 400 or 500.
								return errorResponse(gson, 599, "Backend error " + ex.getMessage(), postProcessRequest.getUri());
							} catch (TimeoutException ex) {
								return errorResponse(gson, 599, "Timeout " + ex.getMessage(), postProcessRequest.getUri());
							}
						}
						
					} catch (JsonSyntaxException e) {
						return errorResponse(gson, 400, "cannot convert json data to partner object",
								postProcessRequest.getUri());
					}
				} else {
					return errorResponse(gson, 400, "no post data found", postProcessRequest.getUri());
				}				
			} catch (IOException ex) {
				// Both exceptions here come from parseBody reading the body.
				Log.e(logTag, ex.getMessage());
				return errorResponse(gson, 500, "SERVER INTERNAL ERROR: IOException: " +  ex.getMessage(),
						postProcessRequest.getUri());
			} catch (ResponseException ex) {
				Log.e(logTag, ex.getMessage());
				return errorResponse(gson, 500, ex.getMessage(), postProcessRequest.getUri());
			}
		}
		
		// Create path: any route that is not the update route.
		try {
			postProcessRequest.parseBody(files);
			
			if (files.containsKey("postData")) {
				String json = files.get("postData");
				Partner p;
				try {
					// Parsing into Partner rejects malformed input with 400 before the backend is
					// called.
					p = gson.fromJson(json, Partner.class);
				} catch (JsonSyntaxException e) {
					return errorResponse(gson, 400, "cannot convert json data to partner object",
							postProcessRequest.getUri());
				}
				
				String url = Uri.parse(ApiUrls.PARTNER_ADD_V3).buildUpon()
						.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
						.appendQueryParameter("userid", String.valueOf(app.getLoggedInUser().getId()))
						.build().toString();
				
				JSONObject postData;
				try {
					postData = new JSONObject(json);
				} catch (JSONException e) {
					Log.e(logTag, "error creating JSONObject from: " + json);
					return errorResponse(gson, 400, "cannot convert posted data to JSONObject",
							postProcessRequest.getUri());
				}
				
				RequestFuture<JSONObject> future = RequestFuture.newFuture();
				JsonObjectRequest req = new JsonObjectRequest(Method.POST, url, postData, future, future);
				
				RequestManager.getInstance().addToQueue(req);
				try {
					JSONObject response = future.get(20, TimeUnit.SECONDS);
					try {
						Partner result = gson.fromJson(response.toString(), Partner.class);
						// Saves the backend's reply, not the posted data, so the local copy
						// matches what the server returned; no broadcast follows.
						db.partnerDao.savePartner(result);
						return jsonResponse(Response.Status.OK, getMimeType(), response.toString());
					} catch (JsonSyntaxException ex) {
						return errorResponse(gson, 500, "Invalid response from server " + ex.getMessage(),
								postProcessRequest.getUri());
					}
				} catch (InterruptedException exi) {
					return errorResponse(gson, 500, "Interupted " + exi.getMessage(), postProcessRequest.getUri());
				} catch (ExecutionException ex) {
					return errorResponse(gson, 599, "Backend error " + ex.getMessage(), postProcessRequest.getUri());
				} catch (TimeoutException ex) {
					return errorResponse(gson, 599, "Timeout " + ex.getMessage(), postProcessRequest.getUri());
				}
			} else {
				return errorResponse(gson, 400, "no post data found", postProcessRequest.getUri());
			}				
		} catch (IOException ex) {
			Log.e(logTag, ex.getMessage());
			return errorResponse(gson, 500, "SERVER INTERNAL ERROR: IOException: " +  ex.getMessage(),
					postProcessRequest.getUri());
		} catch (ResponseException ex) {
			Log.e(logTag, ex.getMessage());
			return errorResponse(gson, 500, ex.getMessage(), postProcessRequest.getUri());
		}
	}

	/**
	 * With type and page, a page of search results is returned. With type alone, the full list is
	 * returned. A request without type gets 400, even if page is present.
	 */
	@Override
	public Response get(UriResource session, Map<String, String> header,
			IHTTPSession getProcessRequest) {
		iReapApplication app = session.initParameter(0, iReapApplication.class);
		AppDatabase db = session.initParameter(1, AppDatabase.class);
		
		Gson gson = app.getGson();
		
		if (getProcessRequest.getParameters().containsKey("type") && 
				getProcessRequest.getParameters().containsKey("page")) {
			String param;
			// page size
			int limit = 50;
			int offset = 0;
			String filter = "";
			
			if (getProcessRequest.getParameters().containsKey("page")) {
				String p = getProcessRequest.getParameters().get("page").get(0);
				try {
					// A non-numeric page returns 400 here, before the type is checked, so a bad
					// page is reported ahead of a bad type.
					offset = Integer.parseInt(p);
				} catch (NumberFormatException e) {
					String err = "invalid page value, must be a number";
					Log.e(logTag, err);
					ErrorInfo info = new ErrorInfo();
					info.setCode(400);
					info.setUrl(getProcessRequest.getUri());
					info.setInternalMessage(err);
					info.setExceptionMessage(err);
					String json = gson.toJson(info);
					return jsonResponse(Response.Status.BAD_REQUEST, getMimeType(), json);
				}
			}
			
			// Page index to row offset: page 0 gives offset 0, page 3 gives 3 × 50 = 150, so rows
			// 150 to 199 are asked for.
			offset = offset * limit;
			param = getProcessRequest.getParameters().get("type").get(0);
			
			if (getProcessRequest.getParameters().containsKey("filter")) {
				// The filter is optional and stays an empty string when absent; only its first
				// value is used.
				filter = getProcessRequest.getParameters().get("filter").get(0);
			}
			
			// The type check ignores case, but the value reaches the DAO as received.
			if (!"CUSTOMER".equalsIgnoreCase(param) && !"SUPPLIER".equalsIgnoreCase(param)) {
				String err = "invalid type value";
				Log.e(logTag, err + ": " + param);
				ErrorInfo info = new ErrorInfo();
				info.setCode(400);
				info.setUrl(getProcessRequest.getUri());
				info.setInternalMessage(err);
				info.setExceptionMessage(err);
				String json = gson.toJson(info);
				return jsonResponse(Response.Status.BAD_REQUEST, getMimeType(), json);
			} else {
				// The search is limited to the device's store and gets the page size, offset and
				// filter computed above.
				String json = gson.toJson(db.partnerDao.searchPartners(param,
						app.getDeviceStore().getId(), limit, offset, filter));
				return jsonResponse(Response.Status.OK, getMimeType(), json);
			}
		} else if (getProcessRequest.getParameters().containsKey("type")) {
			// Without page, no limit or filter applies and every partner of the type in the
			// device's store is returned.
			String param = getProcessRequest.getParameters().get("type").get(0);
			
			if (!"CUSTOMER".equalsIgnoreCase(param) && !"SUPPLIER".equalsIgnoreCase(param)) {
				String err = "invalid type value";
				Log.e(logTag, err + ": " + param);
				ErrorInfo info = new ErrorInfo();
				info.setCode(400);
				info.setUrl(getProcessRequest.getUri());
				info.setInternalMessage(err);
				info.setExceptionMessage(err);
				String json = gson.toJson(info);
				return jsonResponse(Response.Status.BAD_REQUEST, getMimeType(), json);
			} else {
				String json = gson.toJson(db.partnerDao.getPartnersByTypeAndStore(param, app.getDeviceStore().getId()));
				return jsonResponse(Response.Status.OK, getMimeType(), json);
			}
		} else {
			String err = "type value not found in query param";
			Log.e(logTag, err);
			ErrorInfo info = new ErrorInfo();
			info.setCode(400);
			info.setUrl(getProcessRequest.getUri());
			info.setInternalMessage("invalid type value");
			info.setExceptionMessage("invalid type value");
			String json = gson.toJson(info);
			return jsonResponse(Response.Status.BAD_REQUEST, getMimeType(), json);
		}
	}
	
	/**
	 * Builds an ErrorInfo from code, message and request URI, repeating the message in both
	 * message fields, and serializes it with the given Gson.
	 */
	protected Response errorResponse(Gson gson, int code, String message,
			String requestUri) {
		ErrorInfo info = new ErrorInfo();
		info.setCode(code);
		info.setUrl(requestUri);
		info.setExceptionMessage(message);
		info.setInternalMessage(message);
		String json = gson.toJson(info);
		return jsonResponse(Response.Status.INTERNAL_ERROR, getMimeType(), json);
	}
	
	/**
	 * The content length uses the encoded byte count, so text with multi-byte characters is not
	 * cut short.
	 */
	protected Response jsonResponse(Response.IStatus status, String mimeType, String json) {
		return NanoHTTPD.newFixedLengthResponse(status, mimeType,
				new java.io.ByteArrayInputStream(json.getBytes()), json.getBytes().length);
	}
	
	@Override
	public InputStream getData() {
		// Responses are always built by jsonResponse, so reading data as a stream is refused.
		throw new IllegalStateException("this method should not be called in a text based nanolet");
	}

	@Override
	public String getMimeType() {
		return "application/json";
	}

	/**
	 * A fixed default; post and get set the status of each response themselves.
	 */
	@Override
	public Response.IStatus getStatus() {
		return Response.Status.OK;
	}

}
