/*
 * Imports sales lines from a two-column CSV file, chosen by Uri, into the application's shared
 * Sales object, running the work on an AsyncTask held by a retained fragment. startImport creates
 * and runs a task only while the fragment is idle. The task's UI-thread callbacks report start,
 * progress, finish or cancel to the attached activity, and the finish and cancel callbacks set the
 * state back to idle. The task reads the file twice: once to count lines and reject empty or
 * oversized files, then again to check the header and each record, look up articles in the
 * database and add one sales line per valid record.
 */
package com.rallalin.ireappro.sales;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.model.Sales;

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

/**
 * Fragment for importing sales using background task.
 */

public class SalesImportFragment extends Fragment {

    private iReapApplication app;
    /**
     * The host activity, or null between onDetach and the next onAttach, so every task callback
     * checks for null before calling it.
     */
    private ImportListener listener;
    /**
     * Last task started; it is kept after it ends, so cancelImport may call cancel on a task that
     * has already finished.
     */
    private SalesImportTask task;
    public final int stateBusy = 0, stateIdle = 1;
    /**
     * Set to busy in startImport and reset to idle only in onPostExecute or onCancelled, so a
     * second import is refused until the task's final callback has run.
     */
    private int state = stateIdle;
    private AppDatabase manager;
    
    /**
     * Called on the main thread: onImportStart before any reading, onProgress once per added sales
     * line, then one of onImportFinish or onImportCancel.
     */
    public interface ImportListener {
        void onImportStart(String file);
        void onImportFinish(boolean success, List<String> messages);
        void onImportCancel();
        void onProgress(ProgressMessage progressMessage);

    }

    /**
     * cancel(true) also interrupts the worker thread, which ends the loop at the next per-line
     * sleep; AsyncTask then calls onCancelled instead of onPostExecute. Does nothing if no import
     * was ever started.
     */
    public void cancelImport(){
        if(task != null) {
            task.cancel(true);
        }
    }

