/*
 * Prints an incoming stock transfer to a Bluetooth printer at 32 columns. The printout has a
 * centered title, the store name, the document date, number and source store, one row per line,
 * then the total quantity. Each row carries the item code, unit and quantity, followed by the
 * wrapped description. printTransfer connects and writes everything inside a try. It then closes
 * the printer on a background thread after a five-second pause instead of closing it before
 * returning. repeatString supplies the padding for centering and alignment.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

public class TransferInNarrowPrinter {

    private final iReapApplication app;
    private BluetoothPrinter printer;
    private final BluetoothDevice device;
    private final TransferIn transfer;

    public TransferInNarrowPrinter(BluetoothDevice device, TransferIn transfer, iReapApplication app) {
        this.device = device;
        this.transfer = transfer;
        this.app = app;
        this.printer = new BluetoothPrinter();
    }

    public void printTransfer() {
        boolean can = printer.connect(device);
        if (can) {
            try {
                // reset printer
                printer.reset();

                String title = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
                // Centers by prefixing half the spare width; a 20-character title gets (32 - 20) /
                // 2 = 6 spaces, and a title longer than 32 gets none, because the count is
                // negative.
                String space = repeatString(" ", (32 - title.length()) / 2);
                printer.printText(space + title);
                printer.printText("");

                printer.printText(app.getStoreName());
                printer.write("================================".getBytes());

                String print = app.getResources().getString(R.string.text_printissue_date);
                String label = app.getResources().getString(R.string.transfer_in_print_store_source);
                // Pads the date label, and below the "No" label, to the length of the source-store
                // label so the colons line up. A longer label gets no padding because the count
                // goes negative.
                String blanks = repeatString(" ", label.length() - print.length());
                printer.printText(print + blanks + " : " + app.getDateFormat().format(transfer.getDocDate()));

                String no = "No";
                blanks = repeatString(" ", label.length() - no.length());
                printer.printText(no + blanks + " : " + transfer.getDocNum());

                printer.printText(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transfer.getSourceStore().getName());
                printer.write("================================".getBytes());

                for (TransferInLine line : transfer.getLines()) {
                    // The unit appears in parentheses only when it is non-empty; otherwise the
                    // quantity follows the padding directly.
                    String tnote = !line.getArticle().getUom().isEmpty()? " (" + line.getArticle().getUom() + ") " : "";
                    String right = tnote + app.getQuantityFormat().format(line.getQuantity());
                    // Item code and " (uom) qty" fill 32 columns. If together they are longer,
                    // there is no padding between them, and the row ends with a line break.
                    blanks = repeatString(" ", 32 - line.getArticle().getItemCode().length() - right.length());
                    String row = line.getArticle().getItemCode() + blanks + right;
                    // Padding fills the row to exactly 32 whenever both parts fit, so write only
                    // ever sends full-width rows.
                    if (row.length() > 32) {
                        printer.printText(row);
                    } else {
                        printer.write(row.getBytes());
                    }

                    String lidesc = line.getArticle().getDescription();
                    // Full 32-character segments go through write, and the shorter remainder
                    // through printText; a 70-character description prints 32, 32 and 6.
                    while (lidesc.length() > 0) {
                        if (lidesc.length() > 32) {
                            String lftstr = lidesc.substring(0, 32);
                            lidesc = lidesc.substring(32);
                            printer.write(lftstr.getBytes());
                            continue;
                        } else if (lidesc.length() == 32) {
                            printer.write(lidesc.getBytes());
                        } else {
                            printer.printText(lidesc);
                        }
                        lidesc = "";
                    }
                }

                printer.write("================================".getBytes());
                String left = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String right = app.getQuantityFormat().format(transfer.getTotalQuantity());
                // Right-aligns the total quantity so it ends at column 32.
                blanks = repeatString(" ", 32 - right.length() - left.length());
                printer.printText(left + blanks + right);

                printer.printText(" ");
                printer.printText(" ");

                printer.flush();
            } catch (Exception e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // The close runs on a new thread after sleeping 5000 ms, so printTransfer returns
            // straight after flushing. It also runs when the try above caught an exception.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch(Exception e) {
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
     * Returns str repeated count times; a count of zero or less returns an empty string.
     */
    public String repeatString(String str, int count) {
        StringBuilder buf = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            buf.append(str);
        }
        return buf.toString();
    }
}
