/*
 * Builds the sales-by-product report for a date range as a sequence of text and feed commands on a
 * 48-column printer object. print opens the printer, lets printReceipt add the header, one block
 * per row and the summary rows, and then closes it. Each row adds an optional item code, a
 * description wrapped at 48 characters, and a quantity row with the gross amount right-aligned.
 * Its amounts feed running sums. Gross, discount and tax rows are dropped when zero, the total row
 * is always added, and blank lines follow it.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SalesReceiptPrinter27 {

    /**
     * Three command bytes passed unchanged to addCommand once, after the text style is set and
     * before the store name.
     */
    byte[] alignLeftCommand = {0x1B, 0x61, 0x00};

    private List<ReportSalesByProductByTeamDTO> lines;
    private Date startDate, endDate;
    private iReapApplication app;

    private bluetooth2.EposPrinter printer;

    public SalesReceiptPrinter27(bluetooth2.EposPrinter printer, List<ReportSalesByProductByTeamDTO> lstLines, iReapApplication application, Date startDate, Date endDate) {
        this.printer = printer;
        this.app = application;
        this.lines = lstLines;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Returns 0 after printing when openPrinter reports 0. Otherwise it returns 1, adds nothing
     * and calls no closePrinter. An EposException while adding commands is caught inside
     * printReceipt, so this still closes the printer and returns 0.
     */
    public int print() {
        if(this.printer.openPrinter()==0){
            printReceipt();
            this.printer.closePrinter();
            return 0;
        }
        return 1;
    }

    /**
     * Only adds commands to the printer object, so print must have opened it first. Each report
     * line is followed by addFeed(4).
     */
    public void printReceipt() {
        try {
            //print store info
            this.printer.addFeed(4);
            this.printer.setTextStyle(10,1);
            this.printer.addCommand(alignLeftCommand);

            this.printer.addText(app.getStoreName());
            this.printer.addFeed(4);
            this.printer.addText("================================================");
            this.printer.addFeed(4);
            this.printer.addText(app.getResources().getString(R.string.text_receipt_start_date)
                    + ": "
                    + app.getDateFormat().format(startDate));
            this.printer.addFeed(4);
            this.printer.addText(app.getResources().getString(R.string.text_receipt_end_date)
                    + ": "
                    + app.getDateFormat().format(endDate));
            this.printer.addFeed(4);
            this.printer.addText("================================================");
            this.printer.addFeed(4);

            //Print product list
            double totalGrossAmount = 0;
            double totaltax = 0;
            double totalNetAmount = 0;
            double totalDiscountAmount = 0;
            double totalAmount = 0;

            Iterator<ReportSalesByProductByTeamDTO> iterator = this.lines.iterator();
            while (iterator.hasNext()) {
                ReportSalesByProductByTeamDTO item = iterator.next();
                // The item code is added only when the application's print-item-code setting
                // returns true.
                if (app.getPrintItemCode()) {
                    this.printer.addText(item.getArticle().getItemCode());
                    this.printer.addFeed(4);
                }
                //print description
                String tempDesc = item.getArticle().getDescription();
                String printDesc = "";
                // Cuts the description into 48-character lines: 100 characters give 48, 48 and 4.
                // An empty description adds no line.
                while (tempDesc.length() > 0) {
                    if (tempDesc.length() > 48) {
                        printDesc = tempDesc.substring(0, 48);
                        tempDesc = tempDesc.substring(48);
                    } else {
                        printDesc = tempDesc;
                        tempDesc = "";
                    }
                    this.printer.addText(printDesc);
                    this.printer.addFeed(4);
                }
                //qty
                String qtyText = "  " + app.getQuantityFormat().format(item.getTotalQtyTeam()) + " " + item.getArticle().getUom();
                int qtyLength = qtyText.length();
                String amount = app.getAmountFormat().format(item.getTotalGross());
                int fillSpaceLength = 48 - qtyLength;
                String fillSpace = repeat(" ", fillSpaceLength - amount.length());
                String qtyPrint = qtyText + fillSpace + amount;
                this.printer.addText(qtyPrint);
                this.printer.addFeed(4);

                //total amount
                totalGrossAmount += item.getTotalGross();
                // Each line adds gross minus net to the discount total, and the discount row
                // prints that sum in parentheses.
                totalDiscountAmount += item.getTotalGross() - item.getTotalNet();
                totalNetAmount += item.getTotalNet();
                totaltax += item.getTotalTax();
                totalAmount += item.getTotalAmount();
            }

            //total
            this.printer.addText("================================================");
            this.printer.addFeed(4);

            // Each summary row is the label with ": ", then spaces, then a value ending at column
            // 48.
            String grosLabel = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
            String grossValue = app.getAmountFormat().format(totalGrossAmount);
            String fillSpaceStr = repeat(" ", 48 - grosLabel.length() - grossValue.length());
            String grossStr = grosLabel + fillSpaceStr + grossValue;

            // The gross row is skipped only when gross equals net within 0.0001 and tax is within
            // 0.0001 of zero. The tolerance absorbs rounding in the double sums.
            if (!(Math.abs(totalGrossAmount - totalNetAmount) < 0.0001 && Math.abs(totaltax) < 0.0001)) {
                this.printer.addText(grossStr);
                this.printer.addFeed(4);
            }

            String discountLabel = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
            String discountValue = "(" + app.getAmountFormat().format(totalDiscountAmount) + ")";
            String fillSpaceStr1 = repeat(" ", 48 - discountLabel.length() - discountValue.length());
            String discountStr = discountLabel + fillSpaceStr1 + discountValue;

            // The discount row appears only when the summed discount is non-zero. Its parentheses
            // count toward the 48-column padding.
            if (!(Math.abs(totalDiscountAmount) < 0.0001)) {
                this.printer.addText(discountStr);
                this.printer.addFeed(4);
            }
            String taxLabel = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
            String taxValue = app.getAmountFormat().format(totaltax);
            String fillSpaceStr2 = repeat(" ", 48 - taxLabel.length() - taxValue.length());
            String taxStr = taxLabel + fillSpaceStr2 + taxValue;

            // The tax row appears only when total tax is non-zero.
            if (!(Math.abs(totaltax) < 0.0001)) {
                this.printer.addText(taxStr);
                this.printer.addFeed(4);
            }

            String totalLabel = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
            // The total row has no zero check. Its value is the currency code, a space and the
            // amount.
            String totalValue = app.getCurrencyCode() + " " + app.getAmountFormat().format(totalAmount);
            String fillSpaceStr3 = repeat(" ", 48 - totalLabel.length() - totalValue.length());
            String totalStr = totalLabel + fillSpaceStr3 + totalValue;
            this.printer.addText(totalStr);
            this.printer.addFeed(4);

            // Five single-space text lines, each preceded by a feed, follow the total row.
            this.printer.addFeed(4);
            this.printer.addText(" ");
            this.printer.addFeed(4);
            this.printer.addText(" ");
            this.printer.addFeed(4);
            this.printer.addText(" ");
            this.printer.addFeed(4);
            this.printer.addText(" ");

            this.printer.addFeed(4);
            this.printer.addText(" ");
        }catch (EposException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns chr repeated the given number of times; a count of zero or below returns an empty
     * string.
     */
    public String repeat(String chr, int times) {
        StringBuffer str = new StringBuffer();
        for (int i = 1; i <= times; i++) {
            str.append(chr);
        }
        return str.toString();
    }
}
