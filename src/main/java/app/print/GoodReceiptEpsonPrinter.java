/*
 * Prints a goods-receipt slip 48 columns wide on an EposPrinter, sending one printText call per
 * row, each followed by feed(4). printAndDisconnect is the entry point: it checks the printer
 * status, runs printReceipt, disconnects and turns the printFailed flag into a 0 or 1 result.
 * printReceipt lays out a centred title, the date and document number, the optional supplier and
 * address, and for each receipt line the item code and quantity with its wrapped description and
 * notes. It then prints the total quantity and ends with blank rows. Widths are padded with
 * repeat(), which yields nothing for negative counts.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

import bluetooth2.EposPrinter;

public class GoodReceiptEpsonPrinter {

    private iReapApplication app;
    private GoodReceipt receipt;
    private EposPrinter printer;
    /**
     * Set by printReceipt when an EposException is caught and reset by printAndDisconnect before
     * each run, so it reflects only the latest print.
     */
    private boolean printFailed;
    /**
     * Raw ESC/POS select-justification commands (ESC a n, where n is 0 for left, 1 for centre and
     * 2 for right); printReceipt sends only alignLeft, and the title is centred with spaces
     * instead.
     */
    byte[] alignLeft = { 27, 97, 0 };
    byte[] alignCenter = { 27, 97, 1 };
    byte[] alignRight = { 27, 97, 2 };

    public GoodReceiptEpsonPrinter(EposPrinter print, GoodReceipt rec, iReapApplication ireapApp) {
        this.printer = print;
        this.receipt = rec;
        this.app = ireapApp;
    }

    /**
     * Prints only when getStatus() is 0, then disconnects and returns 0, or 1 if printing raised
     * an EposException. Any other status returns
     * 1 and leaves the connection to the caller.
     */
    public int printAndDisconnect() {
        // Only EposException is caught inside printReceipt, so the disconnect below still runs
        // after such a failure; any other exception leaves this method before disconnect is
        // reached.
        if (this.printer.getStatus() == 0) {
            printFailed = false;
            printReceipt();
            printer.disconnect();
            return printFailed ? 1 : 0;
        }
        return 1;
    }

    public void printReceipt() {
        try {
            printer.feed(4);
            printer.setLineSpacing(10, 1);

            printer.sendBytes(alignLeft);

            String string = "* * * "+app.getResources().getString(R.string.text_printgoodreceipt_name)+" * * *";
            // Centres the title in 48 columns: a 30-character title gives x = 18 and w = 9 leading
            // spaces; a title over 48 characters gets none, because repeat returns an empty string
            // for negative counts.
            int x = 48-string.length();
            int w = x/2;
            String tt = repeat(" ", w) + string;

            printer.printText(tt);
            printer.feed(4);
            // A single space prints a visually empty row between the title and the separator.
            printer.printText(" ");
            printer.feed(4);
            printer.printText("================================================");
            printer.feed(4);
            printer.printText(app.getResources().getString(R.string.text_printissue_date)+" : "+app.getDateFormat().format(receipt.getDocDate()));
            printer.feed(4);
            // Pads "No" to the length of the date label so the colons align: a 6-character label
            // gives 4 spaces, and labels of 2 characters or fewer add none.
            String s =app.getResources().getString(R.string.text_printissue_date).length()<=2?"":repeat(" ",app.getResources().getString(R.string.text_printissue_date).length()-2);
            printer.printText("No"+s+" : "+receipt.getDocNum());
            printer.feed(4);
            if (receipt.getPartner() != null) {
                printer.printText(app.getResources().getString(R.string.text_receipt_supplier)+
                        ": " + receipt.getPartner().getName());
                printer.feed(4);
                // The supplier's address parts are gated by the customer-address setting, and each
                // part is skipped when it is null or empty.
                if (app.getPrintCustomerAddress()) {
                    if (receipt.getPartner().getAddress() != null && !receipt.getPartner().getAddress().isEmpty()) {
                        printer.printText(receipt.getPartner().getAddress());
                        printer.feed(4);
                    }
                    if (receipt.getPartner().getCity() != null && !receipt.getPartner().getCity().isEmpty()) {
                        printer.printText(receipt.getPartner().getCity());
                        printer.feed(4);
                    }
                    if (receipt.getPartner().getState() != null && !receipt.getPartner().getState().isEmpty()) {
                        printer.printText(receipt.getPartner().getState());
                        printer.feed(4);
                    }
                    if (receipt.getPartner().getCountry() != null && !receipt.getPartner().getCountry().isEmpty()) {
                        printer.printText(receipt.getPartner().getCountry());
                        printer.feed(4);
                    }
                    if (receipt.getPartner().getPostal() != null && !receipt.getPartner().getPostal().isEmpty()) {
                        printer.printText(receipt.getPartner().getPostal());
                        printer.feed(4);
                    }
                }
            }
            printer.printText("================================================");
            printer.feed(4);

            for (GoodReceipt.Line line : receipt.getLines()) {
                // The quantity text is " (UOM) qty" when a unit exists and just the quantity
                // otherwise; with " (KG) 2.5" (9 characters) and a 10-character code, gap = 48 -
                // 10 - 9 = 29, which pushes the quantity to end at column 48.
                String qtyLine = (line.getArticle().getUom().isEmpty() ?
                        "" :
                        " ("+line.getArticle().getUom()+") ") + app.getQuantityFormat().format(line.getQuantity());
                int gap = 48 - line.getArticle().getItemCode().length() - qtyLine.length();
                printer.printText(line.getArticle().getItemCode()+repeat(" ", gap)+qtyLine);
                printer.feed(4);
                String itemDesc = line.getArticle().getDescription();
                // Breaks the description into 48-character rows: 100 characters print as 48, 48
                // and 4, and an empty description prints no row.
                while (itemDesc.length() > 0) {
                    String chunk;
                    if (itemDesc.length() > 48) {
                        chunk = itemDesc.substring(0, 48);
                        itemDesc = itemDesc.substring(48);
                    } else {
                        chunk = itemDesc;
                        itemDesc = "";
                    }
                    printer.printText(chunk);
                    printer.feed(4);
                }
                if (line.getNote()!=null && !line.getNote().isEmpty()) {
                    printer.printText("note : ");
                    printer.feed(4);
                    // The note is split on newlines and each piece is wrapped at 48; empty pieces,
                    // such as those from consecutive newlines, print nothing.
                    String[] arr = line.getNote().split("\n");
                    for (String noteLine : arr) {

                        while(!noteLine.isEmpty()) {
                            String pt;
                            if (noteLine.length() > 48) {
                                pt=noteLine.substring(0,48);
                                noteLine = noteLine.substring(48);
                            } else {
                                pt=noteLine;
                                noteLine="";
                            }
                            printer.printText(pt);
                            printer.feed(4);
                        }
                    }
                }
            }
            printer.printText("================================================");
            printer.feed(4);
            String ls = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
            String rs = app.getQuantityFormat().format(receipt.getTotalQuantity());
            // Right-aligns the total quantity within 48 columns; a negative remainder yields no
            // padding rather than an error.
            String repeat = repeat(" ", 48 - rs.length() - ls.length());
            printer.printText(ls+repeat+rs);
            printer.feed(4);
            // The trailing feeds and single-space rows add blank output after the total, before
            // printAndDisconnect disconnects.
            printer.feed(4);
            printer.printText(" ");
            printer.feed(4);
            printer.printText(" ");
            printer.feed(4);
            printer.printText(" ");
            printer.feed(4);
            printer.printText(" ");
            printer.feed(4);
            printer.printText(" ");
            printer.feed(4);
            printer.printText(" ");
        } catch (final EposException e) {
            // The exception is not rethrown; printAndDisconnect reads this flag and returns 1.
            printFailed = true;
            e.printStackTrace();
        }
    }
    /**
     * Returns str concatenated the given number of times, or an empty string when the count is
     * zero or negative.
     */
    public String repeat(String str, int times)
    {
        StringBuffer ret = new StringBuffer();
        for (int i = 1; i <= times; ++i)
        {
            ret.append(str);
        }
        return ret.toString();
    }
}
