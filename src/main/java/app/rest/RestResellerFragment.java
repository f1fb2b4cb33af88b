/*
 * Looks up a reseller by email with a GET request through the shared request queue and reports the
 * result to the hosting activity. requestByEmail builds the URL, wraps it in an ApiKeyJsonRequest
 * together with the device reference, sets loading and notifies onSearchStarted. The success
 * callback maps the reply to a Reseller. The error callback converts the failure through
 * toErrorInfo and treats code 404 as "not found". The listener is bound in onAttach and cleared in
 * onDetach, and app and tag come from onCreate.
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
import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Reseller;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONObject;

public class RestResellerFragment extends Fragment {
    
    private String tag;
    private iReapApplication app;
    private ResellerListener listener;
    /**
     * Set when a lookup is queued and cleared by either callback.
     */
    private boolean loading = false;
    

    public static RestResellerFragment newInstance(String tag) {
        RestResellerFragment result = new RestResellerFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        result.setArguments(args);
        return result;
    }
    
    /**
     * Turns a Volley failure into an ErrorInfo. No HTTP response gives code 0 and network error. A
     * body that parses gives the server's ErrorInfo. An empty body gives the HTTP status as the
     * code, so a 404 with no body becomes code 404. A body that fails to parse gives code 1 with
     * Volley's message, or a fixed text when there is none.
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
                //an empty body parses to null
                if (errorInfo == null) {
                    errorInfo = new ErrorInfo();
                    errorInfo.setCode(errorCode);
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
     * onResellerResult(null, null) means no reseller was found, not that the lookup failed.
     */
    public interface ResellerListener{
        void onResellerResult(ErrorInfo error, Reseller reseller);

        void onSearchStarted(String tag);
        
    }
    
    
    /**
     * looks up a reseller by email
     * @param email - reseller email
     */
    public void requestByEmail (final String email) {
        // Builds <RESELLER_URL>?email=<percent-encoded email>. No mobileid query parameter is
        // added; the device reference is passed to the request constructor instead.
        Uri uri = Uri.parse(ApiUrls.RESELLER_URL)
                .buildUpon()
                .appendQueryParameter("email", email)
                .build();
        
        final String url  = uri.toString();
        new StringBuilder()
        .append("find url: ")
        .append(url)
        .toString();
        new StringBuilder()
        .append("xcode: ")
        .append(ApiUrls.computeXCode(url))
        .toString();
        // A GET with a null body; its last argument hands ApiKeyJsonRequest the device reference.
        ApiKeyJsonRequest jsonRequest = new ApiKeyJsonRequest(
                Request.Method.GET, 
                url, 
                null,  //no post content
                //request result
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {                      
                        response.toString();
                        // loading is cleared before parsing, so it is false on both the success
                        // path and the parse-error path.
                        loading = false;
                        //prepare to parse result
                        Gson gson = app.getGson();
                        // The try covers only the parsing. The listener is called after it.
                        Reseller resellerTmp;
                        try{
                            resellerTmp = gson.fromJson(response.toString(), Reseller.class);
                        }catch (Exception e) {
                            Log.e("RestResellerFragment", "error parsing json result: " +response);
                            ErrorInfo errorInfo = new ErrorInfo();
                            errorInfo.setCode(1);
                            errorInfo.setExceptionMessage("Invalid response, error parsing result");
                            errorInfo.setInternalMessage("Invalid response, error parsing result");                
                            errorInfo.setUrl( "");                    
                            //report the parse error
                            if (listener !=null) {                            
                                listener.onResellerResult(errorInfo, null);
                            }
                            // Returning after the error report keeps the success call below from
                            // running.
                            return;
                        }
                        //update search result
                        if (listener !=null) {
                            listener.onResellerResult(null, resellerTmp);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;

                        ErrorInfo errorInfo = toErrorInfo(error);
                        // A code of 404, whether from the HTTP status of an empty body or from the
                        // code field of a parsed error body, is reported as a search with no
                        // result. Every other code is passed on as an error.
                        if (errorInfo.getCode() == 404) {
                            if (listener != null) {                            
                                listener.onResellerResult(null, null);
                            }
                        } else {
                            if (listener != null) {                            
                                listener.onResellerResult(errorInfo, null);
                            }
                        }
                    }
                }
            , SalesFilter.getInstance().getReference()
        );
        // The request goes through RequestManager.addToQueue rather than directly onto the raw
        // queue.
        RequestManager
        .getInstance()
        .addToQueue(jsonRequest);
        
        loading = true;
        if (listener != null) {    
            // Passes the tag field read in onCreate, as given to newInstance.
            listener.onSearchStarted(tag);
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);        
        // The cast throws a ClassCastException if the activity does not implement
        // ResellerListener.
        listener = (ResellerListener) activity;
    }    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The fragment is retained across configuration changes, and onCreate does not run again
        // after the activity is recreated, so app and tag stay as they were first set.
        setRetainInstance(true);
        app = (iReapApplication) getActivity().getApplication();
        tag = getArguments().getString("tag");
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that replies arriving while the fragment is detached are dropped.
        listener = null;
    }

    
}
