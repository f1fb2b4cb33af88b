/*
 * Formats an order ticket for a held order as one text block and sends it over the static
 * BluetoothConnection. printOrder connects, then builds the store name, current date and time,
 * document number and optional staff name. Each line gets an optional item code, a wrapped
 * description, the quantity with its unit and an optional note, and a total quantity follows. The
 * text, a four-line feed and a paper cut are written in that order, and the connection is closed
 * after success or failure. Staff comes only from setStaff.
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

public class BluetoothOrderPrinter {
    private Hold hold;
    private iReapApplication app;
    private Context context;
    private DecimalFormat decimalFormat;
    private User staff;

    public BluetoothOrderPrinter(Context context, Hold hold, iReapApplication app) {
        this.decimalFormat = new DecimalFormat("##.##");
        this.hold = hold;
        this.app = app;
        this.context = context;
    }

    /**
     * Any exception is logged with its stack trace and still triggers disconnect, so a failed
     * print does not leave the connection open.
     */
    public void printOrder() {

        try {

            BluetoothConnection.connect(context, app);

            StringBuilder sbf = new StringBuilder();

            sbf.append(app.getStoreName());
            sbf.append("\n");
            sbf.append("================================");
            sbf.append("\n");
            sbf.append(app.getResources().getString(R.string.text_printorder_date));
            sbf.append(": ");
            // The printed date is the moment of printing, not a date stored on the hold.
            sbf.append(app.getDateTimeFormat().format(new Date()));
            sbf.append("\n");
            sbf.append(app.getResources().getString(R.string.text_printorder_name));
            sbf.append(": ");
            sbf.append(hold.getDocNum());
            sbf.append("\n");
            // The staff line needs both the user-login setting and a non-null staff set through
            // setStaff.
            if (app.getPrintUserLogin() && getStaff() != null) {
                sbf.append(app.getResources().getString(R.string.text_receipt_staff));
                sbf.append(": ");
                sbf.append(getStaff().getFullName());
                sbf.append("\n");
            }
            sbf.append("================================");
            sbf.append("\n");

            for (Hold.Line temp : hold.getLines()) {

                if (app.getPrintItemCode()) {
                    // PRINT ITEM CODE
                    sbf.append(temp.getArticle().getItemCode());
                    sbf.append("\n");
                }

                // PRINT ITEM DESCRIPTION
                String strDescription = temp.getArticle().getDescription();
                // Cuts the description into 32-character pieces with no line breaks between them.
                // Only a final piece shorter than 32 gets a newline, so a 70-character description
                // appends 32, 32, then 6 characters and a newline.
                while (strDescription.length() > 0) {
                    if (strDescription.length() > 32) {
                        String strPrint = strDescription.substring(0, 32);
                        strDescription = strDescription.substring(32);
                        sbf.append(strPrint);
                    } else {
                        if (strDescription.length() == 32) {
                            sbf.append(strDescription);
                        } else {
                            sbf.append(strDescription);
                            sbf.append("\n");
                        }
                        strDescription = "";
                    }
                }

                //PRINT ITEM QUANTITY
                sbf.append(app.getResources().getString(R.string.text_printorder_qty) + ": " + app.getQuantityFormat().format(temp.getQuantity()) + " " + temp.getArticle().getUom());
                sbf.append("\n");

                // PRINT NOTE *) ADDITIONAL NOTE
                if (app.getPrintNote()) {
                    if (temp.getNote() != null && !temp.getNote().isEmpty()) {
                        // The "*) " marker is added before splitting, so only the first note line
                        // carries it. Each line is then cut into pieces of at most 32 characters,
                        // each followed by a newline.
                        String[] noteLines = ("*) " + temp.getNote()).split("\n");
                        for (String strNote : noteLines) {
                            String rest;
                            while (!strNote.isEmpty()) {
                                rest = "";
                                if (strNote.length() > 32) {
                                    rest = strNote.substring(32);
                                    strNote = strNote.substring(0, 32);
                                }
                                sbf.append(strNote);
                                sbf.append("\n");
                                strNote = rest;
                            }
                        }
                    }
                }

            }

            sbf.append("================================");
            sbf.append("\n");

            String text = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            int numSpaces = (32 - text.length());
            String strQty = app.getQuantityFormat().format(hold.getTotalQuantity());
            // The label and the quantity are always separated by a single space rather than
            // aligned to the line width.
            String strSpaces = repeat(" ", 1);
            sbf.append(text + strSpaces + strQty);

            // The text uses the platform default charset. The feed and cut commands are separate
            // writes made after it, and disconnect runs before printOrder returns.
            BluetoothConnection.write(sbf.toString().getBytes());
            BluetoothConnection.write(PrinterCommands.feedLines(4));
            BluetoothConnection.write(PrinterCommands.cutPaper());
            BluetoothConnection.disconnect(context);

        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            BluetoothConnection.disconnect(context);
        }

    }

    /**
     * Returns ulang repeated count times, or an empty string when count is zero or less.
     */
    public String repeat(String ulang, int count) {
        StringBuffer buffer = new StringBuffer();
        for(int i = 1; i <= count; i++) {
            buffer.append(ulang);
        }
        return buffer.toString();
    }

    public User getStaff() {
        return staff;
    }

    /**
     * Must be set before printOrder for the staff line to appear. Passing null leaves that line
     * out.
     */
    public void setStaff(User staff) {
        this.staff = staff;
    }
}
