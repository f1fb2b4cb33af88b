/*
 * Prints one sales order as a text receipt on a Bluetooth printer, with lines laid out for 48
 * characters. The caller builds the job from a device, an order and the application, then sets the
 * logo path, salesman and price flag through the setters, then calls print(). print() connects and
 * sends, in order, an optional logo image, the store header, the order and customer details, one
 * block per order line, the totals and the footer, and then disconnects. Settings read from app
 * decide which optional lines appear, and its formats shape dates, quantities and amounts.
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
import java.text.DecimalFormat;
import java.util.Date;

import bluetooth.BluetoothPrinter;
import escpos.PrinterCommands;

/**
 * showPrices starts false, so the unit prices, line amounts, discounts, taxes and money totals are
 * left out unless setShowPrices(true) is called before print().
 */
public class SalesOrderPrintJob2 {

    private BluetoothDevice device;
    /**
     * Created unconnected in the constructor; print() opens, uses and closes the link through it.
     */
    private BluetoothPrinter printer;
    private SalesOrder order;
    private boolean showPrices;
    private iReapApplication app;
    private DecimalFormat decimalFormat = new DecimalFormat("##.##");
    private String logoPath;
    /**
     * Optional; when it is null the salesman line is skipped even if the user-login print option
     * is on.
     */
    private User salesman;

    public SalesOrderPrintJob2(BluetoothDevice device, SalesOrder order, iReapApplication app) {
        this.device = device;
        this.order = order;
        this.app = app;
        // Only builds the printer wrapper; no connection is made until print().
        this.printer = new BluetoothPrinter();
    }

