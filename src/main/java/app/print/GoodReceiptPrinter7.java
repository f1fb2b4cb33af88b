/*
 * Prints a goods-receipt slip on a Bluetooth printer, using 32-character lines. The constructor
 * opens the connection at once through connect and keeps its result in connected. printGoodReceipt
 * checks that flag, then writes the title, store name, date, document number, an optional supplier
 * block, one block per receipt line and the total quantity. After that it closes the printer and
 * clears the field, so connect must run again before another print. repeatString builds the
 * padding used for centering and right-aligning.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.printer.PrinterInstance;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

import java.text.DecimalFormat;
import java.util.Date;

public class GoodReceiptPrinter7 {
    /**
     * Assigned by connect and set to null at the end of printGoodReceipt.
     */
    public PrinterInstance printer;
    private BluetoothDevice device;

    private iReapApplication app;

    private DecimalFormat decimalFormat = new DecimalFormat ("##.##");
    private GoodReceipt goodReceipt;


    private boolean busy = false;
    /**
     * Holds the result of openConnection; when false, printGoodReceipt only logs and prints
     * nothing.
     */
    private boolean connected;

    /**
     * Connecting happens here, so a printer that can't be reached shows up only later, as
     * connected being false.
     */
    public GoodReceiptPrinter7(BluetoothDevice device, GoodReceipt goodReceipt, iReapApplication app) {
        this.device = device;
        this.goodReceipt = goodReceipt;
        this.app = app;
        connect(device);
    }

    public void connect(BluetoothDevice device )
    {
        printer = PrinterInstance.getInstance(device , null);
        new StringBuilder().append("Mulai Connect").append(new Date().toString());
        // This boolean result is what printGoodReceipt checks before sending anything.
        connected = printer.openConnection();
        new StringBuilder().append("Sudah Connect").append(new Date().toString());
        printer.flush();
    }

    public void printGoodReceipt() {
        if (!connected) {
            Log.e(this.getClass().getName(), "cannot connect to printer");
            return;
        }
        try {
            app.getPrintCustomerAddress();

            String text = this.app.getResources().getString(R.string.text_printgoodreceipt_name);
            int maxWidth = 32;
            // Centers the title on 32 columns. A 12-character title becomes 24 characters with the
            // stars, so (32 - 24) / 2 = 4 spaces go in front. A title wider than 32 gives a
            // negative count, and repeatString then adds no spaces.
            text = "* * * " + text;
            text += " * * *";
            text = repeatString(" ", (maxWidth - text.length())/2) + text;
            printer.printText(text);
            printer.printText("\n");
            printer.printText("\n");

            printer.printText(this.app.getStoreName());
            printer.printText("\n");

            //Separator
            printer.printText("================================");
            //Separator
            printer.printText("\n");
            printer.printText(this.app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(this.goodReceipt.getDocDate()));
            // Pads "No" with the date label's length minus two spaces so both colons line up. For
            // a 4-letter label this gives two spaces, as in "No  : ".
            text = repeatString(" ", this.app.getResources().getString(R.string.text_printissue_date).length()-2);
            printer.printText("\n");
            printer.printText("No" + text + " : " + this.goodReceipt.getDocNum());
            printer.printText("\n");
            if (this.goodReceipt.getPartner() != null) {
                printer.printText(this.app.getResources().getString(R.string.text_receipt_supplier) + ": " + this.goodReceipt.getPartner().getName());
                printer.printText("\n");
                // The supplier's address parts print only when getPrintCustomerAddress() is set.
                // Each part is skipped when null or empty.
                if (this.app.getPrintCustomerAddress()) {

                    if (this.goodReceipt.getPartner().getAddress() != null && !this.goodReceipt.getPartner().getAddress().isEmpty()) {
                        printer.printText(this.goodReceipt.getPartner().getAddress());
                        printer.printText("\n");
                    }
                    if (this.goodReceipt.getPartner().getCity() != null && !this.goodReceipt.getPartner().getCity().isEmpty()) {
                        printer.printText(this.goodReceipt.getPartner().getCity());
                        printer.printText("\n");
                    }
                    if (this.goodReceipt.getPartner().getState() != null && !this.goodReceipt.getPartner().getState().isEmpty()) {
                        printer.printText(this.goodReceipt.getPartner().getState());
                        printer.printText("\n");
                    }
                    if (this.goodReceipt.getPartner().getCountry() != null && !this.goodReceipt.getPartner().getCountry().isEmpty()) {
                        printer.printText(this.goodReceipt.getPartner().getCountry());
                        printer.printText("\n");
                    }
                    if (this.goodReceipt.getPartner().getPostal() != null && !this.goodReceipt.getPartner().getPostal().isEmpty()) {
                        printer.printText(this.goodReceipt.getPartner().getPostal());
                        printer.printText("\n");
                    }
                }

            }



            //Separator
            printer.printText("================================");
            //Separator
            printer.printText("\n");

            // Each receipt line prints its item code and quantity on one row, then the wrapped
            // description, then any note.
            for (GoodReceipt.Line billLine : this.goodReceipt.getLines()) {

                // The unit, when non-empty, goes in parentheses with a space on each side, before
                // the formatted quantity.
                text = !billLine.getArticle().getUom().isEmpty() ? " (" + billLine.getArticle().getUom() + ") " : "";
                text += this.app.getQuantityFormat().format(billLine.getQuantity());
                // Right-aligns the quantity. Item code "A100" (4 characters) and " (PCS) 12" (9
                // characters) leave 19 spaces, filling exactly 32 columns. When the two are longer
                // than 32 together, no padding is added and the row runs past the width.
                int leftSpace = maxWidth - billLine.getArticle().getItemCode().length() - text.length() ;
                text = repeatString(" ", leftSpace) + text;

                printer.printText(billLine.getArticle().getItemCode() + text);

                printer.printText("\n");
                String desc = billLine.getArticle().getDescription();
                // Cuts the description into 32-character rows, so a 70-character text prints as
                // 32, 32 and 6. An empty description prints no row at all.
                while (desc.length() > 0) {
                    String subStr = "";
                    if (desc.length() > maxWidth){
                        subStr = desc.substring(0, maxWidth);
                        desc = desc.substring(maxWidth);
                    } else {
                        subStr = desc;
                        desc = "";
                    }

                    printer.printText(subStr);
                    printer.printText("\n");
                }

                if (billLine.getNote() != null && !billLine.getNote().isEmpty()) {
                    printer.printText("note : ");
                    printer.printText("\n");
                    String line = billLine.getNote();
                    // Each line of the note is wrapped on its own at 32 characters. Blank lines
                    // produced by the split print nothing, because the inner loop stops on an
                    // empty string.
                    String[] array = line.split("\n");

                    for (String noteLine : array) {
                        while (!noteLine.isEmpty())
                        {

                            String rest = "";


                            if (noteLine.length() > 32) {
                                rest = noteLine.substring(32);
                                noteLine = noteLine.substring(0, 32);
                            }

                            printer.printText(noteLine);
                            printer.printText("\n");
                            noteLine = rest;
                        }
                    }
                }
            }
            //Separator
            printer.printText("================================");
            //Separator
            printer.printText("\n");

            String totalQty = (this.app.getResources().getString(R.string.text_receipt_totalquantity)) + ": ";
            String strQty =  this.app.getQuantityFormat().format(this.goodReceipt.getTotalQuantity());
            // Uses the same right-alignment as the item rows, so the total quantity ends at column
            // 32.
            int leftSpace = maxWidth - strQty.length() - totalQty.length() ;
            totalQty += repeatString(" ", leftSpace) + strQty;


            printer.printText(totalQty);
            printer.printText("\n");




            printer.printText("\n");
            printer.printText("\n");
            printer.printText("\n");
        } catch (Exception e) {
            // A failure anywhere in the slip is only logged. Whatever was sent before it stays
            // printed, and the close below still runs.
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
        }
        // Reached after success or after a caught exception, so the connection is always closed.
        printer.close();
        printer = null;
    }

    /**
     * Appends doThis the given number of times. A zero or negative count yields an empty string,
     * which the centering and alignment code depends on when text is too wide.
     */
    public String repeatString(String doThis, int times){
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= times; i++)
            sb.append(doThis);
        return sb.toString();
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}
