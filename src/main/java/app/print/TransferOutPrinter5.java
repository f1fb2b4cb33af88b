/*
 * Prints a transfer-out slip 32 columns wide on a Bluetooth printer, and print makes the
 * connection itself. It writes a centered title, the store, the date, the document number and the
 * destination store. It then prints one row per line with item code, unit and quantity, followed
 * by the wrapped description, and ends with the total quantity. After a flush, a background thread
 * waits five seconds before closing the connection, so print returns while the connection is still
 * open.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

public class TransferOutPrinter5 {
    private final BluetoothDevice device;
    private final TransferOut transferOut;
    private final iReapApplication app;
    /**
     * Replaced by null once the delayed close has run.
     */
    private BluetoothPrinter printer;

    public TransferOutPrinter5(BluetoothDevice device, TransferOut transferOut, iReapApplication app) {
        this.device = device;
        this.transferOut = transferOut;
        this.app = app;
        this.printer = new BluetoothPrinter();
    }

    public void print() {
        if (printer.connect(this.device)) {
            try {
                printer.init();

                String headerFooterLine;
                // Centering: a 26-character title leaves (32 - 26) / 2 = 3 spaces on the left; a
                // title wider than 32 gets none.
                int nSpace = (32 - ("* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *").length()) / 2;
                headerFooterLine = repeat(" ", nSpace);
                String headerFooterLine2 = headerFooterLine;
                printer.printLine(headerFooterLine2 + "* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *");
                printer.printLine("");
                printer.printLine(app.getStoreName());
                printer.write("================================".getBytes());
                String strFormat;
                // Pads the date label to the length of the destination label so the date, number
                // and destination colons line up; labels of 11 and 4 characters give 7 spaces.
                nSpace = (app.getResources().getString(R.string.transfer_out_print_store_dest).length() - app.getResources().getString(R.string.text_printissue_date).length());
                String strLine;
                String description;
                String quantity;
                strFormat = repeat(" ", nSpace);
                printer.printLine(app.getResources().getString(R.string.text_printissue_date) + strFormat + " : " + app.getDateFormat().format(this.transferOut.getDocDate()));
                // "No" plus the label length minus 2 spaces reaches the same width as the
                // destination label.
                strFormat = repeat(" ", (app.getResources().getString(R.string.transfer_out_print_store_dest).length()) - 2);
                printer.printLine("No" + strFormat + " : " + this.transferOut.getDocNum());
                printer.printLine(app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + this.transferOut.getDestinationStore().getName());
                printer.write("================================".getBytes());

                for (TransferOutLine line : this.transferOut.getLines()) {
                    // Right side of the item row, for example " (PCS) 5". The unit is left out
                    // when it is empty. The item code is padded so the row totals 32. If the two
                    // parts together exceed 32, no padding is added and the row runs over, ending
                    // with a line break.
                    String strLine1 = (!line.getArticle().getUom().isEmpty() ? " (" + line.getArticle().getUom() + ") " : "") + app.getQuantityFormat().format(line.getQuantity());
                    strFormat = repeat(" ", 32 - line.getArticle().getItemCode().length() - strLine1.length());
                    String row = line.getArticle().getItemCode() + strFormat + strLine1;
                    // After padding, a row of 32 or fewer characters is exactly 32 wide and fills
                    // one row through write; only an over-long row goes through printLine.
                    if (row.length() > 32) {
                        printer.printLine(row);
                    } else {
                        printer.write(row.getBytes());
                    }
                    description = line.getArticle().getDescription();
                    // Full 32-character chunks go out with write and the last shorter chunk with
                    // printLine; a 70-character description becomes 32, 32, then 6 characters plus
                    // a line break. An empty description prints nothing.
                    while (description.length() > 0) {
                        if (description.length() > 32) {
                            quantity = description.substring(0, 32);
                            description = description.substring(32);
                            printer.write(quantity.getBytes());
                        } else if (description.length() == 32) {
                            printer.write(description.getBytes());
                            description = "";
                        } else {
                            printer.printLine(description);
                            description = "";
                        }

                    }
                }

                printer.write("================================".getBytes());

                strLine = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String footerQty = app.getQuantityFormat().format(this.transferOut.getTotalQuantity());
                // Right-aligns the total quantity on the 32-column row; a negative count adds no
                // spaces.
                String footerSpaces = repeat(" ", 32 - footerQty.length() - strLine.length());
                printer.printLine(strLine + footerSpaces + footerQty);
                printer.printLine(" ");
                printer.printLine(" ");
                printer.flush();
            } catch (Exception e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // The close runs on a new thread after a five-second sleep, so print returns at once
            // and the connection stays open in the meantime.
            new Thread(new Runnable() {
                @Override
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
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }

    }

    /**
     * A count of zero or less returns an empty string, which keeps the padding valid when text
     * exceeds 32.
     */
    public String repeat(String string, int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            result.append(string);
        }
        return result.toString();
    }
}
