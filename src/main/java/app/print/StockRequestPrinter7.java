/*
 * Lays out a stock request slip as commands on an ePOS2 Printer that the caller supplies: text, an
 * optional logo and paper feed. print only adds these commands to the printer object, and nothing
 * in this class connects, sends or disconnects it. The layout is 40 columns wide, or 42 with font
 * type 1 when the app's printer model matches the model string checked in the constructor. print
 * returns true once every command has been added and false at the first Epos2Exception.
 */
package app.print;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

public class StockRequestPrinter7 {

    private Printer printer;
    private iReapApplication app;
    private StockRequest stockRequest;
    /**
     * Characters per row; all centering, rules, padding and wrapping use it.
     */
    private int columns = 40;
    /**
     * A value of -1 means no font command is added.
     */
    private int fontType = -1;
    public StockRequestPrinter7(Printer printer, iReapApplication app) {
        this.printer = printer;
        // The stock request is read from the app once, here.
        this.stockRequest = app.getStockRequest();
        this.app = app;
        if("EPSON P20 Bluetooth".equals(app.getPrinterModel())){
            columns = 42;
            fontType = 1;
        }
    }

    public String repeat(String string, int count) {
        StringBuffer result = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            result.append(string);
        }
        return result.toString();
    }

    public boolean print() {
        try {
            if(fontType != -1) {
                printer.addTextFont(fontType);
            }
            //set logo
            newLine();
            if(app.getPrintLogo()) {
                printer.addLogo(32, 32);
            }
            //header
            newLine();
            // Centers the title: a 25-character title on 40 columns gets (40 - 25) / 2 = 7 spaces.
            // Integer division drops odd halves, and a title wider than columns gets no spaces.
            String headerFooterLine = padding(" ", (columns - ("* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *").length())/2);
            printer.addText(headerFooterLine + "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *");
            newLine();
            newLine();
            printer.addText(app.getStoreName());
            newLine();
            printer.addText(repeat("=", columns));
            newLine();
            printer.addText(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(stockRequest.getDocDate()));
            newLine();
            // Pads "No" to the width of the date label so both colons line up; with a 4-character
            // label that is "No" plus 2 spaces.
            headerFooterLine = padding(" ", app.getResources().getString(R.string.text_printissue_date).length()-2);
            printer.addText("No" +  headerFooterLine + " : " + stockRequest.getDocNum());
            newLine();
            printer.addText(repeat("=", columns));
            newLine();
            String strLine, footerLine, description, price;
            for (StockRequest.Line line : stockRequest.getLines()) {
                strLine = " x " + app.getQuantityFormat().format(line.getQuantity());
                // Item code on the left, " x quantity" pushed to the right edge of the row.
                headerFooterLine = padding(" ", columns - line.getArticle().getItemCode().length() - strLine.length());
                printer.addText(line.getArticle().getItemCode() + headerFooterLine + strLine);
                newLine();
                description = line.getArticle().getDescription();
                // Wraps the description at columns characters per row; an empty description prints
                // nothing.
                while (description.length() > 0) {
                    strLine = footerLine = "";
                    if (description.length() > columns) {
                        strLine = description.substring(0, columns);
                        footerLine = description.substring(columns);
                    } else {
                        strLine = description;
                    }
                    printer.addText(strLine);
                    newLine();
                    description = footerLine;
                }
                if(line.getNote() != null && !line.getNote().isEmpty()) {
                    printer.addText("note : ");
                    newLine();
                    // Note pieces are split on newlines and wrapped like the description; blank
                    // pieces print nothing.
                    for (String strNote : line.getNote().split("\n")) {
                        while (!strNote.isEmpty()) {
                            strLine = footerLine = "";
                            if (strNote.length() > columns) {
                                strLine = strNote.substring(0, columns);
                                footerLine = strNote.substring(columns);
                            } else {
                                strLine = strNote;
                            }
                            printer.addText(strLine);
                            newLine();
                            strNote = footerLine;
                        }
                    }
                }
            }
            printer.addText(repeat("=", columns));
            newLine();
            strLine = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            price = app.getQuantityFormat().format(stockRequest.getTotalQuantity());
            // Right-aligns the total quantity; a negative count adds no spaces.
            headerFooterLine = padding(" ", columns - price.length() - strLine.length());
            printer.addText(strLine + headerFooterLine + price);
            newLine();
            newLine();
            newLine();
            newLine();
            // The feed depends on the model: 4 lines for the checked model and 9 otherwise, added
            // after the four blank rows above.
            if("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                printer.addFeedLine(4);
            } else {
                printer.addFeedLine(9);
            }
            return true;

        } catch (Epos2Exception e) {
            return false;
        }
    }

    /**
     * Works like repeat; a count of zero or less yields an empty string.
     */
    public String padding(String string, int count) {
        StringBuffer result = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            result.append(string);
        }
        return result.toString();
    }

    /**
     * Lets an Epos2Exception propagate to the catch in print.
     */
    public void newLine() throws Epos2Exception {
        printer.addText("\n");
    }

}
