/*
 * Reads a customer CSV from a URI through the ContentResolver on a background AsyncTask and builds
 * a list of CUSTOMER partners, which it hands to the hosting ImportListener without saving them.
 * The file is read twice: the first pass only counts lines to set the progress maximum, and the
 * second pass parses them. The first line must be a nine-column Email, Name, Address, City, State,
 * Country, Postal, Phone, Fax header, separated by commas or semicolons. Like the other task
 * fragments, it is retained, binds its listener in onAttach, and uses taskState to allow only one
 * import at a time.
 */
package com.rallalin.ireappro;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.ProgressMessage;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import app.ui.AppDatabase;

public class CustomerImportFragment extends Fragment {

    private iReapApplication app;
    private AppDatabase dataManager;

    public final int STATE_BUSY = 0;
    public final int STATE_IDLE = 1;

    private ImportListener listener;
    private ImportTask importTask;
    private int taskState = STATE_IDLE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retention keeps importTask and its partners and messages lists alive across activity
        // recreation.
        setRetainInstance(true);
        dataManager = AppDatabase.getInstance(getActivity());
        app = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host activity does not implement
        // ImportListener.
        listener = (ImportListener) activity;
    }

    public void cancelImport() {
        if (importTask != null) {
            // With cancel(true), parsing stops only at the isCancelled check after a data row.
            // onCancelled then reports the cancellation, and the collected partners are not
            // delivered.
            importTask.cancel(true);
        }
    }

    /**
     * Returns false without starting anything if an import is already running. fileName is parsed
     * as a URI string, not as a file path.
     */
    public boolean startImport(String fileName) {
        if (taskState == STATE_IDLE) {
            importTask = new ImportTask();
            importTask.execute(fileName);
            taskState = STATE_BUSY;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    private class ImportTask extends AsyncTask<String, ProgressMessage, Boolean> {

        /**
         * This list collects new and existing Partner objects, filled in from the rows. Nothing is
         * written to the database in this class.
         */
        private List<Partner> partners = new ArrayList<Partner>();
        private List<String> messages = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onImportStarted();
            }
        }

        /**
         * String.replace removes every U+FEFF in the string, not only the leading one. This is
         * applied only to the first header cell, where a BOM would stop "Email" from matching.
         */
        private String stripBom(String data) {

            if (data.startsWith("\ufeff"))
                data = data.replace("\ufeff","");

            return data;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // params[0] is the picked URI, a file or a content address.
            Uri input = Uri.parse(params[0]);
            BufferedReader br = null;

            String line;
            boolean error = false;
            int max = 0;
            int current = 0;

            // count the lines first
            try {
                // A BufferedReader cannot rewind, so this first pass only counts lines and the
                // stream is opened again for parsing. The count includes the header line.
                InputStreamReader is = new InputStreamReader(app.getContentResolver().openInputStream(input));
                br = new BufferedReader(is);

                while((line=br.readLine())!= null){
                    max++;
                }

            } catch (FileNotFoundException e) {
                Log.e(getClass().getSimpleName(), "file not found", e);
                messages.add(app.getResources().getString(R.string.error_filenotfound));
                error = true;
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "io error", e);
                messages.add(app.getResources().getString(R.string.error_import_io));
                error = true;
            } finally {
                if (br != null)
                    try {br.close();} catch (Exception e){}
            }

            if (error) return false;
            else {
                // A file that opens but has no lines fails here with the empty-file message before
                // any parsing.
                if (max==0) {
                    messages.add(app.getResources().getString(R.string.error_import_emptyfile));
                    return false;
                }
            }

            try {
                InputStreamReader is = new InputStreamReader(app.getContentResolver().openInputStream(input));
                br = new BufferedReader(is);
                // Once set, this flag forces a false result. It is set by a bad header (which also
                // stops reading) and by any malformed data row (which is skipped).
                boolean headerother = false;

                while((line=br.readLine())!= null){

                    current++;

                    // A limit of -1 keeps trailing empty fields. For example, "a@b,Bob,,,,,,,"
                    // yields 9 fields; without the limit the empty trailing fields are dropped and
                    // only 2 remain.
                    String[] data = line.split(",", -1);

                    if (current == 1) { // check header

                        // do regular check
                        if (data.length == 9) {

                            if (!("Email".equalsIgnoreCase(stripBom(data[0])) &&
                                    "Name".equalsIgnoreCase(data[1]) &&
                                    "Address".equalsIgnoreCase(data[2]) &&
                                    "City".equalsIgnoreCase(data[3]) &&
                                    "State".equalsIgnoreCase(data[4]) &&
                                    "Country".equalsIgnoreCase(data[5]) &&
                                    "Postal".equalsIgnoreCase(data[6]) &&
                                    "Phone".equalsIgnoreCase(data[7]) &&
                                    "Fax".equalsIgnoreCase(data[8]))) {

                                StringBuffer errmsg = new StringBuffer()
                                        .append(app.getResources().getString(R.string.csv_invalid_customer_header) + "\n");

                                messages.add(errmsg.toString());

                                headerother = true;
                                // Breaking on a bad header skips all data rows, so the result is
                                // false with only the header message.
                                break;
                            }

                        } else { // other delimiter
                            String[] altdata = line.split(";", -1);

                            if (altdata.length == 9) {
                                if (!("Email".equalsIgnoreCase(stripBom(altdata[0])) &&
                                        "Name".equalsIgnoreCase(altdata[1]) &&
                                        "Address".equalsIgnoreCase(altdata[2]) &&
                                        "City".equalsIgnoreCase(altdata[3]) &&
                                        "State".equalsIgnoreCase(altdata[4]) &&
                                        "Country".equalsIgnoreCase(altdata[5]) &&
                                        "Postal".equalsIgnoreCase(altdata[6]) &&
                                        "Phone".equalsIgnoreCase(altdata[7]) &&
                                        "Fax".equalsIgnoreCase(altdata[8]))) {

                                    StringBuffer errmsg = new StringBuffer()
                                            .append(app.getResources().getString(R.string.csv_invalid_customer_header) + "\n");

                                    messages.add(errmsg.toString());
                                    headerother = true;
                                    break;
                                }
                            } else {
                                StringBuffer errmsg = new StringBuffer()
                                        .append(app.getResources().getString(R.string.csv_invalid_customer_header) + "\n");

                                messages.add(errmsg.toString());
                                headerother = true;
                                break;
                            }
                        }

                    } else {

                        // stop once there are too many error messages
                        if (headerother && messages.size() > 100) break;

                        // Each data row picks its own delimiter. A row like "a;b;c;d;e;f;g;h;i"
                        // gives 1 field when split on commas and 9 when split on semicolons, so it
                        // is accepted.
                        if (data.length != 9) {
                            data = line.split(";", -1);
                            if (data.length != 9) {
                                StringBuffer errmsg = new StringBuffer()
                                        .append(app.getResources().getString(R.string.error_import_customer_invalidformat) + "\n")
                                        .append(app.getResources().getString(R.string.error_import_lineno) + " " + current + "\n")
                                        .append(line);

                                messages.add(errmsg.toString());
                                headerother = true;
                                continue;
                            }
                        }

                        String email = data[0];
                        String name = data[1];
                        String address = data[2];
                        String city = data[3];
                        String state = data[4];
                        String country = data[5];
                        String postal = data[6];
                        String phone = data[7];
                        String fax = data[8];

                        // Customers are matched by name, so a row whose name already exists reuses
                        // that record and overwrites all its fields. A new name creates a fresh
                        // partner typed CUSTOMER.
                        Partner partner = dataManager.partnerDao.findPartnerByName(name, "CUSTOMER");

                        if (partner==null) {
                            partner = new Partner();
                            partner.setType("CUSTOMER");
                        }

                        partner.setName(name);
                        partner.setEmail(email);
                        partner.setAddress(address);
                        partner.setCity(city);
                        partner.setState(state);
                        partner.setCountry(country);
                        partner.setPostal(postal);
                        partner.setPhone(phone);
                        partner.setFax(fax);

                        // When two rows share a name, each lookup runs against the database and
                        // not against this list, so both rows add an entry.
                        partners.add(partner);

                        // progress uses the line counter, header included. With one header and
                        // three rows, max is 4 and the reported progress goes 2, 3, 4. The text
                        // shown is data[2], the Address column.
                        ProgressMessage pm = new ProgressMessage();
                        pm.setMax(max);
                        pm.setProgress(current);
                        pm.setMessage(data[2]);
                        publishProgress(pm);

                        if (isCancelled()) break;
                    }
                }

                // Any malformed row or bad header makes the result false and skips the success
                // message, although the partners built so far are still passed to the listener.
                if (headerother) {
                    return false;
                }

                // The success message carries the number of partners collected, not the number of
                // data lines read.
                String suc = app.getResources().getString(R.string.success_import, String.valueOf(partners.size()));
                messages.add(suc);

            } catch (FileNotFoundException e) {
                Log.e(getClass().getSimpleName(), "file not found", e);
                messages.add(app.getResources().getString(R.string.error_filenotfound));
                error = true;
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "io error", e);
                messages.add(app.getResources().getString(R.string.error_import_io));
                error = true;
            } finally {
                // The reader is closed whether parsing finished, broke early or threw, and a
                // failure to close is ignored.
                if (br != null)
                    try {br.close();} catch (Exception e){}
            }

            if (error) return false;

            return true;
        }

        @Override
        protected void onProgressUpdate(ProgressMessage... values) {
            if (listener != null) {
                listener.onImportProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (listener != null) {
                // messages and partners are delivered on both success and failure, so the listener
                // decides what to do with a partial list.
                listener.onImportFinished(aBoolean, messages, partners);
            }
            taskState = STATE_IDLE;
        }

        @Override
        protected void onCancelled() {
            if (listener != null) {
                listener.onImportCancelled();
            }
            taskState = STATE_IDLE;
        }
    }

    public interface ImportListener {
        void onImportStarted();
        void onImportProgress(ProgressMessage message);
        void onImportCancelled();
        void onImportFinished(boolean success, List<String> messages, List<Partner> partners);
    }
}
