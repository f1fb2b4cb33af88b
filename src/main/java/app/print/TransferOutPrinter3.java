/*
 * Prints a transfer-out document to a given Bluetooth device as 48-column text. It starts with a
 * centered caption, then the store name, date, document number and destination store. Each line
 * gets a code and quantity row plus its wrapped description, and the document ends with the total
 * quantity and a cut command. print() connects first and only logs an error when that fails. After
 * printing, a background thread disconnects and clears the printer field five seconds later.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import bluetooth.BluetoothPrinter;

public class TransferOutPrinter3 {
    private TransferOut transferOut;
    private iReapApplication application;
    private final BluetoothDevice device;
    /**
     * Created in the constructor and set to null by the disconnect thread, so print() can be
     * called only once on each instance.
     */
    private BluetoothPrinter printer;

    public TransferOutPrinter3(BluetoothDevice device, TransferOut transferOut, iReapApplication application) {
        this.device = device;
        this.transferOut = transferOut;
        this.application = application;
        this.printer = new BluetoothPrinter();
    }

    public void print() {
        if (printer.connect(device)) {
            try {
                int paperSize = 48;
                String captionYellow = "* * * " + application.getResources().getString(R.string.transfer_out_print_name) + " * * *";

                // print caption
                int left = (paperSize - captionYellow.length()) / 2;
                printer.printLine(repeat(" ", left) + captionYellow);

                printer.printLine("");
                printer.printLine(application.getStoreName());
                printer.printBytes("================================================".getBytes());
                String caption = application.getResources().getString(R.string.text_printissue_date);
                String destCaption = application.getResources().getString(R.string.transfer_out_print_store_dest);
                // Pads the date label and "No" to the width of the destination label so the colons
                // line up. If a label is longer, no padding is added.
                String labelPadding = repeat(" ", (destCaption.length() - caption.length()));
                printer.printLine(caption + labelPadding + " : " + application.getDateFormat().format(transferOut.getDocDate()));
                labelPadding = repeat(" ", (destCaption.length() - "No".length()));
                printer.printLine("No" + labelPadding + " : " + transferOut.getDocNum());
                caption = application.getResources().getString(R.string.transfer_out_print_store_dest);
                printer.printLine(caption + " : " + transferOut.getDestinationStore().getName());
                printer.printBytes("================================================".getBytes());

                for (TransferOutLine line : transferOut.getLines()) {
                    String tmp = "";
                    // An empty unit is left out, so only the quantity is printed at the right.
                    if (!line.getArticle().getUom().isEmpty()) {
                        tmp = " (" + line.getArticle().getUom() + ") ";
                    }
                    tmp = tmp + application.getQuantityFormat().format(line.getQuantity());
                    // Pushes the quantity to column 48. Example: code A100 (4 characters) and "
                    // (pcs) 12" (9 characters) get 35 spaces between them.
                    String spaceBetween = repeat(" ", paperSize - line.getArticle().getItemCode().length() - tmp.length());
                    printer.printLine(line.getArticle().getItemCode() + spaceBetween + tmp);

                    String desc = line.getArticle().getDescription();
                    while (desc.length() > 0) {
                        // Chunks of exactly 48 characters are sent with printBytes and a shorter
                        // last piece with printLine. This is the same split used by the
                        // 48-character separator rows.
                        if (desc.length() > paperSize) {
                            String chunk = desc.substring(0, paperSize);
                            desc = desc.substring(paperSize);
                            printer.printBytes(chunk.getBytes());
                        } else {
                            if (desc.length() == paperSize)
                                printer.printBytes(desc.getBytes());
                            else
                                printer.printLine(desc);
                            desc = "";
                        }
                    }
                }

                printer.printBytes("================================================".getBytes());

                String totalCaption = application.getResources().getString(R.string.text_receipt_totalquantity)
                        + ": ";
                String totalValue = application.getQuantityFormat().format(transferOut.getTotalQuantity());
                // Right-aligns the total so the value ends at column 48.
                String tmp = repeat(" ", paperSize - totalValue.length()
                        - totalCaption.length());
                printer.printLine(totalCaption + tmp + totalValue);

                // A row of 48 spaces is sent before the cut command.
                printer.printBytes(repeat(" ", 48).getBytes());
                try {
                    // paper cut command
                    byte[] cutP = new byte[] { 0x1d, 0x56, 0x42, 0x00 };
                    // The cut has its own try block, so a failure there is only stack-traced and
                    // the rest of print() goes on.
                    printer.sendCommand(cutP);
                } catch (Exception ex) { ex.printStackTrace(); }
                // end printing

            } catch (Exception ex) {
                Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
            }
            // Runs after the print block even when it threw, disconnecting off the calling thread
            // after a five-second wait.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.disconnect();
                    printer = null;
                }
            }).start();

        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }

    }

    /**
     * Returns s repeated the given number of times. A count of zero or less gives an empty string,
     * which keeps overlong rows from failing.
     */
    public String repeat(String s, int times) {
        StringBuilder res = new StringBuilder();
        for (int i=1; i <= times; i++) {
            res.append(s);
        }
        return res.toString();
    }
}
