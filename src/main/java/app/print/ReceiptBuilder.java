/*
 * Builds a plain-text receipt for a sale, laid out for 32 columns, and sends it to a P25 printer.
 * buildReceipt writes these blocks in order: store header, document and customer details, an
 * optional copy banner, one block per sales line, then totals. It reads its display switches,
 * number formats and labels from the application object. print sends the receipt only while the
 * P25 session is connected, and setCopyMode must be called before building for the banner to show.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;
import p25.P25Session;
import p25.PrinterControl;

import java.text.DecimalFormat;

public class ReceiptBuilder {

    private iReapApplication app;
    private Sales sales;
    /**
     * When true, a copy banner goes between the header and the item lines.
     */
    private boolean copyMode = false;
    private DecimalFormat amountFormat = new DecimalFormat("##.##");

    public ReceiptBuilder(Sales sales, iReapApplication app) {
        this.sales = sales;
        this.app = app;
    }

    /**
     * Appends to one StringBuffer and returns whatever was built. If an EposException is caught,
     * the text built up to that point is returned.
     */
    public String buildReceipt() {
        StringBuffer buffer = new StringBuffer();
        try {
            // never runs; keeps the EposException handler below valid
            if (false) {
                throw (EposException) null;
            }
            buffer.append("\n");
            // An empty bill title prints no title line at all, not even a blank one.
            if (!"".equals(app.getBillTitle())) {
                buffer.append(app.getBillTitle());
                buffer.append("\n");
            }
            buffer.append(app.getStoreName());
            buffer.append("\n");
            // Only non-null, non-empty address parts are printed, so missing fields leave no blank
            // lines.
            if (app.getPrintStoreAddress()) {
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
            if (app.getPrintStoreTax()) {
                buffer.append(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                buffer.append("\n");
            }
            buffer.append(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
            buffer.append("\n");
            // The hold number is printed under the order-name label.
            buffer.append(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
            buffer.append("\n");
            // With no partner, the whole customer block, name included, is left out.
            if (sales.getPartner() != null) {
                buffer.append(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                buffer.append("\n");
                // Customer address lines depend on getPrintCustomerAddress(). Each null or empty
                // part is skipped.
                if (app.getPrintCustomerAddress()) {
                    if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                        buffer.append(sales.getPartner().getAddress());
                        buffer.append("\n");
                    }
                    if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                        buffer.append(sales.getPartner().getCity());
                        buffer.append("\n");
                    }
                    if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                        buffer.append(sales.getPartner().getState());
                        buffer.append("\n");
                    }
                    if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                        buffer.append(sales.getPartner().getCountry());
                        buffer.append("\n");
                    }
                    if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                        buffer.append(sales.getPartner().getPostal());
                        buffer.append("\n");
                    }
                }
            }
            buffer.append("===============================");
            buffer.append("\n");

            if (copyMode) {
                buffer.append("* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
                buffer.append("\n");
                buffer.append("===============================");
                buffer.append("\n");
            }

            // The lines come out in the order getLines returns them, and each item prints as a
            // block of code, description, price row, then optional discount, tax and note.
            for (Sales.Line line : sales.getLines()) {
                if (app.getPrintItemCode()) {
                    buffer.append(line.getArticle().getItemCode());
                    buffer.append("\n");
                }
                String line1;
                String line2;

                line1 = line.getArticle().getDescription();
                line2 = "";
                // Wraps the description into 32-character pieces. A 70-character description
                // prints as 32, 32 and 6 characters, and an empty description prints no line.
                while (line1.length() > 0) {
                    if (line1.length() > 32) {
                        line2 = line1.substring(32);
                        line1 = line1.substring(0, 32);
                    } else {
                        line2 = "";
                    }
                    buffer.append(line1);
                    buffer.append("\n");
                    line1 = line2;
                }

                line1 = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                // Right-aligns the gross amount to column 32. If line1 is "  2 pcs x 5.00" (14
                // chars), space is 18, and "10.00" (5 chars) gets 13 spaces of padding, for 32 in
                // all. If the text is already too long, repeat gets a count of zero or less and
                // adds nothing, so the row runs past 32.
                int space = 32 - line1.length();
                String line2_2 = app.getAmountFormat().format(line.getGrossAmount());
                buffer.append(line1 + this.repeat(" ", space - line2_2.length()) + line2_2);
                buffer.append("\n");

                // An exact zero discount is skipped here, while the tax check below uses a 0.0001
                // tolerance to skip near-zero tax.
                if (line.getDiscount() != 0) {
                    buffer.append(app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")");
                    buffer.append("\n");
                }
                if (app.getPrintTaxPerItem()) {
                    if (!(Math.abs(line.getTax()) < 0.0001)) {
                        buffer.append(app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax()));
                        buffer.append("\n");
                    }
                }
                if (app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                    // Only the first note line carries the "*) " marker. Embedded newlines start
                    // new lines, each wrapped at 32, and empty lines print nothing because the
                    // loop does not run for them.
                    String[] lines = ("*) " + line.getNote()).split("\n");
                    for (String str : lines) {
                        line1 = str;
                        line2 = "";
                        while (!line1.isEmpty()) {
                            if (line1.length() > 32) {
                                line2 = line1.substring(32);
                                line1 = line1.substring(0, 32);
                            } else {
                                line2 = "";
                            }
                            buffer.append(line1);
                            buffer.append("\n");
                            line1 = line2;
                        }
                    }
                }
            }
            buffer.append("===============================");
            buffer.append("\n");
            String line1 = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
            int space = 32 - line1.length();
            String line2 = app.getAmountFormat().format(sales.getGrossAmount());
            String padding = this.repeat(" ", space - line2.length());
            // The gross line is left out only when gross equals net and both tax and service
            // charge are zero, each within 0.0001. A plain sale then shows only the total.
            if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001 && Math.abs(sales.getTax()) < 0.0001 && Math.abs(sales.getServiceCharge()) < 0.0001)) {
                buffer.append(line1 + padding + line2);
                buffer.append("\n");
            }
            line1 = app.getResources().getString(R.string.text_receipt_discount) + ": ";
            space = 32 - line1.length();
            // This is the part of gross minus net that is not in the discount total. For gross
            // 100, net 90 and discount total 6, it prints (4).
            line2 = "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
            String padding2 = this.repeat(" ", space - line2.length());
            if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001)) {
                buffer.append(line1);
                buffer.append(padding2 + line2);
                buffer.append("\n");
            }
            line1 = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
            space = 32 - line1.length();
            line2 = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
            String padding3 = this.repeat(" ", space - line2.length());
            // The discount total is printed in parentheses, like the other discount, and only when
            // it is non-zero.
            if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                buffer.append(line1);
                buffer.append(padding3 + line2);
                buffer.append("\n");
            }
            // The service charge label comes from the device store, not from string resources.
            line1 = app.getDeviceStore().getServiceChargeText() + ": ";
            space = 32 - line1.length();
            line2 = app.getAmountFormat().format(sales.getServiceCharge());
            String padding4 = this.repeat(" ", space - line2.length());
            if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                buffer.append(line1);
                buffer.append(padding4 + line2);
                buffer.append("\n");
            }
            line1 = app.getResources().getString(R.string.text_receipt_tax) + ": ";
            space = 32 - line1.length();
            // A single tax row adds the sales tax and the service-charge tax together.
            line2 = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
            String padding5 = this.repeat(" ", space - line2.length());
            if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                buffer.append(line1);
                buffer.append(padding5 + line2);
                buffer.append("\n");
            }
            // The total row always prints, with the currency code in front of the amount and
            // right-aligned in the same way.
            line1 = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
            space = 32 - line1.length();
            line2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
            String padding6 = this.repeat(" ", space - line2.length());
            buffer.append(line1);
            buffer.append(padding6 + line2);
            buffer.append("\n");

            line1 = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            line2 = app.getQuantityFormat().format(sales.getTotalQuantity());
            // Total quantity is not right-aligned; it follows its label after a single space.
            String padding7 = this.repeat(" ", 1);
            buffer.append(line1);
            buffer.append(padding7 + line2);
            buffer.append("\n");
            // The extra blank line ends the receipt.
            buffer.append("\n");

        } catch (EposException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    public void print() {
        // If the session is not connected, nothing is built or printed and the caller is not told.
        if (P25Session.getInstance().isConnected())
        {
            PrinterControl pc = new PrinterControl();
            pc.printData(buildReceipt());
        }
    }

    /**
     * Returns s joined times times. For times of zero or less it returns an empty string, which
     * keeps padding from failing on overlong rows.
     */
    public String repeat(String s, int times) {
        StringBuffer str = new StringBuffer();
        for (int i = 1; i <= times; i++) {
            str.append(s);
        }
        return str.toString();
    }

    /**
     * Affects only the receipts built after this call.
     */
    public void setCopyMode(boolean copyMode) {
        this.copyMode = copyMode;
    }
}
