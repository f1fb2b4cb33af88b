/*
 * Prints a 48-column sales receipt as plain text lines over a Bluetooth printer connection.
 * print() connects to the device, then writes the parts in order: the store header and optional
 * address, the tax id, date and order number, the optional customer block, an optional copy
 * banner, one block per sale line, and the totals. It then calls finish. Any exception while
 * writing is logged and the remaining lines are skipped. Either way, a background thread
 * disconnects the printer 5 seconds later, so print() returns before the link closes.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

import bluetooth.BluetoothPrinter;

public class SalesReceiptPrinter20 {

    private final Sales sales;
    private boolean copy = false;
    private final iReapApplication app;
    private final BluetoothDevice device;
    private BluetoothPrinter printer;
    private final DecimalFormat amountFormat = new DecimalFormat("##.##");

    public SalesReceiptPrinter20(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        // The printer wrapper is created once per instance and is only connected inside print().
        printer = new BluetoothPrinter();

    }

    public void print() {

        // When the connection fails, nothing is printed and only an error is logged.
        if (printer.connect(device)) {

            try {

                printer.initialize();

                // An empty bill title prints no line at all, rather than a blank line.
                if (!"".equals(app.getBillTitle()))
                    printer.printLine(app.getBillTitle());

                printer.printLine(app.getStoreName());

                if (app.getPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet()))
                        printer.printLine(app.getStoreStreet());

                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity()))
                        printer.printLine(app.getStoreCity());

                    if (app.getStoreState() != null && !"".equals(app.getStoreState()))
                        printer.printLine(app.getStoreState());

                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry()))
                        printer.printLine(app.getStoreCountry());

                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone()))
                        printer.printLine(app.getStorePhone());
                }

                printer.printLine("================================================");

                // The tax id line depends on its own setting, separate from the store address
                // block above.
                if (app.getPrintStoreTax())
                    printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());

                if (sales.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());

                    if (app.getPrintCustomerAddress()) {
                        if(sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty())
                            printer.printLine((sales.getPartner().getAddress()));

                        if(sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty())
                            printer.printLine((sales.getPartner().getCity()));

                        if(sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty())
                            printer.printLine((sales.getPartner().getState()));

                        if(sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty())
                            printer.printLine((sales.getPartner().getCountry()));

                        if(sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty())
                            printer.printLine((sales.getPartner().getPostal()));
                    }
                }

                printer.printLine("================================================");

                if (copy) {
                    // Centers the copy banner in 48 columns. For example, a 4-character label
                    // gives a 16-character banner and (48 - 16) / 2 = 16 leading spaces.
                    int spaceLength = (48 - ("* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *").length()) / 2;
                    String spacing = repeatString(" ", spaceLength);

                    printer.printLine((spacing + "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *"));
                    printer.printLine("================================================");
                }

                String uom = "";
                String qty = "";
                String amount = "";
                String space;
                String leftText;
                String rightText;
                String remaining = "";
                String line = "";
                int ww;

                for (Sales.Line l : sales.getLines()) {
                    // The item code gets its own line above the description only when the app
                    // setting asks for it.
                    if (app.getPrintItemCode())
                        printer.printLine(l.getArticle().getItemCode());

                    remaining = l.getArticle().getDescription();
                    // Wraps the description at 48 columns. A 100-character text prints as 48, 48
                    // and 4, and an empty one prints nothing.
                    while (remaining.length() > 0) {
                        if (remaining.length() > 48) {
                            line = remaining.substring(0, 48);
                            remaining = remaining.substring(48);
                        } else {
                            line = remaining;
                            remaining = "";
                        }
                        printer.printLine((line));
                    }

                    uom = l.getArticle().getUom();
                    qty = app.getQuantityFormat().format(l.getQuantity());
                    // Builds the quantity, unit and price text and then right-aligns the gross
                    // amount. For example, "  2 PCS x 5.00" (14) with "10.00" (5) gets 48 - 14 - 5
                    // = 29 spaces, making 48 in all. If the text overflows, no spaces are added.
                    leftText = "  " + qty + " " + uom + " x " + app.getAmountFormat().format(l.getPrice());
                    ww = 48 - leftText.length();
                    amount = app.getAmountFormat().format(l.getGrossAmount());
                    space = repeatString(" ", ww - amount.length());
                    leftText += space + amount;
                    printer.printLine(leftText);

                    // A line discount shows only when it is non-zero, and it is printed without
                    // right alignment.
                    if (l.getDiscount() != 0) {
                        leftText = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(l.getDiscount()) + ")";
                        printer.printLine(leftText);
                    }

                    // Tax values within 0.0001 of zero count as zero so floating-point leftovers
                    // do not print a tax line.
                    if (app.getPrintTaxPerItem() && !(Math.abs(l.getTax()) < 0.0001)) {
                        leftText = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(l.getTax());
                        printer.printLine(leftText);
                    }

                    if (app.getPrintNote() && l.getNote() != null && !l.getNote().isEmpty()) {
                        // The "*) " marker is added before splitting, so only the first note row
                        // carries it. Each row then wraps at 48 columns, and blank rows print
                        // nothing.
                        String notes[] = ("*) " + l.getNote()).split("\n");
                        String note;
                        for (String n : notes) {
                            while (!n.isEmpty()) {
                                if (n.length() > 48) {
                                    note = n.substring(0, 48);
                                    n = n.substring(48);
                                } else {
                                    note = n;
                                    n = "";
                                }

                                printer.printLine((note));
                            }
                        }
                    }
                }

                String title;
                String blanks;

                printer.printLine("================================================");
                title = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                // Padding is worked out in two steps: 48 minus the label, then minus the amount.
                // For example, a 7-character label and "100.00" give 41 - 6 = 35 spaces, making 48
                // in all.
                blanks = repeatString(" ", 48 - title.length());
                amount = app.getAmountFormat().format(sales.getGrossAmount());
                blanks = repeatString(" ", blanks.length() - amount.length());

                // The gross line is printed only when it adds information: when gross differs from
                // net, or when tax or a service charge is present.
                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001))
                    printer.printLine((title + blanks + amount));

                title = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                blanks = repeatString(" ", 48 - title.length());
                // This discount is gross minus net minus the discount total. For example, gross
                // 100, net 90 and a discount total of 4 show the formatted 6 in parentheses, and
                // the line is skipped when that difference is near zero.
                amount = "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
                blanks = repeatString(" ", blanks.length() - amount.length());

                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001)) {
                    printer.printLine((title + blanks + amount));
                }

                title = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                blanks = repeatString(" ", 48 - title.length());
                amount = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                blanks = repeatString(" ", blanks.length() - amount.length());

                // The discount total is printed only when it is non-zero, in parentheses like the
                // discount above.
                if (!(Math.abs(sales.getDiscTotal()) < 0.0001))
                    printer.printLine((title + blanks + amount));

                // The service charge label comes from the device store settings rather than from
                // string resources.
                title = app.getDeviceStore().getServiceChargeText() + ": ";
                blanks = repeatString(" ", 48 - title.length());
                amount = app.getAmountFormat().format(sales.getServiceCharge());
                blanks = repeatString(" ", blanks.length() - amount.length());

                if (!(Math.abs(sales.getServiceCharge()) < 0.0001))
                    printer.printLine((title + blanks + amount));

                title = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                blanks = repeatString(" ", 48 - title.length());
                // The tax shown combines the sale tax and the service charge tax, and the line is
                // skipped only when their sum is near zero.
                amount = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                blanks = repeatString(" ", blanks.length() - amount.length());

                if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001))
                    printer.printLine((title + blanks + amount));

                title = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                blanks = repeatString(" ", 48 - title.length());
                // The grand total is always printed, prefixed with the currency code, and this
                // prefix counts toward the right alignment.
                amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                blanks = repeatString(" ", blanks.length() - amount.length());
                printer.printLine((title + blanks + amount));

                title = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                amount = app.getQuantityFormat().format(sales.getTotalQuantity());
                // Unlike the other totals, the quantity follows its label after a single space
                // instead of being right-aligned.
                blanks = repeatString(" ", 1);

                printer.printLine((title + blanks + amount));

                // A 48-space line and two empty lines feed the paper past the printed text.
                blanks = repeatString(" ", 48);
                printer.printLine(blanks);
                printer.printLine("");
                printer.printLine("");

                printer.finish();

            } catch (Exception e) {
                // Only the message is logged, so the stack trace is lost, and the disconnect below
                // is still scheduled.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 5-second wait runs on its own thread, so the calling thread is not
                        // blocked. An interrupt only cuts the wait short before disconnecting.
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.disconnect();
                    // After disconnecting, the field is cleared, so this instance no longer holds
                    // a printer.
                    printer = null;
                }
            }).start();

        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    public String repeatString(String text, int repeat) {
        // Zero or negative counts return an empty string, which keeps overflowing rows from
        // gaining padding.
        StringBuilder tmp = new StringBuilder();
        for (int x = 1; x <= repeat; x++)
            tmp.append(text);
        return tmp.toString();
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

}
