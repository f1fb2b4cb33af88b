/*
 * Downloads transfers addressed to this device's store, page by page, and stores the new ones.
 * startSync requests one page of at most five items and handleResponse parses the paged reply.
 * ProcessTransfersTask then inserts the matching records on its own thread and calls finishBatch,
 * which advances page, posts the last stored update time when something was inserted, and then
 * requests the next page, starts the listener's step or closes the dialog. The network callbacks
 * and that task share page, totalPages and lastPage, and every failure ends the sync with a
 * STATUS_CLOSE broadcast.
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
import com.rallalin.ireappro.model.TransferOut;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.SalesFilter;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;

import org.json.JSONObject;

public class DownToDestSyncProcessor extends BaseSyncProcessor {
    private final AppDatabase database;
    private SyncCallback listener;

    /**
     * Zero-based page sent to the server; messages show it plus one, so page 0 reads "#1".
     */
    private int page = 0;
    /**
     * No time zone is set, so update times are formatted in the device's default zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Stays 0 until a page has been parsed; until then startSync leaves out the "/total" part of
     * its progress text.
     */
    private int totalPages = 0;
    /**
     * Copied from the reply's "last" field; the task reads it to decide whether another page
     * follows.
     */
    private boolean lastPage = false;

    public DownToDestSyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        database = AppDatabase.getInstance(context);
    }

    /**
     * A null response leaves the list null, which is handled like an empty page. An unparsable one
     * closes the sync and names the page, for example "#1" when page is 0.
     */
    private void handleResponse(String response) {
        List<TransferOut> transferOutList = null;
        Gson gson = getApplication().getGson();
        Type objectType = new TransferListType(this).getType();
        if (response != null) {
            try {
                JSONObject jsonObject  = new JSONObject(response);
                String contentStr = jsonObject.getJSONArray("content").toString();
                transferOutList = gson.fromJson(contentStr, objectType);
                totalPages = jsonObject.getInt("totalPages");
                lastPage = jsonObject.getBoolean("last");
            } catch (Exception e) {
                Log.e("SyncDownTODestProces", "parse error", e);
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_to_dest) + " #" + (page + 1) + ").", 1, 1);
                return;
            }
        }

        // An empty page finishes this step without posting a sync time or advancing page.
        if (transferOutList == null || transferOutList.isEmpty()) {
            if (listener != null) {
                listener.startSync();
            } else {
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        } else {
            ProcessTransfersTask processArticlesTask = new ProcessTransfersTask(getContext(), database, transferOutList);
            // A fresh single-thread executor runs the task off the callback thread; shutdown still
            // lets the queued task run and ends the thread after it.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(processArticlesTask);
            executor.shutdown();
        }
    }

    /**
     * Code 0 reports a network error and 400 a bad request. Anything else, including the fallback
     * code 1, reports a server error, and each branch closes the sync.
     */
    private void handleError(VolleyError error) {
        ErrorInfo errorInfo = toErrorInfo(error);

        if (errorInfo.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_network), 1, 1);
        } else if (errorInfo.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_download_to_dest) + " #"+(page+1)+").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_to_dest) + " #"+(page+1)+").", 1, 1);
        }
    }

    @Override
    public void startSync() {
        // Before the first reply totalPages is 0 and the text reads "#1"; after a reply reporting
        // three pages, page 1 reads "#2/3".
        if (totalPages == 0) {
            sendStatusBroadcast("STATUS_SHOW",
                    getContext().getString(R.string.text_sync_progress_download_to_dest) + " #" + (page + 1), 1, 0);
        } else {
            sendStatusBroadcast("STATUS_SHOW",
                    getContext().getString(R.string.text_sync_progress_download_to_dest) + " #" + (page + 1) + "/" + totalPages, 1, 0);
        }
        // Asks for the current page of the destination list with at most five items; lastupdate is
        // always sent as false.
        String downTODestUrl = Uri.parse(ApiUrls.TRANSFER_OUT_URL).buildUpon()
                .appendPath("bydest")
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("lastupdate", String.valueOf(false))
                .appendQueryParameter("maxresult", String.valueOf(5))
                .appendQueryParameter("page", String.valueOf(page))
                .build().toString();
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET,
                downTODestUrl,
                response -> handleResponse(response),
                error -> handleError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Encoding", "gzip");
                return params;
            }
        };
        RequestManager.getInstance().addToQueue(request);
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    /**
     * Stores the downloaded transfers of this store and reports the last stored one.
     */
    public class ProcessTransfersTask implements Runnable {

        private final Context context;
        private final AppDatabase database;
        private final List<TransferOut> transfers;
        /**
         * Taken from lastPage when the task starts; true means finishing will request the next
         * page.
         */
        private boolean morePages = false;
        /**
         * Update time and server id of the last transfer inserted, in list order. They stay null
         * and 0 when nothing is inserted, and then no sync time is posted.
         */
        private Date lastUpdateTime = null;
        private int lastId = 0;

        public ProcessTransfersTask(Context context, AppDatabase database, List<TransferOut> transfers) {
            this.context = context;
            this.database = database;
            this.transfers = transfers;
        }

        private void onUploaded(JSONObject response) {
            if (morePages) {
                startSync();
            } else {
                if (listener != null) {
                    listener.startSync();
                } else {
                    sendStatusBroadcast("STATUS_CLOSE",
                            getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            }
        }

        /**
         * The messages say "lastSync" instead of a page number because this request reports the
         * sync time rather than fetching a page.
         */
        private void onUploadError(VolleyError error) {
            ErrorInfo errorInfo = toErrorInfo(error);

            if (errorInfo.getCode() == 0) {
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.error_network), 1, 1);
            } else if (errorInfo.getCode() == 400) {
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.error_badrequest) + " \n(" + getContext().getString(R.string.text_sync_progress_download_to_dest) + " lastSync).", 1, 1);
            } else {
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.error_server) + " \n(" + getContext().getString(R.string.text_sync_progress_download_to_dest) + " lastSync).", 1, 1);
            }
        }

        /**
         * Page is incremented before anything else, so the next startSync fetches the following
         * page. When a transfer was inserted, the sync time POST carries object type TO, its
         * formatted update time and its server id, and the chain continues in onUploaded;
         * otherwise it continues here directly.
         */
        private void finishBatch(Boolean processed) {
            if (processed) {
                page++;
                if (lastUpdateTime != null) {
                    String savedUpdateTimeStr = dateFormat.format(lastUpdateTime);
                    String updateUrl = Uri.parse(ApiUrls.SYNC_TIME_URL).buildUpon()
                            .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                            .appendQueryParameter("objecttype", "TO")
                            .appendQueryParameter("synctime", savedUpdateTimeStr)
                            .appendQueryParameter("lastid", String.valueOf(lastId))
                            .build().toString();
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                            updateUrl, null,
                            response -> onUploaded(response),
                            error -> onUploadError(error));
                    RequestManager.getInstance().addToQueue(request);
                } else {
                    if (morePages) {
                        startSync();
                    } else {
                        if (listener != null) {
                            listener.startSync();
                        } else {
                            sendStatusBroadcast("STATUS_CLOSE",
                                    getContext().getString(R.string.text_sync_complete), 1, 1);
                        }
                    }
                }
            } else {
                // A failed batch closes the sync with the looping message and does not advance
                // page.
                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_download_to_dest) + ").", 1, 1);
            }
        }

        @Override
        public void run() {
            try {
                sendStatusBroadcast("STATUS_SHOW",
                        context.getString(R.string.text_sync_progress_download_to_dest) + " #"+(page+1)+"/" + totalPages, transfers.size(), 0);
                morePages = !lastPage;
                int i = 1;
                for (TransferOut transfer : transfers) {
                    transfer.dump();
                    // A transfer whose document number is already stored is skipped but still
                    // counts toward the progress.
                    TransferOut rec = database.transferOutDao.findByDocNum(transfer);
                    // The server id is kept before setId(0) overwrites it, so lastId can report
                    // it.
                    int orgId = transfer.getId();
                    if (rec == null) {
                        transfer.setId(0);
                        // Only transfers whose destination store id equals the device's store id
                        // are inserted; others are passed over silently.
                        if (transfer.getDestinationStore().getId() == getApplication().getDevice().getStore().getId()) {
                            database.transferOutDao.insertSynced(transfer);
                            lastUpdateTime = transfer.getUpdateTime();
                            lastId = orgId;
                        }
                    }
                    // Progress runs from 1 to the list size; with five transfers the bar goes 1
                    // through 5 of 5.
                    sendStatusBroadcast("STATUS_SHOW",
                            context.getString(R.string.text_sync_progress_download_to_dest) + " #"+(page+1)+"/" + totalPages, transfers.size(), i++);
                }
                finishBatch(true);
            } catch (Exception e) {
                Log.e("ProcessArticleTask", "Error processing article ", e);
                finishBatch(false);
            }
        }
    }
}
