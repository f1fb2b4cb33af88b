/*
 * Prints one sales order as a 48-column receipt on a Bluetooth printer, optionally starting with a
 * logo already held by the printer. The caller sets price visibility and the salesman, then calls
 * printReceipt. printReceipt connects, prints the header with store and customer details, one
 * block per order line, the totals and the footer, then finishes and closes the connection. Unlike
 * the 32-column logo-file variant, separators, descriptions and totals end with printLine. Only
 * the quantity/amount part of each item is sent with write.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

public class WideReceiptPrinter {
    /**
     * Created in the constructor but connected only in printReceipt, which closes it and then
     * clears this field.
     */
    private bluetooth.BluetoothPrinter printer;
    private final iReapApplication app;
    private final BluetoothDevice device;
    private final SalesOrder order;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    /**
     * When this is null, or the user-login setting is off, no salesman line is printed.
     */
    private User salesman;
    /**
     * Defaults to false. When false, item amounts, the per-item discount and tax, and every total
     * except the total quantity are left out.
     */
    private boolean showPrices;

    public WideReceiptPrinter(BluetoothDevice device, SalesOrder order, iReapApplication app) {
        this.device = device;
        this.order = order;
        this.app = app;

        // No connection is opened here; printReceipt connects to device each time it runs.
        this.printer = new bluetooth.BluetoothPrinter();
    }


    public void setShowPrices(boolean showPrices) {
        this.showPrices = showPrices;
    }

    public boolean getShowPrices() {
        return this.showPrices;
    }

    public void setSalesman(User salesman) {
        this.salesman = salesman;
    }

    public User getSalesman() {
        return salesman;
    }


    /**
     * A failed connection is only logged. Once connected, any Exception while printing is logged
     * with its message and the connection is still closed, so the caller sees no error.
     */
    public void printReceipt()  {
        boolean bCanConnect = printer.connect(device);
        if (bCanConnect) {
            try {
                printer.init();
                printer.printLine("");

                // Only the setting is checked. No path or file is involved, unlike the logo-file
                // variant, and the three byte sequences below are sent in this order.
                if (app.getPrintLogo()) {
                    // print the logo stored in the printer's memory, centered
                    byte[] printLogo = { 0x1B, 0x61, 0x01 };
                    printer.write(printLogo);

                    printLogo = new byte[] { 0x1C, 'p', 0x00, '0' };
                    printer.write(printLogo);
                    printLogo = new byte[] { 0x1B, 0x61, 0x00 };
                    printer.write(printLogo);
                }

                // print title
                printer.printLine(app.getResources().getString(R.string.text_receipt_order));
                printer.printLine("");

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

                // Forty-eight characters, the full width of this receipt. It is sent with
                // printLine, so a line break follows it.
                String line = "================================================";
                printer.printLine(line);

                // The document date comes from the order. The optional transaction line stamps the
                // time of printing.
                printer.printLine(this.app.getResources().getString(R.string.text_receipt_date) + ": " + this.app.getDateFormat().format(this.order.getDocDate()));
                if (app.getPrintedDate()) {
                    printer.printLine(this.app.getResources().getString(R.string.text_receipt_transaction) + ": " + this.app.getDateTimeFormat().format(new Date()));
                }
                printer.printLine(this.app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + this.order.getDocNum());

                if (app.getPrintUserLogin() && getSalesman() != null) {
                    printer.printLine(this.app.getResources().getString(R.string.text_receipt_salesman) + ": " + this.getSalesman().getFullName());
                }

                // A null partner leaves out the customer name and all address lines.
                if (this.order.getPartner() != null) {
                    printer.printLine(this.app.getResources().getString(R.string.text_receipt_customer) + ": " + this.order.getPartner().getName());
                    if (app.getPrintCustomerAddress()) {
                        if (order.getPartner().getAddress() != null && !order.getPartner().getAddress().isEmpty()) printer.printLine(this.order.getPartner().getAddress());
                        if (order.getPartner().getCity() != null && !order.getPartner().getCity().isEmpty()) printer.printLine(this.order.getPartner().getCity());
                        if (order.getPartner().getState() != null && !order.getPartner().getState().isEmpty()) printer.printLine(this.order.getPartner().getState());
                        if (order.getPartner().getCountry() != null && !order.getPartner().getCountry().isEmpty()) printer.printLine(this.order.getPartner().getCountry());
                        if (order.getPartner().getPostal() != null && !order.getPartner().getPostal().isEmpty()) printer.printLine(this.order.getPartner().getPostal());
                    }
                }


                printer.printLine(line);
                // Each order line prints its optional item code, the description cut into
                // 48-column pieces, the quantity/amount text, then the optional discount, tax,
                // team and note lines.
                for(SalesOrderLine item : this.order.getLines()) {
                    if (app.getPrintItemCode()) {
                        printer.printLine(item.getArticle().getItemCode());
                    }

                    String desc = item.getArticle().getDescription();
                    String rest = "";

                    // Every piece ends with printLine, including one exactly 48 long. Example: a
                    // 100-character description prints 48, 48 and 4 characters. An empty
                    // description prints nothing.
                    while (desc.length()>0) {
                        rest = "";
                        if (desc.length() > 48) {
                            rest = desc.substring(48);
                            desc = desc.substring(0,48);
                        }
                        printer.printLine(desc);
                        desc = rest;
                    }

                    String qtyLine = "";
                    if (getShowPrices()) qtyLine = "  " + this.app.getQuantityFormat().format(item.getQuantity()) + " " + item.getArticle().getUom() + " x " + this.app.getAmountFormat().format(item.getPrice());
                    else qtyLine = "  " + this.app.getQuantityFormat().format(item.getQuantity()) + " " + item.getArticle().getUom();
                    String priceLine = "";
                    // The amount is right-aligned to column 48. Example: a 20-character qtyLine
                    // and an 8-character gross amount give len 28 and spaceLen 20, which fills the
                    // line exactly. It is then sent with write, with no line break.
                    int len = 48-qtyLine.length();
                    if (getShowPrices()) priceLine = this.app.getAmountFormat().format(item.getGrossAmount());
                    int spaceLen = len-priceLine.length();
                    String spaces = repeat(" ", spaceLen);

                    // When spaceLen is zero or negative, the quantity goes on its own line and the
                    // amount follows right-aligned. Example: a 45-character qtyLine and a
                    // 6-character amount give spaceLen -3, so 42 spaces precede the amount.
                    if (qtyLine.length()+spaceLen+priceLine.length()>48 || spaceLen<=0) {
                        printer.printLine(qtyLine);
                        spaces = repeat(" ", 48-priceLine.length());
                        printer.write((spaces + priceLine).getBytes());
                    } else {
                        printer.write((qtyLine+spaces+priceLine).getBytes());
                    }

                    if (getShowPrices()) {
                        // The discount is checked against exact zero. The tax uses a 0.0001
                        // tolerance, so near-zero floating-point values are hidden.
                        if (item.getDiscount() != 0) {
                            String discLine = this.app.getResources().getString(R.string.text_receipt_discount) + " (" + this.app.getAmountFormat().format(item.getDiscount())+")";
                            printer.printLine(discLine);
                        }

                        if (app.getPrintTaxPerItem()) {
                            if (Math.abs(item.getTax()) < 0.0001) {
                                /* hide ZERO tax */
                            } else {
                                String taxLine = this.app.getResources().getString(R.string.text_receipt_tax) + ": " + this.app.getAmountFormat().format(item.getTax());
                                printer.printLine(taxLine);
                            }
                        }
                    }

                    // print Sales Team lines
                    if (app.getPrintSalesTeam()) {
                        // A member whose full name is blank after trimming is shown by email
                        // instead. A null member prints no line.
                        if (item.getTeam1()!=null) {
                            if (!item.getTeam1().getFullName().trim().isEmpty()) {
                                String team1Line = this.app.getResources().getString(R.string.text_print_team1, item.getTeam1().getFullName());
                                printer.printLine(team1Line);
                            } else {
                                String team1Line = this.app.getResources().getString(R.string.text_print_team1, item.getTeam1().getEmail());
                                printer.printLine(team1Line);
                            }
                        }

                        if (item.getTeam2()!=null) {
                            if (!item.getTeam2().getFullName().trim().isEmpty()) {
                                String team2Line = this.app.getResources().getString(R.string.text_print_team2, item.getTeam2().getFullName());
                                printer.printLine(team2Line);
                            } else {
                                String team2Line = this.app.getResources().getString(R.string.text_print_team2, item.getTeam2().getEmail());
                                printer.printLine(team2Line);
                            }
                        }
                    }

                    // item notes
                    if (app.getPrintNote() && item.getNote()!=null && !item.getNote().isEmpty()) {
                        // The note gets a "*) " prefix and is split on newlines. Each segment is
                        // printed in 48-character pieces. Example: a 100-character segment prints
                        // 48, 48 and 4. An empty segment prints nothing.
                        String note = "*) " + item.getNote();
                        for (String noteline : note.split("\n")) {
                            while (!noteline.isEmpty()) {
                                if (noteline.length() > 48) {
                                    printer.printLine(noteline.substring(0, 48));
                                    noteline = noteline.substring(48);
                                } else {
                                    printer.printLine(noteline);
                                    noteline = "";
                                }
                            }
                        }
                    }
                }

                String totalLine = "================================================";
                printer.printLine(totalLine);


                if (getShowPrices()) {
                    // The gross amount is shown only when it differs from net, or when tax or
                    // service charge is non-zero. Each comparison uses a 0.0001 tolerance.
                    if (Math.abs(order.getGrossAmount()-order.getNetAmount()) < 0.0001 && Math.abs(order.getTax()) < 0.0001 && Math.abs(order.getServiceCharge()) < 0.0001) {
                        /* hide Gross Amount if equal with Net Amount AND all tax = 0 */
                    } else {
                        String grossLine = this.app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        String amount = this.app.getAmountFormat().format(order.getGrossAmount());
                        // Totals are right-aligned to column 48. Example: a 14-character label and
                        // a 9-character amount get 25 spaces. When label and amount exceed 48
                        // characters, repeat adds no spaces.
                        int len = 48-grossLine.length();
                        String spaces = repeat(" ", len-amount.length());
                        printer.printLine(grossLine + spaces + amount);
                    }


                    if (Math.abs(order.getDiscountAllItem()) < 0.0001) {
                        /* hide Discount Amount if equal zero */
                    } else {
                        String discountLine = this.app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        // The parentheses are part of the amount string, so they are counted in
                        // the alignment.
                        String amount = "(" + this.app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
                        int len = 48-discountLine.length();
                        String spaces = repeat(" ", len-amount.length());
                        printer.printLine(discountLine + spaces + amount);
                    }


                    if (Math.abs(order.getDiscTotal()) < 0.0001) {
                        /* hide Discount Amount if equal zero */
                    } else {
                        String discountLine = this.app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        String amount = "(" + this.app.getAmountFormat().format(order.getDiscTotal()) + ")";
                        int len = 48-discountLine.length();
                        String spaces = repeat(" ", len-amount.length());
                        printer.printLine(discountLine + spaces + amount);
                    }

                    if (Math.abs(order.getServiceCharge()) < 0.0001) {
                        /* hide Service Charge if equal zero */
                    } else {
                        // The label comes from the object returned by order.getWhs() rather than
                        // from string resources.
                        String servChargeLine = order.getWhs().getServiceChargeText() + ": ";
                        String amount = this.app.getAmountFormat().format(order.getServiceCharge());
                        int len = 48-servChargeLine.length();
                        String spaces = repeat(" ", len-amount.length());
                        printer.printLine(servChargeLine + spaces + amount);
                    }

                    // The printed tax is the order tax plus the service charge tax. It is hidden
                    // only when that sum is near zero.
                    if (Math.abs(order.getTax() + order.getServiceChargeTax()) < 0.0001) {
                        /* hide Tax if equal zero */
                    } else {
                        String taxLine = this.app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        String amount = this.app.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
                        int len = 48-taxLine.length();
                        String spaces = repeat(" ", len-amount.length());
                        printer.printLine(taxLine + spaces + amount);
                    }

                    totalLine = this.app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    // The grand total is always printed when prices are shown, with the currency
                    // code before the amount.
                    String amount = this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(order.getTotalAmount());
                    int len = 48-totalLine.length();
                    String spaces = repeat(" ", len-amount.length());
                    printer.printLine(totalLine + spaces + amount);

                    String totalQtyLine = this.app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String qtyAmount = (this.app.getQuantityFormat().format(order.getTotalQuantity()));
                    // The total quantity is not aligned: one space separates the label from the
                    // value.
                    len = 1;
                    spaces = repeat(" ", len);
                    printer.printLine(totalQtyLine+spaces+qtyAmount);

                } else {
                    String totalQtyLine = this.app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String qtyAmount = (this.app.getQuantityFormat().format(order.getTotalQuantity()));
                    int len = 1;
                    String spaces = repeat(" ", len);
                    printer.printLine(totalQtyLine+spaces+qtyAmount);
                }


                // One blank line comes before the optional footer and two after it, ahead of
                // finish.
                printer.printLine("");

                if (app.getReceiptFooter()!=null && !app.getReceiptFooter().isEmpty())
                    printer.printLine(app.getReceiptFooter());

                printer.printLine("");
                printer.printLine("");

                printer.finish();
            }
            catch (Exception e) {
                // String.valueOf turns a null exception message into "null", so logging still
                // works.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Runs after success or a caught exception. Because the field is then cleared, this
            // instance cannot print again and a new one is needed for each receipt.
            printer.close();
            printer = null;

        }
        else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }



    /**
     * Returns str concatenated the given number of times. A zero or negative count yields an empty
     * string, so an overlong label and amount are printed with no padding.
     */
    public String repeat(String str, int times) {
        StringBuilder ret = new StringBuilder();
        for (int i = 1; i <= times; i++) {
            ret.append(str);
        }
        return ret.toString();
    }


}
