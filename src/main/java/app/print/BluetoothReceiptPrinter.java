/*
 * Lays out a sales receipt as 48-column text lines and sends it to a Bluetooth printer: header
 * with optional logo, store and customer details, one block per sale line, then totals, a feed and
 * a cut. printReceipt connects, writes everything inside one try block, and then hands
 * disconnection to a separate thread that waits five seconds first. Which optional parts appear is
 * decided by flags and values read from the application object at print time. Amounts are
 * right-aligned by padding with repeat. setCopy must be called before printReceipt to add the copy
 * banner.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

import bluetooth.BluetoothPrinter;

public class BluetoothReceiptPrinter {

    private Sales sales;
    private iReapApplication application;
    private BluetoothPrinter printer;
    private BluetoothDevice device;
    private DecimalFormat decimalFormat;
    private boolean copy = false;

    public BluetoothReceiptPrinter(BluetoothDevice device, Sales sales, iReapApplication application) {
        this.decimalFormat = new DecimalFormat("##.##");
        this.device = device;
        this.sales = sales;
        this.application = application;
        this.printer = new BluetoothPrinter();
    }

    /**
     * If the connection fails, only a log entry is written. Errors while writing are logged and
     * swallowed, so the method returns normally either way.
     */
    public void printReceipt() {
        if (printer.connect(device)) {
            try {
                printer.initialize();
                printer.printLine("");

                if (application.getPrintLogo()) {
                    // ESC a 1: center, FS p: print stored logo, ESC a 0: left
                    byte[] cc = new byte[]{0x1B, 'a', 0x01};
                    printer.write(cc);

                    byte[] b = {0x1C, 'p', 0x00, 0x30};
                    printer.write(b);

                    cc = new byte[]{0x1B, 'a', 0x00};
                    printer.write(cc);
                }

                if (!"".equals(application.getBillTitle()))
                    printer.printLine(application.getBillTitle());

                printer.printLine(application.getStoreName());

                // Each address part is skipped when null or empty, so blank fields leave no blank
                // lines.
                if (application.getPrintStoreAddress()) {
                    if (application.getStoreStreet() != null && !"".equals(application.getStoreStreet()))
                        printer.printLine(application.getStoreStreet());

                    if (application.getStoreCity() != null && !"".equals(application.getStoreCity()))
                        printer.printLine(application.getStoreCity());

                    if (application.getStoreState() != null && !"".equals(application.getStoreState()))
                        printer.printLine(application.getStoreState());

                    if (application.getStoreCountry() != null && !"".equals(application.getStoreCountry()))
                        printer.printLine(application.getStoreCountry());

                    if (application.getStorePhone() != null && !"".equals(application.getStorePhone()))
                        printer.printLine(application.getStorePhone());
                }

                printer.printLine("================================================");

                if (application.getPrintStoreTax()) {
                    printer.printLine(application.getResources().getString(R.string.text_receipt_tax_id) + ": " + application.getStoreTax());
                }
                // The date uses the application's date format. The hold number is printed under
                // the text_printorder_name label.
                printer.printLine(application.getResources().getString(R.string.text_receipt_date) + ": " + application.getDateFormat().format(sales.getDocDate()));
                printer.printLine(application.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());

                // The customer block appears only when a partner is set, and its address lines
                // only when printCustomerAddress is on. Each part is skipped when null or empty.
                if (sales.getPartner() != null) {
                    printer.printLine(application.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                    if (application.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty())
                            printer.printLine(sales.getPartner().getAddress());
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty())
                            printer.printLine(sales.getPartner().getCity());
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty())
                            printer.printLine(sales.getPartner().getState());
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty())
                            printer.printLine(sales.getPartner().getCountry());
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty())
                            printer.printLine(sales.getPartner().getPostal());
                    }
                }

                printer.printLine("================================================");

                // The copy banner is indented by 16 spaces and followed by its own separator line.
                if (this.copy) {
                    String line = repeat(" ", 16) + "* * * " + application.getResources().getString(R.string.text_receipt_copy) + " * * *";
                    printer.printLine(line);
                    printer.printLine("================================================");
                }

                for (Sales.Line line : sales.getLines()) {
                    if (application.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }
                    // Wraps the description into 48-character slices. For example, a 100-character
                    // description prints as 48, 48 and 4 characters; an empty description prints
                    // no line.
                    String description = line.getArticle().getDescription();
                    while (description.length() > 0) {
                        String buff = "";
                        if (description.length() > 48) {
                            buff = description.substring(0, 48);
                            description = description.substring(48);
                        } else {
                            buff = description;
                            description = "";
                        }
                        printer.printLine(buff);
                    }
                    // Left part of the quantity line. For example, "  2 pcs x 5.00" is 14
                    // characters, leaving max 34; a gross of "10.00" (5 characters) gets 29
                    // spaces, ending exactly at column 48.
                    String linebuff = "  " + application.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + application.getAmountFormat().format(line.getPrice());

                    int max = 48 - linebuff.length();
                    String buff = application.getAmountFormat().format(line.getGrossAmount());
                    // When the left part plus the amount exceed 48 characters, the pad count is
                    // negative, repeat returns an empty string, and the line simply runs longer.
                    String temp = repeat(" ", max - buff.length());

                    linebuff = linebuff + temp + buff;

                    printer.printLine(linebuff);

                    // Any nonzero line discount prints, in parentheses. This test is exact, unlike
                    // the tolerance checks below.
                    if (line.getDiscount() != 0) {
                        linebuff = application.getResources().getString(R.string.text_receipt_discount) + " (" + application.getAmountFormat().format(line.getDiscount()) + ")";
                        printer.printLine(linebuff);
                    }

                    // Per-item tax prints only when enabled and the tax is not within 0.0001 of
                    // zero. That tolerance is used throughout to treat double amounts as zero.
                    if (application.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                        linebuff = application.getResources().getString(R.string.text_receipt_tax) + ": " + application.getAmountFormat().format(line.getTax());
                        printer.printLine(linebuff);
                    }

                    // The note gets the "*) " prefix once, is split at newlines, and each piece is
                    // wrapped at 48 characters. Blank pieces from consecutive newlines print
                    // nothing.
                    if (application.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                        linebuff = "*) " + line.getNote();
                        String[] linebuffs = linebuff.split("\n");
                        for (String l : linebuffs) {
                            while (!l.isEmpty()) {
                                String s;
                                if (l.length() > 48) {
                                    s = l.substring(0, 48);
                                    l = l.substring(48);
                                } else {
                                    s = l;
                                    l = "";
                                }
                                printer.printLine(s);
                            }
                        }
                    }
                }

                printer.printLine("================================================");

                // Each total below follows one pattern: label and colon on the left, value padded
                // to end at column 48. For example, a 7-character "Total: " leaves 41 columns, so
                // a 9-character "USD 12.50" gets 32 spaces.
                String buff = application.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int max = 48 - buff.length();

                String temp = application.getAmountFormat().format(sales.getGrossAmount());
                max = max - temp.length();

                String linebuff = repeat(" ", max) + temp;

                // Gross amount is shown only when something sits between it and the total: a gap
                // to net, tax or service charge. A sale with none of these shows only the total.
                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                    printer.printLine(buff + linebuff);
                }

                buff = application.getResources().getString(R.string.text_receipt_discount) + ": ";
                max = 48 - buff.length();

                // This discount is gross minus net minus discTotal, which discTotal below does not
                // already cover. For example, gross 100, net 85 and discTotal 10 prints 5 in
                // parentheses here and 10 on the next line.
                temp = "(" + application.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
                max = max - temp.length();

                linebuff = repeat(" ", max) + temp;

                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001)) {
                    printer.printLine(buff + linebuff);
                }

                buff = application.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                max = 48 - buff.length();

                temp = "(" + application.getAmountFormat().format(sales.getDiscTotal()) + ")";
                max = max - temp.length();

                linebuff = repeat(" ", max) + temp;

                if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                    printer.printLine(buff + linebuff);
                }

                // The service charge label comes from the device store settings, not from string
                // resources.
                buff = application.getDeviceStore().getServiceChargeText() + ": ";
                max = 48 - buff.length();

                temp = application.getAmountFormat().format(sales.getServiceCharge());
                max = max - temp.length();

                linebuff = repeat(" ", max) + temp;

                if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                    printer.printLine(buff + linebuff);
                }

                buff = application.getResources().getString(R.string.text_receipt_tax) + ": ";
                max = 48 - buff.length();

                // Sale tax and service charge tax are printed together as one tax figure.
                temp = application.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                max = max - temp.length();

                linebuff = repeat(" ", max) + temp;

                if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                    printer.printLine(buff + linebuff);
                }

                // The total always prints, prefixed with the currency code and a space.
                buff = application.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                max = 48 - buff.length();

                temp = application.getCurrencyCode() + " " + application.getAmountFormat().format(sales.getTotalAmount());
                max = max - temp.length();

                linebuff = repeat(" ", max) + temp;

                printer.printLine(buff + linebuff);

                buff = application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";

                // Total quantity is not right-aligned; it follows the label after one space.
                temp = application.getQuantityFormat().format(sales.getTotalQuantity());

                linebuff = repeat(" ", 1) + temp;

                printer.printLine(buff + linebuff);

                // Two blank lines feed the paper past the cutter before cut.
                printer.printLine("");
                printer.printLine("");
                printer.cut();
            } catch (Exception e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
            }

            // Disconnect runs on a new thread after a five-second sleep, so printReceipt returns
            // without waiting. It runs even when writing failed. Setting printer to null
            // afterwards drops this instance's reference to the connection.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }
                    printer.disconnect();
                    printer = null;
                }
            }).start();
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Appends s the given number of times. Zero or a negative count returns an empty string, which
     * the padding code depends on when text already fills 48 columns.
     */
    public String repeat(String s, int times) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= times; i++) {
            buffer.append(s);
        }
        return buffer.toString();
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }
}
