/*
 * Builds a plain-text order slip for a Hold and sends it to a Bluetooth printer through the static
 * BluetoothConnection helper, using a 32-character row. print() opens the connection, assembles
 * the whole slip in one StringBuilder, writes it in a single call, then feeds four lines, cuts the
 * paper and disconnects. The slip holds the store name, the current date, the document number, an
 * optional staff name, and for each line the item code, wrapped description, quantity with unit
 * and wrapped note, followed by the total quantity. Which optional rows appear depends on settings
 * read from the application object and on the staff given to setStaff() before print().
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

import java.text.DecimalFormat;
import java.util.Date;

public class HoldPrinter4 {
    private Context context;
    private DecimalFormat decimalFormat = new DecimalFormat("##.##");
    private Hold hold;
    private iReapApplication app;
    /**
     * Optional; the staff row is printed only when this is non-null and the user-login print
     * setting is on.
     */
    private User staff;

    public HoldPrinter4(Context context, Hold hold, iReapApplication app) {
        this.hold = hold;
        this.app = app;
        this.context = context;
    }

    public void print() {
        try {
            // The connection is opened before any text is built, so a failure here goes straight
            // to the catch block, which still calls disconnect.
            BluetoothConnection.connect(context, app);
            StringBuilder text = new StringBuilder();
            text.append(app.getStoreName()).append("\n");
            text.append("================================").append("\n");
            text.append(app.getResources().getString(R.string.text_printorder_date)).append(": ").append(app.getDateTimeFormat().format(new Date())).append("\n");
            text.append(app.getResources().getString(R.string.text_printorder_name)).append(": ").append(hold.getDocNum()).append("\n");
            if (app.getPrintUserLogin() && getStaff() != null) {
                text.append(app.getResources().getString(R.string.text_receipt_staff)).append(": ").append(getStaff().getFullName()).append("\n");
            }
            text.append("================================").append("\n");
            for (Hold.Line line : hold.getLines()) {
                if (app.getPrintItemCode()) {
                    text.append(line.getArticle().getItemCode()).append("\n");
                }
                String desc = line.getArticle().getDescription();
                // Cuts the description into 32-character rows: full rows are appended without a
                // newline and only the shorter last piece gets one, so a 70-character description
                // becomes 32, 32, then 6 characters plus a newline.
                while (desc.length() > 0) {
                    if (desc.length() > 32) {
                        String s = desc.substring(0, 32);
                        desc = desc.substring(32);
                        text.append(s);
                    } else {
                        // A description exactly one row long is appended bare, matching the full
                        // rows above.
                        if (desc.length() == 32) {
                            text.append(desc);
                        } else {
                            text.append(desc).append("\n");
                        }
                        desc = "";
                    }
                }
                String qty = app.getResources().getString(R.string.text_printorder_qty) + ": " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                text.append(qty).append("\n");

                if (app.getPrintNote()) {
                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        String notes = "*) " + line.getNote();
                        // Each newline-separated part of the note, with the "*) " marker only on
                        // the first, is cut into 32-character chunks, and every chunk ends with a
                        // newline, unlike the description rows.
                        for (String noteLine : notes.split("\n")) {
                            while (!noteLine.isEmpty()) {
                                String chunk;
                                if (noteLine.length() > 32) {
                                    chunk = noteLine.substring(0, 32);
                                    noteLine = noteLine.substring(32);
                                } else {
                                    chunk = noteLine;
                                    noteLine = "";
                                }
                                text.append(chunk).append("\n");
                            }
                        }
                    }
                }
            }
            text.append("================================").append("\n");
            String qty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            String qtys = app.getQuantityFormat().format(hold.getTotalQuantity());
            // The total quantity follows its label after one space, and this last row has no
            // trailing newline; the feed command written next follows it directly.
            qty += repeat(" ", 1) + qtys;
            text.append(qty);

            // getBytes() uses the platform default charset; the text, the four-line feed and the
            // cut go out as three separate writes in this order.
            BluetoothConnection.write(text.toString().getBytes());
            BluetoothConnection.write(PrinterCommands.feedLines(4));
            BluetoothConnection.write(PrinterCommands.cutPaper());

            BluetoothConnection.disconnect(context);
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" before it is
            // logged with the stack trace.
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            BluetoothConnection.disconnect(context);
        }
    }

    /**
     * Concatenates s count times; a count of zero or less returns an empty string.
     */
    public String repeat(String s, int count) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= count; i++)
            buffer.append(s);
        return buffer.toString();
    }

    public User getStaff() {
        return staff;
    }

    public void setStaff(User staff) {
        this.staff = staff;
    }
}
