/*
 * Prints a transfer-in document on a ReceiptPrinter, 48 characters wide. print goes on only when
 * connect returns 0. It writes a centred title, store, date, document number and source store,
 * then each line's item code, unit and quantity and its wrapped description, the total quantity
 * and blank rows. Every text row is followed by a feedLines call that ends it. print then returns,
 * and a background thread disconnects the printer it used about five seconds later.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;
import device.ReceiptPrinter;

public class TransferInPrinter2 {

    private iReapApplication app;
    private TransferIn transferIn;
    /**
     * Static, so it is shared by every instance, and each new constructor call replaces it for all
     * of them.
     */
    static ReceiptPrinter printer;

    public TransferInPrinter2(TransferIn transferIn, iReapApplication app) {

        this.transferIn = transferIn;
        this.app = app;

        printer = new ReceiptPrinter();
    }

    public void print() {

        if (printer.connect() == 0) {

            try {

                // Centres the framed title on 48 columns using half the leftover width as leading
                // spaces.
                int space = 48 - ("* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *").length();
                int spaceBefore = space / 2;

                printer.printText(repeat(" ", spaceBefore) + "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *", 0, 0, 0);
                printer.feedLines(1);
                printer.printText("", 0, 0, 0);
                printer.feedLines(1);
                printer.printText(app.getStoreName(), 0, 0, 0);
                printer.feedLines(1);
                printer.printText("================================================", 0, 0, 0);
                printer.feedLines(1);
                // Pads the date label to the length of the source-store label so the colons line
                // up. If the date label is longer, repeat adds nothing.
                space = app.getResources().getString(R.string.transfer_in_print_store_source).length() -
                        app.getResources().getString(R.string.text_printissue_date).length();
                printer.printText(app.getResources().getString(R.string.text_printissue_date) + repeat(" ", space) + " : " + app.getDateFormat().format(transferIn.getDocDate()), 0, 0, 0);
                printer.feedLines(1);

                // Pads "No" to the same width as the source-store label, keeping its colon in
                // line.
                space = app.getResources().getString(R.string.transfer_in_print_store_source).length() - 2;
                printer.printText("No" + repeat(" ", space) + " : " + transferIn.getDocNum(), 0, 0, 0);
                printer.feedLines(1);
                printer.printText(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transferIn.getSourceStore().getName(), 0, 0, 0);
                printer.feedLines(1);
                printer.printText("================================================", 0, 0, 0);
                printer.feedLines(1);

                for (TransferInLine line : transferIn.getLines()) {

                    // The unit appears in parentheses only when it is non-empty. Unit "kg" with
                    // quantity 2 gives " (kg) 2", which is right-aligned against the item code.
                    String itemUom = (!line.getArticle().getUom().isEmpty() ? " (" + line.getArticle().getUom() + ") " : "") + app.getQuantityFormat().format(line.getQuantity());
                    int itemCodeLength = line.getArticle().getItemCode().length();
                    space = 48 - itemCodeLength - itemUom.length();
                    String spaceText = repeat(" ", space);
                    printer.printText(line.getArticle().getItemCode() + spaceText + itemUom, 0, 0, 0);
                    printer.feedLines(1);

                    String desc = line.getArticle().getDescription();
                    // The description wraps at 48 characters per row, with each row ended by a
                    // one-line feed.
                    while (desc.length() > 0) {
                        String left = desc;
                        String right = "";
                        if (desc.length() > 48) {
                            left = desc.substring(0, 48);
                            right = desc.substring(48);
                            desc = left;
                        }
                        printer.printText(desc, 0, 0, 0);
                        desc = right;

                        printer.feedLines(1);
                    }

                }

                printer.printText("================================================", 0, 0, 0);
                printer.feedLines(1);
                String title = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                // Right-aligns the total quantity to column 48, formatting it twice with the same
                // format.
                int length = 48 - app.getQuantityFormat().format(transferIn.getTotalQuantity()).length() - title.length();
                String spaceText = repeat(" ", length);
                printer.printText(title + spaceText + app.getQuantityFormat().format(transferIn.getTotalQuantity()), 0, 0, 0);
                printer.feedLines(1);

                // Two single-space rows with extra feeds push the printed text clear of the
                // printer.
                printer.printText(" ", 0, 0, 0);
                printer.feedLines(1);

                printer.printText(" ", 0, 0, 0);
                printer.feedLines(2);

            } catch (Exception e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // give the printer time to finish before disconnecting
            final ReceiptPrinter used = printer;
            new Thread(new Runnable() {
                public void run() {

                    try {
                        // print() returns at once. The printer used here is disconnected about
                        // 5000 ms later on another thread.
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }

                    // The sleep's exception is ignored, so the disconnect runs even if the thread
                    // is interrupted early.
                    used.disconnect();

                }
            }).start();

        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns str repeated num times, or "" when num is zero or less.
     */
    public String repeat(String str, int num) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= num; i++) {
            buffer.append(str);
        }
        return buffer.toString();
    }

}
