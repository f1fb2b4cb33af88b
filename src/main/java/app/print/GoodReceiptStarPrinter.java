/*
 * Builds a StarPRNT command stream for a 32-column goods-receipt slip and sends it to a Star
 * printer port. buildReceiptBytes lays out the slip in order: a title, the store, the date and
 * number, the optional supplier block, one block per line item, and the total quantity. Every text
 * line is encoded as US-ASCII, so characters outside ASCII become the charset's replacement byte.
 * printReceipt writes those bytes to the port given to the constructor and then always releases
 * that port.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

import java.nio.charset.Charset;

import star.PrinterFactory;
import star.StarPrinter;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

public class GoodReceiptStarPrinter {

    private GoodReceipt receipt;
    private iReapApplication app;
    private StarIOPort connection;

    public GoodReceiptStarPrinter(GoodReceipt receipt, iReapApplication app, StarIOPort connection) {
        this.receipt = receipt;
        this.app = app;
        this.connection = connection;
    }

    public byte[] buildReceiptBytes() {

        // A fresh StarPRNT command builder is made on each call, so nothing carries over between
        // slips.
        final StarPrinter s = PrinterFactory.createCommandBuilder(PrinterFactory.PrinterModel.StarPRNT);

        s.beginDocument();
        Charset ascii = Charset.forName("US-ASCII");

        try {
            s.appendLineFeed();

            if (app.getPrintLogo())
                s.appendLogo(StarPrinter.Alignment.Normal, 1);

            s.appendLineFeed();
            // Centers the banner in 32 columns. For example, a 12-character name gives "* * * " +
            // name + " * * *" = 24 characters and (32 - 24) / 2 = 4 leading spaces. A name longer
            // than 20 characters makes this negative, and repeatString then adds no padding.
            int spaceLength = (32 - ("* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *").length()) / 2;
            String spacing = repeatString(" ", spaceLength);
            s.appendLine((spacing +"* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *").getBytes(ascii));
            s.appendLineFeed();
            s.appendLine((app.getStoreName()).getBytes(ascii));

            s.appendLine(("================================").getBytes(ascii));
            s.appendLine((app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(receipt.getDocDate())).getBytes(ascii));
            // Pads "No" to the length of the date label so both colons line up. A 4-character
            // label adds 2 spaces, giving "No  : ". A label shorter than 2 characters adds no
            // padding.
            s.appendLine(("No" + repeatString(" ", (app.getResources().getString(R.string.text_printissue_date)).length() - 2) + " : " + receipt.getDocNum()).getBytes(ascii));

            if (receipt.getPartner() != null) {
                s.appendLine((app.getResources().getString(R.string.text_receipt_supplier) + ": " + receipt.getPartner().getName()).getBytes(ascii));

                if (app.getPrintCustomerAddress()) {

                    // Each partner address field prints on its own line and is skipped when it is
                    // null or empty.
                    if(receipt.getPartner().getAddress() != null && !receipt.getPartner().getAddress().isEmpty())
                        s.appendLine((receipt.getPartner().getAddress()).getBytes(ascii));

                    if(receipt.getPartner().getCity() != null && !receipt.getPartner().getCity().isEmpty())
                        s.appendLine((receipt.getPartner().getCity()).getBytes(ascii));

                    if(receipt.getPartner().getState() != null && !receipt.getPartner().getState().isEmpty())
                        s.appendLine((receipt.getPartner().getState()).getBytes(ascii));

                    if(receipt.getPartner().getCountry() != null && !receipt.getPartner().getCountry().isEmpty())
                        s.appendLine((receipt.getPartner().getCountry()).getBytes(ascii));

                    if(receipt.getPartner().getPostal() != null && !receipt.getPartner().getPostal().isEmpty())
                        s.appendLine((receipt.getPartner().getPostal()).getBytes(ascii));
                }
            }

            s.appendLine(("================================").getBytes(ascii));

            String uom = "";
            String qty = "";
            String space;
            String leftText;
            String rightText;
            int ww;

            for (GoodReceipt.Line l : receipt.getLines()) {
                // An empty unit of measure adds no text. Otherwise it is wrapped as " (PCS) " with
                // a space on each side.
                uom = !l.getArticle().getUom().isEmpty() ? " (" + l.getArticle().getUom() + ") " : "";
                qty = app.getQuantityFormat().format(l.getQuantity());

                rightText = uom + qty;
                // Pads the space between the item code on the left and the unit plus quantity on
                // the right so the row is 32 wide. For example, code "A100" (4) with " (PCS) 12"
                // (9) gives 19 spaces. If the two parts together exceed 32, no padding is added
                // and the row runs past 32 characters.
                ww = 32 - l.getArticle().getItemCode().length() - rightText.length();
                space = repeatString(" ", ww);
                leftText = l.getArticle().getItemCode() + space + rightText;
                s.appendLine((leftText).getBytes(ascii));

                String remaining = l.getArticle().getDescription();
                String line;
                // Breaks the description into 32-character rows. A 70-character text prints as 32,
                // 32 and 6, and an empty description prints no row.
                while (remaining.length() > 0) {
                    if (remaining.length() > 32) {
                        line = remaining.substring(0, 32);
                        remaining = remaining.substring(32);
                    } else {
                        line = remaining;
                        remaining = "";
                    }

                    s.appendLine((line).getBytes(ascii));
                }

                if (l.getNote() != null && !l.getNote().isEmpty()) {
                    s.appendLine(("note : ").getBytes(ascii));
                    // Each newline-separated part of the note is chunked to 32 columns like the
                    // description. A blank part, such as a double newline, prints nothing because
                    // its loop never runs.
                    String notes[] = l.getNote().split("\n");
                    String note;
                    for (String n : notes) {
                        while (!n.isEmpty()) {
                            if (n.length() > 32) {
                                note = n.substring(0, 32);
                                n = n.substring(32);
                            } else {
                                note = n;
                                n = "";
                            }

                            s.appendLine((note).getBytes(ascii));
                        }
                    }
                }
            }

            String title;
            String blanks;
            String amount;

            s.appendLine(("================================").getBytes(ascii));

            title = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";

            amount = app.getQuantityFormat().format(receipt.getTotalQuantity());
            // Right-aligns the total quantity by filling 32 minus the combined lengths of the
            // label and value with spaces.
            blanks = repeatString(" ", 32 - amount.length() - title.length());
            s.appendLine((title + blanks + amount).getBytes(ascii));

            s.appendLineFeed();
            s.appendLineFeed();
            s.appendLineFeed();
            s.appendLineFeed();

            // The partial cut comes after the four blank feeds so the last printed line clears the
            // cutter.
            s.appendCutPaper(StarPrinter.CutAction.PartialCutWithFeed);

        } catch (EposException e) {
            // On this exception the remaining commands are skipped, and whatever was appended so
            // far is still returned below.
            e.printStackTrace();
        }
        return s.getCommands();
    }

    public void printReceipt() throws StarIOPortException {
        try {

            // The bytes are built inside the try, so the finally below releases the port even if
            // building throws.
            byte[] b = buildReceiptBytes();
            connection.writePort(b, 0, b.length);

        } catch (StarIOPortException e) {
            e.printStackTrace();
            // Rethrown after logging so the caller sees a write failure, while the finally still
            // releases the port.
            throw e;
        } finally {
            try {
                if (connection != null) {
                    // Clearing the field after release means this instance does not hold a
                    // released port.
                    StarIOPort.releasePort(connection);
                    connection = null;
                }
            } catch (StarIOPortException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty string for zero or negative counts, which the padding arithmetic in this
     * class relies on when text overflows.
     */
    public String repeatString(String text, int repeat) {
        StringBuffer tmp = new StringBuffer();
        for (int x = 1; x <= repeat; x++) {
            tmp.append(text);
        }
        return tmp.toString();
    }


}
