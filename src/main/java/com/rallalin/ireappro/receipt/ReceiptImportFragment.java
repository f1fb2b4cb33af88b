/*
 * A retained fragment with no UI of its own that imports goods-receipt lines from a CSV file on a
 * background AsyncTask and reports start, progress, cancellation and outcome to its host activity
 * through ImportListener. startImport creates a task only while the state is idle, and the task's
 * onPostExecute or onCancelled puts it back to idle, so imports do not overlap. The task reads the
 * file twice: once to count lines, then again to check the header and validate each data row. Each
 * valid row is added to the application's shared GoodReceipt, and error or success messages are
 * collected and passed to the listener at the end. setRetainInstance keeps the running task alive
 * across activity re-creation, while onAttach and onDetach swap the listener.
 */
package com.rallalin.ireappro.receipt;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.model.ProgressMessage;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.SalesFilter;

public class ReceiptImportFragment extends Fragment {
    /**
     * Null between onDetach and the next onAttach; every task callback checks for null, so events
     * that fire while no activity is attached are dropped.
     */
    private ImportListener listener = null;
    private ImportTask importTask;
    public final int runningState = 0;
    public final int idleState = 1;
    /**
     * Starts idle; it is only changed on the main thread, by startImport and by the task's
     * completion callbacks.
     */
    private int state = 1;
    /**
     * Set in onCreate, so startImport must not be called before onCreate has run.
     */
    private AppDatabase database;
    private iReapApplication app;

    public interface ImportListener {
        void onImportStarted(String filename);
        void onProgress(ProgressMessage progress);
        void onImportCancelled();
        void onImportFinished(boolean success, List<String> messages);
    }

    /**
     * cancel(true) interrupts the worker thread, and the sleep in the read loop turns that into a
     * break. onCancelled then runs instead of onPostExecute. This does nothing if no task was ever
     * started.
     */
    public void cancelImport() {
        if (importTask != null)
            importTask.cancel(true);
    }

    /**
     * Returns false without doing anything while an import is running. fileName is only passed on
     * to onImportStarted.
     */
    public boolean startImport(Uri fileUri, String fileName) {
        if (state == idleState) {
            // The task clears and refills the application's shared receipt rather than building a
            // new one.
            importTask = new ImportTask(app.getGoodReceipt(), fileUri, fileName);
            importTask.execute();
            // execute runs onPreExecute synchronously on this thread, and the later callbacks are
            // posted to the main thread, so none of them can reset state before this line runs.
            state = runningState;
            return true;
        }
        return false;
    }

    public ReceiptImportFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the activity does not implement ImportListener.
        super.onAttach(activity);

