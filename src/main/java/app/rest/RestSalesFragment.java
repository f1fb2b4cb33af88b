/*
 * Fetches the payment recorded for a sales document number with a GET request and reports it to
 * the hosting activity as a SalesPaymentDTO or an ErrorInfo. requestByDocNum queues the request
 * through RequestManager, sets loading and notifies onRequestStarted. The success callback maps
 * the reply with the application's Gson, and the error callback converts the failure through
 * toErrorInfo. The listener is bound in onAttach and cleared in onDetach; app is set in onCreate,
 * which has to run before any request.
 */
package app.rest;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.SalesPaymentDTO;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONObject;

public class RestSalesFragment extends Fragment {
    
    private String tag;
    private iReapApplication app;
    private SalesListener listener;

    /**
     * Set when the request is queued and cleared first thing in either callback; this class has no
     * getter for it.
     */
    private boolean loading = false;
    

    public static RestSalesFragment newInstance(String tag) {
        RestSalesFragment result = new RestSalesFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        result.setArguments(args);
        return result;
    }
    
    /**
     * An empty error body parses to null, and that null is thrown into the catch, so it gives code
     * 1 with Volley's message rather than the HTTP status. No HTTP response gives code 0 and
     * network error. A body that parses gives the server's own ErrorInfo.
     */
    private ErrorInfo toErrorInfo(VolleyError error) {
        ErrorInfo errorInfo;
        Gson gson = app.getGson();
        if (error.networkResponse != null) {                                
            int errorCode = error.networkResponse.statusCode;
            Log.e(getClass().getName(), "status code: "  + errorCode);
            String errJson = new String(error.networkResponse.data);
            Log.e(getClass().getName(), "errJson: "  + errJson);
            try {
                errorInfo = gson.fromJson(errJson, ErrorInfo.class);
                if (errorInfo == null) {
                    throw new IllegalStateException("empty error body");
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "error parsing json string: "  + errJson);
                errorInfo = new ErrorInfo();
                errorInfo.setCode(1);                 
                errorInfo.setUrl( "");
                if (error.getMessage() != null) {
                    errorInfo.setExceptionMessage(error.getMessage());
                    errorInfo.setInternalMessage(error.getMessage());
                } else {
                    errorInfo.setExceptionMessage("error parsing message");
                    errorInfo.setInternalMessage("error parsing message");
                }                                
            }
        } else {                     
            errorInfo = new ErrorInfo();
            errorInfo.setCode(0);            
            errorInfo.setUrl( "");
            errorInfo.setExceptionMessage("network error");
            errorInfo.setInternalMessage("network error");
        }
        return errorInfo;
    }

    /**
     * Success passes a null errorInfo, and failure passes a null payment.
     */
    public interface SalesListener {
        void onPaymentResult(ErrorInfo errorInfo, SalesPaymentDTO salesPayment);

        void onRequestStarted(String tag);
        
    }
    
    /**
     * gets the sales payment for a document number
     * @param docNum - sales document number
     */
    public void requestByDocNum (String docNum) {
        // Builds <SALES_PAYMENT_URL>/getbydocnum?mobileid=<reference>&docnum=<docNum>, with each
        // value percent-encoded.
        Uri uri = Uri.parse(ApiUrls.SALES_PAYMENT_URL)
                .buildUpon()
                .appendPath("getbydocnum")                
                // pass mobile id to identify this device
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())                
                .appendQueryParameter("docnum", docNum)                
                .build();
       
        final String url  = uri.toString();
        
        // A plain GET with no body; no retry policy is set on it here.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET, 
                url, 
                null,
                //request result
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {                      
                        // Clearing loading before parsing means it is false on the success path
                        // and the parse-error path alike.
                        loading = false;
                        //parse payment
                        try {
                            Gson gson = app.getGson();
                            SalesPaymentDTO result = gson.fromJson(response.toString(), SalesPaymentDTO.class);
                            
                            //update result
                            if (listener != null) {
                                listener.onPaymentResult(null, result);
                            }
                        } catch (Exception e) {
                            Log.e("RestSalesFragment", "error parsing json result: " +response.toString());
                            // A reply that cannot be mapped is reported with code 1, a fixed
                            // message and a null payment.
                            ErrorInfo errorInfo = new ErrorInfo();
                            errorInfo.setCode(1);
                            errorInfo.setExceptionMessage("Invalid response, error parsing result");
                            errorInfo.setInternalMessage("Invalid response, error parsing result");                
                            errorInfo.setUrl( "");
                            
                            //update result
                            if (listener != null) {
                                listener.onPaymentResult(errorInfo, null);
                            }
                        }    
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;
                        // Every Volley failure reaches the activity through onPaymentResult with a
                        // null payment.
                        ErrorInfo errorInfo = toErrorInfo(error);
                        if (listener != null) {
                            listener.onPaymentResult(errorInfo, null);
                        }
                    }
                });        
        RequestManager
        .getInstance()
        .addToQueue(jsonRequest);
        
        // loading is set and the activity notified only after the request has been queued.
        loading = true;
        if (listener != null) {
            listener.onRequestStarted(tag);
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);        
        // The cast throws a ClassCastException if the activity does not implement SalesListener.
        listener = (SalesListener) activity;
    }    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Retaining the fragment keeps the queued request's callbacks tied to this object across
        // activity recreation, and onAttach rebinds the new activity.
        setRetainInstance(true);
        app = (iReapApplication) getActivity().getApplication();
        tag = getArguments().getString("tag");
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a reply arriving while the fragment is detached is dropped.
        listener = null;
    }

    
}
