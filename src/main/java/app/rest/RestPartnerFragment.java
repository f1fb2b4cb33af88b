/*
 * Wraps the partner add and update web calls in a headless fragment. It turns a Partner into a
 * JSON body, sends it as a POST or PUT through the shared request queue, and reports the outcome
 * to the hosting activity. The activity must implement RestPartnerCallback: onAttach stores it as
 * the listener and onDetach clears it, so results are delivered only while an activity is
 * attached. onCreate must run before either send method, because it loads the application object
 * and the tag those methods read. Each outcome reaches the callback either as an ErrorInfo with a
 * null Partner or as a null error with the parsed Partner.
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
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Partner;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class RestPartnerFragment extends Fragment {

    /**
     * Implemented by the hosting activity. onRequestStarted gets the tag given to newInstance, and
     * each result method receives either an error with a null partner or a null error with the
     * parsed partner.
     */
    public interface RestPartnerCallback{
        void onRequestStarted(String tag);

        void onPartnerResult(ErrorInfo error, Partner result);

        void onPartnerUpdateResult(ErrorInfo error, Partner result);
    }
    /**
     * Null between onDetach and the next onAttach, so every callback site checks it and results
     * arriving in that gap are dropped.
     */
    private RestPartnerCallback listener;

    /**
     * Read from the arguments in onCreate and passed back in onRequestStarted so the activity can
     * tell which request began.
     */
    private String tag;
    private iReapApplication application;
    /**
     * Set true once a request is queued, and false when it finishes or its body cannot be built.
     */
    private boolean pending=false;

    public RestPartnerFragment() {
        // Required empty public constructor
    }

    /**
     * Turns a Volley failure into an ErrorInfo. A server reply whose body parses as ErrorInfo is
     * returned as sent, an unparseable or empty body gives code 1, and no reply at all gives code
     * 0.
     */
    private ErrorInfo parseError(VolleyError error){
        ErrorInfo info;
        Gson gson= application.getGson();
        if (error.networkResponse!=null){
            int code=error.networkResponse.statusCode;
            Log.e(this.getClass().getName(),"status code: "+code);
            // Decodes with the platform default charset; a body that is not ErrorInfo JSON, such
            // as an HTML error page, fails below and drops to the code 1 fallback.
            String errJson=new String(error.networkResponse.data);
            Log.e(this.getClass().getName(),"errJson: "+errJson);
            try {
                info=gson.fromJson(errJson,ErrorInfo.class);
                // Gson returns null rather than throwing for an empty body, so this forces that
                // case into the same fallback.
                if (info==null) throw new JsonParseException("empty error body");
            }catch (Exception e){
                Log.e(this.getClass().getName(), "error parsing json string: "+errJson);
                info=new ErrorInfo();
                info.setCode(1);
                info.setUrl("");

                // Volley's message can be null, in which case a fixed text fills both message
                // fields instead.
                if (error.getMessage()!=null){
                    info.setExceptionMessage(error.getMessage());
                    info.setInternalMessage(error.getMessage());
                }else{
                    info.setExceptionMessage("error parsing message");
                    info.setInternalMessage("error parsing message");
                }
            }
        }else{
            // A failure with no response from the server is reported as code 0.
            info=new ErrorInfo();
            info.setCode(0);
            info.setUrl("");
            info.setExceptionMessage("network error");
            info.setInternalMessage("network error");
        }

        return info;
    }

    /**
     * Builds the Gson used only to write request bodies; responses and error bodies are parsed
     * with the application's Gson instead.
     */
    private Gson buildGson(){
        GsonBuilder builder=new GsonBuilder();
        // Only fields marked with @Expose are written into the request body.
        builder.excludeFieldsWithoutExposeAnnotation();

        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                // A new SimpleDateFormat on each call, in the device's default time zone; the text
                // carries no offset, so it is read as local time.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // Numbers, objects and arrays are rejected, and a string that doesn't match the
                // pattern fails with a JsonParseException wrapping the ParseException.
                if (!(json instanceof JsonPrimitive)) {
                    throw new JsonParseException("The date should be a string value");
                }

                try {
                    return format.parse(json.getAsString());
                } catch (ParseException e) {
                    throw new JsonParseException(e);
                }
            }
        });

        builder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
            @Override
            public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                Format format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                if (src==null){
                    return null;
                }
                return new JsonPrimitive(format.format(src.getTime()));
            }
        });

        // Null fields are written as JSON nulls instead of being left out, so every exposed field
        // appears in the body.
        builder.serializeNulls();
        return builder.create();
    }

    /**
     * Stores the tag in the arguments so it survives the fragment being recreated; onCreate reads
     * it back.
     */
    public static RestPartnerFragment newInstance(String tag){
        RestPartnerFragment restPartnerFragment=new RestPartnerFragment();
        Bundle args=new Bundle();
        args.putString("tag", tag);
        restPartnerFragment.setArguments(args);
        return restPartnerFragment;
    }

    /**
     * Posts a new partner. Call only after onCreate, since the URL and the response parsing both
     * use the application object.
     */
    public void postPartner(Partner partner){
        Gson gson=buildGson();
        final String json=gson.toJson(partner);
        // Both query values are appended through Uri.Builder, which encodes them; mobileid comes
        // from SalesFilter and userid from the logged-in user.
        String url= Uri.parse(ApiUrls.PARTNER_ADD_URL).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("userid",String.valueOf(application.getLoggedInUser().getId()))
                .build().toString();
        JSONObject obj;
        // Converts the Gson text into the JSONObject that JsonObjectRequest needs. A null partner
        // gives the text null, which is not an object, so it ends in the code 2 branch.
        try{
            obj = new JSONObject(json);
        }catch(JSONException e){
            Log.e("RestPartnerFragment","error creating JSONObject from: "+json);
            ErrorInfo ei = new ErrorInfo();
            ei.setCode(2);
            ei.setUrl("");
            ei.setExceptionMessage("error preparing request object");
            ei.setInternalMessage("error preparing request object");
            // Nothing was queued, so the error goes straight to the callback and onRequestStarted
            // never fires.
            pending=false;
            if (listener!=null){
                listener.onPartnerResult(ei,null);
            }
            return;
        }
        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Cleared before parsing, so a parse failure below still leaves nothing marked as
                // pending.
                pending=false;
                try{
                    // Parsed with the application's Gson, not the one built for the request body.
                    Partner result=application.getGson().fromJson(response.toString(),Partner.class);
                    if (listener!=null){
                        listener.onPartnerResult(null,result);
                    }
                }catch(Exception e){
                    Log.e("RestPartnerFragment","error parsing json result: "+response.toString());
                    // A reply that can't be read as a Partner is reported as code 1, with the same
                    // text in both message fields.
                    ErrorInfo ei = new ErrorInfo();
                    ei.setCode(1);
                    ei.setExceptionMessage("Invalid response, error parsing result");
                    ei.setInternalMessage("Invalid response, error parsing result");
                    ei.setUrl("");
                    if (listener!=null){
                        listener.onPartnerResult(ei,null);
                    }
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pending=false;
                // HTTP error replies and failures with no response both go through parseError.
                ErrorInfo ei = parseError(error);
                if (listener!=null){
                    listener.onPartnerResult(ei,null);
                }
            }
        });
        // Queued before pending is set and the start callback fires, so a request that was never
        // queued never reports a start.
        RequestManager.getInstance().addToQueue(jsonObjectRequest);
        pending=true;
        if (listener!=null){
            listener.onRequestStarted(tag);
        }
    }

    /**
     * Same flow as postPartner, but it sends a PUT to the update URL and reports every outcome,
     * including the code 2 and code 1 errors, through onPartnerUpdateResult.
     */
    public void putPartner(Partner partner){
        Gson gson=buildGson();
        final String json=gson.toJson(partner);
        String url= Uri.parse(ApiUrls.PARTNER_UPDATE_URL).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("userid",String.valueOf(application.getLoggedInUser().getId()))
                .build().toString();
        JSONObject obj;
        try{
            obj = new JSONObject(json);
        }catch(JSONException e){
            Log.e("RestPartnerFragment","error creating JSONObject from: "+json);
            ErrorInfo ei = new ErrorInfo();
            ei.setCode(2);
            ei.setUrl("");
            ei.setExceptionMessage("error preparing request object");
            ei.setInternalMessage("error preparing request object");
            pending=false;
            if (listener!=null){
                listener.onPartnerUpdateResult(ei,null);
            }
            return;
        }
        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.PUT, url, obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pending=false;
                try{
                    Partner result=application.getGson().fromJson(response.toString(),Partner.class);
                    if (listener!=null){
                        listener.onPartnerUpdateResult(null,result);
                    }
                }catch(Exception e){
                    Log.e("RestPartnerFragment","error parsing json result: "+response.toString());
                    ErrorInfo ei = new ErrorInfo();
                    ei.setCode(1);
                    ei.setExceptionMessage("Invalid response, error parsing result");
                    ei.setInternalMessage("Invalid response, error parsing result");
                    ei.setUrl("");
                    if (listener!=null){
                        listener.onPartnerUpdateResult(ei,null);
                    }
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pending=false;
                ErrorInfo ei = parseError(error);
                if (listener!=null){
                    listener.onPartnerUpdateResult(ei,null);
                }
            }
        });
        RequestManager.getInstance().addToQueue(jsonObjectRequest);
        pending=true;
        if (listener!=null){
            listener.onRequestStarted(tag);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement RestPartnerCallback, or this cast throws
        // ClassCastException.
        listener=(RestPartnerCallback)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation, so a request still in flight reports to
        // the new activity once onAttach sets the listener again.
        setRetainInstance(true);
        // Loaded here and not in the constructor, because the activity is only reachable once the
        // fragment is attached.
        application= (iReapApplication) getActivity().getApplication();
        tag=getArguments().getString("tag");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener=null;
    }
}
