package app.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.ExpenseTransaction;

import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads pending expense transactions in batches of up to 20, one POST per step. Each response
 * starts the next upload, and an exhausted batch fetches a new one through startSync.
 */
public class ExpenseTransactionSync extends BaseSyncProcessor {

    private SyncCallback callback;
    private final AppDatabase database;
    private List<ExpenseTransaction> transactions;
    private int uploadIndex;
    private final Context context;
    /**
     * Only ever increases. It is shown 1-based, so 0 displays "#1".
     */
    private int batchIndex = 0;
    /**
     * Counts fetched batches holding 1 to 19 rows, or full batches fetched after a batch in which
     * nothing was synced. It is never reset, so the count carries across every startSync call on
     * this instance.
     */
    private int emptyBatchCount = 0;
    private boolean batchProgress = true;

    public ExpenseTransactionSync(Context context, iReapApplication application) {
        super(context, application);
        database = AppDatabase.getInstance(context);
        this.context = context;
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void startSync() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_expense_transaction) + " #" + (batchIndex + 1), 1, 0);
        // get pending ExpenseTransaction
        transactions = database.expenseTransactionDao.getUnsyncedTransactions(20);
        // Reset for each batch, because uploadNext indexes into the list fetched just above.
        uploadIndex = 0;
        // count batches that are not full, or that follow a batch with nothing synced
        if (transactions != null && !transactions.isEmpty() && (transactions.size() < 20 || !batchProgress)) {
            // A full batch of 20 counts only after a batch without progress. On the fifth counted
            // batch the count reaches 5, and the run ends without uploading that batch.
            emptyBatchCount++;
        }
        batchProgress = false;
        // stop when there is no pending data or after 5 counted batches
        if (transactions != null && !transactions.isEmpty() && emptyBatchCount < 5) {
            sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_expense_transaction) + " #" + (batchIndex + 1), transactions.size(), 0);
            uploadNext();
        } else {
            // With a callback the caller decides what follows. Without one, this processor closes
            // the status display itself.
            if (callback != null) {
                callback.onComplete();
            } else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }
    }

    /**
     * Only this path marks a row uploaded. Skipped rows are never marked by this class.
     */
    private void onPostSuccess(ExpenseTransaction expenseTransaction, JSONObject expenseTransactionJsonResponse) {
        expenseTransactionJsonResponse.toString();
        database.expenseTransactionDao.markSynced(expenseTransaction);
        batchProgress = true;
        uploadIndex++;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_expense_transaction) + " #" + (batchIndex + 1), transactions.size(), uploadIndex);
        uploadNext();
    }

    /**
     * Every failure is first logged remotely. A code of 0 ends the run; any other code skips the
     * item and continues.
     */
    private void onPostError(ExpenseTransaction expenseTransaction, VolleyError volleyError) {
        new StringBuilder().append("error posting expense transaction ").append(expenseTransaction.getDocNum());
        ErrorInfo errorInfo = toErrorInfo(volleyError);

        try {
            // Wrapped so that a failure to send the log cannot break the upload chain.
            ApiUrls.sendLog(context, SalesFilter.getInstance().getReference(),"ERROR","callback response problem " + errorInfo.getExceptionMessage()
                    + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
        } catch (Exception ex) {
            Log.e("SyncExpenseTransProcess", "error sending log: " + ex.getMessage(), ex);
        }

        // Neither uploadNext nor the callback is reached here, so the rest of the batch waits for
        // a later sync.
        if (errorInfo.getCode() == 0) {
            // network timeout
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else {
            if (errorInfo.getCode() == 400) {
                // bad request: skip this item
                uploadIndex++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_expense_transaction) + " #" + (batchIndex + 1), transactions.size(), uploadIndex);
                // process next
                uploadNext();
            } else {
                // server error: skip this item
                uploadIndex++;
                sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_expense_transaction) + " #" + (batchIndex + 1), transactions.size(), uploadIndex);
                uploadNext();
            }
        }
    }

    /**
     * Take the next ExpenseTransaction from the list and upload
     */
    private void uploadNext() {

        Gson gson = getApplication().getGson();

        // Past the end of the batch, the next batch is fetched. The loop through startSync ends
        // only on an empty fetch or at the counted-batch limit.
        if (transactions != null && uploadIndex < transactions.size()) {

            new StringBuilder().append("uploading expense transaction workindex: ").append(uploadIndex);

            ExpenseTransaction expenseTransaction = transactions.get(uploadIndex);
            String expenseTransactionJson = gson.toJson(expenseTransaction);
            new StringBuilder().append("expense transaction json: ").append(expenseTransactionJson);

            // Every request carries the SalesFilter reference as mobileid.
            String addUrlWithParams = Uri.parse(ApiUrls.expenseTransactionUrl).buildUpon()
                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                    .build().toString();
            new StringBuilder().append("add url: ").append(addUrlWithParams);

            JSONObject articleJsonObject = null;
            try {
                articleJsonObject = new JSONObject(expenseTransactionJson);
            } catch (JSONException e) {
                Log.e("SyncExpenseTransProcess", "error creating JSONObject from: " + expenseTransactionJson);
                Log.e("SyncExpenseTransProcess", "error processing expense transaction no: " + expenseTransaction.getDocNum());
                uploadIndex++;   // skip this item and move to the next
                try {
                    ApiUrls.sendLog(context, SalesFilter.getInstance().getReference(),"ERROR","json parsing problem " + e.getMessage()
                            + ", version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
                } catch (Exception ex) {
                    Log.e("SyncExpenseTransProcess", "error sending log: " + ex.getMessage(), ex);
                }
                uploadNext();
                return;
            }

            // Queued asynchronously. The next upload starts from onPostSuccess or onPostError once
            // this request answers.
            JsonObjectRequest requestSaleOrder = new JsonObjectRequest(Request.Method.POST,
                    addUrlWithParams,
                    articleJsonObject, response -> onPostSuccess(expenseTransaction, response),
                    error -> onPostError(expenseTransaction, error));

            RequestManager.getInstance().addToQueue(requestSaleOrder);

        } else {
            batchIndex++;
            startSync();
        }
    }

}
