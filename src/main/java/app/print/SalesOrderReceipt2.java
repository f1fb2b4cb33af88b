/*
 * Builds a plain-text receipt for one sales order, 32 characters wide, and can send it to a
 * printer session. buildReceipt writes the rows in order: the store header, the order details, a
 * block for each order line, then totals and the footer. The detailed flag decides whether prices,
 * discounts, tax and amount totals appear, or only quantities. Call setDetailed and setSalesman
 * before buildReceipt or print, because both are read while the text is built. print builds and
 * sends the text only when P25Session reports a connection, and otherwise does nothing.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;
import p25.P25Session;
import p25.PrinterControl;

import java.util.Date;

public class SalesOrderReceipt2 {

    private iReapApplication app;
    private SalesOrder salesOrder;
    /**
     * Defaults to false, so unless setDetailed(true) is called the receipt shows quantities only,
     * with no prices or amount totals.
     */
    private boolean detailed;
    /**
     * Null by default, and the salesman row is skipped while it stays null.
     */
    private User salesman;

    public SalesOrderReceipt2(SalesOrder salesOrder, iReapApplication app) {
        this.salesOrder = salesOrder;
        this.app = app;
    }

    /**
     * Returns the receipt as one newline-separated string. If an EposException is thrown, its
     * stack trace is printed and the text appended up to that point is returned.
     */
    public String buildReceipt() {

        StringBuffer buffer = new StringBuffer();
        try {

            buffer.append("\n");
            buffer.append(app.getResources().getString(R.string.text_receipt_order));
            buffer.append("\n");
            buffer.append("\n");

            buffer.append(app.getStoreName());
            buffer.append("\n");

            if (app.getPrintStoreAddress()) {
                // Each address part is printed only when it is non-null and non-empty, so missing
                // parts leave no blank rows.
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    buffer.append(app.getStoreStreet());
                    buffer.append("\n");
                }

                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    buffer.append(app.getStoreCity());
                    buffer.append("\n");
                }

                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    buffer.append(app.getStoreState());
                    buffer.append("\n");
                }

                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    buffer.append(app.getStoreCountry());
                    buffer.append("\n");
                }


                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    buffer.append(app.getStorePhone());
                    buffer.append("\n");
                }
            }

            buffer.append("===============================");
            buffer.append("\n");
            // Prints the order's document date; the optional row below prints the current time at
            // build, not a date from the order.
            buffer.append(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(salesOrder.getDocDate()));
            buffer.append("\n");
            if (app.getPrintedDate()) {
                buffer.append(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                buffer.append("\n");
            }
            buffer.append(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + salesOrder.getDocNum());
            buffer.append("\n");
            // Both the app option and a non-null salesman are needed for this row.
            if (app.getPrintUserLogin() && getSalesman() != null) {
                buffer.append(app.getResources().getString(R.string.text_receipt_salesman) + ": " + getSalesman().getFullName());
                buffer.append("\n");
            }
            // An order without a partner prints no customer block at all.
            if(salesOrder.getPartner()!=null){
                buffer.append(app.getResources().getString(R.string.text_receipt_customer) + ": " + salesOrder.getPartner().getName());
                buffer.append("\n");
                if(app.getPrintCustomerAddress()){
                    if(salesOrder.getPartner().getAddress()!=null && !salesOrder.getPartner().getAddress().isEmpty()){
                        buffer.append(salesOrder.getPartner().getAddress());
                        buffer.append("\n");
                    }
                    if(salesOrder.getPartner().getCity()!=null && !salesOrder.getPartner().getCity().isEmpty()){
                        buffer.append(salesOrder.getPartner().getCity());
                        buffer.append("\n");
                    }
                    if(salesOrder.getPartner().getState()!=null && !salesOrder.getPartner().getState().isEmpty()){
                        buffer.append(salesOrder.getPartner().getState());
                        buffer.append("\n");
                    }
                    if(salesOrder.getPartner().getCountry()!=null && !salesOrder.getPartner().getCountry().isEmpty()){
                        buffer.append(salesOrder.getPartner().getCountry());
                        buffer.append("\n");
                    }
                    if(salesOrder.getPartner().getPostal() !=null && !salesOrder.getPartner().getPostal().isEmpty()){
                        buffer.append(salesOrder.getPartner().getPostal());
                        buffer.append("\n");
                    }
                }
            }
            buffer.append("===============================");
            buffer.append("\n");

            for (SalesOrderLine line : salesOrder.getLines()) {
                if (app.getPrintItemCode()) {
                    buffer.append(line.getArticle().getItemCode());
                    buffer.append("\n");
                }
                // wrap the description at 32 characters per line
                String desc = line.getArticle().getDescription();
                // Cuts the text into 32-character rows. A 70-character description prints as 32,
                // 32 and 6 characters, and an empty description prints no row.
                while (desc.length() > 0) {
                    String left = desc;
                    String right = "";
                    if (desc.length() > 32) {
                        left = desc.substring(0, 32);
                        right = desc.substring(32);
                        desc = left;
                    }
                    buffer.append(desc);
                    desc = right;
                    buffer.append("\n");
                }
                String itemQty = "";
                if (isDetailed()) {
                    itemQty = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                } else {
                    itemQty = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                }
                // Right-aligns the amount so the row fills 32 characters. Detailed example:
                // itemQty "  2 pcs x 5.00" (14) and itemTotal "10.00" (5) give space 13, so the
                // amount gets 13 leading spaces and the row totals 32. In non-detailed mode
                // itemTotal is empty and turns into padding only.
                int space = 32-itemQty.length();
                String itemTotal = "";
                if (isDetailed()) {
                    itemTotal = app.getAmountFormat().format(line.getGrossAmount());
                }
                space = space - itemTotal.length();
                itemTotal = repeat(" ", space) + itemTotal;
                // When the quantity text leaves no room, repeat returns "" for a space of zero or
                // less. The quantity then gets its own row, and the amount goes on the next row
                // right-aligned to column 32.
                if ((itemQty + itemTotal).length() > 32 || space <= 0) {
                    buffer.append(itemQty);
                    buffer.append("\n");
                    itemQty = repeat(" ", 32 - itemTotal.length()) + itemTotal;
                    buffer.append(itemQty);
                    buffer.append("\n");
                } else {
                    buffer.append(itemQty + itemTotal);
                    buffer.append("\n");
                }

                if (isDetailed()) {
                    // The discount uses an exact non-zero test, while tax uses a 0.0001 tolerance
                    // so tiny rounding leftovers are not printed.
                    if (line.getDiscount() != 0) {
                        buffer.append(app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")");
                        buffer.append("\n");
                    }
                    if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001D)) {
                        buffer.append(app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax()));
                        buffer.append("\n");
                    }
                }

                if (app.getPrintSalesTeam()) {

                    if (line.getTeam1() != null) {

                        // Uses the full name when it is non-blank after trimming, and otherwise
                        // the team member's email.
                        if(!line.getTeam1().getFullName().trim().isEmpty()){
                            buffer.append(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            buffer.append("\n");
                        }else{
                            buffer.append(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                            buffer.append("\n");
                        }
                    }

                    if (line.getTeam2() != null) {

                        if(!line.getTeam2().getFullName().trim().isEmpty()){
                            buffer.append(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            buffer.append("\n");
                        }else{
                            buffer.append(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                            buffer.append("\n");
                        }
                    }

                }

                if (app.getPrintNote() && line.getNote()!=null && !line.getNote().isEmpty()){

                    // Prefixes "*) " to the note, splits it at newlines and wraps each part at 32.
                    // Empty parts, such as blank note lines, print nothing.
                    String[] note = ("*) " + line.getNote()).split("\n");

                    for(String noteLine : note){

                        while (!noteLine.isEmpty()) {
                            String left = noteLine;
                            String right = "";
                            if (noteLine.length() > 32) {
                                left = noteLine.substring(0, 32);
                                right = noteLine.substring(32);
                                noteLine = left;
                            }
                            buffer.append(noteLine);
                            noteLine = right;
                            buffer.append("\n");
                        }
                    }

                }
            }

            buffer.append("===============================");
            buffer.append("\n");

            if (isDetailed()) {

                // The gross row appears only when gross differs from net, or when tax or service
                // charge is non-zero.
                if (!(Math.abs(salesOrder.getGrossAmount() - salesOrder.getNetAmount()) < 0.0001)
                        || !(Math.abs(salesOrder.getTax()) < 0.0001)
                        || !(Math.abs(salesOrder.getServiceCharge()) < 0.0001)) {
                    String title = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                    // Title, padding and value fill 32 characters. If title plus value are longer,
                    // no padding is added and the row runs past 32.
                    int space = 32-title.length();
                    String total = app.getAmountFormat().format(salesOrder.getGrossAmount());
                    space = space - total.length();
                    buffer.append(title + repeat(" ", space) + total);
                    buffer.append("\n");
                }

                if (!(Math.abs(salesOrder.getDiscountAllItem()) < 0.0001D)) {
                    String title = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                    int space = 32-title.length();
                    String total = "(" + app.getAmountFormat().format(salesOrder.getDiscountAllItem()) + ")";
                    space = space - total.length();
                    buffer.append(title + repeat(" ", space) + total);
                    buffer.append("\n");
                }


                if (!(Math.abs(salesOrder.getDiscTotal()) < 0.0001D)) {
                    String title = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                    int space = 32-title.length();
                    String total = "(" + app.getAmountFormat().format(salesOrder.getDiscTotal()) + ")";
                    space = space - total.length();
                    buffer.append(title + repeat(" ", space) + total);
                    buffer.append("\n");
                }

                if (!(Math.abs(salesOrder.getServiceCharge()) < 0.0001D)) {
                    // The service charge label comes from the order's warehouse and not from the
                    // app resources.
                    String title = salesOrder.getWhs().getServiceChargeText() + ": ";
                    int space = 32-title.length();
                    String total = app.getAmountFormat().format(salesOrder.getServiceCharge());
                    space = space - total.length();
                    buffer.append(title + repeat(" ", space) + total);
                    buffer.append("\n");
                }

                // The printed tax combines item tax and service charge tax, and is shown only when
                // that sum is non-zero.
                if (!(Math.abs(salesOrder.getTax() + salesOrder.getServiceChargeTax()) < 0.0001D)) {
                    String title = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                    int space = 32-title.length();
                    String total = app.getAmountFormat().format(salesOrder.getTax() + salesOrder.getServiceChargeTax());
                    space = space - total.length();
                    buffer.append(title + repeat(" ", space) + total);
                    buffer.append("\n");
                }

                // In detailed mode the total amount row is always printed, with the currency code
                // before the amount.
                String title = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                int space = 32-title.length();
                String total = app.getCurrencyCode() + " " + app.getAmountFormat().format(salesOrder.getTotalAmount());
                space = space - total.length();
                buffer.append(title + repeat(" ", space) + total);
                buffer.append("\n");

                title = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                total = app.getQuantityFormat().format(salesOrder.getTotalQuantity());
                // Total quantity follows its title after one space rather than being
                // right-aligned.
                space = 1;
                buffer.append(title + repeat(" ", space) + total);
                buffer.append("\n");


            }else{

                // Non-detailed receipts print only the total quantity as their summary.
                String title = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String total = app.getQuantityFormat().format(salesOrder.getTotalQuantity());
                int space = 1;
                buffer.append(title + repeat(" ", space) + total);
                buffer.append("\n");
            }

            buffer.append("\n");

            // The footer goes after a blank row, and only when it is non-null and non-empty.
            if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                buffer.append(app.getReceiptFooter());
            }

            buffer.append("\n");

        } catch (EposException e) {
            e.printStackTrace();
        }

        return buffer.toString();
    }

    public void print() {
        if (P25Session.getInstance().isConnected()) {
            // Builds the text again on each call, so the transaction time reflects this call.
            new PrinterControl().printData(buildReceipt());
        }
    }

    /**
     * Returns str repeated num times. For num of zero or less the loop never runs and the result
     * is "", which the alignment code relies on when space goes negative.
     */
    public String repeat(String str, int num) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= num; i++) {
            buffer.append(str);
        }
        return buffer.toString();
    }

    public User getSalesman() {
        return salesman;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public void setSalesman(User salesman) {
        this.salesman = salesman;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }
}
