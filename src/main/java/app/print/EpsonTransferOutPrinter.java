/*
 * Builds a transfer-out slip for an Epson printer by queuing text and feed commands on an ePOS2
 * Printer. printTransferOut adds them and reports whether every addition succeeded, and it sends
 * nothing itself. The transfer comes from the application rather than a parameter. The printer
 * model stored in the application fixes the layout: the P20 Bluetooth model gets 42 columns and
 * font 1, and other models get 40 columns and no font command. Every centred, aligned or separator
 * row is computed from columnWidth, so the whole layout follows that choice.
 */
package app.print;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

public class EpsonTransferOutPrinter {

    private Printer printer;
    private iReapApplication app;
    private TransferOut transferOut;
    private int columnWidth = 40;
    /**
     * -1 means no font command is queued. The constructor changes it only for the P20 model.
     */
    private int fontIndex = -1;

    public EpsonTransferOutPrinter(Printer printer, iReapApplication app) {
        this.printer = printer;
        this.transferOut = app.getTransferOut();
        this.app = app;
        if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
            columnWidth = 42;
            fontIndex = 1;
        }
    }

    public String repeatText(String text, int columnWidth) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 1; i <= columnWidth; i++) {
            stringBuffer.append(text);
        }
        return stringBuffer.toString();
    }


    /**
     * Returns false when any command raises Epos2Exception. Other exceptions pass to the caller.
     */
    public boolean printTransferOut() {
        boolean success = true;

        try {

            String filler;
            String text;

            if (-1 != fontIndex) {
                printer.addTextFont(fontIndex);
            }
            
            feedLine();

            boolean print_id = app.getPrintLogo();
            //print logos
            if (print_id) {
                // The logo is added only when the print-logo setting is on.
                printer.addLogo(32, 32);
            }

            feedLine();

            //print header
            text = "* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *";
            // Centres the banner. With 42 columns, a 23-character banner gives (42 - 23) / 2 = 9
            // spaces, with integer division dropping the half column.
            filler = padding(" ", (columnWidth - text.length()) / 2);
            printer.addText(filler + text);
            feedLine();
            feedLine();

            //store name
            printer.addText(app.getStoreName());
            feedLine();

            printer.addText(repeatText("=", columnWidth));
            feedLine();

            //tanggal 
            String name = app.getResources().getString(R.string.transfer_out_print_store_dest);
            // Aligns the colons of the date, No and destination rows by padding each shorter label
            // to the destination label's length.
            filler = padding(" ", name.length() - app.getResources().getString(R.string.text_printissue_date).length());
            text = app.getResources().getString(R.string.text_printissue_date) + filler + " : " + app.getDateFormat().format(transferOut.getDocDate());
            printer.addText(text);
            feedLine();

            //no
            filler = padding(" ", app.getResources().getString(R.string.transfer_out_print_store_dest).length() - 2);
            text = "No" + filler + " : " + transferOut.getDocNum();
            printer.addText(text);
            feedLine();

            //destination
            name = app.getResources().getString(R.string.transfer_out_print_store_dest);
            text = name + " : " + transferOut.getDestinationStore().getName();
            printer.addText(text);
            feedLine();

            printer.addText(repeatText("=", columnWidth));
            feedLine();

            for (TransferOutLine line : transferOut.getLines()) {
                //item
                String uom = "";
                if (!line.getArticle().getUom().isEmpty()) {
                    uom += " (" + line.getArticle().getUom() + ") ";
                }
                String quantityStr = uom + app.getQuantityFormat().format(line.getQuantity());
                // Right-aligns the quantity. With 40 columns, a 4-character code and an
                // 8-character quantity leave 28 spaces. Overflow gives an empty filler and a
                // longer row.
                filler = padding(" ", columnWidth - line.getArticle().getItemCode().length() - quantityStr.length());
                printer.addText(line.getArticle().getItemCode() + filler + quantityStr);
                feedLine();

                String description = line.getArticle().getDescription();
                String temp;
                //wrap the description at the column width
                while (description.length() > 0) {
                    // With 42 columns, a 100-character description prints as rows of 42, 42 and 16
                    // characters. An empty description prints none.
                    if (description.length() > columnWidth) {
                        temp = description.substring(0, columnWidth);
                        description = description.substring(columnWidth);

                    } else {
                        temp = description;
                        description = "";
                    }
                    printer.addText(temp);
                    feedLine();
                }
            }
            printer.addText(repeatText("=", columnWidth));
            feedLine();
            
            text = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            String quantityStr = app.getQuantityFormat().format(transferOut.getTotalQuantity());
            filler = padding(" ", columnWidth - quantityStr.length() - text.length());
            text += filler + quantityStr;
            printer.addText(text);

            feedLine();
            feedLine();
            feedLine();
            feedLine();
            if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                //smaller margins
                printer.addFeedLine(4);
            } else {
                // Other models get a 9-line feed after the four queued line breaks.
                printer.addFeedLine(9);
            }

        } catch (Epos2Exception e) {
            // The first failing command stops the remaining additions, so false means only part of
            // the slip was queued.
            success = false;
        }
        return success;
    }

    /**
     * Same as repeatText. An empty result for zero or negative counts keeps overflowing rows from
     * throwing.
     */
    public String padding(String text, int columnWidth) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 1; i <= columnWidth; i++) {
            stringBuffer.append(text);
        }
        return stringBuffer.toString();
    }

    /**
     * Line breaks are queued as text, so they can throw the same Epos2Exception as addText.
     */
    public void feedLine() throws Epos2Exception {
        printer.addText("\n");
    }

}
