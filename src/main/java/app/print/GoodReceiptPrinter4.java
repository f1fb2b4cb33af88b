/*
 * Lays out a goods receipt in 32-column rows and prints each row as soon as it is formed. The rows
 * are a centred title, a blank row, the store name, the date and number, an optional supplier
 * block, one group per receipt line and a right-aligned total. Because rows go out one by one, a
 * failure partway leaves the earlier rows already printed. The constructor creates the printer,
 * and printGoodReceipt connects, prints and schedules the close. So printGoodReceipt works with
 * whichever printer the most recent constructor, on any instance, stored in the shared field.
 * Padding comes from repeatString, so an over-wide field overflows its row rather than failing.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;
import device.ReceiptPrinter;

/**
 * Prints a goods receipt as 32-character rows through ReceiptPrinter. Each text row is a printText()
 * call followed by lineFeed(1).
 */
public class GoodReceiptPrinter4 {
    private GoodReceipt receipt;
    private iReapApplication app;
    /**
     * This field is static, so all instances share one printer. Each constructor call replaces it,
     * and the delayed thread in printGoodReceipt later closes the printer it printed with.
     */
    static ReceiptPrinter printer;

    public GoodReceiptPrinter4(GoodReceipt receipt, iReapApplication app) {
        this.receipt = receipt;
        this.app = app;

        // Every construction installs a new printer, and from then on a printGoodReceipt call on
        // any instance uses this one.
        printer = new ReceiptPrinter();
    }

