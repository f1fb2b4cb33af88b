/*
 * Fetches a partner's points with a GET through the shared request queue and returns the reply,
 * parsed as a Partner, to the hosting activity. The activity must implement RestPointCallback: the
 * listener is set on attach and cleared on detach. onCreate must run before fetchPoints, because
 * it loads the application object and the tag. Failures come back as an ErrorInfo, with code 0 for
 * no response and code 1 for an unreadable reply.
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
import com.rallalin.ireappro.model.Partner;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONObject;

public class RestPartnerPointFragment extends Fragment {

    /**
     * onImportStart receives the tag from newInstance once the request is queued. onPointsResult
     * gets either an error with a null partner or a null error with the parsed partner.
     */
    public interface RestPointCallback{
        void onImportStart(String tag);
        void onPointsResult(ErrorInfo error, Partner result);
    }
    /**
     * Null while detached, so results arriving in that gap are dropped.
     */
    private RestPointCallback listener;
    private String tag;
    private boolean pending=false;

    public RestPartnerPointFragment() {
        // Required empty public constructor
    }

    private iReapApplication application;

    /**
     * Same mapping as in RestPartnerFragment: a parseable error body is returned as sent, an empty
     * or unreadable body gives code 1 with Volley's message or a fixed text, and no response gives
     * code 0.
     */
    private ErrorInfo parseError(VolleyError error){
        ErrorInfo info;
        Gson gson= application.getGson();
        if (error.networkResponse!=null){
            int code=error.networkResponse.statusCode;
            Log.e(this.getClass().getName(),"status code: "+code);
            String errJson=new String(error.networkResponse.data);
            Log.e(this.getClass().getName(),"errJson: "+errJson);
            try {
                info=gson.fromJson(errJson,ErrorInfo.class);
                if (info==null) throw new IllegalStateException("empty error body");
            }catch (Exception e){
                Log.e(this.getClass().getName(), "error parsing json string: "+errJson);
                info=new ErrorInfo();
                info.setCode(1);
                info.setUrl("");

                if (error.getMessage()!=null){
                    info.setExceptionMessage(error.getMessage());
                    info.setInternalMessage(error.getMessage());
                }else{
                    info.setExceptionMessage("error parsing message");
                    info.setInternalMessage("error parsing message");
                }
            }
        }else{
            info=new ErrorInfo();
            info.setCode(0);
            info.setUrl("");
            info.setExceptionMessage("network error");
            info.setInternalMessage("network error");
        }

        return info;
    }

    /**
     * The tag is kept in the arguments so it outlasts recreation; onCreate reads it back.
     */
    public static RestPartnerPointFragment newInstance(String tag){
        RestPartnerPointFragment prf=new RestPartnerPointFragment();
        Bundle args=new Bundle();
        args.putString("tag",tag);
        prf.setArguments(args);
        return prf;
    }

    /**
     * The partner must not be null, since its id goes into the URL; no request body is sent.
     */
    public void fetchPoints(Partner partner){
        application.getGson().toJson(partner);

        // partnerid is the partner's id and mobileid is the SalesFilter reference, both encoded by
        // Uri.Builder.
        String url= Uri.parse(ApiUrls.PARTNER_POINT_URL).buildUpon()
                .appendQueryParameter("mobileid",SalesFilter.getInstance().getReference())
                .appendQueryParameter("partnerid",String.valueOf(partner.getId()))
                .build().toString();
        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                response.toString();
                pending=false;
                try{
                    // Parsed with the application's Gson into a Partner; any exception here
                    // becomes a code 1 error.
                    Partner result=application.getGson().fromJson(response.toString(),Partner.class);
                    if (listener!=null){
                        listener.onPointsResult(null,result);
                    }
                }catch(Exception e){
                    Log.e("RestPartnerPoint","error parsing json result: "+response.toString());
                    ErrorInfo ei = new ErrorInfo();
                    ei.setCode(1);
                    ei.setExceptionMessage("Invalid response, error parsing result");
                    ei.setInternalMessage("Invalid response, error parsing result");
                    ei.setUrl("");
                    if (listener!=null){
                        listener.onPointsResult(ei,null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pending=false;
                ErrorInfo ei = parseError(error);
                if (listener!=null){
                    listener.onPointsResult(ei,null);
                }
            }
        });

        // onImportStart fires only after the request has been queued.
        RequestManager.getInstance().addToQueue(jsonObjectRequest);
        pending=true;
        if (listener!=null){
            listener.onImportStart(tag);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity doesn't implement RestPointCallback.
        listener= (RestPointCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across activity recreation, so an in-flight reply reaches the new activity
        // after onAttach sets the listener again.
        setRetainInstance(true);
        application= (iReapApplication) getActivity().getApplication();
        tag=getArguments().getString("tag");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener=null;
    }
}
