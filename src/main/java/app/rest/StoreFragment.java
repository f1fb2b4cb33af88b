/*
 * Creates, updates and searches stores on the server with Volley JSON requests and reports each
 * result to the hosting activity through StoreListener. Each operation builds a URL from ApiUrls
 * with the SalesFilter mobile id, queues the request, sets the loading flag and calls
 * onRequestStarted. The callbacks clear the flag and call the matching result method with either a
 * Store or an ErrorInfo. Save and update send the Store serialized by the app's Gson, along with
 * the user id and an xcode parameter. Save and update turn Volley errors into ErrorInfo with
 * parseError; search does the same steps inline and then checks for a not-found code.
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
import com.rallalin.ireappro.model.Store;

import app.ui.ApiUrls;
import app.ui.SalesFilter;
import app.ui.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragment extends Fragment {

    public static final String TAG = "RestStoreFragment";

    private String tag;
    /**
     * Set after each request is queued, and cleared by that request's callbacks or by a failure to
     * build the payload. Read through isLoading.
     */
    private boolean loading = false;

    // The Activity must implement this interface to receive events from us
    public interface StoreListener {
        /**
         * Called with the tag argument right after any request is queued.
         */
        void onRequestStarted(String tag);
        void onSaveResult (ErrorInfo error, Store result);
        void onUpdateResult (ErrorInfo error, Store result);
        /**
         * A null error together with a null Store means the server reported that no store was
         * found.
         */
        void onSearchResult (ErrorInfo error, Store result);
    }

    // Our listener, that is the containing activity
    private StoreListener listener;

    private iReapApplication app;

    /**
     * Converts a VolleyError into a human-readable ErrorInfo
     * @param error The Volley error to convert
     * @return a new ErrorInfo object
     */
    private ErrorInfo parseError (VolleyError error) {
        ErrorInfo errInfo = null;

        Gson g = app.getGson();
        if (error.networkResponse != null) {

            int status = error.networkResponse.statusCode;
            Log.e (this.getClass().getName(), "status code: " + status);

            // The body bytes are decoded with the platform default charset.
            String errJson = new String(error.networkResponse.data);
            Log.e (this.getClass().getName(), "errJson: " + errJson);

            // the server normally responds with a JSON object holding the error information
            try {
                errInfo = g.fromJson(errJson,ErrorInfo.class);
                // Gson returns null for an empty body, so this throw sends that case into the same
                // fallback as malformed JSON.
                if (errInfo == null) {
                    throw new IllegalStateException("empty error body");
                }
            } catch (Exception ex) {
                Log.e(this.getClass().getName(), "error parsing json string: "  + errJson);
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
     * Get a new instance of the fragment, setting up its tag
     *
     * @param tag
     *            The event tag
     * @return A new event fragment instance
     */
    public static StoreFragment newInstance(String tag) {
        StoreFragment f = new StoreFragment ();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        f.setArguments(args);
        return f;
    }

    /**
     * Needs an attached fragment whose app has a device with a company and a store, and a
     * logged-in user; all of these feed the URL.
     */
    public void saveStore (Store store) {
        Gson g = app.getGson();
        // The Store is serialized to text here and parsed back into a JSONObject below, because
        // JsonObjectRequest takes its body as a JSONObject.
        String sCard = g.toJson(store);

        String mId = SalesFilter.getInstance().getReference();
        String feedURL = ApiUrls.STORE_CREATE_URL;
        // The xcode source joins the mobile id, the create URL, the company id and the store id in
        // that order, with no separators. For example, mobile id "M1", URL U, company 7 and store
        // 3 give "M1" + U + "73".
        String xCodeSrc = mId + feedURL + app.getDevice().getCompany().getId() + app.getDevice().getStore().getId();

        // mobileid, userid and xcode travel as query parameters; the Store travels as the POST
        // body.
        Uri uri = Uri.parse(feedURL).buildUpon()
                .appendQueryParameter ("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter ("userid", String.valueOf(app.getLoggedInUser().getId()))
                .appendQueryParameter("xcode", ApiUrls.computeXCode(xCodeSrc))
                .build();

        String sUrl = uri.toString();

        // prepare the JSON payload to send
        JSONObject postData = null;
        try {
            // If the payload can't be built, nothing is sent. The listener gets code 2 through
            // onSaveResult, and the method returns before queueing or calling onRequestStarted.
            postData = new JSONObject(sCard);
        } catch (JSONException e) {
            Log.e (TAG, "error creating JSONObject from: " + sCard);

            ErrorInfo errInfo = new ErrorInfo();
            errInfo.setCode(2);
            errInfo.setUrl("");
            errInfo.setExceptionMessage("error preparing request object");
            errInfo.setInternalMessage("error preparing request object");

            loading = false;
            if (listener != null) {
                listener.onSaveResult (errInfo, null);
            }

            return;
        }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, sUrl,
                postData,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Gson g = app.getGson();

                            // The store as returned by the server is mapped and passed on; a Gson
                            // failure becomes code 1.
                            Store s = g.fromJson(response.toString(), Store.class);
                            if (listener != null) {
                                listener.onSaveResult (null, s);
                            }
                        } catch (Exception ex) {
                            Log.e (TAG,"error parsing json result: " + response.toString());

                            // set error and inform listener
                            ErrorInfo errInfo = new ErrorInfo();
                            errInfo.setCode(1);
                            errInfo.setExceptionMessage("Invalid response, error parsing result");
                            errInfo.setInternalMessage("Invalid response, error parsing result");
                            errInfo.setUrl("");
                            if (listener != null) {
                                listener.onSaveResult (errInfo, null);
                            }
                        } finally {
                            // finally clears the flag after either the success or the parse-error
                            // callback.
                            loading = false;
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        loading = false;

                        // received error from the server
                        ErrorInfo errInfo = parseError (error);

                        if (listener != null) {
                            listener.onSaveResult (errInfo, null);
                        }
                    }
                });

        // add the request to the network request queue
        RequestManager.getInstance().addToQueue(req);

        // set loading flag
        loading = true;
        if (listener != null) {
            listener.onRequestStarted(tag);
        }

    }

    /**
     * query is sent as the name parameter, and the response is mapped as a single Store, not a
     * list.
     */
    public void searchStores (String query) {
        String searchURL = ApiUrls.STORE_SEARCH_URL;

        Uri uri = Uri.parse(searchURL).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("name", query)
                .build();

        String sUrl = uri.toString();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, sUrl,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Gson g = app.getGson();

                            // A mapping failure is reported as code 1 through onSearchResult.
                            Store s = g.fromJson(response.toString(), Store.class);
                            if (listener != null) {
                                listener.onSearchResult (null, s);
                            }
                        } catch (Exception ex) {
                            Log.e (TAG,"error parsing json result: " + response.toString());

                            // set error and inform listener
                            ErrorInfo errInfo = new ErrorInfo();
                            errInfo.setCode(1);
                            errInfo.setExceptionMessage("Invalid response, error parsing result");
                            errInfo.setInternalMessage("Invalid response, error parsing result");
                            errInfo.setUrl("");
                            if (listener != null) {
                                listener.onSearchResult (errInfo, null);
                            }
                        } finally {
                            loading = false;
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        loading = false;

                        // received error from the server
                        ErrorInfo errInfo = null;

                        Gson g = app.getGson();
                        // Same conversion as parseError, written out here; its result feeds the
                        // not-found check below.
                        if (error.networkResponse != null) {

                            int status = error.networkResponse.statusCode;
                            Log.e (this.getClass().getName(), "status code: " + status);

                            String errJson = new String(error.networkResponse.data);
                            Log.e (this.getClass().getName(), "errJson: " + errJson);

                            // the server normally responds with a JSON object holding the error information
                            try {
                                errInfo = g.fromJson(errJson,ErrorInfo.class);
                                // An empty body makes Gson return null, so it is treated like
                                // malformed JSON.
                                if (errInfo == null) {
                                    throw new IllegalStateException("empty error body");
                                }
                            } catch (Exception ex) {
                                Log.e(this.getClass().getName(), "error parsing json string: "  + errJson);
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

                        // if the error is about a not found store, inform the upper layer accordingly
                        if (errInfo.getCode() == 404) {
                            if (listener != null) {
                                listener.onSearchResult (null, null);
                            }
                        } else {
                            if (listener != null) {
                                listener.onSearchResult (errInfo, null);
                            }
                        }
                    }
                });

        // add the request to the network request queue
        RequestManager.getInstance().addToQueue(req);

        // set loading flag
        loading = true;
        if (listener != null) {
            listener.onRequestStarted(tag);
        }
    }

    /**
     * Follows the same steps as saveStore but sends a PUT to the update URL. Because the xcode
     * source contains the update URL, its xcode differs from a create for the same device.
     */
    public void updateStore (Store store) {
        Gson g = app.getGson();
        store.dump();
        String sStore = g.toJson(store);

        String mId = SalesFilter.getInstance().getReference();
        String feedURL = ApiUrls.STORE_UPDATE_URL;
        // Same concatenation order as in saveStore: mobile id, URL, company id, store id.
        String xCodeSrc = mId + feedURL + app.getDevice().getCompany().getId() + app.getDevice().getStore().getId();

        Uri uri = Uri.parse(feedURL).buildUpon()
                .appendQueryParameter ("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter ("userid", String.valueOf(app.getLoggedInUser().getId()))
                .appendQueryParameter("xcode", ApiUrls.computeXCode(xCodeSrc))
                .build();

        String sUrl = uri.toString();

        // prepare the JSON payload to send
        JSONObject postData = null;
        try {
             // If the payload can't be built, the code 2 error is reported through onSaveResult,
             // and the method returns without queueing anything.
             postData = new JSONObject(sStore);
        } catch (JSONException e) {
            Log.e (TAG, "error creating JSONObject from: " + sStore);

            ErrorInfo errInfo = new ErrorInfo();
            errInfo.setCode(2);
            errInfo.setUrl("");
            errInfo.setExceptionMessage("error preparing request object");
            errInfo.setInternalMessage("error preparing request object");

            loading = false;
            if (listener != null) {
                listener.onSaveResult (errInfo, null);
            }

            return;
        }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, sUrl,
                postData,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Gson g = app.getGson();

                            // The updated store as returned by the server is passed to
                            // onUpdateResult; a mapping failure is reported there as code 1.
                            Store s = g.fromJson(response.toString(), Store.class);
                            if (listener != null) {
                                listener.onUpdateResult (null, s);
                            }
                        } catch (Exception ex) {
                            Log.e (TAG,"error parsing json result: " + response.toString());

                            // set error and inform listener
                            ErrorInfo errInfo = new ErrorInfo();
                            errInfo.setCode(1);
                            errInfo.setExceptionMessage("Invalid response, error parsing result");
                            errInfo.setInternalMessage("Invalid response, error parsing result");
                            errInfo.setUrl("");
                            if (listener != null) {
                                listener.onUpdateResult (errInfo, null);
                            }
                        } finally {
                            loading = false;
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        loading = false;

                        // received error from the server
                        ErrorInfo errInfo = parseError (error);

                        if (listener != null) {
                            listener.onUpdateResult (errInfo, null);
                        }
                    }
                });

        // add the request to the network request queue
        RequestManager.getInstance().addToQueue(req);

        // set loading flag
        loading = true;
        if (listener != null) {
            listener.onRequestStarted(tag);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement StoreListener.
        listener = (StoreListener) activity;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure this fragment is not destroyed between orientation changes
        setRetainInstance(true);

        // keep a reference to the app instance
        app = (iReapApplication) getActivity().getApplication();

        // get the tag from the arguments
        tag = getArguments().getString("tag");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is null, every callback skips the listener, so results that arrive while
        // detached are dropped.
        listener = null;
    }

    /**
     * True from the moment a request is queued until its response or error callback clears the
     * flag. Stays false when building the payload fails.
     */
    public boolean isLoading () {
        return loading;
    }
}
