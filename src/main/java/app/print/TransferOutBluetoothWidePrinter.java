/*
 * Prints a transfer-out document on a Bluetooth receipt printer with 48 characters per line.
 * print() connects, resets the printer, and sends every row through printLine(), separators
 * included. It writes a centred title, the store name, header rows for date, number and
 * destination store, each line's code and quantity with its description cut at 48 characters, and
 * a right-aligned total. Two blank lines and a flush end the job, and a background thread
 * disconnects five seconds later and clears the printer field.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

public class TransferOutBluetoothWidePrinter  {
    private final BluetoothDevice device;
    private final TransferOut transferOut;
    private final iReapApplication app;
    /**
     * Cleared by the disconnect thread after printing.
     */
    private BluetoothPrinter printer;

    public TransferOutBluetoothWidePrinter(BluetoothDevice device, TransferOut transferOut, iReapApplication app) {
        this.device = device;
        this.transferOut = transferOut;
        this.app = app;

        printer = new BluetoothPrinter();
    }

    public void print() {
        // If connect() fails, only an error is logged.
        if (printer.connect(device)) {
            try {
                printer.initialize();
                String title = "* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *";
                // Centres in 48 columns: a 12-character name gives a 24-character title and an
                // indent of 24, so 12 spaces go before it.
                int indent = 48 - title.length();
                if (indent > 0) {
                    title = repeat(" ", indent / 2) + title;
                }
                printer.printLine(title);
                printer.printLine("");
                printer.printLine(app.getStoreName());
                printer.printLine("================================================");
                String storeCodeLabel = app.getResources().getString(R.string.transfer_out_print_store_dest);
                String directionLabels = app.getResources().getString(R.string.text_printissue_date);
                // Pads the date label to the destination label's width so the colons line up; a
                // longer date label gets no padding.
                directionLabels += repeat(" ", storeCodeLabel.length() - directionLabels.length());
                printer.printLine(directionLabels + " : " + app.getDateFormat().format(transferOut.getDocDate()));

                directionLabels = "No";
                directionLabels += repeat(" ", storeCodeLabel.length() - directionLabels.length());
                printer.printLine(directionLabels + " : " + transferOut.getDocNum());
                printer.printLine(storeCodeLabel + " : " + transferOut.getDestinationStore().getName());
                printer.printLine("================================================");

                for (TransferOutLine tim : transferOut.getLines()) {
                    String codeQty = tim.getArticle().getItemCode();
                    String qty = tim.getArticle().getUom();
                    if (!qty.isEmpty()) {
                        qty = " (" + qty + ") ";
                    } else {
                        qty = "";
                    }
                    qty += app.getQuantityFormat().format(tim.getQuantity());
                    // Aligns the quantity to column 48: code "B20" with " (kg) 1.5" gets 48 - 3 -
                    // 9 = 36 spaces.
                    codeQty += repeat(" ", (48 - codeQty.length()) - qty.length());
                    codeQty += qty;

                    printer.printLine(codeQty);
                    String remarks = tim.getArticle().getDescription();
                    String rest = "";
                    while (remarks.length() > 0) {
                        // Every piece goes through printLine(), full 48-character ones included,
                        // so a 100-character description prints as lines of 48, 48 and 4. An empty
                        // description prints nothing.
                        if (remarks.length() > 48) {
                            rest = remarks.substring(48);
                            remarks = remarks.substring(0, 48);
                            printer.printLine(remarks);
                            remarks = rest;
                        } else  {
                            printer.printLine(remarks);
                            remarks = "";
                        }
                    }
                }
                printer.printLine("================================================");
                String qtyLabel = this.app.getResources().getString(R.string.text_receipt_totalquantity);
                qtyLabel += ": ";
                String strQty = app.getQuantityFormat().format(transferOut.getTotalQuantity());
                qtyLabel += repeat(" ", (48 - qtyLabel.length()) - strQty.length());
                qtyLabel += strQty;
                printer.printLine(qtyLabel);
                // Two lines holding one space each feed blank paper below the total.
                printer.printLine(" ");
                printer.printLine(" ");
                printer.flush();
            } catch (Exception e) {
                // An exception ends the slip early and is only logged; the disconnect below still
                // runs.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // print() returns straight away, and this thread closes the connection after five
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
     * Appends str the given number of times; zero or a negative count returns "".
     */
    public String repeat(String str, int times) {
        StringBuilder result = new StringBuilder();
        for (int i = 1; i <= times; i++) {
            result.append(str);
        }
        return result.toString();
    }

}