        // the parent activity must implement the listener
        listener = (ImportListener) activity;
    }

    /** onCreate is only called once during the lifetime of the fragment **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs once, so database and app stay valid
        // after the activity is re-created.
        setRetainInstance(true);
        database = AppDatabase.getInstance(getActivity());
        app = (iReapApplication)getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // clear the listener because it may refer to an invalid Activity
        listener = null;
    }

    /**
     * Works on the receipt passed in and fills messages, which is handed to the listener in
     * onPostExecute.
     */
    private class ImportTask extends AsyncTask<Void, ProgressMessage, Boolean> {
        private GoodReceipt receipt;
        private Uri fileUri;
        private String fileName;
        private List<String> messages = new ArrayList<String>();
        private List<Article> articles = new ArrayList<Article>();

        public ImportTask(GoodReceipt receipt, Uri fileUri, String fileName) {
            this.receipt = receipt;
            this.fileName = fileName;
            this.fileUri = fileUri;
        }

        private String stripBom(String value) {
            String BOM = "\uFEFF";
            if (value.startsWith(BOM))
                return value.replace(BOM, "");
            return value;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Existing lines are dropped before anything is read. Rows accepted before a later
            // error stay in the receipt even though the import returns false.
            receipt.getLines().clear();
            receipt.recalculate();

            BufferedReader reader = null;
            try {
                boolean hasError = false;
                InputStream inputStream = app.getContentResolver().openInputStream(fileUri);
                reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                // The first pass only counts lines; i later serves as the progress maximum.
                int i = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    i++;
                }
                // i includes the header line, so this allows a header plus at most 1000 data rows.
                if (i > 1001) {
                    messages.add(app.getResources().getString(R.string.error_grload_toomanyrows));
                    hasError = true;
                }
                // Errors on close are ignored; the stream must be reopened either way.
                try {
                    reader.close();
                } catch (Exception e) {
                }
                if (hasError)
                    return false;

                if (i == 0) {
                    messages.add(app.getResources().getString(R.string.error_import_emptyfile));
                    return false;
                }

                // A content stream cannot be rewound, so a second stream is opened. Reassigning
                // reader lets the finally block close this one.
                inputStream = app.getContentResolver().openInputStream(fileUri);
                reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

                int j = 0;
                String[] tokens;
                String[] headers;

                // Holds item codes already accepted, used to reject repeats.
                ArrayList<String> importedCodes = new ArrayList<>();
                while ((line = reader.readLine()) != null) {
                    j++;
                    try {
                        // An interrupt from cancel(true) lands here and stops the loop.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                    // The first line is the header. Comma is tried first and semicolon second. For
                    // example, "ItemCode;Quantity;Cost" gives 1 token on comma and then 3 on
                    // semicolon. Any header error breaks out of the loop, so no rows are read.
                    if (j == 1) {
                        tokens = line.split(",");
                        if (tokens.length != 3) {
                            int numberOfTokens = tokens.length;
                            tokens = line.split(";");
                            if (tokens.length != 3) {
                                StringBuffer message = new StringBuffer();
                                message.append(app.getResources().getString(R.string.error_grload_invalid_columncount, String.valueOf(numberOfTokens)) + "\n");
                                messages.add(message.toString());
                                hasError = true;
                                break;
                            }
                        }
                        headers = tokens;
                        // Header names are compared ignoring case but not trimmed, so "Quantity "
                        // with a trailing space is rejected.
                        String firstHeader = stripBom(headers[0]);
                        if (!"ItemCode".equalsIgnoreCase(firstHeader)) {
                            StringBuffer message = new StringBuffer();
                            message.append(app.getResources().getString(R.string.error_grload_invalid_columnheader_1, firstHeader) + "\n");
                            messages.add(message.toString());
                            hasError = true;
                            break;
                        }
                        if (!"Quantity".equalsIgnoreCase(headers[1])) {
                            StringBuffer message = new StringBuffer();
                            message.append(app.getResources().getString(R.string.error_grload_invalid_columnheader_2, headers[1]) + "\n");
                            messages.add(message.toString());
                            hasError = true;
                            break;
                        }
                        if (!"Cost".equalsIgnoreCase(headers[2])) {
                            StringBuffer message = new StringBuffer();
                            message.append(app.getResources().getString(R.string.error_grload_invalid_columnheader_3, headers[2]) + "\n");
                            messages.add(message.toString());
                            hasError = true;
                            break;
                        }
                        continue;
                    }

                    // stop once too many errors have been collected
                    if (hasError && messages.size() > 100) {
                        break;
                    }

                    // String.split drops trailing empty strings, so "A1,5," gives 2 tokens. It
                    // then gives 1 token on semicolon and is rejected, with the comma count of 2
                    // in the message.
                    tokens = line.split(",");
                    if (tokens.length != 3) {
                        int numberOfTokens = tokens.length;
                        tokens = line.split(";");
                        if (tokens.length != 3) {
                            StringBuffer message = new StringBuffer();
                            message.append(app.getResources().getString(R.string.error_grload_invalid_columncount, String.valueOf(numberOfTokens)) + "\n");
                            message.append(app.getResources().getString(R.string.error_grload_showlineno, String.valueOf(j)) + "\n");
                            message.append(app.getResources().getString(R.string.error_grload_showlinecontent, line) + "\n");
                            messages.add(message.toString());
                            hasError = true;
                            continue;
                        }
                    }

                    // Tokens are used untrimmed, so spaces around a code become part of the lookup
                    // key.
                    String ItemCode = tokens[0];
                    String Qty = tokens[1];
                    String Cost = tokens[2];

                    Article product = database.articleDao.findByItemCode(ItemCode);
                    if (product == null) {
                        StringBuffer message = new StringBuffer();
                        message.append(app.getResources().getString(R.string.error_grload_invalid_product, ItemCode) + "\n");
                        message.append(app.getResources().getString(R.string.error_grload_showlineno, String.valueOf(j)) + "\n");
                        message.append(app.getResources().getString(R.string.error_grload_showlinecontent, line) + "\n");
                        messages.add(message.toString());
                        hasError = true;
                        continue;
                    }

                    double qty = 0;
                    try {
                        // Double.parseDouble always expects a dot as the decimal separator, so
                        // "1,5" in a semicolon file fails here. The result is rounded to the
                        // quantity format's maximum fraction digits.
                        qty = ApiUrls.round(Double.parseDouble(Qty), app.getQuantityFormat().getMaximumFractionDigits());
                    }catch (NumberFormatException ex) {
                        Log.e(getClass().getSimpleName(), "qty: " + Qty);
                        StringBuffer message = new StringBuffer();
                        message.append(app.getResources().getString(R.string.error_qtyformat) + "\n");
                        message.append(app.getResources().getString(R.string.error_grload_showlineno, String.valueOf(j)) + "\n");
                        message.append(app.getResources().getString(R.string.error_grload_showlinecontent, line) + "\n");
                        messages.add(message.toString());
                        hasError = true;
                        continue;
                    }
                    // This is checked after rounding, so a quantity that rounds to zero is
                    // rejected as well.
                    if (qty <= 0) {
                        StringBuffer message = new StringBuffer();
                        message.append(app.getResources().getString(R.string.error_grload_negative_qty) + "\n");
                        message.append(app.getResources().getString(R.string.error_grload_showlineno, String.valueOf(j)) + "\n");
                        message.append(app.getResources().getString(R.string.error_grload_showlinecontent, line) + "\n");
                        messages.add(message.toString());
                        hasError = true;
                        continue;
                    }

                    double cost = 0;
                    // Under the "Standard" costing method the Cost column is ignored and the
                    // article's stored cost is used. Otherwise a cost of zero is accepted and only
                    // negative values are rejected.
                    if(!"Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                        try {
                            cost = ApiUrls.round(Double.parseDouble(Cost), app.getAmountFormat().getMaximumFractionDigits());
                        } catch (NumberFormatException ex) {
                            Log.e(getClass().getSimpleName(), "cost: " + Cost);
                            StringBuffer message = new StringBuffer();
                            message.append(app.getResources().getString(R.string.error_costformat) + "\n");
                            message.append(app.getResources().getString(R.string.error_grload_showlineno, String.valueOf(j)) + "\n");
                            message.append(app.getResources().getString(R.string.error_grload_showlinecontent, line) + "\n");
                            messages.add(message.toString());
                            hasError = true;
                            continue;
                        }
                        if (cost < 0) {
                            StringBuffer message = new StringBuffer();
                            message.append(app.getResources().getString(R.string.error_grload_negative_cost) + "\n");
                            message.append(app.getResources().getString(R.string.error_grload_showlineno, String.valueOf(j)) + "\n");
                            message.append(app.getResources().getString(R.string.error_grload_showlinecontent, line) + "\n");
                            messages.add(message.toString());
                            hasError = true;
                            continue;
                        }
                    }else{
                        cost = product.getCost();
                    }

                    // This runs after all other checks, so the first valid occurrence of a code is
                    // kept and each later one is reported.
                    if(importedCodes.contains(ItemCode)){
                        StringBuffer message = new StringBuffer();
                        message.append(app.getResources().getString(R.string.error_import_duplicate_itemcode, ItemCode) + "\n");
                        message.append(app.getResources().getString(R.string.error_grload_showlineno, String.valueOf(j)) + "\n");
                        message.append(app.getResources().getString(R.string.error_grload_showlinecontent, line) + "\n");
                        messages.add(message.toString());
                        hasError = true;
                        continue;
                    }

                    // Blank codes are not recorded, so they are never reported as duplicates.
                    if(ItemCode!=null && !ItemCode.trim().isEmpty())
                        importedCodes.add(ItemCode);

                    // The price comes from the article's effective price; the file supplies only
                    // quantity and cost.
                    receipt.addLine(product, qty, product.getEffectivePrice(), cost, "");

                    // Both counts include the header line. For a file of 11 lines, the last row
                    // reports 11 of 11.
                    ProgressMessage progress = new ProgressMessage();
                    progress.setMax(i);
                    progress.setProgress(j);
                    progress.setMessage(tokens[0]);
                    publishProgress(progress);

                    // Also stops the loop if the task was cancelled while the interrupt did not
                    // reach the sleep.
                    if (isCancelled())
                        break;
                }

                // A single bad row fails the whole import, although earlier valid rows remain in
                // the receipt.
                if (hasError) {
                    return false;
                }

                // j counts every line read, including the header, so a header plus 5 rows reports
                // 6.
                String message = app.getResources().getString(R.string.success_import, String.valueOf(j));
                messages.add(message);
                return true;
            } catch (FileNotFoundException e) {
                Log.e(getClass().getSimpleName(), "file not found", e);
                messages.add(app.getResources().getString(R.string.error_filenotfound));
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "io error", e);
                messages.add(app.getResources().getString(R.string.error_import_io));
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }
            // Reached only after a file-not-found or I/O exception, whose message has already been
            // added.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Not called after cancellation; onCancelled resets state in that case instead.
            if (listener != null)
                listener.onImportFinished(success, messages);

            state = idleState;
        }

        @Override
        protected void onProgressUpdate(ProgressMessage... progress) {
            // publishProgress is always given one message, so only the first element is read.
            if (listener != null)
                listener.onProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            // The collected messages are not delivered when the import is cancelled.
            if (listener != null)
                listener.onImportCancelled();

            state = idleState;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread inside execute, before doInBackground starts, so the
            // listener hears of the start before startImport returns.
            if (listener != null)
                listener.onImportStarted(fileName);
        }
    }
}
