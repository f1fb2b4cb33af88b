/*
 * Prints a goods-issue slip over a Bluetooth connection through BluetoothPrinter, laid out for a
 * fixed width of 32 characters. print connects to the device given to the constructor and
 * initializes the printer. It then writes the title, store name, date, document number, partner
 * with optional address, each issue line and the total quantity, and flushes. Some rows go through
 * printLine and some through write with no line end, relying on a full 32-character row to fill
 * the printed line. Once connected, the connection is closed five seconds later on a background
 * thread whether or not printing failed, after which the instance holds no printer.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

public class IssuePrinter {


    /**
     * Created in the constructor and set to null by the closing thread in print, so each instance
     * prints once.
     */
    private BluetoothPrinter printer;

    private final BluetoothDevice device;

    private final GoodIssue issue;

    private final iReapApplication app;

    public IssuePrinter(BluetoothDevice selectedDevice, GoodIssue issue, iReapApplication context) {

        this.device = selectedDevice;
        this.issue = issue;
        this.app = context;

        printer = new BluetoothPrinter();
    }

    public void print() {

        // If connect returns false, nothing is printed and only an error is logged.
        if (printer.connect(device)) {

            try {

                printer.initialize();

                String title = "* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *";
                // Centers the title in 32 columns: a 19-character title gets (32 - 19) / 2 = 6
                // spaces, and a longer title gets none.
                final String space = pad(" ", (32 - title.length()) / 2);
                printer.printLine("" + space + "* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *");
                printer.printLine("");
                printer.printLine(app.getStoreName());

                // Written as raw bytes without a line end; at exactly 32 characters it fills the
                // printed line on its own.
                String line = "================================";
                byte[] ruleBytes = line.getBytes();
                printer.write(ruleBytes);

                String s = app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(issue.getDocDate());
                printer.printLine(s);

                int dateLabelLength = app.getResources().getString(R.string.text_printissue_date).length();
                // Pads "No" so its colon lines up under the date label's colon; a label of 2
                // characters or fewer gets no padding.
                String pad = pad(" ", dateLabelLength - 2);
                s = "No" + pad + " : " + issue.getDocNum();
                printer.printLine(s);

                if (issue.getPartner() != null) {
                    s = app.getResources().getString(R.string.text_receipt_supplier) + ": " +
                            issue.getPartner().getName();
                    printer.printLine(s);

                    // The partner's address lines depend on the getPrintCustomerAddress setting.
                    // Each part is skipped when it is null or empty.
                    if (app.getPrintCustomerAddress()) {
                        if (issue.getPartner().getAddress() != null && !issue.getPartner().getAddress().isEmpty())
                            printer.printLine(issue.getPartner().getAddress());

                        if (issue.getPartner().getCity() != null && !issue.getPartner().getCity().isEmpty())
                            printer.printLine(issue.getPartner().getCity());

                        if (issue.getPartner().getState() != null && !issue.getPartner().getState().isEmpty())
                            printer.printLine(issue.getPartner().getState());

                        if (issue.getPartner().getCountry() != null && !issue.getPartner().getCountry().isEmpty())
                            printer.printLine(issue.getPartner().getCountry());

                        if (issue.getPartner().getPostal() != null && !issue.getPartner().getPostal().isEmpty())
                            printer.printLine(issue.getPartner().getPostal());
                    }
                }

                printer.write("================================".getBytes());


                for (GoodIssue.Line doclinex : issue.getLines()) {

                    String uom = "";
                    if(!doclinex.getArticle().getUom().isEmpty()) uom = " (" + doclinex.getArticle().getUom() + ") ";
                    String qty = uom + app.getQuantityFormat().format(doclinex.getQuantity());

                    // Right-aligns the quantity to column 32. For example, code "A12" (3
                    // characters) and qty " (pcs) 5" (8 characters) give 21 spaces. If code and
                    // qty together exceed 32, no padding is added and the row runs past one line,
                    // ending with a line break.
                    String pad2 = pad(" ", 32 - doclinex.getArticle().getItemCode().length() - qty.length());
                    String row = doclinex.getArticle().getItemCode() + pad2 + qty;
                    // After the padding above, any row of 32 or fewer characters is exactly 32, so
                    // the raw write fills one line just as the rules do.
                    if (row.length() > 32) {
                        printer.printLine(row);
                    } else {
                        printer.write(row.getBytes());
                    }

                    // full 32-column chunks are written raw, the printer wraps them itself
                    String desc = doclinex.getArticle().getDescription();
                    // A 70-character description goes out as 32 raw, 32 raw, then 6 through
                    // printLine. Exactly 32 characters are written raw with no extra line end, and
                    // an empty description prints nothing.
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

                    if (doclinex.getNote() != null && !doclinex.getNote().isEmpty()) {
                        printer.printLine("note : ");
                        String note = doclinex.getNote();
                        // Each note line is wrapped at 32 characters and printed with printLine;
                        // blank note lines produce no output.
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

                final String netamount = app.getQuantityFormat().format(issue.getTotalQuantity());

                // Right-aligns the total quantity to column 32; when label and total together are
                // wider, no padding is added.
                final String pad3 = pad(" ", 32 - netamount.length() - s.length());

                printer.printLine(s + pad3 + netamount);

                printer.printLine(" ");

                printer.printLine(" ");

                // Reached only when every earlier call succeeded; after an exception, nothing is
                // flushed.
                printer.flush();

            } catch (Exception e) {
                // Any exception stops the layout and is only logged; the delayed close below still
                // runs.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Closing is deferred by five seconds on a separate thread, so print returns without
            // waiting for it. An interrupted sleep only prints a stack trace before the close goes
            // ahead.
            final Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    printer.close();
                    printer = null;
                }
            });
            thread.start();

        } else
            Log.e(getClass().getName(), "cannot connect to printer");

    }



    /**
     * Returns pLength copies of the string; a zero or negative length gives an empty string.
     */
    public String pad(String _string, int pLength) {

        StringBuilder _tmp = new StringBuilder();
        for (int i = 1; i <= pLength; i++) {
            _tmp.append(_string);
        }

        return _tmp.toString();
    }


}
