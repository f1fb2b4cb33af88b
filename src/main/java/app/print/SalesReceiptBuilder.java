/*
 * Builds a plain-text sales receipt for a 32-column printer and sends it over a Bluetooth
 * connection. print() opens the connection, then assembles the whole receipt in one StringBuilder:
 * the store header, the tax id, date and hold number, the customer block, an optional copy
 * caption, each sales line, and finally the summary rows. Only after that is the text written,
 * followed by a paper feed and a disconnect. Display choices come from the shared application
 * object, and amounts come from the Sales document. setCopy must be called before print() to get
 * the copy caption, and pad() supplies every run of spaces used for centering and right alignment.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

import java.text.DecimalFormat;

public class SalesReceiptBuilder {

    private Context context;
    private Sales sales;
    private iReapApplication app;
    /**
     * Starts false, so a receipt has no copy caption unless setCopy(true) is called before
     * print().
     */
    private boolean copy = false;
    private DecimalFormat decimalFormat = new DecimalFormat("##.##");

    /**
     * Keeps references to the caller's objects, so print() reads whatever values the Sales
     * document and application settings hold at the moment it runs.
     */
    public SalesReceiptBuilder(Context context, Sales sales, iReapApplication app) {
        this.context = context;
        this.sales = sales;
        this.app = app;
    }

    /**
     * Does nothing if connect returns false. Any exception thrown while building or writing is
     * caught below, and the connection is closed in that path too.
     */
    public void print() {
        try {
            if (BluetoothConnection.connect(context, app)) {

                StringBuilder sb = new StringBuilder();

                // The title line is left out only when the title equals the empty string.
                if (!"".equals(app.getBillTitle())) {
                    sb.append(app.getBillTitle());
                    sb.append("\n");
                }

                // print name of store
                sb.append(app.getStoreName());
                sb.append("\n");

                // print store details
                if (app.getPrintStoreAddress()) {
                    // Each address part is appended only when it is non-null and non-empty, so
                    // missing fields leave no blank lines.
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        sb.append(app.getStoreStreet());
                        sb.append("\n");
                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        sb.append(app.getStoreCity());
                        sb.append("\n");
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        sb.append(app.getStoreState());
                        sb.append("\n");
                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        sb.append(app.getStoreCountry());
                        sb.append("\n");
                    }
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        sb.append(app.getStorePhone());
                        sb.append("\n");
                    }
                }

                // The separator is exactly 32 characters, the same width that the wrapping and
                // padding code below assumes.
                sb.append("================================");
                sb.append("\n");

                // print tax identification number
                if (app.getPrintStoreTax()) {
                    // Printed only when the store-tax option is on.
                    sb.append(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                    sb.append("\n");
                }

                // print date
                sb.append(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                sb.append("\n");

                // The hold number is printed under the print-order label.
                sb.append(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
                sb.append("\n");

                // The whole customer block, including the address lines, depends on a partner
                // being set on the document.
                if (sales.getPartner() != null) {
                    // print customer name
                    sb.append(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                    sb.append("\n");

                    // print customer address, city, etc
                    if (app.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            sb.append(sales.getPartner().getAddress());
                            sb.append("\n");
                        }
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            sb.append(sales.getPartner().getCity());
                            sb.append("\n");
                        }
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            sb.append(sales.getPartner().getState());
                            sb.append("\n");
                        }
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            sb.append(sales.getPartner().getCountry());
                            sb.append("\n");
                        }
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            sb.append(sales.getPartner().getPostal());
                            sb.append("\n");
                        }
                    }
                }

                sb.append("================================");
                sb.append("\n");

                // print the copy caption
                if (copy) {
                    String text = "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *";
                    // Centers the caption with integer division. For example, a 16-character
                    // caption gets (32-16)/2 = 8 leading spaces. A caption longer than 32 gives a
                    // negative count, which pad turns into no padding.
                    String padding = pad(" ", (32 - text.length()) / 2);
                    sb.append(padding + text);
                    sb.append("\n");
                    // No newline follows this separator, so the next receipt text continues
                    // straight after it in the byte stream.
                    sb.append("================================");
                }

                // print receipt lines 
                // item code, description, quantity, price, gross amount, discount, tax, notes
                for (Sales.Line line : sales.getLines()) {

                    // The item code gets a line of its own above the description when that option
                    // is on.
                    if (app.getPrintItemCode()) {
                        // item code
                        sb.append(line.getArticle().getItemCode());
                        sb.append("\n");
                    }

                    // item description
                    String text = line.getArticle().getDescription();

                    // Cuts the description into 32-character pieces, each on its own line. A
                    // 70-character text prints as 32, 32 and 6 characters. Both inner branches
                    // append the rest and stop, and an empty description prints no line at all.
                    while (text.length() > 0) {
                        if (text.length() > 32) {
                            String t = text.substring(0, 32);
                            text = text.substring(32);
                            sb.append(t);
                            sb.append("\n");
                        } else {
                            if (text.length() == 32) {
                                sb.append(text);
                                sb.append("\n");
                            } else {
                                sb.append(text);
                                sb.append("\n");
                            }
                            text = "";
                        }
                    }

                    // item quantity x price
                    String qtyStr = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());

                    // item gross amount
                    int itemAmountLength = 32 - qtyStr.length();
                    // Right-aligns the gross amount to column 32. For example, an 18-character
                    // quantity text leaves 14 columns, and a 6-character amount then gets 8
                    // spaces. If the two together exceed 32, pad returns nothing and the line runs
                    // past the width.
                    String itemAmount = app.getAmountFormat().format(line.getGrossAmount());

                    // padding between qty and gross amount
                    String itemAmountPadding = pad(" ", itemAmountLength - itemAmount.length());

                    sb.append(qtyStr + itemAmountPadding + itemAmount);
                    sb.append("\n");

                    // item discount
                    if (line.getDiscount() != 0.0) {
                        // Shown whenever the line discount is exactly non-zero, with the formatted
                        // amount in parentheses. The tax check below uses a tolerance instead.
                        sb.append(app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")");
                        sb.append("\n");
                    }

                    // item tax
                    if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                        // Needs the per-item tax option, and the tax must be at least 0.0001 in
                        // absolute value.
                        sb.append(app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax()));
                        sb.append("\n");
                    }

                    // item note
                    if (app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                        // The "*) " marker goes only in front of the first note line. Each piece
                        // after splitting on newlines is then wrapped at 32 characters, the same
                        // way as the description.
                        String[] noteLines = ("*) " + line.getNote()).split("\n");
                        for (String nl : noteLines) {
                            String note = nl;

                            while (note.length() > 0) {
                                if (note.length() > 32) {
                                    String t = note.substring(0, 32);
                                    note = note.substring(32);
                                    sb.append(t);
                                    sb.append("\n");
                                } else {
                                    if (note.length() == 32) {
                                        sb.append(note);
                                        sb.append("\n");
                                    } else {
                                        sb.append(note);
                                        sb.append("\n");
                                    }
                                    note = "";
                                }
                            }
                        }
                    }
                }

                // print document summary     
                sb.append("================================");

                // gross amount
                String summLabel = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                // Each summary row puts the label on the left and right-aligns the amount so the
                // row ends at column 32. The label's length counts toward the padding.
                String summAmount = app.getAmountFormat().format(sales.getGrossAmount());
                String summaryGroupPadding = pad(" ", (32 - summLabel.length()) - summAmount.length());
                String printLine = summLabel + summaryGroupPadding + summAmount;

                // no discount, tax or service charge
                if ((Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001)
                        && (Math.abs(sales.getTax()) < 0.0001)
                        && (Math.abs(sales.getServiceCharge()) < 0.0001)) {

                } else {
                    // Gross is printed only when something sits between it and the total: a
                    // gross/net difference, document tax or a service charge. Otherwise the total
                    // line alone shows the amount.
                    sb.append(printLine);
                    sb.append("\n");
                }

                // discount
                summLabel = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                // The line-level discount is derived rather than stored. With gross 100, net 85
                // and discount total 5, it is 100-85-5 = 10, printed in parentheses.
                summAmount = "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
                summaryGroupPadding = pad(" ", (32 - summLabel.length()) - summAmount.length());
                printLine = summLabel + summaryGroupPadding + summAmount;

                // no discount
                if (Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001) {

                } else {
                    // The derived discount row is left out when it is below 0.0001 in absolute
                    // value.
                    sb.append(printLine);
                    sb.append("\n");
                }

                // discount total
                summLabel = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                // The document-level discount total is shown in parentheses, just like the derived
                // discount row above.
                summAmount = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                summaryGroupPadding = pad(" ", (32 - summLabel.length()) - summAmount.length());
                printLine = summLabel + summaryGroupPadding + summAmount;

                // no discount total
                if (Math.abs(sales.getDiscTotal()) < 0.0001) {

                } else {
                    // The discount-total row is left out when that total is below 0.0001 in
                    // absolute value.
                    sb.append(printLine);
                    sb.append("\n");
                }

                // service charge
                summLabel = app.getDeviceStore().getServiceChargeText() + ": ";
                // The label for this row comes from the device store's configured service-charge
                // text rather than a string resource.
                summAmount = app.getAmountFormat().format(sales.getServiceCharge());
                summaryGroupPadding = pad(" ", (32 - summLabel.length()) - summAmount.length());
                printLine = summLabel + summaryGroupPadding + summAmount;

                // no service charge
                if (Math.abs(sales.getServiceCharge()) < 0.0001) {

                } else {
                    sb.append(printLine);
                    sb.append("\n");
                }

                // combine tax
                // tax amount is a combine of document tax amount, with service charge tax amount
                summLabel = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                // A single tax row carries both taxes. For example, document tax 10 plus
                // service-charge tax 1 prints as 11.
                summAmount = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                summaryGroupPadding = pad(" ", (32 - summLabel.length()) - summAmount.length());
                printLine = summLabel + summaryGroupPadding + summAmount;

                // the tax amount appears only when the combined tax is not zero
                if (Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001) {

                } else {
                    // The tax row is skipped when the combined tax is below 0.0001 in absolute
                    // value.
                    sb.append(printLine);
                    sb.append("\n");
                }

                // total amount
                summLabel = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                // The total is always printed, prefixed by the currency code, and counts toward
                // the right alignment.
                summAmount = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                summaryGroupPadding = pad(" ", (32 - summLabel.length()) - summAmount.length());
                printLine = summLabel + summaryGroupPadding + summAmount;
                sb.append(printLine);
                sb.append("\n");

                // print total quantity
                summLabel = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                summAmount = app.getQuantityFormat().format(sales.getTotalQuantity());
                // The quantity row is not right-aligned; a single space separates the label from
                // the value. No newline follows it, because the paper feed comes next.
                summaryGroupPadding = pad(" ", 1);
                printLine = summLabel + summaryGroupPadding + summAmount;
                sb.append(printLine);

                // getBytes() uses the platform default charset for the whole receipt text.
                BluetoothConnection.write(sb.toString().getBytes());
                // Feeds four lines after the text so the last row clears the print head.
                BluetoothConnection.write(PrinterCommands.feedLines(4));

                // Called only on the success path. The catch block also disconnects when something
                // fails.
                BluetoothConnection.disconnect(context);

            }
        } catch (Exception e) {
            // String.valueOf keeps a null exception message from reaching the log call as null.
            // The full exception is still passed for its stack trace.
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            BluetoothConnection.disconnect(context);
        }
    }

    /**
     * Repeats c p times. A zero or negative p returns an empty string, which is why overflowing
     * widths simply lose their padding instead of failing.
     */
    public String pad(String c, int p) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= p; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Only affects receipts built by later calls to print().
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }

}
