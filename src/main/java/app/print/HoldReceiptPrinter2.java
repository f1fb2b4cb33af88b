/*
 * Prints the document of a Hold as a 32-column text slip over Bluetooth through a PrinterInstance.
 * The constructor opens the connection right away and stores whether it succeeded. printOrder then
 * writes a header, each held line with its wrapped description, quantity and optional note, and a
 * total-quantity footer. It then closes the connection and drops the printer, so connect must be
 * called again before another print. A staff row appears only if setUser was called before
 * printOrder and user-login printing is on.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;

import app.printer.PrinterInstance;

public class HoldReceiptPrinter2 {
    private iReapApplication app;
    private Hold hold;
    private User user;
    /**
     * Replaced on every connect and set to null once printOrder finishes.
     */
    public PrinterInstance printer;
    private BluetoothDevice device;
    private DecimalFormat decimalFormat = new DecimalFormat("##.##");

    public HoldReceiptPrinter2(BluetoothDevice device, Hold hold, iReapApplication app) {
        this.device = device;
        this.hold = hold;
        this.app = app;
        connect(device);
    }

    /**
     * Gets a printer for the device, opens its connection and flushes it. Only the openConnection
     * result decides whether printOrder prints or just logs.
     */
    public void connect(BluetoothDevice device) {
        this.printer = PrinterInstance.getInstance(device, null);
        new StringBuilder().append("Mulai Connect").append(new Date().toString());
        connected = printer.openConnection();
        new StringBuilder().append("Sudah Connect").append(new Date().toString());
        printer.flush();
    }

    /**
     * Written only by connect, and printOrder checks it before it touches the printer.
     */
    private boolean connected;

    public void printOrder() {
        if (connected) {
            try {
                new StringBuilder().append("Dalam Print").append(new Date().toString());


                app.getPrintCustomerAddress();

                // Only an empty title is skipped; any other value gets its own row above the store
                // name.
                if (!"".equals(app.getPrintHeaderTitle())) {
                    printer.printText(app.getPrintHeaderTitle());
                    printer.printText("\n");
                }
                printer.sendEscape(0x0D, 0x00);
                printer.printText(app.getStoreName());
                printer.printText("\n");
                printer.printText("================================");
                printer.printText("\n");
                // The printed date is the moment of printing, not a date stored on the hold.
                printer.printText(app.getResources().getString(R.string.text_printorder_date) + ": " + app.getDateTimeFormat().format(new Date()));
                printer.printText("\n");
                printer.printText(app.getResources().getString(R.string.text_printorder_name) + ": " + hold.getDocNum());
                printer.printText("\n");
                // Both conditions are needed: the setting must be on and setUser must have
                // supplied a user.
                if (app.getPrintUserLogin() && getUser() != null) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_staff) + ": " + getUser().getFullName());
                    printer.printText("\n");
                }
                printer.printText("================================");
                printer.printText("\n");


                Iterator<Hold.Line> iterator = hold.getLines().iterator();
                Hold.Line salesLine;


                while (iterator.hasNext()) {
                    salesLine = iterator.next();
                    if (app.getPrintItemCode()){
                        printer.printText(salesLine.getArticle().getItemCode());
                        printer.printText("\n");
                    }
                    String thisDescription = salesLine.getArticle().getDescription();

                    // wrap the description at 32 characters per line
                    while (thisDescription.length() > 0) {
                        // A 70-character description prints as rows of 32, 32 and 6 characters,
                        // each ending in a newline; an empty description prints no row at all.
                        if (thisDescription.length() > 32) {
                            String currentLine = thisDescription.substring(0, 32);
                            thisDescription = thisDescription.substring(32);
                            printer.printText(currentLine);
                            printer.printText("\n");
                        } else {
                            printer.printText(thisDescription);
                            printer.printText("\n");
                            thisDescription = "";
                        }
                    }

                    String qty = "";
                    qty += app.getResources().getString(R.string.text_printorder_qty) + ": ";
                    qty += app.getQuantityFormat().format(salesLine.getQuantity()) + " " + salesLine.getArticle().getUom();


                    printer.printText(qty);
                    printer.printText("\n");
                    // notes
                    if (app.getPrintNote() && salesLine.getNote() != null && !salesLine.getNote().isEmpty()) {
                        // Only the first piece of the note carries the "*) " prefix. The note is
                        // split on newlines and each piece is wrapped to 32 characters like the
                        // description, so a blank line inside the note yields an empty piece that
                        // prints nothing.
                        thisDescription = "*) " + salesLine.getNote();

                        for (String str : thisDescription.split("\n")) {
                            thisDescription = str;

                            while (!thisDescription.isEmpty()) {

                                if (thisDescription.length() > 32) {
                                    String currentLine = thisDescription.substring(0, 32);
                                    thisDescription = thisDescription.substring(32);
                                    printer.printText(currentLine);
                                    printer.printText("\n");
                                } else {
                                    printer.printText(thisDescription);
                                    printer.printText("\n");
                                    thisDescription = "";
                                }
                            }
                        }
                    }
                }

                printer.printText("================================");
                printer.printText("\n");
                String strTotalQuantity;
                String gross;
                gross = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                int spacing = 32 - gross.length();
                strTotalQuantity = app.getQuantityFormat().format(hold.getTotalQuantity());

                // Label and quantity are joined by exactly one space, so the row's width follows
                // the label's length.
                printer.printText(gross + repeat(" ", 1) + strTotalQuantity);
                printer.printText("\n");
                // The first newline ends the total row; these three feed blank lines after it.
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
            } catch (Exception e) {
                // Any failure mid-print, such as a null article on a line, is only logged; the
                // slip stops where it failed and the connection is still closed below.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }
            // Runs whether or not printing threw, so each printOrder on a live connection releases
            // it.
            printer.close();
            printer = null;
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates pattern size times: repeat("=", 3) gives "===", and a size of zero or less
     * gives an empty string.
     */
    public String repeat(String pattern, int size) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= size; i++)
            sb.append(pattern);

        return sb.toString();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
