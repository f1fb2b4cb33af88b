/*
 * Lays out a goods-receipt slip as Epson ePOS2 commands queued on a supplied Printer. The slip has
 * an optional logo, a centered title, the store name, the document date and number, the supplier
 * with an optional address, one block per receipt line, and the total quantity. The constructor
 * reads the receipt from the application once and picks the column width and font from the
 * configured printer model. print then uses those fields for every rule, alignment and wrap. It
 * returns false as soon as any ePOS2 call throws, and true once every command has been added.
 */
package app.print;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

public class GoodReceiptPrinter5 {

    private Printer printer;

    /**
     * Taken from the application when this object is built, so a receipt set on the application
     * afterwards is not seen by this instance.
     */
    private GoodReceipt receipt;

    private iReapApplication app;

    /**
     * Characters per line, used for the rules, centering, right alignment and wrapping; 40 by
     * default and 42 for the P20 model.
     */
    private int paperWidth = 40;

    /**
     * Font passed to addTextFont at the start of print; -1 means no font command is added.
     */
    private int fontIndex = -1;


    public GoodReceiptPrinter5(Printer printer, iReapApplication iReapApplication) {

        this.printer = printer;
        this.receipt = iReapApplication.getGoodReceipt();
        this.app = iReapApplication;

        // Only this exact model string switches to 42 columns and font 1; any other value,
        // including null, keeps the defaults.
        if("EPSON P20 Bluetooth".equals(app.getPrinterModel())){
            paperWidth = 42;
            fontIndex = 1;
        }
    }

    /**
     * Appends pad count times, so a count of 0 or less gives an empty string; the negative counts
     * from the alignment code below rely on this.
     */
    public String repeat(String pad, int count) {

        StringBuffer sb = new StringBuffer();

        for (int i = 1; i <= count; i++) {
            sb.append(pad);
        }

        return sb.toString();
    }

