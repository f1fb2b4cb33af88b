/*
 * Builds a sales order receipt line by line and streams it to a Bluetooth printer. The order of
 * sections is connect, initialize, optional logo file, store header, order header, one block per
 * order line, totals, footer, flush and close. Every row is padded by hand to 48 columns with
 * repeat, and long text is cut into 48-character pieces. Settings read from the application object
 * switch each optional section. setShowPrices and setSalesman, called before printReceipt, decide
 * whether money values and the salesman line appear.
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

import bluetooth.BluetoothPrinter;
import escpos.PrinterCommands;

/**
 * Prints a sales order receipt on a 48-column Bluetooth printer. Each instance prints once:
 * printReceipt drops the printer reference when it finishes. Call setLogoPath before printing
 * whenever getPrintLogo() is on. Otherwise the logo check throws, and only the
 * initialization reaches the printer.
 */
public class SalesOrderPrinter8 {

    private final BluetoothDevice device;
    private final SalesOrder order;
    /**
     * Created in the constructor and cleared after the close in printReceipt, so a second
     * printReceipt call on the same instance fails at connect.
     */
    private BluetoothPrinter printer;
    private final iReapApplication app;
    /**
     * Defaults to false. While false, the receipt omits unit price, line amount, line discount,
     * per-item tax and every money total, leaving only quantities.
     */
    private boolean showPrices;
    private User salesman;
    private String logoPath;

    public SalesOrderPrinter8(BluetoothDevice device, SalesOrder order, iReapApplication app) {
        this.device = device;
        this.order = order;
        this.app = app;

        this.printer = new BluetoothPrinter();
    }

    /**
     * Sends the whole receipt over one connection. Any exception after connect ends the printout
     * at that point; it is logged and the connection is still closed.
     */
    public void printReceipt() {
        // A failed connection only writes a log entry; nothing is sent.
        if (printer.connect(device)) {
            Bitmap bitmap;
            try {

                printer.initialize();

                // The logo block is switched by getPrintLogo().
                if (app.getPrintLogo()) {

                    // The logo is skipped when the path is empty or equals the
                    // setting_summary_pathLogo resource text.
                    if (logoPath.equals("")
                            || logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo)) ) {
                        // path not ok
                    }
                    else {


                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // ARGB_4444 uses two bytes per pixel instead of the four of ARGB_8888,
                        // halving the decoded logo's memory.
                        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        options.inPurgeable = true;
                        options.inInputShareable = true;

                        File file = new File(logoPath);
                        // A missing file skips the logo silently, and none of the logo commands
                        // are sent.
                        if (file.exists()) {

                            FileInputStream logoStream = new FileInputStream(file);
                            bitmap = BitmapFactory.decodeStream(logoStream, null, options);
                            logoStream.close();
                            // The prefix, suffix and trailer commands go out even when
                            // decodeStream returned null; only the bitmap itself is left out.
                            printer.sendCommand(PrinterCommands.LOGO_PREFIX);
                            if (bitmap != null) printer.printBitmap(bitmap);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                // The bitmap is not used after printing, so its pixel memory is
                                // released straight away.
                                bitmap.recycle();
                            }
                            printer.sendCommand(PrinterCommands.LOGO_SUFFIX);
                            printer.sendCommand(PrinterCommands.LOGO_TRAILER);
                        }
                    }

                }



                printer.printLine(app.getResources().getString(R.string.text_receipt_order));
                printer.printLine("");
                printer.printLine(app.getStoreName());

                // Each address part is printed on its own line and skipped when it is null or
                // empty.
                if (app.getPrintStoreAddress()) {
                    if (app.getStoreStreet()!=null && !"".equals(app.getStoreStreet())) {
                        printer.printLine(app.getStoreStreet());
                    }
                    if (app.getStoreCity()!=null && !"".equals(app.getStoreCity())) {
                        printer.printLine(app.getStoreCity());
                    }
                    if (app.getStoreState()!=null && !"".equals(app.getStoreState())) {
                        printer.printLine(app.getStoreState());
                    }
                    if (app.getStoreCountry()!=null && !"".equals(app.getStoreCountry())) {
                        printer.printLine(app.getStoreCountry());
                    }
                    if (app.getStorePhone()!=null && !"".equals(app.getStorePhone())) {
                        printer.printLine(app.getStorePhone());
                    }
                }

