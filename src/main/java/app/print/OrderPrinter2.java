/*
 * Prints an order slip for a held document over Bluetooth in 32 columns. The slip has the store
 * name, the current date and time, the document number and optionally the staff member. Each line
 * then gets its optional item code, wrapped description, quantity with unit and optional note,
 * followed by the total quantity. The staff line needs both a user set through setUser before
 * print and the print-user-login setting turned on. print closes and drops the connection at its
 * end, so each instance prints once.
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

public class OrderPrinter2 {

    private BluetoothPrinter printer;

    private final BluetoothDevice device;

    private final Hold hold;

    private final iReapApplication app;

    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");

    /**
     * Stays null until setUser is called; while it is null, print skips the staff line.
     */
    private User user;

    public OrderPrinter2(BluetoothDevice selectedDevice, Hold hold, iReapApplication context) {

        device = selectedDevice;

        this.hold = hold;

        this.app = context;

        printer = new BluetoothPrinter();
    }

    public void print() {
        if (printer.connect(device)) {

            try {

                printer.initialize();
                printer.printLine("");
                printer.printLine(app.getStoreName());

                String line = "================================";
                printer.write(line.getBytes());

                // Uses the clock at the moment of printing, not a date stored on the hold.
                String s = app.getResources().getString(R.string.text_printorder_date) + ": " + app.getDateTimeFormat().format(new Date());
                printer.printLine(s);

                s = app.getResources().getString(R.string.text_printorder_name) + ": " + hold.getDocNum();
                printer.printLine(s);

                if (app.getPrintUserLogin() && getUser() != null) {
                    s = app.getResources().getString(R.string.text_receipt_staff) + ": " + getUser().getFullName();
                    printer.printLine(s);
                }

                printer.write("================================".getBytes());

                for (Hold.Line doclinex : hold.getLines()) {

                    // When the print-item-code setting is on, the item code goes on its own line
                    // above the description.
                    if (app.getPrintItemCode()) {
                        printer.printLine(doclinex.getArticle().getItemCode());
                    }

                    // full 32-column chunks are written raw, the printer wraps them itself
                    String desc = doclinex.getArticle().getDescription();
                    // Full 32-character pieces go out raw and the remainder through printLine: a
                    // 40-character description prints as 32 raw, then 8 with a line end.
                    while (desc.length() > 0) {
                        String rest = "";
                        String piece = desc;
                        if (desc.length() > 32) {
                            piece = desc.substring(0, 32);
                            rest = desc.substring(32);
                            printer.write((piece).getBytes());
                        } else if (desc.length() == 32) {
                            piece = desc;
                            printer.write((piece).getBytes());
                        } else {
                            piece = desc;
                            printer.printLine(piece);
                        }
                        desc = rest;
                    }

                    s = app.getResources().getString(R.string.text_printorder_qty) + ": " + app.getQuantityFormat().format(doclinex.getQuantity()) + " " + doclinex.getArticle().getUom();
                    printer.printLine(s);

                    if (app.getPrintNote() && doclinex.getNote() != null && !doclinex.getNote().isEmpty()) {

                        // The "*) " marker is added before the note is split, so only its first
                        // line carries the marker. Each note line is then wrapped at 32
                        // characters.
                        String note = "*) " + doclinex.getNote();
                        String[] notearr = note.split("\n");
                        for (String noteLine : notearr) {

                            String rest;
                            String piece = noteLine;
                            while (!piece.isEmpty()) {
                                if (piece.length() > 32) {
                                    rest = piece.substring(32);
                                    piece = piece.substring(0, 32);
                                } else {
                                    rest = "";
                                }
                                printer.printLine(piece);
                                piece = rest;
                            }
                        }
                    }

                }

                printer.write(("================================").getBytes());

                s = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";

                final String netamount = app.getQuantityFormat().format(hold.getTotalQuantity());

                // The total quantity follows its label after a single space rather than being
                // right-aligned to column 32.
                s = s + pad(" ", 1) + netamount;

                printer.printLine(s);

                printer.printLine("");

                printer.printLine("");

                printer.flush();

            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Runs on the calling thread right after the try block, whether or not printing
            // failed, and leaves the instance without a printer.
            printer.close();
            printer = null;

        } else
            Log.e(getClass().getName(), "cannot connect to printer");

    }



    /**
     * Returns pLength copies of the string; zero or a negative length gives an empty string.
     */
    public String pad(String _string, int pLength) {

        StringBuffer _tmp = new StringBuffer();

        for (int i = 1; i <= pLength; i++) {
            _tmp.append(_string);
        }

        return _tmp.toString();
    }

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;
    }

}
