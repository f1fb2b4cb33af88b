/*
 * Posts each locally changed article quantity to the server, one request at a time. start() loads
 * the unsynced listings and resets index, and uploadNextListing() posts the listing at index as
 * JSON. The success and error handlers both advance index and call it again, so the list is walked
 * strictly in order. After a successful post the article is marked synced only if its local
 * quantity still equals the posted one; otherwise its sync time is cleared. The run ends through
 * the callback or a close broadcast after the last item, or stops early on a network error.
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
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.InvListing;

import java.util.List;

import app.ui.SalesFilter;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class InvListingUploadProcessor extends BaseSyncProcessor {

    private final AppDatabase repository;
    private int index;
    private SyncCallback callback;
    private List<InvListing> listings;


    public InvListingUploadProcessor(Context context, iReapApplication application) {
        super(context, application);
        repository = AppDatabase.getInstance(context);
    }

    private void onListingUploaded(InvListing invListing, JSONObject json) {
        String addInvListingResult = json.toString();
        // The article is read again because its stored quantity may have changed while the request
        // was in flight.
        Article updatedArticle = repository.articleDao.findById(invListing.getArticle().getId());
        // Equal quantities mean the posted value is still current. A different quantity means a
        // newer local change, so the article is not marked synced and its sync time is cleared
        // instead.
        if (updatedArticle.getQuantity() == invListing.getQuantity()) {
            repository.articleDao.markSynced(invListing.getArticle());
        } else {
            repository.articleDao.clearSyncTime(updatedArticle);
        }
        index++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_invlisting), listings.size(), index);
        uploadNextListing();
    }

    /**
     * A code of 0 closes the status with a network error and stops the chain without calling the
     * callback; any other code, 400 included, skips this listing and moves on.
     */
    private void onListingUploadError(InvListing invListing, VolleyError error) {
        new StringBuilder()
                .append("error posting invlisting ")
                .append(invListing.getArticle().getItemCode());
        ErrorInfo errorInfo = toErrorInfo(error);
        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else {
            if (errorInfo.getCode() == 400) {
                index++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_invlisting), listings.size(), index);
                uploadNextListing();
            } else {
                index++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_invlisting), listings.size(), index);
                uploadNextListing();
            }
        }

    }

    private void uploadNextListing() {
        Gson gson = getApplication().getGson();
        // A null or fully walked list completes the run, so an empty load in start() finishes at
        // once.
        if (listings != null && index < listings.size()) {
            new StringBuilder()
                    .append("uploading listing workindex: ")
                    .append(index);
            InvListing listing = listings.get(index);
            String json = gson.toJson(listing);
            String url = Uri.parse(ApiUrls.URL_INV_LISTING)
                    .buildUpon()
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build()
                    .toString();
            new StringBuilder()
                    .append("add url: ")
                    .append(url);

            JSONObject obj = null;
            try {
                // The listing is turned into a JSONObject for the request body; if that fails, the
                // listing is skipped without any request being sent.
                obj = new JSONObject(json);
            } catch (JSONException ex) {
                Log.e("SyncInvListingProcessor", "error creating JSONObject from: " + json);
                Log.e("SyncInvListingProcessor", "error processing invlisting article: " + listing.getArticle().getItemCode());
                index++;
                // Consecutive failures here recurse once for each skipped listing before the next
                // request is queued.
                uploadNextListing();
                return;
            }

            JsonObjectRequest uploadRequest = new JsonObjectRequest(Request.Method.POST,
                    url,
                    obj,
                    (response) -> onListingUploaded(listing, response),
                    error -> onListingUploadError(listing, error));
            RequestManager.getInstance().addToQueue(uploadRequest);
        } else {
            if (callback != null) {
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }


    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_invlisting), 1, 0);
        // start() reloads the list and resets index, so calling it again begins from the first
        // unsynced listing.
        listings = repository.unsyncedArticleDao.getUnsyncedListings();
        index = 0;
        if (listings != null && !listings.isEmpty()) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_invlisting), listings.size(), 0);
        }
        uploadNextListing();
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }
}
