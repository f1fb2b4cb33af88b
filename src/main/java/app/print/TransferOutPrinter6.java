/*
 * Prints a transfer-out document on a ReceiptPrinter device as 48-column text, with one printText
 * call per row, each followed by a line feed. print connects first (0 means connected). It then
 * writes a centred title, the store, and the date, number and destination store aligned on their "
 * : ". Next comes one row per line with the description wrapped at 48 characters, then the total
 * quantity. Formatting errors are only logged, and either way the printer is closed on a separate
 * thread after five seconds. pad supplies the alignment spaces.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import device.ReceiptPrinter;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

public class TransferOutPrinter6 {

    private iReapApplication app;
    private TransferOut transferOut;

    /**
     * This field is static, so all instances share it. Every constructor call replaces it with a
     * new ReceiptPrinter, and print acts on the most recently created one.
     */
    static ReceiptPrinter printer;

    public TransferOutPrinter6(TransferOut transferOut, iReapApplication app) {
        this.transferOut = transferOut;
        this.app = app;

        printer = new ReceiptPrinter();
    }

    public void print() {
        // Only a return value of 0 leads to printing; anything else just logs.
        if (printer.connect() == 0) {
            try {
                String title = "* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *";
                // Centres the title on 48 columns: a 28-character title gets (48 - 28) / 2 = 10
                // spaces. A title wider than 48 gets none.
                int pad = (48 - title.length()) / 2;
                String padAll = pad(" ", pad);
                printer.printText(padAll + title, 0, 0, 0);
                printer.lineFeed(1);
                printer.printText("", 0, 0, 0);
                printer.lineFeed(1);
                printer.printText(app.getStoreName(), 0, 0, 0);
                printer.lineFeed(1);
                printer.printText("================================================", 0, 0, 0);
                printer.lineFeed(1);

                // The date label and "No" are padded to the destination label's width so all three
                // " : " line up. A 16-character destination label and a 4-character date label
                // give 12 and 14 spaces.
                pad = app.getResources().getString(R.string.transfer_out_print_store_dest).length() - app.getResources().getString(R.string.text_printissue_date).length();
                padAll = pad(" ", pad);
                String date = app.getDateFormat().format(transferOut.getDocDate());
                printer.printText(app.getResources().getString(R.string.text_printissue_date) + padAll + " : " + date, 0, 0, 0);
                printer.lineFeed(1);
                pad = app.getResources().getString(R.string.transfer_out_print_store_dest).length() - 2;
                padAll = pad(" ", pad);
                printer.printText("No" + padAll + " : " + transferOut.getDocNum(), 0, 0, 0);
                printer.lineFeed(1);
                printer.printText(app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + transferOut.getDestinationStore().getName(), 0, 0, 0);
                printer.lineFeed(1);
                printer.printText("================================================", 0, 0, 0);
                printer.lineFeed(1);

                for (TransferOutLine line : transferOut.getLines()) {
                    String qty = "";

                    // A non-empty unit is shown in brackets ahead of the quantity. Code "A1" with
                    // " (PCS) 5" leaves 48 - 2 - 8 = 38 spaces.
                    if (line.getArticle().getUom().isEmpty()) qty = "";
                    else qty = " (" + line.getArticle().getUom() + ") ";

                    qty = qty + app.getQuantityFormat().format(line.getQuantity());
                    pad = 48 - line.getArticle().getItemCode().length() - qty.length();
                    padAll = pad(" ", pad);
                    printer.printText(line.getArticle().getItemCode() + padAll + qty, 0, 0, 0);
                    printer.lineFeed(1);

                    String desc = line.getArticle().getDescription();
                    String buff = "";

                    // A 100-character description prints as rows of 48, 48 and 4; an empty
                    // description prints no row.
                    while (desc.length() > 0) {

                        if (desc.length() > 48) {
                            buff = desc.substring(0, 48);
                            desc = desc.substring(48);
                        } else {
                            buff = desc;
                            desc = "";
                        }

                        printer.printText(buff, 0, 0, 0);
                        printer.lineFeed(1);

                    }
                }

                printer.printText("================================================", 0, 0, 0);
                printer.lineFeed(1);
                String rQTY = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String total = app.getQuantityFormat().format(transferOut.getTotalQuantity());
                // Right-aligns the total to column 48; when label and total are wider than that,
                // no spaces are added.
                pad = (48 - total.length() - rQTY.length());
                padAll = pad(" ", pad);
                printer.printText(rQTY + padAll + total, 0, 0, 0);
                printer.lineFeed(1);
                printer.printText(" ", 0, 0, 0);
                printer.lineFeed(1);
                printer.printText(" ", 0, 0, 0);
                // Two blank rows and a double line feed close the slip.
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
     * Returns s repeated count times; zero or negative counts give an empty string.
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
