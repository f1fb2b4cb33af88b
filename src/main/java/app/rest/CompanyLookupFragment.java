/*
 * Retained fragment that looks up a company by name over HTTP with Volley and reports to its host
 * activity through CompanyListener. searchCompany builds the query url, queues the request and
 * calls onSearchStarted; later one of the two Volley callbacks turns the reply into
 * onCompanyResult with a parsed Company, two nulls for a 404, or an ErrorInfo. The listener is set
 * in onAttach and cleared in onDetach, so results that arrive while no activity is attached are
 * dropped.
 */
package app.rest;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.ui.ApiUrls;
import app.ui.RequestManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Company;
import com.rallalin.ireappro.model.ErrorInfo;

import org.json.JSONObject;

public class CompanyLookupFragment extends Fragment {

	public interface CompanyListener {
		public void onSearchStarted(String tag);
		public void onCompanyResult(ErrorInfo errInfo, Company company);
	}
	
	private CompanyListener listener;
	private iReapApplication app;
	private String tag;
	
	/**
	 * Per-attempt timeout in milliseconds; combined with Volley's default retry count and backoff
	 * multiplier it forms the retry policy set on each search request.
	 */
	int timeoutMs = 5000;
	RetryPolicy retryPolicy = new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	
	/**
	 * Set once a request is queued and cleared by either callback.
	 */
	private boolean searching = false;
	
	public CompanyLookupFragment() {
		
	}
	
	public static CompanyLookupFragment newInstance(String tag) {
		CompanyLookupFragment frgmt = new CompanyLookupFragment();
		Bundle args = new Bundle();
		args.putString("tag", tag);
		frgmt.setArguments(args);
		return frgmt;
	}
	
	public void searchCompany(String qname) {
		// appendQueryParameter percent-encodes the name, so "a b&c" becomes name=a%20b%26c.
		String url = Uri.parse(ApiUrls.companySearchUrl).buildUpon()
				.appendQueryParameter("name", qname)
				.build()
				.toString();
		Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					Gson gson = app.getGson();
					// A Gson failure lands in the catch, which reports code 1 and no company.
					Company company = gson.fromJson(response.toString(), Company.class);
					if(listener != null) {
						listener.onCompanyResult(null, company);
					}
				} catch (Exception e) {
					Log.e("FindCompanyFragment", "error parsing json result: "+response.toString());
					ErrorInfo errInfo = new ErrorInfo();
					errInfo.setCode(1);
					errInfo.setExceptionMessage("Invalid response, error parsing result");
					errInfo.setInternalMessage("Invalid response, error parsing result");
					errInfo.setUrl("");
					if(listener != null) {
						listener.onCompanyResult(errInfo, null);
					}
				}
				finally {
					// Placed in finally so the flag is cleared whether parsing succeeded or not.
					searching = false;
				}
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				searching = false;
				ErrorInfo errInfo = null;
				Gson gson = app.getGson();
				// A missing networkResponse means no HTTP reply arrived; that case becomes code 0,
				// the value BaseActivity shows as a network error.
				if(volleyError.networkResponse != null) {
					int status = volleyError.networkResponse.statusCode;
					Log.e(getClass().getName(), "status code: "+status);
					
					// The body is decoded with the platform default charset before Gson reads it
					// as an ErrorInfo.
					String json = new String(volleyError.networkResponse.data);
					Log.e(getClass().getName(),"errJson: "+json);
					try {
						errInfo = gson.fromJson(json, ErrorInfo.class);
						// Gson yields null for an empty body; throwing sends that case into the
						// same code 1 fallback as malformed JSON.
						if(errInfo == null) {
							throw new IllegalStateException("empty error body");
						}
					}
					catch(Exception e) {
						Log.e(getClass().getName(), "error parsing json string: "+json);
						errInfo = new ErrorInfo();
						errInfo.setCode(1);
						errInfo.setUrl("");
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
					errInfo.setUrl("");
					errInfo.setExceptionMessage("network error");
					errInfo.setInternalMessage("network error");
				}
				// A 404 reaches the listener as two nulls, which lets the host tell "no such
				// company" apart from a failure.
				if(errInfo.getCode() == 404) {
					if(listener != null) {
						listener.onCompanyResult(null, null);
					}
				}
				else if(listener != null) {
					listener.onCompanyResult(errInfo, null);
				}
			}
			
		});
		request.setRetryPolicy(retryPolicy);
		RequestManager.getInstance().getRequestQueue().add(request);
		searching = true;
		if(listener != null) {
			listener.onSearchStarted(tag);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity must implement CompanyListener, otherwise this cast throws
		// ClassCastException on attach.
		listener = (CompanyLookupFragment.CompanyListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps this instance and its callbacks across configuration changes, while
		// onAttach rebinds the listener to the new activity.
		setRetainInstance(true);
		app = (iReapApplication) getActivity().getApplication();
		tag = getArguments().getString("tag");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
}
