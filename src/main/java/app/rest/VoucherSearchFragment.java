/*
 * Retained fragment that runs a voucher search in two requests. prepareSearch first looks up the
 * device registered under the SalesFilter reference and, only if that succeeds, calls
 * searchVoucher, which signs its query with an XCode and asks for the voucher. Lookup failures go
 * to onError and voucher failures to onVoucherResult; in both, a 404 is passed on with a null
 * error. parseError turns each Volley failure of either step into an ErrorInfo.
 */
package app.rest;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Voucher;

import org.json.JSONObject;

public class VoucherSearchFragment extends Fragment {

	public interface VoucherListener{
		public void onSearchStarted(String tag);
		public void onError(ErrorInfo errInfo);
		public void onVoucherResult(ErrorInfo info, Voucher voucher);
	}
	
	private VoucherListener m_listener;
	private iReapApplication m_app;
	private String m_tag;
	
	/**
	 * Set by prepareSearch and again by searchVoucher; a successful device lookup leaves it true
	 * while the voucher request runs, and only a voucher callback or a failed lookup clears it.
	 */
	private boolean searching = false;
	
	public VoucherSearchFragment() {
		
	}
	
	public static VoucherSearchFragment newInstance(String tag) {
		VoucherSearchFragment frgmt = new VoucherSearchFragment();
		Bundle args = new Bundle();
		args.putString("tag", tag);
		frgmt.setArguments(args);
		return frgmt;
	}
	
	/**
	 * Returns code 0 when no HTTP reply arrived, the server's ErrorInfo when the body parses, and
	 * otherwise code 1 with Volley's message or a fixed text; the ErrorInfos it creates get an
	 * empty url, and it never returns null.
	 */
	private ErrorInfo parseError(VolleyError volleyError) {
		ErrorInfo errInfo = null;
		Gson gson = m_app.getGson();
		if(volleyError.networkResponse != null) {
			int status = volleyError.networkResponse.statusCode;
			Log.e(getClass().getName(), "status code: "+status);
			
			String json = new String(volleyError.networkResponse.data);
			Log.e(getClass().getName(),"errJson: "+json);
			try {
				errInfo = gson.fromJson(json, ErrorInfo.class);
				// Gson gives null for an empty body, which would otherwise be returned as a null
				// ErrorInfo.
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
		return errInfo;
	}
	
	public void prepareSearch(final String voucherCode, final long storeId){
		// The voucher code and store id are not sent here; the callback carries them through to
		// searchVoucher.
		final String url = Uri.parse(ApiUrls.deviceUrl).buildUpon()
				.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
				.build()
				.toString();
		
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				//device lookup succeeded, run the actual voucher search
				searchVoucher(voucherCode, storeId);
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				searching = false;
				ErrorInfo errInfo = parseError(error);
				if(errInfo.getCode() == 404) {
					if(m_listener != null) {
						m_listener.onError(null);
					}
				}
				else {
					if(m_listener != null) {
						m_listener.onError(errInfo);
					}
				}
			}
			
		});
		
		RequestManager.getInstance().addToQueue(request);
		
		searching = true;
		if(m_listener != null) {
			// Only this entry point calls onSearchStarted; a direct call to searchVoucher sends no
			// start notice.
			m_listener.onSearchStarted(getTag());
		}
	}

	public void searchVoucher(final String voucherCode, final long storeId) {
		//STEP1. prepare xcode
		final String url = ApiUrls.voucherSearchUrl;
		// The XCode is computed over the url without xcode, so these three parameters must appear
		// in the same order and with the same values as in searchUrl. For example, code "V1" and
		// store 7 give a query of mobileid=<reference>&code=V1&storeid=7, and searchUrl appends
		// &xcode=<computed value> to it.
		final String tmpUrl = Uri.parse(url).buildUpon()
				.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
				.appendQueryParameter("code", voucherCode)
				.appendQueryParameter("storeid", String.valueOf(storeId))
				.build()
				.toString();
		final String xcode = ApiUrls.computeXCode(tmpUrl);
		final String searchUrl = Uri.parse(url).buildUpon()
				.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
				.appendQueryParameter("code", voucherCode)
				.appendQueryParameter("storeid", String.valueOf(storeId))
				.appendQueryParameter("xcode", xcode)
				.build()
				.toString();
		
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, searchUrl, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Cleared before parsing, so the flag is false even when parsing fails.
					searching = false;
					try {
						Gson gson = m_app.getGson();
						Voucher voucher = gson.fromJson(response.toString(), Voucher.class);
						if(m_listener != null) {
							m_listener.onVoucherResult(null, voucher);
						}
					} catch (Exception e) {
						Log.e("VoucherFragment", "error parsing json result: "+response.toString());
						ErrorInfo errInfo = new ErrorInfo();
						errInfo.setCode(1);
						errInfo.setExceptionMessage("Invalid response, error parsing result");
						errInfo.setInternalMessage("Invalid response, error parsing result");
						errInfo.setUrl("");
							if(m_listener != null) {
								m_listener.onVoucherResult(errInfo, null);
							}
						}
				}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				searching = false;
				ErrorInfo errInfo = parseError(volleyError);
				// Every code except 404, including 0 for no reply and 1 for an unreadable body,
				// reaches onVoucherResult as an error with no voucher.
				if(errInfo.getCode() == 404) {
					//no result found
					if(m_listener != null) {
						m_listener.onVoucherResult(null, null);
					}
				}
				else if(m_listener != null) {
					m_listener.onVoucherResult(errInfo, null);
				}
			}
		});
		
		RequestManager.getInstance().addToQueue(request);
		
		searching = true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity must implement VoucherListener or this cast throws.
		m_listener = (VoucherListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		m_app = (iReapApplication) getActivity().getApplication();
		m_tag = getArguments().getString("tag");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		m_listener = null;
	}
	
	
}
