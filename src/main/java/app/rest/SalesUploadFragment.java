/*
 * uploadSales builds the upload URL with this device's mobile id, computes an XCode header from
 * that exact URL, serializes the sale and its point transaction with the application's Gson, and
 * queues one POST with a single attempt. The loading flag is set once the request is queued and
 * cleared in either Volley callback; isLoading, isPending and isPosting all read it. Results go to
 * whichever activity is attached when the reply arrives, and the listener is null while detached,
 * so a reply in that gap is dropped. onCreate must have run before uploadSales, because the
 * application object, and with it the Gson instance, is taken there.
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
import com.rallalin.ireappro.model.PointTrx;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesWithPointTransaction;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Retained headless fragment that posts a just-paid sale together with its point transaction
 * (POINT_TRX_URL) and reports the outcome to the host activity through SalesCallback. The
 * payment screens save the sale locally only after the server accepted the points.
 */
public class SalesUploadFragment extends Fragment {

    private String tag;
    private iReapApplication app;
    private SalesCallback listener;

    /**
     * One minute: 1 * 60 * 1000 = 60000 ms.
     */
    int timeoutMs = 1 * 60 * 1000;
    /**
     * Zero retries, so a POST that times out is not sent a second time; with no retries the
     * backoff multiplier has no effect.
     */
    RetryPolicy retryPolicy = new DefaultRetryPolicy(
            timeoutMs,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    private boolean loading = false;

    /**
     * The tag is kept in the arguments Bundle so it survives re-creation, and it is handed back to
     * onRequestStarted.
     */
    public static SalesUploadFragment newInstance(String tag) {
        SalesUploadFragment result = new SalesUploadFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        result.setArguments(args);
        return result;
    }

    /**
     * The host activity must implement this. The payment screens name the same two events
     * differently (start: onRequestStarted or onTaskMessage, result: onSalesUploaded or
     * onSalesPosted); each name falls through to the other one.
     */
    public interface SalesCallback {
        default void onRequestStarted(String tag) {
            // A host that overrides only onTaskMessage receives the fragment's tag here as the
            // message; one that overrides neither method of a pair gets no call for that event.
            onTaskMessage(tag);
        }

        default void onTaskMessage(String message) {
        }

        default void onSalesUploaded(ErrorInfo error, SalesWithPointTransaction transaction) {
            // Overriding either name is enough: the default here forwards to onSalesPosted, whose
            // own default does nothing.
            onSalesPosted(error, transaction);
        }

        default void onSalesPosted(ErrorInfo error, SalesWithPointTransaction transaction) {
        }
    }

    /**
     * post sales with the point transaction to api
     * @param sales - sales info
     * @param pointTrx - points redeemed or earned by the sale
     */
    public void uploadSales(final Sales sales, final PointTrx pointTrx) {
        // The mobileid query parameter carries SalesFilter's reference so the server can tell
        // which device sent the sale.
        Uri uri = Uri.parse(ApiUrls.POINT_TRX_URL)
                .buildUpon()
                // pass mobile id to identify this device
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build();
        final String url = uri.toString();
        // Computed after mobileid is appended, so the header belongs to this full URL, query
        // included.
        final String xCode = ApiUrls.computeXCode(url);
        final Gson gson = app.getGson();

        SalesWithPointTransaction data = new SalesWithPointTransaction();
        // The hold number is cleared on a copy, not on the caller's Sales object, so the caller's
        // object keeps its hold number.
        if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
            Sales newSales = new Sales();
            newSales.copy(sales);
            //hold number is not posted
            newSales.setHoldNo(null);
            data.setSales(newSales);
        } else {
            data.setSales(sales);
        }
        data.setPointTrx(pointTrx);
        // Serialized with Gson and reparsed into a JSONObject, because JsonObjectRequest takes its
        // body as a JSONObject.
        String jsonData = gson.toJson(data);
        JSONObject jsonIn = null;
        try {
            jsonIn = new JSONObject(jsonData);
        } catch (JSONException e1) {
            Log.e("SalesUploadFragment", "error creating JSONObject from: " + jsonData);
            Log.e("SalesUploadFragment", "error processing sales no: " + sales.getDocNum());
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonIn,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared before parsing, so a reply that fails to parse still ends the
                        // loading state.
                        loading = false;
                        SalesWithPointTransaction result;
                        try {
                            result = gson.fromJson(response.toString(), SalesWithPointTransaction.class);
                        } catch (Exception e) {
                            Log.e("SalesUploadFragment", "error parsing json result: " + response.toString());
                            if (listener != null) {
                                listener.onSalesUploaded(new ErrorInfo(url, "Invalid response, error parsing result", 1), null);
                            }
                            return;
                        }
                        // A null result is replaced by an empty one, so a success is never
                        // reported with both arguments null.
                        if (result == null) {
                            result = new SalesWithPointTransaction();
                        }
                        // If the server does not echo the point transaction, the one that was sent
                        // is put back, so the host always receives it.
                        if (result.getPointTrx() == null) {
                            result.setPointTrx(pointTrx);
                        }
                        if (listener != null) {
                            listener.onSalesUploaded(null, result);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;
                        ErrorInfo errorInfo = null;
                        if (error.networkResponse != null) {
                            // The error body is decoded with the platform's default charset before
                            // Gson reads it as an ErrorInfo.
                            String errJson = new String(error.networkResponse.data);
                            Log.e(getClass().getName(), "status code: " + error.networkResponse.statusCode + " errJson: " + errJson);
                            try {
                                errorInfo = gson.fromJson(errJson, ErrorInfo.class);
                            } catch (Exception e) {
                                Log.e(getClass().getName(), "error parsing json string: " + errJson);
                            }
                            // Fallback when the body is not an ErrorInfo, for example an HTTP 500
                            // with an empty body becomes an ErrorInfo for the URL with "error
                            // parsing message" and code 500.
                            if (errorInfo == null) {
                                errorInfo = new ErrorInfo(url, "error parsing message", error.networkResponse.statusCode);
                            }
                        } else {
                            // No HTTP response at all (timeout, no connection) is reported with
                            // code 0.
                            errorInfo = new ErrorInfo(url, "network error", 0);
                        }
                        if (listener != null) {
                            listener.onSalesUploaded(errorInfo, null);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("XCode", xCode);
                return headers;
            }
        };
        jsonRequest.setRetryPolicy(retryPolicy);
        // The tag groups this request, so RequestQueue.cancelAll("sales-point") can cancel it.
        jsonRequest.setTag("sales-point");

        RequestManager
                .getInstance()
                .getRequestQueue()
                .add(jsonRequest);

        // Set after queueing and before the start notice, so a host that calls isLoading from
        // onRequestStarted sees true.
        loading = true;
        //loading notification
        if (listener != null) {
            listener.onRequestStarted(tag);
        }
    }

    public void postSales(Sales sales, PointTrx pointTrx) {
        uploadSales(sales, pointTrx);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement SalesCallback;
        // since the instance is retained, this runs again for each new activity and rebinds the
        // listener.
        listener = (SalesCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its queued request's callbacks, across activity re-creation
        // such as rotation.
        setRetainInstance(true);
        app = (iReapApplication) getActivity().getApplication();
        tag = getArguments().getString("tag");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isPending() {
        return loading;
    }

    public boolean isPosting() {
        return loading;
    }
}
