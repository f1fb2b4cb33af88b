/*
 * Formats a sales document as 48-character text rows and sends them to a device ReceiptPrinter.
 * The rows run in this order: store header, date and hold number, customer, one block per sales
 * line, then totals. print() checks the printer status first and writes nothing when it is not 0.
 * repeat() supplies the padding that right-aligns amounts at column 48. An exception stops the
 * receipt at the failing row and is logged. Once printing has started, the printer is disconnected
 * five seconds later on a background thread.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import device.ReceiptPrinter;

/**
 * Prints a sales receipt as plain text lines.
 */
public class SalesReceiptPrinter3 {
    private iReapApplication application;
    private Sales sales;

    /**
     * When true, a copy banner framed by separator rows is printed after the customer block.
     */
    private boolean copy = false;

    /**
     * Static, so all instances share this field and each constructor replaces it with a new
     * ReceiptPrinter. print() works on whatever the field holds when it is called.
     */
    static ReceiptPrinter printer;

    public SalesReceiptPrinter3(Sales sales, iReapApplication application) {
        this.sales = sales;
        this.application = application;

        printer = new ReceiptPrinter();
    }

    /**
     * Every printText call is followed by feedLines(1), so each call produces one printed row.
     */
    public void print() {
        // Only status 0 is treated as ready. Any other status logs an error and returns without
        // printing or starting the disconnect thread.
        if (printer.getStatus() == 0) {
            try {
                // The receipt opens with an empty row ahead of the header.
                printer.printText("", 0,0,0);
                printer.feedLines(1);
                // The bill title row is skipped only when the title equals the empty string.
                if (!"".equals(application.getBillTitle())) {
                    printer.printText(application.getBillTitle(), 0,0,0);
                    printer.feedLines(1);
                }

                printer.printText(application.getStoreName(), 0,0,0);
                printer.feedLines(1);

                // Each address part prints on its own row and is skipped when it is null or empty,
                // so no blank rows appear for missing parts.
                if (application.getPrintStoreAddress()) {
                    if (application.getStoreStreet() != null && !"".equals(application.getStoreStreet())) {
                        printer.printText(application.getStoreStreet(), 0,0,0);
                        printer.feedLines(1);
                    }
                    if (application.getStoreCity() != null && !"".equals(application.getStoreCity())) {
                        printer.printText(application.getStoreCity(), 0,0,0);
                        printer.feedLines(1);
                    }
                    if (application.getStoreState() != null && !"".equals(application.getStoreState())) {
                        printer.printText(application.getStoreState(),0,0,0);
                        printer.feedLines(1);
                    }
                    if (application.getStoreCountry() != null && !"".equals(application.getStoreCountry())) {
                        printer.printText(application.getStoreCountry(), 0,0,0);
                        printer.feedLines(1);
                    }
                    if (application.getStorePhone() != null && !"".equals(application.getStorePhone())) {
                        printer.printText(application.getStorePhone(), 0,0,0);
                        printer.feedLines(1);
                    }
                }
                printer.printText("================================================", 0,0,0);
                printer.feedLines(1);

                if (application.getPrintStoreTax()) {
                    printer.printText(application.getResources().getString(R.string.text_receipt_tax_id)
                        + ": "
                        + application.getStoreTax(),0,0,0);
                    printer.feedLines(1);
                }
                printer.printText(application.getResources().getString(R.string.text_receipt_date)
                        + ": "
                        + application.getDateFormat().format(sales.getDocDate()), 0,0,0);
                printer.feedLines(1);
                // The hold number is printed under the order-name label.
                printer.printText(application.getResources().getString(R.string.text_printorder_name)
                        + ": " + sales.getHoldNo(), 0,0,0);
                printer.feedLines(1);

                // Without a partner the whole customer block, address included, is left out.
                if (sales.getPartner() != null) {
                    printer.printText(
                        application.getResources().getString(R.string.text_receipt_customer)
                            + ": "
                            + sales.getPartner().getName(), 0,0,0);
                    printer.feedLines(1);

                    // The partner's address block depends on getPrintCustomerAddress(), not on the
                    // store address setting. Each part is skipped when it is null or empty.
                    if (application.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            printer.printText(sales.getPartner().getAddress(), 0,0,0);
                            printer.feedLines(1);
                        }
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            printer.printText(sales.getPartner().getCity(), 0,0,0);
                            printer.feedLines(1);
                        }
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            printer.printText(sales.getPartner().getState(),0,0,0);
                            printer.feedLines(1);
                        }
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            printer.printText(sales.getPartner().getCountry(), 0,0,0);
                            printer.feedLines(1);
                        }
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            printer.printText(sales.getPartner().getPostal(), 0,0,0);
                            printer.feedLines(1);
                        }
                    }
                }

                printer.printText("================================================", 0,0,0);
                printer.feedLines(1);

                if (copy) {
                    printer.printText("* * * " + application.getResources().getString(R.string.text_receipt_copy) + " * * *", 0,0,0);
                    printer.feedLines(1);
                    printer.printText("================================================", 0,0,0);
                    printer.feedLines(1);
                }

                // For each line the rows are: optional item code, wrapped description, quantity
                // row, then optional discount, tax and note rows.
                for (Sales.Line r : sales.getLines()) {
                    if (application.getPrintItemCode()) {
                        printer.printText(r.getArticle().getItemCode(), 0,0,0);
                        printer.feedLines(1);
                    }
                    String desc = r.getArticle().getDescription();
                    // Wraps the description in 48-character slices. Example: 100 characters print
                    // as rows of 48, 48 and 4. An empty description prints no row.
                    while (desc.length() > 0) {
                        String tmp = "";
                        if (desc.length() > 48) {
                            tmp = desc.substring(0, 48);
                            desc = desc.substring(48);
                        } else {
                            tmp = desc;
                            desc = "";
                        }
                        printer.printText(tmp, 0,0,0);
                        printer.feedLines(1);
                    }

                    // print quantity, unit price and gross amount
                    String tmp1 = "  " + application.getQuantityFormat().format(r.getQuantity()) + " " + r.getArticle().getUom() + " x "
                        + application.getAmountFormat().format(r.getPrice());
                    // Right-aligns the gross amount at column 48. Example: a left part of 15
                    // characters and a gross amount of 5 characters give 28 spaces, 48 in all. If
                    // the left part is already too long, repeat gets a negative count, adds
                    // nothing, and the row runs past 48.
                    int length = 48 - tmp1.length();
                    tmp1 += repeat(" ", (length - application.getAmountFormat().format(r.getGrossAmount()).length()))
                        + application.getAmountFormat().format(r.getGrossAmount());

                    printer.printText(tmp1, 0,0,0);
                    printer.feedLines(1);

                    // Any line discount other than exactly zero prints, shown in parentheses.
                    if (r.getDiscount() != 0.00)
                    {
                        tmp1 = application.getResources().getString(R.string.text_receipt_discount) + " ("
                        + application.getAmountFormat().format(r.getDiscount()) + ")";
                        printer.printText(tmp1, 0,0,0);
                        printer.feedLines(1);
                    }

                    // A tax within 0.0001 of zero counts as zero, which absorbs floating-point
                    // leftovers. The line also needs getPrintTaxPerItem().
                    if (application.getPrintTaxPerItem() && !(Math.abs(r.getTax()) < 0.0001)) {
                        tmp1 = application.getResources().getString(R.string.text_receipt_tax)
                                + ": "
                                + application.getAmountFormat().format(r.getTax());
                        printer.printText(tmp1, 0,0,0);
                        printer.feedLines(1);
                    }

                    if (application.getPrintNote() && r.getNote() != null && !r.getNote().isEmpty()) {
                        // The note gets a "*) " prefix and is split at newline characters, and
                        // each piece is wrapped at 48. Empty pieces, such as two newlines in a
                        // row, print nothing. The outer loop runs once because desc is cleared
                        // after the split.
                        desc = "*) " + r.getNote();
                        while (desc.length() > 0) {
                            for (String noteLine : desc.split("\n")) {
                                while (!noteLine.isEmpty()) {
                                    String tmp = "";
                                    if (noteLine.length() > 48) {
                                        tmp = noteLine.substring(0, 48);
                                        noteLine = noteLine.substring(48);
                                    } else {
                                        tmp = noteLine;
                                        noteLine = "";
                                    }

                                    printer.printText(tmp, 0,0,0);
                                    printer.feedLines(1);
                                }
                            }
                            desc = "";
                        }
                    }
                }

                printer.printText("================================================", 0,0,0);
                printer.feedLines(1);

                // Each totals row below pads its value to end at column 48. Most of them print
                // only when their value is not within 0.0001 of zero.
                int diffWidth = 0;
                int length = 0;
                String textGrossAmount = application.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                diffWidth = 48 - textGrossAmount.length();
                String grossAmount = application.getAmountFormat().format(sales.getGrossAmount());
                length = diffWidth - grossAmount.length();
                // The gross amount prints only if an adjustment follows: a gap between gross and
                // net, a tax, or a service charge. Example: gross 100, net 100, tax 0 and no
                // service charge skips the row.
                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001)
                    || !(Math.abs(sales.getTax()) < 0.0001)
                    || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                    printer.printText(textGrossAmount + repeat(" ", length) + grossAmount, 0,0,0);
                    printer.feedLines(1);
                }

                textGrossAmount = application.getResources().getString(R.string.text_receipt_discount) + ": ";
                diffWidth = 48 - textGrossAmount.length();
                // Shows the part of the gross-to-net gap that discTotal does not cover. Example:
                // gross 100, net 90 and discTotal 4 print (6) here and (4) on the discount total
                // row.
                grossAmount = "(" + application.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
                length = diffWidth - grossAmount.length();
                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001)) {
                    printer.printText(textGrossAmount + repeat(" ", length) + grossAmount,0,0,0);
                    printer.feedLines(1);
                }

                textGrossAmount = application.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                diffWidth = 48 - textGrossAmount.length();
                grossAmount = "(" + application.getAmountFormat().format(sales.getDiscTotal()) + ")";
                length = diffWidth - grossAmount.length();
                if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                    printer.printText(textGrossAmount + repeat(" ", length) + grossAmount, 0,0,0);
                    printer.feedLines(1);
                }

                // This label comes from the device store's service charge text, not from a string
                // resource.
                textGrossAmount = application.getDeviceStore().getServiceChargeText() + ": ";
                diffWidth = 48 - textGrossAmount.length();
                grossAmount = application.getAmountFormat().format(sales.getServiceCharge());
                length = diffWidth - grossAmount.length();
                if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                    printer.printText(textGrossAmount + repeat(" ", length) + grossAmount, 0,0,0);
                    printer.feedLines(1);
                }

                textGrossAmount = application.getResources().getString(R.string.text_receipt_tax) + ": ";
                diffWidth = 48 - textGrossAmount.length();
                // The tax row shows sales tax plus service charge tax, and the zero test uses that
                // same sum.
                grossAmount = application.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                length = diffWidth - grossAmount.length();
                if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                    printer.printText(textGrossAmount + repeat(" ", length) + grossAmount, 0,0,0);
                    printer.feedLines(1);
                }

                // The total always prints, with the currency code and a space before the amount.
                String textTotalAmount = application.getResources()
                        .getString(R.string.text_receipt_totalamount) + ": ";
                diffWidth = 48 - textTotalAmount.length();
                grossAmount = application.getCurrencyCode() + " " + application.getAmountFormat().format(sales.getTotalAmount());
                length = diffWidth - grossAmount.length();
                printer.printText(textTotalAmount + repeat(" ", length) + grossAmount, 0,0,0);
                printer.feedLines(1);

                // Total quantity follows its label after one space and is not right-aligned.
                textTotalAmount = application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                grossAmount = application.getQuantityFormat().format(sales.getTotalQuantity());
                printer.printText(textTotalAmount + repeat(" ", 1) + grossAmount, 0,0,0);
                printer.feedLines(1);

                // A blank row and two extra feeds end the receipt.
                printer.printText("", 0,0,0);
                printer.feedLines(1);

                printer.feedLines(2);

            } catch (Exception ex) {
                // Rows sent before the exception stay printed. The disconnect below still runs.
                Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // Disconnects the printer used here 5 seconds later on another thread, so print()
            // returns at once. This also runs after an exception.
            final ReceiptPrinter used = printer;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {}
                    used.disconnect();
                }
            }).start();

        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }

    }

    /**
     * Returns s repeated the given number of times. Zero or a negative count gives an empty
     * string, so an overlong row gets no padding and does not fail.
     */
    public String repeat(String s, int times) {
        StringBuffer res = new StringBuffer();
        for (int i=1; i <= times; i++) {
            res.append(s);
        }
        return res.toString();
    }

    /**
     * Must be called before print() to take effect.
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }
}
