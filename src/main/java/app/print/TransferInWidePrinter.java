/*
 * Prints a transfer-in receipt on a 48-column Bluetooth printer through BluetoothPrinter. After a
 * successful connect it opens the printer and writes every row with printLine: a centred title,
 * store name, header rows with aligned colons, each line's code left and unit plus quantity right,
 * descriptions wrapped at 48 characters, and the total quantity. It then flushes, and a background
 * thread closes the printer after 5000 ms. A failed connection only logs.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

public class TransferInWidePrinter {

    private final BluetoothDevice device;
    private final TransferIn transfer;
    private final iReapApplication app;
    /**
     * Opened in print and closed and cleared by the delayed thread.
     */
    private BluetoothPrinter printer;

    public TransferInWidePrinter(BluetoothDevice mmDevice, TransferIn mmTransfer, iReapApplication mmApp) {
        device = mmDevice;
        transfer = mmTransfer;

        app = mmApp;
        printer = new BluetoothPrinter();
    }

    public void print() {
        if (printer.connect(device)) {

            try {
                printer.open();


                String title = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
                // Centering uses 48 columns: a 24-character title gets (48 - 24) / 2 = 12 spaces.
                String paddingHeadString = pad(" ", (48 - title.length()) / 2);
                printer.printLine(paddingHeadString + title);
                printer.printLine("");
                printer.printLine(app.getStoreName());
                printer.printLine("================================================");

                // The date label is padded to the source-store label's width so the colons line
                // up; a negative difference becomes 0.
                int spaceLineCount = app.getResources().getString(R.string.transfer_in_print_store_source).length() - app.getResources().getString(R.string.text_printissue_date).length();
                printer.printLine(app.getResources().getString(R.string.text_printissue_date) + pad(" ", spaceLineCount > 0 ? spaceLineCount : 0) + " : " + app.getDateFormat().format(transfer.getDocDate()));
                // "No" is 2 characters, hence the source-store label's length minus 2.
                spaceLineCount = app.getResources().getString(R.string.transfer_in_print_store_source).length() - 2;
                paddingHeadString = pad(" ", spaceLineCount > 0 ? spaceLineCount : 0);
                printer.printLine("No" + paddingHeadString + " : " + transfer.getDocNum());
                printer.printLine(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transfer.getSourceStore().getName());
                printer.printLine("================================================");
                String mmQty = "";
                for (TransferInLine line : transfer.getLines()) {

                    mmQty = (!line.getArticle().getUom().isEmpty() ? " (" + line.getArticle().getUom() + ") " : "")
                            + app.getQuantityFormat().format(line.getQuantity());
                    // Code "A1" (2) and " (pcs) 5" (8) give 48 - 2 - 8 = 38 spaces, ending the
                    // quantity at column 48.
                    int spaceCount = ((48 - line.getArticle().getItemCode().length()) - mmQty.length());
                    String mmPadding = pad(" ", spaceCount);

                    printer.printLine(line.getArticle().getItemCode() + mmPadding + mmQty);

                    String desc = line.getArticle().getDescription();

                    // A 100-character description prints as rows of 48, 48 and 4; an empty one
                    // prints nothing.
                    while (desc.length() > 0) {

                        String printLine = "";

                        if (desc.length() > 48) {
                            printLine = desc.substring(0, 48);
                            desc = desc.substring(48);
                        } else {

                            printLine = desc;
                            desc = "";
                        }

                        printer.printLine(printLine);
                    }
                }

                printer.printLine("================================================");

                String mmTotalString = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String mmTotalValueString = app.getQuantityFormat().format(transfer.getTotalQuantity());
                // The label sits left and the value right within 48 columns.
                paddingHeadString = pad(" ", (48 - mmTotalValueString.length()) - mmTotalString.length());

                printer.printLine(mmTotalString + paddingHeadString + mmTotalValueString);
                // Two rows holding a single space follow the total before flushing.
                printer.printLine(" ");
                printer.printLine(" ");

                printer.flush();
            } catch (Exception ex) {
                // A failure while printing is only logged; the delayed close below still runs.
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // The 5000 ms wait runs on a separate thread, so print returns right after the flush.
            new Thread(new Runnable() {
                @Override
                public void run() {


                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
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
     * Repeats text length times; a count of zero or less gives an empty string.
     */
    public String pad(String text, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= length; i++) {
            sb.append(text);
        }
        return sb.toString();

    }
}
