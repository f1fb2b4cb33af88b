/*
 * Prints a sales order slip through BluetoothPrinter, laid out for 32-column rows. setLogoPath,
 * setSalesman and setShowPrices must be called before printReceipt. printReceipt connects,
 * optionally prints a logo, then prints the header (store, dates, order number, salesman,
 * customer), one block per order line, the totals and the store footer, and finally closes and
 * nulls the printer. With showPrices off, per-line amounts, discounts, taxes and money totals are
 * left out and only quantities appear. An exception in the body is logged and ends the printout
 * early, but the connection is still closed.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import escpos.PrinterCommands;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class SalesOrderPrinter {
    private final DecimalFormat amountFormat = new DecimalFormat("##.##");
    private final BluetoothDevice device;
    private final SalesOrder salesOrder;
    private final iReapApplication app;
    /**
     * Created in the constructor and set to null at the end of printReceipt, so each instance
     * prints at most once.
     */
    private BluetoothPrinter printer;
    /**
     * Must be set when logo printing is enabled. A null value makes the equals check throw, and
     * the outer catch then ends the printout before any header is printed.
     */
    private String logoPath;
    private User salesman;
    /**
     * False until setShowPrices is called, so prices are hidden by default.
     */
    private boolean showPrices;

    public SalesOrderPrinter(BluetoothDevice device, SalesOrder salesOrder, iReapApplication app) {
        this.device = device;
        this.salesOrder = salesOrder;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    /**
     * The connection is opened here rather than in the constructor. When connect fails, only an
     * error is logged.
     */
    public void printReceipt() {

        if (printer.connect(device)) {
            try {
                printer.init();
                // printing header
                printer.printLine("");
                if (app.getPrintLogo()) {
                    //if logopath empty then not print
                    if ((!logoPath.equals("")) && (!logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo)))) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        options.inPurgeable = true;
                        options.inInputShareable = true;

                        File localFile = new File(logoPath);

                        if (localFile.exists()) {
                            FileInputStream logoStream = new FileInputStream(localFile);
                            Bitmap gambar = BitmapFactory.decodeStream(logoStream, null, options);
                            logoStream.close();
                            printer.sendCommand(PrinterCommands.ALIGN_CENTER);
                            // print the bitmap
                            if (gambar != null) printer.printImage(gambar);

                            // The logo bitmap is recycled right after printing because nothing
                            // uses it again.
                            if (gambar != null && !gambar.isRecycled())
                                gambar.recycle();

                            printer.sendCommand(PrinterCommands.FEED_LINE);
                            printer.sendCommand(PrinterCommands.ALIGN_LEFT);
                        }
                    }
                }
                // printing header
                printer.printLine(app.getResources().getString(R.string.text_receipt_order));
                printer.printLine("");
                printer.printLine(app.getStoreName());
                if (app.getPrintStoreAddress()) {
                    if ((app.getStoreStreet() != null) && (!"".equals(app.getStoreStreet())))
                        printer.printLine(app.getStoreStreet());
                    if ((app.getStoreCity() != null) && (!"".equals(app.getStoreCity())))
                        printer.printLine(app.getStoreCity());
                    if ((app.getStoreState() != null) && (!"".equals(app.getStoreState())))
                        printer.printLine(app.getStoreState());
                    if ((app.getStoreCountry() != null) && (!"".equals(app.getStoreCountry())))
                        printer.printLine(app.getStoreCountry());
                    if ((app.getStorePhone() != null) && (!"".equals(app.getStorePhone())))
                        printer.printLine(app.getStorePhone());
                }
                // The 32-character rule goes through printBytes as one full row, while label rows
                // use printLine.
                printer.printBytes("================================".getBytes());
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(this.salesOrder.getDocDate()));
                // The transaction row shows the current time at printing, separate from the
                // document date printed above.
                if (app.getPrintedDate()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                }
                printer.printLine(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + salesOrder.getDocNum());
                if (app.getPrintUserLogin()) {
                    // The salesman row needs both the user-login setting and a salesman set
                    // through setSalesman.
                    if (getSalesman() != null)
                        printer.printLine(app.getResources().getString(R.string.text_receipt_salesman) + ": " + getSalesman().getFullName());
                }

                if (salesOrder.getPartner() != null) {

                    printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + salesOrder.getPartner().getName());

                    if (app.getPrintCustomerAddress()) {

                        // Customer address parts follow the customer name, each on its own row,
                        // only when non-null and non-empty.
                        if ((salesOrder.getPartner().getAddress() != null) && (!salesOrder.getPartner().getAddress().isEmpty()))
                            printer.printLine(salesOrder.getPartner().getAddress());
                        if ((salesOrder.getPartner().getCity() != null) && (!salesOrder.getPartner().getCity().isEmpty()))
                            printer.printLine(salesOrder.getPartner().getCity());
                        if ((salesOrder.getPartner().getState() != null) && (!salesOrder.getPartner().getState().isEmpty()))
                            printer.printLine(salesOrder.getPartner().getState());
                        if ((salesOrder.getPartner().getCountry() != null) && (!salesOrder.getPartner().getCountry().isEmpty()))
                            printer.printLine(salesOrder.getPartner().getCountry());
                        if ((salesOrder.getPartner().getPostal() != null) && (!salesOrder.getPartner().getPostal().isEmpty()))
                            printer.printLine(salesOrder.getPartner().getPostal());
                    }

                }

                printer.printBytes("================================".getBytes());
                //print each order line
                for (SalesOrderLine line : salesOrder.getLines()) {
                    //item code/sku
                    if (app.getPrintItemCode())
                        printer.printLine(line.getArticle().getItemCode());
                    //item description
                    String desc = line.getArticle().getDescription();
                    // Splits the description into 32-character rows. A 70-character text prints as
                    // 32 and 32 characters through printBytes, then 6 through printLine. Exactly
                    // 32 characters goes through printBytes once, and an empty description prints
                    // nothing.
                    while (desc.length() > 0) {
                        if (desc.length() > 32) {
                            String temp = desc.substring(0, 32);
                            desc = desc.substring(32);
                            printer.printBytes(temp.getBytes());
                        } else {
                            if (desc.length() == 32) {
                                printer.printBytes(desc.getBytes());
                            } else {
                                printer.printLine(desc);
                            }
                            desc = "";
                        }
                    }

                    String line1 = "";
                    if (getShowPrices())
                        line1 = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    else
                        line1 = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();

                    // Builds the quantity and amount row. For example, "  2 PCS x 15,000" (16
                    // characters) and "30,000" (6) give gap = 32 - 16 - 6 = 10, so the padded row
                    // is exactly 32 characters and is sent as raw bytes.
                    int gap = 32 - line1.length();
                    String line2 = "";
                    if (getShowPrices())
                        line2 = app.getAmountFormat().format(line.getGrossAmount());
                    gap = gap - line2.length();

                    line1 += repeat(" ", gap) + line2;
                    if ((line1.length() <= 32) && (gap > 0))
                        printer.printBytes(line1.getBytes());
                    else {
                        // Fallback when gap is zero or less. repeat added nothing, so cutting
                        // line2's length off the end recovers the left part, which prints on its
                        // own row. The amount then follows right-aligned on a fresh 32-character
                        // row. With prices hidden, line2 is empty, so that second row is all
                        // spaces.
                        printer.printLine(line1.substring(0, line1.length() - line2.length()));

                        line1 = repeat(" ", 32 - line2.length()) + line2;
                        printer.printBytes(line1.getBytes());
                    }

                    if (getShowPrices()) {
                        // The discount row appears only for a non-zero discount. The tax row, by
                        // contrast, treats any absolute tax below 0.0001 as zero.
                        if (line.getDiscount() != 0) {
                            line1 = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.printLine(line1);
                        }

                        if (app.getPrintTaxPerItem()) {
                            if (!(Math.abs(line.getTax()) < 0.0001)) {
                                line1 = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                                printer.printLine(line1);
                            }
                        }
                    }
                    // Each team member is printed by full name, falling back to email when the
                    // trimmed name is empty.
                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty())
                                printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            else
                                printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                        }
                        if (line.getTeam2() != null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty())
                                printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            else
                                printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                        }
                    }

                    if (app.getPrintNote()) {
                        if (line.getNote() != null) {
                            String prefix = "*) ";
                            if (!line.getNote().isEmpty()) {
                                // The "*) " prefix goes only before the first line of the note.
                                // Each line of the note is then cut into 32-character rows, and
                                // empty lines from consecutive newlines print nothing because the
                                // while loop does not run for them.
                                String[] token = (prefix + line.getNote()).split("\n");
                                for (String val : token) {
                                    while (!val.isEmpty()) {
                                        String sisa = "";
                                        if (val.length() > 32) {
                                            sisa = val.substring(32, val.length());
                                            val = val.substring(0, 32);
                                        }
                                        printer.printLine(val);
                                        val = sisa;
                                    }
                                }
                            }
                        }
                    }
                }
                printer.printBytes("================================".getBytes());

                String line1;
                int gap;
                String line2;
                if (getShowPrices()) {
                    // The gross row is printed only when something stands between gross and total:
                    // gross differs from net, or tax or service charge is non-zero. Each test uses
                    // a 0.0001 tolerance.
                    if ((!(Math.abs(salesOrder.getGrossAmount() - salesOrder.getNetAmount()) < 0.0001)) || (!(Math.abs(salesOrder.getTax()) < 0.0001)) || (!(Math.abs(salesOrder.getServiceCharge()) < 0.0001))) {
                        line1 = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        gap = 32 - line1.length();
                        line2 = app.getAmountFormat().format(salesOrder.getGrossAmount());
                        gap = gap - line2.length();

                        line1 += repeat(" ", gap) + line2;
                        printer.printBytes(line1.getBytes());
                    }

                    // Both discount rows show their amount in parentheses. Each row is printed
                    // only when its amount is non-zero within the tolerance.
                    if (!(Math.abs(salesOrder.getDiscountAllItem()) < 0.0001)) {
                        line1 = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        gap = 32 - line1.length();
                        line2 = "(" + app.getAmountFormat().format(salesOrder.getDiscountAllItem()) + ")";
                        gap = gap - line2.length();

                        line1 += repeat(" ", gap) + line2;
                        printer.printBytes(line1.getBytes());
                    }

                    if (!(Math.abs(salesOrder.getDiscTotal()) < 0.0001)) {
                        line1 = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        gap = 32 - line1.length();
                        line2 = "(" + app.getAmountFormat().format(salesOrder.getDiscTotal()) + ")";
                        gap = gap - line2.length();

                        line1 += repeat(" ", gap) + line2;
                        printer.printBytes(line1.getBytes());
                    }


                    if (!(Math.abs(salesOrder.getServiceCharge()) < 0.0001)) {
                        // The service charge label comes from the order's warehouse, not from the
                        // string resources.
                        line1 = salesOrder.getWhs().getServiceChargeText() + ": ";
                        gap = 32 - line1.length();
                        line2 = app.getAmountFormat().format(salesOrder.getServiceCharge());
                        gap = gap - line2.length();

                        line1 += repeat(" ", gap) + line2;
                        printer.printBytes(line1.getBytes());
                    }

                    // Item tax and service charge tax are summed into one tax row, printed when
                    // the sum is non-zero.
                    if (!(Math.abs(salesOrder.getTax() + salesOrder.getServiceChargeTax()) < 0.0001)) {
                        line1 = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        gap = 32 - line1.length();
                        line2 = app.getAmountFormat().format(salesOrder.getTax() + salesOrder.getServiceChargeTax());
                        gap = gap - line2.length();

                        line1 += repeat(" ", gap) + line2;
                        printer.printBytes(line1.getBytes());
                    }

                    line1 = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    gap = 32 - line1.length();
                    // The total carries the currency code before the amount and is right-aligned
                    // like the other totals. A negative gap adds no spaces.
                    line2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(salesOrder.getTotalAmount());
                    gap = gap - line2.length();

                    line1 += repeat(" ", gap) + line2;
                    printer.printBytes(line1.getBytes());

                    line1 = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";

                    gap = 32 - line1.length();
                    line2 = app.getQuantityFormat().format(salesOrder.getTotalQuantity());
                    // The fixed gap of 1 overrides the computed value, so a single space separates
                    // the label from the quantity instead of right alignment.
                    gap = 1;
                    line1 += repeat(" ", gap) + line2;
                    printer.printLine(line1);
                } else {
                    line1 = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";

                    line2 = app.getQuantityFormat().format(salesOrder.getTotalQuantity());
                    gap = 1;
                    line1 += repeat(" ", gap) + line2;
                    printer.printLine(line1);
                }
                // A row of 32 spaces gives a blank row between the totals and the store footer.
                printer.printBytes(repeat(" ", 32).getBytes());
                if (app.getReceiptFooter() != null) {
                    if (!app.getReceiptFooter().isEmpty())
                        printer.printLine(app.getReceiptFooter());
                }
                printer.printLine("");
                printer.printLine("");
                printer.flush();
            } catch (Exception e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Runs even after an exception in the body. Nulling printer means a second
            // printReceipt call on this instance cannot reuse the connection.
            printer.close();
            printer = null;
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Appends item jumlah times. A zero or negative count returns an empty string, which the
     * alignment code relies on when text exceeds 32 columns.
     */
    public String repeat(String item, int jumlah) {
        StringBuffer line = new StringBuffer();
        for (int i = 1; i <= jumlah; i++) {
            line.append(item);
        }
        return line.toString();
    }

    public User getSalesman() {
        return salesman;
    }

    public boolean getShowPrices() {
        return showPrices;
    }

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
