/*
 * Prints one goods-issue document on a 32-column Bluetooth printer through BluetoothPrinter,
 * sending each line as soon as it is formatted. printIssue connects to the device given at
 * construction, then writes a centered title, the store name, date and number, an optional partner
 * block, one entry per line item and a right-aligned total, then flushes. Closing happens five
 * seconds later on a separate thread, which also clears the printer field, so each instance
 * handles a single print. Labels, store name, date and quantity formats and the customer-address
 * setting all come from app.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import bluetooth.BluetoothPrinter;

public class BluetoothIssuePrinter {
    private final BluetoothDevice device;
    /**
     * Not final because the delayed close in printIssue sets it to null once the connection is
     * closed.
     */
    private BluetoothPrinter printer;
    private final iReapApplication app;
    private final GoodIssue goodIssue;

    public BluetoothIssuePrinter(BluetoothDevice device, GoodIssue goodIssue, iReapApplication app) {
        this.device = device;
        this.goodIssue = goodIssue;
        this.app = app;
        this.printer = new BluetoothPrinter();
    }

    /**
     * When connect returns false nothing is sent and the failure is only logged. Any exception
     * after connecting is logged and swallowed, and the delayed close is still scheduled, so a
     * partly printed document can remain.
     */
    public void printIssue() {
        boolean connected = printer.connect(device);
        if (connected) {
            try {
                printer.init();
                String text = "* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *";
                // Centering margin: a 20-character title gives (32 - 20) / 2 = 6 leading spaces. A
                // title longer than 32 characters makes m negative, and repeat then adds no
                // spaces.
                int m = (32 - text.length()) / 2;
                printer.printLine(repeat(" ", m) + text);
                printer.printLine("");
                printer.printLine(app.getStoreName());
                // The separator is exactly 32 characters, the full line width, and goes out
                // through printBytes with no line ending. getBytes uses the platform default
                // charset.
                printer.printBytes("================================".getBytes());
                printer.printLine(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(goodIssue.getDocDate()));
                // Pads "No" to the width of the date label so both colons line up. For example, a
                // 4-character label gives "No" plus 2 spaces.
                int noPadLength = app.getResources().getString(R.string.text_printissue_date).length() - 2;
                printer.printLine("No" + repeat(" ", noPadLength) + " : " + goodIssue.getDocNum());
                if (goodIssue.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_supplier) + ": " + goodIssue.getPartner().getName());
                    // The partner address lines depend on the customer-address setting. Each part
                    // prints only when it is non-null and non-empty.
                    if (app.getPrintCustomerAddress()) {
                        if (goodIssue.getPartner().getAddress() != null && !goodIssue.getPartner().getAddress().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getAddress());
                        }
                        if (goodIssue.getPartner().getCity() != null && !goodIssue.getPartner().getCity().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getCity());
                        }
                        if (goodIssue.getPartner().getState() != null && !goodIssue.getPartner().getState().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getState());
                        }
                        if (goodIssue.getPartner().getCountry() != null && !goodIssue.getPartner().getCountry().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getCountry());
                        }
                        if (goodIssue.getPartner().getPostal() != null && !goodIssue.getPartner().getPostal().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getPostal());
                        }
                    }
                }
                printer.printBytes("================================".getBytes());
                for (GoodIssue.Line gi : goodIssue.getLines()) {
                    // The unit appears in parentheses only when it is non-empty, as in " (PCS) 5".
                    // uom must not be null, since isEmpty is called on it directly.
                    String strQty = (!gi.getArticle().getUom().isEmpty() ? " (" + gi.getArticle().getUom() + ") " : "") + app.getQuantityFormat().format(gi.getQuantity());
                    // Pads so the quantity ends at column 32. Item code "A1" and " (PCS) 5" (8
                    // characters) give 32 - 2 - 8 = 22 spaces. When code and quantity exceed 32,
                    // the count is negative and no spaces are added.
                    int numSpaces = (32 - gi.getArticle().getItemCode().length() - strQty.length());
                    String strSpaces = repeat(" ", numSpaces);
                    printer.printLine(gi.getArticle().getItemCode() + strSpaces + strQty);

                    String description = gi.getArticle().getDescription();
                    // Splits the description into 32-character pieces. Each piece of 32 goes out
                    // through printBytes with no line ending, and only a final piece shorter than
                    // 32 uses printLine. An empty description prints nothing.
                    while (description.length() > 0) {
                        if (description.length() > 32) {
                            String printedDesc = description.substring(0, 32);
                            description = description.substring(32);
                            printer.printBytes(printedDesc.getBytes());
                        } else {
                            if (description.length() == 32) {
                                printer.printBytes(description.getBytes());
                            } else {
                                printer.printLine(description);
                            }
                            description = "";
                        }
                    }
                    if (gi.getNote() != null && !gi.getNote().isEmpty()) {
                        printer.printLine("note : ");
                        // Splitting on newlines keeps the note's own line breaks. Each resulting
                        // line is then cut into pieces of at most 32 characters, each printed as
                        // its own line, and empty lines print nothing.
                        for (String note : gi.getNote().split("\n")) {
                            while (!note.isEmpty()) {
                                String more = "";
                                if (note.length() > 32) {
                                    more = note.substring(32);
                                    note = note.substring(0, 32);
                                }
                                printer.printLine(note);
                                note = more;
                            }
                        }

                    }
                }
                printer.printBytes("================================".getBytes());
                text = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String strTotalQty = app.getQuantityFormat().format(goodIssue.getTotalQuantity());

                // Right-aligns the total in 32 columns. A label "Total: " (7) and a quantity "15"
                // (2) leave 23 spaces.
                int spaceCount = (32 - strTotalQty.length() - text.length());
                String strSpaces = repeat(" ", spaceCount);
                printer.printLine(text + strSpaces + strTotalQty);
                // Four blank lines advance the paper past the total before flush is called.
                printer.printLine(" ");
                printer.printLine(" ");
                printer.printLine(" ");
                printer.printLine(" ");
                printer.flush();
            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // The close runs on a new thread after five seconds, so printIssue returns without
            // waiting. Because the thread then sets printer to null, another print needs a new
            // instance.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.close();
                    printer = null;
                }
            }).start();
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates ulang count times. A count of zero or less returns an empty string, which the
     * layout code relies on whenever a computed padding goes negative.
     */
    public String repeat(String ulang, int count) {
        StringBuilder sb = new StringBuilder();
        for(int i = 1; i <= count; i++) {
            sb.append(ulang);
        }
        return sb.toString();
    }
}
