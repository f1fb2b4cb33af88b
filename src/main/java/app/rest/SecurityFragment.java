/*
 * Downloads the security settings from the server, saves them to the local database in a
 * background task and reports the outcome to the hosting activity through SecurityListener.
 * fetchSecurity queues a GET request and calls onSearchStarted. The response is mapped with the
 * app's Gson onto a Security object and handed to SaveSecurityTask, whose onPostExecute reports
 * back. All outcomes arrive through onFailure: a null ErrorInfo means the data was saved,
 * otherwise the ErrorInfo holds the server's own error or local codes 0, 1, 2 or 3. The listener
 * is set in onAttach and cleared in onDetach.
 */
package app.rest;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Security;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;

import org.json.JSONObject;

public class SecurityFragment extends Fragment {

    public static final String TAG = "RestSecurityFragment";

    private String tag;
    private boolean loading = false;

    // The Activity must implement this interface to receive events from us
    public interface SecurityListener {
        /**
         * Also used for success: the save task calls it with null once the data is stored.
         */
        void onFailure(ErrorInfo error);
        /**
         * Receives the fragment manager's tag for this fragment.
         */
        void onSearchStarted(String tag);
    }

    // Our listener, that is the containing activity
    private SecurityListener listener;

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
                // Gson gives null for an empty body instead of throwing; this throw sends that
                // case into the fallback below.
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
    public static SecurityFragment newInstance(String tag) {
        SecurityFragment f = new SecurityFragment ();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        f.setArguments(args);
        return f;
    }

    public void fetchSecurity () {
        String fetchURL = ApiUrls.SECURITY_URL;

        // No query parameters are added, so the builder only turns the configured URL back into
        // text.
        Uri uri = Uri.parse(fetchURL).buildUpon()
                .build();

        String sUrl = uri.toString();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, sUrl,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Gson g = app.getGson();
                        try {
                            // The parsed JSONObject is turned back into text so Gson can map it
                            // onto the Security model.
                            Security sec = g.fromJson(response.toString(), Security.class);
                            // On a non-null result the loading flag stays set; it is cleared only
                            // after the database write, in onPostExecute.
                            if (sec != null) {


                                AppDatabase db = AppDatabase.getInstance (getActivity());

                                // The database write runs in an AsyncTask, off the main thread.
                                // The activity is looked up when the response arrives.
                                SaveSecurityTask saveTask = new SaveSecurityTask (getActivity(),db);
                                saveTask.execute(sec);

                            } else {
                                // The empty-result path clears the flag itself, because no save
                                // task will run to clear it.
                                loading = false;
                                /* Set the error information and pass it to the listener */
                                ErrorInfo errInfo = new ErrorInfo();
                                errInfo.setCode(3);
                                errInfo.setExceptionMessage("Empty security information");
                                errInfo.setInternalMessage("Empty security information");
                                errInfo.setUrl("");
                                if (listener != null) {
                                    listener.onFailure(errInfo);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e (TAG,"error parsing json result: " + response);

                            // set error and inform listener
                            ErrorInfo errInfo = new ErrorInfo();
                            errInfo.setCode(1);
                            errInfo.setExceptionMessage("Invalid response, error parsing result");
                            errInfo.setInternalMessage("Invalid response, error parsing result");
                            errInfo.setUrl("");
                            if (listener != null) {
                                listener.onFailure(errInfo);
                            }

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
                            listener.onFailure(errInfo);
                        }
                    }
                });

        // add the request to the network request queue
        RequestManager.getInstance().addToQueue(req);

        // set loading flag
        loading = true;
        if (listener != null) {
            // Passes the Fragment's own manager tag from getTag(), not the tag argument stored in
            // onCreate.
            listener.onSearchStarted(getTag());
        }
    }

    /**
     * Writes one Security record in the background and reports the result from onPostExecute,
     * which AsyncTask runs on the main thread.
     */
    private class SaveSecurityTask extends AsyncTask<Security, String, Boolean> {

        private final Context context;
        private final AppDatabase db;

        public SaveSecurityTask(Context context, AppDatabase db) {
            this.context = context;
            this.db = db;
        }

        @Override
        protected Boolean doInBackground(Security... params) {
            boolean rc = true;
            // Only the first argument is used; fetchSecurity calls execute with exactly one
            // Security.
            Security sec = params[0];

            try {
                // Any exception from replaceSecurity turns into a false result instead of escaping
                // the background thread.
                db.securityDao.replaceSecurity(sec);
            } catch(Exception ex) {
                rc = false;
            }
            return rc;
        }

        @Override
        protected void onPostExecute (Boolean result) {
            // This is where the flag set in fetchSecurity is cleared on the save path, once the
            // write has finished or failed.
            loading = false;
            if (result) {
                // we are finished, inform the listener about the success
                if (listener != null) {
                    // A null ErrorInfo passed to onFailure is how success is signalled.
                    listener.onFailure(null);
                }
            } else {
                // inform listener about the failed database operation
                ErrorInfo errInfo = new ErrorInfo();
                // Code 2 marks a failed local write, which keeps it apart from the network codes 0
                // and 1 and the empty-result code 3.
                errInfo.setCode(2);
                errInfo.setExceptionMessage("failed database operation");
                errInfo.setInternalMessage("failed database operation");
                errInfo.setUrl("");
                if (listener != null) {
                    listener.onFailure(errInfo);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement SecurityListener.
        listener = (SecurityListener) activity;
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
        // Once this is null, the callbacks and the save task skip the listener, so results that
        // arrive while detached are lost.
        listener = null;
    }
}
