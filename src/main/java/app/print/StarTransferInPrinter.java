/*
 * Builds a transfer-in receipt as StarPRNT command bytes and writes them to a Star port.
 * buildCommands lays out a 32-column slip: centred title, store name, date, document number and
 * source store with aligned colons, then per line the item code left and unit plus quantity right,
 * the description wrapped at 32 characters, and a right-aligned total before a partial cut. print
 * calls buildCommands, writes the bytes and releases the port in all cases.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

import java.nio.charset.Charset;

import star.StarPrinter;
import star.PrinterFactory;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

public class StarTransferInPrinter {

    private TransferIn transfer;
    private iReapApplication app;
    /**
     * Port opened by the caller and released by print, which then sets it to null.
     */
    private StarIOPort port;

    public StarTransferInPrinter(TransferIn mmTransfer, iReapApplication mmApp, StarIOPort mmPort) {
        transfer = mmTransfer;
        app = mmApp;
        port = mmPort;
    }

    /**
     * Text is encoded as US-ASCII, so characters outside that set come out as '?' in the bytes.
     */
    public byte[] buildCommands() {
        StarPrinter builder = PrinterFactory.create(PrinterFactory.Emulation.StarPRNT);
        builder.beginDocument();
        // Every appendLine below gets bytes in this charset.
        Charset charset = Charset.forName("US-ASCII");
        try {
            builder.appendLineFeed();
            if (app.getPrintLogo()) {
                builder.appendStyle(StarPrinter.Style.Normal, 1);
            }
            // When getPrintLogo is true, a Normal style call is added before this feed.
            builder.appendLineFeed();

            // Title centering: a 24-character title gives (32 - 24) / 2 = 4 leading spaces; a
            // title over 32 gives a negative count and pad adds nothing.
            String title = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
            builder.appendLine((pad(" ", (32 - title.length()) / 2) + title).getBytes(charset));
            builder.appendLineFeed();

            builder.appendLine(app.getStoreName().getBytes(charset));
            builder.appendLine("================================".getBytes(charset));

            // The date label is padded to the source-store label's length so the three header
            // colons line up; "No" gets that length minus 2.
            String paddingHeadString = pad(" ", app.getResources().getString(R.string.transfer_in_print_store_source).length() - app.getResources().getString(R.string.text_printissue_date).length());
            builder.appendLine((app.getResources().getString(R.string.text_printissue_date) + paddingHeadString + " : " + app.getDateFormat().format(transfer.getDocDate())).getBytes(charset));
            builder.appendLine(("No" + pad(" ", app.getResources().getString(R.string.transfer_in_print_store_source).length() - 2) + " : " + transfer.getDocNum()).getBytes(charset));
            builder.appendLine((app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transfer.getSourceStore().getName()).getBytes(charset));
            builder.appendLine("================================".getBytes(charset));

            for (TransferInLine line : transfer.getLines()) {
                // With unit "pcs" and quantity 5 this yields " (pcs) 5"; an empty unit leaves just
                // the formatted quantity.
                String mmQty = (!line.getArticle().getUom().isEmpty() ? " (" + line.getArticle().getUom() + ") " : "")
                        + app.getQuantityFormat().format(line.getQuantity());
                // Code "A1" (2) and " (pcs) 5" (8) get 32 - 2 - 8 = 22 spaces, filling exactly 32
                // columns; longer text gets no padding.
                String mmPadding = pad(" ", (32 - line.getArticle().getItemCode().length()) - mmQty.length());

                builder.appendLine((line.getArticle().getItemCode() + mmPadding + mmQty).getBytes(charset));

                String desc = line.getArticle().getDescription();
                // A 70-character description prints as 32, 32 and 6 characters; an empty one
                // prints no line.
                while (desc.length() > 0) {

                    String printLine;

                    if (desc.length() > 32) {
                        printLine = desc.substring(0, 32);
                        desc = desc.substring(32);
                    } else {
                        printLine = desc;
                        desc = "";
                    }

                    builder.appendLine(printLine.getBytes(charset));
                }
            }

            builder.appendLine("================================".getBytes(charset));

            String mmTotalString = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            String mmTotalValueString = app.getQuantityFormat().format(transfer.getTotalQuantity());
            // The total label sits left and the value right, padded to 32 columns the same way as
            // item lines.
            builder.appendLine((mmTotalString + pad(" ", (32 - mmTotalValueString.length()) - mmTotalString.length()) + mmTotalValueString).getBytes(charset));

            builder.appendLineFeed();
            builder.appendLineFeed();
            builder.appendLineFeed();
            builder.appendLineFeed();
            builder.appendCutPaper(StarPrinter.CutPaperAction.PartialCutWithFeed);
        } catch (EposException ex) {
            ex.printStackTrace();
        }
        return builder.getCommands();
    }

    /**
     * A failed write is printed and rethrown. The port is nulled after release, so each
     * instance prints once.
     */
    public void print() throws StarIOPortException {
        try {
            byte[] commands = buildCommands();
            port.writePort(commands, 0, commands.length);
        } catch (StarIOPortException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // the port is released whether or not the write succeeded
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                    port = null;
                } catch (StarIOPortException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns text repeated length times; zero or a negative length returns an empty string.
     */
    public String pad(String text, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= length; i++) {
            sb.append(text);
        }
        return sb.toString();

    }
}
