/*
 * Prints the same incoming-transfer layout as the narrow printer at 48 columns. The separators are
 * wider, the title is centered in 48, rows are padded to 48 and descriptions wrap at 48. Every
 * text line goes through printText, and a logo block is sent before the title when the print-logo
 * setting is on. printTransfer connects at its start and ends by flushing. A background thread
 * then closes the printer five seconds later, even when an exception was caught and logged.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

public class TransferInWidePrinter2 {

    private iReapApplication app;
    private BluetoothPrinter printer;
    private BluetoothDevice device;
    private TransferIn transfer;

    public TransferInWidePrinter2(BluetoothDevice device, TransferIn transfer, iReapApplication app) {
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

                // print an empty line
                printer.printText("");

                // The image block is sent only when the print-logo flag is on.
                if (app.getPrintLogo()) {
                    // center, print the stored image, then align left again
                    byte[] cc = new byte[]{0x1B,0x61,0x01};
                    printer.write(cc);

                    byte[] logo = new byte[]{0x1C, 0x70, 0x00, 0x30};
                    printer.write(logo);

                    byte[] bb = new byte[]{0x1B,0x61,0x00};
                    printer.write(bb);
                }

                String title = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
                // Centers within 48 columns; a 20-character title gets (48 - 20) / 2 = 14 spaces,
                // and a title longer than 48 gets none.
                String space = repeatString(" ", (48 - title.length()) / 2);
                printer.printText(space + title);
                printer.printText("");

                printer.printText(app.getStoreName());
                printer.printText("================================================");

                String print = app.getResources().getString(R.string.text_printissue_date);
                String label = app.getResources().getString(R.string.transfer_in_print_store_source);
                // Pads the date label, and below the "No" label, to the length of the source-store
                // label so the colons line up; a longer label gets no padding.
                String blanks = repeatString(" ", label.length() - print.length());
                printer.printText(print + blanks + " : " + app.getDateFormat().format(transfer.getDocDate()));

                String no = "No";
                blanks = repeatString(" ", label.length() - no.length());
                printer.printText(no + blanks + " : " + transfer.getDocNum());

                printer.printText(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transfer.getSourceStore().getName());
                printer.printText("================================================");

                for (TransferInLine line : transfer.getLines()) {
                    String tnote = !line.getArticle().getUom().isEmpty()? " (" + line.getArticle().getUom() + ") " : "";
                    String right = tnote + app.getQuantityFormat().format(line.getQuantity());
                    // Pads so the quantity ends at column 48. Item code "A-100" (5 chars) and
                    // right " (pcs) 3" (8 chars) get 35 spaces. When the two together exceed 48,
                    // the padding is empty and the row runs on.
                    blanks = repeatString(" ", 48 - line.getArticle().getItemCode().length() - right.length());
                    printer.printText(line.getArticle().getItemCode() + blanks + right);

                    String lidesc = line.getArticle().getDescription();
                    // Wraps at 48 characters, each segment on its own printText line; a
                    // 100-character description prints 48, 48 and 4.
                    while (lidesc.length() > 0) {
                        if (lidesc.length() > 48) {
                            String lftstr = lidesc.substring(0, 48);
                            lidesc = lidesc.substring(48);
                            printer.printText(lftstr);
                        } else {
                            printer.printText(lidesc);
                            lidesc = "";
                        }
                    }
                }

                printer.printText("================================================");
                String left = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String right = app.getQuantityFormat().format(transfer.getTotalQuantity());
                // Right-aligns the total quantity so it ends at column 48.
                blanks = repeatString(" ", 48 - right.length() - left.length());
                printer.printText(left + blanks + right);

                // Four blank lines follow the total before flushing.
                printer.printText("");
                printer.printText("");

                printer.printText("");
                printer.printText("");
                printer.flush();
            } catch (Exception e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // The close runs on a new thread after a 5000 ms sleep. An interruption of the sleep
            // is ignored, and close still runs.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch(Exception e) {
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
        StringBuffer buf = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            buf.append(str);
        }
        return buf.toString();
    }
}
