/*
 * Lays out a stock transfer-out slip in 32 columns and sends it through BluetoothPrinter. print()
 * connects, initializes the printer, writes the centered title, store name, date, number and
 * destination rows, one block per transfer line and the total quantity, then trailing blank rows,
 * and flushes. An exception ends the slip early and is only logged. Five seconds after either
 * outcome a background thread disconnects and clears the printer, so print() returns first and the
 * instance then has no printer left.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

public class TransferOutReceiptPrinter {
    private final BluetoothDevice device;
    private final TransferOut transferOut;
    private final iReapApplication app;
    /**
     * Created in the constructor and kept until the delayed disconnect thread closes and clears
     * it.
     */
    private BluetoothPrinter printer;

    public TransferOutReceiptPrinter(final BluetoothDevice device, final TransferOut transferOut, final iReapApplication app) {
        this.device = device;
        this.transferOut = transferOut;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    public void print() {
        // A failed connect logs and returns without starting the disconnect thread.
        if (printer.connect(this.device)) {
            try {
                printer.init();
                String textID = "* * * " + this.app.getResources().getString(R.string.transfer_out_print_name) + " * * *";
                int spc = (32 - textID.length()) / 2;
                String spcText = repeat(" ", spc);
                printer.printLine(spcText + textID);
                printer.printLine("");

                printer.printLine(this.app.getStoreName());

                // The 32-character separator goes out with write and no newline; the code treats a
                // full 32-character row as ending the line.
                printer.write("================================".getBytes());

                String textDate = this.app.getResources().getString(R.string.text_printissue_date);
                String textDestination = this.app.getResources().getString(R.string.transfer_out_print_store_dest);
                // Date and "No" labels are padded to the destination label's length so the colons
                // align; a label longer than that gets no padding.
                spc = (textDestination.length() - textDate.length());
                spcText = repeat(" ", spc);
                printer.printLine(textDate + spcText + " : " + this.app.getDateFormat().format(this.transferOut.getDocDate()));

                textDate = "No";
                spc = (textDestination.length() - textDate.length());
                spcText = repeat(" ", spc);
                printer.printLine(textDate + spcText + " : " + this.transferOut.getDocNum());
                printer.printLine(this.app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + this.transferOut.getDestinationStore().getName());

                printer.write("================================".getBytes());

                for (TransferOutLine line : this.transferOut.getLines()) {
                    String postCode = "";

                    // Item rows put the code on the left and " (uom) qty", or just the quantity
                    // when the unit is empty, ending at column 32; a negative padding count adds
                    // no spaces.
                    if (!line.getArticle().getUom().isEmpty()) {
                        postCode = " (" + line.getArticle().getUom() + ") ";
                    }
                    postCode += this.app.getQuantityFormat().format(line.getQuantity());

                    spc = 32 - line.getArticle().getItemCode().length() - postCode.length();
                    spcText = repeat(" ", spc);
                    textID = line.getArticle().getItemCode() + spcText + postCode;
                    printer.printLine(textID);

                    String textDesc = line.getArticle().getDescription();
                    // Full 32-character chunks go out with write and the last piece with
                    // printLine, except one of exactly 32 which also uses write; e.g. 45
                    // characters print as 32 then 13.
                    while (textDesc.length() > 0) {
                        String desc = "";
                        if (textDesc.length() > 32) {
                            desc = textDesc.substring(0, 32);
                            textDesc = textDesc.substring(32);
                            printer.write(desc.getBytes());
                        } else {
                            if (textDesc.length() == 32) {
                                printer.write(textDesc.getBytes());
                            } else {
                                printer.printLine(textDesc);
                            }
                            textDesc = "";
                        }
                    }
                }

                printer.write("================================".getBytes());

                String textTotal = this.app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String amountText = this.app.getQuantityFormat().format(this.transferOut.getTotalQuantity());
                // Total quantity is right-aligned: label, padding and amount add up to 32
                // characters when they fit.
                spc = 32 - amountText.length() - textTotal.length();
                spcText = repeat(" ", spc);
                printer.printLine(textTotal + spcText + amountText);
                // Five full rows of spaces feed paper past the last line before flush.
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());

                printer.flush();

            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // give the printer time to finish before disconnecting
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000 * 5);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    printer.disconnect();
                    printer = null;
                }
            }).start();

        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Repeats s n times with a StringBuilder; zero or negative n yields an empty string.
     */
    public String repeat(String s, int n) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

}
