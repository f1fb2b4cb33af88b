/*
 * Posts an in-app purchase record to the server for the host activity and reports the outcome
 * through InAppPurchaseListener. postPurchase serializes the purchase with the application's Gson
 * and sends it as a POST with mobileid from SalesFilter. It then fires onRequestStarted, and later
 * delivers either the decoded InAppPurchase or an ErrorInfo through onPostResult. The fragment
 * must come from newInstance, be past onCreate, and be attached to an activity implementing the
 * listener.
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
import com.rallalin.ireappro.model.InAppPurchase;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class RestInAppPurchaseFragment extends Fragment
{
    /**
     * Set in onCreate. postPurchase and parseError both use it, so they cannot run earlier.
     */
    private iReapApplication app;
    private boolean loading = false;
    /**
     * Non-null only between onAttach and onDetach. Callbacks skip delivery when it is null.
     */
    private InAppPurchaseListener listener;
    private String tag;

    /**
     * Builds the ErrorInfo handed to onPostResult, which is never null. A readable JSON error body
     * keeps the server's own code. An unreadable or empty body gives code 1. No HTTP response at
     * all gives code 0 with "network error".
     */
    private ErrorInfo parseError (VolleyError volleyError)
    {
        Gson gson           = null;
        ErrorInfo errorInfo = null;

        gson = app.getGson ();

        if (volleyError.networkResponse != null)
        {
            int statusCode = volleyError.networkResponse.statusCode;
            Log.e (getClass ().getName (), "status code: " + statusCode);

            String errJson = new String (volleyError.networkResponse.data);
            Log.e (getClass ().getName (), "errJson: " + errJson);

            try
            {
                // Gson yields null for an empty body. That case is thrown so it lands in the same
                // code 1 fallback.
                errorInfo = gson.fromJson (errJson, ErrorInfo.class);
                if (errorInfo == null)
                    throw new IllegalStateException ("empty error body");
            } catch (Exception jsonParseError)
            {
                Log.e (getClass ().getName (), "error parsing json string: " + errJson);
                errorInfo = new ErrorInfo ();
                errorInfo.setCode (1);
                errorInfo.setUrl ("");
                if (volleyError.getMessage () != null)
                {
                    errorInfo.setExceptionMessage (volleyError.getMessage ());
                    errorInfo.setInternalMessage (volleyError.getMessage ());
                } else
                {
                    errorInfo.setExceptionMessage ("error parsing message");
                    errorInfo.setInternalMessage ("error parsing message");
                }
            } // parse error

        } else
        {
            errorInfo = new ErrorInfo ();
            errorInfo.setCode (0);
            errorInfo.setUrl ("");
            errorInfo.setExceptionMessage ("network error");
            errorInfo.setInternalMessage ("network error");
        } // error info normalization

        return errorInfo;
    } // parseError()

    /**
     * onPostResult receives a null ErrorInfo with the stored purchase, or an ErrorInfo with a null
     * purchase.
     */
    public interface InAppPurchaseListener
    {
        void onRequestStarted (String tag);
        void onPostResult (ErrorInfo errorInfo, InAppPurchase inAppPurchase);
    } //  inApp purchase listener

    /**
     * The tag travels in the arguments bundle because onCreate reads it from there without a null
     * check.
     */
    public static RestInAppPurchaseFragment newInstance (String tag)
    {
        RestInAppPurchaseFragment fragment = null;
        Bundle bundle                      = null;

        fragment = new RestInAppPurchaseFragment ();
        bundle   = new Bundle ();
        bundle.putString ("tag", tag);
        fragment.setArguments (bundle);

        return fragment;
    }

    /**
     * Sends the purchase to the server. Unlike calls that add a userid, it only needs mobileid, so
     * no logged-in user is required.
     */
    public void postPurchase (InAppPurchase purchase)
    {
        Uri uri                                       = null;
        String urlStr                                 = null;
        String jsonStr                                = null;
        JSONObject jsonObject                         = null;
        Response.Listener<JSONObject> requestListener = null;
        Response.ErrorListener errorListener          = null;
        JsonObjectRequest request                     = null;
        RequestManager manager                        = null;

        jsonStr = app.getGson ().toJson (purchase);
        // The only query parameter is mobileid, the SalesFilter reference.
        uri     = Uri.parse (ApiUrls.inAppPurchaseUrl)
                         .buildUpon ()
                             .appendQueryParameter ("mobileid", SalesFilter.getInstance ().getReference ())
                         .build ();
        urlStr = uri.toString ();

        // When the Gson text cannot be parsed as a JSON object, code 2 is reported right away and
        // no request is queued or announced.
        try
        {
            jsonObject = new JSONObject (jsonStr);
        } catch (JSONException errParsingJson)
        {
            Log.e ("RestInAppPurchase", "error creating JSONObject from: " + jsonStr);
            ErrorInfo errorInfo = new ErrorInfo ();
            errorInfo.setCode (2);
            errorInfo.setUrl ("");
            errorInfo.setExceptionMessage ("error preparing request object");
            errorInfo.setInternalMessage ("error preparing request object");

            loading = false;
            if (listener != null)
                listener.onPostResult (errorInfo, null);

            return;
        }

        // Decodes the server's reply into an InAppPurchase. Any decode exception becomes code 1
        // with a null purchase.
        requestListener = new Response.Listener<JSONObject> ( ) {
            @Override
            public void onResponse (JSONObject response)
            {
                InAppPurchase inAppPurchase = null;
                loading                     = false;

                try
                {
                    inAppPurchase = app.getGson ().fromJson (response.toString (), InAppPurchase.class);
                    if (listener != null)
                        listener.onPostResult (null, inAppPurchase);
                } catch (Exception errParsingJson)
                {
                    Log.e ("RestInAppPurchase", "error parsing json result: " + response.toString ());
                    ErrorInfo errorInfo = new ErrorInfo ();
                    errorInfo.setCode (1);
                    errorInfo.setExceptionMessage ("Invalid response, error parsing result");
                    errorInfo.setInternalMessage ("Invalid response, error parsing result");
                    errorInfo.setUrl ("");
                    if (listener != null)
                        listener.onPostResult (errorInfo, null);

                }


            } // on response
        };

        // Every Volley failure is normalized through parseError before delivery.
        errorListener = new Response.ErrorListener ( ) {
            @Override
            public void onErrorResponse (VolleyError error)
            {
                ErrorInfo errorInfo = null;

                loading = false;
                errorInfo = parseError (error);

                if (listener != null)
                    listener.onPostResult (errorInfo, null);


            }
        };

        request = new JsonObjectRequest
                      (
                          Request.Method.POST,
                          urlStr,
                          jsonObject,
                          requestListener,
                          errorListener
                      );

        // The start is announced only after the request is queued.
        manager = RequestManager.getInstance ();
        manager.addToQueue (request);
        loading = true;
        if (listener != null)
            listener.onRequestStarted (tag);


    }

    @Override
    public void onAttach (Activity activity)
    {
        super.onAttach (activity);

        // The cast throws ClassCastException if the activity does not implement
        // InAppPurchaseListener.
        this.listener = (InAppPurchaseListener) activity;

    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // Keeps this instance across activity recreation, so a pending reply reaches the activity
        // attached when it arrives.
        setRetainInstance (true);

        // Both values are read later by postPurchase, so this must run before any request.
        app  = (iReapApplication) getActivity ().getApplication ();
        tag  = getArguments ().getString ("tag");
    } // onCreate

    @Override
    public void onDetach ()
    {
        super.onDetach ( );

        listener = null; // shedding the listener
    } // onDetach
}
