/*
 * Prints a sales receipt in 32 columns through a PrinterInstance whose connection the constructor
 * opens at once. print runs only if that open succeeded. It writes the header, store details,
 * date, sales number and customer, an optional copy banner, each sale line with amounts, discount,
 * tax and note, the totals and five blank lines. Settings switch most parts, and empty values or
 * amounts within 0.0001 of zero are left out. print closes and drops the printer, so printing
 * again needs connect first. setCopy must come before print.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.printer.PrinterInstance;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

public class SalesReceiptPrinter7 {

    /**
     * Replaced on each connect call and set to null at the end of a connected print.
     */
    public PrinterInstance printer;

    private BluetoothDevice device;

    private Sales sales;

    private iReapApplication app;

    /**
     * Result of openConnection from the last connect; when it is false, print only logs an error.
     */
    private boolean connected;

    /**
     * When true, print adds a copy banner below the customer block; it must be set through setCopy
     * before print.
     */
    private boolean copy = false;

    private DecimalFormat format = new DecimalFormat("##.##");

    public SalesReceiptPrinter7(BluetoothDevice selectedDevice, Sales sales, iReapApplication context) {

        this.device = selectedDevice;
        this.sales = sales;
        this.app = context;

        // Connecting during construction lets print be called straight away.
        connect(selectedDevice);


    }

    public void connect(BluetoothDevice selectedDevice){
        // Obtains the instance for this device with null as the second argument, opens the
        // connection and flushes.
        printer = PrinterInstance.getInstance(selectedDevice, null);
        connected = printer.openConnection();
        printer.flush();
    }

    public void print() {

        if (connected) {
            try {

                if (app.getPrintCustomerAddress()) {

                }

                String header = app.getBillTitle();
                // The bill title is printed only when it differs from the empty string.
                if (!"".equals(header)) {
                    printer.printText(header);
                    printer.printText("\n");
                }

                // Issues escape (13, 0) after the title and before the store details. The copy
                // banner below switches to (13, 1) and then back to (13, 0).
                printer.sendEscape(13, 0);

                header = app.getStoreName();
                printer.printText(header);
                printer.printText("\n");

                // With the print-store-address setting on, each store address part and the phone
                // go on their own lines, skipping any that is null or empty.
                if (app.getPrintStoreAddress()) {

                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        header = app.getStoreStreet();
                        printer.printText(header);
                        printer.printText("\n");
                    }

                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        header = app.getStoreCity();
                        printer.printText(header);
                        printer.printText("\n");
                    }

                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        header = app.getStoreState();
                        printer.printText(header);
                        printer.printText("\n");
                    }

                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        header = app.getStoreCountry();
                        printer.printText(header);
                        printer.printText("\n");
                    }

                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        header = app.getStorePhone();
                        printer.printText(header);
                        printer.printText("\n");
                    }
                }

                String line = "================================";
                printer.printText(line);
                printer.printText("\n");

                // The tax ID line appears only with the print-store-tax setting on.
                if (app.getPrintStoreTax()) {
                    header = app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax();
                    printer.printText(header);
                    printer.printText("\n");
                }

                header = app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate());
                printer.printText(header);
                printer.printText("\n");

                header = app.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum();
                printer.printText(header);
                printer.printText("\n");

                if (sales.getPartner() != null) {
                    header = app.getResources().getString(R.string.text_receipt_customer) + ": " +
                            sales.getPartner().getName();
                    printer.printText(header);
                    printer.printText("\n");

                    // The customer's address lines depend on the getPrintCustomerAddress setting.
                    // Each part is skipped when it is null or empty.
                    if (app.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            header = sales.getPartner().getAddress();
                            printer.printText(header);
                            printer.printText("\n");
                        }

                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            header = sales.getPartner().getCity();
                            printer.printText(header);
                            printer.printText("\n");
                        }

                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            header = sales.getPartner().getState();
                            printer.printText(header);
                            printer.printText("\n");
                        }

                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            header = sales.getPartner().getCountry();
                            printer.printText(header);
                            printer.printText("\n");
                        }

                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            header = sales.getPartner().getPostal();
                            printer.printText(header);
                            printer.printText("\n");
                        }
                    }
                }

                line = "================================";
                printer.printText(line);
                printer.printText("\n");

                if (copy) {
                    printer.sendEscape(13, 1);
                    header = "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *";
                    printer.printText(header);

                    printer.printText("\n");

                    printer.sendEscape(13, 0);

                    line = "================================";
                    printer.printText(line);
                    printer.printText("\n");
                }

                for (Sales.Line doclinex : sales.getLines()) {

                    if (app.getPrintItemCode()) {
                        printer.printText((doclinex.getArticle().getItemCode()));
                        printer.printText("\n");
                    }

                    // Every 32-character piece is followed by "\n": a 70-character description
                    // prints as 32, 32 and 6, and an empty one prints nothing.
                    String desc = doclinex.getArticle().getDescription();
                    while (desc.length() > 0) {
                        String rest = "";
                        String piece = desc;
                        if (desc.length() > 32) {
                            piece = desc.substring(0, 32);
                            rest = desc.substring(32);
                            printer.printText((piece));
                            printer.printText("\n");
                        } else {
                            piece = desc;
                            printer.printText((piece));
                            printer.printText("\n");
                        }
                        desc = rest;
                    }

                    // With quantity "2", unit "pcs" and price "1.50", the left part is "  2 pcs x
                    // 1.50" (14 characters). A gross amount of "3.00" then gets 32 - 14 - 4 = 14
                    // spaces. If the row is wider than 32, no padding is added.
                    header = "  " + app.getQuantityFormat().format(doclinex.getQuantity()) + " " + doclinex.getArticle().getUom() + " x " +
                            app.getAmountFormat().format(doclinex.getPrice());

                    int netamountleninit = header.length();
                    final String netamount = app.getAmountFormat().format(doclinex.getGrossAmount());
                    final String pad3 = pad(" ", 32 - netamountleninit - netamount.length());

                    header = header + pad3 + netamount;
                    printer.printText((header));
                    printer.printText("\n");

                    // Printed whenever the line discount is not exactly zero, unlike the tax check
                    // below, which uses a 0.0001 tolerance.
                    if (doclinex.getDiscount() != 0) {
                        header = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(doclinex.getDiscount()) + ")";
                        printer.printText((header));
                        printer.printText("\n");
                    }

                    if (app.getPrintTaxPerItem()) {
                        // Per-item tax is shown only with the setting on and a tax whose magnitude
                        // is at least 0.0001.
                        if (Math.abs(doclinex.getTax()) < 0.0001) {

                        } else {
                            header = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(doclinex.getTax());
                            printer.printText((header));
                            printer.printText("\n");
                        }
                    }

                    if (app.getPrintNote() && doclinex.getNote() != null && !doclinex.getNote().isEmpty()) {

                        // The "*) " marker goes on before splitting, so only the first note line
                        // carries it; each line is wrapped at 32 characters.
                        String note = "*) " + doclinex.getNote();
                        String[] notearr = note.split("\n");
                        for (String noteLine : notearr) {

                            String rest;
                            String piece = noteLine;
                            while (!piece.isEmpty()) {
                                if (piece.length() > 32) {
                                    rest = piece.substring(32);
                                    piece = piece.substring(0, 32);
                                } else {
                                    rest = "";
                                }
                                printer.printText((piece));
                                printer.printText("\n");
                                piece = rest;
                            }
                        }
                    }
                }

                line = "================================";
                printer.printText(line);
                printer.printText("\n");

                header = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";

                final int netamountleninit = header.length();
                final String netamount = app.getAmountFormat().format(sales.getGrossAmount());

                int netamountlen = netamount.length();
                // The padding is worked out before the check; the gross line is printed only under
                // the condition below.
                final String pad3 = pad(" ", 32 - netamountleninit - netamountlen);

                // The gross line appears when gross and net differ, or when tax or service charge
                // is non-zero, each by at least 0.0001. A sale with none of these shows only the
                // total.
                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) ||
                        !(Math.abs(sales.getTax()) < 0.0001) ||
                        !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                    printer.printText((header + pad3 + netamount));
                    printer.printText("\n");
                }

                header = app.getResources().getString(R.string.text_receipt_discount) + ": ";

                int netamountleninit2 = header.length();
                // The part of the gross-to-net difference not covered by the discount total: gross
                // 100, net 90 and discount total 4 give 6, printed in parentheses.
                final String netamount2 = "(" + app.getAmountFormat().format( sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";

                int netamountlen2 = netamount2.length();
                final String pad4 = pad(" ", 32 - netamountleninit2 - netamountlen2);

                if (Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001) {

                } else {
                    printer.printText((header + pad4 + netamount2));
                    printer.printText("\n");
                }

                header = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";

                int netamountleninit22 = header.length();
                // The discount total in parentheses, left out below when it is within 0.0001 of
                // zero.
                final String netamount22 = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";

                int netamountlen22 = netamount22.length();
                final String pad42 = pad(" ", 32 - netamountleninit22 - netamountlen22);

                if (Math.abs(sales.getDiscTotal()) < 0.0001) {

                } else {
                    printer.printText((header + pad42 + netamount22));
                    printer.printText("\n");
                }

                // The label comes from the device store's service charge text rather than from
                // string resources.
                header = app.getDeviceStore().getServiceChargeText() + ": ";

                int netamountleninit3 = header.length();
                final String netamount3 = app.getAmountFormat().format(sales.getServiceCharge());

                int netamountlen3 = netamount3.length();
                final String pad5 = pad(" ", 32 - netamountleninit3 - netamountlen3);

                if (Math.abs(sales.getServiceCharge()) < 0.0001) {

                } else {
                    printer.printText((header + pad5 + netamount3));
                    printer.printText("\n");
                }

                header = app.getResources().getString(R.string.text_receipt_tax) + ": ";

                int netamountleninit4 = header.length();
                // The tax shown combines the sales tax and the tax on the service charge; the line
                // is left out when that sum is within 0.0001 of zero.
                final String netamount4 = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());

                int netamountlen4 = netamount4.length();
                final String pad6 = pad(" ", 32 - netamountleninit4 - netamountlen4);

                if (Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001) {

                } else {
                    printer.printText((header + pad6 + netamount4));
                    printer.printText("\n");
                }

                header = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";

                final int netamountleninit5 = header.length();
                // Always printed, with the currency code and a space before the amount,
                // right-aligned to column 32.
                final String netamount5 = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());

                int netamountlen5 = netamount5.length();
                final String pad7 = pad(" ", 32 - netamountleninit5 - netamountlen5);

                printer.printText((header + pad7 + netamount5));
                printer.printText("\n");

                header = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";

                final String netamount6 = app.getQuantityFormat().format(sales.getTotalQuantity());
                // The total quantity follows its label after one space instead of being
                // right-aligned.
                final String pad9 = pad(" ", 1);

                printer.printText((header + pad9 + netamount6));
                printer.printText("\n");

                printer.printText("\n");

                printer.printText("\n");

                printer.printText("\n");

                printer.printText("\n");

                printer.printText("\n");

            } catch (Exception e) {
                // Any exception stops the layout and is logged with its message; the connection is
                // still closed below.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Closed and cleared on every connected run, so another print on this instance needs
            // connect to be called first.
            printer.close();
            printer = null;

        } else
            Log.e(getClass().getName(), "cannot connect to printer");

    }



    /**
     * Returns pLength copies of the string; a zero or negative length, as from an over-wide row,
     * gives an empty string.
     */
    public String pad(String _string, int pLength) {
        StringBuffer _tmp = new StringBuffer();
        for (int i = 1; i <= pLength; i++) {
            _tmp.append(_string);
        }

        return _tmp.toString();
    }

    /**
     * Read only by print, so it has to be called before print to add the copy banner.
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }
}
