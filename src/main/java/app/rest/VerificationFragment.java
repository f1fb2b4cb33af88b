/*
 * Asks the server to validate a Play Billing purchase and reports the verdict through
 * VerificationCallback. verifyPurchase sends a GET whose query carries mobileid, the first product
 * id as sku and the purchase token, then parses the reply into PurchaseInfo. The Purchase is
 * captured by both listeners and passed back unchanged with every result, success or failure.
 * Lifecycle handling and error codes 0 and 1 match the other request fragments.
 */
package app.rest;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.PurchaseInfo;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONObject;

public class VerificationFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; results that arrive while it is null are dropped.
     */
    private VerificationCallback listener;

    private String tag;

    private iReapApplication application;

    /**
     * True from queueing until the response or error listener runs.
     */
    private boolean requesting = false;

    public VerificationFragment() {
    }

    /**
     * Maps a Volley failure to an ErrorInfo. With no networkResponse, for example a timeout, it
     * returns code 0. Otherwise the body is read as the server's ErrorInfo JSON. An empty body
     * makes Gson return null, which is forced into the catch, so it and any unparseable body fall
     * back to code 1 with Volley's message, or "error parsing message" when there is none.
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
     * onCreate reads the "tag" argument without a null check, so instances must come from here.
     */
    public static VerificationFragment newInstance(String tag) {
        VerificationFragment fragment = new VerificationFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The purchase must list at least one product: get(0) throws IndexOutOfBoundsException on an
     * empty list before anything is queued, and only the first product is sent even when there are
     * several.
     */
    public void verifyPurchase(final Purchase purchase) {
        Uri.Builder uriBuilder = Uri.parse(ApiUrls.validatePurchaseUrl).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("sku", purchase.getProducts().get(0))
                .appendQueryParameter("token", purchase.getPurchaseToken());

        String url = uriBuilder.build().toString();

        // The request has no body; every input travels in the query string built above.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Reset before parsing, so isRequesting is false inside onVerified on both
                        // the success and the parse-failure path.
                        requesting = false;
                        try {
                            PurchaseInfo info = application.getGson().
                                    fromJson(response.toString(), PurchaseInfo.class);
                            if (listener != null) {
                                listener.onVerified(null, purchase, info);
                            }
                        } catch (Exception ex) {
                            Log.e("VerificationFragment", "error parsing json result: " +
                                    response.toString());
                            ErrorInfo errInfo = new ErrorInfo();
                            errInfo.setCode(1);
                            errInfo.setExceptionMessage("Invalid response, error parsing result");
                            errInfo.setInternalMessage("Invalid response, error parsing result");
                            errInfo.setUrl("");
                            if (listener != null) {
                                listener.onVerified(errInfo, purchase, null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                requesting = false;
                ErrorInfo errInfo = parseError(error);

                if (listener != null) {
                    listener.onVerified(errInfo, purchase, null);
                }
            }
        });

        RequestManager.getInstance().addToQueue(jsonRequest);
        requesting = true;
        if(listener != null) {
            // getTag() is the FragmentManager tag, which is null if the fragment was added without
            // one.
            listener.onRequestStarted(getTag());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException unless the activity implements VerificationCallback.
        listener = (VerificationFragment.VerificationCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives activity re-creation, so a pending verification is
        // delivered to whichever activity onAttach last bound.
        setRetainInstance(true);
        application = (iReapApplication) getActivity().getApplication();
        Bundle args = getArguments();
        tag = args.getString("tag");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * In onVerified, purchase is always the object given to verifyPurchase. errInfo is null on
     * success, and info is null on any failure.
     */
    public static interface VerificationCallback {

        public void onRequestStarted(String tag);

        public void onVerified(ErrorInfo errInfo, Purchase purchase,
                               PurchaseInfo info);

    }
}