    public void printGoodReceipt() {
        // Printing happens only when connect() returns 0. Any other value only logs.
        int connectionStatus = printer.connect();
        if (connectionStatus == 0) {
            try {
                // print header
                String header = "* * * ";
                header += String.valueOf(app.getResources().getString(R.string.text_printgoodreceipt_name));
                header += " * * *";
                // Integer division drops the odd space. A 7-character title makes a 19-character
                // header, and (32 − 19) / 2 = 6 leading spaces. A header longer than 32 gives a
                // negative count and no padding.
                int paddingLeft = (32 - header.length()) / 2;
                String padding = repeatString(" ", paddingLeft);
                printer.printText(padding + header, 0, 0, 0);
                printer.lineFeed(1);
                // Empty text followed by a line feed leaves one blank row between the title and
                // the store name.
                printer.printText("", 0, 0, 0);
                printer.lineFeed(1);
                printer.printText(app.getStoreName(), 0, 0, 0);
                printer.lineFeed(1);
                printer.printText("================================", 0, 0, 0);
                printer.lineFeed(1);

                // print receipt:# & date:
                String label1 = String.valueOf(app.getResources().getString(R.string.text_printissue_date));
                label1 += " : ";
                printer.printText(label1 + app.getDateFormat()
                        .format(receipt.getDocDate()), 0, 0, 0);
                printer.lineFeed(1);

                String label2 = "No";
                // Pads "No" to the date label's width so the colons align. A 6-character label
                // gives 6 − 2 = 4 spaces, making "No    " also 6 wide. A label shorter than 2
                // gives no padding.
                int labelLength = (String.valueOf(app.getResources().getString(R.string.text_printissue_date))).length() - 2;
                padding = repeatString(" ", labelLength);
                label2 += padding;
                printer.printText(label2 + " : " + receipt.getDocNum(), 0, 0, 0);
                printer.lineFeed(1);

                // print supplier
                if (receipt.getPartner() != null) {
                    String label3 = String.valueOf(app.getResources().getString(R.string.text_receipt_supplier))
                            + ": ";
                    printer.printText(label3 + receipt.getPartner().getName(), 0, 0, 0);
                    printer.lineFeed(1);
                    // print address, city, country
                    if (app.getPrintCustomerAddress()) {
                        if (receipt.getPartner().getAddress() != null && !receipt.getPartner().getAddress().isEmpty()) {
                            printer.printText(receipt.getPartner().getAddress(), 0, 0, 0);
                            printer.lineFeed(1);
                        }
                        if (receipt.getPartner().getCity() != null && !receipt.getPartner().getCity().isEmpty()) {
                            printer.printText(receipt.getPartner().getCity(), 0, 0, 0);
                            printer.lineFeed(1);
                        }
                        if (receipt.getPartner().getState() != null && !receipt.getPartner().getState().isEmpty()) {
                            printer.printText(receipt.getPartner().getState(), 0, 0, 0);
                            printer.lineFeed(1);
                        }
                        if (receipt.getPartner().getCountry() != null && !receipt.getPartner().getCountry().isEmpty()) {
                            printer.printText(receipt.getPartner().getCountry(), 0, 0, 0);
                            printer.lineFeed(1);
                        }
                        if (receipt.getPartner().getPostal() != null && !receipt.getPartner().getPostal().isEmpty()) {
                            printer.printText(receipt.getPartner().getPostal(), 0, 0, 0);
                            printer.lineFeed(1);
                        }
                    }
                }
                printer.printText("================================", 0, 0, 0);
                printer.lineFeed(1);

                // print details
                for (GoodReceipt.Line line : receipt.getLines()) {
                    String ucode = "";
                    // getUom() must not be null because isEmpty() is called on it directly. An
                    // empty unit leaves just the formatted quantity.
                    if (!line.getArticle().getUom().isEmpty()) {
                        ucode = " (" + line.getArticle().getUom() + ") ";
                    }
                    String qty = ucode + app.getQuantityFormat()
                            .format(line.getQuantity());
                    // Right-aligns the quantity at column 32. For example, code "B12" with
                    // quantity "10" and no unit gives 32 − 3 − 2 = 27 spaces. If the two together
                    // are wider than 32, the count is negative and the row simply runs long.
                    int spaceLength = 32 - line.getArticle()
                            .getItemCode().length() - qty.length();
                    padding = repeatString(" ", spaceLength);
                    printer.printText(line.getArticle().getItemCode() + padding + qty, 0, 0, 0);
                    printer.lineFeed(1);

                    String descr = line.getArticle().getDescription();
                    String tempS = "";
                    // Wraps the description at 32. Exactly 32 characters print as one row through
                    // the equal branch, and 33 print as rows of 32 and 1. An empty description
                    // prints no row, and a null one throws.
                    while (descr.length() > 0) {
                        if (descr.length() > 32) {
                            tempS = descr.substring(0, 32);
                            descr = descr.substring(32);
                            printer.printText(tempS, 0, 0, 0);
                            printer.lineFeed(1);
                        } else if (descr.length() == 32) {
                            tempS = descr;
                            descr = "";
                            printer.printText(tempS, 0, 0, 0);
                            printer.lineFeed(1);
                        } else {
                            printer.printText(descr, 0, 0, 0);
                            printer.lineFeed(1);
                            descr = "";
                        }
                    }

                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        printer.printText("note : ", 0, 0, 0);
                        printer.lineFeed(1);

                        // Each note line is wrapped on its own. Blank lines in the note are empty
                        // strings that the inner loop skips, so they do not print.
                        String [] note = line.getNote().split("\n");
                        String tempNoteLine = "";
                        for (String noteLine : note) {
                            tempNoteLine = noteLine;
                            while (!tempNoteLine.isEmpty()) {
                                if (tempNoteLine.length() > 32) {
                                    tempS = tempNoteLine.substring(0, 32);
                                    tempNoteLine = tempNoteLine.substring(32);
                                    printer.printText(tempS, 0, 0, 0);
                                    printer.lineFeed(1);
                                } else {
                                    printer.printText(tempNoteLine, 0, 0, 0);
                                    printer.lineFeed(1);
                                    tempNoteLine = "";
                                }
                            }
                        }
                    }
                }
                printer.printText("================================", 0, 0, 0);
                printer.lineFeed(1);

                // print total
                String label5 = String.valueOf(
                        app.getResources().getString(R.string.text_receipt_totalquantity)) + ": ";
                String qty = app.getQuantityFormat().format(receipt.getTotalQuantity());

                // Same right alignment as the item rows, with the label and its ": " counted in
                // the left part.
                int spaceLength = 32 - qty.length() - label5.length();
                padding = repeatString(" ", spaceLength);
                printer.printText(label5 + padding + qty, 0, 0, 0);
                printer.lineFeed(1);

                // leave the end line blank

                printer.printText(" ", 0, 0, 0);
                printer.lineFeed(1);
                printer.printText(" ", 0, 0, 0);
                printer.lineFeed(2);
            } catch (Exception e) {
                // Only the message is logged, without the stack trace. The delayed close below is
                // still scheduled.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // This sits outside the try, so it runs whether printing finished or threw. close() runs
            // after a 5-second wait on a background thread, even if the sleep is interrupted.
            final ReceiptPrinter usedPrinter = printer;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        // ignore
                    }
                    usedPrinter.close();
                }
            }).start();
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates s the given number of times. A zero or negative count returns an empty string,
     * which keeps the negative paddings above harmless.
     */
    public String repeatString(String s, int times) {
        StringBuffer buff = new StringBuffer();
        for (int i = 1; i <= times; i++) {
            buff.append(s);
        }
        return buff.toString();
    }
}
