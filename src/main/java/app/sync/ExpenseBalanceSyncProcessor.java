/*
 * Downloads cash and bank opening balances from the server and records each nonzero one locally as
 * a two-line expense transaction. start() checks the local expense table first and only fetches
 * when it is empty. onLoad parses the JSON array and hands it to ExpenseBalanceTask on a one-off
 * worker thread, while onError turns failures into a closing status broadcast. Every successful
 * path finishes through the optional listener, or through a completion broadcast when no listener
 * is set. Failures only broadcast and never reach the listener.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.ExpenseBalance;
import com.rallalin.ireappro.model.ExpenseLineTransaction;
import com.rallalin.ireappro.model.ExpenseTransaction;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.Calendar;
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

public class ExpenseBalanceSyncProcessor extends BaseSyncProcessor {

    /**
     * Shared with ExpenseBalanceTask, which receives it through its constructor; start() also
     * reads the transaction count from it.
     */
    private final AppDatabase dataManager;
    /**
     * Optional completion hook; when it is null, completion is reported with a STATUS_CLOSE
     * broadcast instead. Both this class and the inner task read it at completion time.
     */
    private SyncCallback listener = null;

    public ExpenseBalanceSyncProcessor(Context context, iReapApplication app) {
        super(context, app);
        dataManager = AppDatabase.getInstance(context);
    }

    private void onLoad(String response) {

        Gson g = getApplication().getGson();

        // The TypeToken subclass keeps the element type, so Gson builds ExpenseBalance objects
        // rather than untyped maps.
        Type listType = new ExpenseBalanceListType(this).getType();
        List<ExpenseBalance> balances = null;

        // A malformed body ends the step here with a server-error broadcast, and the listener is
        // not called.
        try {
            balances = g.fromJson(response, listType);
        } catch (Exception ex) {
            Log.e("SyncDwnExpBalProcessor", "parse error", ex);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n("+ getContext().getString(R.string.text_sync_progress_download_expense_balance)  +").", 1, 1);
            return;
        }

        // A null or empty array means there is nothing to import, so the step completes at once.
        if (balances!=null && !balances.isEmpty()){
            ExpenseBalanceTask task = new ExpenseBalanceTask(getContext(), dataManager, balances);
            // Each response gets a fresh single-thread executor, which keeps the database inserts
            // off the calling thread. Calling shutdown() right after execute still lets the queued
            // task run, and then lets the thread end.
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

        // Code 0 is reported as a network error, 400 as a bad request, and any other code as a
        // server error; the last two also name this step in the message.
        if(info.getCode()==0){
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        }else if(info.getCode()==HttpURLConnection.HTTP_BAD_REQUEST){
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest) + " \n("+ getContext().getString(R.string.text_sync_progress_download_expense_balance)  +").", 1, 1);
        }else{
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server) + " \n("+ getContext().getString(R.string.text_sync_progress_download_expense_balance)  +").", 1, 1);
        }

    }

    @Override
    public void start() {

        // Announces the step before any database or network work, with a total of 1 and progress
        // 0.
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_download_expense_balance), 1, 0);

        // The request is scoped by the current SalesFilter reference, sent as the mobileid query
        // parameter.
        String url = Uri.parse(ApiUrls.EXPENSE_BALANCE_URL).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .build().toString();

        // The anonymous subclass only adds an Accept-Encoding: gzip header. Because it returns a
        // new map without calling super, it replaces any headers the base request would supply.
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url, this::onLoad, this::onError){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }
        };

        // Opening balances are imported only into an empty expense table. If any transaction
        // exists, the request is built but never queued and the step completes immediately, so
        // running the sync again does not add the balances twice.
        long count = dataManager.expenseTransactionDao.getTransactionCount();
        if(count==0){
            RequestManager.getInstance().addToQueue(request);
        }else {
            if(listener!=null){
                listener.onComplete();
            }else{
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }

    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }


    /**
     * Declared as an inner class so it can use the outer listener, getContext(), getApplication()
     * and sendStatusBroadcast. It runs on the executor thread, so onFinished and the listener
     * callback run there too.
     */
    public class ExpenseBalanceTask implements Runnable {

        private final AppDatabase dataManager;
        private final Context context;
        private final List<ExpenseBalance> balances;

        public ExpenseBalanceTask(Context context, AppDatabase dataManager,
                                  List<ExpenseBalance> balances) {
            this.context = context;
            this.dataManager = dataManager;
            this.balances = balances;
        }

        /**
         * On success it completes through the listener or a completion broadcast. On failure it
         * broadcasts msg_looping with the step name and leaves the listener uncalled.
         */
        private void onFinished(Boolean success) {
            if(success){

                if(listener!=null){
                    listener.onComplete();
                }else{
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }

            }else{

                //handle error
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping) + " \n(" + getContext().getString(R.string.text_sync_progress_download_expense_balance) +").", 1, 1);
            }
        }

        /**
         * Builds a document number from the prefix, the calendar year, a two-digit month, a
         * two-digit day and a three-digit sequence. The sequence is the CASH_BAL counter's lastNo
         * for that date plus one, or 1 when no counter exists. For example, prefix CB, month 3,
         * day 7 and lastNo 4 give CB, then the year, then 0307005.
         */
        public String buildDocNum(Date dateAmount, String pre){

            Calendar cal = Calendar.getInstance();
            cal.setTime(dateAmount);

            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, hence the +1.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);

            // Setting both the minimum and maximum integer digits to 2 pads single digits, so 3 is
            // formatted as 03.
            NumberFormat f2 = NumberFormat.getIntegerInstance();
            f2.setMaximumIntegerDigits(2);
            f2.setMinimumIntegerDigits(2);

            NumberFormat f3 = NumberFormat.getIntegerInstance();
            f3.setMaximumIntegerDigits(3);
            f3.setMinimumIntegerDigits(3);

            Counter salesOrderCounter = dataManager.documentCounterDao.getCounter("CASH_BAL", dateAmount);

            int nextNo = 1;

            if(salesOrderCounter!=null){
                nextNo += salesOrderCounter.getLastNo();
            }

            return  pre +
                    year +
                    f2.format(month) +
                    f2.format(day) +
                    f3.format(nextNo);

        }

        @Override
        public void run() {

            try{

                int inc = 1;

                // The progress total is the full list size, including zero balances; those are
                // skipped below but still advance inc.
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_download_expense_balance), balances.size(), 0);

                for (ExpenseBalance line : balances) {

                    new StringBuilder().append("processing: ").append(line.getCashbank().getName());

                    double balance = line.getBalance();

                    // This is an exact comparison, so only a balance of exactly 0.0 is skipped. A
                    // negative balance produces a transaction with a negative debit and credit.
                    if(balance!=0.00D){

                        Date date = new Date();
                        // The document number uses the current date, not any date from the
                        // downloaded balance.
                        String newNo = buildDocNum(date, "CB");

                        ExpenseTransaction trans = new ExpenseTransaction();
                        trans.setCreateTime(new Date());
                        trans.setDocDate(new Date());
                        trans.setDocNum( newNo );
                        // When nobody is logged in, the creator falls back to the admin user's
                        // email.
                        if(getApplication().getLoggedInUser()!=null){
                            trans.setCreateBy(getApplication().getLoggedInUser().getEmail());
                        }else{
                            trans.setCreateBy(dataManager.userDao.getAdminUser().getEmail());
                        }

                        trans.setCreateTime(new Date());
                        trans.setNotes("");

                        trans.setTotalAmount(line.getBalance());
                        trans.setType("CI");

                        // The debit line books the balance to the downloaded cash/bank account,
                        // and the credit line books the same amount to the account named Clearing,
                        // so the two lines offset each other.
                        ExpenseLineTransaction debitLine = new ExpenseLineTransaction();
                        debitLine.setDebit(line.getBalance());
                        debitLine.setAcct(line.getCashbank());
                        debitLine.setNote("Beginning Balance");
                        debitLine.setCredit(0.00D);

                        ExpenseLineTransaction creditLine = new ExpenseLineTransaction();
                        creditLine.setDebit(0.00D);
                        creditLine.setAcct(dataManager.expenseMasterDao.findByName("Clearing"));
                        creditLine.setCredit(line.getBalance());

                        trans.addLine(debitLine);
                        trans.addLine(creditLine);

                        trans.setTotalLine(trans.getLines().size());

                        // Each nonzero balance is persisted with a single insertAndMarkSynced
                        // call.
                        dataManager.expenseTransactionDao.insertAndMarkSynced(trans);

                    }

                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_download_expense_balance), balances.size(), inc++);

                }


                onFinished(true);

            }catch (Exception eex){
                Log.e("ProcExpenseBalanceTask", "Error processing article ", eex);
                onFinished(false);
            }

        }

    }

}
