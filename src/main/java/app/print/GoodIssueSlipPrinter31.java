/*
 * Formats a goods-issue document as a plain-text slip 31 characters wide and sends it line by line
 * to a Bluetooth printer. The constructor only stores the device, document and application and
 * creates the BluetoothPrinter. print() connects, then writes the header, partner block, item
 * lines and total inside one try block, flushes, and schedules a delayed disconnect on a
 * background thread. pad() supplies every run of spaces used for centring and right alignment.
 * Every column position comes from the literal width 31, which also sets the length of the
 * separator lines.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

/**
 * class for goods issue printing in 31 characters width
 */

public class GoodIssueSlipPrinter31 {

    private GoodIssue goodIssue;
    private iReapApplication app;
    /**
     * Not final: the delayed disconnect thread in print() sets it to null after closing the
     * connection.
     */
    private BluetoothPrinter printer;
    private BluetoothDevice device;

    public GoodIssueSlipPrinter31(BluetoothDevice device, GoodIssue goodIssue, iReapApplication app) {
        this.device = device;
        this.goodIssue = goodIssue;
        this.app = app;

        this.printer = new BluetoothPrinter();
    }

    public void print() {

        // The result of connect() decides the whole path. On false, nothing is written and only an
        // error is logged. On true, the slip is written and the delayed disconnect is always
        // started afterwards, even if writing threw.
        if (printer.connect(device)) {

            try {

                printer.reset();

                // blank line, for separating ---
                printer.writeLine("");

                app.getPrintCustomerAddress();

                // doc title
                String docTitle = "* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *";
                // Centres the title by putting half of the spare width in front of it, and integer
                // division drops an odd leftover space. For example, a 10-character name gives a
                // 22-character title and (31 - 22) / 2 = 4 leading spaces. A title longer than 31
                // gives a negative count, which pad() turns into no spaces.
                int padSize = (31 - docTitle.length()) / 2;
                String docTopPad = pad(" ", padSize);
                printer.writeLine(docTopPad + docTitle);

                // blank line, for separating ---
                printer.writeLine("");

                // store name
                printer.writeLine(app.getStoreName());

                printer.writeLine("===============================");

                // doc num: date   
                printer.writeLine(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(goodIssue.getDocDate()));
                // Pads "No" to the length of the date label so that both colons fall in the same
                // column. A 4-character label gives 4 - 2 = 2 spaces. A label shorter than 2
                // characters gives no padding.
                String padStr = pad(" ", (app.getResources().getString(R.string.text_printissue_date)).length() - 2);
                printer.writeLine("No" + padStr + " : " + goodIssue.getDocNum());

                // supplier
                if (goodIssue.getPartner() != null) {
                    printer.writeLine(app.getResources().getString(R.string.text_receipt_supplier) + ": " + goodIssue.getPartner().getName());

                    // print supplier address, city, etc
                    if (app.getPrintCustomerAddress()) {
                        if (goodIssue.getPartner().getAddress() != null && goodIssue.getPartner().getAddress().isEmpty() == false) {
                            printer.writeLine(goodIssue.getPartner().getAddress());
                        }
                        if (goodIssue.getPartner().getCity() != null && goodIssue.getPartner().getCity().isEmpty() == false) {
                            printer.writeLine(goodIssue.getPartner().getCity());
                        }
                        if (goodIssue.getPartner().getState() != null && goodIssue.getPartner().getState().isEmpty() == false) {
                            printer.writeLine(goodIssue.getPartner().getState());
                        }
                        if (goodIssue.getPartner().getCountry() != null && goodIssue.getPartner().getCountry().isEmpty() == false) {
                            printer.writeLine(goodIssue.getPartner().getCountry());
                        }
                        if (goodIssue.getPartner().getPostal() != null && goodIssue.getPartner().getPostal().isEmpty() == false) {
                            printer.writeLine(goodIssue.getPartner().getPostal());
                        }
                    }
                }

                printer.writeLine("===============================");

                for (GoodIssue.Line line : goodIssue.getLines()) {
                    // article code, qty
                    String qtyStr = app.getQuantityFormat().format(line.getQuantity());
                    // A non-empty unit of measure is put in parentheses in front of the formatted
                    // quantity, so the number itself stays at the right edge.
                    if (line.getArticle().getUom().isEmpty() == false) {
                        qtyStr = " (" + line.getArticle().getUom() + ") " + qtyStr;
                    }

                    // Right-aligns the quantity. For example, an item code of 4 characters and a
                    // quantity string of 9 leave 31 - 4 - 9 = 18 spaces. When code and quantity
                    // together exceed 31 the count is negative, pad() returns "", and the two run
                    // together with no gap.
                    int pad = 31 - line.getArticle().getItemCode().length() - qtyStr.length();
                    String padding = pad(" ", pad);
                    String itemCode = line.getArticle().getItemCode();

                    printer.writeLine(itemCode + padding + qtyStr);

                    // item description

                    String text = line.getArticle().getDescription();

                    // Wraps the description into 31-character chunks, each written as its own
                    // line. A 70-character text prints as 31, 31 and 8 characters, and an empty
                    // description prints nothing. A null description would throw here and end the
                    // slip through the catch below.
                    while (text.length() > 0) {
                        if (text.length() > 31) {
                            String t = text.substring(0, 31);
                            text = text.substring(31);
                            printer.writeLine(t);
                        } else {
                            if (text.length() == 31) {
                                printer.writeLine(text);
                            } else {
                                printer.writeLine(text);
                            }
                            text = "";
                        }
                    }

                    // item note
                    if (line.getNote() != null && (line.getNote().isEmpty() == false)) {
                        printer.writeLine("note : ");

                        // Each line of the note is wrapped on its own at 31 characters.
                        // String.split drops trailing empty pieces, and an empty piece between two
                        // newlines leaves the inner loop at once, so blank note lines are not
                        // printed.
                        String[] noteLines = line.getNote().split("\n");

                        for (String nl : noteLines) {
                            String note = nl;

                            while (note.length() > 0) {
                                if (note.length() > 31) {
                                    String t = note.substring(0, 31);
                                    note = note.substring(31);
                                    printer.writeLine(t);
                                } else {
                                    if (note.length() == 31) {
                                        printer.writeLine(note);
                                    } else {
                                        printer.writeLine(note);
                                    }
                                    note = "";
                                }
                            }
                        }
                    }
                }

                printer.writeLine("===============================");
                String summLabel = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String summAmount = app.getQuantityFormat().format(goodIssue.getTotalQuantity());

                // Keeps the label at the left and the total at the right edge of the 31 columns.
                // An overlong pair gets no padding.
                String summaryGroupPadding = pad(" ", (31 - summLabel.length()) - summAmount.length());
                String printLine = summLabel + summaryGroupPadding + summAmount;

                printer.writeLine(printLine);

                // Two lines holding a single space end the slip before the final flush() call.
                printer.writeLine(" ");
                printer.writeLine(" ");

                printer.flush();
            } catch (Exception e) {
                // Any exception stops the rest of the slip. String.valueOf logs "null" when the
                // exception carries no message.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }


            // Starts after the try/catch, so it runs whether writing succeeded or failed. It waits
            // 5000 ms on a new thread, so print() returns at once, then disconnects and leaves the
            // printer field null.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {

                    }

                    printer.disconnect();
                    printer = null;
                }
            }).start();

        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }


    }

    /**
     * Returns c repeated p times. A zero or negative p yields an empty string, which the width
     * calculations depend on when text is wider than the slip.
     */
    public String pad(String c, int p) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= p; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

}
