/*
 * Prints a transfer-out slip through the static PrinterConnection helper, one printLine call per
 * row and 32 characters per row. printTransferOut drops any earlier session, connects to the
 * device's address, and checks the shared error state. It then begins and resets the printer
 * before writing the header, date, number, destination store, item rows with wrapped descriptions
 * and the total. The connection is shared static state, so the disconnect before connecting and
 * those after printing keep one job from inheriting another's session. Failures reach the caller
 * only as an early return or a log entry.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import bluetooth.PrinterConnection;

public class BluetoothTransferOutPrinter {

    private BluetoothDevice device;

    private TransferOut transfer;
    private iReapApplication app;

    public BluetoothTransferOutPrinter(BluetoothDevice device, TransferOut transfer, iReapApplication app) {
        this.device = device;
        this.transfer = transfer;
        this.app = app;
    }

    public void printTransferOut() {

        // Releases whatever session the shared connection still holds before opening one to this
        // device.
        PrinterConnection.disconnect();

        boolean connected = PrinterConnection.connect(device.getAddress());

        // After a failed connect the method just returns, having disconnected, with nothing
        // logged.
        if (!connected) {
            PrinterConnection.disconnect();
            return;
        }

        // A connect can succeed while the helper still reports an error. In that case nothing is
        // printed and only a log entry is written.
        if (!PrinterConnection.hasError()) {

            try {
                PrinterConnection.begin();
                PrinterConnection.reset();

                boolean print_id = app.getPrintCustomerAddress();

                String headerText;
                String filler;

                //print header
                headerText = "* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *";
                // Centres the banner. A 23-character banner gives (32 - 23) / 2 = 4 leading
                // spaces, with integer division dropping the odd column.
                filler = repeatText(" ", (32 - headerText.length()) / 2);
                PrinterConnection.printLine(filler + headerText);
                PrinterConnection.printLine("");

                PrinterConnection.printLine(app.getStoreName());

                PrinterConnection.printLine("================================");

                //tanggal 
                String name = app.getResources().getString(R.string.transfer_out_print_store_dest);
                // Pads the date label to the destination label's length so the colons line up. A
                // 13-character destination label and a 4-character date label give 9 spaces.
                filler = repeatText(" ", name.length() - app.getResources().getString(R.string.text_printissue_date).length());
                headerText = app.getResources().getString(R.string.text_printissue_date) + filler + " : " + app.getDateFormat().format(transfer.getDocDate());
                PrinterConnection.printLine(headerText);

                //no
                filler = repeatText(" ", app.getResources().getString(R.string.transfer_out_print_store_dest).length() - 2);
                headerText = "No" + filler + " : " + transfer.getDocNum();
                PrinterConnection.printLine(headerText);

                //destination
                name = app.getResources().getString(R.string.transfer_out_print_store_dest);
                headerText = name + " : " + transfer.getDestinationStore().getName();
                PrinterConnection.printLine(headerText);

                PrinterConnection.printLine("================================");

                for (TransferOutLine line : transfer.getLines()) {
                    //item
                    String uom = "";
                    if (!line.getArticle().getUom().isEmpty()) {
                        uom += " (" + line.getArticle().getUom() + ") ";
                    }
                    String quantityStr = uom + app.getQuantityFormat().format(line.getQuantity());
                    // Right-aligns the quantity after the item code. A 4-character code and an
                    // 8-character quantity leave 20 spaces, and an empty filler results if the two
                    // exceed 32.
                    filler = repeatText(" ", 32 - line.getArticle().getItemCode().length() - quantityStr.length());
                    PrinterConnection.printLine(line.getArticle().getItemCode() + filler + quantityStr);

                    String description = line.getArticle().getDescription();
                    String temp;
                    //wrap the description at 32 characters per line
                    while (description.length() > 0) {
                        // Full 32-character chunks print while more remains. A remainder of
                        // exactly 32 or fewer characters prints whole, so a 64-character
                        // description gives two rows and an empty one gives none.
                        if (description.length() > 32) {
                            temp = description.substring(0, 32);
                            description = description.substring(32);
                            PrinterConnection.printLine(temp);
                        } else if (description.length() == 32) {
                            PrinterConnection.printLine(description);
                            description = "";
                        } else {
                            PrinterConnection.printLine(description);
                            description = "";
                        }
                    }
                }

                PrinterConnection.printLine("================================");

                
                headerText = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String quantityStr = app.getQuantityFormat().format(transfer.getTotalQuantity());
                // The total row puts the label on the left and the quantity flush right at column
                // 32.
                filler = repeatText(" ", 32 - quantityStr.length() - headerText.length());
                headerText += filler + quantityStr;
                PrinterConnection.printLine(headerText);

                // Three rows of spaces and a paper feed leave blank paper below the total.
                PrinterConnection.printLine(repeatText(" ", 32));
                PrinterConnection.printLine(repeatText(" ", 32));
                PrinterConnection.printLine(repeatText(" ", 32));
                PrinterConnection.feedPaper();

                // Disconnects on the normal path. After an exception, the catch block
                // disconnects.
                PrinterConnection.disconnect();

            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
                // The shared connection is released here too, so the next job can connect afresh
                // after a failure.
                PrinterConnection.disconnect();
            }
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");

        }

    }

    /**
     * A zero or negative width returns an empty string, so overflowing rows shrink their filler to
     * nothing instead of throwing.
     */
    public String repeatText(String text, int columnWidth) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 1; i <= columnWidth; i++) {
            stringBuffer.append(text);
        }
        return stringBuffer.toString();
    }
}
