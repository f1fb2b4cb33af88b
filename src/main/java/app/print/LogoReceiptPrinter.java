/*
 * Prints one sales order as a 32-column receipt on a Bluetooth printer, optionally headed by a
 * logo image decoded from a file. The caller builds it with a device, an order and the application
 * object, sets the logo path, price visibility and salesman, then calls printReceipt. printReceipt
 * connects, sends the logo, the header with store and customer details, one block per order line,
 * the totals and the footer, then finishes and closes the connection. Layout switches come from
 * the application's print settings, amounts and quantities use its shared formats, and repeat
 * builds the space padding that right-aligns amounts.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

/**
 * Holds the options that printReceipt reads; none of them is checked until printing starts.
 */
public class LogoReceiptPrinter {
    /**
     * Created in the constructor but connected only in printReceipt, which closes it and clears
     * this field afterwards.
     */
    private bluetooth.BluetoothPrinter printer;

    private final BluetoothDevice device;
    private final SalesOrder order;
    private final iReapApplication app;

    /**
     * When this is null, or the user-login setting is off, no salesman line is printed.
     */
    private User salesman;
    /**
     * Defaults to false. When false, every amount column, the per-item discount and tax, and all
     * totals except the total quantity are left out.
     */
    private boolean showPrices;
    /**
     * Read in printReceipt without a null check, so it must be set before printing when the logo
     * setting is on. An empty string or the settings summary string both mean no logo is printed.
     */
    private String logoPath;


    public LogoReceiptPrinter(BluetoothDevice device, SalesOrder order, iReapApplication app) {
        this.device = device;
        this.order = order;
        this.app = app;

        // No connection is opened here; printReceipt connects to device each time it runs.
        this.printer = new bluetooth.BluetoothPrinter();

    }