    /**
     * Connects, prints and disconnects in a single call. The printer field is set to null at the
     * end, so each instance prints only once. An exception while printing is logged and, after the
     * disconnect, rethrown to the caller.
     */
    public void print() throws Exception {
        Bitmap bitmap;
        // When connect returns false nothing is sent and no exception reaches the caller; the
        // failure is only logged in the else branch.
        if (this.printer.connect(this.device)) {
            // Holds an exception raised while printing so that disconnect runs before it is
            // rethrown.
            Exception failure = null;
            try {
                this.printer.initialize();

                // The logo is sent only when the option is on, the path is non-empty, the path
                // differs from the setting_summary_pathLogo string and the file exists; otherwise
                // printing starts directly with the heading.
                if (app.getPrintLogo() == true) {
                    if (logoPath.equals("") == false && logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo)) == false) {
                        this.printer.sendCommand(PrinterCommands.alignCenter);

                        android.graphics.BitmapFactory.Options options = new BitmapFactory.Options();
                        // ARGB_4444 asks the decoder for 2 bytes per pixel instead of the 4 of
                        // ARGB_8888, halving the memory of the decoded logo; the purgeable flags
                        // are further hints to the decoder.
                        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        options.inPurgeable = true;
                        options.inInputShareable = true;

                        File bmp = new File(logoPath);

                        if (bmp.exists()) {
                            FileInputStream logoStream = new FileInputStream(bmp);
                            // decodeStream returns null for data it cannot decode; in that case no
                            // image is sent, but the style reset and line feed below still go out.
                            bitmap = BitmapFactory.decodeStream(logoStream, null, options);
                            logoStream.close();
                            this.printer.sendCommand(PrinterCommands.alignCenter);
                            if (bitmap != null) this.printer.printBitmap(bitmap);

                            // Recycling frees the pixel memory at once, since the bitmap is not
                            // needed after it has been sent.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            this.printer.sendCommand(PrinterCommands.resetStyle);
                            this.printer.sendCommand(PrinterCommands.feedLine);
                        }
                    }
                }

                this.printer.printLine(app.getResources().getString(R.string.text_receipt_order));
                this.printer.printLine("");

                this.printer.printLine(app.getStoreName());
                // Each address part gets its own line only when it is non-null and non-empty, so
                // blank settings leave no empty lines on the receipt.
                if (app.getPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        this.printer.printLine(app.getStoreStreet());
                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        this.printer.printLine(app.getStoreCity());
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        this.printer.printLine(app.getStoreState());
                    }

                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        this.printer.printLine(app.getStoreCountry());
                    }

                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        this.printer.printLine(app.getStorePhone());
                    }
                }

                // Exactly 48 characters, the same width used below for wrapping text and aligning
                // columns.
                String separator48 = "================================================";

                this.printer.printLine(separator48);
                // Uses the order's document date; the optional transaction line below prints the
                // current time instead.
                this.printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(order.getDocDate()));
                if (app.getPrintedDate()) {
                    this.printer.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                }

                this.printer.printLine(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + order.getDocNum());
                if (app.getPrintUserLogin() && getSalesman() != null) {
                    this.printer.printLine(app.getResources().getString(R.string.text_receipt_salesman) + ": " + getSalesman().getFullName());
                }

                // Customer block, only for orders with a partner; each address part is skipped
                // when it is null or empty.
                if (order.getPartner() != null) {
                    this.printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + order.getPartner().getName());

                    if (app.getPrintCustomerAddress() == true) {
                        if (order.getPartner().getAddress() != null && order.getPartner().getAddress().isEmpty() == false) {
                            this.printer.printLine(order.getPartner().getAddress());
                        }
                        if (order.getPartner().getCity() != null && order.getPartner().getCity().isEmpty() == false) {
                            this.printer.printLine(order.getPartner().getCity());
                        }
                        if (order.getPartner().getState() != null && order.getPartner().getState().isEmpty() == false) {
                            this.printer.printLine(order.getPartner().getState());
                        }
                        if (order.getPartner().getCountry() != null && order.getPartner().getCountry().isEmpty() == false) {
                            this.printer.printLine(order.getPartner().getCountry());
                        }
                        if (order.getPartner().getPostal() != null && order.getPartner().getPostal().isEmpty() == false) {
                            this.printer.printLine(order.getPartner().getPostal());
                        }
                    }
                }

                this.printer.printLine(separator48);

                for (SalesOrderLine line : order.getLines()) {
                    if (app.getPrintItemCode()) {
                        this.printer.printLine(line.getArticle().getItemCode());
                    }

                    String description = line.getArticle().getDescription();

                    // Cuts the description into 48-character pieces, one printed line each: a
                    // 100-character description prints as 48, 48 and 4 characters, and an empty
                    // one prints nothing.
                    while (description.length() > 0) {
                        String temp = "";
                        if (description.length() > 48) {
                            temp = description.substring(0, 48);
                            description = description.substring(48);
                        } else {
                            temp = description;
                            description = "";
                        }
                        this.printer.printLine(temp);
                    }

                    String itemData = "";
                    String grossamount = "";
                    int length = 0;

                    // Left part of the quantity row: a two-space indent, the quantity and the
                    // unit, plus " x " and the unit price when prices are shown.
                    if (this.isShowPrices() == true) {
                        itemData = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    } else {
                        itemData = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    }
                    // length becomes the padding that right-aligns the gross amount in 48 columns.
                    // With a 14-character itemData and a 5-character amount, 48 - 14 - 5 = 29
                    // spaces, so the row is exactly 48 characters. Without prices grossamount
                    // stays empty and the row is simply padded to 48.
                    length = 48 - itemData.length();

                    if (this.isShowPrices() == true) {
                        grossamount = app.getAmountFormat().format(line.getGrossAmount());
                    }

                    length = length - grossamount.length();

                    String spcs = repeat(" ", length);
                    String datatemp = itemData + spcs + grossamount;

                    // When the padding is zero or negative, itemData goes on its own line and the
                    // amount is right-aligned on the next. A row that would fill exactly 48
                    // characters with no gap also takes this path. Because repeat adds nothing for
                    // a negative count, the length check on datatemp only holds when length is
                    // already negative.
                    if (datatemp.length() > 48 || length <= 0) {
                        this.printer.printLine(itemData);
                        datatemp = repeat(" ", 48 - grossamount.length());
                        this.printer.printLine(datatemp + grossamount);
                    } else {
                        this.printer.printLine(datatemp);
                    }

                    if (isShowPrices() == true) {
                        // The line discount is compared to zero exactly, while the tax below uses
                        // a 0.0001 tolerance, so tiny rounding remainders in tax are not printed.
                        if (line.getDiscount() != 0) {
                            String discText = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                            this.printer.printLine(discText);
                        }

                        if (app.getPrintTaxPerItem()) {
                            if (!(Math.abs(line.getTax()) < 0.0001)) {
                                String taxText = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                                this.printer.printLine(taxText);
                            }
                        }
                    }

                    // Each assigned team member is named by full name, or by email when the full
                    // name is blank after trimming.
                    if (app.getPrintSalesTeam() == true) {
                        if (line.getTeam1() != null) {
                            if (line.getTeam1().getFullName().trim().isEmpty() == false) {
                                String team = app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName());
                                this.printer.printLine(team);
                            } else {
                                String team = app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail());
                                this.printer.printLine(team);
                            }
                        }

                        if (line.getTeam2() != null) {
                            if (line.getTeam2().getFullName().trim().isEmpty() == false) {
                                String team = app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName());
                                this.printer.printLine(team);
                            } else {
                                String team = app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail());
                                this.printer.printLine(team);
                            }
                        }
                    }

                    if (app.getPrintNote() == true) {
                        if (line.getNote() != null && line.getNote().isEmpty() == false) {
                            // The note gets a "*) " prefix and is split at newlines, and each part
                            // is wrapped at 48 characters like the description. Empty parts, such
                            // as blank lines between newlines, print nothing.
                            String note = "*) " + line.getNote();

                            String[] tempTxt = note.split("\n");

                            for (String str : tempTxt) {
                                while (str.isEmpty() == false) {
                                    String tempStr = "";
                                    if (str.length() > 48) {
                                        tempStr = str.substring(0, 48);
                                        str = str.substring(48);
                                    } else {
                                        tempStr = str;
                                        str = "";
                                    }

                                    this.printer.printLine(tempStr);
                                }
                            }
                        }
                    }
                }

                this.printer.printLine(separator48);

                if (this.isShowPrices() == true) {

                    // The gross amount line appears only if something separates it from the total:
                    // gross differs from net, or there is tax or a service charge. Each total
                    // below treats values within 0.0001 of zero as zero.
                    if (!(Math.abs(order.getGrossAmount() - order.getNetAmount()) < 0.0001) || !(Math.abs(order.getTax()) < 0.0001) || !(Math.abs(order.getServiceCharge()) < 0.0001)) {
                        String grossamount = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        // Label on the left, amount on the right within 48 columns: a 14-character
                        // label and an 8-character amount get 26 spaces. If the two together
                        // exceed 48, repeat receives a negative count, adds no padding, and the
                        // line runs past the width.
                        int len = 48 - grossamount.length();

                        String amount = app.getAmountFormat().format(order.getGrossAmount());
                        len = len - amount.length();
                        grossamount = grossamount + repeat(" ", len) + amount;
                        this.printer.printLine(grossamount);
                    }

                    if (!(Math.abs(order.getDiscountAllItem()) < 0.0001)) {

                        String totdisc = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        int len = 48 - totdisc.length();

                        // Discount amounts are printed inside parentheses, and their width is
                        // measured with the parentheses included.
                        String amount = "(" + app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
                        len = len - amount.length();
                        totdisc = totdisc + repeat(" ", len) + amount;
                        this.printer.printLine(totdisc);
                    }

                    if (!(Math.abs(order.getDiscTotal()) < 0.0001)) {

                        String totdisc = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        int len = 48 - totdisc.length();

                        String amount = "(" + app.getAmountFormat().format(order.getDiscTotal()) + ")";

                        len = len - amount.length();

                        totdisc = totdisc + repeat(" ", len) + amount;

                        this.printer.printLine(totdisc);
                    }
                    
                    if (!(Math.abs(order.getServiceCharge()) < 0.0001)) {

                        // The service charge label comes from the order's warehouse rather than
                        // from a string resource.
                        String serviceCharge = order.getWhs().getServiceChargeText() + ": ";
                        int len = 48 - serviceCharge.length();

                        String amount = app.getAmountFormat().format(order.getServiceCharge());
                        len = len - amount.length();
                        serviceCharge = serviceCharge + repeat(" ", len) + amount;
                        this.printer.printLine(serviceCharge);
                    }

                    // The tax line sums the order tax and the service charge tax. It is skipped
                    // when that sum is within 0.0001 of zero, even if each part on its own is not.
                    if (!(Math.abs(order.getTax() + order.getServiceChargeTax()) < 0.0001)) {
                        String tax = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        int len = 48 - tax.length();
                        String amount = app.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
                        len = len - amount.length();
                        tax = tax + repeat(" ", len) + amount;
                        this.printer.printLine(tax);
                    }

                    String totalamount = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    int len = 48 - totalamount.length();
                    // The currency code and a space are prefixed before the width is measured,
                    // e.g. "USD 120.00" counts as 10 characters.
                    String amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(order.getTotalAmount());
                    len = len - amount.length();
                    totalamount = totalamount + repeat(" ", len) + amount;
                    this.printer.printLine(totalamount);

                    String totalquantity = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    amount = app.getQuantityFormat().format(order.getTotalQuantity());
                    // The total quantity follows its label after a single space and is not
                    // right-aligned.
                    totalquantity = totalquantity + repeat(" ", 1) + amount;
                    this.printer.printLine(totalquantity);

                } else {
                    String totalquantity = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String amount = app.getQuantityFormat().format(order.getTotalQuantity());
                    totalquantity = totalquantity + repeat(" ", 1) + amount;
                    this.printer.printLine(totalquantity);
                }

                // A row of 48 spaces prints as a blank line before the footer.
                this.printer.printLine(repeat(" ", 48));

                if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                    this.printer.printLine(app.getReceiptFooter());
                }

                // Two empty lines add trailing paper after the footer before finish().
                this.printer.printLine("");
                this.printer.printLine("");

                this.printer.finish();
            } catch (Exception ex) {
                // String.valueOf turns a null exception message into the text "null" for the log
                // call.
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
                failure = ex;
            }
            // Disconnect runs after success and failure alike, before any exception is rethrown.
            this.printer.disconnect();
            this.printer = null;
            if (failure != null) {
                throw failure;
            }
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates s n times. Any n of zero or less yields an empty string, so the layout code
     * adds no padding when its text already overflows the width.
     */
    public String repeat(String s, int n) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            buffer.append(s);
        }
        return buffer.toString();
    }

    /**
     * @param logoPath the logoPath to set
     */
    public void setLogoPath(String logoPath) {
        // Must be called before print() whenever the print-logo option is on, because
        // print() reads logoPath under that option.
        this.logoPath = logoPath;
    }

    /**
     * @return the salesman
     */
    public User getSalesman() {
        return salesman;
    }

    /**
     * @return the showPrices
     */
    public boolean isShowPrices() {
        return showPrices;
    }

    /**
     * @param salesman the salesman to set
     */
    public void setSalesman(User salesman) {
        this.salesman = salesman;
    }

    /**
     * @param showPrices the showPrices to set
     */
    public void setShowPrices(boolean showPrices) {
        this.showPrices = showPrices;
    }

}
