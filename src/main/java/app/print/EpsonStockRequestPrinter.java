/*
 * Prints a stock request document on an EposPrinter at 48 columns. print() connects, runs
 * printRequest, disconnects and turns the result into 0 or 1. printRequest writes a centred title,
 * the date and number, a block for each request line and the total quantity. A block holds the
 * item code with the quantity right-aligned, the wrapped description and an optional wrapped note.
 * The printFailed flag is the only channel from printRequest back to print(): print() clears it
 * before printing, and printRequest sets it when it catches an EposException.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

import bluetooth2.EposPrinter;

public class EpsonStockRequestPrinter {

    private StockRequest request;
    private iReapApplication app;
    private EposPrinter printer;
    /**
     * Set only in printRequest's catch block. print() resets it before each run, so a direct call
     * to printRequest leaves any earlier value in place unless it fails.
     */
    private boolean printFailed;
    /**
     * Command byte sequences handed to printer.sendCommand; alignLeft is sent once, before the
     * title line.
     */
    byte[] alignLeft = new byte[]{0x1B, 0x61, 0};
    byte[] alignCenter = new byte[]{0x1B, 0x61, 1};
    byte[] alignRight = new byte[]{0x1B, 0x61, 2};

    public EpsonStockRequestPrinter(EposPrinter printer, StockRequest request, iReapApplication app) {
        super();
        this.printer = printer;
        this.request = request;
        this.app = app;
    }

    /**
     * Returns 0 when connect() returns 0, otherwise 1 without printing. printRequest catches
     * EposException itself, and a print that fails partway then returns 1.
     */
    public int print() {
        if (this.printer.connect() == 0) {
            printFailed = false;
            printRequest();
            // Disconnect runs even after a failed print, because printRequest catches
            // EposException instead of throwing it.
            this.printer.disconnect();
            return printFailed ? 1 : 0;
        } else
            return 1;

    }

    public void printRequest() {
        try {

            printer.feedLine(4);
            printer.setTextStyle(10, 1);
            printer.sendCommand(alignLeft);
            String name = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
            // Half of the spare width becomes leading spaces, which centres the title: a
            // 20-character title gets (48 - 20) / 2 = 14 spaces. A title wider than 48 gives a
            // negative count, and repeat then returns an empty string.
            int foo = (48 - name.length()) / 2;
            name = repeat(" ", foo);
            printer.printText(name + "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *");
            printer.feedLine(4);
            printer.printText(" ");
            printer.feedLine(4);
            printer.printText("================================================");
            printer.feedLine(4);
            printer.printText(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(this.request.getDocDate()));
            printer.feedLine(4);
            int x = app.getResources().getString(R.string.text_printissue_date).length();
            // Pads "No" to the length of the date label so both " : " separators line up; a
            // 4-character label gives 2 spaces. A label shorter than 2 characters gets no padding.
            String s = repeat(" ", x - 2);
            printer.printText("No" + s + " : " + this.request.getDocNum());
            printer.feedLine(4);
            printer.printText("================================================");
            printer.feedLine(4);

            for (StockRequest.Line entry : this.request.getLines()) {

                StockRequest.Line line = entry;

                s = " x " + app.getQuantityFormat().format(line.getQuantity());
                // Right-aligns the quantity to column 48: item code "A1" with " x 3" leaves 48 - 2
                // - 4 = 42 spaces. If code and quantity together exceed 48 characters, no padding
                // is added.
                s = repeat(" ", 48 - line.getArticle().getItemCode().length() - s.length()) + s;
                printer.printText(line.getArticle().getItemCode() + s);
                printer.feedLine(4);
                String desc = line.getArticle().getDescription();
                // Cuts the description into 48-character pieces, each printed and followed by
                // feedLine(4); an empty description prints nothing.
                while (desc.length() > 0) {
                    if (desc.length() > 48) {
                        String chunk = desc.substring(0, 48);
                        desc = desc.substring(48);
                        printer.printText(chunk);
                    } else {
                        printer.printText(desc);
                        desc = "";
                    }
                    printer.feedLine(4);
                }

                //Note
                if (line.getNote() != null && !line.getNote().isEmpty()) {
                    printer.printText("note : ");
                    printer.feedLine(4);
                    String noteOld = line.getNote();
                    // Each note line is wrapped on its own at 48 characters; empty pieces from
                    // consecutive newlines are skipped by the isEmpty check.
                    String noteNew[] = noteOld.split("\n");
                    for (String n : noteNew) {
                        while (!n.isEmpty()) {
                            String sn = "";
                            if (n.length() > 48) {
                                sn = n.substring(0, 48);
                                n = n.substring(48);
                            } else {
                                sn = n;
                                n = "";
                            }
                            printer.printText(sn);
                            printer.feedLine(4);
                        }
                    }
                }
            }

            printer.printText("================================================");
            printer.feedLine(4);
            s = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            // foo is the gap between label and number that puts the formatted total quantity flush
            // with column 48.
            foo = 48 - app.getQuantityFormat().format(request.getTotalQuantity()).length() - s.length();
            s = s + repeat(" ", foo) + app.getQuantityFormat().format(request.getTotalQuantity());
            printer.printText(s);
            printer.feedLine(4);
            // Blank lines after the total advance the paper before the connection is closed by
            // print().
            printer.feedLine(4);
            printer.printText(" ");
            printer.feedLine(4);
            printer.printText(" ");
            printer.feedLine(4);
            printer.printText(" ");
            printer.feedLine(4);
            printer.printText(" ");
            printer.feedLine(4);
            printer.printText(" ");
            printer.feedLine(4);
            printer.printText(" ");
        } catch (EposException ex) {
            // Any EposException stops the remaining output, and print() then returns 1.
            printFailed = true;
            ex.printStackTrace();
        }
    }

    /**
     * Returns s repeated count times; a zero or negative count yields an empty string, which the
     * padding code relies on when text overflows the width.
     */
    public String repeat(String s, int count) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 1; i <= count; i++)
            stringBuffer.append(s);
        return stringBuffer.toString();
    }
}
