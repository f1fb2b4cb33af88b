/*
 * Lays out a transfer-out document as a 48-column slip, queues it on an EposPrinter and then
 * closes the printer. printAndClose checks the printer status, clears printFailed, calls
 * printReceipt and closes. printReceipt sets printFailed when a printer call throws EposException,
 * and printAndClose turns that flag into its 0 or 1 result. Columns are aligned by counting
 * characters and inserting spaces with pad, so each width calculation assumes one character per
 * column.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import bluetooth2.EposPrinter;

public class EposTransferOutPrinter {

    /**
     * Raw command byte sequences for addCommand. printReceipt sends only alignLeft and does
     * centring and right alignment itself with space padding.
     */
    byte[] alignLeft = {27,97,0};
    byte[] alignCenter = {27,97,1};
    byte[] alignRight = {27,97,2};

    private EposPrinter printer;
    private iReapApplication app;
    private TransferOut transferOut;
    /**
     * Set only in printReceipt's catch block and reset only by printAndClose, so calling
     * printReceipt directly leaves any earlier true value in place.
     */
    private boolean printFailed;

    public EposTransferOutPrinter(EposPrinter printer, TransferOut transferOut, iReapApplication app)
    {
        this.printer = printer;
        this.transferOut = transferOut;
        this.app = app;
    }

    //print method
    public int printAndClose() {

        // Prints and closes only when the status is 0, then returns 0, or 1 if printReceipt hit
        // an error. Otherwise it returns 1 without printing and leaves the printer open for the
        // caller.
        if (printer.getStatus() == 0)
        {
            printFailed = false;
            printReceipt();
            printer.close();
            return printFailed ? 1 : 0;
        }

        return 1;
    }

    public void printReceipt()
    {
        // Only EposException is caught here. Any other exception, such as one from a null
        // description or destination store, leaves both printReceipt and printAndClose before
        // printer.close runs.
        try
        {
            final int CHAR_PER_LINE = 48;

            printer.addFeedLine(4);
            printer.setLineSpacing(10, 1);

            printer.addCommand(alignLeft);
            String heading = "* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *";

            // Centres the heading by hand. A 20-character heading gets (48 - 20) / 2 = 14 spaces.
            // A heading of 48 characters or more gives zero or a negative count, which pad turns
            // into no spaces.
            String leading = pad(" ", (CHAR_PER_LINE - heading.length()) / 2);

            printer.addText(leading + heading);
            printer.addFeedLine(4);
            printer.addText(" ");
            printer.addFeedLine(4);
            printer.addText("================================================");
            printer.addFeedLine(4);

            // Pads the date label to the length of the destination-store label so the colons of
            // the three header rows line up. For example, labels of 17 and 4 characters give 13
            // spaces. If the date label is the longer one, no padding is added.
            leading = pad(" ", app.getResources().getString(R.string.transfer_out_print_store_dest).length() - app.getResources().getString(R.string.text_printissue_date).length());
            printer.addText(app.getResources().getString(R.string.text_printissue_date) + leading + " : " + app.getDateFormat().format(transferOut.getDocDate()));
            printer.addFeedLine(4);

            // Uses the same alignment for the two-character literal "No".
            leading = pad(" ", app.getResources().getString(R.string.transfer_out_print_store_dest).length() - 2);
            printer.addText("No" + leading + " : " + transferOut.getDocNum());
            printer.addFeedLine(4);

            printer.addText(app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + transferOut.getDestinationStore().getName());
            printer.addFeedLine(4);

            printer.addText("================================================");
            printer.addFeedLine(4);

            for (TransferOutLine line : transferOut.getLines()) {
                // The unit, when present, goes in parentheses before the quantity. The item code
                // sits left and the quantity right. For example, "A100" and " (PCS) 2" are 4 and 8
                // characters, so 48 - 4 - 8 = 36 spaces go between them.
                String qty = (!line.getArticle().getUom().isEmpty() ? " (" + line.getArticle().getUom() + ") " : "") + app.getQuantityFormat().format(line.getQuantity());
                leading = pad(" ", CHAR_PER_LINE - line.getArticle().getItemCode().length() - qty.length());
                printer.addText(line.getArticle().getItemCode() + leading + qty);
                printer.addFeedLine(4);

                String desc = line.getArticle().getDescription();

                while (desc.length() > 0)
                {
                    // Cuts the description into 48-character rows, each followed by its own feed.
                    // A 100-character text prints as rows of 48, 48 and 4 characters, and an empty
                    // one prints nothing.
                    if (desc.length() > CHAR_PER_LINE) {
                        String chunk = desc.substring(0,CHAR_PER_LINE);
                        desc = desc.substring(CHAR_PER_LINE);

                        printer.addText(chunk);
                        printer.addFeedLine(4);
                    } else if(desc.length() == CHAR_PER_LINE) {

                        printer.addText(desc);
                        printer.addFeedLine(4);
                        desc = "";
                    } else {

                        printer.addText(desc);
                        printer.addFeedLine(4);
                        desc = "";
                    }
                }

            }

            printer.addText("================================================");
            printer.addFeedLine(4);

            String totalLabel = app.getResources().getString(R.string.text_receipt_totalquantity) +": ";
            String totalQty = app.getQuantityFormat().format(transferOut.getTotalQuantity());
            // Right-aligns the total with the same width subtraction as the item rows.
            leading = pad(" ", CHAR_PER_LINE - totalQty.length() - totalLabel.length());
            printer.addText(totalLabel +leading+totalQty);
            printer.addFeedLine(4);
            printer.addFeedLine(4);

            // Blank rows add trailing paper after the total before the printer is closed.
            printer.addText(" ");
            printer.addFeedLine(4);
            printer.addText(" ");
            printer.addFeedLine(4);
            printer.addText(" ");
            printer.addFeedLine(4);
            printer.addText(" ");
            printer.addFeedLine(4);
            printer.addText(" ");
            printer.addFeedLine(4);
            printer.addText(" ");

        }
        catch (EposException err) {
            // The first failing call skips all remaining lines. printAndClose still closes and
            // returns 1.
            printFailed = true;
            err.printStackTrace();
        }
    }

    /**
     * Returns ch repeated l times. For l of zero or less the loop never runs and the result is
     * empty.
     */
    public String pad(String ch,int l) {
        StringBuffer b = new StringBuffer();

        for (int i=1;i<=l;i++) { b.append(ch); }

        return b.toString();
    }
}
