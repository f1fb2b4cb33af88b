/*
 * Asks the server for its current time with a Volley GET request and passes the answer to the
 * hosting activity through FindTimeListener. The activity builds the fragment with newInstance so
 * onCreate can read the tag argument, and onAttach casts the activity to the listener, which
 * onDetach clears again. fetchTime queues the request and then reports onRequestStarted; later the
 * response or error callback calls onTimeReceived with either a time or an ErrorInfo, plus the
 * caller's index. Because the instance is retained, a request survives a rotation and its answer
 * goes to whichever activity is attached when it arrives, or is dropped if none is.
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

import app.ui.ApiUrls;
import app.ui.SalesFilter;
import app.ui.RequestManager;

import org.json.JSONObject;

public class FindTimeFragment extends Fragment {

    private static final String TAG = "FindTimeFragment";

    // Our listener, that is the containing activity
    private FindTimeListener listener;
    private iReapApplication app;

    /**
     * Read from the arguments in onCreate and passed back through onRequestStarted, so the
     * activity can tell which fragment started a request.
     */
    private String tag;
    int timeoutMs = 5000;
    /**
     * Each attempt times out after 5000 ms. With Volley's default of one retry and a backoff
     * multiplier of 1, the retry's timeout becomes 5000 + 5000 × 1 = 10000 ms before the error
     * listener fires.
     */
    RetryPolicy retryPolicy = new DefaultRetryPolicy (timeoutMs,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f);

    // The Activity must implement this interface to receive events from us
    public interface FindTimeListener {
        void onRequestStarted (String tag);
        /**
         * Called once for each fetchTime. On success it gets a null error and the server's time;
         * on failure it gets an ErrorInfo and a null time. index is returned unchanged so the
         * caller can match the answer to its request.
         */
        void onTimeReceived (ErrorInfo error, Long time, final int index);
    }

    private boolean loading = false;

    /**
     * Get a new instance of the fragment, setting up its tag
     *
     * @param tag
     *            The event tag
     * @return A new event fragment instance
     */
    public static FindTimeFragment newInstance(String tag) {
        FindTimeFragment f = new FindTimeFragment ();
        Bundle args = new Bundle();
        // onCreate reads this key back; a fragment built without newInstance has no arguments, and
        // getArguments() in onCreate would return null.
        args.putString("tag", tag);
        f.setArguments(args);
        return f;
    }

    /**
     * index is never sent to the server; the callbacks capture it so several fetches in flight can
     * be told apart.
     */
    public void fetchTime(final int index) {
        String fetchURL = ApiUrls.SERVER_TIME_URL;

        // The mobile id from SalesFilter becomes the mobileid query parameter, and Uri.Builder
        // encodes it.
        Uri uri = Uri.parse(fetchURL).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build();

        String sUrl = uri.toString();

        Request<JSONObject> req = new JsonObjectRequest(Request.Method.GET, sUrl,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getLong throws when "time" is missing or not numeric, which leads to
                            // the catch below and becomes error code 1.
                            long time = response.getLong("time");

                            if (listener != null) {
                                listener.onTimeReceived(null, time, index);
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
                                listener.onTimeReceived (errInfo, null, index);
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
                        // A null networkResponse means no HTTP answer arrived, as with a timeout
                        // or no connection, and is reported as code 0. Otherwise the body is tried
                        // as a server-sent ErrorInfo.
                        if (error.networkResponse != null) {

                            int status = error.networkResponse.statusCode;
                            Log.e (this.getClass().getName(), "status code: " + status);

                            // The body bytes are decoded with the platform default charset.
                            String errJson = new String(error.networkResponse.data);
                            Log.e (this.getClass().getName(), "errJson: " + errJson);

                            // the server normally responds with a JSON object holding the error information
                            try {
                                errInfo = g.fromJson(errJson,ErrorInfo.class);
                                // Gson returns null for an empty body instead of throwing, so this
                                // throw sends that case into the same fallback as malformed JSON.
                                if (errInfo == null) {
                                    throw new IllegalStateException("empty error body");
                                }
                            } catch (Exception ex) {
                                Log.e(this.getClass().getName(), "error parsing json string: "  + errJson);
                                errInfo = new ErrorInfo();
                                errInfo.setCode(1);
                                errInfo.setUrl("");
                                // The fallback uses code 1 and carries Volley's own message when
                                // there is one.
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

                        if (listener != null) {
                            listener.onTimeReceived(errInfo, null, index);
                        }
                    }
                });

        // set the retry policy
        req.setRetryPolicy(retryPolicy);

        // add the request to the network request queue
        RequestManager.getInstance().getRequestQueue().add(req);

        // set loading flag
        loading = true;
        // Reported only after the request is in the queue, so the activity hears of a start only
        // for a request that exists.
        if (listener != null) {
            listener.onRequestStarted(tag);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement FindTimeListener.
        listener = (FindTimeListener) activity;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure this fragment is not destroyed between orientation changes
        setRetainInstance(true);

        // keep a reference to the app instance
        app = (iReapApplication) getActivity().getApplication();

        // Needs the arguments set by newInstance.
        tag = getArguments().getString("tag");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Answers that arrive while no activity is attached find a null listener and are dropped.
        listener = null;
    }

}