    public void setLogoPath(String logoPath) {
        this.logoPath=logoPath;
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
     * Sends the whole receipt in one pass. A failed connection is only logged. Once connected, any
     * Exception thrown while printing is logged with its message and the connection is still
     * closed, so the caller gets no result or error to check.
     */
    public void printReceipt()  {
        boolean bCanConnect = printer.connect(device);

        if (bCanConnect) {
            try {
                printer.init();
                printer.printLine("");

                // The logo is tried only when the setting is on and the path is neither empty nor
                // equal to the settings summary string for the logo path. The condition treats
                // that summary string as no path chosen.
                if (app.getPrintLogo() && !logoPath.equals("") && !logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))) {
                    byte[] printformat = escpos.PrinterCommands.LOGO_FORMAT;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_4444 stores two bytes per pixel instead of four for the default
                    // ARGB_8888, which halves the decoded bitmap's memory. The purgeable and
                    // shareable flags are hints to the decoder.
                    options.inPreferredConfig= Bitmap.Config.ARGB_4444;
                    options.inPurgeable = true;
                    options.inInputShareable = true;

                    File file = new File(logoPath);
                    // A missing file skips the whole logo block, including the format commands,
                    // and printing continues with plain text.
                    if (file.exists()) {
                        FileInputStream fis = new FileInputStream(file);
                        // decodeStream returns null for data it cannot decode. In that case
                        // LOGO_FORMAT and LOGO_END are still sent, with no image between them.
                        Bitmap bmp = BitmapFactory.decodeStream(fis, null, options);
                        fis.close();

                        // Keep this order: LOGO_FORMAT, then the image, then LOGO_END and
                        // TEXT_FORMAT, all before any text is printed.
                        printer.writeFormat(printformat);
                        if (bmp != null) {
                            printer.printImage(bmp);

                            // The bitmap is not used after printing, so its pixel memory is
                            // released at once.
                            if (!bmp.isRecycled()) bmp.recycle();
                        }

                        printer.writeFormat(escpos.PrinterCommands.LOGO_END);
                        printer.writeFormat(escpos.PrinterCommands.TEXT_FORMAT);
                    }
                }

                // print title
                printer.printLine(app.getResources().getString(R.string.text_receipt_order));
                printer.printLine("");

                printer.printLine(app.getStoreName());
                if (app.getPrintStoreAddress()) {
                    if (app.getStoreStreet()!=null && !"".equals(app.getStoreStreet())) printer.printLine(app.getStoreStreet());
                    if (app.getStoreCity()!=null && !"".equals(app.getStoreCity())) printer.printLine(app.getStoreCity());
                    if (app.getStoreState()!=null && !"".equals(app.getStoreState())) printer.printLine(app.getStoreState());
                    if (app.getStoreCountry()!=null && !"".equals(app.getStoreCountry())) printer.printLine(app.getStoreCountry());
                    if (app.getStorePhone()!=null && !"".equals(app.getStorePhone())) printer.printLine(app.getStorePhone());
                }

                // Exactly 32 characters, one full printer line, so it is sent with write and no
                // line break, as are the other full-width lines below.
                final String line = "================================";
                printer.write(line.getBytes());

                // The document date comes from the order. The transaction line, when enabled,
                // stamps the time at which printing happens.
                printer.printLine(this.app.getResources().getString(R.string.text_receipt_date) + ": " + this.app.getDateFormat().format(order.getDocDate()));
                if (app.getPrintedDate()) {
                    printer.printLine(this.app.getResources().getString(R.string.text_receipt_transaction) + ": " + this.app.getDateTimeFormat().format(new Date()));
                }
                printer.printLine(this.app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + this.order.getDocNum());

                // This line needs both the setting and a non-null salesman.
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

                printer.write(line.getBytes());

                // Each order line prints, in this order: the item code if enabled, the description
                // wrapped at 32 columns, the quantity/amount line, then the optional discount,
                // tax, sales team and note lines.
                for(SalesOrderLine item : this.order.getLines()) {
                    if (app.getPrintItemCode()) {
                        printer.printLine(item.getArticle().getItemCode());
                    }

                    // a full-width line is written without an extra line break
                    String desc = item.getArticle().getDescription();
                    String rest = "";
                    // Example: a 70-character description sends 32 characters with write, then 32
                    // more with write, then the last 6 with printLine. A description of exactly 32
                    // is written once and the loop ends because rest is empty. An empty
                    // description prints nothing.
                    while (desc.length()>0) {
                        rest = "";
                        if (desc.length() > 32) {
                            rest = desc.substring(32);
                            desc = desc.substring(0,32);
                            printer.write(desc.getBytes());
                            desc = rest;
                        } else if (desc.length() == 32) {
                            printer.write(desc.getBytes());
                            desc = rest;
                        }
                        else {
                            printer.printLine(desc);
                            desc = "";
                        }
                    }

                    // With prices shown the text reads like "  2 pcs x 10.00"; without them it
                    // holds only the quantity and unit.
                    String qtyLine = "";
                    if (getShowPrices())
                        qtyLine = "  " + this.app.getQuantityFormat().format(item.getQuantity()) + " " + item.getArticle().getUom() + " x " + this.app.getAmountFormat().format(item.getPrice());
                    else
                        qtyLine = "  " + this.app.getQuantityFormat().format(item.getQuantity()) + " " + item.getArticle().getUom();

                    String priceLine = "";
                    // The gross amount is right-aligned: spaceLen is what remains of 32 columns
                    // after the quantity text and the amount. Example: a 15-character qtyLine and
                    // priceLine "20.00" give len 17 and spaceLen 12, so 15 + 12 + 5 fill the line
                    // exactly and it is sent with write.
                    int len = 32-qtyLine.length();
                    if (getShowPrices())
                        priceLine = this.app.getAmountFormat().format(item.getGrossAmount());
                    int spaceLen = len-priceLine.length();
                    String spaces = repeat(" ", spaceLen);

                    // When the parts don't fit, the quantity gets its own line and the amount is
                    // right-aligned on the next one. Example: a 30-character qtyLine and a
                    // 5-character amount give spaceLen -3, so 27 spaces precede the amount. A
                    // spaceLen of 0 also takes this path, so the two parts are never printed
                    // touching.
                    if (qtyLine.length()+spaceLen+priceLine.length()>32 || spaceLen<=0) {
                        printer.printLine(qtyLine);
                        spaces = repeat(" ", 32-priceLine.length());
                        printer.write((spaces + priceLine).getBytes());
                    } else {
                        printer.write((qtyLine+spaces+priceLine).getBytes());
                    }

                    if (getShowPrices()) {
                        // The per-item discount is compared with exact zero. The tax below uses a
                        // 0.0001 tolerance, so near-zero floating-point values are hidden.
                        if (item.getDiscount() != 0) {
                            String discLine = this.app.getResources().getString(R.string.text_receipt_discount) + " (" + this.app.getAmountFormat().format(item.getDiscount()) + ")";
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
                        // A team member whose full name is blank after trimming is shown by email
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
                        // cut into 32-character pieces, each sent with printLine. Example: a
                        // 70-character segment prints 32, 32 and 6 characters. An empty segment
                        // between two newlines prints nothing.
                        String note = "*) " + item.getNote();
                        for (String noteline : note.split("\n")) {
                            while (!noteline.isEmpty()) {
                                if (noteline.length() > 32) {
                                    printer.printLine(noteline.substring(0, 32));
                                    noteline = noteline.substring(32);
                                } else {
                                    printer.printLine(noteline);
                                    noteline = "";
                                }
                            }
                        }
                    }
                }

                printer.write(line.getBytes());

                if (getShowPrices()) {
                    // The gross amount is shown only when it differs from net, or when tax or
                    // service charge is non-zero. Each comparison uses a 0.0001 tolerance for
                    // floating-point values.
                    if (Math.abs(order.getGrossAmount() - order.getNetAmount()) < 0.0001 && Math.abs(order.getTax()) < 0.0001 && Math.abs(order.getServiceCharge()) < 0.0001) {
                        /* hide Gross Amount if equal with Net Amount AND all tax = 0 */
                    } else {
                        String grossLine = this.app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        String grossAmount = this.app.getAmountFormat().format(order.getGrossAmount());
                        // Each total puts its label on the left and its amount right-aligned to
                        // column 32. Example: a 14-character label and an 8-character amount get
                        // 10 spaces. If label and amount together exceed 32, repeat receives a
                        // negative count, adds no spaces, and the line runs past 32 characters.
                        int len = 32 - grossLine.length();
                        String spaces = repeat(" ", len - grossAmount.length());
                        String grossAmountLine = grossLine + spaces + grossAmount;
                        printer.write(grossAmountLine.getBytes());
                    }

                    if (Math.abs(order.getDiscountAllItem()) < 0.0001) {
                        /* hide Discount Amount if equal zero */
                    } else {
                        String discountLine = this.app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        // The parentheses are part of the amount string, so they count toward the
                        // right alignment.
                        String discountAmount = "(" + this.app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
                        int len = 32 - discountLine.length();
                        String spaces = repeat(" ", len - discountAmount.length());
                        String discLine = discountLine + spaces + discountAmount;
                        printer.write(discLine.getBytes());
                    }

                    if (Math.abs(order.getDiscTotal()) < 0.0001) {
                        /* hide Discount Amount if equal zero */
                    } else {
                        String discountLine = this.app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        String discountAmount = "(" + this.app.getAmountFormat().format(order.getDiscTotal()) + ")";
                        int len = 32 - discountLine.length();
                        String spaces = repeat(" ", len - discountAmount.length());
                        String discTotLine = discountLine + spaces + discountAmount;
                        printer.write(discTotLine.getBytes());
                    }

                    if (Math.abs(order.getServiceCharge()) < 0.0001) {
                        /* hide Service Charge if equal zero */
                    } else {
                        // The label comes from the object returned by order.getWhs() rather than
                        // from string resources.
                        String servChargeLine = order.getWhs().getServiceChargeText() + ": ";
                        String servChargeAmount = this.app.getAmountFormat().format(order.getServiceCharge());
                        int len = 32 - servChargeLine.length();
                        String spaces = repeat(" ", len - servChargeAmount.length());
                        printer.write((servChargeLine + spaces + servChargeAmount).getBytes());
                    }

                    // The printed tax adds the service charge tax to the order tax. It is hidden
                    // only when that sum is near zero.
                    if (Math.abs(order.getTax() + order.getServiceChargeTax()) < 0.0001) {
                        /* hide Tax if equal zero */
                    } else {
                        String taxLine = this.app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        String taxAmount = this.app.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
                        int len = 32 - taxLine.length();
                        String spaces = repeat(" ", len - taxAmount.length());
                        String taxLineAll = taxLine + spaces + taxAmount;
                        printer.write(taxLineAll.getBytes());
                    }

                    String totalLine = this.app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    // The grand total is always printed when prices are shown, with the currency
                    // code before the amount.
                    String totalAmount = this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(order.getTotalAmount());

                    int len = 32 - totalLine.length();
                    String spaces = repeat(" ", len - totalAmount.length());
                    String totalAllLine = totalLine + spaces + totalAmount;
                    printer.write(totalAllLine.getBytes());

                    String totalQtyLine = this.app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String qtyAmount = (this.app.getQuantityFormat().format(order.getTotalQuantity()));
                    // The total quantity is not right-aligned: one space follows the label, and
                    // the line ends with printLine.
                    len = 1;
                    spaces = repeat(" ", len);
                    String qtyAllLine = totalQtyLine + spaces + qtyAmount;
                    printer.printLine(qtyAllLine);
                } else {
                    String totalQtyLine = this.app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String qtyAmount = (this.app.getQuantityFormat().format(order.getTotalQuantity()));
                    int len = 1;
                    String spaces = repeat(" ", len);
                    String qtyAllLine = totalQtyLine + spaces + qtyAmount;
                    printer.printLine(qtyAllLine);
                }

                // Thirty-two spaces fill exactly one line, leaving a blank separator before the
                // footer.
                String spaces = repeat(" ", 32);

                printer.write(spaces.getBytes());

                if (app.getReceiptFooter()!=null && !app.getReceiptFooter().isEmpty())
                    printer.printLine(app.getReceiptFooter());

                // Four empty lines feed the paper past the footer before finish.
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");

                printer.finish();

            }
            catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null", so logging
                // still works.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Reached after success or a caught exception, so the connection is released either
            // way. Clearing the field means this instance cannot print again; a new one is needed
            // for each receipt.
            printer.close();
            printer = null;
        }
        else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }



    /**
     * Returns str concatenated the given number of times. A zero or negative count returns an
     * empty string, which the padding code relies on when text is wider than the line.
     */
    public String repeat(String str, int times) {
        StringBuilder ret = new StringBuilder();
        for (int i = 1; i <= times; i++) {
            ret.append(str);
        }
        return ret.toString();
    }

}
