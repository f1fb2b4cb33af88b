/*
 * Runs article REST calls for the host activity and reports their outcomes through
 * ArticleListener. The three calls are a search by item code, a create and an update. Each public
 * call builds a URL from ApiUrls with the SalesFilter reference as mobileid, queues a Volley
 * request on the RequestManager singleton, sets loading and fires onRequestStarted with the
 * fragment's tag. The response or error callback later clears loading and hands the listener
 * either a decoded Article or an ErrorInfo. The fragment must come from newInstance and have
 * passed onCreate before any call, and the host activity must implement ArticleListener.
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
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ErrorInfo;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class RestArticleFragment extends Fragment
{

    /**
     * Callbacks the attached activity receives. Each result method gets a null ErrorInfo with the
     * decoded article, or an ErrorInfo with a null article. onSearchResult can also get two nulls,
     * when the error body carries code 404.
     */
    public interface ArticleListener
    {
        void onRequestStarted (String tag);
        void onSearchResult (ErrorInfo errorInfo, Article article);
        void onPostResult (ErrorInfo errorInfo, Article article);
        void onUpdateResult (ErrorInfo errorInfo, Article article);
    } // article listener

    /**
     * Set in onAttach and cleared in onDetach. Every callback re-reads it at delivery time, so a
     * reply arriving while no activity is attached is dropped, though loading is still cleared.
     */
    private ArticleListener listener   = null;
    /**
     * Label handed back through onRequestStarted, read from the arguments in onCreate.
     */
    private String tag                       = null;
    private iReapApplication app             = null;
    /**
     * True from queueing until the matching reply or error arrives. One flag serves all three
     * calls, so with two requests in flight the first reply already clears it.
     */
    private boolean loading                  = false;

    /**
     * Turns a Volley failure into a non-null ErrorInfo. When an HTTP response exists, its body is
     * decoded as ErrorInfo JSON, so the code is whatever the server wrote there, not the HTTP
     * status. If decoding fails, code 1 is used with Volley's message or a fixed text. With no
     * response at all, code 0 and "network error" are returned. Example: a 500 reply with an HTML
     * body ends up as code 1.
     */
    private ErrorInfo parseError (VolleyError volleyError)
    {
        Gson gson          = null;
        ErrorInfo errorInfo = null;

        gson = app.getGson ();

        if (volleyError.networkResponse != null)
        {
            int statusCode = volleyError.networkResponse.statusCode;
            Log.e (getClass ().getName (), "status code: " + statusCode);

            // Decodes the body bytes with the platform default charset.
            String errJson = new String (volleyError.networkResponse.data);
            Log.e (getClass ().getName (), "errJson: " + errJson);

            try
            {
                errorInfo = gson.fromJson (errJson, ErrorInfo.class);
                // Gson gives null for an empty body. Throwing here sends that case into the same
                // fallback as malformed JSON.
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
    }

    /**
     * Stores the tag in the arguments bundle. onCreate reads getArguments() without a null check,
     * so an instance made any other way fails there.
     */
    public static RestArticleFragment newInstance (String tag)
    {
        RestArticleFragment fragment = null;
        Bundle bundle                = null;

        fragment = new RestArticleFragment ();
        bundle = new Bundle ();
        bundle.putString ("tag", tag);
        fragment.setArguments (bundle);

        return fragment;
    }

    /**
     * POSTs the article, serialized with the application's Gson. app.getLoggedInUser() must return a user,
     * because its id goes into the query.
     */
    public void postArticle (Article article)
    {
        Uri uri         = null;
        String urlStr   = null;
        String jsonStr  = null;
        JSONObject jsonObject = null;
        Response.Listener<JSONObject> requestListener = null;
        Response.ErrorListener errorListener          = null;
        JsonObjectRequest request = null;
        RequestManager manager    = null;

        // JsonObjectRequest needs a JSONObject body, so the Gson text produced here is parsed
        // again into one below.
        jsonStr = app.getGson ().toJson (article);
        // The query carries mobileid from the SalesFilter reference and the logged-in user's id.
        // Example: mobileid=R and user id 7 give ...?mobileid=R&userid=7.
        uri     = Uri.parse (ApiUrls.postArticleUrl)
                        .buildUpon ()
                            .appendQueryParameter ("mobileid", SalesFilter.getInstance ().getReference ())
                            .appendQueryParameter ("userid", String.valueOf (app.getLoggedInUser ().getId ()))
                        .build ();
        urlStr = uri.toString ();

        // If the Gson text is not a JSON object, code 2 is reported at once through onPostResult
        // and the method returns. Nothing is queued and onRequestStarted is not fired for this
        // call.
        try
        {
            jsonObject = new JSONObject (jsonStr);
        } catch (JSONException errParsingJson)
        {
            Log.e ("RestArticleFragment", "error creating JSONObject from: " + jsonStr);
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


        // Success path: the reply is turned back into text and decoded by Gson into an Article. A
        // decode exception is reported as code 1 instead of an article.
        requestListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse (JSONObject response)
            {
                Article article = null;
                // Cleared before delivery, so a listener that checks isLoading() while handling
                // the result sees false.
                loading = false;
                try
                {
                    article = app.getGson ().fromJson (response.toString (), Article.class);
                    if (listener != null)
                        listener.onPostResult (null, article);
                } catch (Exception errParsingJson)
                {
                    Log.e ("RestArticleFragment", "error parsing json result: " + response.toString ());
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

        // Failure path: HTTP error statuses and connection failures alike go through parseError,
        // then onPostResult with a null article.
        errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse (VolleyError error)
            {
                ErrorInfo errorInfo = null;

                loading = false;

                errorInfo = parseError (error);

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

        // loading and the start callback follow the queueing. The listener hears of the start only
        // once the request is in the queue.
        manager = RequestManager.getInstance ();
        manager.addToQueue (request);
        loading = true;
        if (listener != null)
            listener.onRequestStarted (tag);



    }

    /**
     * GETs the article for itemCode and reports through onSearchResult. It sends no userid, so it
     * does not touch the logged-in user. It uses ApiKeyJsonRequest, which also receives the
     * SalesFilter reference.
     */
    public void searchByItemCode (String itemCode)
    {
        Uri uri       = null;
        String urlStr = null;
        ApiKeyJsonRequest request                     = null;
        // This local shadows the listener field, which is why the callbacks below reach the
        // activity through RestArticleFragment.this.listener.
        Response.Listener<JSONObject> listener        = null;
        Response.ErrorListener errorListener          = null;
        RequestManager requestManager                 = null;

        uri = Uri.parse (ApiUrls.searchArticleUrl)
                   .buildUpon ()
                   .appendQueryParameter ("mobileid", SalesFilter.getInstance ().getReference ())
                   .appendQueryParameter ("itemcode", itemCode)
                   .build ();

        urlStr = uri.toString ();

        listener = new Response.Listener<JSONObject> ( ) {
            @Override
            public void onResponse (JSONObject response)
            {

                Article article = null;
                loading = false;

                try
                {
                    article = app.getGson ().fromJson (response.toString (), Article.class);

                    if (RestArticleFragment.this.listener != null)
                        RestArticleFragment.this.listener.onSearchResult (null, article);

                } catch (Exception errParsingJson)
                {
                    Log.e ("RestArticleFragment", "error parsing json result: " + response.toString ());
                    ErrorInfo errorInfo = new ErrorInfo ();
                    errorInfo.setCode (1);
                    errorInfo.setExceptionMessage ("Invalid response, error parsing result");
                    errorInfo.setInternalMessage ("Invalid response, error parsing result");
                    errorInfo.setUrl ("");
                    if (RestArticleFragment.this.listener != null)
                        RestArticleFragment.this.listener.onSearchResult (errorInfo, null);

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

                // The check uses the code decoded from the error body, not the HTTP status. A body
                // carrying code 404 becomes onSearchResult(null, null), meaning no match. An
                // unreadable body gets code 1 and is reported as an error.
                if (errorInfo.getCode () == 404)
                {
                    if (RestArticleFragment.this.listener != null)
                        RestArticleFragment.this.listener.onSearchResult (null, null); // not found
                } else
                    {
                        if (RestArticleFragment.this.listener != null)
                            RestArticleFragment.this.listener.onSearchResult (errorInfo, null);
                    }


            }
        };

        request = new ApiKeyJsonRequest
                      (
                          Request.Method.GET,
                          urlStr,
                          null,
                          listener,
                          errorListener,
                          SalesFilter.getInstance ().getReference ()
                      );

        requestManager = RequestManager.getInstance ();
        requestManager.addToQueue (request);
        loading = true;
        if (RestArticleFragment.this.listener != null)
            RestArticleFragment.this.listener.onRequestStarted (tag);

    }

    /**
     * Same flow as postArticle, but it sends a PUT to the update URL and reports through
     * onUpdateResult. getLoggedInUser() must return a user here as well.
     */
    public void updateArticle (Article article)
    {
        Uri uri         = null;
        String urlStr   = null;
        String jsonStr  = null;
        JSONObject jsonObject = null;
        Response.Listener<JSONObject> requestListener = null;
        Response.ErrorListener errorListener          = null;
        JsonObjectRequest request = null;
        RequestManager manager    = null;

        // Serialized before the URL is built. A serialization failure from Gson is not caught here
        // and propagates to the caller.
        jsonStr = app.getGson ().toJson (article);
        uri     = Uri.parse (ApiUrls.updateArticleUrl)
                         .buildUpon ()
                             .appendQueryParameter ("mobileid", SalesFilter.getInstance ().getReference ())
                             .appendQueryParameter ("userid", String.valueOf (app.getLoggedInUser ().getId ()))
                         .build ();
        urlStr = uri.toString ();

        try
        {
            jsonObject = new JSONObject (jsonStr);
        } catch (JSONException errParsingJson)
        {
            Log.e ("RestArticleFragment", "error creating JSONObject from: " + jsonStr);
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
                Article article = null;
                loading = false;
                try
                {
                    article = app.getGson ().fromJson (response.toString (), Article.class);
                    if (listener != null)
                        listener.onUpdateResult (null, article);
                } catch (Exception errParsingJson)
                {
                    Log.e ("RestArticleFragment", "error parsing json result: " + response.toString ());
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

                loading = false;

                errorInfo = parseError (error);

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



    }

    /**
     * The activity must implement ArticleListener, or this cast throws ClassCastException. Because
     * the instance is retained, this runs again for each new activity and repoints the callbacks
     * at it.
     */
    @Override
    public void onAttach (Activity activity)
    {
        super.onAttach (activity);

        this.listener = (ArticleListener) activity;

    } // onAttach ()


    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // Keeps this instance, and the callbacks that capture it, across activity recreation. A
        // reply for a request started before a rotation then reaches the activity attached
        // afterwards.
        setRetainInstance (true);

        // Every request method and parseError go through app, so calling them before onCreate
        // fails on null.
        app  = (iReapApplication) getActivity ().getApplication ();
        tag  = getArguments ().getString ("tag");
    }

    @Override
    public void onDetach ()
    {
        super.onDetach ( );

        listener = null; // shedding the listener

    } // onDetach ()

    /**
     * Lets the host ask, for example after recreation, whether a queued request is still waiting
     * for its reply.
     */
    public boolean isLoading ()
    {
        return loading;
    }

}
