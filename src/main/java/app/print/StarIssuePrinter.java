/*
 * Builds a goods-issue slip as a 32-column command buffer and writes it to a port supplied by the
 * caller. buildReceiptData starts a document on a StarPrinter from PrinterFactory and adds a
 * centered title, the store and document header, the partner details, one block per issue line and
 * a right-aligned total quantity. It then feeds four lines, cuts, and returns the accumulated
 * bytes. print calls buildReceiptData, writes the whole buffer in one writePort call, and releases
 * the port in a finally block. Text is encoded as US-ASCII throughout.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import java.nio.charset.Charset;
import star.PrinterFactory;
import star.StarPrinter;

/**
 * Builds a goods-issue slip as StarPRNT command bytes and sends them over the supplied
 * StarIOPort, using the same 32-column layout as the Bluetooth slip.
 */
public class StarIssuePrinter {
    /**
     * These are set once by the constructor; connection is set to null after print releases the
     * port.
     */
    private iReapApplication app;
    private StarIOPort connection;
    private GoodIssue issue;

    public StarIssuePrinter(GoodIssue issue, iReapApplication app, StarIOPort connection) {
        this.issue = issue;
        this.app = app;
        this.connection = connection;
    }

    /**
     * startDocument is called before anything else is added, and getData at the end returns
     * everything added since; the method only builds bytes and never touches the port.
     */
    public byte[] buildReceiptData() {
        StarPrinter printer = PrinterFactory.create(PrinterFactory.PrinterModel.StarPRNT);
        printer.startDocument();

        String text;
        // With US-ASCII, String.getBytes replaces any character outside ASCII, such as an accented
        // letter in a name or localized label, with '?'.
        Charset ascii = Charset.forName("US-ASCII");

        try {
            printer.newLine();

            // The alignment command is sent only when the print-logo setting is on.
            if(app.getPrintLogo()) {
                printer.setAlignment( StarPrinter.Alignment.Normal, 1);
            }
                // This newLine and everything below it run regardless of the logo setting; only
                // the alignment call above is conditional.
                printer.newLine();

                String header = "* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *";
                // Centers the title in 32 columns: a 22-character header gives (32 - 22) / 2 = 5
                // leading spaces.
                int gap = (32 - header.length()) / 2;
                text = repeatString(" ", gap) + header;
                printer.write(text.getBytes(ascii));

                printer.newLine();
                printer.write(app.getStoreName().getBytes(ascii));
                printer.write("================================".getBytes(ascii));

                text = app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(issue.getDocDate());
                printer.write(text.getBytes(ascii));

                // Pads "No" to the width of the date label so the colons align; a 6-character
                // label gives 4 spaces.
                String pad = repeatString(" ", app.getResources().getString(R.string.text_printissue_date).length()-2);
                text = "No" + pad + " : " + issue.getDocNum();
                printer.write(text.getBytes(ascii));

                if (issue.getPartner() != null) {
                    text = app.getResources().getString(R.string.text_receipt_supplier) + ": " + issue.getPartner().getName();
                    printer.write(text.getBytes(ascii));

                    // Partner address parts depend on getPrintCustomerAddress. Null or empty parts
                    // are skipped.
                    if (app.getPrintCustomerAddress()) {
                        if (issue.getPartner().getAddress() != null && !issue.getPartner().getAddress().isEmpty())
                            printer.write(issue.getPartner().getAddress().getBytes(ascii));
                        if (issue.getPartner().getCity() != null && !issue.getPartner().getCity().isEmpty())
                            printer.write(issue.getPartner().getCity().getBytes(ascii));
                        if (issue.getPartner().getState() != null && !issue.getPartner().getState().isEmpty())
                            printer.write(issue.getPartner().getState().getBytes(ascii));
                        if (issue.getPartner().getCountry() != null && !issue.getPartner().getCountry().isEmpty())
                            printer.write(issue.getPartner().getCountry().getBytes(ascii));
                        if (issue.getPartner().getPostal() != null && !issue.getPartner().getPostal().isEmpty())
                            printer.write(issue.getPartner().getPostal().getBytes(ascii));
                    }
                }
                printer.write("================================".getBytes(ascii));

                for (GoodIssue.Line line : issue.getLines()) {
                    // Builds the quantity text with the unit in parentheses when present. Item
                    // code "B7", unit "KG" and quantity "3" give " (KG) 3" (7 chars), leaving 32 -
                    // 2 - 7 = 23 spaces so the quantity ends at column 32.
                    String price = (!line.getArticle().getUom().isEmpty() ? " (" + line.getArticle().getUom() + ") " : "") + app.getQuantityFormat().format(line.getQuantity());
                    String space = repeatString(" ", 32 - line.getArticle().getItemCode().length() - price.length());
                    printer.write((line.getArticle().getItemCode() + space + price).getBytes(ascii));

                    text = line.getArticle().getDescription();
                    // The description goes out in 32-character pieces, so 40 characters become
                    // writes of 32 and 8; an empty description writes nothing.
                    while (text.length() > 0) {
                        String desc;
                        if (text.length() > 32) {
                            desc = text.substring(0, 32);
                            text = text.substring(32);
                            printer.write(desc.getBytes(ascii));
                        } else {
                            printer.write(text.getBytes(ascii));
                            text = "";
                        }
                    }
                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        printer.write("note : ".getBytes(ascii));
                        // Each note line is wrapped separately at 32 characters, and empty note
                        // lines are skipped by the inner loop.
                        String[] noteLines = line.getNote().split("\n");
                        for (String noteLine : noteLines) {
                            String note = noteLine;
                            while (!note.isEmpty()) {
                                if (note.length() > 32) {
                                    text = note.substring(0, 32);
                                    note = note.substring(32);
                                } else {
                                    text = note;
                                    note = "";
                                }
                                printer.write(text.getBytes(ascii));
                            }
                        }
                    }
                }
                printer.write("================================".getBytes(ascii));

                String total = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String totQty = app.getQuantityFormat().format(issue.getTotalQuantity());
                // Right-aligns the total quantity; if the label and value exceed 32 characters,
                // the negative count yields no padding.
                String totalSpace = repeatString(" ", 32 - totQty.length() - total.length());
                text = total + totalSpace + totQty;
                printer.write(text.getBytes(ascii));

                printer.newLine();
                printer.newLine();
                printer.newLine();
                printer.newLine();
                // Four newLines feed the slip before a partial cut with feed ends the document.
                printer.cut(StarPrinter.CutType.PartialCutWithFeed);

        } catch (EposException e) {
            // On an EposException the rest of the slip is skipped, but the bytes built so far are
            // still returned and sent by print.
            e.printStackTrace();
        }

        return printer.getData();
    }

    /**
     * The connection is always disconnected and cleared afterwards, so an instance prints once. A
     * StarIOPortException from the write is logged and rethrown.
     */
    public void print() throws StarIOPortException {
        try {
            try {
                byte[] commands = buildReceiptData();
                // Sends the whole buffer from offset 0 in a single call.
                connection.writePort(commands, 0, commands.length);
            } catch (StarIOPortException e) {
                e.printStackTrace();
                throw e;
            }
        } finally {
            if (connection != null) {
                try {
                    // Releasing in finally frees the port even when building or writing fails. A
                    // failure to release is printed and not rethrown, so it cannot replace the
                    // write's exception.
                    StarIOPort.releasePort(connection);
                    connection = null;
                } catch (StarIOPortException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns text repeated count times; a count of zero or less gives an empty string.
     */
    public String repeatString(String text, int count) {
        StringBuffer temp = new StringBuffer();
        for(int i=1; i<=count; i++) temp.append(text);
        return temp.toString();
    }

}
