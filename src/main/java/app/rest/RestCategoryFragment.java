/*
 * Runs category REST calls for the host activity and reports outcomes through CategoryListener.
 * The three calls are a search by name, a create and an update. Each call builds its URL twice:
 * once to compute an xcode over the plain query, and again with that xcode appended. It then
 * queues a Volley request on the RequestManager singleton, sets loading and fires onRequestStarted
 * with the tag. Reply and error callbacks clear loading and pass the listener either a decoded
 * Category or an ErrorInfo. The fragment must come from newInstance, be past onCreate, and be
 * attached to an activity implementing CategoryListener.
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
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.ErrorInfo;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class RestCategoryFragment extends Fragment
{

    /**
     * Normalizes a Volley failure into a non-null ErrorInfo. With an HTTP response, the body is
     * decoded as ErrorInfo JSON and its code is kept as sent. An undecodable or empty body gives
     * code 1 with Volley's message, or a fixed text when that is null. No response at all gives
     * code 0 and "network error". Example: a 403 with an empty body yields code 1.
     */
    private ErrorInfo parseError (VolleyError volleyError)
    {
        Gson gson           = null;
        ErrorInfo errorInfo = null;

        gson = app.getGson ();

        // networkResponse is null when no HTTP reply arrived, which is the code 0 branch below.
        if (volleyError.networkResponse != null)
        {
            int statusCode = volleyError.networkResponse.statusCode;
            Log.e (getClass ().getName (), "status code: " + statusCode);

            String errJson = new String (volleyError.networkResponse.data);
            Log.e (getClass ().getName (), "errJson: " + errJson);

            try
            {
                // Gson returns null for an empty body, so the null check turns that into the same
                // fallback as broken JSON.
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
     * Callbacks for the attached activity. Each result method gets exactly one non-null argument,
     * except onSearchResult, which gets two nulls when the error body's code is 404.
     */
    public interface CategoryListener
    {
        void onRequestStarted (String tag);
        void onSearchResult (ErrorInfo errorInfo, Category category);
        void onPostResult (ErrorInfo errorInfo, Category category);
        void onUpdateResult (ErrorInfo errorInfo, Category category);
    } // category listener

    /**
     * Assigned in onCreate and used for every Gson call and by parseError, so no request method
     * works before onCreate.
     */
    private iReapApplication app = null;
    private String tag;
    /**
     * Held only between onAttach and onDetach. Callbacks check it at delivery time, so results
     * that arrive while detached are dropped.
     */
    private CategoryListener listener = null;
    /**
     * One flag for all three calls. It turns true after a request is queued and false on the first
     * reply or error, even if another request is still pending.
     */
    private boolean loading           = false;


    /**
     * Puts the tag into the arguments bundle, which onCreate reads without a null check.
     */
    public static RestCategoryFragment newInstance (String tag)
    {
        RestCategoryFragment fragment = null;
        Bundle bundle                 = null;

        fragment = new RestCategoryFragment ();
        bundle = new Bundle ();
        bundle.putString ("tag", tag);
        fragment.setArguments (bundle);

        return fragment;
    }

    /**
     * POSTs the category, serialized with the application's Gson. app.getLoggedInUser() must return a
     * user, because its id goes into the query.
     */
    public void postCategory (Category category)
    {
        Uri uri                                       = null;
        String urlStr                                 = null;
        String jsonStr                                = null;
        String xcode                                  = null;
        JSONObject jsonObject                         = null;
        Response.Listener<JSONObject> requestListener = null;
        Response.ErrorListener errorListener          = null;
        JsonObjectRequest request                     = null;
        RequestManager manager                        = null;

        // The category is serialized first. The text is later parsed into the JSONObject body that
        // JsonObjectRequest requires.
        jsonStr = app.getGson ().toJson (category);
        uri     = Uri.parse (ApiUrls.postCategoryUrl)
            .buildUpon ()
            .appendQueryParameter ("mobileid", SalesFilter.getInstance ().getReference ())
            .appendQueryParameter ("userid", String.valueOf (app.getLoggedInUser ().getId ()))
            .build ();
        // the xcode is computed over the url without it
        xcode  = ApiUrls.computeXCode(uri.toString ());
        // Rebuilt with the same mobileid and userid values in the same order, and xcode added
        // last. Keep both builds in step, since the xcode was computed over the parameters that
        // are sent ahead of it.
        uri    = Uri.parse (ApiUrls.postCategoryUrl)
                .buildUpon ()
                .appendQueryParameter ("mobileid", SalesFilter.getInstance ().getReference ())
                .appendQueryParameter ("userid", String.valueOf (app.getLoggedInUser ().getId ()))
                .appendQueryParameter ("xcode", xcode)
                .build ();

        urlStr = uri.toString ();

        // If the serialized text is not a JSON object, code 2 goes straight to onPostResult and
        // nothing is queued. onRequestStarted is then never fired for this call.
        try
        {
            jsonObject = new JSONObject (jsonStr);
        } catch (JSONException errParsingJson)
        {
            Log.e ("RestCategoryFragment", "error creating JSONObject from: " + jsonStr);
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


        // Decodes the reply into a Category through its text form. A decode exception is reported
        // as code 1 with a null category.
        requestListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse (JSONObject response)
            {
                Category category = null;
                loading           = false;

                try
                {
                    category = app.getGson ().fromJson (response.toString (), Category.class);
                    if (listener != null)
                        listener.onPostResult (null, category);
                } catch (Exception errParsingJson)
                {
                    Log.e ("RestCategoryFragment", "error parsing json result: " + response.toString ());
                    ErrorInfo errorInfo = new ErrorInfo ();
                    errorInfo.setCode (1);
                    errorInfo.setExceptionMessage ("Invalid response, error parsing result");
                    errorInfo.setInternalMessage ("Invalid response, error parsing result");
                    errorInfo.setUrl ("");
                    if (listener != null)
                        listener.onPostResult (errorInfo, null);

                }
            }
        };

        // Any failure, whether an HTTP error status or no connection, is normalized by parseError
        // and delivered with a null category.
        errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse (VolleyError error)
            {
                ErrorInfo errorInfo = null;

                loading     = false;
                errorInfo   = parseError (error);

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

        // Queueing comes first. Only then is loading set and the start announced, so the listener
        // never hears of a start for a request that was not queued.
        manager = RequestManager.getInstance ();
        manager.addToQueue (request);
        loading = true;
        if (listener != null)
            listener.onRequestStarted (tag);



    } // postCategory ()

    /**
     * GETs a category by name and reports through onSearchResult. It sends no userid, so no
     * logged-in user is needed. Like the other calls, it builds the URL twice to attach the xcode.
     */
    public void searchCategories (String name)
    {
        Uri uri                                       = null;
        String urlStr                                 = null;
        String xcode                                  = null;
        // This local hides the listener field, so the callbacks below reach the activity through
        // RestCategoryFragment.this.listener.
        Response.Listener<JSONObject> listener        = null;
        Response.ErrorListener errorListener          = null;
        JsonObjectRequest request                     = null;
        RequestManager requestManager                 = null;

        uri = Uri.parse (ApiUrls.searchCategoryUrl)
            .buildUpon ()
            .appendQueryParameter ("mobileid", SalesFilter.getInstance ().getReference ())
            .appendQueryParameter ("name", name)
            .build ();

        urlStr = uri.toString ();
        // the xcode is computed over the url without it
        xcode  = ApiUrls.computeXCode(urlStr);
        // Same mobileid and name as the first build, in the same order, with xcode appended last.
        // Example: ...?mobileid=R&name=Drinks is signed, and ...?mobileid=R&name=Drinks&xcode=X is
        // sent.
        uri    = Uri.parse (ApiUrls.searchCategoryUrl)
                .buildUpon ()
                .appendQueryParameter ("mobileid", SalesFilter.getInstance ().getReference ())
                .appendQueryParameter ("name", name)
                .appendQueryParameter ("xcode", xcode)
                .build ();
        urlStr = uri.toString();

        listener = new Response.Listener<JSONObject> ( ) {
            @Override
            public void onResponse (JSONObject response)
            {

                Category category = null;
                loading           = false;

                try
                {
                    category = app.getGson ().fromJson (response.toString (), Category.class);

                    if (RestCategoryFragment.this.listener != null)
                        RestCategoryFragment.this.listener.onSearchResult (null, category);

                } catch (Exception errParsingJson)
                {
                    Log.e ("RestCategoryFragment", "error parsing json result: " + response.toString ());
                    ErrorInfo errorInfo = new ErrorInfo ();
                    errorInfo.setCode (1);
                    errorInfo.setExceptionMessage ("Invalid response, error parsing result");
                    errorInfo.setInternalMessage ("Invalid response, error parsing result");
                    errorInfo.setUrl ("");
                    if (RestCategoryFragment.this.listener != null)
                        RestCategoryFragment.this.listener.onSearchResult (errorInfo, null);

                }

            }
        };

        errorListener = new Response.ErrorListener ()
        {
            @Override
            public void onErrorResponse (VolleyError error)
            {
                ErrorInfo errorInfo = null;

                loading = false;

                errorInfo = parseError (error);

                // The test reads the code decoded from the error body, not the HTTP status. A body
                // with code 404 is treated as "no match" and delivered as two nulls. Any other
                // code, including 1 for an unreadable body, is delivered as an error.
                if (errorInfo.getCode () == 404)
                {
                    if (RestCategoryFragment.this.listener != null)
                        RestCategoryFragment.this.listener.onSearchResult (null, null); // not found
                } else
                {
                    if (RestCategoryFragment.this.listener != null)
                        RestCategoryFragment.this.listener.onSearchResult (errorInfo, null);
                }


            }
        };

        // A GET with a null body; everything the server needs is in the query string.
        request = new JsonObjectRequest(Request.Method.GET, urlStr, null, listener, errorListener);

        requestManager = RequestManager.getInstance ();
        requestManager.addToQueue (request);
        loading = true;
        if (RestCategoryFragment.this.listener != null)
            RestCategoryFragment.this.listener.onRequestStarted (tag);

    } // searchCategories ()

    /**
     * Same flow as postCategory, including the two-step xcode URL, but sent as a PUT to the update
     * URL and reported through onUpdateResult. getLoggedInUser() must return a user.
     */
    public void updateCategory (Category category)
    {
        Uri uri                                       = null;
        String urlStr                                 = null;
        String jsonStr                                = null;
        String xcode                                  = null;
        JSONObject jsonObject                         = null;
        Response.Listener<JSONObject> requestListener = null;
        Response.ErrorListener errorListener          = null;
        JsonObjectRequest request                     = null;
        RequestManager manager                        = null;

        jsonStr = app.getGson ().toJson (category);
        uri     = Uri.parse (ApiUrls.updateCategoryUrl)
            .buildUpon ()
            .appendQueryParameter ("mobileid", SalesFilter.getInstance ().getReference ())
            .appendQueryParameter ("userid", String.valueOf (app.getLoggedInUser ().getId ()))
            .build ();
        // the xcode is computed over the url without it
        xcode  = ApiUrls.computeXCode(uri.toString ());
        // Must repeat the first build's parameters exactly, in the same order, before adding
        // xcode.
        uri    = Uri.parse (ApiUrls.updateCategoryUrl)
            .buildUpon ()
            .appendQueryParameter ("mobileid", SalesFilter.getInstance ().getReference ())
            .appendQueryParameter ("userid", String.valueOf (app.getLoggedInUser ().getId ()))
            .appendQueryParameter ("xcode", xcode)
            .build ();

        urlStr = uri.toString ();

        try
        {
            jsonObject = new JSONObject (jsonStr);
        } catch (JSONException errParsingJson)
        {
            Log.e ("RestCategoryFragment", "error creating JSONObject from: " + jsonStr);
            ErrorInfo errorInfo = new ErrorInfo ();
            errorInfo.setCode (2);
            errorInfo.setUrl ("");
            errorInfo.setExceptionMessage ("error preparing request object");
            errorInfo.setInternalMessage ("error preparing request object");

            loading = false;
            if (listener != null)
                listener.onUpdateResult (errorInfo, null);

            return;
        }


        requestListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse (JSONObject response)
            {
                Category category = null;
                loading           = false;
                try
                {
                    category = app.getGson ().fromJson (response.toString (), Category.class);
                    if (listener != null)
                        listener.onUpdateResult (null, category);
                } catch (Exception errParsingJson)
                {
                    Log.e ("RestCategoryFragment", "error parsing json result: " + response.toString ());
                    ErrorInfo errorInfo = new ErrorInfo ();
                    errorInfo.setCode (1);
                    errorInfo.setExceptionMessage ("Invalid response, error parsing result");
                    errorInfo.setInternalMessage ("Invalid response, error parsing result");
                    errorInfo.setUrl ("");
                    if (listener != null)
                        listener.onUpdateResult (errorInfo, null);

                }
            }
        };

        errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse (VolleyError error)
            {
                ErrorInfo errorInfo = null;

                loading     = false;
                errorInfo   = parseError (error);

                if (listener != null)
                    listener.onUpdateResult (errorInfo, null);


            }
        };

        request = new JsonObjectRequest
        (
            Request.Method.PUT,
            urlStr,
            jsonObject,
            requestListener,
            errorListener
        );

        manager = RequestManager.getInstance ();
        manager.addToQueue (request);
        loading = true;
        if (listener != null)
            listener.onRequestStarted (tag);



    } // updateCategory ()

    /**
     * Throws ClassCastException if the activity does not implement CategoryListener. It runs again
     * for each new activity, so the retained instance follows the current one.
     */
    @Override
    public void onAttach (Activity activity)
    {
        super.onAttach (activity);

        this.listener = (CategoryListener)activity;

    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // The instance survives activity recreation, so in-flight callbacks, which capture this
        // fragment, deliver to the newly attached activity.
        setRetainInstance (true);

        // Both values are set only here. The request methods and the tag passed to
        // onRequestStarted depend on onCreate having run.
        app  = (iReapApplication) getActivity ().getApplication ();
        tag  = getArguments ().getString ("tag");
    } // onCreate ()

    @Override
    public void onDetach ()
    {
        super.onDetach ( );

        listener = null; // shedding the listener
    } // onDetach

    /**
     * Tells the host whether a queued request still awaits its reply. Because the flag is shared,
     * this is only exact with one request at a time.
     */
    public boolean isLoading ()
    {
        return loading;
    } // isLoading ()
}
