/*
 * Prints a sales receipt to a Bluetooth printer in a 32-character layout. The constructor keeps
 * the device, the sale and the application object, and creates the BluetoothPrinter. The
 * application's settings decide which optional parts appear: bill title, store address, tax ID,
 * item codes, per-item tax, notes and customer address. setCopy must be called before printSale
 * for the copy banner to appear. printSale connects, writes the store header, the document and
 * customer details, then each sale line with its description, quantity-price row, discount, tax
 * and note, and finally the totals block; it flushes and disconnects on a background thread after
 * a delay.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

public class SalesReceiptPrinter21 {
    private final Sales sales;
    private final iReapApplication app;
    private final BluetoothDevice device;
    /**
     * When true, printSale adds a centered copy banner after the customer block; only setCopy
     * changes it.
     */
    private boolean copy = false;
    private BluetoothPrinter printer;
    private final DecimalFormat amountFormat = new DecimalFormat("##.##");

    public SalesReceiptPrinter21(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    /**
     * Any exception while printing is logged and stops the remaining output, but the delayed
     * disconnect still starts; a failed connect only logs and prints nothing.
     */
    public void printSale() {
        if (printer.connect(device)) {
            try {
                printer.initialize();

                // The bill title is printed only when it differs from the empty string.
                if (!"".equals(app.getBillTitle())) {

                    printer.println(app.getBillTitle());

                }

                printer.println(app.getStoreName());

                // Each store address part is printed only when the address setting is on and that
                // part is neither null nor empty.
                if (app.getPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {

                        printer.println(app.getStoreStreet());

                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {

                        printer.println(app.getStoreCity());

                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {

                        printer.println(app.getStoreState());

                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {

                        printer.println(app.getStoreCountry());

                    }
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {

                        printer.println(app.getStorePhone());

                    }
                }

                // The separator is 32 '=' characters, the full line width, and is sent with write
                // rather than println like the other full-width rows on this slip.
                printer.write("================================".getBytes());
                // The tax ID line depends only on the setting; the stored tax value is printed as
                // it is, with no empty check.
                if (app.getPrintStoreTax()) {

                    printer.println(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());

                }

                printer.println(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));

                printer.println(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());

                if (sales.getPartner() != null) {

                    printer.println(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());

                    // Customer address lines depend on getPrintCustomerAddress. Null or empty parts
                    // are skipped.
                    if (app.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty())
                            printer.println(sales.getPartner().getAddress());
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty())
                            printer.println(sales.getPartner().getCity());
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty())
                            printer.println(sales.getPartner().getState());
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty())
                            printer.println(sales.getPartner().getCountry());
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty())
                            printer.println(sales.getPartner().getPostal());
                    }
                }
                printer.write("================================".getBytes());
                if (copy) {
                    String header = "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *";
                    // Centers the banner in 32 columns: a 24-character banner gives (32 - 24) / 2
                    // = 4 leading spaces.
                    int gap = (32 - header.length()) / 2;

                    printer.println(repeatString(" ", gap) + header);
                    printer.write("================================".getBytes());
                }
                for (Sales.Line line : sales.getLines()) {
                    if (app.getPrintItemCode()) {

                        printer.println(line.getArticle().getItemCode());

                    }

                    // Splits the description into 32-character pieces. Full pieces go out with
                    // write, and the last piece uses println unless it is exactly 32 long. A
                    // 70-character description is written as 32 and 32, then 6 with println; a
                    // 64-character one is two writes with no println.
                    String text = line.getArticle().getDescription();
                    while (text.length() > 0) {
                        String desc;
                        if (text.length() > 32) {
                            desc = text.substring(0, 32);
                            text = text.substring(32);

                            printer.write(desc.getBytes());

                        } else {
                            if (text.length() == 32) {

                                printer.write(text.getBytes());

                            } else {

                                printer.println(text);

                            }
                            text = "";
                        }
                    }
                    // Builds the quantity-price row: two spaces, quantity, unit, " x " and unit
                    // price on the left, with the line gross amount on the right. A 20-character
                    // left part and a 6-character amount leave 32 - 20 - 6 = 6 spaces in the
                    // middle, so the row fills exactly 32 characters and goes out with write.
                    String price = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    String space = repeatString(" ", 32 - price.length() - app.getAmountFormat().format(line.getGrossAmount()).length());

                    printer.write((price + space + app.getAmountFormat().format(line.getGrossAmount())).getBytes());

                    // The discount line appears for any discount other than exactly 0.0, formatted
                    // with the amount format inside parentheses.
                    if (line.getDiscount() != 0.0)

                        printer.println(app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")");

                    if (app.getPrintTaxPerItem()) {
                        // Tax per item is printed only when that setting is on and its magnitude
                        // is at least 0.0001, so rounding residue near zero is suppressed.
                        if (!(Math.abs(line.getTax()) < 0.0001))

                            printer.println(app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax()));

                    }
                    if (app.getPrintNote()) {
                        if (line.getNote() != null && !line.getNote().isEmpty()) {
                            // The "*) " marker is added before splitting, so only the first note
                            // line carries it; each line is then wrapped at 32 characters with
                            // println, and empty lines print nothing.
                            String[] noteLines = ("*) " + line.getNote()).split("\n");
                            for (String noteLine : noteLines) {
                                String note = noteLine;
                                while (!note.isEmpty()) {
                                    if (note.length() > 32) {
                                        text = note.substring(0, 32);
                                        note = note.substring(32);
                                    } else {
                                        text = note;
                                        note = "";
                                    }
                                    printer.println(text);
                                }
                            }
                        }
                    }
                }
                printer.write("================================".getBytes());
                String total = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                // Right-aligns the gross total in 32 columns. It is printed only when gross
                // differs from net or when tax or service charge is non-zero, each judged with a
                // 0.0001 tolerance.
                String space = repeatString(" ", 32 - total.length() - app.getAmountFormat().format(sales.getGrossAmount()).length());
                String receipt = total + space + app.getAmountFormat().format(sales.getGrossAmount());
                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {

                    printer.write(receipt.getBytes());

                }

                total = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                // This discount is what remains of gross minus net after taking away the discount
                // total: gross 100, net 90 and discount total 4 give 6, shown in parentheses. It
                // appears only when that remainder is at least 0.0001 in magnitude.
                space = repeatString(" ", 32 - total.length() - ("(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")").length());
                receipt = total + space + "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001)) {

                    printer.write(receipt.getBytes());

                }

                total = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                // The discount total is right-aligned in parentheses and printed only when it is
                // non-zero beyond the 0.0001 tolerance.
                space = repeatString(" ", 32 - total.length() - ("(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")").length());
                if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {

                    printer.write((total + space + "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")").getBytes());

                }

                // The service charge label comes from the device store rather than the string
                // resources; the row is skipped when the charge is within 0.0001 of zero.
                total = app.getDeviceStore().getServiceChargeText() + ": ";
                space = repeatString(" ", 32 - total.length() - app.getAmountFormat().format(sales.getServiceCharge()).length());
                if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {

                    printer.write((total + space + app.getAmountFormat().format(sales.getServiceCharge())).getBytes());

                }

                total = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                // The tax row shows sales tax plus the tax on the service charge as one figure, so
                // 8 and 1 print as 9; it is skipped when that sum is within 0.0001 of zero.
                space = repeatString(" ", 32 - total.length() - app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax()).length());
                receipt = total + space + app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {

                    printer.write(receipt.getBytes());

                }

                total = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                // The total amount row is printed with no condition, prefixed with the currency
                // code and a space, and both count toward the right-alignment width.
                space = repeatString(" ", 32 - total.length() - (app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount())).length());
                receipt = total + space + app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());

                printer.write(receipt.getBytes());

                total = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String totQty = app.getQuantityFormat().format(sales.getTotalQuantity());
                // The total quantity follows its label after a single space instead of being
                // right-aligned, and goes out with println.
                receipt = total + repeatString(" ", 1) + totQty;

                printer.println(receipt);

                // Five full-width rows of spaces are appended after the totals as trailing blank
                // space before the flush.
                printer.write(repeatString(" ", 32).getBytes());
                printer.write(repeatString(" ", 32).getBytes());
                printer.write(repeatString(" ", 32).getBytes());
                printer.write(repeatString(" ", 32).getBytes());
                printer.write(repeatString(" ", 32).getBytes());

                printer.flush();
            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // give the printer time to finish before disconnecting
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits 5000 ms on a background thread before disconnecting so printSale
                        // returns without blocking; an interruption is only printed, and
                        // disconnection proceeds.
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.disconnect();
                    printer = null;
                }
            }).start();
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns text repeated count times. A zero or negative count gives an empty string, which
     * happens when a row's content reaches 32 characters or more.
     */
    public String repeatString(String text, int count) {
        StringBuilder temp = new StringBuilder();
        for (int i = 1; i <= count; i++) temp.append(text);
        return temp.toString();
    }

    /**
     * Sets the flag read by printSale, so it only affects receipts printed afterwards.
     */
    public void setCopy(boolean isCopy) {
        copy = isCopy;
    }
}
