/*
 * Prints a transfer-out slip 32 columns wide over Bluetooth, starting with a blank row before the
 * centered title. print connects to the device and writes the title, store, date, document number
 * and destination store. It then prints an item row and the wrapped description for each line, and
 * finishes with the total quantity. Padding from repeat makes most rows exactly 32 characters. A
 * background thread closes the connection five seconds after the flush, then sets printer to null.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

public class TransferOutPrinterFeed {
    private final BluetoothDevice device;
    private final TransferOut transferOut;
    private final iReapApplication app;
    private BluetoothPrinter printer;

    public TransferOutPrinterFeed(BluetoothDevice device, TransferOut transferOut, iReapApplication app) {
        this.device = device;
        this.transferOut = transferOut;
        this.app = app;
        this.printer = new BluetoothPrinter();
    }

    public void print() {
        if (printer.connect(this.device)) {
            try {
                printer.init();

                // A blank row comes before the title.
                printer.printLine("");
                String headerFooterLine;
                app.getPrintLogo();
                // Centering: a 26-character title gets (32 - 26) / 2 = 3 leading spaces; a wider
                // title gets none.
                int nSpace = (32 - ("* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *").length()) / 2;
                headerFooterLine = repeat(" ", nSpace);
                String headerFooterLine2 = headerFooterLine;
                printer.printLine(headerFooterLine2 + "* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *");
                printer.printLine("");
                printer.printLine(app.getStoreName());
                // A 32-character rule fills one row. Full rows are sent with write; other
                // text goes through printLine.
                printer.write("================================".getBytes());
                String strFormat;
                // The date label is padded to the length of the destination label, so labels of 11
                // and 4 characters give 7 spaces and aligned colons.
                nSpace = (app.getResources().getString(R.string.transfer_out_print_store_dest).length() - app.getResources().getString(R.string.text_printissue_date).length());
                String strLine;
                String description;
                String quantity;
                strFormat = repeat(" ", nSpace);
                printer.printLine(app.getResources().getString(R.string.text_printissue_date) + strFormat + " : " + app.getDateFormat().format(this.transferOut.getDocDate()));
                // "No" plus the label length minus 2 spaces matches the destination label width.
                strFormat = repeat(" ", (app.getResources().getString(R.string.transfer_out_print_store_dest).length()) - 2);
                printer.printLine("No" + strFormat + " : " + this.transferOut.getDocNum());
                printer.printLine(app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + this.transferOut.getDestinationStore().getName());
                printer.write("================================".getBytes());

                for (TransferOutLine line : this.transferOut.getLines()) {
                    // Right part of the row: " (unit) quantity", or only the quantity when the
                    // unit is empty; the item code is padded so the row totals 32.
                    String strLine1 = (!line.getArticle().getUom().isEmpty() ? " (" + line.getArticle().getUom() + ") " : "") + app.getQuantityFormat().format(line.getQuantity());
                    strFormat = repeat(" ", 32 - line.getArticle().getItemCode().length() - strLine1.length());
                    String row = line.getArticle().getItemCode() + strFormat + strLine1;
                    // A padded row is exactly 32 wide and is written as one full row; only an
                    // over-long row goes through printLine.
                    if (row.length() > 32) {
                        printer.printLine(row);
                    } else {
                        printer.write(row.getBytes());
                    }
                    description = line.getArticle().getDescription();
                    // Wraps the description at 32: full chunks go out with write and the final
                    // shorter chunk with printLine, so 70 characters print as 32, 32 and 6. Empty
                    // text prints nothing.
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
                // Right-aligns the total quantity; a negative count adds no spaces.
                String footerSpaces = repeat(" ", 32 - footerQty.length() - strLine.length());
                printer.printLine(strLine + footerSpaces + footerQty);
                printer.printLine(" ");
                printer.printLine(" ");
                printer.flush();
            } catch (Exception e) {
                // Failures are logged, and the delayed close is still started.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // The close waits five seconds on a separate thread, so print returns before the
            // connection is closed.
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
     * A count of zero or less yields an empty string.
     */
    public String repeat(String string, int count) {
        StringBuffer result = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            result.append(string);
        }
        return result.toString();
    }
}
