/*
 * Serves JSON endpoints for partners through the embedded NanoHTTPD router. A GET with a type of
 * CUSTOMER or SUPPLIER returns every stored partner of that type for the device's store, read from
 * the local database. A POST forwards the posted partner JSON to the backend through the shared
 * Volley queue and waits up to 20 seconds for the reply. It then writes the returned partner
 * locally: as an update of a partner already held, for the update route, or as a new save on any
 * other route. Body, parse, network and timeout failures become a serialized ErrorInfo built by
 * errorResponse.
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
 * The route must supply, as init parameters 0, 1 and 2, the application, the database and the
 * ApiService; post reads all three, get only the first two.
 */
public class PartnerNanoletV2 extends DefaultStreamHandler {
	private static final String logTag = "l3.p";
	
	/**
	 * Create and update parse the body the same way. They differ in the backend URL, the HTTP verb
	 * (PUT or POST), the DAO call, and whether a refresh broadcast is sent.
	 */
	@Override
	public Response post(UriResource session, Map<String, String> header,
			IHTTPSession postProcessRequest) {
		// The application also supplies the Gson instance, the logged-in user and the device store
		// used below.
		iReapApplication app = session.initParameter(0, iReapApplication.class);
		AppDatabase db = session.initParameter(1, AppDatabase.class);
		ApiService service = session.initParameter(2, ApiService.class);
		Gson gson = app.getGson();
		
		// Filled by parseBody; for a raw POST body NanoHTTPD stores the whole text under the key
		// postData, which both paths look for.
		Map<String, String> files = new HashMap<String, String>();
		// update of an existing partner; any other path creates a new one
		if ("v2/partner/update".equalsIgnoreCase(session.getUri())) {
			try {
				postProcessRequest.parseBody(files);
				
				if (files.containsKey("postData")) {
					String json = files.get("postData");
					Partner p;
					try {
						p = gson.fromJson(json, Partner.class);
						// The partner must already exist locally; an unknown id returns 400 before
						// any backend call is made.
						if (db.partnerDao.findPartnerById(p.getId()) == null) {
							return errorResponse(gson, 400, "cannot find partner with id: " + p.getId(),
									postProcessRequest.getUri());
						} else {
							// mobileid and userid travel as query parameters, encoded by
							// Uri.Builder; this needs a logged-in user.
							String url = Uri.parse(ApiUrls.PARTNER_UPDATE_V2).buildUpon()
									.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
									.appendQueryParameter("userid", String.valueOf(app.getLoggedInUser().getId()))
									.build().toString();
							
							// The posted text is sent as received rather than re-serialized from
							// the Gson object, so fields Partner does not map still reach the
							// backend.
							JSONObject postData;
							try {
								postData = new JSONObject(json);
							} catch (JSONException e) {
								Log.e(logTag, "error creating JSONObject from: " + json);
								return errorResponse(gson, 400, "cannot convert posted data to JSONObject",
										postProcessRequest.getUri());
							}
							
							// The future serves as both success and error listener, so a Volley
							// error comes back as an ExecutionException from get.
							RequestFuture<JSONObject> future = RequestFuture.newFuture();
							JsonObjectRequest req = new JsonObjectRequest(Method.PUT, url, postData, future, future);
							
							RequestManager.getInstance().addToQueue(req);
							try {
								// Blocks this server thread until the reply arrives or 20 seconds
								// pass.
								JSONObject response = future.get(20, TimeUnit.SECONDS);
								try {
									Partner result = gson.fromJson(response.toString(), Partner.class);
									// The locally updated row keeps its stored type, whatever
									// type the reply carries. The reply text returned to the
									// caller is left unchanged.
									result.setType(db.partnerDao.findPartnerById(p.getId()).getType());
									
									// Written only after the backend accepted the change, so the
									// local row follows the server's reply.
									db.partnerDao.updatePartner(result);
									
									// Tells local receivers to reload, sent through the service's
									// context; only the update path broadcasts.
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
								// 599 marks a failure of the backend call itself: an error reply
								// here, or no reply within 20 seconds below.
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
				// IOException and ResponseException come from parseBody reading the request body.
				Log.e(logTag, ex.getMessage());
				return errorResponse(gson, 500, "SERVER INTERNAL ERROR: IOException: " +  ex.getMessage(),
						postProcessRequest.getUri());
			} catch (ResponseException ex) {
				Log.e(logTag, ex.getMessage());
				return errorResponse(gson, 500, ex.getMessage(), postProcessRequest.getUri());
			}
		}
		
		// Create path, reached for any route other than the update route.
		try {
			postProcessRequest.parseBody(files);
			
			if (files.containsKey("postData")) {
				String json = files.get("postData");
				Partner p;
				try {
					// A body Gson cannot map to Partner is rejected with 400 before any request
					// goes out.
					p = gson.fromJson(json, Partner.class);
				} catch (JsonSyntaxException e) {
					return errorResponse(gson, 400, "cannot convert json data to partner object",
							postProcessRequest.getUri());
				}
				
				String url = Uri.parse(ApiUrls.PARTNER_ADD_V2).buildUpon()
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
						// The partner saved is the backend's reply, so the local copy carries
						// whatever values the backend returned; no refresh broadcast is sent on
						// this path.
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
	 * Requires the type query parameter; only its first value is read, and the check ignores case.
	 */
	@Override
	public Response get(UriResource session, Map<String, String> header,
			IHTTPSession getProcessRequest) {
		iReapApplication app = session.initParameter(0, iReapApplication.class);
		AppDatabase db = session.initParameter(1, AppDatabase.class);
		
		Gson gson = app.getGson();
		
		if (getProcessRequest.getParameters().containsKey("type")) {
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
				// The type string is passed to the DAO as received, together with the id of the
				// device's store.
				String json = gson.toJson(db.partnerDao.getPartnersByTypeAndStore(param, app.getDeviceStore().getId()));
				return jsonResponse(Response.Status.OK, getMimeType(), json);
			}
		} else {
			// A request with no type parameter at all is rejected with 400.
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
	 * Packs code, message and request URI into an ErrorInfo and serializes it with the given Gson;
	 * the one message fills both message fields.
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
	 * The length is the byte count of the encoded text, not its character count, so multi-byte
	 * characters are sized correctly.
	 */
	protected Response jsonResponse(Response.IStatus status, String mimeType, String json) {
		return NanoHTTPD.newFixedLengthResponse(status, mimeType,
				new java.io.ByteArrayInputStream(json.getBytes()), json.getBytes().length);
	}
	
	@Override
	public InputStream getData() {
		// Every response here is built by jsonResponse, so the stream-based data path is refused.
		throw new IllegalStateException("this method should not be called in a text based nanolet");
	}

	@Override
	public String getMimeType() {
		return "application/json";
	}

	/**
	 * Fixed default; each handler sets its own status when it builds a response.
	 */
	@Override
	public Response.IStatus getStatus() {
		return Response.Status.OK;
	}

}
