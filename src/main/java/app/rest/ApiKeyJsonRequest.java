/*
 * Volley JSON request that sends two headers with every call: the mobile id given to the
 * constructor, and an XCode that ApiUrls.computeXCode derives from the url kept in a field.
 */
package app.rest;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import app.ui.ApiUrls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiKeyJsonRequest extends JsonObjectRequest {

	private String mobileId;
	private String url;
	
	public ApiKeyJsonRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String mobileId) {
		super(method, url, jsonRequest, listener, errorListener);
		this.mobileId = mobileId;
		this.url = url;
	}
	
	//every request carries the mobile id and an xcode computed from its url
	@Override 
	  public Map<String, String> getHeaders() { 
	// The map is built anew on each call and the parent's headers are not merged in, so the
	// request carries exactly these two headers.
	Map<String,String> headers = new HashMap<String, String>();
	
		headers.put("MobileIdx", mobileId);
		headers.put("XCode", ApiUrls.computeXCode(url));        
	    return headers;
	  }
}
