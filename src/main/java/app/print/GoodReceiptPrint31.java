/*
 * Prints a goods-receipt document as plain text on a Bluetooth printer, laid out for 31-character
 * rows. The constructor stores the device, receipt and application and creates the printer object.
 * printReceipt then connects and writes a centred title, the store name, the date and number, an
 * optional supplier block, one block per receipt line and a right-aligned total. It finally
 * schedules the disconnect on a background thread. repeat builds every run of padding, and the
 * printer field is cleared after the disconnect, so each instance prints once.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

public class GoodReceiptPrint31 {
    private GoodReceipt receipt;
    private BluetoothPrinter printer;
    private BluetoothDevice device;
    private iReapApplication app;

    public GoodReceiptPrint31(BluetoothDevice device, GoodReceipt ia, iReapApplication app) {
        this.device = device;
        this.receipt = ia;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    /**
     * Appends s the given number of times. A zero or negative count gives an empty string instead
     * of failing; the padding arithmetic below yields such a count whenever text is wider than the
     * row.
     */
    public String repeat(String s, int times) {
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i <= times; i++) {
            builder.append(s);
        }
        return builder.toString();
    }

    public void printReceipt() {
        // If the connection fails, no output is written and no disconnect is scheduled. Only the
        // log in the else branch records it, so the caller gets no signal.
        boolean printing = this.printer.connect(this.device);

        if (printing) {
            try {
                this.printer.reset();

                this.printer.println("");
                int columns = 31;
                app.getPrintCustomerAddress();
                String TAG = app.getResources().getString(R.string.text_printgoodreceipt_name);
                // Centres the title. For a 12-character name the framed text is 24 characters, so
                // (31 - 24) / 2 = 3 leading spaces. A framed title wider than 31 gets no padding.
                String s = repeat(" ", (31 - ("* * * " + TAG + " * * *").length()) / 2);
                this.printer.println(s + "* * * " + TAG + " * * *");
                this.printer.println("");


                this.printer.println(app.getStoreName());
                // The rule is exactly 31 characters, so it fills one row and is written without a
                // line break, like the full-width item rows below.
                this.printer.write("===============================".getBytes());

                s = app.getResources().getString(R.string.text_printissue_date) + " : " +
                        app.getDateFormat().format(receipt.getDocDate());
                this.printer.println(s);
                // Pads "No" to the length of the date label so both colons line up: with a
                // 4-character label, "No" gets 2 spaces. A label shorter than 2 characters gives
                // no padding.
                s = "No" + repeat(" ", app.getResources().getString(R.string.text_printissue_date).length() - 2) + " : " + receipt.getDocNum();
                this.printer.println(s);

                // With no partner, the supplier name and address block are left out, and the
                // second rule follows the document number directly.
                if (receipt.getPartner() != null) {
                    this.printer.println(app.getResources().getString(R.string.text_receipt_supplier)+": " + this.receipt.getPartner().getName());

                    // Supplier address lines depend on the customer-address setting. Empty or null
                    // parts take no line.
                    if (app.getPrintCustomerAddress()) {
                        if (this.receipt.getPartner().getAddress() != null && !this.receipt.getPartner().getAddress().isEmpty()) {
                            this.printer.println(this.receipt.getPartner().getAddress());
                        }
                        if (this.receipt.getPartner().getCity() != null && !this.receipt.getPartner().getCity().isEmpty()) {
                            this.printer.println(this.receipt.getPartner().getCity());
                        }
                        if (this.receipt.getPartner().getState() != null && !this.receipt.getPartner().getState().isEmpty()) {
                            this.printer.println(this.receipt.getPartner().getState());
                        }
                        if (this.receipt.getPartner().getCountry() != null && !this.receipt.getPartner().getCountry().isEmpty()) {
                            this.printer.println(this.receipt.getPartner().getCountry());
                        }
                        if (this.receipt.getPartner().getPostal() != null && !this.receipt.getPartner().getPostal().isEmpty()) {
                            this.printer.println(this.receipt.getPartner().getPostal());
                        }
                    }
                }
                this.printer.write("===============================".getBytes());

                for (GoodReceipt.Line l : this.receipt.getLines()) {
                    TAG = "";
                    // The unit is shown in brackets only when it is non-empty. getUom must not
                    // return null, since isEmpty is called on it directly.
                    if (!l.getArticle().getUom().isEmpty()) {
                        TAG = " (" + l.getArticle().getUom() + ") ";
                    }
                    TAG = TAG + app.getQuantityFormat().format(l.getQuantity());
                    // Right-aligns the quantity. Item code "A100" and " (pcs) 12" leave 31 - 4 - 9
                    // = 18 spaces. A wider row gets no padding. The row fills the full width, so
                    // it is written without a line break; a wider row ends with one.
                    s = repeat(" ", columns - l.getArticle().getItemCode().length() - TAG.length());
                    String row = l.getArticle().getItemCode() + s + TAG;
                    if (row.length() > columns) {
                        this.printer.println(row);
                    } else {
                        this.printer.write(row.getBytes());
                    }
                    TAG = l.getArticle().getDescription();

                    // Cuts the description into 31-character pieces. Full pieces are written
                    // without a break, and the last, shorter piece ends with one. A 70-character
                    // description gives 31, 31 and then 8 with a line break. An exact multiple of
                    // 31 ends without an extra break, and an empty description prints nothing.
                    while (TAG.length() > 0) {
                        if (TAG.length() > columns) {
                            s = TAG.substring(0, columns);
                            TAG = TAG.substring(columns);
                            this.printer.write(s.getBytes());
                        } else if (TAG.length() == columns) {
                            this.printer.write(TAG.getBytes());
                            TAG = "";
                        } else {
                            this.printer.println(TAG);
                            TAG = "";
                        }
                    }

                    if (l.getNote() != null && !l.getNote().isEmpty()) {
                        // The note is split on newlines and each part is cut into 31-character
                        // pieces. Every piece gets its own line break, even one exactly 31 wide.
                        this.printer.println("note : ");
                        for (String appData : l.getNote().split("\n")) {
                            while (!appData.isEmpty()) {
                                if (appData.length() > columns) {
                                    TAG = appData.substring(0, columns);
                                    appData = appData.substring(columns);
                                } else {
                                    TAG = appData;
                                    appData = "";
                                }
                                this.printer.println(TAG);
                            }
                        }
                    }
                }

                this.printer.write("===============================".getBytes());

                TAG = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                s = app.getQuantityFormat().format(this.receipt.getTotalQuantity());
                // Right-aligns the total: a 16-character label and a 2-character value leave 31 -
                // 2 - 16 = 13 spaces.
                TAG = TAG + repeat(" ", columns - s.length() - TAG.length()) + s;
                printer.println(TAG);
                printer.println(" ");
                printer.println(" ");
                printer.finish();
            } catch (Exception e) {
                // A failure while writing is only logged; the disconnect below is still scheduled.
                Log.e(this.getClass().getName(),  String.valueOf(e.getMessage()));
            }

            // Closes the connection 5 seconds later on its own thread, so printReceipt returns
            // without waiting. printer is then set to null, so calling printReceipt again on this
            // instance throws at connect.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.disconnect();
                    printer = null;
                }
            }).start();
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }
}
