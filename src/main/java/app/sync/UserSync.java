/*
 * Downloads the user list for this device reference with a GET that asks for gzip, parses it with
 * Gson into a List<User> and stores it on a single-thread executor through UserSaver. New ids are
 * inserted and existing rows are updated. After saving, UserSaver posts the update time and id of
 * the last user in the list to the user-updates endpoint, and success of that post completes the
 * run through the callback or a completion broadcast. An empty or null list completes at once
 * without that post. Network, parse, storage and update-post failures end with a STATUS_CLOSE
 * broadcast and never call the callback.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.User;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONObject;

public class UserSync extends BaseSyncProcessor {

    private final AppDatabase database;
    private SyncCallback callback;
    /**
     * The pattern has no zone or offset, so times are written in the device's default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");   // "2019-01-20T15:55:05"

    public UserSync(Context context, iReapApplication application) {
        super(context, application);
        database = AppDatabase.getInstance(context);
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void startSync() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_users), 1, 0);
        // Request a string response from the provided URL.
        String usersUrlWithParams = Uri.parse(ApiUrls.usersUrl).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("lastupdate", "true")
                .build().toString();
        // Sends lastupdate=true along with mobileid. The request is only queued here; the reply
        // arrives in onUsersResponse or onUsersError.
        GzipStringRequest getUsersRequest = new GzipStringRequest(Request.Method.GET,
                usersUrlWithParams,
                this::onUsersResponse,
                this::onUsersError){
            // Sends Accept-Encoding: gzip as the request's only header.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }
        };
        RequestManager.getInstance().addToQueue(getUsersRequest);
    }

    private void onUsersResponse(String response) {
        List<User> result = null;
        Gson gson = getApplication().getGson();
        // The TypeToken keeps the generic List<User> type, so Gson builds User objects rather than
        // maps.
        Type listType = new UserListType(UserSync.this).getType();
        try{
            // A null or empty response makes Gson return null here rather than throw, and that
            // falls through to the completion branch.
            result = gson.fromJson(response, listType);
        }catch (Exception ex){
             Log.e("SyncUserProcessor", "parse error", ex);
            // A parse exception closes the display with a server error naming this step, and the
            // callback is not called.
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_users) + ").", 1, 1);
            return;
        }
        // Only a non-empty list starts a saver; a null or empty list completes at once and skips
        // the update post.
        if (result != null && !result.isEmpty()) {
            UserSaver userSaver = new UserSaver(getContext(), database, result);
            // Each list gets its own single-thread executor; shutdown lets the saver finish and
            // then lets the thread end. Completion comes later from UserSaver.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(userSaver);
            executor.shutdown();
        } else {
            if (callback != null)
                callback.onComplete();
            else
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
        }
    }

    private void onUsersError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);

        // toErrorInfo turns the Volley error into a code: 0 is shown as a network error, 400 as a
        // bad request and any other code as a server error.
        if (errorInfo.getCode() == 0) {
            // network timeout
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else {
            if (errorInfo.getCode() == 400) {
                // bad request
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_users) + ").", 1, 1);
            } else {
                // server error
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_users) + ").", 1, 1);
            }
        }
    }

    /**
     * Runs on the executor thread and writes the users in list order. It then hands the last
     * user's update time and id to fetchUpdates, which reports them to the server.
     */
    public class UserSaver implements Runnable {
        private final Context context;
        private final AppDatabase database;
        private final List<User> users;
        /**
         * Both fields are overwritten for each user in turn, so after the loop they hold the last
         * user in list order, not the latest time. After an exception they are not sent, because
         * fetchUpdates(false) posts nothing.
         */
        private Date lastSyncTime = null;
        private long lastId = 0;

        public UserSaver(Context context, AppDatabase database, List<User> users) {
            this.context = context;
            this.database = database;
            this.users = users;
        }

        @Override
        public void run() {
            try{
                // Progress runs from 0 to users.size(). index is 1-based, so 3 users give steps 1,
                // 2 and 3 and the last step equals the size.
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_users), users.size(), 0);
                int index = 1;
                for (User user : users) {
                    new StringBuilder().append("updating: ").append(user.getEmail());
                    new StringBuilder().append("updating id: ").append(user.getId());
                    new StringBuilder().append("updatetime from server: ").append(user.getUpdateTime());
                    user.dump();
                    User existing = database.userDao.getUserById(user.getId(), false);
                    // A new id is inserted. For an id already stored, the row read from the
                    // database takes the server's values through updateFrom and is written back.
                    if (existing == null) {
                        database.userDao.insertUser(user);
                    } else {
                        existing.updateFrom(user);
                        database.userDao.updateUser(existing);
                    }
                    // Set only after the write succeeds, so these describe the last user actually
                    // stored.
                    lastSyncTime = user.getUpdateTime();
                    lastId = user.getId();
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_users), users.size(), index);
                    index++;
                }

                fetchUpdates(true);

            } catch (Exception ex) {
                // An exception from any lookup or write stops the loop; users written before it
                // are not rolled back here, and the run ends with the failure broadcast.
                Log.e("ProcessUserTask", "Error processing article ", ex);
                fetchUpdates(false);
            }
        }

        private void fetchUpdates(Boolean success) {
            if (success) {
                // lastSyncTime is null only when the last user's update time is null. In that case
                // the update post is skipped and the run completes.
                if (lastSyncTime != null) {
                    // synctime uses the pattern yyyy-MM-dd'T'HH:mm:ss and lastid is the same
                    // user's id; for example, id 57 gives lastid=57.
                    String lastTime = dateFormat.format(lastSyncTime);
                    String usersLastUpdateUrlWithParams = Uri.parse(ApiUrls.userUpdatesUrl).buildUpon()
                            .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .appendQueryParameter("objecttype", "User")
                            .appendQueryParameter("synctime", lastTime)
                            .appendQueryParameter("lastid", String.valueOf(lastId))
                            .build().toString();
                    // the request carries no body, only the query parameters
                    JsonObjectRequest userUpdatesRequest = new JsonObjectRequest(Request.Method.POST,
                            usersLastUpdateUrlWithParams,
                            null, this::onUpdateSuccess,
                            this::onUpdateError);
                    // Queued from the executor thread; the result comes back through
                    // onUpdateSuccess or onUpdateError.
                    RequestManager.getInstance().addToQueue(userUpdatesRequest);
                } else {
                    if (callback != null)
                        callback.onComplete();
                    else
                        sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            } else {
                // A failure while saving closes the display with the msg_looping text for this
                // step; the callback is not called.
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_users) + ").", 1, 1);
            }
        }

        /**
         * The reply body is not read; any successful reply completes the run.
         */
        private void onUpdateSuccess(JSONObject jsonResponse) {
            if (callback != null)
                callback.onComplete();
            else
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
        }

        /**
         * Uses the same code mapping as onUsersError, but the message ends with lastSync so that a
         * failure of this second request can be told apart from the list download.
         */
        private void onUpdateError(VolleyError volleyError) {
            ErrorInfo errorInfo = toErrorInfo(volleyError);

            if (errorInfo.getCode() == 0) {
                // network timeout
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
            } else {
                if (errorInfo.getCode() == 400) {
                    // bad request
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_users) + " lastSync).", 1, 1);
                } else {
                    // server error
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_users) + " lastSync).", 1, 1);
                }
            }
        }
    }
}
