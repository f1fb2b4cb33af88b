/*
 * Prints a transfer-in document on a ReceiptPrinter device as 32-column text, with one printText
 * call per row, each followed by a line feed. print connects first (0 means connected). It then
 * writes a centred title, the store, and the date, number and source store aligned on their " : ".
 * Next comes one row per line with the description wrapped at 32 characters, then the total
 * quantity. Formatting errors are only logged, and either way the printer is closed on a
 * background thread after five seconds. pad supplies the alignment spaces.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import device.ReceiptPrinter;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

public class TransferInPrinter3 {

    private iReapApplication app;
    private TransferIn transferIn;

    /**
     * This field is static, so all instances share one slot. Each constructor call replaces it
     * with a new ReceiptPrinter, and print uses whichever printer was created last.
     */
    static ReceiptPrinter printer;

    public TransferInPrinter3(TransferIn transferIn, iReapApplication app) {
        this.transferIn = transferIn;
        this.app = app;

        printer = new ReceiptPrinter();
    }

    public void print() {
        // Any result other than 0 counts as a failed connection, which is only logged.
        if (printer.connect() == 0) {
            try {
                String title = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
                // A 20-character title gets (32 - 20) / 2 = 6 leading spaces. A title longer than
                // 32 gets none.
                int pad = (32 - title.length()) / 2;
                String padAll = pad(" ", pad);
                printer.printText(padAll + title, 0, 0, 0);
                printer.lineFeed(1);
                printer.printText("", 0, 0, 0);
                printer.lineFeed(1);
                printer.printText(app.getStoreName(), 0, 0, 0);
                printer.lineFeed(1);
                printer.printText("================================", 0, 0, 0);
                printer.lineFeed(1);

                // The date label and "No" are padded to the source-store label's width. Labels of
                // 12 and 4 characters give 8 spaces after the date label and 10 after "No".
                pad = app.getResources().getString(R.string.transfer_in_print_store_source).length() - app.getResources().getString(R.string.text_printissue_date).length();
                padAll = pad(" ", pad);
                String date = app.getDateFormat().format(transferIn.getDocDate());
                printer.printText(app.getResources().getString(R.string.text_printissue_date) + padAll + " : " + date, 0, 0, 0);
                printer.lineFeed(1);
                pad = app.getResources().getString(R.string.transfer_in_print_store_source).length() - 2;
                padAll = pad(" ", pad);
                printer.printText("No" + padAll + " : " + transferIn.getDocNum(), 0, 0, 0);
                printer.lineFeed(1);
                printer.printText(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transferIn.getSourceStore().getName(), 0, 0, 0);
                printer.lineFeed(1);
                printer.printText("================================", 0, 0, 0);
                printer.lineFeed(1);

                for (TransferInLine line : transferIn.getLines()) {
                    String qty = "";

                    // A non-empty unit is bracketed before the quantity, as in " (PCS) 5". With
                    // code "A1" that leaves 32 - 2 - 8 = 22 spaces.
                    if (line.getArticle().getUom().isEmpty()) qty = "";
                    else qty = " (" + line.getArticle().getUom() + ") ";

                    qty = qty + app.getQuantityFormat().format(line.getQuantity());
                    pad = 32 - line.getArticle().getItemCode().length() - qty.length();
                    padAll = pad(" ", pad);
                    printer.printText(line.getArticle().getItemCode() + padAll + qty, 0, 0, 0);
                    printer.lineFeed(1);

                    String desc = line.getArticle().getDescription();
                    String buff = "";

                    // A 70-character description prints as rows of 32, 32 and 6; an empty one
                    // prints no row.
                    while (desc.length() > 0) {

                        if (desc.length() > 32) {
                            buff = desc.substring(0, 32);
                            desc = desc.substring(32);
                        } else {
                            buff = desc;
                            desc = "";
                        }

                        printer.printText(buff, 0, 0, 0);
                        printer.lineFeed(1);

                    }
                }

                printer.printText("================================", 0, 0, 0);
                printer.lineFeed(1);
                String rQTY = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String total = app.getQuantityFormat().format(transferIn.getTotalQuantity());
                // Right-aligns the total. If label and total together exceed 32 characters, no
                // spaces are inserted.
                pad = (32 - total.length() - rQTY.length());
                padAll = pad(" ", pad);
                printer.printText(rQTY + padAll + total, 0, 0, 0);
                printer.lineFeed(1);
                printer.printText(" ", 0, 0, 0);
                printer.lineFeed(1);
                printer.printText(" ", 0, 0, 0);
                // The slip ends with two blank rows and a double line feed.
                printer.lineFeed(2);
            } catch (Exception ex) {
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // Closing runs 5 seconds later on its own thread, so print returns at once. Only the
            // printer used here is closed.
            final ReceiptPrinter used = printer;
            Thread closingPrinterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {

                    }
                    used.close();
                }
            });
            closingPrinterThread.start();
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns s repeated count times, or an empty string when count is zero or negative.
     */
    public String pad(String s, int count) {
        StringBuffer buffer = new StringBuffer();
        int start = 1;

        while (start <= count) {
            buffer.append(s);
            ++start;
        }

        return buffer.toString();
    }
}
