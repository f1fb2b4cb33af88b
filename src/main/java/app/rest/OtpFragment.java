/*
 * Runs a two-step one-time-password exchange for a phone number or an email address and reports
 * the outcome to the hosting activity through OtpCallback. A request method serializes a
 * RegistrationVerification and POSTs it to the request endpoint. If the reply can be parsed, that
 * whole reply is sent unchanged as the body of a second POST to the matching submit endpoint,
 * which carries the language as a query parameter. A failure at any step becomes an ErrorInfo and
 * goes to the same callback method that reports success with null. The fragment keeps itself
 * across configuration changes, so queued listeners report to whichever activity is attached.
 */
package app.rest;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.RegistrationVerification;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpFragment extends Fragment {

	/**
	 * The hosting activity must implement this, since onAttach casts the activity to it; each
	 * result method is tied to one channel and is called when that channel's exchange ends.
	 */
	public interface OtpCallback {
		
		// errorInfo is null when the phone OTP was sent successfully
		public void onPhoneOtpResult(ErrorInfo errorInfo);
		
		// errorInfo is null when the email OTP was sent successfully
		public void onEmailOtpResult(ErrorInfo errorInfo);
		
		/**
		 * Called with the tag given to newInstance once the first request has been queued; it is
		 * not called when the request body cannot be built.
		 */
		public void onOtpRequested(String tag);
	}
		
	/**
	 * Set true once the first request is queued, and it stays true across the hop from the request
	 * call to the submit call. It is cleared on each path that hands a result or error to the
	 * callback.
	 */
	private boolean pending = false;
	private OtpCallback callback;
	private iReapApplication app;
	/**
	 * Read from the arguments in onCreate and passed back unchanged through onOtpRequested.
	 */
	private String tag;
	/**
	 * Only the submit URLs use this, as the lang query parameter; each request method overwrites
	 * it, so a submit uses the language from the most recent request call.
	 */
	private String language = "En";
	
	/**
	 * Maps a Volley failure to an ErrorInfo: code 0 when no HTTP response came back, the server's
	 * own ErrorInfo when the body parses, and code 1 otherwise; code 2 is left to callers whose
	 * request body could not be built. For example, a 500 reply with an empty body makes Gson
	 * return null, which is thrown into the catch and becomes code 1 with Volley's message or the
	 * fallback text.
	 */
	private ErrorInfo toErrorInfo(VolleyError volleyError) {
		ErrorInfo errorInfo = null;
		NetworkResponse response = volleyError.networkResponse;
		Gson gson = app.getGson();
		if (response != null) {
			int statusCode = volleyError.networkResponse.statusCode;
			Log.e(getClass().getName(), "status code: " + statusCode);
			// The raw bytes are decoded with the platform default charset.
			String errJson = new String(volleyError.networkResponse.data);
			Log.e(getClass().getName(), "errJson: " + errJson);
			try {
				errorInfo = gson.fromJson(errJson, ErrorInfo.class);
				if (errorInfo == null) {
					// an empty body must not be reported as success
					throw new IllegalStateException("empty error body");
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), "error parsing json string: " + errJson);
				errorInfo = new ErrorInfo();
				errorInfo.setCode(1);
				errorInfo.setUrl("");
				if (volleyError.getMessage() != null) {
					errorInfo.setExceptionMessage(volleyError.getMessage());
					errorInfo.setInternalMessage(volleyError.getMessage());
				} else {
					errorInfo.setExceptionMessage("error parsing message");
					errorInfo.setInternalMessage("error parsing message");
				}
			}
		} else {
			errorInfo = new ErrorInfo();
			errorInfo.setCode(0);
			errorInfo.setUrl("");
			errorInfo.setExceptionMessage("network error");
			errorInfo.setInternalMessage("network error");
		}
		return errorInfo;
	}

	/**
	 * The tag must go through the arguments bundle because onCreate reads it from there; created
	 * any other way, getArguments() is null and onCreate throws.
	 */
	public static OtpFragment newInstance(String tag) {
		OtpFragment res = new OtpFragment();
		Bundle args = new Bundle();
		args.putString("tag", tag);
		res.setArguments(args);
		return res;
	}
	
	// Sends the verification returned by requestPhoneOtp on to the OTP endpoint
	private void submitPhoneOtp(String requestBodyJson) {
		// The language comes from the preceding request call and is percent-encoded by
		// Uri.Builder, so "En" gives a URL ending in ?lang=En.
		String url = Uri.parse(ApiUrls.PHONE_OTP_SUBMIT_URL)
				.buildUpon()
				.appendQueryParameter("lang", language)
				.build()
				.toString();
		JsonObjectRequest request = null;
		
		JSONObject body = null;
		try {
			// A body that is not a JSON object ends the exchange here with code 2, and nothing is
			// sent.
			body = new JSONObject(requestBodyJson);
		} catch(JSONException jsonex) {
			Log.e("OtpFragment", "error creating JSONObject from: " + requestBodyJson);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.setCode(2);
			errorInfo.setUrl("");
			errorInfo.setExceptionMessage("error preparing request object");
			errorInfo.setInternalMessage("error preparing request object");
			this.pending = false;
			if (callback != null) {
				callback.onPhoneOtpResult(errorInfo);
			}
			return;
		}
		
		request = new JsonObjectRequest(Request.Method.POST, 
			url, 
			body, 
			new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					// This is the last step of the two-step exchange, so clearing pending and
					// reporting null closes it; the reply body itself is not used.
					pending = false;
					response.toString();
					if (callback != null) {
						callback.onPhoneOtpResult(null);
					}
				}}, 
			new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
					pending = false;
					// Errors from the submit step are reported through the same method as errors
					// from the first request.
					ErrorInfo errorInfo = OtpFragment.this.toErrorInfo(error);
					if (callback != null) {
						callback.onPhoneOtpResult(errorInfo);
					}
				}});
		// This only queues the request; the outcome arrives later through one of the two listeners
		// above.
		RequestManager.getInstance().addToQueue(request);
	}

	// Sends the verification returned by requestEmailOtp on to the OTP endpoint
	private void submitEmailOtp(String requestBodyJson) {
		// Mirrors submitPhoneOtp but uses the email submit URL and onEmailOtpResult; changes to
		// one usually belong in both.
		String url = Uri.parse(ApiUrls.EMAIL_OTP_SUBMIT_URL)
				.buildUpon()
				.appendQueryParameter("lang", language)
				.build()
				.toString();
		JsonObjectRequest request = null;
		
		JSONObject body = null;
		try {
			body = new JSONObject(requestBodyJson);
		} catch(JSONException jsonex) {
			Log.e("OtpFragment", "error creating JSONObject from: " + requestBodyJson);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.setCode(2);
			errorInfo.setUrl("");
			errorInfo.setExceptionMessage("error preparing request object");
			errorInfo.setInternalMessage("error preparing request object");
			this.pending = false;
			if (callback != null) {
				callback.onEmailOtpResult(errorInfo);
			}
			return;
		}
		
		request = new JsonObjectRequest(Request.Method.POST, 
			url, 
			body, 
			new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					pending = false;
					response.toString();
					if (callback != null) {
						callback.onEmailOtpResult(null);
					}
				}}, 
			new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
					pending = false;
					ErrorInfo errorInfo = OtpFragment.this.toErrorInfo(error);
					if (callback != null) {
						callback.onEmailOtpResult(errorInfo);
					}
				}});
		RequestManager.getInstance().addToQueue(request);
	}
	
	/**
	 * Starts the phone exchange and needs onCreate to have set app. The body carries the phone
	 * number and the SalesFilter reference as the mobile id, and it goes to the request URL with
	 * no query parameters. The call returns right after queuing, with pending set and
	 * onOtpRequested called; the language is stored for the later submit step.
	 */
	public void requestPhoneOtp(String phoneNumber, String language) {
		Gson gson = app.getGson();
		this.language = language;
		RegistrationVerification regVer = new RegistrationVerification();
		regVer.setPhone(phoneNumber);
		regVer.setMobileId(SalesFilter.getInstance().getReference());
		String requestJsonStr = gson.toJson(regVer);
		
        Uri.Builder builder = Uri.parse(ApiUrls.PHONE_OTP_REQUEST_URL).buildUpon();
        String url = builder.build().toString();

		JSONObject requestBody = null;
		try {			
			// If this fails, nothing is queued, pending stays false and onOtpRequested is not
			// called; only onPhoneOtpResult reports the code 2 error.
			requestBody = new JSONObject(requestJsonStr);
		} catch(JSONException jsonEx) {
			Log.e("OtpFragment", "error creating JSONObject from: " + requestJsonStr);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.setCode(2);
			errorInfo.setUrl("");
			errorInfo.setExceptionMessage("error preparing request object");
			errorInfo.setInternalMessage("error preparing request object");
			this.pending = false;
			if (this.callback != null) {
				callback.onPhoneOtpResult(errorInfo);
			}
			return;
		}
		
		JsonObjectRequest request = new JsonObjectRequest(
				Request.Method.POST, 
				url, 
				requestBody,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						response.toString();
						try {
							// The reply is parsed only to check that it maps onto
							// RegistrationVerification. Any exception thrown while mapping it, or
							// while starting the submit, lands in the catch as code 1.
							RegistrationVerification regVer = gson.fromJson(response.toString(), RegistrationVerification.class);
							new StringBuilder().append("requestKey: ").append(regVer.getRequestKey());
							// The whole reply, not just the request key, becomes the submit body,
							// so every field the server returned is sent back unchanged.
							submitPhoneOtp(response.toString());
						} catch(Exception jsonEx) {
							pending = false;
							Log.e("OtpFragment", "error parsing json result: " + response);
							ErrorInfo errorInfo = new ErrorInfo();
							errorInfo.setCode(1);
							errorInfo.setExceptionMessage("Failed getting RequestKey, error parsing result");
							errorInfo.setInternalMessage("Failed getting RequestKey, error parsing result");
							errorInfo.setUrl("");
							if (callback != null) {
								callback.onPhoneOtpResult(errorInfo);
							}					
							return;
						}
					}
			
				},
				new Response.ErrorListener() {
			
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failure of this first request ends the exchange, and the submit step
						// never starts.
						pending = false;
						ErrorInfo errorInfo = OtpFragment.this.toErrorInfo(error);
						if (callback != null) {
							callback.onPhoneOtpResult(errorInfo);
						}
					}
				});
		RequestManager.getInstance().addToQueue(request);
		// Set only after queuing; each failure path above resets it to false.
		this.pending = true;
		if (this.callback != null) {
			callback.onOtpRequested(tag);
		}		
	}
	
	/**
	 * Email counterpart of requestPhoneOtp: it fills the email field instead of the phone, uses
	 * the email request and submit URLs, and reports through onEmailOtpResult, with the same order
	 * of steps and error codes.
	 */
	public void requestEmailOtp(String email, String language) {
		Gson gson = app.getGson();
		this.language = language;
		RegistrationVerification regVer = new RegistrationVerification();
		regVer.setEmail(email);
		regVer.setMobileId(SalesFilter.getInstance().getReference());
		String requestJsonStr = gson.toJson(regVer);
		
        Uri.Builder builder = Uri.parse(ApiUrls.EMAIL_OTP_REQUEST_URL).buildUpon();
        String url = builder.build().toString();

		JSONObject requestBody = null;
		try {			
			requestBody = new JSONObject(requestJsonStr);
		} catch(JSONException jsonEx) {
			Log.e("OtpFragment", "error creating JSONObject from: " + requestJsonStr);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.setCode(2);
			errorInfo.setUrl("");
			errorInfo.setExceptionMessage("error preparing request object");
			errorInfo.setInternalMessage("error preparing request object");
			this.pending = false;
			if (this.callback != null) {
				callback.onEmailOtpResult(errorInfo);
			}
			return;
		}
		
		JsonObjectRequest request = new JsonObjectRequest(
				Request.Method.POST, 
				url, 
				requestBody,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						response.toString();
						try {
							RegistrationVerification regVer = gson.fromJson(response.toString(), RegistrationVerification.class);
							new StringBuilder().append("requestKey: ").append(regVer.getRequestKey());
							// The reply is forwarded unchanged as the body of the email submit
							// step.
							submitEmailOtp(response.toString());
						} catch(Exception jsonEx) {
							pending = false;
							Log.e("OtpFragment", "error parsing json result: " + response);
							ErrorInfo errorInfo = new ErrorInfo();
							errorInfo.setCode(1);
							errorInfo.setExceptionMessage("Failed getting RequestKey, error parsing result");
							errorInfo.setInternalMessage("Failed getting RequestKey, error parsing result");
							errorInfo.setUrl("");
							if (callback != null) {
								callback.onEmailOtpResult(errorInfo);
							}					
							return;
						}
					}
			
				},
				new Response.ErrorListener() {
			
					@Override
					public void onErrorResponse(VolleyError error) {
						pending = false;
						ErrorInfo errorInfo = OtpFragment.this.toErrorInfo(error);
						if (callback != null) {
							callback.onEmailOtpResult(errorInfo);
						}
					}
				});
		RequestManager.getInstance().addToQueue(request);
		this.pending = true;
		if (this.callback != null) {
			callback.onOtpRequested(tag);
		}		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	    // Throws ClassCastException if the host activity does not implement OtpCallback.
	    this.callback = (OtpCallback)activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Results that arrive while no activity is attached are dropped, though pending is still
		// cleared.
		this.callback = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps this instance, and so the listeners held by queued requests, alive across
		// configuration changes; onAttach then points callback at the new activity.
		setRetainInstance(true);
		// Must be set before either request method runs, since both start with app.getGson().
		this.app = (iReapApplication)getActivity().getApplication();
		this.tag = getArguments().getString("tag");		
	}
}
