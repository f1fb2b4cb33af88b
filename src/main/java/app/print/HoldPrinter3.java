/*
 * Prints the same hold order slip as EposHoldPrinter over a Bluetooth connection to the given
 * device. print() connects and initializes the printer, then writes the store name, date, document
 * number and optional staff name. For each hold line it writes the optional item code, the
 * description in 48-character chunks, the quantity and an optional wrapped note. It then writes
 * the total quantity and blank lines, cuts the paper, and disconnects. Because print() sets the
 * printer field to null at the end, each instance can print only once.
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

import bluetooth.BluetoothPrinter;

public class HoldPrinter3 {
    private final BluetoothDevice device;
    private final Hold hold;
    private final iReapApplication app;
    /**
     * Created in the constructor and set to null by print() after disconnecting; a second print()
     * on the same instance would dereference null.
     */
    private BluetoothPrinter printer;
    private final DecimalFormat numberFormat = new DecimalFormat("##.##");
    private User staff;

    public HoldPrinter3(BluetoothDevice device, Hold hold, iReapApplication app) {
        this.device = device;
        this.hold = hold;
        this.app = app;
        this.printer = new BluetoothPrinter();
    }

    public void print() {
        // If the connection fails, nothing is printed and only an error is logged.
        if (printer.connect(device)) {
            try {
                printer.initialize();
                printer.printLine(app.getStoreName());
                // The separator is sent with write, not printLine; the code treats an exactly
                // 48-character write as filling the line, so no explicit line break is added.
                printer.write("================================================".getBytes());
                printer.printLine(app.getResources().getString(R.string.text_printorder_date) + ": " + app.getDateTimeFormat().format(new Date()));
                printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + hold.getDocNum());
                // The staff line needs both the app's print-user setting and a non-null staff from
                // setStaff.
                if (app.getPrintUserLogin() && getStaff() != null) printer.printLine(app.getResources().getString(R.string.text_receipt_staff) + ": " + getStaff().getFullName());
                printer.write("================================================".getBytes());
                for (Hold.Line line : hold.getLines()) {
                    if (app.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }

                    String desc = line.getArticle().getDescription();
                    int len = 48;
                    // A chunk of exactly 48 characters is sent with write and a shorter remainder
                    // with printLine. For example, 100 characters go out as write 48, write 48,
                    // printLine 4, and 96 characters as two writes only.
                    while (desc.length() > 0) {
                        if (desc.length() > len) {
                            String buff = desc.substring(0, len);
                            desc = desc.substring(len);
                            printer.write(buff.getBytes());
                        } else {
                            if (desc.length() == len) {
                                printer.write(desc.getBytes());
                            } else {
                                printer.printLine(desc);
                            }
                            // Ends the loop after the last chunk; an empty description sends
                            // nothing.
                            desc = "";
                        }
                    }

                    String qprice = app.getResources().getString(R.string.text_printorder_qty) + ": " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    printer.printLine(qprice);

                    if (app.getPrintNote()) {
                        if (line.getNote() != null && !line.getNote().isEmpty()) {
                            // The "*) " prefix counts toward the 48-column limit of the first note
                            // line.
                            String note = "*) " + line.getNote();
                            // Each newline-separated piece is wrapped at 48 characters with
                            // printLine; empty pieces print nothing.
                            for (String noteLine : note.split("\n")) {
                                while (!noteLine.isEmpty()) {
                                    String rest = "";
                                    if (noteLine.length() > 48) {
                                        rest = noteLine.substring(48);
                                        noteLine = noteLine.substring(0, 48);
                                    }
                                    printer.printLine(noteLine);
                                    noteLine = rest;
                                }
                            }
                        }
                    }
                }

                printer.write("================================================".getBytes());

                String top = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String gross = app.getQuantityFormat().format(hold.getTotalQuantity());
                // One extra space after the label's ": " gives two spaces before the number.
                String row = top + repeat(" ", 1) + gross;
                printer.printLine(row);
                // Five full-width writes of 48 spaces advance the paper before the cut.
                printer.write(repeat(" ", 48).getBytes());

                printer.write(repeat(" ", 48).getBytes());
                printer.write(repeat(" ", 48).getBytes());
                printer.write(repeat(" ", 48).getBytes());
                printer.write(repeat(" ", 48).getBytes());

                printer.cutPaper();
            } catch (Exception e) {
                // Any failure while printing is logged, and the steps after it are skipped.
                // String.valueOf turns a null message into the text "null".
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Disconnect runs whether or not printing threw, but only on the branch where connect
            // succeeded.
            printer.disconnect();
            printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Appends s n times; n of zero or less gives an empty string.
     */
    public String repeat(String s, int n) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            stringBuilder.append(s);
        }
        return stringBuilder.toString();
    }

    public User getStaff() {
        return staff;
    }

    public void setStaff(User staff) {
        this.staff = staff;
    }
}
