/*
 * Prints a transfer-in document on a Bluetooth receipt printer with 48 characters per line.
 * print() connects to the device and writes a centred title, the store name, header rows for date,
 * number and source store, and each line's code and quantity with its description split at 48
 * columns. It then writes a right-aligned total and finishes with a paper-cut command. A
 * background thread disconnects five seconds after the job and clears the printer field.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

public class TransferInBluetoothWidePrinter  {
    private final BluetoothDevice device;
    private final TransferIn transferIn;
    private final iReapApplication app;
    /**
     * Set to null by the disconnect thread after the job.
     */
    private BluetoothPrinter printer;

    public TransferInBluetoothWidePrinter(BluetoothDevice device, TransferIn transferIn, iReapApplication app) {
        this.device = device;
        this.transferIn = transferIn;
        this.app = app;

        printer = new BluetoothPrinter();
    }

    public void print() {
        // If the connection fails, only an error is logged and the document is not printed.
        if (printer.connect(device)) {
            try {

                String title = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
                // Centres the title in 48 columns: a 10-character name makes a 22-character title
                // and an indent of 26, so 13 spaces are put in front.
                int indent = 48 - title.length();
                if (indent > 0) {
                    title = repeat(" ", indent / 2) + title;
                }
                printer.printLine(title);
                printer.printLine("");
                printer.printLine(app.getStoreName());
                printer.write("================================================".getBytes());
                String storeCodeLabel = app.getResources().getString(R.string.transfer_in_print_store_source);
                String directionLabels = app.getResources().getString(R.string.text_printissue_date);
                // Pads the date label to the length of the source-store label so the header colons
                // align; a longer date label gets no padding because repeat() returns "" for a
                // negative count.
                directionLabels += repeat(" ", storeCodeLabel.length() - directionLabels.length());
                printer.printLine(directionLabels + " : " + app.getDateFormat().format(transferIn.getDocDate()));

                directionLabels = "No";
                directionLabels += repeat(" ", storeCodeLabel.length() - directionLabels.length());
                printer.printLine(directionLabels + " : " + transferIn.getDocNum());
                printer.printLine(storeCodeLabel + " : " + transferIn.getSourceStore().getName());
                printer.write("================================================".getBytes());

                for (TransferInLine tim : transferIn.getLines()) {
                    String codeQty = tim.getArticle().getItemCode();
                    String qty = tim.getArticle().getUom();
                    if (!qty.isEmpty()) {
                        qty = " (" + qty + ") ";
                    } else {
                        qty = "";
                    }
                    qty += app.getQuantityFormat().format(tim.getQuantity());
                    // Right-aligns the quantity at column 48: code "A1" followed by " (pcs) 3" (8
                    // characters) gets 48 - 2 - 8 = 38 spaces between them.
                    codeQty += repeat(" ", (48 - codeQty.length()) - qty.length());
                    codeQty += qty;

                    printer.printLine(codeQty);
                    // full-width chunks are written raw, the printer wraps them itself
                    String remarks = tim.getArticle().getDescription();
                    String rest = "";
                    // A 100-character description goes out as 48 raw, 48 raw, then 4 through
                    // printLine(). A remainder of exactly 48 characters is written raw with no
                    // line end added.
                    while (remarks.length() > 0) {
                        if (remarks.length() > 48) {
                            rest = remarks.substring(48);
                            remarks = remarks.substring(0, 48);
                            printer.write(remarks.getBytes());
                            remarks = rest;
                        } else if (remarks.length() == 48) {
                            printer.write(remarks.getBytes());
                            remarks = "";
                        } else {
                            printer.printLine(remarks);
                            remarks = "";
                        }
                    }
                }
                printer.write("================================================".getBytes());
                String qtyLabel = this.app.getResources().getString(R.string.text_receipt_totalquantity);
                qtyLabel += ": ";
                String strQty = app.getQuantityFormat().format(transferIn.getTotalQuantity());
                qtyLabel += repeat(" ", 48 - qtyLabel.length() - strQty.length());
                qtyLabel += strQty;
                printer.printLine(qtyLabel);
                // One row of 48 spaces separates the total from the cut command.
                printer.write(repeat(" ", 48).getBytes());
                // A failing cut command is reported with a stack trace here and never reaches the
                // outer handler's log.
                try {
                    // GS V 66 0: feed and cut the paper
                    byte[] cutCommand = {29, 86, 66, 0};
                    printer.sendCommand(cutCommand);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Failures before the cut end the slip early and are only logged; the disconnect
                // thread still follows.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // print() returns immediately, and this thread closes the connection after five
            // seconds.
            new Thread(new Runnable() {
                @Override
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
     * Appends str the given number of times; a count of zero or less returns "".
     */
    public String repeat(String str, int times) {
        StringBuilder result = new StringBuilder();
        for (int i = 1; i <= times; i++) {
            result.append(str);
        }
        return result.toString();
    }

}
