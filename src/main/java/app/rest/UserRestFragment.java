/*
 * findUser (GET), saveUser (POST) and updateUser (PUT) all go through send(), which serializes the
 * user, queues a JsonObjectRequest, sets pending and sends onSearchStarted. Each request's
 * callbacks capture a kind constant, and report() uses it to choose which UserCallback method
 * receives the result. Error replies are turned into an ErrorInfo taken from the server's JSON,
 * from the HTTP status, or from code 0 when there is no response; a 404 on a find is turned into a
 * (null, null) result. One pending flag serves all three operations, and isPending and isRunning
 * both read it.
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
import com.rallalin.ireappro.model.User;

import app.ui.ApiUrls;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONObject;

/**
 * Retained fragment with no UI that finds, saves and updates users on the server (usersUrl) and
 * reports to the host activity's UserCallback, like the other rest fragments here.
 */
public class UserRestFragment extends Fragment {

    /**
     * Kind codes captured by the callbacks of each request; report() sends FIND to onFindResult,
     * SAVE to onSaveResult and any other value to onUpdateResult.
     */
    private static final int FIND = 0, SAVE = 1, UPDATE = 2;

    private String tag;
    private iReapApplication app;
    private UserCallback listener;
    /**
     * Set after a request is queued and cleared by either callback; it stays false when send()
     * fails before queueing.
     */
    private boolean pending = false;

    /**
     * A find result with both arguments null means no user has that email.
     */
    public interface UserCallback {
        void onFindResult(ErrorInfo error, User user);

        void onSaveResult(ErrorInfo error, User user);

        void onUpdateResult(ErrorInfo error, User user);

        void onSearchStarted(String tag);
    }

    public static UserRestFragment newInstance(String tag) {
        UserRestFragment result = new UserRestFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        result.setArguments(args);
        return result;
    }

    /**
     * Looks a user up by email: among this device's company users when inCompany is true,
     * otherwise among all users (is the email taken?).
     */
    public void findUser(String email, boolean inCompany) {
        // Uri.Builder encodes the email, so "@" goes out as %40, and mobileid is appended only for
        // a lookup within the company.
        Uri.Builder builder = Uri.parse(ApiUrls.usersUrl).buildUpon().appendPath("find")
                .appendQueryParameter("email", email);
        if (inCompany) {
            builder.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference());
        }
        send(Request.Method.GET, builder.build().toString(), null, FIND);
    }

    public void saveUser(User user) {
        send(Request.Method.POST, userUrl(), user, SAVE);
    }

    public void updateUser(User user) {
        send(Request.Method.PUT, userUrl(), user, UPDATE);
    }

    private String userUrl() {
        // Save and update use this same URL and differ only in the HTTP method.
        return Uri.parse(ApiUrls.usersUrl).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();
    }

    private void send(int method, String url, User user, final int kind) {
        final Gson gson = app.getGson();
        JSONObject body = null;
        try {
            // A find sends no body. If the user cannot be converted, code 2 is reported and
            // nothing is queued, so onSearchStarted is not called.
            body = user == null ? null : new JSONObject(gson.toJson(user));
        } catch (Exception e) {
            report(kind, new ErrorInfo("", "error preparing request object", 2), null);
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(method, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared before parsing, so a reply that fails to parse still ends the
                        // pending state.
                        pending = false;
                        try {
                            report(kind, null, gson.fromJson(response.toString(), User.class));
                        } catch (Exception e) {
                            Log.e("UserRestFragment", "error parsing json result: " + response);
                            // A reply that Gson cannot map to a User is reported with code 1.
                            report(kind, new ErrorInfo("", "Invalid response, error parsing result", 1), null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pending = false;
                        ErrorInfo errorInfo;
                        if (error.networkResponse == null) {
                            errorInfo = new ErrorInfo("", "network error", 0);
                        } else {
                            try {
                                // The server's own error JSON is used when it parses to a non-null
                                // ErrorInfo.
                                errorInfo = gson.fromJson(new String(error.networkResponse.data), ErrorInfo.class);
                            } catch (Exception e) {
                                errorInfo = null;
                            }
                            if (errorInfo == null) {
                                // With an empty or unreadable body the HTTP status becomes the
                                // code.
                                errorInfo = new ErrorInfo("", "error parsing message", error.networkResponse.statusCode);
                            }
                        }
                        // no user with that email is no error
                        if (kind == FIND && errorInfo.getCode() == 404) {
                            // The 404 test reads the code of the parsed ErrorInfo, or the HTTP
                            // status when the body gave none; either way a missing email ends as
                            // (null, null).
                            report(kind, null, null);
                        } else {
                            report(kind, errorInfo, null);
                        }
                    }
                });
        RequestManager.getInstance().addToQueue(request);
        pending = true;
        if (listener != null) {
            // getTag() is the tag the fragment was added under in the FragmentManager, not the tag
            // field read from the arguments.
            listener.onSearchStarted(getTag());
        }
    }

    private void report(int kind, ErrorInfo error, User user) {
        // While no activity is attached, results are dropped.
        if (listener == null) {
            return;
        }
        if (kind == FIND) {
            listener.onFindResult(error, user);
        } else if (kind == SAVE) {
            listener.onSaveResult(error, user);
        } else {
            listener.onUpdateResult(error, user);
        }
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isRunning() {
        return pending;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement UserCallback; it
        // is redone for each new activity because the instance is retained.
        listener = (UserCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that replies to queued requests still reach the activity after it is
        // re-created.
        setRetainInstance(true);
        app = (iReapApplication) getActivity().getApplication();
        tag = getArguments().getString("tag");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