    /**
     * Returns false and does nothing while an import is running; the caller decides how to report
     * that.
     */
    public boolean startImport(Uri uri, String file) {
        if(state == stateIdle) {
            // A new task is built for each import because an AsyncTask instance can be executed
            // only once.
            task = new SalesImportTask(app.getSales(), uri, file);
            task.execute();
            state = stateBusy;
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement ImportListener.
        listener = (ImportListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the fragment and its running task survive activity recreation; results go to
        // whichever activity is attached when they arrive.
        setRetainInstance(true);
        manager = AppDatabase.getInstance(getActivity());
        app = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Takes no input, publishes ProgressMessage updates and returns whether the import succeeded;
     * messages collects the error texts or the success text handed to onImportFinish.
     */
    private class SalesImportTask extends AsyncTask<Void, ProgressMessage, Boolean> {

        private Uri uri;
        private String fileName;
        private Sales sales;
        private List<String> messages = new ArrayList<String>();

        public SalesImportTask(Sales sales, Uri uri, String fileName) {
            this.sales = sales;
            this.uri = uri;
            this.fileName = fileName;
        }

        /**
         * A UTF-8 file saved with a byte order mark begins with U+FEFF after decoding, which would
         * make the first header cell fail the ItemCode comparison; replace removes every
         * occurrence in the value.
         */
        private String stripBom(String value) {
            if(value.startsWith("\uFEFF")) {
                value = value.replace("\uFEFF","");
            }
            return value;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Empties the shared sales before reading anything, so an import replaces the current
            // lines rather than appending, even when the file is later rejected.
            sales.getLines().clear();// remove all
            sales.recalculate();
            boolean fileErrors = false;
            // precheck the number of lines before processing
            // cases are
            // 1. file is empty -- abort
            // 2. file has more than 100 records -- abort
            // 3. file is otherwise fine
            BufferedReader br = null;
            // Used both for the size limit and as the maximum of each progress message.
            int lineCount = 0;
            try {
                // The application supplies the content resolver, so this works while detached.
                InputStream is = app.getContentResolver().openInputStream(uri);
                br=new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                String line;
                while ((line=br.readLine())!=null) {
                    lineCount++;
                }
                // Allows a header plus 100 records: 101 lines pass, 102 lines fail.
                if(lineCount > 101) {
                    messages.add(app.getResources().getString(R.string.error_salesload_toomanyrows));
                    fileErrors = true;
                }
            }
            catch (FileNotFoundException e) {
                Log.e(getClass().getSimpleName(), "file not found", e);
                messages.add(app.getResources().getString(R.string.error_filenotfound));
                fileErrors = true;
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "io error", e);
                messages.add(app.getResources().getString(R.string.error_import_io));
                fileErrors = true;
            }
            finally {
                try {
                    if (br != null) {
                        br.close();
                        br = null;
                    }
                } catch (Exception e) { }
            }
            // Any failure in the counting pass stops the import before the second read.
            if(fileErrors) {
                return false;
            }
            if(lineCount == 0) {
                messages.add(app.getResources().getString(R.string.error_import_emptyfile));
                return false;
            }
            // now check the number of columns
            int lineno = 0;
            // set once any line fails validation
            boolean hasErrors = false;
            // Item codes already added, for duplicate detection; at most 100 records keep the
            // linear contains check small.
            List<String> itemcodes = new ArrayList<String>();
            try {
                InputStream is = app.getContentResolver().openInputStream(uri);
                br=new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                String line;
                while ((line=br.readLine())!=null) {
                    lineno++;
                    // split drops trailing empty strings, so "A001," yields one column and falls
                    // through to the semicolon retry.
                    String[] cols = line.split(",");
                    // Paces the loop and gives cancel(true) an interruption point; an interrupt
                    // ends the loop early.
                    try { Thread.sleep(10); }
                    catch (InterruptedException e) { break; }
                    // the first line must be the header. header is fixed for now
                    if(lineno == 1) {
                        // The header may use a comma or a semicolon; the count reported is the
                        // comma-split count.
                        if(cols.length != 2) {
                            // change delim here and redo
                            int count = cols.length;
                            cols = line.split(";");
                            if(cols.length != 2) {
                                StringBuffer messageBuffer = new StringBuffer();
                                messageBuffer.append(app.getResources().getString(R.string.error_salesload_invalid_columncount,
                                        String.valueOf(count)) + "\n");
                                messages.add(messageBuffer.toString());
                                hasErrors = true;
                                break;
                            }
                        }
                        // check if header is correct
                        // stop checking further once you reach invalid headers
                        // check position 0
                        String first = stripBom(cols[0]);
                        // Names are compared ignoring case, and only the first cell has the BOM
                        // stripped. A valid header skips to the next line; any header fault
                        // records one message and ends the read.
                        if(!"ItemCode".equalsIgnoreCase(first)) {
                            StringBuffer messageBuffer = new StringBuffer();
                            messageBuffer
                                .append(app.getResources().getString(R.string.error_salesload_invalid_columnheader_1, first) + "\n");
                            messages.add(messageBuffer.toString());
                        } else {
                            if("Quantity".equalsIgnoreCase(cols[1])){
                                continue;
                            } else {
                                StringBuffer messageBuffer = new StringBuffer();
                                messageBuffer
                                        .append(app.getResources().getString(R.string.error_salesload_invalid_columnheader_2, cols[1]) + "\n");
                                messages.add(messageBuffer.toString());
                            }
                        }
                        hasErrors = true;
                        break;
                    }

                    // After the header, a bad data line does not stop reading, so every bad line
                    // gets its own message, until more than 100 messages have been collected.
                    if(hasErrors && messages.size() > 100) {
                        break;
                    }

                    // Each data line picks its delimiter on its own: "A001;2" gives one comma
                    // column, then two semicolon columns.
                    if(cols.length != 2) {
                        int count = cols.length;
                        // change delim here and redo
                        cols = line.split(";");
                        if (cols.length != 2) {
                            StringBuffer messageBuffer = new StringBuffer();
                            messageBuffer
                                    .append(app.getResources().getString(R.string.error_salesload_invalid_columncount, String.valueOf(count)) + "\n");
                            messageBuffer
                                    .append(app.getResources().getString(R.string.error_salesload_showlineno, String.valueOf(lineno)) + "\n");
                            messageBuffer
                                    .append(app.getResources().getString(R.string.error_salesload_showlinecontent, line) + "\n");
                            messages.add(messageBuffer.toString());
                            hasErrors = true;
                            continue;
                        }
                    }

                    // check if the itemcode exists in the list
                    String itemcode = cols[0];
                    String qtyText = cols[1];
                    Article pr = manager.articleDao.findByItemCode(itemcode);
                    if(pr == null) {
                        StringBuffer messageBuffer = new StringBuffer();
                        messageBuffer.append(app.getResources().getString(R.string.error_salesload_invalid_product, itemcode) + "\n");
                        messageBuffer.append(app.getResources().getString(R.string.error_salesload_showlineno, String.valueOf(lineno)) + "\n");
                        messageBuffer.append(app.getResources().getString(R.string.error_salesload_showlinecontent, line) + "\n");
                        messages.add(messageBuffer.toString());
                        hasErrors = true;
                        continue;
                    }

                    // check if the quantity is correct
                    double salesQty = 0;
                    try {
                        salesQty = Double.parseDouble(qtyText);
                        // The quantity is rounded to the quantity format's maximum fraction
                        // digits, and the check below sees the rounded value.
                        salesQty = ApiUrls.round(salesQty, app.getQuantityFormat().getMaximumFractionDigits());
                        // Zero and negative quantities are both rejected.
                        if(salesQty <= 0) {
                            StringBuffer messageBuffer = new StringBuffer();
                            messageBuffer.append(app.getResources().getString(R.string.error_salesload_negative_qty) + "\n");
                            messageBuffer.append(app.getResources().getString(R.string.error_salesload_showlineno, String.valueOf(lineno)) + "\n");
                            messageBuffer.append(app.getResources().getString(R.string.error_salesload_showlinecontent, line) + "\n");
                            messages.add(messageBuffer.toString());
                            hasErrors = true;
                            continue;
                        }
                    }
                    catch (NumberFormatException e) {
                        // Also reached for empty quantity text, which parseDouble rejects.
                        Log.e(getClass().getSimpleName(), "qty: " + qtyText);
                        StringBuffer messageBuffer = new StringBuffer();
                        messageBuffer.append(app.getResources().getString(R.string.error_qtyformat) + "\n");
                        messageBuffer.append(app.getResources().getString(R.string.error_salesload_showlineno, String.valueOf(lineno)) + "\n");
                        messageBuffer.append(app.getResources().getString(R.string.error_salesload_showlinecontent, line) + "\n");
                        messages.add(messageBuffer.toString());
                        hasErrors = true;
                        continue;
                    }
                    // remove duplicates by itemcode
                    if(itemcodes.contains(itemcode)) {
                        StringBuffer messageBuffer = new StringBuffer();
                        messageBuffer.append(app.getResources().getString(R.string.error_import_duplicate_itemcode, itemcode) + "\n");
                        messageBuffer.append(app.getResources().getString(R.string.error_salesload_showlineno, String.valueOf(lineno)) + "\n");
                        messageBuffer.append(app.getResources().getString(R.string.error_salesload_showlinecontent, line) + "\n");
                        messages.add(messageBuffer.toString());
                        hasErrors = true;
                        continue;
                    } else {
                    	if(itemcode != null && !itemcode.trim().isEmpty()) {
                    		itemcodes.add(itemcode);
                    	}
                    }
                    // place an entry
                    sales.addLine(pr, salesQty, pr.getEffectivePrice(), 0, "");
                    ProgressMessage pm = new ProgressMessage();
                    pm.setMax(lineCount);
                    pm.setProgress(lineno);
                    pm.setMessage(cols[0]);
                    publishProgress(pm);
                    // Checked only after a line has been added; for rejected lines, the interrupt
                    // raised by cancel(true) at the sleep ends the loop instead.
                    if(isCancelled()){
                        break;
                    }
                }// end while. Input file is now complete
                // Any rejected line fails the whole import; lines added before the loop ended
                // remain in the shared sales.
                if(hasErrors) {
                    return false;
                }
                // lineno counts every line read, header included, so a header plus 3 records
                // reports 4.
                String imported = app.getResources().getString(R.string.success_import, String.valueOf(lineno));
                messages.add(imported);
                return true;
            } catch (FileNotFoundException e) {
                Log.e(getClass().getSimpleName(), "file not found", e);
                messages.add(app.getResources().getString(R.string.error_filenotfound));
                return false;
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "io error", e);
                messages.add(app.getResources().getString(R.string.error_import_io));
                return false;
            }
            finally {
                try {
                    if (br != null) {
                        br.close();
                        br = null;
                    }
                } catch (Exception e) { }
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if(SalesImportFragment.this.listener != null) {
                SalesImportFragment.this.listener.onImportFinish(aBoolean, messages);
            }
            // Reset whether or not a listener was attached, so a later startImport is accepted.
            SalesImportFragment.this.state = stateIdle;
        }

        @Override
        protected void onProgressUpdate(ProgressMessage... values) {
            if(SalesImportFragment.this.listener != null) {
                SalesImportFragment.this.listener.onProgress(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread in place of onPostExecute once the task has been cancelled.
            if(SalesImportFragment.this.listener != null) {
                SalesImportFragment.this.listener.onImportCancel();
            }
            SalesImportFragment.this.state = stateIdle;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread inside execute(), before doInBackground starts.
            if(SalesImportFragment.this.listener != null) {
                SalesImportFragment.this.listener.onImportStart(fileName);
            }
        }
    }// end asynctask
}
