/*
 * Prints a Hold's lines over a BluetoothPrinter in 48-column rows. The rows are the store name,
 * the current date and time, the document number, an optional staff name, then per line an
 * optional item code, wrapped description, quantity and optional note, and finally the total
 * quantity. printOrder connects to the device given at construction and sends every row with
 * printLine. It then flushes and closes on the calling thread and sets printer to null, so each
 * instance prints at most once. setUser must come before printOrder for the staff row to appear.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

public class OrderPrinter {
    private Hold hold;
    private User user;
    private iReapApplication app;
    private BluetoothPrinter printer;
    private DecimalFormat decimalFormat = new DecimalFormat("##.##");
    private BluetoothDevice device;

    public OrderPrinter(BluetoothDevice device, Hold hold, iReapApplication app) {
        this.device = device;
        this.hold = hold;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    public void printOrder() {
        if (printer.connect(device)) {
            try {
                printer.initialize();
                printer.printLine("");
                // These three command arrays are sent in this order, and only when
                // getPrintLogo() is true.
                if (app.getPrintLogo()) {
                    byte[] centerAlign = {0x1B, 'a', 0x01}; // Center alignment
                    printer.write(centerAlign);
                    byte[] smallFont = {0x1C, 'p', 0x00, 0x30}; // Print stored NV bit image
                    printer.write(smallFont);
                    byte[] leftAlign = {0x1B, 'a', 0x00}; // Left alignment
                    printer.write(leftAlign);
                }
                printer.printLine(app.getStoreName());
                printer.printLine("================================================");

                // The date printed is the moment of printing, taken from new Date() and formatted
                // with the date-time format, not a date stored on the hold.
                printer.printLine(String.valueOf(app.getResources().getString(R.string.text_printorder_date)) + ": "
                        + app.getDateTimeFormat().format(new Date()));

                printer.printLine(String.valueOf(app.getResources().getString(R.string.text_printorder_name)) + ": "
                        + hold.getDocNum());
                // The staff row needs both the setting to be on and a user passed through setUser.
                // With either missing the row is skipped.
                if (app.getPrintUserLogin() && getUser() != null) {
                    printer.printLine(String.valueOf(app.getResources().getString(R.string.text_receipt_staff))
                            + ": " + getUser().getFullName());
                }
                printer.printLine("================================================");
                // print details
                for (Hold.Line line : hold.getLines()) {

                    if (app.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }
                    String qty = "";
                    String descr = line.getArticle().getDescription();
                    String tempS = "";
                    // Wraps at 48 characters, and every chunk goes through printLine(). An empty
                    // description prints nothing, and a null one throws.
                    while (descr.length() > 0) {
                        if (descr.length() > 48) {
                            tempS = descr.substring(0, 48);
                            descr = descr.substring(48);
                        } else {
                            tempS = descr;
                            descr = "";
                        }
                        printer.printLine(tempS);
                    }
                    // Builds a row such as "Qty: 2 PCS". The unit follows a space even when it is
                    // empty, which leaves a trailing space.
                    qty = app.getResources().getString(R.string.text_printorder_qty) + ": " + app
                            .getQuantityFormat().format(line
                                    .getQuantity()) + " " + line.getArticle().getUom();
                    printer.printLine(qty);

                    if (app.getPrintNote()) {
                        if (line.getNote() != null && !line.getNote().isEmpty()) {

                            // The "*) " prefix is added before splitting, so only the first note
                            // line carries it. For example, "no ice\nextra hot" prints "*) no ice"
                            // and then "extra hot". Each line is then wrapped at 48, and blank
                            // lines print nothing.
                            String[] note = ("*) " + line.getNote()).split("\n");
                            String tempNoteLine = "";
                            for (String noteLine : note) {
                                tempNoteLine = noteLine;
                                while (!tempNoteLine.isEmpty()) {
                                    if (tempNoteLine.length() > 48) {
                                        tempS = tempNoteLine.substring(0, 48);
                                        tempNoteLine = tempNoteLine.substring(48);
                                        printer.printLine(tempS);
                                    } else {
                                        printer.printLine(tempNoteLine);
                                        tempNoteLine = "";
                                    }
                                }
                            }
                        }
                    }
                }
                printer.printLine("================================================");

                String totalQuantityLabel = String.valueOf(
                        app.getResources().getString(R.string.text_receipt_totalquantity)) + ": ";
                int totalSpaceLength = 48 - totalQuantityLabel.length();
                String totalQuantityValue = app.getQuantityFormat().format(hold.getTotalQuantity());
                // the quantity follows its label after a single space
                String totalQuantitySpace = repeatString(" ", 1);
                String totalQuantityText = totalQuantityLabel + totalQuantitySpace + totalQuantityValue;
                printer.printLine(totalQuantityText);
                

                // Two empty rows follow the total, then flush pushes the buffered output before
                // the close below.
                printer.printLine("");
                printer.printLine("");
                printer.flush();
            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // Runs on this thread after the try/catch, whether printing completed or threw. Once
            // printer is null, a second printOrder on this instance throws NullPointerException at
            // connect.
            printer.close();
            printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates s the given number of times. A zero or negative count returns an empty string.
     */
    public String repeatString(String s, int times) {
        StringBuffer buff = new StringBuffer();
        for (int i = 1; i <= times; i++) {
            buff.append(s);
        }
        return buff.toString();
    }

    /**
     * Returns null until setUser is called, and printOrder then leaves out the staff row.
     */
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