                // A separator exactly 48 characters wide. Full-width rows are sent with
                // printBytes, while shorter rows go through printLine.
                printer.printBytes("================================================".getBytes());


                // The date line shows the order's document date. The optional transaction line
                // below shows the moment of printing.
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(order.getDocDate()));
                if (app.getPrintedDate()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                }
                printer.printLine(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + order.getDocNum());

                // Both the setting and a salesman passed to setSalesman are needed for this line.
                if (app.getPrintUserLogin() && getSalesman()!=null)
                    printer.printLine(app.getResources().getString(R.string.text_receipt_salesman) + ": " + getSalesman().getFullName());

                // Without a partner, the customer name and address block is left out entirely.
                if (order.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + order.getPartner().getName());

                    // The customer address lines are switched by getPrintCustomerAddress(), and
                    // each empty or null part is skipped.
                    if (app.getPrintCustomerAddress()) {
                        if (order.getPartner().getAddress()!=null && !order.getPartner().getAddress().isEmpty())
                            printer.printLine(order.getPartner().getAddress());
                        if (order.getPartner().getCity()!=null && !order.getPartner().getCity().isEmpty())
                            printer.printLine(order.getPartner().getCity());
                        if (order.getPartner().getState()!=null && !order.getPartner().getState().isEmpty())
                            printer.printLine(order.getPartner().getState());
                        if (order.getPartner().getCountry()!=null && !order.getPartner().getCountry().isEmpty())
                            printer.printLine(order.getPartner().getCountry());
                        if (order.getPartner().getPostal()!=null && !order.getPartner().getPostal().isEmpty())
                            printer.printLine(order.getPartner().getPostal());
                    }
                }

                printer.printBytes("================================================".getBytes());

                String tmpStr1 = "";
                String tmpStr2 = "";
                int spaces;

                for (SalesOrderLine line : order.getLines()) {

                    if (app.getPrintItemCode())
                        printer.printLine(line.getArticle().getItemCode());

                    String itemDesc = line.getArticle().getDescription();
                    String tmpStr = "";
                    // Cuts the description into 48-character rows. For example, 100 characters
                    // print as 48, 48 and then 4. Only a final remainder of exactly 48 is sent
                    // raw, and an empty description prints nothing.
                    while (itemDesc.length() > 0) {

                        if (itemDesc.length() > 48) {
                            tmpStr = itemDesc.substring(0,48);
                            itemDesc = itemDesc.substring(48);

                            printer.printBytes(tmpStr.getBytes());	// print the line
                        }
                        else  {
                            tmpStr = itemDesc;

                            if (itemDesc.length() == 48) {
                                printer.printBytes(tmpStr.getBytes());	// print the line
                            }
                            else {
                                printer.printLine(tmpStr);
                            }

                            itemDesc = "";
                        }
                    }

                    tmpStr1 = "";
                    // The left part is the quantity and unit, plus " x price" when prices are
                    // shown. It is indented by two spaces.
                    if (getShowPrices())
                        tmpStr1 = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    else
                        tmpStr1 = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();

                    tmpStr2 = "";
                    if (getShowPrices())
                        tmpStr2 = app.getAmountFormat().format(line.getGrossAmount());

                    // The number of spaces needed to push the line amount to the right edge. For
                    // example, a 20-character left part and an 8-character amount give 20 spaces.
                    spaces = 48 - tmpStr1.length() - tmpStr2.length();

                    // When the two parts do not fit on one row with at least one space between
                    // them, the left part gets its own row and the amount is right-aligned on the
                    // next. For example, 40 + 10 characters gives spaces = -2, so the amount row
                    // has 38 leading spaces. With prices hidden the amount is empty, so the row is
                    // padded to 48 with spaces.
                    if ((tmpStr1 + repeat(" ", spaces) + tmpStr2).length() > 48 || spaces <=0) {
                        printer.printLine(tmpStr1);
                        tmpStr2 = repeat(" ", 48 - tmpStr2.length()) + tmpStr2;
                        printer.printBytes(tmpStr2.getBytes());
                    }
                    else {
                        tmpStr1 = tmpStr1 + repeat(" ", spaces) + tmpStr2;
                        printer.printBytes(tmpStr1.getBytes());
                    }

                    if (getShowPrices()) {
                        // The line discount is printed in parentheses whenever it is not exactly
                        // zero.
                        if (line.getDiscount()!=0) {
                            tmpStr2 = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.printLine(tmpStr2);
                        }

                        // A tolerance of 0.0001 treats tiny floating-point leftovers as zero, so
                        // no "tax: 0" row appears.
                        if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax())<0.0001)) {
                            tmpStr2 = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                            printer.printLine(tmpStr2);
                        }
                    }

                    // Each team member is printed by full name. When the name is blank after
                    // trimming, the email is printed instead.
                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1()!=null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty()) {
                                printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            }
                            else {
                                printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                            }
                        }
                        if (line.getTeam2()!=null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty()) {
                                printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            }
                            else {
                                printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                            }
                        }
                    }

                    if (app.getPrintNote()) {
                        if(line.getNote() != null) {
                            if (!line.getNote().isEmpty()) {
                                String tmpLine = "";
                                // The "*) " marker is added before splitting, so only the first
                                // note line carries it. Each line is then cut into 48-character
                                // rows, and empty lines from consecutive newlines print nothing.
                                tmpLine = "*) " + line.getNote();
                                for(String noteLine : tmpLine.split("\n")) {
                                    while (!noteLine.isEmpty()) {
                                        String chunk = "";
                                        if (noteLine.length() > 48) {
                                            chunk = noteLine.substring(0,48);
                                            noteLine = noteLine.substring(48);

                                            printer.printLine(chunk);	// print the line
                                        }
                                        else  {
                                            chunk = noteLine;
                                            noteLine = "";

                                            printer.printLine(chunk);	// print the line
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                printer.printBytes("================================================".getBytes());

                if (getShowPrices()) {

                    // Gross amount appears only when something sits between gross and total: gross
                    // differs from net, or tax or service charge is nonzero. A plain order shows
                    // just the total.
                    if (!(Math.abs(order.getGrossAmount() - order.getNetAmount())<0.0001) ||
                            !(Math.abs(order.getTax())<0.0001)  || !(Math.abs(order.getServiceCharge())<0.0001)) {
                        tmpStr1 = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        String tmpStr3 = app.getAmountFormat().format(order.getGrossAmount());
                        // Right-aligns the amount. A negative count adds no spaces, so a label and
                        // amount longer than 48 together run past the row width.
                        spaces = 48 - tmpStr1.length() - tmpStr3.length();

                        tmpStr1 = tmpStr1 + repeat(" ", spaces) + tmpStr3;
                        printer.printBytes(tmpStr1.getBytes());
                    }


                    // The discount on all items and the total discount each get their own row,
                    // shown in parentheses when not zero.
                    if (!(Math.abs(order.getDiscountAllItem())<0.0001)) {
                        tmpStr1 = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        String tmpStr3 = "(" + app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
                        spaces = 48 - tmpStr1.length() - tmpStr3.length();

                        tmpStr1 = tmpStr1 + repeat(" ", spaces) + tmpStr3;
                        printer.printBytes(tmpStr1.getBytes());
                    }

                    if (!(Math.abs(order.getDiscTotal())<0.0001)) {
                        tmpStr1 = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        String tmpStr3 = "(" + app.getAmountFormat().format(order.getDiscTotal()) + ")";
                        tmpStr2 = repeat(" ", 48 - tmpStr1.length() - tmpStr3.length());

                        tmpStr1 = tmpStr1 + tmpStr2 + tmpStr3;
                        printer.printBytes(tmpStr1.getBytes());
                    }

                    if (!(Math.abs(order.getServiceCharge())<0.0001)) {
                        // The label comes from the warehouse's own service charge text.
                        tmpStr1 = order.getWhs().getServiceChargeText() + ": ";
                        String tmpStr3 = app.getAmountFormat().format(order.getServiceCharge());
                        tmpStr2 = repeat(" ", 48 - tmpStr1.length() - tmpStr3.length());

                        tmpStr1 = tmpStr1 + tmpStr2 + tmpStr3;
                        printer.printBytes(tmpStr1.getBytes());
                    }

                    // Item tax and service-charge tax are shown combined. For example, 10 and 0.5
                    // print as one tax row of 10.5.
                    if(!(Math.abs(order.getTax()+order.getServiceChargeTax())<0.0001)) {

                        tmpStr1 = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        String tmpStr3 = app.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
                        spaces = 48 - tmpStr1.length()-tmpStr3.length();

                        tmpStr1 = tmpStr1 + repeat(" ",spaces) + tmpStr3;
                        printer.printBytes(tmpStr1.getBytes());

                    }


                    tmpStr1 = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    // The grand total is prefixed with the currency code and right-aligned like
                    // the other totals.
                    String tmpStr3 = app.getCurrencyCode() + " " + app.getAmountFormat().format(order.getTotalAmount());
                    spaces = 48 - tmpStr1.length()-tmpStr3.length();
                    tmpStr1 = tmpStr1 + repeat(" ", spaces) + tmpStr3;
                    printer.printBytes(tmpStr1.getBytes());

                    tmpStr1 = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    tmpStr2 = app.getQuantityFormat().format(order.getTotalQuantity());

                    // Total quantity follows its label after a single space and is not
                    // right-aligned.
                    tmpStr1 = tmpStr1 + repeat(" ", 1) + tmpStr2;
                    printer.printLine(tmpStr1);
                }
                else {
                    // With prices hidden, total quantity is the only summary row.
                    tmpStr1 = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    tmpStr2 = app.getQuantityFormat().format(order.getTotalQuantity());

                    tmpStr1 = tmpStr1 + repeat(" ", 1) + tmpStr2;
                    printer.printLine(tmpStr1);
                }


                printer.printBytes(repeat(" ", 48).getBytes());

                if (app.getReceiptFooter()!=null && !app.getReceiptFooter().isEmpty())
                    printer.printLine(app.getReceiptFooter());
                // Five blank full-width rows follow the footer before the flush.
                printer.printBytes(repeat(" ", 48).getBytes());
                printer.printBytes(repeat(" ", 48).getBytes());
                printer.printBytes(repeat(" ", 48).getBytes());
                printer.printBytes(repeat(" ", 48).getBytes());
                printer.printBytes(repeat(" ", 48).getBytes());
                printer.flush();

            }
            catch (Exception e) {
                // Appending "" turns a null exception message into the text "null" before it is
                // logged.
                Log.e(this.getClass().getName(), e.getMessage() + "");
            }

              // Runs after both a finished printout and a caught exception.
              printer.close();
              printer = null;


        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }


    /**
     * Returns s repeated times times, so repeat(" ", 3) gives three spaces. A zero or negative
     * count gives an empty string, which is why negative padding counts simply add nothing.
     */
    public String repeat(String s, int times) {
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i <= times; i++) {
            builder.append(s);
        }
        return builder.toString();
    }

    public User getSalesman() {
        return salesman;
    }

    public boolean getShowPrices() {
        return showPrices;
    }

    /**
     * Read only when getPrintLogo() is on.
     */
    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public void setSalesman(User salesman) {
        this.salesman = salesman;
    }

    public void setShowPrices(boolean showPrices) {
        this.showPrices = showPrices;
    }
}
