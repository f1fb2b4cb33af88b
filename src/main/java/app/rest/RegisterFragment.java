/*
 * Registers a company by POSTing the Gson-serialized RegisterCompany and reports the outcome to
 * the hosting activity through RegisterCallback. The two entry points differ only in the URL: a
 * plain registration and one that carries an OTP. Each switches to an email variant of its
 * endpoint, with the address as a query parameter, when an email is given. Requests go through
 * ApiKeyJsonRequest with the SalesFilter reference as an extra argument, and the reply is mapped
 * back to a RegisterCompany.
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
import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.RegisterCompany;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {

	/**
	 * The hosting activity must implement this; onRegisterResult gets either an ErrorInfo with a
	 * null company or a null ErrorInfo with the parsed company.
	 */
	public interface RegisterCallback {
		
		/**
		 * Called with the fragment's tag once the registration request has been queued.
		 */
		public void onSearchStarted(String base);
		
		public void onRegisterResult(ErrorInfo errorInfo, RegisterCompany registerCompany);
	}
	
	private iReapApplication app;
	private RegisterCallback callback;
	/**
	 * Set after a request is queued and cleared on every listener path, including the
	 * parse-failure path through finally.
	 */
	private boolean pending = false;
	private String tag;
	
	/**
	 * Code 0 means there was no HTTP response, and code 1 means the response body was empty or not
	 * an ErrorInfo; otherwise the server's ErrorInfo is returned.
	 */
	private ErrorInfo toErrorInfo(VolleyError volleyError) {
		ErrorInfo errorInfo = null;
		NetworkResponse response = volleyError.networkResponse;
		Gson gson = app.getGson();
		if (response != null) {
			int statusCode = volleyError.networkResponse.statusCode;
			Log.e(getClass().getName(), "status code: " + statusCode);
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

	public static RegisterFragment newInstance(String tag) {
		RegisterFragment res = new RegisterFragment();
		Bundle args = new Bundle();
		args.putString("tag", tag);
		res.setArguments(args);
		return res;
	}
	
	public void registerCompany(RegisterCompany registerCompany, String email) {
		Gson gson = app.getGson();
		String requestJsonStr = gson.toJson(registerCompany);
        JSONObject requestBody = null;
		try {			
			// If the company cannot become a JSON object, code 2 is reported with a null company,
			// and nothing is queued or announced.
			requestBody = new JSONObject(requestJsonStr);
		} catch(JSONException jsonEx) {
			Log.e("RegisterFragment", "error creating JSONObject from: " + requestJsonStr);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.setCode(2);
			errorInfo.setUrl("");
			errorInfo.setExceptionMessage("error preparing request object");
			errorInfo.setInternalMessage("error preparing request object");
			this.pending = false;
			if (this.callback != null) {
				callback.onRegisterResult(errorInfo, null);
			}
			return;
		}
		String url;
        if (email == null) {
        	url = Uri.parse(ApiUrls.REGISTER_URL).buildUpon().build().toString();
        } else {
        	url = Uri.parse(ApiUrls.REGISTER_EMAIL_URL).buildUpon().appendQueryParameter("email", email).build().toString();
        }
		// The last constructor argument is the SalesFilter reference.
		ApiKeyJsonRequest request = new ApiKeyJsonRequest(
				Request.Method.POST, 
				url, 
				requestBody,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// Mapping the reply into RegisterCompany is the only check on it; a
							// Gson failure becomes code 1.
							RegisterCompany res = app.getGson()
									.fromJson(response.toString(), RegisterCompany.class);
							if (callback != null) {
								callback.onRegisterResult(null, res);
							}
						} catch (Exception ex) {
							Log.e("RegisterFragment", "error parsing json result: " + response.toString());
							ErrorInfo errorInfo = new ErrorInfo();
							errorInfo.setCode(1);
							errorInfo.setExceptionMessage("Invalid response, error parsing result");
							errorInfo.setInternalMessage("Invalid response, error parsing result");
							errorInfo.setUrl("");
							if (callback != null) {
								callback.onRegisterResult(errorInfo, null);
							}					
							return;
						} finally {
							// finally clears pending on both the success and parse-failure paths,
							// after the callback has run.
							pending = false;
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pending = false;
						ErrorInfo errorInfo = RegisterFragment.this.toErrorInfo(error);
						if (callback != null) {
							callback.onRegisterResult(errorInfo, null);
						}
					}
				}, SalesFilter.getInstance().getReference());
		RequestManager.getInstance().addToQueue(request);
		// Set only after queuing, so a body that fails to build never leaves pending true.
		this.pending = true;
		if (this.callback != null) {
			callback.onSearchStarted(tag);
		}
	}

	/**
	 * Same flow as registerCompany, except that the otp query parameter is always added. The OTP
	 * URL or its email variant is chosen by whether email is null; with an email, the otp and
	 * email parameters are both appended, in that order.
	 */
	public void registerCompanyWithOtp(RegisterCompany registerCompany, String email, String otp) {
		Gson gson = app.getGson();
		String requestJsonStr = gson.toJson(registerCompany);
        JSONObject requestBody = null;
		try {			
			requestBody = new JSONObject(requestJsonStr);
		} catch(JSONException jsonEx) {
			Log.e("RegisterFragment", "error creating JSONObject from: " + requestJsonStr);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.setCode(2);
			errorInfo.setUrl("");
			errorInfo.setExceptionMessage("error preparing request object");
			errorInfo.setInternalMessage("error preparing request object");
			this.pending = false;
			if (this.callback != null) {
				callback.onRegisterResult(errorInfo, null);
			}
			return;
		}
		
		String url;
        if (email == null) {
        	url = Uri.parse(ApiUrls.REGISTER_OTP_URL).buildUpon()
        			.appendQueryParameter("otp", otp).build().toString();
        } else {
        	url = Uri.parse(ApiUrls.REGISTER_OTP_EMAIL_URL).buildUpon()
        			.appendQueryParameter("otp", otp).appendQueryParameter("email", email).build().toString();
        }
		ApiKeyJsonRequest request = new ApiKeyJsonRequest(
				Request.Method.POST, 
				url, 
				requestBody,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							RegisterCompany res = app.getGson()
									.fromJson(response.toString(), RegisterCompany.class);
							if (callback != null) {
								callback.onRegisterResult(null, res);
							}
						} catch (Exception ex) {
							Log.e("RegisterFragment", "error parsing json result: " + response.toString());
							ErrorInfo errorInfo = new ErrorInfo();
							errorInfo.setCode(1);
							errorInfo.setExceptionMessage("Invalid response, error parsing result");
							errorInfo.setInternalMessage("Invalid response, error parsing result");
							errorInfo.setUrl("");
							if (callback != null) {
								callback.onRegisterResult(errorInfo, null);
							}					
							return;
						} finally {
							pending = false;
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pending = false;
						ErrorInfo errorInfo = RegisterFragment.this.toErrorInfo(error);
						if (callback != null) {
							callback.onRegisterResult(errorInfo, null);
						}
					}
				}, SalesFilter.getInstance().getReference());
		RequestManager.getInstance().addToQueue(request);
		this.pending = true;
		if (this.callback != null) {
			callback.onSearchStarted(tag);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	    // Throws ClassCastException if the host activity does not implement RegisterCallback.
	    this.callback = (RegisterCallback)activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Replies that arrive while detached are not delivered, though pending is still cleared.
		this.callback = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retaining the instance lets queued listeners report to the activity attached after a
		// configuration change.
		setRetainInstance(true);
		this.app = (iReapApplication)getActivity().getApplication();
		// The tag is put there by newInstance; without those arguments getArguments() is null and
		// this line throws.
		this.tag = getArguments().getString("tag");		
	}
}
