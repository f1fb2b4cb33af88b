/*
 * Formats a good issue document as a 48-column text receipt and sends it through an EposPrinter.
 * printIfConnected connects, clears printFailed, runs buildReceipt and disconnects, then turns the
 * outcome into 0 or 1. buildReceipt emits the title, date and number, an optional partner block,
 * one block per line item with wrapped description and note, then the total quantity, with feed(4)
 * after each text piece. Right-aligned columns come from padding with repeatChars to a fixed width
 * of 48 characters.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import bluetooth2.EposPrinter;

public class EposGoodIssuePrinter {
    /**
     * Sent once through addCommand, before any receipt text is added.
     */
    byte[] alignLeft = {0x1B, 'a', 0x00};
    byte[] alignCenter = {0x1B, 'a', 0x01};
    byte[] alignRight = {0x1B, 'a', 0x02};

    private EposPrinter printer;
    private iReapApplication application;
    private GoodIssue goodIssue;
    /**
     * Set by buildReceipt when it catches an EposException; printIfConnected clears it before each
     * build and reads it afterwards.
     */
    private boolean printFailed;


    public EposGoodIssuePrinter(EposPrinter printer, GoodIssue goodIssue, iReapApplication application) {
        this.printer = printer;
        this.goodIssue = goodIssue;
        this.application = application;
    }

    /**
     * Returns 0 after a successful connect, or 1 when building the receipt hit an EposException,
     * which buildReceipt catches itself. Returns 1 when connect does not return 0.
     */
    public int printIfConnected() {
        if (printer.connect() == 0) {
            // Cleared before the build so that a failure from an earlier call does not make this
            // call return 1.
            printFailed = false;
            buildReceipt();
            // Disconnect still runs after a failed build, because buildReceipt catches
            // EposException rather than throwing it.
            printer.disconnect();

            return printFailed ? 1 : 0;
        }

        return 1;
    }

    /**
     * Being public, this can run without printIfConnected, and then printFailed is not cleared
     * first. An EposException stops the receipt at the failing call and skips everything after it.
     */
    public void buildReceipt() {
        try {
            printer.feed(4);

            printer.setLineSpacing(10, 1);
            printer.addCommand(alignLeft);

            // header
            String title = "* * * " + this.application.getResources().getString(R.string.text_printissue_name) + " * * *";
            // Centers the title in 48 columns: a 20-character title gets (48 - 20) / 2 = 14
            // leading spaces. A title longer than 48 gives a negative fill, which repeatChars
            // turns into no padding.
            int fill = (48 - title.length()) / 2;
            String header = repeatChars(" ", fill) + title;
            printer.addText(header);
            printer.feed(4);

            printer.addText(" ");
            printer.feed(4);
            printer.addText("================================================");
            printer.feed(4);

            printer.addText(this.application.getResources().getString(R.string.text_printissue_date) + " : " + this.application.getDateFormat().format(goodIssue.getDocDate()));
            printer.feed(4);
            // Pads "No" to the date label's length so the colons line up: a 4-character label
            // gives 2 spaces, so "No" plus padding is as wide as the label. A label shorter than 2
            // characters gets no padding.
            String padDocNum = repeatChars(" ", this.application.getResources().getString(R.string.text_printissue_date).length() - 2);
            printer.addText("No" + padDocNum + " : " + goodIssue.getDocNum());
            printer.feed(4);

            if (goodIssue.getPartner() != null) {
                printer.addText(this.application.getResources().getString(R.string.text_receipt_supplier) + ": " + goodIssue.getPartner().getName());
                printer.feed(4);

                // Address parts print only when getPrintCustomerAddress() is true. Null or empty
                // parts are skipped.
                if (this.application.getPrintCustomerAddress()) {
                    if (goodIssue.getPartner().getAddress() != null && ! goodIssue.getPartner().getAddress().isEmpty()) {
                        printer.addText(goodIssue.getPartner().getAddress());
                        printer.feed(4);
                    }

                    if (goodIssue.getPartner().getCity() != null && ! goodIssue.getPartner().getCity().isEmpty()) {
                        printer.addText(goodIssue.getPartner().getCity());
                        printer.feed(4);
                    }

                    if (goodIssue.getPartner().getState() != null && ! goodIssue.getPartner().getState().isEmpty()) {
                        printer.addText(goodIssue.getPartner().getState());
                        printer.feed(4);
                    }

                    if (goodIssue.getPartner().getCountry() != null && ! goodIssue.getPartner().getCountry().isEmpty()) {
                        printer.addText(goodIssue.getPartner().getCountry());
                        printer.feed(4);
                    }

                    if (goodIssue.getPartner().getPostal() != null && ! goodIssue.getPartner().getPostal().isEmpty()) {
                        printer.addText(goodIssue.getPartner().getPostal());
                        printer.feed(4);
                    }
                }
            }

            printer.addText("================================================");
            printer.feed(4);

            // lines
            for(GoodIssue.Line line : goodIssue.getLines()) {
                String uom = "";
                if (! line.getArticle().getUom().isEmpty()) {
                    uom = " (" + line.getArticle().getUom() + ") ";
                }
                uom += application.getQuantityFormat().format(line.getQuantity());
                int lenItemCode = line.getArticle().getItemCode().length();
                // Right-aligns unit and quantity: item code "A100" (4) with " (pcs) 5" (8) leaves
                // 48 - 4 - 8 = 36 spaces. When the two together exceed 48, the gap is negative and
                // no padding is added.
                int fillGap = 48 - lenItemCode - uom.length();
                String padQty = repeatChars(" ", fillGap);
                printer.addText(line.getArticle().getItemCode() + padQty + uom);
                printer.feed(4);

                String text = line.getArticle().getDescription();
                // Wraps the description into 48-character rows: 100 characters print as 48, 48 and
                // 4. An empty description prints nothing.
                while (text.length() > 0) {
                    String lineText = "";
                    if (text.length() > 48) {
                        lineText = text.substring(0,48);
                        text = text.substring(48);
                    } else {
                        lineText = text;
                        text = "";
                    }
                    printer.addText(lineText);
                    printer.feed(4);
                }

                if (line.getNote() != null && ! line.getNote().isEmpty()) {
                    printer.addText("note : ");
                    printer.feed(4);

                    // Each note line is wrapped on its own at 48 characters. Empty pieces, such as
                    // those from consecutive newlines, print nothing because the inner loop never
                    // runs.
                    String allLines[] = line.getNote().split("\n");
                    for(String lastLine : allLines)
                    {
                        String nextLine = "";
                        while(! lastLine.isEmpty()) {
                            if (lastLine.length() > 48) {
                                nextLine = lastLine.substring(0,48);
                                lastLine = lastLine.substring(48);
                            } else {
                                nextLine = lastLine;
                                lastLine = "";
                            }
                            printer.addText(nextLine);
                            printer.feed(4);
                        }
                    }
                }
            }

            printer.addText("================================================");
            printer.feed(4);

            // footer
            String totalLabel = this.application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            String totalQty = application.getQuantityFormat().format(goodIssue.getTotalQuantity());

            // Right-aligns the total against its label in the same 48 columns, with no padding
            // when the two together are wider.
            int fillGap = 48 - totalLabel.length() - totalQty.length();
            String padTotal = repeatChars(" ", fillGap);
            printer.addText(totalLabel + padTotal + totalQty);
            printer.feed(4);


            // Blank text pieces alternating with feed(4) add trailing space after the total. The
            // sequence ends on addText, not on a feed.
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
            e.printStackTrace();
        }
    }

    /**
     * Concatenates s n times. For n of zero or less the loop never runs and the result is empty,
     * so the negative widths above cause no error.
     */
    public String repeatChars(String s, int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
