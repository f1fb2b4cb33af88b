/*
 * Prints a transfer-out document on a Bluetooth receipt printer with 32 characters per line.
 * print() connects to the device and resets the printer. It then writes a centred title, the store
 * name, header rows for date, document number and destination store, each line's item code and
 * quantity with its description, and a right-aligned total. Every aligned row is padded with
 * repeat(). A background thread waits five seconds after the job, disconnects, and sets the
 * printer field to null.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

public class TransferOutBluetoothPrinter  {
    private final BluetoothDevice device;
    private final TransferOut transferOut;
    private final iReapApplication app;
    /**
     * Not final because the disconnect thread clears it after the job.
     */
    private BluetoothPrinter printer;

    public TransferOutBluetoothPrinter(BluetoothDevice device, TransferOut transferOut, iReapApplication app) {
        this.device = device;
        this.transferOut = transferOut;
        this.app = app;

        printer = new BluetoothPrinter();
    }


    public void print() {
        // A failed connect is only logged; nothing is printed and no disconnect thread starts.
        if (printer.connect(device)) {
            try {
                printer.initialize();
                String title = "* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *";
                // Centres within 32 columns: a 12-character name gives a 24-character title,
                // indent 8, so 4 leading spaces. Titles of 32 characters or more are printed
                // unpadded.
                int indent = 32 - title.length();
                if (indent > 0) {
                    title = repeat(" ", indent / 2) + title;
                }
                printer.printLine(title);
                printer.printLine("");
                printer.printLine(app.getStoreName());
                printer.write("================================".getBytes());
                String storeCodeLabel = app.getResources().getString(R.string.transfer_out_print_store_dest);
                String directionLabels = app.getResources().getString(R.string.text_printissue_date);
                // Pads the date label to the destination label's length so the colons of the
                // header rows align; if the date label is longer, the negative count adds nothing.
                directionLabels += repeat(" ", storeCodeLabel.length() - directionLabels.length());
                printer.printLine(directionLabels + " : " + app.getDateFormat().format(transferOut.getDocDate()));

                directionLabels = "No";
                directionLabels += repeat(" ", storeCodeLabel.length() - directionLabels.length());
                printer.printLine(directionLabels + " : " + transferOut.getDocNum());
                printer.printLine(storeCodeLabel + " : " + transferOut.getDestinationStore().getName());
                printer.write("================================".getBytes());

                for (TransferOutLine tim : transferOut.getLines()) {
                    String codeQty = tim.getArticle().getItemCode();
                    String qty = tim.getArticle().getUom();
                    if (!qty.isEmpty()) {
                        // Puts spaces around the unit so it stands apart from both the code and
                        // the quantity.
                        qty = " (" + qty + ") ";
                    } else {
                        qty = "";
                    }
                    qty += app.getQuantityFormat().format(tim.getQuantity());
                    // Puts the quantity flush with column 32: code "B20" (3 characters) with "
                    // (kg) 1.5" (9 characters) gets 32 - 3 - 9 = 20 spaces. An over-long pair gets
                    // no spaces and exceeds the width.
                    codeQty += repeat(" ", (32 - codeQty.length()) - qty.length());
                    codeQty += qty;

                    printer.printLine(codeQty);
                    // full-width chunks are written raw, the printer wraps them itself
                    String remarks = tim.getArticle().getDescription();
                    String rest = "";
                    // Cuts the description into 32-character pieces: 40 characters are written as
                    // 32 raw bytes, then 8 through printLine(). A remainder of exactly 32 is
                    // written raw, and an empty description produces no output.
                    while (remarks.length() > 0) {
                        if (remarks.length() > 32) {
                            rest = remarks.substring(32);
                            remarks = remarks.substring(0, 32);
                            printer.write(remarks.getBytes());
                            remarks = rest;
                        } else if (remarks.length() == 32) {
                            printer.write(remarks.getBytes());
                            remarks = "";
                        } else {
                            printer.printLine(remarks);
                            remarks = "";
                        }
                    }
                }
                printer.write("================================".getBytes());
                String qtyLabel = this.app.getResources().getString(R.string.text_receipt_totalquantity);
                qtyLabel += ": ";
                String strQty = app.getQuantityFormat().format(transferOut.getTotalQuantity());
                qtyLabel += repeat(" ", (32 - qtyLabel.length()) - strQty.length());
                qtyLabel += strQty;
                printer.printLine(qtyLabel);
                // Five 32-space rows feed blank paper below the total, then flush() sends what is
                // buffered.
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());
                printer.flush();
            } catch (Exception e) {
                // Any exception stops the slip where it occurred and is only logged; disconnecting
                // still happens below.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Keeps the connection open five more seconds on a separate thread, so print() itself
            // does not wait.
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
     * Appends str the given number of times; a count of zero or less gives an empty string, so
     * negative padding counts are harmless.
     */
    public String repeat(String str, int times) {
        StringBuilder result = new StringBuilder();
        for (int i = 1; i <= times; i++) {
            result.append(str);
        }
        return result.toString();
    }

}
