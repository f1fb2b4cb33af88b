/*
 * Prints a transfer-in slip through a Bluetooth printer at 32 columns, first sending the
 * IMAGE_PRINT_NORMAL command when getPrintLogo() is set. It lists the store name, then the date,
 * number and source store with their colons aligned. A block follows for each transfer line: the
 * item code, an optional unit in parentheses and a right-aligned quantity, then the description
 * wrapped at 32. The total quantity comes last. A background thread closes the connection 5
 * seconds after the flush, so print() returns before the close.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

public class TransferInPrinter6 {

    private BluetoothDevice device;
    private TransferIn transferIn;
    private iReapApplication app;
    private BluetoothPrinter printer;

    public TransferInPrinter6(BluetoothDevice device, TransferIn transferIn, iReapApplication app) {
        this.device = device;
        this.transferIn = transferIn;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    public void print() {

        if (printer.connect(device)) {

            try {
                printer.initialize();

                printer.printLine("");
                // When getPrintLogo() is set, center alignment is turned on and
                // IMAGE_PRINT_NORMAL is sent. Alignment is then reset to left so the text that
                // follows starts at the left margin.
                if (app.getPrintLogo()) {
                    byte[] ESC_ALIGN_CENTER = new byte[]{0x1B, 0x61, 1};
                    printer.write(ESC_ALIGN_CENTER);

                    byte[] IMAGE_PRINT_NORMAL = new byte[]{0x1c, 0x70, 0x00, 0x30};
                    printer.write(IMAGE_PRINT_NORMAL);

                    byte[] ESC_ALIGN_LEFT = new byte[]{0x1B, 0x61, 0};
                    printer.write(ESC_ALIGN_LEFT);
                }

                String name = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
                // Centres the title in 32 columns: a 20-character title gets 6 leading spaces, and
                // one wider than 32 gets none.
                int foo = (32 - name.length()) / 2;
                name = repeat(" ", foo);
                printer.printLine(name + "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *");
                printer.printLine("");
                printer.printLine(app.getStoreName());
                printer.printLine("================================");
                // Pads the date label to the length of the source-store label so both colons line
                // up; a 12-character source label and a 4-character date label give 8 spaces. A
                // longer date label gets no padding.
                String s = repeat(" ", app.getResources().getString(R.string.transfer_in_print_store_source).length() - app.getResources().getString(R.string.text_printissue_date).length());
                printer.printLine(app.getResources().getString(R.string.text_printissue_date) + s + " : " + app.getDateFormat().format(this.transferIn.getDocDate()));
                int x = app.getResources().getString(R.string.transfer_in_print_store_source).length();
                // Pads "No" to the same source-label length: 12 - 2 = 10 spaces.
                s = repeat(" ", x - 2);
                printer.printLine("No" + s + " : " + this.transferIn.getDocNum());
                printer.printLine(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + this.transferIn.getSourceStore().getName());
                printer.printLine("================================");

                for (TransferInLine entry : this.transferIn.getLines()) {

                    TransferInLine line = entry;
                    s = "";
                    // The unit is shown in parentheses only when it is non-empty.
                    if (!line.getArticle().getUom().isEmpty())
                        s = " (" + line.getArticle().getUom() + ") ";
                    s = s + app.getQuantityFormat().format(line.getQuantity());
                    // Right-aligns unit and quantity: code "B7" with " (kg) 1.5" (9 characters)
                    // leaves 32 - 2 - 9 = 21 spaces.
                    s = repeat(" ", 32 - line.getArticle().getItemCode().length() - s.length()) + s;
                    printer.printLine(line.getArticle().getItemCode() + s);
                    String desc = line.getArticle().getDescription();
                    // Every description piece goes through printLine, including a final piece of
                    // exactly 32 characters.
                    while (desc.length() > 0) {
                        if (desc.length() > 32) {
                            String chunk = desc.substring(0, 32);
                            desc = desc.substring(32);
                            printer.printLine(chunk);
                        } else {
                            printer.printLine(desc);
                            desc = "";
                        }
                    }

                }

                printer.printLine("================================");

                s = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                // Gap that ends the total quantity at column 32 after the label.
                foo = 32 - app.getQuantityFormat().format(transferIn.getTotalQuantity()).length() - s.length();
                s = s + repeat(" ", foo) + app.getQuantityFormat().format(transferIn.getTotalQuantity());
                printer.printLine(s);
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");
                // An exception before flush skips it, but the delayed close below still runs.
                printer.flush();

            } catch (Exception ex) {
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // give the printer time to finish before closing the connection
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // An interrupted sleep is ignored, and the close follows at once.
                        Thread.sleep(5000);
                    } catch (Exception ex) {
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
     * Returns s repeated count times; a zero or negative count gives an empty string.
     */
    public String repeat(String s, int count) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 1; i <= count; i++)
            stringBuffer.append(s);
        return stringBuffer.toString();
    }
}
