/*
 * createInvoice serializes the invoice with the application's Gson, posts it to the invoice URL
 * with this device's mobile id, and hands the server's invoice to the callback. Every outcome
 * passes through report(), which clears pending and calls onInvoiceCreated if an activity is
 * attached. Errors made here use code 2 when the request body cannot be built and code 0 when
 * there is no response or its body does not parse; an error body that parses is passed on as the
 * server sent it. The instance is retained, so onAttach rebinds the callback to each new activity.
 */
package app.rest;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonParseException;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.XenditInvoice;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

/**
 * Retained fragment that asks the server for a payment invoice (amount, description, payer) and
 * hands the created invoice, with its payment page URL, to the host's InvoiceCallback.
 */
public class XenditInvoiceFragment extends Fragment {

    public interface InvoiceCallback {
        void onInvoiceCreated(ErrorInfo error, XenditInvoice invoice);
    }

    private iReapApplication app;
    private InvoiceCallback callback;
    private boolean pending = false;

    public static XenditInvoiceFragment newInstance(String tag) {
        XenditInvoiceFragment fragment = new XenditInvoiceFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isPending() {
        return pending;
    }

    public void createInvoice(XenditInvoice invoice) {
        String url = Uri.parse(ApiUrls.xenditInvoiceUrl).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();
        JSONObject body;
        try {
            body = new JSONObject(app.getGson().toJson(invoice));
        } catch (JSONException e) {
            report(error(2, "error preparing request object"), null);
            return;
        }
        // Set only after the body is built; when building fails, report() runs with pending still
        // false.
        pending = true;
        RequestManager.getInstance().addToQueue(new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply JSON is mapped back to a XenditInvoice, so fields filled in by
                        // the server reach the callback.
                        report(null, app.getGson().fromJson(response.toString(), XenditInvoice.class));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ErrorInfo errorInfo = null;
                        if (volleyError.networkResponse != null) {
                            try {
                                // JsonParseException also covers Gson's JsonSyntaxException, which
                                // is a subclass.
                                errorInfo = app.getGson().fromJson(new String(volleyError.networkResponse.data), ErrorInfo.class);
                            } catch (JsonParseException e) {
                                errorInfo = null;
                            }
                        }
                        // An error body that is empty, and so maps to null, is reported the same
                        // way as a missing response: code 0, "network error".
                        report(errorInfo != null ? errorInfo : error(0, "network error"), null);
                    }
                }));
    }

    /**
     * Puts the text in both the exception and the internal message and leaves the url empty, so
     * callers that read either field see the text.
     */
    private ErrorInfo error(int code, String message) {
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.setCode(code);
        errorInfo.setUrl("");
        errorInfo.setExceptionMessage(message);
        errorInfo.setInternalMessage(message);
        return errorInfo;
    }

    private void report(ErrorInfo error, XenditInvoice invoice) {
        // Cleared before the callback runs, so the host sees isPending() false inside
        // onInvoiceCreated.
        pending = false;
        if (callback != null) {
            callback.onInvoiceCreated(error, invoice);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = (InvoiceCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        app = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }
}
