/*
 * Tells the server to unregister this device and reports the outcome to the hosting activity
 * through UnregisterCallback. unregister signs the URL with an xcode from ApiUrls, posts the
 * application's current Device as JSON through the shared queue, and calls onUnregistered with a
 * null ErrorInfo on success. Lifecycle wiring and error codes follow the other request fragments:
 * the listener lives between onAttach and onDetach, the instance is retained, and codes 0, 1 and 2
 * mean no response, unparseable data and an unbuildable body.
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

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class UnregisterFragment extends Fragment{

    /**
     * Null while detached; results that arrive then are dropped.
     */
    private UnregisterCallback listener;

    private String tag;

    private iReapApplication application;

    /**
     * Set once the request is queued and reset when its success or error listener runs.
     */
    private boolean requesting = false;

    /**
     * A null errInfo in onUnregistered means success; the reply body itself is never read.
     */
    public static interface UnregisterCallback {

        public void onRequestStarted(String tag);

        public void onUnregistered(ErrorInfo errInfo);

    }

    public UnregisterFragment() {

    }

    /**
     * If a response came back, its body is read as the server's ErrorInfo JSON, and only a parse
     * exception or an empty body falls back to code 1. If no response came back, code 0 is
     * returned.
     */
    private ErrorInfo parseError(VolleyError error) {
        Gson gson = application.getGson();
        ErrorInfo errInfo = null;
        if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            Log.e(getClass().getName(), "status code: " + statusCode);
            String errJson = new String(error.networkResponse.data);
            Log.e(getClass().getName(), "errJson: " + errJson);
            try {
                errInfo = gson.fromJson(errJson, ErrorInfo.class);
                if (errInfo == null) {
                    throw new IllegalStateException("empty error body");
                }
            } catch (Exception ex) {
                Log.e(getClass().getName(), "error parsing json string: " + errJson);
                errInfo = new ErrorInfo();
                errInfo.setCode(1);
                errInfo.setUrl("");
                if (error.getMessage() != null) {
                    errInfo.setExceptionMessage(error.getMessage());
                    errInfo.setInternalMessage(error.getMessage());
                } else {
                    errInfo.setExceptionMessage("error parsing message");
                    errInfo.setInternalMessage("error parsing message");
                }
            }
        } else {
            errInfo = new ErrorInfo();
            errInfo.setCode(0);
            errInfo.setUrl("");
            errInfo.setExceptionMessage("network error");
            errInfo.setInternalMessage("network error");
        }
        return errInfo;
    }

    /**
     * Stores the tag in the arguments bundle that onCreate reads without a null check.
     */
    public static UnregisterFragment newInstance(String tag) {
        UnregisterFragment fragment = new UnregisterFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs application.getDevice() to describe this device, since that object is the request
     * body.
     */
    public void unregister() {
        String suri = ApiUrls.unregisterUrl;
        Uri.Builder uriBuilder = Uri.parse(suri).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference());
        String surl = uriBuilder.build().toString();

        // the xcode parameter is computed over the url without it
        String xcode = ApiUrls.computeXCode(surl);
        // The builder restarts from suri and adds the same mobileid value, so the final URL is
        // surl with xcode as the last parameter.
        String url = Uri.parse(suri).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("xcode", xcode).build().toString();

        Gson gson = application.getGson();
        // If getDevice() returns null, Gson writes "null", and the JSONObject constructor rejects
        // it, so the call ends in the code 2 path without any network traffic.
        String json = gson.toJson(application.getDevice());
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException ex) {
            Log.e("UnregisterFragment", "error creating JSONObject from: " + json);
            ErrorInfo errInfo = new ErrorInfo();
            errInfo.setCode(2);
            errInfo.setUrl("");
            errInfo.setExceptionMessage("error preparing request object");
            errInfo.setInternalMessage("error preparing request object");
            requesting = false;
            if(listener != null) {
                listener.onUnregistered(errInfo);
            }
            return;
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Reset before the callback. Any JSON object reply counts as success,
                        // because its content is not inspected.
                        requesting = false;
                        try {
                            if(listener != null) {
                                listener.onUnregistered(null);
                            }
                        } catch(Exception ex) {
                            Log.e("UnregisterFragment", "error parsing json result: " +
                                    response.toString());
                            ErrorInfo errInfo = new ErrorInfo();
                            errInfo.setCode(1);
                            errInfo.setExceptionMessage("Invalid response, error parsing result");
                            errInfo.setInternalMessage("Invalid response, error parsing result");
                            errInfo.setUrl("");
                            if(listener != null) {
                                listener.onUnregistered(errInfo);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                requesting = false;
                // For example, a refused connection has no networkResponse and maps to code 0,
                // "network error".
                ErrorInfo errInfo = parseError(error);

                if(listener != null) {
                    listener.onUnregistered(errInfo);
                }
            }
        });

        RequestManager.getInstance().addToQueue(jsonRequest);
        requesting = true;
        if(listener != null) {
            // getTag() is the tag this fragment was added under in the FragmentManager, and is
            // null if it was added without one.
            listener.onRequestStarted(getTag());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException unless the activity implements UnregisterCallback.
        this.listener = (UnregisterFragment.UnregisterCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so a pending unregister reports to the re-created
        // activity once onAttach rebinds the listener.
        setRetainInstance(true);
        this.application = (iReapApplication )getActivity().getApplication();
        Bundle args = getArguments();
        this.tag = args.getString("tag");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }
}
