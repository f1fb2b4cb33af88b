/*
 * Prints a sales receipt at 48 columns on a Bluetooth printer. print() connects and writes an
 * optional bill title and the store header, then the date, hold number and customer with optional
 * address. If setCopy(true) was called, a copy banner follows. Each sales line shows its item
 * code, wrapped description, quantity times price with a right-aligned gross amount, and any
 * discount, tax and note. The totals block prints gross, discount, discount total, service charge
 * and tax only when they are non-zero, then always prints the total amount and total quantity. A
 * paper-cut command follows, and a background thread disconnects after five seconds and nulls the
 * printer field.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

import bluetooth.BluetoothPrinter;

public class SalesReceiptPrinter23 {
    private final BluetoothDevice device;
    private final Sales sales;
    private final iReapApplication app;
    private BluetoothPrinter printer;
    /**
     * Set through setCopy before print(); when true, a copy banner is printed between separators
     * before the lines.
     */
    private boolean copy = false;
    private final DecimalFormat numberFormat = new DecimalFormat("##.##");

    public SalesReceiptPrinter23(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.printer = new BluetoothPrinter();
    }

    public void print() {
        if (printer.connect(device)) {
            try {
                // The title line is skipped only when the title equals the empty string.
                if (!"".equals(app.getBillTitle()))
                    printer.printLine(app.getBillTitle());

                printer.printLine(app.getStoreName());
                if (app.getPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) printer.printLine(app.getStoreStreet());
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) printer.printLine(app.getStoreCity());
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) printer.printLine(app.getStoreState());
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) printer.printLine(app.getStoreCountry());
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) printer.printLine(app.getStorePhone());
                }

                printer.write("================================================".getBytes());
                if (app.getPrintStoreTax()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                }
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));

                printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());

                if (sales.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());

                    // Address parts print only with the customer-address setting on, and each only
                    // when it is neither null nor empty.
                    if (app.getPrintCustomerAddress()) {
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


                printer.write("================================================".getBytes());
                if (copy) {
                    printer.printLine("* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
                    printer.write("================================================".getBytes());
                }
                for (Sales.Line line : sales.getLines()) {
                    if (app.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }

                    String desc = line.getArticle().getDescription();
                    int len = 48;
                    // A chunk of exactly 48 characters is sent with write and a shorter remainder
                    // with printLine; for example, 100 characters go out as write 48, write 48,
                    // printLine 4.
                    while (desc.length() > 0) {
                        if (desc.length() > len) {
                            String buff = desc.substring(0, len);
                            desc = desc.substring(len);
                            printer.write(buff.getBytes());
                        } else {
                            if (desc.length() == len) {
                                printer.write(desc.getBytes());
                            } else {
                                printer.printLine(desc);
                            }
                            desc = "";
                        }
                    }

                    // Right-aligns the gross amount within 48 columns. If qprice is 20 characters
                    // and gross is 6, then 22 spaces are inserted. When the two are longer than 48
                    // together, repeat adds no spaces and the line runs over.
                    String qprice = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    String gross = app.getAmountFormat().format(line.getGrossAmount());
                    int space = len - qprice.length();
                    String t = qprice + repeat(" ", space - gross.length()) + gross;
                    printer.write(t.getBytes());

                    // Uses an exact non-zero test, unlike the 0.0001 tolerance used for the tax
                    // checks.
                    if (line.getDiscount() != 0) {
                        t = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                        printer.printLine(t);
                    }

                    // Per-item tax prints only with the setting on and an absolute tax of at least
                    // 0.0001.
                    if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                        t = app.getResources().getString(R.string.text_receipt_tax) +  ": " + app.getAmountFormat().format(line.getTax());
                        printer.printLine(t);
                    }

                    if (app.getPrintNote()) {
                        if (line.getNote() != null && !line.getNote().isEmpty()) {
                            String note = "*) " + line.getNote();
                            // Each newline-separated note piece is wrapped at 48 characters; empty
                            // pieces print nothing.
                            for (String noteLine : note.split("\n")) {
                                while (!noteLine.isEmpty()) {
                                    String rest = "";
                                    if (noteLine.length() > 48) {
                                        rest = noteLine.substring(48);
                                        noteLine = noteLine.substring(0, 48);
                                    }
                                    printer.printLine(noteLine);
                                    noteLine = rest;
                                }
                            }
                        }
                    }
                }

                printer.write("================================================".getBytes());

                String top = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int len = 48;
                int pad = len - top.length();
                String gross = app.getAmountFormat().format(sales.getGrossAmount());
                String gross1 = top + repeat(" ", pad - gross.length()) + gross;
                // Gross prints only when gross differs from net, or tax or service charge is
                // non-zero, each judged with a 0.0001 tolerance.
                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                    printer.write(gross1.getBytes());
                }

                top = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                pad = len - top.length();
                // The line-level discount is derived as gross minus net minus the total discount.
                // For gross 100, net 85 and discount total 10, it prints "(5)".
                gross = "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
                gross1 = top + repeat(" ", pad - gross.length()) + gross;
                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001)) {
                    printer.write(gross1.getBytes());
                }

                top = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                pad = len - top.length();
                gross = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                // Only the padding is built here; label, padding and amount are joined at the
                // write below.
                gross1 = repeat(" ", pad - gross.length());
                if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                    printer.write((top + gross1 + gross).getBytes());
                }

                // The service charge label comes from the device store, not from the string
                // resources.
                top = app.getDeviceStore().getServiceChargeText() + ": ";
                pad = len - top.length();
                gross = app.getAmountFormat().format(sales.getServiceCharge());
                gross1 = repeat(" ", pad - gross.length());
                if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                    printer.write((top + gross1 + gross).getBytes());
                }

                top = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                pad = len - top.length();
                // Tax includes the service-charge tax, so a tax of 10 and a service-charge tax of
                // 1 print as 11.
                gross = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                gross1 = top + repeat(" ", pad - gross.length()) + gross;
                if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                    printer.write(gross1.getBytes());
                }

                // The total amount always prints, with the currency code before the formatted
                // amount.
                top = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                pad = len - top.length();
                gross = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                gross1 = top + repeat(" ", pad - gross.length()) + gross;
                printer.write(gross1.getBytes());

                top = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                gross = app.getQuantityFormat().format(sales.getTotalQuantity());
                // One extra space after the label's ": " gives two spaces before the quantity.
                gross1 = top + repeat(" ", 1) + gross;
                printer.printLine(gross1);
                // A full-width line of 48 spaces advances the paper before the cut.
                printer.write(repeat(" ", 48).getBytes());

                // The cut has its own catch, so a failed cut prints a stack trace instead of
                // reaching the outer log.
                try{
                    // In ESC/POS, GS V with m = 66 feeds the paper by n units and then cuts it;
                    // here n is 0.
                    byte[] cmd = new byte[]{0x1D, 0x56, 0x42, 0x00}; // GS V B 0
                    printer.sendCommand(cmd);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Disconnecting is deferred by five seconds on a separate thread, so print() returns
            // before the connection closes. The thread also nulls printer, so the instance cannot
            // print again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5 * 1000);
                    }  catch (Exception e) {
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
     * Appends s n times; n of zero or less gives an empty string, which keeps negative padding
     * from failing.
     */
    public String repeat(String s, int n) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            stringBuilder.append(s);
        }
        return stringBuilder.toString();
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }
}
