/*
 * Retained fragment that fetches the device record for a mobile id and reports it through
 * DeviceListener. searchDevice queues a GET via RequestManager, sets the flag that isSearching
 * exposes and calls onSearchStarted. The success callback parses a Device, and the error callback
 * builds an ErrorInfo that carries the request url; a 404 arrives as two nulls.
 */
package app.rest;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.ui.ApiUrls;
import app.ui.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.ErrorInfo;

import org.json.JSONObject;

public class DeviceLookupFragment extends Fragment {
	/**
	 * Holds the url of the latest search, and both callbacks read it for ErrorInfo, so a new
	 * search started before an older one answers changes the url the older one reports.
	 */
	private String url;
	private String tag;
	
	private iReapApplication app;
	
	private boolean searching = false;
	
	public interface DeviceListener {
		public void onSearchStarted(String tag);
		public void onDeviceResult(ErrorInfo errInfo, Device device);
	}

	private DeviceListener listener;
	
	public DeviceLookupFragment() {
		
	}
	
	public static DeviceLookupFragment newInstance(String tag) {
		DeviceLookupFragment frgmt = new DeviceLookupFragment();
		Bundle args = new Bundle();
		args.putString("tag", tag);
		frgmt.setArguments(args);
		return frgmt;
		
	}
	
	public void searchDevice(String mobileId){
		
		// For example, mobile id "a b" gives mobileid=a%20b appended to deviceUrl.
		url = Uri.parse(ApiUrls.deviceUrl).buildUpon()
				.appendQueryParameter("mobileid", mobileId)
				.build()
				.toString();
		
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					Gson gson = app.getGson();
					// A Gson failure is caught below and reported as code 1 with the request url.
					Device device = gson.fromJson(response.toString(), Device.class);
					if(listener != null) {
						listener.onDeviceResult(null, device);
					}
				} catch (Exception e) {
					Log.e("FindDeviceFragment", "error parsing json result: "+response.toString());
					ErrorInfo errInfo = new ErrorInfo();
					errInfo.setCode(1);
					errInfo.setExceptionMessage("Invalid response, error parsing result");
					errInfo.setInternalMessage("Invalid response, error parsing result");
					errInfo.setUrl(url);
						if(listener != null) {
							listener.onDeviceResult(errInfo, null);
						}
					}
				finally {
					// Cleared in finally so that a parse failure does not leave isSearching true.
					searching = false;
				}
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				searching = false;
				ErrorInfo errInfo = null;
				Gson gson = app.getGson();
				// No networkResponse means no HTTP reply and becomes code 0; otherwise the body is
				// parsed as the server's ErrorInfo.
				if(volleyError.networkResponse != null) {
					int status = volleyError.networkResponse.statusCode;
					Log.e(getClass().getName(), "status code: "+status);
					
					String json = new String(volleyError.networkResponse.data);
					Log.e(getClass().getName(), "errJson: "+json);
					try {
						errInfo = gson.fromJson(json, ErrorInfo.class);
						// An empty body parses to null; throwing moves it to the code 1 fallback,
						// which uses Volley's message when there is one.
						if(errInfo == null) {
							throw new IllegalStateException("empty error body");
						}
					}
					catch(Exception e) {
						Log.e(getClass().getName(), "error parsing json string: "+json);
						errInfo = new ErrorInfo();
						errInfo.setCode(1);
						errInfo.setUrl(url);
						if(volleyError.getMessage() != null) {
							errInfo.setExceptionMessage(volleyError.getMessage());
							errInfo.setInternalMessage(volleyError.getMessage());
						}
						else {
							errInfo.setExceptionMessage("error parsing message");
							errInfo.setInternalMessage("error parsing message");
						}
					}
				}
				else {
					errInfo = new ErrorInfo();
					errInfo.setCode(0);
					errInfo.setUrl(url);
					errInfo.setExceptionMessage("network error");
					errInfo.setInternalMessage("network error");
				}
				// A 404 becomes onDeviceResult(null, null), meaning no device was found rather
				// than a failure.
				if(errInfo.getCode() == 404) {
					if(listener != null) {
						listener.onDeviceResult(null, null);
					}
				}
				else if(listener != null) {
					listener.onDeviceResult(errInfo, null);
				}
			}
			
		});
		
		RequestManager.getInstance().addToQueue(request);
		searching = true;
		if(listener != null) {
			listener.onSearchStarted(tag);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity must implement DeviceListener or this cast throws.
		listener = (DeviceListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		app = (iReapApplication) getActivity().getApplication();
		tag = getArguments().getString("tag");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	/**
	 * True from queueing until one of the two callbacks runs.
	 */
	public boolean isSearching() {
		return searching;
	}
	
}
