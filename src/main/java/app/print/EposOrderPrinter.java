/*
 * Prints an order ticket for a held order by queuing text and line feeds on a ReceiptPrinter, 32
 * columns wide. printOrder prints only when the printer reports status 0. It then adds the store
 * name, current date and time, document number, optional staff, and for each line an optional item
 * code, wrapped description, quantity with unit and optional note. A total quantity follows, and
 * the printer is closed at once. The printer is a static field replaced by every constructor call,
 * so all instances use the printer created last.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import device.ReceiptPrinter;

import java.util.Date;

public class EposOrderPrinter {
    private Hold hold;

    private iReapApplication app;

    private User staff;

    /**
     * Static and shared by every instance. printOrder sets it to null right after closing it.
     */
    static ReceiptPrinter printer;

    public EposOrderPrinter(Hold holdParam, iReapApplication appParam) {
        this.hold = holdParam;
        this.app = appParam;
        printer = new ReceiptPrinter();
    }

    public void printOrder() {
        // Any status other than 0 skips printing and only logs. Exceptions while queuing are
        // logged, and close still runs afterwards.
        if (printer.getStatus() == 0) {
            try {

                // Each printed line is an addText call followed by addFeedLines(1). This empty
                // text and one feed start the ticket with a blank line.
                printer.addText("", 0, 0, 0);
                printer.addFeedLines(1);

                printer.addText(app.getStoreName(), 0, 0, 0);
                printer.addFeedLines(1);
                printer.addText("================================", 0, 0, 0);
                printer.addFeedLines(1);

                // The printed date is the current time, not a date stored on the hold.
                printer.addText(app.getResources().getString(R.string.text_printorder_date) + ": " + app.getDateTimeFormat().format(new Date()), 0, 0, 0);
                printer.addFeedLines(1);
                printer.addText(app.getResources().getString(R.string.text_printorder_name) + ": " + hold.getDocNum(), 0, 0, 0);
                printer.addFeedLines(1);
                // The staff line needs both the user-login setting and a staff set through
                // setStaff.
                if (app.getPrintUserLogin() && getStaff() != null) {
                    printer.addText(app.getResources().getString(R.string.text_receipt_staff) + ": " + getStaff().getFullName(), 0, 0, 0);
                    printer.addFeedLines(1);
                }
                printer.addText("================================", 0, 0, 0);
                printer.addFeedLines(1);

                for (Hold.Line temp : hold.getLines()) {

                    if (app.getPrintItemCode()) {
                        // PRINT ITEM CODE
                        printer.addText(temp.getArticle().getItemCode(), 0, 0, 0);
                        printer.addFeedLines(1);
                    }

                    // PRINT ITEM DESCRIPTION
                    String description = temp.getArticle().getDescription();
                    // Each piece of at most 32 characters gets its own addText and feed. A
                    // 40-character description prints 32 and then 8 characters, and an empty one
                    // prints nothing.
                    while (description.length() > 0) {
                        String more = "";
                        if (description.length() > 32) {
                            more = description.substring(32);
                            description = description.substring(0, 32);
                        }
                        printer.addText(description, 0, 0, 0);
                        printer.addFeedLines(1);
                        description = more;
                    }

                    //PRINT ITEM QUANTITY
                    printer.addText(app.getResources().getString(R.string.text_printorder_qty) + ": " + app.getQuantityFormat().format(temp.getQuantity()) + " " + temp.getArticle().getUom(), 0, 0, 0);
                    printer.addFeedLines(1);

                    // PRINT NOTE *) ADDITIONAL NOTE
                    if (app.getPrintNote()) {
                        if (temp.getNote() != null && !temp.getNote().isEmpty()) {
                            // The "*) " marker is added before splitting, so only the first note
                            // line shows it. Each line is then wrapped at 32 characters.
                            String[] noteLines = ("*) " + temp.getNote()).split("\n");

                            for (String note : noteLines) {
                                while (!note.isEmpty()) {
                                    String rest = "";
                                    if (note.length() > 32) {
                                        rest = note.substring(32);
                                        note = note.substring(0, 32);
                                    }
                                    printer.addText(note, 0, 0, 0);
                                    printer.addFeedLines(1);
                                    note = rest;
                                }
                            }
                        }
                    }
                }
                printer.addText("================================", 0, 0, 0);
                printer.addFeedLines(1);

                String text = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                int numSpaces = (32 - text.length());
                String strQty = app.getQuantityFormat().format(hold.getTotalQuantity());
                // The label and quantity are separated by exactly one space, with no alignment to
                // the line width.
                String strSpaces = repeat(" ", 1);
                printer.addText(text + strSpaces + strQty, 0, 0, 0);
                printer.addFeedLines(1);
                printer.addText("", 0, 0, 0);
                printer.addFeedLines(1);
                printer.addText(" ", 0, 0, 0);
                printer.addFeedLines(2);
            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // Closes immediately after queuing, with no delay, and clears the shared static field.
            // A new instance must therefore be created before the next printOrder.
            printer.close();
            printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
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
     * Staff is printed only when this is non-null and the user-login setting is on.
     */
    public void setStaff(User staff) {
        this.staff = staff;
    }
}
