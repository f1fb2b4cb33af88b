/*
 * Sends a sale to the payment API's qr, getcode and qrstatus endpoints through a shared Volley
 * queue and reports each outcome to the hosting activity. Each request method builds a URL that
 * carries the device reference as mobileid, turns the sale into JSON with the application's Gson,
 * and queues a POST with a one-minute, single-attempt policy. It then sets the loading flag and
 * notifies onRequestStarted. Volley's success or error callback turns the reply into an
 * EspayTransInfo or an ErrorInfo, clears loading and passes the result to the matching listener
 * method. The listener is bound in onAttach and cleared in onDetach, and app and tag are set in
 * onCreate, so requests can only be made after onCreate.
 */
package app.rest;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.EspayTransInfo;
import com.rallalin.ireappro.model.Sales;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class RestQrisFragment extends Fragment  {   
    
    /**
     * Label read from the arguments in onCreate and handed back in onRequestStarted, so the
     * activity can tell which fragment's request began.
     */
    private String tag;
    private iReapApplication app;
    /**
     * The hosting activity while attached and null while detached; every callback checks it, so
     * replies that arrive with no activity attached are dropped.
     */
    private QrisListener listener;
    
    /**
     * 1 * 60 * 1000 = 60000 ms, so each attempt may take up to one minute.
     */
    int timeoutMs = 1 * 60 * 1000;
    /**
     * Zero retries means Volley sends the request once and reports a timeout after 60000 ms
     * instead of sending it again. The backoff multiplier only grows the timeout between retries,
     * so with no retries it never changes anything.
     */
    RetryPolicy retryPolicy = new DefaultRetryPolicy(
            timeoutMs, 
            0, 
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    
    /**
     * True from the moment a request is queued until its success or error callback runs. One flag
     * serves all three request kinds.
     */
    private boolean loading = false;

    /**
     * The tag goes into the argument bundle, which the framework keeps when it recreates the
     * fragment, and onCreate reads it back from there.
     */
    public static RestQrisFragment newInstance(String tag) {
        RestQrisFragment result = new RestQrisFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        result.setArguments(args);
        return result;
    }

    
    /**
     * Implemented by the hosting activity. Success callbacks pass a null error, and failure
     * callbacks pass a null value.
     */
    public interface QrisListener{
        public void onQrResult(ErrorInfo error, EspayTransInfo transactionInfo);
        public void onCodeResult(ErrorInfo error, String code);
        public void onStatusResult(ErrorInfo error, EspayTransInfo transactionInfo);
        public void onRequestStarted(String tag);
    }

    /**
     * post sales to api to get transaction qr info
     * @param sales - sales info
     *  
     */
    public void requestQr(final Sales sales) {
        // action is both the path segment and the suffix of the request tag set below.
        final String action = "qr";
        // Builds <ESPAY_URL>/qr?mobileid=<device reference>; appendQueryParameter percent-encodes
        // the reference.
        Uri uri = Uri.parse(ApiUrls.ESPAY_URL)
                .buildUpon()
                .appendPath(action)
                
                // pass mobile id to identify this device
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build();
        
        final String url  = uri.toString();
        new StringBuilder()
        .append("url: ")
        .append(url)
        .toString();
        
        // app is assigned in onCreate, so calling this method before onCreate throws a
        // NullPointerException here.
        final Gson gson = app.getGson();

        String jsonData;
        // A sale with a non-empty hold number is serialized from a copy whose hold number is
        // cleared, so the caller's Sales keeps its own. A null or empty hold number sends the sale
        // as it is.
        if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
            Sales newSales = new Sales();
            newSales.copy(sales);
            //hold number is not posted
            newSales.setHoldNo(null);
            jsonData = gson.toJson(newSales);
        } else {
            jsonData = gson.toJson(sales);
        }
        // The Gson text is parsed again into a JSONObject because JsonObjectRequest takes its body
        // in that form. On a JSONException the error is only logged, and jsonIn is still null when
        // the request is built.
        JSONObject jsonIn = null;
        try {
            jsonIn = new JSONObject(jsonData);
        } catch (JSONException e1) {             
            Log.e("RestQRISFragment", "error creating JSONObject from: " + jsonData);
            Log.e("RestQRISFragment", "error processing sales no: " + sales.getDocNum());
        }                
        
        // Volley calls exactly one of the two callbacks below for this request, and each of them
        // sets loading back to false.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST, 
                url, 
                jsonIn,                                
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {           
                        try{
                            Log.e("RestQRISFragment", response.toString());
                            // The reply is turned back into text and mapped onto EspayTransInfo
                            // with the application's Gson; fields missing from the reply stay
                            // unset.
                            EspayTransInfo result = app.getGson().fromJson(response.toString(), EspayTransInfo.class);

                            //result processing
                            if (listener != null) {
                                // A successful mapping reaches the activity with a null error.
                                listener.onQrResult(null, result);
                            }
                        }catch (Exception e) {
                            Log.e("RestQRISFragment", "error parsing json result: " +response.toString());
                            // A reply that cannot be mapped is reported with code 1 and a fixed
                            // message, and the activity receives a null transaction.
                            ErrorInfo errorInfo = new ErrorInfo();
                            errorInfo.setCode(1);
                            errorInfo.setExceptionMessage("Invalid response, error parsing result");
                            errorInfo.setInternalMessage("Invalid response, error parsing result");                
                            errorInfo.setUrl( "");
                            
                            //result processing
                            if (listener != null) {
                                listener.onQrResult(errorInfo, null);
                            }
                        } finally {
                            // The finally block clears loading whether or not the mapping
                            // succeeded.
                            loading = false;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;
                        ErrorInfo errorInfo;
                        Gson gson = app.getGson();
                        // No HTTP response, as on a timeout or with no connection, gives code 0
                        // and the text network error. A body that parses gives the server's own
                        // ErrorInfo. An empty body, which Gson maps to null, gives the HTTP status
                        // as the code. A body that fails to parse gives code 1.
                        if (error.networkResponse != null) {                                
                            int errorCode = error.networkResponse.statusCode;
                            Log.e(getClass().getName(), "status code: "  + errorCode);
                            // new String(byte[]) decodes the body with the platform default
                            // charset.
                            String errJson = new String(error.networkResponse.data);
                            Log.e(getClass().getName(), "errJson: "  + errJson);
                            try {
                                errorInfo = gson.fromJson(errJson, ErrorInfo.class);
                                // Example: a 503 reply with an empty body yields an ErrorInfo
                                // whose code is 503 and whose messages are unset.
                                if (errorInfo == null) {
                                    errorInfo = new ErrorInfo();
                                    errorInfo.setCode(errorCode);      
                                }
                                    
                            } catch (Exception e) {
                                Log.e(getClass().getName(), "error parsing json string: "  + errJson);
                                errorInfo = new ErrorInfo();
                                errorInfo.setCode(1);                 
                                errorInfo.setUrl( "");
                                // Volley's own message is used when it has one; otherwise a fixed
                                // text fills both message fields.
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
                        
                        //result processing
                        if (listener != null) {
                            // Every error path reaches the activity through onQrResult with a null
                            // transaction.
                            listener.onQrResult(errorInfo, null);
                        }
                        
                        
                    }
                });      
        // Replaces Volley's default timeout and retry behaviour with the one-minute,
        // single-attempt policy above.
        jsonRequest.setRetryPolicy(retryPolicy);
        
        //tag
        jsonRequest.setTag("espay-" + action);
        
        // The request was tagged espay-qr (espay- plus action), so it can be matched by tag in
        // this app-wide queue.
        RequestManager
        .getInstance()
        .getRequestQueue()
        .add(jsonRequest);
        
        // loading is set and the activity notified only after the request has been queued, and tag
        // is the value read in onCreate.
        loading = true;
        //loading notification
        if (listener != null) {
            listener.onRequestStarted(tag);
        }
    }
    /**
     * post sales to api to get the transaction code
     * @param sales - sales info
     *  
     */
    public void requestCode(final Sales sales) {
        // Same flow as requestQr against the getcode path, but only the code field of the reply is
        // passed on.
        final String action = "getcode";
        Uri uri = Uri.parse(ApiUrls.ESPAY_URL)
                .buildUpon()
                .appendPath(action)
                
                // pass mobile id to identify this device
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build();
        
        final String url  = uri.toString();
        new StringBuilder()
        .append("url: ")
        .append(url)
        .toString();
        
        // This gson is captured by the success callback below, whereas requestQr's callback
        // fetches it from app again.
        final Gson gson = app.getGson();

        String jsonData;
        // Same hold-number handling as in requestQr: only a copy has its hold number cleared.
        if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
            Sales newSales = new Sales();
            newSales.copy(sales);
            //hold number is not posted
            newSales.setHoldNo(null);
            jsonData = gson.toJson(newSales);
        } else {
            jsonData = gson.toJson(sales);
        }
        JSONObject jsonIn = null;
        try {
            jsonIn = new JSONObject(jsonData);
        } catch (JSONException e1) {             
            Log.e("RestQRISFragment", "error creating JSONObject from: " + jsonData);
            Log.e("RestQRISFragment", "error processing sales no: " + sales.getDocNum());
        }                
        
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST, 
                url, 
                jsonIn,                                
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {           
                        try{
                            Log.e("RestQRISFragment", response.toString());
                            // If the reply has no code field, the activity receives a null code
                            // together with a null error.
                            EspayTransInfo result = gson.fromJson(response.toString(), EspayTransInfo.class);

                            //result processing
                            if (listener != null) {
                                loading = false;
                                listener.onCodeResult(null, result.getCode());
                            }
                        }catch (Exception e) {
                            Log.e("RestQRISFragment", "error parsing json result: " +response.toString());
                            ErrorInfo errorInfo = new ErrorInfo();
                            errorInfo.setCode(1);
                            errorInfo.setExceptionMessage("Invalid response, error parsing result");
                            errorInfo.setInternalMessage("Invalid response, error parsing result");                
                            errorInfo.setUrl( "");
                            
                            //result processing
                            if (listener != null) {
                                // A reply that cannot be mapped reaches onCodeResult with code 1
                                // and a null code string.
                                listener.onCodeResult(errorInfo, null);
                            }
                        } finally {
                            loading = false;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error mapping is the same as in requestQr; only the listener method
                        // differs.
                        loading = false;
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
                        
                        //result processing
                        if (listener != null) {
                            // Every error path ends here with a null code.
                            listener.onCodeResult(errorInfo, null);
                        }
                        
                        
                    }
                });      
        // Same single-attempt, one-minute policy. This request is queued without a tag.
        jsonRequest.setRetryPolicy(retryPolicy);
        
        RequestManager
        .getInstance()
        .getRequestQueue()
        .add(jsonRequest);
        
        // As in requestQr, loading is set after queuing, and onRequestStarted carries the
        // fragment's tag.
        loading = true;
        //loading notification
        if (listener != null) {
            listener.onRequestStarted(tag);
        }
    }
    /**
     * post sales to api to get the transaction qr status
     * @param sales - sales info
     *  
     */
    public void requestStatus(final Sales sales) {
        // Same flow as requestQr against the qrstatus path; the whole EspayTransInfo is reported
        // through onStatusResult.
        final String action = "qrstatus";
        Uri uri = Uri.parse(ApiUrls.ESPAY_URL)
                .buildUpon()
                .appendPath(action)
                
                // pass mobile id to identify this device
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build();
        
        final String url  = uri.toString();
        new StringBuilder()
        .append("url: ")
        .append(url)
        .toString();
        
        // Used only for serializing the request; the success callback takes its own Gson from app.
        final Gson gson = app.getGson();

        String jsonData;
        // The hold number is cleared on a copy, as in the other two methods.
        if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
            Sales newSales = new Sales();
            newSales.copy(sales);
            //hold number is not posted
            newSales.setHoldNo(null);
            jsonData = gson.toJson(newSales);
        } else {
            jsonData = gson.toJson(sales);
        }
        JSONObject jsonIn = null;
        try {
            jsonIn = new JSONObject(jsonData);
        } catch (JSONException e1) {             
            Log.e("RestQRISFragment", "error creating JSONObject from: " + jsonData);
            Log.e("RestQRISFragment", "error processing sales no: " + sales.getDocNum());
        }                
        
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST, 
                url, 
                jsonIn,                                
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {           
                        try{
                            Gson gson = app.getGson();
                            Log.e("RestQRISFragment", response.toString());
                            EspayTransInfo result = gson.fromJson(response.toString(), EspayTransInfo.class);

                            //result processing
                            if (listener != null) {
                                // On success the mapped status reaches the activity with a null
                                // error.
                                listener.onStatusResult(null, result);
                            }
                        }catch (Exception e) {
                            Log.e("RestQRISFragment", "error parsing json result: " +response.toString());
                            ErrorInfo errorInfo = new ErrorInfo();
                            errorInfo.setCode(1);
                            errorInfo.setExceptionMessage("Invalid response, error parsing result");
                            errorInfo.setInternalMessage("Invalid response, error parsing result");                
                            errorInfo.setUrl( "");
                            
                            //result processing
                            if (listener != null) {
                                // A reply that cannot be mapped gives code 1 and a null
                                // transaction.
                                listener.onStatusResult(errorInfo, null);
                            }
                        } finally {
                            loading = false;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error mapping is the same as in requestQr: code 0, the server's
                        // ErrorInfo, the HTTP status, or code 1.
                        loading = false;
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
                        
                        //result processing
                        if (listener != null) {
                            listener.onStatusResult(errorInfo, null);
                        }
                        
                        
                    }
                });      
        jsonRequest.setRetryPolicy(retryPolicy);
        
        //tag
        jsonRequest.setTag("espay-status");
        
        // This request was tagged espay-status, a fixed string that is not built from action, and
        // is added to the shared queue.
        RequestManager
        .getInstance()
        .getRequestQueue()
        .add(jsonRequest);
        
        // loading covers this status request too, so isLoading cannot tell it apart from a QR or
        // code request.
        loading = true;
        //loading notification
        if (listener != null) {
            listener.onRequestStarted(tag);
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);        
        // The cast throws a ClassCastException if the hosting activity does not implement
        // QrisListener.
        listener = (QrisListener) activity;
    }    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The fragment is retained across configuration changes, so its loading flag and the
        // callbacks of queued requests outlive the old activity. onAttach then binds the new
        // activity as the listener.
        setRetainInstance(true);
        // app and tag are read only here; a retained fragment does not go through onCreate again
        // when its activity is recreated.
        app = (iReapApplication) getActivity().getApplication();
        tag = getArguments().getString("tag");
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes replies that arrive while no activity is attached be dropped
        // instead of reaching the old activity.
        listener = null;
    }

    /**
     * Reports the single shared flag, so when two requests overlap the first reply clears it while
     * the other is still pending.
     */
    public boolean isLoading() {
        return loading;
    }


    
}
