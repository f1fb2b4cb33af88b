/*
 * Prints a stock transfer-out slip on a Bluetooth printer through PrinterInstance, laid out in 32
 * columns. The constructor already opens the connection and records whether it succeeded; print()
 * then sends the centered title, store name, date, document number, destination store, one block
 * per transfer line and the total quantity, each row followed by an explicit newline, and closes
 * the printer. The object is meant to be constructed and then printed once.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.printer.PrinterInstance;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import java.text.DecimalFormat;
import java.util.Date;

public class TransferOutPrinter2 {

    private TransferOut transferOut;

    private iReapApplication app;
    private BluetoothDevice device;

    private boolean copy = false;
    /**
     * Set by connect() and cleared at the end of print(), so only the first print() call can send
     * anything.
     */
    public PrinterInstance printer;
    private boolean connected;
    private DecimalFormat decimalFormat = new DecimalFormat("##.##");

    public TransferOutPrinter2(final BluetoothDevice device, final TransferOut transferOut, final iReapApplication app) {
        this.device = device;
        this.transferOut = transferOut;
        this.app = app;
        connect(device);
    }

    public void connect(BluetoothDevice device) {
        // getInstance receives the device and null; the result of openConnection decides whether
        // print() sends anything.
        this.printer = PrinterInstance.getInstance(device, null);
        new StringBuilder().append("Mulai Connect").append(new Date().toString());
        connected = printer.openConnection();
        new StringBuilder().append("Sudah Connect").append(new Date().toString());
        printer.flush();
    }

    public void print() {
        // Without a connection print() logs and returns, and the printer is neither written nor
        // closed.
        if (!connected) {
            Log.e(getClass().getName(), "cannot connect to printer");
            return;
        }
        try {
            this.app.getPrintCustomerAddress();
            String textID = "* * * " + this.app.getResources().getString(R.string.transfer_out_print_name) + " * * *";
            // Centers the title in 32 columns; a title of 18 characters gets (32 - 18) / 2 = 7
            // spaces, and one longer than 32 gets none.
            int spc = (32 - textID.length()) / 2;
            String spcText = repeat(" ", spc);
            printer.printText(spcText + textID);
            printer.printText("\n");
            printer.printText("\n");
            printer.printText(this.app.getStoreName());
            printer.printText("\n");

            printer.printText("================================");
            printer.printText("\n");

            String textDate = this.app.getResources().getString(R.string.text_printissue_date);
            String textDestination = this.app.getResources().getString(R.string.transfer_out_print_store_dest);
            // Pads the date label to the length of the destination label so the colons line up;
            // e.g. labels of 4 and 11 characters give 7 spaces. A longer date label gets no
            // padding.
            spc = (textDestination.length() - textDate.length());
            spcText = repeat(" ", spc);
            printer.printText(textDate + spcText + " : " + this.app.getDateFormat().format(this.transferOut.getDocDate()));
            printer.printText("\n");

            // The document number row uses the literal label "No", padded the same way.
            textDate = "No";
            spc = (textDestination.length() - textDate.length());
            spcText = repeat(" ", spc);
            printer.printText(textDate + spcText + " : " + this.transferOut.getDocNum());
            printer.printText("\n");
            printer.printText(this.app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + this.transferOut.getDestinationStore().getName());
            printer.printText("\n");

            printer.printText("================================");
            printer.printText("\n");

            for (TransferOutLine line : this.transferOut.getLines()) {
                String postCode = "";

                // With a unit of measure the right part reads " (uom) qty", otherwise just the
                // quantity; the item code is padded so that part ends at column 32, e.g. code "A1"
                // with " (pcs) 3" gets 32 - 2 - 8 = 22 spaces.
                if (!line.getArticle().getUom().isEmpty()) {
                    postCode = " (" + line.getArticle().getUom() + ") ";
                }
                postCode += this.app.getQuantityFormat().format(line.getQuantity());

                spc = 32 - line.getArticle().getItemCode().length() - postCode.length();
                spcText = repeat(" ", spc);
                textID = line.getArticle().getItemCode() + spcText + postCode;
                printer.printText(textID);
                printer.printText("\n");

                String textDesc = line.getArticle().getDescription();
                // The description goes out in 32-character pieces, each followed by a newline, so
                // 40 characters print as 32 then 8; an empty description prints nothing.
                while (textDesc.length() > 0) {
                    String desc = "";
                    if (textDesc.length() > 32) {
                        desc = textDesc.substring(0, 32);
                        textDesc = textDesc.substring(32);
                    } else {
                        desc = textDesc;
                        textDesc = "";
                    }

                    printer.printText(desc);
                    printer.printText("\n");
                }
            }

            printer.printText("================================");
            printer.printText("\n");

            String textTotal = this.app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            String amountText = this.app.getQuantityFormat().format(this.transferOut.getTotalQuantity());
            // Total quantity is right-aligned to column 32 like the item rows.
            spc = 32 - amountText.length() - textTotal.length();
            spcText = repeat(" ", spc);
            printer.printText(textTotal + spcText + amountText);
            printer.printText("\n");
            // The run of newlines feeds paper after the last row.
            printer.printText("\n");
            printer.printText("\n");
            printer.printText("\n");
            printer.printText("\n");
            printer.printText("\n");

        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
        }

        // Closing sits outside the try, so it also runs after a printing exception; the field is
        // then cleared.
        printer.close();
        printer = null;
    }

    /**
     * Returns s repeated n times, or an empty string for n of zero or less.
     */
    public String repeat(String s, int n) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

}
