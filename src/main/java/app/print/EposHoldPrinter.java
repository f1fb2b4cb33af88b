/*
 * Builds a hold order slip for an Epson ePOS printer and sends it. printIfReady checks the
 * printer's result code, clears printFailed, and runs print(). print() adds the store name, date,
 * document number and optional staff name, then for each hold line its optional item code, a
 * description wrapped at 48 characters, the quantity and an optional note, and finally the total
 * quantity. printIfReady then calls sendData. print() records an EposException in printFailed, and
 * printIfReady reads that flag to choose its return value. Staff must be set through setStaff
 * before printing for the staff line to appear.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

import bluetooth2.EposPrinter;

public class EposHoldPrinter {
    byte[] alignLeft =      {0x1b, 0x61, 0x00}; // ESC a n
    byte[] alignCenter =    {0x1b, 0x61, 0x01}; // ESC a n
    byte[] alignRight =     {0x1b, 0x61, 0x02}; // ESC a n

    private EposPrinter printer;
    private Hold hold;
    private iReapApplication app;
    private DecimalFormat numberFormat = new DecimalFormat("##.##");
    private User staff;
    /**
     * Written only by printIfReady (reset) and by print()'s catch block, so its value is
     * meaningful only right after a printIfReady call.
     */
    private boolean printFailed;

    public EposHoldPrinter(EposPrinter printer, Hold hold, iReapApplication app) {
        this.printer = printer;
        this.hold = hold;
        this.app = app;
    }

    /**
     * Returns 0 after print() and sendData when getResult() is 0, or 1 if print() hit an
     * EposException. Otherwise it returns 1 and prints nothing.
     */
    public int printIfReady() {
        int printResult = printer.getResult();
        if (printResult == 0) {
            // Cleared before each attempt so a failure from an earlier slip does not make this one
            // report 1.
            printFailed = false;
            print();
            // Runs even when print() stopped early on an exception, so whatever was added before
            // the failure is still sent.
            printer.sendData();
            return printFailed ? 1 : 0;
        } else {
            return 1;
        }
    }

    /**
     * Calls only addCommand, addText and feed. sendData comes from printIfReady, so calling
     * print() alone never calls it. An EposException stops the rest of the slip, is printed as a
     * stack trace and makes printIfReady return 1.
     */
    public void print() {
        try {
            printer.feed(4);
            printer.setTextLayout(10, 1);
            // ESC a 0 sets left justification for the text that follows.
            printer.addCommand(alignLeft);
            printer.addText(app.getStoreName());
            printer.feed(4);

            // The 48-character rule matches the 48-column width used to wrap descriptions and
            // notes below.
            printer.addText("================================================");
            printer.feed(4);

            printer.addText(app.getResources().getString(R.string.text_printorder_date) + ": " + app.getDateTimeFormat().format(new Date()));
            printer.feed(4);

            printer.addText(app.getResources().getString(R.string.text_printorder_name) + ": " + hold.getDocNum());
            printer.feed(4);

            // The staff line needs both the app's print-user setting and a non-null staff from
            // setStaff.
            if (app.getPrintUserLogin() && getStaff() != null) {
                printer.addText(app.getResources().getString(R.string.text_receipt_staff) + ": " + getStaff().getFullName());
                printer.feed(4);
            }

            printer.addText("================================================");
            printer.feed(4);

            for (Hold.Line line : hold.getLines()) {
                if (app.getPrintItemCode()) {
                    printer.addText(line.getArticle().getItemCode());
                    printer.feed(4);
                }

                String desc = line.getArticle().getDescription();
                // Splits the description into 48-character pieces, one per line; for example 100
                // characters print as 48, 48 and 4, and an empty description prints no line.
                int len = 48;
                while (desc.length() > 0) {
                    String buff = "";
                    if (desc.length() > len) {
                        buff = desc.substring(0, len);
                        desc = desc.substring(len);
                    } else {
                        buff = desc;
                        desc = "";
                    }

                    printer.addText(buff);
                    printer.feed(4);
                }

                // Quantity line: label, formatted quantity, then the article's unit of measure.
                String qprice = app.getResources().getString(R.string.text_printorder_qty) + ": " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                printer.addText(qprice);
                printer.feed(4);

                if (app.getPrintNote()) {
                    // A null or empty note prints nothing, even with the note setting on.
                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        // The "*) " prefix counts toward the 48-column limit of the first note
                        // line.
                        String note = "*) " + line.getNote();
                        // Each newline-separated piece is wrapped on its own; a 110-character
                        // piece prints as 48, 48 and 14, and an empty piece (a blank line in the
                        // note) prints nothing.
                        for (String noteLine : note.split("\n")) {
                            while (!noteLine.isEmpty()) {
                                String rest = "";
                                if (noteLine.length() > 48) {
                                    rest = noteLine.substring(48);
                                    noteLine = noteLine.substring(0, 48);
                                }
                                printer.addText(noteLine);
                                printer.feed(4);
                                noteLine = rest;
                            }
                        }
                    }
                }
            }

            printer.addText("================================================");
            printer.feed(4);

            String top = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            String gross = app.getQuantityFormat().format(hold.getTotalQuantity());
            // repeat(" ", 1) adds one space after the label's ": ", so two spaces separate label
            // and number.
            String row = top + repeat(" ", 1) + gross;
            printer.addText(row);
            printer.feed(4);

            // Extra feeds and single-space lines advance the paper past the last text; the final
            // addText has no feed after it.
            printer.feed(4);
            printer.addText(" ");
            printer.feed(4);
            printer.addText(" ");
            printer.feed(4);
            printer.addText(" ");
            printer.feed(4);
            printer.addText(" ");
            printer.feed(4);
            printer.addText(" ");
            printer.feed(4);
            printer.addText(" ");

        } catch (EposException e) {
            printFailed = true;
            // The exception does not propagate; callers learn of it only through printIfReady's
            // return value.
            e.printStackTrace();
        }
    }

    /**
     * Appends s n times; n of zero or less gives an empty string.
     */
    public String repeat(String s, int n) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            stringBuffer.append(s);
        }
        return stringBuffer.toString();
    }

    /**
     * Null unless setStaff was called; print() skips the staff line in that case.
     */
    public User getStaff() {
        return staff;
    }

    public void setStaff(User staff) {
        this.staff = staff;
    }
}
