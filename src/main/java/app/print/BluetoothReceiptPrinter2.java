/*
 * Prints a sales receipt as plain 32-column text rows on a Bluetooth printer, using the static
 * PrinterConnection calls. The caller builds it with a device, a sale and the application object,
 * may call setCopy, then calls printReceipt. printReceipt opens the connection and starts a job.
 * It writes the header, the customer block, a group of rows for each sale line and the totals,
 * then flushes and disconnects. Store settings and number formats are read from the application
 * object at print time, and amounts are right-aligned by padding built with repeat.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.PrinterConnection;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

/**
 * Holds one sale and one target device. printReceipt reconnects from scratch on every call, so it
 * can run again for another print.
 */
public class BluetoothReceiptPrinter2 {
    private BluetoothDevice device;
    private Sales sales;
    /**
     * When true, printReceipt prints a copy banner between separators after the customer block. It
     * changes only through setCopy.
     */
    private boolean copy = false;
    private iReapApplication app;

    private DecimalFormat numberFormat = new DecimalFormat("##.##");

    public BluetoothReceiptPrinter2(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
    }

    /**
     * Returns s joined count times. A count of zero or less gives an empty string, so a negative
     * padding width adds no spaces. The amount then follows the text directly and the row runs
     * past 32 columns.
     */
    public String repeat(String s, int count) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= count; i++)
            sb.append(s);
        return sb.toString();
    }

    public void printReceipt() {
        // Closes any earlier connection first, so the connect below always starts a fresh link to
        // this device's address.
        PrinterConnection.disconnect();
        // If the connect fails, it disconnects again and returns without logging. Nothing is
        // printed and the caller gets no signal.
        if (!PrinterConnection.connect(device.getAddress())) {
            PrinterConnection.disconnect();
            return;
        }
        // Rows are only sent when the connection reports it is not busy. Otherwise the else branch
        // only logs.
        if (!PrinterConnection.isBusy()) {
            try {
                PrinterConnection.startJob();
                PrinterConnection.initialize();

                // print the header first; the logo is not printed on this printer
                app.getPrintLogo();

                // Skips the title only when it equals the empty string. The store name on the next
                // row is always printed.
                if (!"".equals(app.getBillTitle())) {
                    PrinterConnection.addLine(app.getBillTitle());
                }
                PrinterConnection.addLine(app.getStoreName());
                // The address parts and the phone are each printed on their own row, and only when
                // non-null and non-empty, so missing parts leave no blank rows.
                if (app.getPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        PrinterConnection.addLine(app.getStoreStreet());
                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        PrinterConnection.addLine(app.getStoreCity());
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        PrinterConnection.addLine(app.getStoreState());
                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        PrinterConnection.addLine(app.getStoreCountry());
                    }

                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        PrinterConnection.addLine(app.getStorePhone());
                    }
                }
                // The separator is 32 characters wide, the same column width used for wrapping and
                // alignment below.
                PrinterConnection.addLine("================================");
                if (app.getPrintStoreTax()) {
                    PrinterConnection.addLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                }

                PrinterConnection.addLine(app.getResources().getString(R.string.text_receipt_date) + ": " +
                        app.getDateFormat().format(sales.getDocDate()));
                // print the order ID
                PrinterConnection.addLine(app.getResources().getString(R.string.text_printorder_name) + ": " +
                        sales.getHoldNo());

                // The customer block appears only for a sale with a partner. In that case the name
                // row is always printed, and the address rows only when the customer-address
                // setting is on.
                if (sales.getPartner() != null) {
                    PrinterConnection.addLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                    if (app.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            PrinterConnection.addLine(sales.getPartner().getAddress());
                        }
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            PrinterConnection.addLine(sales.getPartner().getCity());
                        }
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            PrinterConnection.addLine(sales.getPartner().getState());
                        }
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            PrinterConnection.addLine(sales.getPartner().getCountry());
                        }
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            PrinterConnection.addLine(sales.getPartner().getPostal());
                        }
                    }
                }

                PrinterConnection.addLine("================================");

                if (copy) {
                    PrinterConnection.addLine("* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
                    PrinterConnection.addLine("================================");
                }
                // For each sale line it prints the optional item code and the wrapped description.
                // Then comes a quantity-times-price row with the gross amount right-aligned,
                // followed by optional discount, tax and note rows.
                for (Sales.Line line : sales.getLines()) {
                    if (app.getPrintItemCode()) {
                        PrinterConnection.addLine(line.getArticle().getItemCode());
                    }

                    String line1 = line.getArticle().getDescription(), line2 = "";
                    // Wraps the description into 32-character rows. Each pass prints the head and
                    // carries the rest in line2 until nothing is left. A 70-character description
                    // prints rows of 32, 32 and 6 characters, and an empty description prints no
                    // row.
                    while (line1.length() > 0) {
                        if (line1.length() > 32) {
                            line2 = line1.substring(32);
                            line1 = line1.substring(0, 32);
                            PrinterConnection.addLine(line1);
                        } else if (line1.length() == 32) {
                            PrinterConnection.addLine(line1);
                            line2 = "";
                        } else {
                            line2 = "";
                            PrinterConnection.addLine(line1);
                        }
                        line1 = line2;
                    }
                    String prefix = "  " + app.getQuantityFormat().format(line.getQuantity())
                            + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    // n is the number of spaces between the prefix and the gross amount. If the
                    // prefix formats as "  2 pcs x 1.50" (14 characters) and the amount as "3.00"
                    // (4 characters), then n = 32 - 14 - 4 = 14 and the row is exactly 32 wide.
                    int space = 32 - prefix.length(), amountLen = app.getAmountFormat().format(line.getGrossAmount()).length(),
                            n = space - amountLen;
                    prefix = prefix + repeat(" ", n) + app.getAmountFormat().format(line.getGrossAmount());
                    PrinterConnection.addLine(prefix);

                    // Any non-zero line discount, negative ones included, gets a row with the
                    // amount in parentheses. This row is not aligned.
                    if (line.getDiscount() != 0) {
                        prefix = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                        PrinterConnection.addLine(prefix);
                    }

                    if (app.getPrintTaxPerItem()) {
                        // Item tax counts as zero when its absolute value is below 0.0001, so
                        // small rounding remainders print no tax row.
                        if (Math.abs(line.getTax()) < 0.0001) {
                        } else {
                            prefix = app.getResources().getString(R.string.text_receipt_tax) + ": " +
                                    app.getAmountFormat().format(line.getTax());
                            PrinterConnection.addLine(prefix);
                        }
                    }

                    if (app.getPrintNote()) {
                        if (line.getNote() != null && !line.getNote().isEmpty()) {
                            // The note gets a "*) " marker and is split on newlines. Each piece is
                            // then wrapped at 32 characters like the description. Empty pieces,
                            // such as those from two newlines in a row, print nothing.
                            line2 = "*) " + line.getNote();
                            for (String ln : line2.split("\n")) {
                                line1 = ln;
                                while (!line1.isEmpty()) {
                                    if (line1.length() > 32) {
                                        line2 = line1.substring(32);
                                        line1 = line1.substring(0, 32);
                                    } else {
                                        line2 = "";
                                    }
                                    PrinterConnection.addLine(line1);
                                    line1 = line2;
                                }
                            }
                        }
                    }
                }

                PrinterConnection.addLine("================================");

                // Each totals row below uses the same layout: the label and ": ", then padding so
                // the value ends at column 32. When label and value together pass 32, repeat adds
                // no padding.
                String lead = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int n = 32 - lead.length();
                String amount = app.getAmountFormat().format(sales.getGrossAmount());
                int len = amount.length();
                String fill = repeat(" ", n - len);
                String line = lead + fill + amount;
                // Hides the gross amount when gross and net match and there is no tax or service
                // charge, each tested within 0.0001.
                if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001 && Math.abs(sales.getTax()) < 0.0001 && Math.abs(sales.getServiceCharge()) < 0.0001) {

                } else {
                    PrinterConnection.addLine(line);
                }

                lead = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                n = 32 - lead.length();
                // This discount is the part of gross minus net that the discount total does not
                // cover. For gross 100, net 90 and discount total 4 it shows 6 in parentheses. The
                // row is skipped when the result is within 0.0001 of zero.
                amount = "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal())
                        + ")";
                len = amount.length();
                fill = repeat(" ", n - len);
                line = lead + fill + amount;
                if (Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001) {

                } else {
                    PrinterConnection.addLine(line);
                }

                lead = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                n = 32 - lead.length();
                amount = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                len = amount.length();
                fill = repeat(" ", n - len);

                if (Math.abs(sales.getDiscTotal()) < 0.0001) {

                } else {
                    PrinterConnection.addLine(lead + fill + amount);
                }

                // The service charge label comes from the device store setting, not a string
                // resource. The row is printed only for a non-zero service charge.
                String schg = app.getDeviceStore().getServiceChargeText() + ": ";
                n = 32 - schg.length();
                amount = app.getAmountFormat().format(sales.getServiceCharge());
                len = amount.length();
                fill = repeat(" ", n - len);

                if (Math.abs(sales.getServiceCharge()) < 0.0001) {

                } else {
                    PrinterConnection.addLine(schg + fill + amount);
                }

                lead = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                n = 32 - lead.length();
                // The tax row joins sale tax and service-charge tax into one figure. It is skipped
                // when the sum is within 0.0001 of zero.
                amount = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                len = amount.length();
                fill = repeat(" ", n - len);

                if (Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001) {

                } else {
                    PrinterConnection.addLine(lead + fill + amount);
                }

                lead = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                n = 32 - lead.length();
                // The total row is always printed. Its value starts with the currency code and a
                // space, and that prefix counts toward the padding width.
                amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                len = amount.length();
                fill = repeat(" ", n - len);
                PrinterConnection.addLine(lead + fill + amount);

                lead = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                n = 32 - lead.length();
                amount = app.getQuantityFormat().format(sales.getTotalQuantity());
                len = amount.length();
                // The total quantity follows its label after one space and is not right-aligned.
                fill = repeat(" ", 1);
                PrinterConnection.addLine(lead + fill + amount);

                // Three rows of 32 spaces add blank paper after the totals.
                PrinterConnection.addLine(repeat(" ", 32));
                PrinterConnection.addLine(repeat(" ", 32));
                PrinterConnection.addLine(repeat(" ", 32));

                // Flush comes before disconnect. If an exception is thrown earlier, the catch
                // disconnects.
                PrinterConnection.flush();
                PrinterConnection.disconnect();
            } catch (Exception e) {
                // Any exception while building or sending rows is logged with its message and
                // stack trace. The connection is then closed.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
                PrinterConnection.disconnect();
            }
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Takes effect on the next printReceipt call, where it decides whether the copy banner is
     * printed.
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }
}
