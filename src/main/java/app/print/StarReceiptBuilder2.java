/*
 * Builds the same sales order receipt as a StarPRNT command buffer, with lines laid out for 32
 * characters, and sends it through a StarIO port. buildReceipt() writes the header, the order and
 * customer details, each order line, the totals and the footer through a StarPrinter, encoding
 * every text as US-ASCII, and returns the collected bytes. print() calls it, writes the whole
 * buffer to the port in one call and then releases the port. The price flag and salesman must be
 * set through the setters before building, and application settings decide which optional lines
 * appear.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.nio.charset.Charset;
import java.util.Date;

import star.PrinterFactory;
import star.StarPrinter;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

/**
 * showPrices starts false, so prices, line amounts and money totals are left out unless
 * setShowPrices(true) is called first.
 */
public class StarReceiptBuilder2 {
    private SalesOrder order;
    private boolean showPrices;
    private iReapApplication app;
    private User salesman;
    /**
     * Port supplied by the caller; print() writes to it, then releases it and clears this field.
     */
    private StarIOPort connection;

    public StarReceiptBuilder2(SalesOrder order, iReapApplication app, StarIOPort connection) {
        this.order = order;
        this.app = app;
        this.connection = connection;
    }

    public byte[] buildReceipt() {
        // The StarPRNT-model printer object collects the commands, and its bytes become the return
        // value.
        StarPrinter printer = PrinterFactory.createPrinter(PrinterFactory.PrinterModel.StarPRNT);
        printer.open();
        // Encoding with US-ASCII replaces any character it cannot represent with '?', so non-ASCII
        // store names, customer names or notes print with question marks.
        Charset charset = Charset.forName("US-ASCII");
        try {
            printer.feed();
            // With the print-logo option on, only an alignment command is added here; no image
            // data is written.
            if (app.getPrintLogo() == true) {
                printer.setAlignment(StarPrinter.Alignment.Normal, 1);
            }
            printer.feed();
            printer.writeLine(app.getResources().getString(R.string.text_receipt_order).getBytes(charset));
            printer.writeLine("".getBytes(charset));
            printer.writeLine(app.getStoreName().getBytes(charset));
            if (app.getPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    printer.writeLine(app.getStoreStreet().getBytes(charset));
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    printer.writeLineRaw(app.getStoreCity().getBytes(charset));
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    printer.writeLine(app.getStoreState().getBytes(charset));
                }

                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    printer.writeLine(app.getStoreCountry().getBytes(charset));
                }

                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    printer.writeLine(app.getStorePhone().getBytes(charset));
                }
            }

            // 32 characters, the width used for wrapping and alignment below; the later separators
            // write the same rule out literally.
            String separator32 = "================================";

            printer.writeLine(separator32.getBytes(charset));
            printer.writeLine((app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(order.getDocDate())).getBytes(charset));
            if (app.getPrintedDate()) {
                printer.writeLine((app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date())).getBytes(charset));
            }
            printer.writeLine((app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + order.getDocNum()).getBytes(charset));
            if (app.getPrintUserLogin() && getSalesman() != null) {
                String salesmanLbl = app.getResources().getString(R.string.text_receipt_salesman);
                String salesmanName = getSalesman().getFullName();
                printer.writeLine((salesmanLbl + ": " + salesmanName).getBytes(charset));
            }

            if (order.getPartner() != null) {
                printer.writeLine((app.getResources().getString(R.string.text_receipt_customer) + ": " + order.getPartner().getName()).getBytes(charset));
                if (app.getPrintCustomerAddress()) {
                    if (order.getPartner().getAddress() != null && !order.getPartner().getAddress().isEmpty()) {
                        printer.writeLine(order.getPartner().getAddress().getBytes(charset));
                    }
                    if (order.getPartner().getCity() != null && !order.getPartner().getCity().isEmpty()) {
                        printer.writeLine(order.getPartner().getCity().getBytes(charset));
                    }
                    if (order.getPartner().getState() != null && !order.getPartner().getState().isEmpty()) {
                        printer.writeLine(order.getPartner().getState().getBytes(charset));
                    }
                    if (order.getPartner().getCountry() != null && !order.getPartner().getCountry().isEmpty()) {
                        printer.writeLine(order.getPartner().getCountry().getBytes(charset));
                    }
                    if (order.getPartner().getPostal() != null && !order.getPartner().getPostal().isEmpty()) {
                        printer.writeLine(order.getPartner().getPostal().getBytes(charset));
                    }
                }
            }

            printer.writeLine("================================".getBytes(charset));

            for (SalesOrderLine line : order.getLines()) {
                if (app.getPrintItemCode()) {
                    printer.writeLine(line.getArticle().getItemCode().getBytes(charset));
                }

                String description = line.getArticle().getDescription();

                // Wraps the description into 32-character pieces: a 70-character description
                // prints as 32, 32 and 6 characters, and an empty one prints nothing.
                while (description.length() > 0) {
                    String temp = "";
                    if (description.length() > 32) {
                        temp = description.substring(0, 32);
                        description = description.substring(32);
                    } else {
                        temp = description;
                        description = "";
                    }
                    printer.writeLine(temp.getBytes(charset));
                }

                String itemData = "";
                int length = 0;

                if (this.isShowPrices() == true) {
                    itemData = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                } else {
                    itemData = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                }
                // length is the padding that right-aligns the gross amount in 32 columns. An
                // itemData of 14 characters and an amount of 5 leave 32 - 14 - 5 = 13 spaces,
                // giving a row of exactly 32.
                length = 32 - itemData.length();


                String grossamount = "";
                if (this.isShowPrices() == true) {
                    grossamount = app.getAmountFormat().format(line.getGrossAmount());
                }

                length = length - grossamount.length();

                String spcs = repeat(" ", length);
                String datatemp = itemData + spcs + grossamount;

                // A single row is written only when the padding is positive. Otherwise itemData
                // prints alone and the amount, right-aligned to 32 columns, goes on the next line;
                // without prices the amount is empty, so that second line is 32 spaces.
                if (datatemp.length() <= 32 && length > 0) {
                    printer.writeLine(datatemp.getBytes(charset));
                } else {
                    printer.writeLine(itemData.getBytes(charset));
                    datatemp = repeat(" ", 32 - grossamount.length()) + grossamount;
                    printer.writeLine(datatemp.getBytes(charset));
                }

                if (isShowPrices() == true) {

                    // The discount is compared to zero exactly, while the per-item tax check uses
                    // a 0.0001 tolerance.
                    if (line.getDiscount() != 0) {
                        String discText = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                        printer.writeLine(discText.getBytes(charset));
                    }

                    if (app.getPrintTaxPerItem()) {
                        if (!(Math.abs(line.getTax()) < 0.0001)) {
                            String taxText = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                            printer.writeLine(taxText.getBytes(charset));
                        }
                    }
                }

                if (app.getPrintSalesTeam()) {
                    if (line.getTeam1() != null) {
                        // Team members are named by full name, or by email when the full name is
                        // blank after trimming.
                        if (!line.getTeam1().getFullName().trim().isEmpty()) {
                            String team = app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName());
                            printer.writeLine(team.getBytes(charset));
                        } else {
                            String team = app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail());
                            printer.writeLine(team.getBytes(charset));
                        }
                    }
                    if (line.getTeam2() != null) {
                        if (!line.getTeam2().getFullName().trim().isEmpty()) {
                            String team = app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName());
                            printer.writeLine(team.getBytes(charset));
                        } else {
                            String team = app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail());
                            printer.writeLine(team.getBytes(charset));
                        }
                    }
                }

                if (app.getPrintNote() == true) {
                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        // The note gets a "*) " prefix and is split at newlines, and each part is
                        // wrapped at 32 characters; empty parts print nothing.
                        String note = "*) " + line.getNote();

                        String[] tempTxt = note.split("\n");

                        for (String str : tempTxt) {
                            while (!str.isEmpty()) {
                                String tempStr = "";
                                if (str.length() > 32) {
                                    tempStr = str.substring(0, 32);
                                    str = str.substring(32);
                                } else {
                                    tempStr = str;
                                    str = "";
                                }

                                printer.writeLine(tempStr.getBytes(charset));
                            }
                        }
                    }
                }

            }

            printer.writeLine("================================".getBytes(charset));

            if (this.isShowPrices() == true) {

                // The gross line appears only when gross differs from net or there is tax or a
                // service charge; each total below treats values within 0.0001 of zero as zero.
                if (!(Math.abs(order.getGrossAmount() - order.getNetAmount()) < 0.0001)
                        || !(Math.abs(order.getTax()) < 0.0001) || !(Math.abs(order.getServiceCharge()) < 0.0001)) {

                    String grossamount = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                    // Label left, amount right in 32 columns: a 14-character label and a
                    // 10-character amount get 8 spaces. When the two together exceed 32, repeat
                    // adds no padding and the line runs past the width.
                    int len = 32 - grossamount.length();

                    String amount = app.getAmountFormat().format(order.getGrossAmount());
                    len = len - amount.length();
                    grossamount = grossamount + repeat(" ", len) + amount;
                    printer.writeLine(grossamount.getBytes(charset));

                }

                if (!(Math.abs(order.getDiscountAllItem()) < 0.0001)) {

                    String totdisc = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                    int len = 32 - totdisc.length();

                    String amount = "(" + app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
                    len = len - amount.length();
                    totdisc = totdisc + repeat(" ", len) + amount;
                    printer.writeLine(totdisc.getBytes(charset));
                }

                if (!(Math.abs(order.getDiscTotal()) < 0.0001)) {

                    String totdisc = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                    int len = 32 - totdisc.length();

                    String amount = "(" + app.getAmountFormat().format(order.getDiscTotal()) + ")";

                    len = len - amount.length();

                    totdisc = totdisc + repeat(" ", len) + amount;

                    printer.writeLine(totdisc.getBytes(charset));
                }

                if (!(Math.abs(order.getServiceCharge()) < 0.0001)) {

                    // The service charge label comes from the order's warehouse, not from a string
                    // resource.
                    String serviceCharge = order.getWhs().getServiceChargeText() + ": ";
                    int len = 32 - serviceCharge.length();

                    String amount = app.getAmountFormat().format(order.getServiceCharge());
                    len = len - amount.length();
                    serviceCharge = serviceCharge + repeat(" ", len) + amount;
                    printer.writeLine(serviceCharge.getBytes(charset));
                }

                // Sums order tax and service charge tax, and is skipped when the sum is within
                // 0.0001 of zero.
                if (!(Math.abs(order.getTax() + order.getServiceChargeTax()) < 0.0001)) {
                    String tax = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                    int len = 32 - tax.length();
                    String amount = app.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
                    len = len - amount.length();
                    tax = tax + repeat(" ", len) + amount;
                    printer.writeLine(tax.getBytes(charset));
                }

                String totalamount = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                int len = 32 - totalamount.length();
                // The currency code and a space are part of the amount, so they count toward the
                // 32-column width.
                String amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(order.getTotalAmount());
                len = len - amount.length();
                totalamount = totalamount + repeat(" ", len) + amount;
                printer.writeLine(totalamount.getBytes(charset));

                String totalquantity = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                amount = app.getQuantityFormat().format(order.getTotalQuantity());
                // The quantity follows the label after one space, without right alignment.
                totalquantity = totalquantity + repeat(" ", 1) + amount;
                printer.writeLine(totalquantity.getBytes(charset));
            } else {
                String totalquantity = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String amount = app.getQuantityFormat().format(order.getTotalQuantity());
                totalquantity = totalquantity + repeat(" ", 1) + amount;
                printer.writeLine(totalquantity.getBytes(charset));
            }

            // Feeds paper to separate the totals from the optional footer.
            printer.feed();

            if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                printer.writeLine(app.getReceiptFooter().getBytes(charset));
            }

            // A partial cut with feed is the last command added to the buffer.
            printer.cut(StarPrinter.CutType.PartialCutWithFeed);
        } catch (EposException ex) {
            ex.printStackTrace();
        }

        return printer.getBytes();
    }

    public void print() throws StarIOPortException {
        try {
            // The whole receipt is built first and then written to the port in a single writePort
            // call.
            byte[] data = buildReceipt();
            connection.writePort(data, 0, data.length);
        } catch (StarIOPortException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // Releases the port after success or failure and clears the field. A failure during
            // release is only printed and does not replace an exception already propagating.
            if (connection != null) {
                try {
                    StarIOPort.releasePort(connection);
                    connection = null;
                } catch (StarIOPortException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Concatenates s n times; any n of zero or less yields an empty string, which leaves
     * overflowing lines without padding.
     */
    public String repeat(String s, int n) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            buffer.append(s);
        }
        return buffer.toString();
    }

    /**
     * @return the salesman
     */
    public User getSalesman() {
        return salesman;
    }

    /**
     * @return the showPrices
     */
    public boolean isShowPrices() {
        return showPrices;
    }

    /**
     * @param salesman the salesman to set
     */
    public void setSalesman(User salesman) {
        this.salesman = salesman;
    }

    /**
     * @param showPrices the showPrices to set
     */
    public void setShowPrices(boolean showPrices) {
        this.showPrices = showPrices;
    }

}
