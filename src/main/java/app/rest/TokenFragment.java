/*
 * Sends device-token and store registration requests to the server through the shared Volley queue
 * and reports each result to the hosting activity through TokenCallback. Each request method adds
 * the mobileid query parameter from SalesFilter to the URL and serializes its model with the
 * application's Gson. It then queues a JsonObjectRequest, sets requesting and calls
 * onRequestStarted. Replies are parsed back into a Device or a Token. Failures become an
 * ErrorInfo: code 0 when no response arrived, 1 when a reply could not be parsed, and 2 when the
 * request body could not be built.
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
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.Token;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenFragment extends Fragment{

    /**
     * The hosting activity, set in onAttach and cleared in onDetach; every callback checks it for
     * null, so results that arrive while the fragment is detached are logged at most and then
     * dropped.
     */
    private TokenCallback listener;

    /**
     * Read from the "tag" argument in onCreate and handed to onRequestStarted, so the activity can
     * tell which fragment started the request.
     */
    private String tag;

    private iReapApplication application;

    /**
     * True from the moment a request is queued until its response or error listener runs; the
     * early-return paths that queue nothing reset it to false.
     */
    private boolean requesting = false;

    /**
     * On failure the model argument is null, and on success errInfo is null.
     */
    public static interface TokenCallback {

        public void onTokenReceived(ErrorInfo errInfo, Token token);

        public void onDeviceReceived(ErrorInfo errInfo, Device device);

        public void onRequestStarted(String tag);

    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment; callers go
     * through newInstance so the tag argument is present.
     */
    public TokenFragment() {
    }

    /**
     * Turns a Volley failure into an ErrorInfo. If a response came back, its body is read as the
     * server's own ErrorInfo JSON, and only a parse exception or an empty body falls back to code 1
     * built from the Volley message. If no response came back at all, code 0 is returned.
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
     * Puts the tag into the arguments bundle, which onCreate reads unconditionally; a fragment
     * built with the bare constructor has no arguments and fails there.
     */
    public static TokenFragment newInstance(String tag) {
        TokenFragment fragment = new TokenFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * PUTs the token as JSON to the device URL and delivers the server's reply as a Device through
     * onDeviceReceived. It uses application, so it may only run after onCreate.
     */
    public void registerToken(Token token) {
        Gson gson = application.getGson();
        String suri = ApiUrls.deviceUrl;

        Uri.Builder uriBuilder = Uri.parse(suri).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference());

        String url = uriBuilder.build().toString();

        // JsonObjectRequest takes its body as a JSONObject, so the Gson string is parsed once more
        // into org.json form.
        String json = gson.toJson(token);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException ex) {
            Log.e("TokenFragment", "error creating JSONObject from: " + json);
            // Code 2 marks a failure before anything was sent; it is reported synchronously
            // through the same callback as a server error, and onRequestStarted is never called
            // for it.
            ErrorInfo errInfo = new ErrorInfo();
            errInfo.setCode(2);
            errInfo.setUrl("");
            errInfo.setExceptionMessage("error preparing request object");
            errInfo.setInternalMessage("error preparing request object");
            requesting = false;
            if(listener != null) {
                listener.onDeviceReceived(errInfo, null);
            }
            return;
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = application.getGson();
                        try {
                            // A reply whose fields don't match Device makes Gson throw, and the
                            // catch below turns that into code 1 instead of letting it escape into
                            // Volley's delivery.
                            Device out = gson.fromJson(response.toString(), Device.class);
                            if(listener != null) {
                                listener.onDeviceReceived(null, out );
                            }
                        } catch(Exception ex) {
                            Log.e("TokenFragment", "error parsing store json return value: " +
                                    response.toString());
                            ErrorInfo errInfo = new ErrorInfo();
                            errInfo.setCode(1);
                            errInfo.setExceptionMessage("Invalid response, error parsing result");
                            errInfo.setInternalMessage("Invalid response, error parsing result");
                            errInfo.setUrl("");
                            if(listener != null) {
                                listener.onDeviceReceived(errInfo, null);
                            }
                        } finally {
                            // The finally clause resets the flag after the callback has run,
                            // whether parsing succeeded or failed.
                            requesting = false;
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reset before parseError and the callback, so isRequesting already
                        // returns false inside onDeviceReceived.
                        requesting = false;
                        ErrorInfo errInfo = parseError(error);

                        if(listener != null) {
                            listener.onDeviceReceived(errInfo, null);
                        }
                    }
                });

        // The request is queued before the flag is set and the start is reported; Volley posts
        // responses to the main thread, so when called from there no result can arrive before
        // these lines finish.
        RequestManager.getInstance().addToQueue(jsonRequest);
        requesting = true;
        if(listener != null) {
            listener.onRequestStarted(tag);
        }
    }

    /**
     * Wraps the store in a Token with an empty code and POSTs it to the store registration URL;
     * the reply is parsed as a Token and delivered through onTokenReceived.
     */
    public void registerStore(Store store) {
        Token toSend = new Token();
        toSend.setCode("");
        toSend.setStore(store);

        String json = application.getGson().toJson(toSend);

        String suri = ApiUrls.registerStoreUrl;

        Uri.Builder uriBuilder = Uri.parse(suri).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference());

        String url = uriBuilder.build().toString();

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException ex) {
            Log.e("TokenFragment", "error creating JSONObject from: " + json);
            ErrorInfo errInfo = new ErrorInfo();
            errInfo.setCode(2);
            errInfo.setUrl("");
            errInfo.setExceptionMessage("error preparing request object");
            errInfo.setInternalMessage("error preparing request object");
            requesting = false;
            if(listener != null) {
                listener.onTokenReceived(errInfo, null);
            }
            return;
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = application.getGson();
                        try {
                            // A reply that Gson cannot map to Token lands in the catch and is
                            // reported as code 1 with a null token.
                            Token token = gson.fromJson(response.toString(), Token.class);
                            if(listener!= null) {
                                listener.onTokenReceived(null, token);
                            }
                        } catch(Exception ex) {
                            Log.e("TokenFragment", "error parsing store json return value: " +
                                    response.toString());
                            ErrorInfo errInfo = new ErrorInfo();
                            errInfo.setCode(1);
                            errInfo.setExceptionMessage("Invalid response, error parsing result");
                            errInfo.setInternalMessage("Invalid response, error parsing result");
                            errInfo.setUrl("");
                            if(listener != null) {
                                listener.onTokenReceived(errInfo, null);
                            }
                        } finally {
                            requesting = false;
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // The same mapping as parseError, written inline. For example, a timeout with no
                // response yields code 0, and an HTML 500 page that Gson can't parse yields code 1
                // carrying Volley's message if it has one.
                requesting = false;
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
                if(listener != null) {
                    listener.onTokenReceived(errInfo, null);
                }
            }
        });

        RequestManager.getInstance().addToQueue(jsonRequest);
        requesting = true;
        if(listener != null) {
            listener.onRequestStarted(tag);
        }
    }

    /**
     * The cast throws ClassCastException unless the activity implements TokenCallback. Because the
     * instance is retained, this runs again for each re-created activity and rebinds the listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.listener =(TokenFragment.TokenCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not destroyed on a configuration change and its onCreate is not
        // called again, so application and tag are set once and in-flight requests keep their
        // callbacks.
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

    /**
     * True between queueing a request and the delivery of its response or error.
     */
    public boolean isRequesting() {
        return requesting;
    }
}
