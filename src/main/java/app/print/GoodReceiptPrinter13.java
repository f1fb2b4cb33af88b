/*
 * Prints a goods-receipt slip to a Bluetooth printer as plain text lines padded to a 48-character
 * width. The constructor stores the target device, the receipt and the application object, and
 * creates the BluetoothPrinter. The application object supplies the localized labels, the store
 * name and the date and quantity formats. printReceipt connects, initializes, writes a centered
 * title, the store and document header, the partner block, one block per receipt line and a
 * right-aligned total quantity, then flushes. Disconnection happens on a separate thread after a
 * fixed delay, and repeatString builds the padding used throughout.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

public class GoodReceiptPrinter13 {
    private final BluetoothDevice device;
    private final GoodReceipt receipt;
    private BluetoothPrinter printer;
    private final iReapApplication app;

    public GoodReceiptPrinter13(BluetoothDevice device, GoodReceipt receipt, iReapApplication app) {
        this.device = device;
        this.receipt = receipt;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    /**
     * Nothing is printed unless connect succeeds; in that case the delayed disconnect thread is
     * started whether or not printing threw, because it sits after the try/catch.
     */
    public void printReceipt() {
        if (printer.connect(device)) {
            try {
                printer.initialize();

                String text = "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *";
                // Centers the title in 48 columns: a 20-character title gives (48 - 20) / 2 = 14
                // leading spaces, and an odd remainder is dropped by integer division.
                printer.println(repeatString(" ", (48 - text.length()) / 2) + text);

                printer.println("");
                printer.println(app.getStoreName());
                printer.println("================================================");
                printer.println(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(receipt.getDocDate()));
                // Pads "No" to the same width as the date label so both colons line up; a
                // 4-character label gives 2 spaces, making "No  " also 4 wide.
                String pad = repeatString(" ", app.getResources().getString(R.string.text_printissue_date).length()-2);
                printer.println("No" + pad + " : " + receipt.getDocNum());
                if (receipt.getPartner() != null) {
                    printer.println(app.getResources().getString(R.string.text_receipt_supplier) + ": " + receipt.getPartner().getName());

                    // Partner address lines depend on getPrintCustomerAddress. Each part is skipped
                    // when null or empty.
                    if (app.getPrintCustomerAddress()) {
                        if (receipt.getPartner().getAddress() != null && !receipt.getPartner().getAddress().isEmpty())
                            printer.println(receipt.getPartner().getAddress());
                        if (receipt.getPartner().getCity() != null && !receipt.getPartner().getCity().isEmpty())
                            printer.println(receipt.getPartner().getCity());
                        if (receipt.getPartner().getState() != null && !receipt.getPartner().getState().isEmpty())
                            printer.println(receipt.getPartner().getState());
                        if (receipt.getPartner().getCountry() != null && !receipt.getPartner().getCountry().isEmpty())
                            printer.println(receipt.getPartner().getCountry());
                        if (receipt.getPartner().getPostal() != null && !receipt.getPartner().getPostal().isEmpty())
                            printer.println(receipt.getPartner().getPostal());
                    }
                }
                printer.println("================================================");
                for (GoodReceipt.Line line : receipt.getLines()) {
                    // Builds the quantity text, with the unit in parentheses when the article has
                    // one. Item code "A100", unit "PCS" and quantity "2" give " (PCS) 2" (8
                    // chars), so 48 - 4 - 8 = 36 spaces right-align it.
                    String price = (!line.getArticle().getUom().isEmpty() ? " (" + line.getArticle().getUom() + ") " : "") + app.getQuantityFormat().format(line.getQuantity());
                    // If the code plus the quantity text exceed 48 characters the count goes
                    // negative, repeatString returns an empty string and the line simply runs past
                    // the width.
                    String space = repeatString(" ", 48 - line.getArticle().getItemCode().length() - price.length());
                    printer.println(line.getArticle().getItemCode() + space + price);
                    text = line.getArticle().getDescription();
                    // Wraps the description into 48-character chunks, each on its own line: a
                    // 100-character description prints as 48, 48 and 4 characters, and an empty
                    // description prints nothing.
                    while (text.length() > 0) {
                        String desc;
                        if (text.length() > 48) {
                            desc = text.substring(0, 48);
                            text = text.substring(48);
                            printer.println(desc);
                        } else {
                            printer.println(text);
                            text = "";
                        }
                    }
                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        printer.println("note : ");
                        // Each note line is wrapped separately at 48 characters; empty lines
                        // between newlines yield empty strings, which the inner loop skips, so
                        // blank note lines are not printed.
                        String[] noteLines = line.getNote().split("\n");
                        for (String noteLine : noteLines) {
                            String note = noteLine;
                            while (!note.isEmpty()) {
                                if (note.length() > 48) {
                                    text = note.substring(0, 48);
                                    note = note.substring(48);
                                } else {
                                    text = note;
                                    note = "";
                                }
                                printer.println(text);
                            }
                        }
                    }
                }
                printer.println("================================================");
                String total = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String totQty = app.getQuantityFormat().format(receipt.getTotalQuantity());
                // Right-aligns the total quantity against the 48-character edge in the same way as
                // the item rows.
                String totalSpace = repeatString(" ", 48 - totQty.length() - total.length());
                printer.println(total + totalSpace + totQty);
                printer.println("");
                printer.println("");

                printer.flush();
            } catch (Exception e) {
                // String.valueOf turns a missing exception message into the text "null" rather
                // than passing null to the log; after logging, the disconnect thread below still
                // runs.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // give the printer time to finish before disconnecting
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits 5000 ms off the calling thread so printReceipt returns at once; an
                        // interruption only ends the wait early before disconnecting.
                        Thread.sleep(5000);
                    } catch (Exception ignored) {}
                    printer.disconnect();
                    printer = null;
                }
            }).start();
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates text count times; a count of zero or less returns an empty string, which is
     * what the padding becomes when a row's content overflows the line.
     */
    public String repeatString(String text, int count) {
        StringBuffer temp = new StringBuffer();
        for(int i=1; i<=count; i++) temp.append(text);
        return temp.toString();
    }

}
