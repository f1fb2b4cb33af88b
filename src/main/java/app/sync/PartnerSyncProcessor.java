/*
 * Downloads partners from the server in pages of up to 500, upserts them into the local database,
 * then posts a sync marker before fetching the next page. start() increments pageCount and queues
 * a GET, and onLoad parses the array and runs PartnerTask on a one-off worker thread. The task
 * saves or updates each partner by id, remembers the last partner's update time and id, and POSTs
 * them to the sync-time endpoint. When that POST answers and the page was full, onPage calls
 * start() again, so pages are fetched strictly one after another; otherwise the sync completes
 * through the listener or a completion broadcast.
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
import com.rallalin.ireappro.model.Partner;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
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

public class PartnerSyncProcessor extends BaseSyncProcessor {

    /**
     * Counts start() calls on this instance and is never reset. It only labels progress and error
     * messages, for example #2 for the second page.
     */
    private int pageCount = 0;
    /**
     * Formats the sync-time marker without a zone suffix, using the device's default time zone.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final AppDatabase dataManager;
    private SyncCallback listener = null;

    public PartnerSyncProcessor(Context context, iReapApplication app) {
        super(context, app);
        dataManager = AppDatabase.getInstance(context);
    }

    private void onLoad(String response) {

        Gson g = getApplication().getGson();

        Type listType = new PartnerListType(this).getType();
        List<Partner> partners = null;

        try {
            partners = g.fromJson(response, listType);
        } catch (Exception ex) {
            Log.e("SyncPartnerProcessor", "parse error", ex);
            // Ends the whole paged sync with a server-error message naming the current page, and
            // the listener is not called.
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_partner) + " #" + pageCount + ").", 1, 1);
            return;
        }

        // An empty page ends the sync. This is also how a run finishes when its previous page held
        // exactly 500 partners.
        if (partners!=null && !partners.isEmpty()){

            PartnerTask task = new PartnerTask(getContext(), dataManager, partners);
            ExecutorService executor = Executors.newSingleThreadExecutor();

            executor.execute(task);

            // This will make the executor accept no new tasks
            // and finish all existing tasks in the queue
            executor.shutdown();
        }else{

            if(listener!=null){
                listener.onComplete();
            }else{
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }

        }

    }

    private void onError(VolleyError error) {

        ErrorInfo info =  toErrorInfo(error);

        if(info.getCode()==0){
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        }else if(info.getCode()==HttpURLConnection.HTTP_BAD_REQUEST){
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n("+ getContext().getString(R.string.text_sync_progress_partner)  + " #" + pageCount +").", 1, 1);
        }else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_partner)+ " #" + pageCount +").", 1, 1);
        }

    }

    @Override
    public void start() {

        // Incremented before the request, so the first page is #1.
        pageCount+=1;

        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_partner) + " #" + pageCount, 1, 0);

        // Must match the 500 threshold in PartnerTask.run(), because a page of this size is taken
        // to mean more may follow.
        final int pageLimit = 500;

        // No offset is sent. The only paging state this code passes to the server is the synctime
        // and lastid that are POSTed after each page.
        String url = Uri.parse(ApiUrls.PARTNER_URL).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("lastupdate", "true")
                .appendQueryParameter("max", String.valueOf(pageLimit))
                .build().toString();

        // Sends only an Accept-Encoding: gzip header, replacing any headers the base request would
        // supply.
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url, this::onLoad, this::onError){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }
        };

        RequestManager.getInstance().addToQueue(request);
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    public class PartnerTask implements Runnable {

        private final AppDatabase dataManager;
        private final Context context;
        private final List<Partner> partners;
        /**
         * Set in run() when the page was full, and read by onPage to decide whether to fetch
         * another page.
         */
        private boolean hasMore = false;
        /**
         * Update time and id of the last partner in the page's order; they become the synctime and
         * lastid sent after the page.
         */
        private Date lastUpdate = null;
        private int lastId = 0;

        public PartnerTask(Context context, AppDatabase dataManager,
                           List<Partner> partners) {
            this.context = context;
            this.dataManager = dataManager;
            this.partners = partners;
        }

        /**
         * Runs when the sync-time POST succeeds, and the response body is ignored. A full page
         * triggers start() for the next page; otherwise the sync completes.
         */
        private void onPage(JSONObject response) {
            if(hasMore){

                // queue more task
                start();

            }else{

                if(listener!=null){
                    listener.onComplete();
                }else{
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            }
        }

        /**
         * Uses the same code mapping as onError, but tags messages with lastSync because the
         * marker POST is what failed. The page's partners are already saved at this point.
         */
        private void onPageError(VolleyError error) {
            ErrorInfo info =  toErrorInfo(error);

            if(info.getCode()==0){
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
            }else if(info.getCode()==HttpURLConnection.HTTP_BAD_REQUEST){
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n("+ getContext().getString(R.string.text_sync_progress_partner) + " lastSync).", 1, 1);
            }else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_partner)+ " lastSync).", 1, 1);
            }
        }

        private void onFinished(Boolean success) {
            if(success){

                // If the last partner has no update time, no marker is sent and the sync
                // completes, even when the page was full.
                if (lastUpdate != null){
                    String syncTime = sdf.format(lastUpdate);

                    // Example: for a page of 500 whose last partner has id 812, the query carries
                    // that partner's update time formatted by sdf and lastid=812, and onPage then
                    // calls start() for page #2.
                    String url = Uri.parse(ApiUrls.SYNC_TIME_URL).buildUpon()
                            .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .appendQueryParameter("objecttype", "Partner")
                            .appendQueryParameter("synctime", syncTime)
                            .appendQueryParameter("lastid", String.valueOf(lastId))
                            .build().toString();

                    // The POST has a null body, so every value travels in the query string.
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                            this::onPage,
                            this::onPageError);

                    RequestManager.getInstance().addToQueue(request);
                }else{

                    if(listener!=null){
                        listener.onComplete();
                    }else{
                        sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                    }
                }

            }else{

                //handle error
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_partner) +").", 1, 1);
            }
        }
        @Override
        public void run() {

            try{

                int inc = 1;

                // page level
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_partner)  + " #" + pageCount, partners.size(), 0);

                // A page of 500 or more means another may exist, while 499 or fewer ends paging
                // after this page.
                hasMore = partners.size()>=500;

                for (Partner p : partners) {

                    new StringBuilder().append("updating: ").append(p.getEmail());
                    new StringBuilder().append("updating id: ").append(p.getId());

                    p.dump();

                    // Upserts by id: a new id is saved as it arrived, and an existing row is
                    // updated from the downloaded copy and written back.
                    Partner partner = dataManager.partnerDao.findPartnerById(p.getId());

                    if(partner==null){
                        dataManager.partnerDao.savePartner(p);
                    }else{
                        partner.updateFrom(p);
                        dataManager.partnerDao.updatePartner(partner);
                    }

                    // These are overwritten on every iteration, so after the loop they hold the
                    // last partner in list order, which is not necessarily the latest time.
                    lastUpdate = p.getUpdateTime();
                    lastId = p.getId();

                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_partner)  + " #" + pageCount, partners.size(), inc++);

                }

                onFinished(Boolean.TRUE);

            }catch (Exception eex){

                // Any exception stops the page partway through. Earlier partners stay saved, no
                // marker is posted, msg_looping is broadcast, and the listener is not called.
                Log.e("ProcessPartnerTask", "Error processing article ", eex);
                onFinished(Boolean.FALSE);
            }

        }

    }
}