    public boolean print() {

        String str = "";
        try {

            if (fontIndex != -1)
                printer.addTextFont(fontIndex);

            newLine();

            // The logo is added only when the logo setting is on.
            if(app.getPrintLogo()){
                printer.addLogo(32, 32);
            }

            newLine();

            str = "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *";
            // Centers the title: at width 40, a 19-character title gets (40 - 19) / 2 = 10 spaces.
            // A title wider than the paper gives a negative count and so no padding.
            final String space = pad(" ", (paperWidth - str.length()) / 2);
            printer.addText( "" + space + "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *");

            newLine();

            newLine();

            str = app.getStoreName();
            printer.addText(str);

            newLine();

            str = repeat("=", paperWidth);
            printer.addText(str);

            newLine();

            str = app.getResources().getString(R.string.text_printissue_date) +" : " + app.getDateFormat().format(receipt.getDocDate());
            printer.addText(str);

            newLine();

            // Pads "No" so its colon lines up with the date label's: a 4-character label gives 2
            // spaces, making "No" + 2 spaces + " : " as wide as the label + " : ". A label of 2
            // characters or fewer gets no padding.
            int dateLabelLength = app.getResources().getString(R.string.text_printissue_date).length();
            String pad = pad(" ", dateLabelLength - 2);
            str = "No" + pad + " : " + receipt.getDocNum();
            printer.addText(str);

            newLine();

            if (receipt.getPartner() != null) {
                str = app.getResources().getString(R.string.text_receipt_supplier) + ": " +
                        receipt.getPartner().getName();
                printer.addText( str);

                newLine();

                // The supplier's address lines depend on the getPrintCustomerAddress setting. Each
                // part is skipped when it is null or empty.
                if(app.getPrintCustomerAddress()){
                    if (receipt.getPartner().getAddress() != null && !receipt.getPartner().getAddress().isEmpty()) {
                        str = receipt.getPartner().getAddress();
                        printer.addText( str);

                        newLine();
                    }

                    if (receipt.getPartner().getCity() != null && !receipt.getPartner().getCity().isEmpty()) {
                        str = receipt.getPartner().getCity();
                        printer.addText( str);

                        newLine();
                    }

                    if (receipt.getPartner().getState() != null && !receipt.getPartner().getState().isEmpty()) {
                        str = receipt.getPartner().getState();
                        printer.addText( str);

                        newLine();
                    }

                    if (receipt.getPartner().getCountry() != null && !receipt.getPartner().getCountry().isEmpty()) {
                        str = receipt.getPartner().getCountry();
                        printer.addText( str);

                        newLine();
                    }

                    if (receipt.getPartner().getPostal() != null && !receipt.getPartner().getPostal().isEmpty()) {
                        str = receipt.getPartner().getPostal();
                        printer.addText( str);

                        newLine();
                    }
                }
            }

            str = repeat("=", paperWidth);
            printer.addText(str);

            newLine();

            // Each line prints the item code on the left and the optional unit plus quantity
            // right-aligned to paperWidth, then the description wrapped at paperWidth, then any
            // note.
            for (GoodReceipt.Line doclinex : receipt.getLines()) {

                String uom = "";
                if(!doclinex.getArticle().getUom().isEmpty()) uom = " (" + doclinex.getArticle().getUom() + ") ";
                String qty = uom + app.getQuantityFormat().format(doclinex.getQuantity());

                // At width 40, code "A12" and quantity " (pcs) 5" (8 characters) give 40 - 3 - 8 =
                // 29 spaces. If code and quantity together exceed the width, no spaces are added
                // and the row runs on.
                String pad2 = pad(" ", paperWidth - doclinex.getArticle().getItemCode().length() - qty.length());
                printer.addText( doclinex.getArticle().getItemCode() + pad2 + qty);
                newLine();

                String desc = doclinex.getArticle().getDescription();
                // Cuts the description into paperWidth-sized pieces, each followed by a line
                // break: 90 characters at width 40 print as 40, 40 and 10. An empty description
                // prints nothing.
                while (desc.length() > 0) {

                    String rest = "";
                    String piece = desc;
                    if (desc.length() > paperWidth) {
                        piece = desc.substring(0, paperWidth);
                        rest = desc.substring(paperWidth);

                        printer.addText( piece);

                    } else if (desc.length() == paperWidth) {
                        piece = desc;
                        printer.addText( piece);

                    } else {
                        piece = desc;
                        printer.addText( piece);
                    }
                    newLine();
                    desc = rest;
                }

                if (doclinex.getNote() != null && !doclinex.getNote().isEmpty()) {
                    printer.addText("note : ");
                    newLine();
                    String note = doclinex.getNote();
                    // Each note line is wrapped at paperWidth on its own. Blank note lines print
                    // nothing because the inner loop stops on an empty string.
                    String[] notearr = note.split("\n");
                    for (String noteLine : notearr) {

                        String rest;
                        String piece = noteLine;
                        while (!piece.isEmpty()) {
                            if (piece.length() > paperWidth) {
                                rest = piece.substring(paperWidth);
                                piece = piece.substring(0, paperWidth);
                            } else {
                                rest = "";
                            }
                            printer.addText( piece);
                            newLine();
                            piece = rest;
                        }
                    }
                }
            }

            str = repeat("=", paperWidth);
            printer.addText(str);
            newLine();

            str = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";

            final String netamount = app.getQuantityFormat().format(receipt.getTotalQuantity());
            // Right-aligns the total quantity against its label the same way as the item rows; a
            // combined length over paperWidth gets no padding.
            final String pad3 = pad(" ", paperWidth - netamount.length() - str.length());

            printer.addText (str + pad3 + netamount);
            newLine();

            newLine();

            newLine();

            newLine();

            // Final paper feed after the four blank lines: 4 lines on the P20 and 9 on any other
            // model.
            if("EPSON P20 Bluetooth".equals(app.getPrinterModel())){
                printer.addFeedLine(4);
            }else{
                printer.addFeedLine(9);
            }

            return true;

        } catch (Epos2Exception e) {

            return false;
        }
    }

    /**
     * Behaves exactly like repeat: pLength copies of the string, or an empty string when pLength
     * is 0 or less.
     */
    public String pad(String _string, int pLength) {
        StringBuffer _tmp = new StringBuffer();
        for (int i = 1; i <= pLength; i++) {
            _tmp.append(_string);
        }

        return _tmp.toString();
    }


    /**
     * Declares Epos2Exception so that a failure here reaches the catch in print.
     */
    public void newLine() throws Epos2Exception {
        printer.addText("\n");
    }


}
