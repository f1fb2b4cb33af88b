/*
 * Prints a sales order on a 32-character Bluetooth receipt: an optional stored logo, the title,
 * the store and order header, one block per order line, a summary and a footer. The showAmounts
 * flag decides whether prices, gross amounts, discounts, tax and money totals appear; without it
 * only quantities print. setSalesman supplies the name used when login-user printing is enabled.
 * print() connects, writes everything in one pass, and then disconnects and clears the printer on
 * the calling thread, so it blocks until the job is sent. Most optional parts depend on
 * application settings that are read during print().
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

public class SalesOrderPrinter7 {

    /**
     * Not final because print() sets it to null after disconnecting.
     */
    private BluetoothPrinter printer;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    private final BluetoothDevice device;
    private final SalesOrder order;
    private final iReapApplication app;
    /**
     * Optional. When it is null the salesman line is skipped, even if login-user printing is on.
     */
    private User salesman;
    /**
     * Defaults to false, so amounts stay hidden unless setShowAmounts(true) is called before
     * print().
     */
    private boolean showAmounts;

    public SalesOrderPrinter7(BluetoothDevice device, SalesOrder order, iReapApplication app) {
        this.device = device;
        this.order = order;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    public void print() {

        if (printer.connect(device)) {
            try {

                // The printer is initialized before any output, including the optional logo
                // commands.
                printer.initialize();
                printer.printText("");

                if (app.getPrintLogo()) {

                    // Sent only when getPrintLogo() is true. Alignment is reset with
                    // alignmentLeft before any text, so the lines that follow print the same as
                    // without this block.
                    byte[] alignment = new byte[] { 0x1B, 0x61, 0x01 };
                    printer.write(alignment);

                    // Print the stored image centered
                    byte[] logo = new byte[] { 0x1C, 0x70, 0x00, 0x30 };

                    printer.write(logo);

                    byte[] alignmentLeft = new byte[] { 0x1B, 0x61, 0x00 };
                    printer.write(alignmentLeft);
                }

                printer.printText(app.getResources().getString(R.string.text_receipt_order));
                printer.printText("");
                printer.printText(app.getStoreName());
                if (app.getPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet()))
                        printer.printText(app.getStoreStreet());
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity()))
                        printer.printText(app.getStoreCity());
                    if (app.getStoreState() != null && !"".equals(app.getStoreState()))
                        printer.printText(app.getStoreState());
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry()))
                        printer.printText(app.getStoreCountry());
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone()))
                        printer.printText(app.getStorePhone());
                }
                // The 32-character separator matches maxCharPerLine, the width that every wrap and
                // alignment in this file uses.
                printer.printText("================================");
                printer.printText(app.getResources().getString(R.string.text_receipt_date)+": " + app.getDateFormat().format(order.getDocDate()));
                // The print time comes from new Date() when print() runs, unlike the document date
                // above, which comes from the order.
                if (app.getPrintedDate())
                    printer.printText(app.getResources().getString(R.string.text_receipt_transaction)+": " + app.getDateTimeFormat().format(new Date()));
                printer.printText(app.getResources().getString(R.string.text_receipt_sales_order_no)+": " + order.getDocNum());
                // The salesman line needs both the setting and a non-null salesman.
                if (app.getPrintUserLogin()) {

                    if (getSalesman() != null) {
                        printer.printText(app.getResources().getString(R.string.text_receipt_salesman) + ": " + getSalesman().getFullName());
                    }
                }
                if (order.getPartner() != null) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_customer)+": " + order.getPartner().getName());
                    // Customer address lines depend on getPrintCustomerAddress(), and each field is
                    // skipped when it is null or empty.
                    if (app.getPrintCustomerAddress()) {

                        if (order.getPartner().getAddress()!=null && !order.getPartner().getAddress().isEmpty())
                            printer.printText(order.getPartner().getAddress());
                        if (order.getPartner().getCity()!=null && !order.getPartner().getCity().isEmpty())
                            printer.printText(order.getPartner().getCity());
                        if (order.getPartner().getState()!=null && !order.getPartner().getState().isEmpty())
                            printer.printText(order.getPartner().getState());
                        if (order.getPartner().getCountry()!=null && !order.getPartner().getCountry().isEmpty())
                            printer.printText(order.getPartner().getCountry());
                        if (order.getPartner().getPostal()!=null && !order.getPartner().getPostal().isEmpty())
                            printer.printText(order.getPartner().getPostal());
                    }
                }
                printer.printText("================================");
                // Each line prints an optional item code, the description wrapped into
                // 32-character pieces, a quantity row, and then optional discount, tax, team and
                // note rows.
                for (SalesOrderLine line : order.getLines()) {
                    if (app.getPrintItemCode()) {
                        printer.printText(line.getArticle().getItemCode());
                    }

                    String reg = line.getArticle().getDescription();
                    // Cuts the description into 32-character chunks: a 70-character name prints as
                    // 32, 32 and 6. An empty description prints nothing.
                    while (reg.length() > 0) {
                        String sub = "";
                        if (reg.length() > 32) {
                            sub = reg.substring(0, 32);
                            reg = reg.substring(32);
                        } else {
                            sub = reg;
                            reg = "";
                        }
                        printer.printText(sub);
                    }
                    String qty;
                    // With amounts the row reads quantity, unit, "x" and unit price; without
                    // amounts it ends after the unit.
                    if (getShowAmounts())
                        qty = "  " + app.getQuantityFormat().format(line.getQuantity()) + " "
                            + line.getArticle().getUom() + " x "
                            + app.getAmountFormat().format(line.getPrice());
                    else
                        qty = "  " + app.getQuantityFormat().format(line.getQuantity()) + " "
                                + line.getArticle().getUom();

                    int maxCharPerLine = 32;

                    int marginQty = maxCharPerLine - qty.length();
                    String gross = "";
                    if (getShowAmounts())
                        gross = app.getAmountFormat().format(line.getGrossAmount());
                    // marginGross is what is left of 32 after qty and gross. Example: "  2 pcs x
                    // 5,000" is 15 characters and gross "10,000" is 6, which gives 32-15-6 = 11
                    // spaces. When amounts are hidden, gross is empty and the whole remainder
                    // becomes padding.
                    int marginGross = marginQty - gross.length();
                    String margin = repeatString(" ", marginGross);
                    String qtyLine = qty + margin + gross;

                    // A single row is used only when at least one space separates qty and gross. A
                    // gap of zero or less would make them touch or overflow the line.
                    if (qtyLine.length() <= maxCharPerLine && marginGross > 0) {
                        printer.write(qtyLine.getBytes());
                    } else {
                        // Too long for one line: quantity first, amount right-aligned below
                        printer.printText(qty);
                        // Right-aligns gross alone within 32 characters. When amounts are hidden,
                        // gross is empty and this sends 32 spaces.
                        margin = repeatString(" ", maxCharPerLine - gross.length());
                        printer.write((margin + gross).getBytes());
                    }


                    if (getShowAmounts()) {
                        // Reuses qty as a scratch string. The discount row uses an exact != 0
                        // test, unlike the tolerance used for tax.
                        if (line.getDiscount() != 0) {
                            qty = app.getResources().getString(R.string.text_receipt_discount)+ " ("
                                    + app.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.printText(qty);
                        }

                        if (app.getPrintTaxPerItem()) {
                            // Tax counts as zero when its magnitude is below 0.0001, the same
                            // tolerance the summary checks use.
                            if (!(Math.abs(line.getTax()) < 0.0001)) {
                                qty = app.getResources().getString(R.string.text_receipt_tax)+ ": "
                                        + app.getAmountFormat().format(line.getTax());
                                printer.printText(qty);
                            }
                        }
                    }

                    // Each team member is shown by full name, falling back to email when the name
                    // is blank after trimming.
                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty()) {
                                printer.printText(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            } else {
                                printer.printText(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                            }
                        }
                        if (line.getTeam2() != null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty()) {
                                printer.printText(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            } else {
                                printer.printText(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                            }
                        }
                    }
                    if (app.getPrintNote()) {
                        if (line.getNote()!=null && !line.getNote().isEmpty()) {
                            String notereg = "*) " + line.getNote();
                            // The "*) " marker is added before splitting, so only the first note
                            // line carries it. Each piece is then wrapped at 32 like the
                            // description, and empty lines between newlines print nothing.
                            String[] splitNote = notereg.split("\n");

                            for (String regNote : splitNote) {
                                while (!regNote.isEmpty()) {
                                    String sub = regNote;
                                    if (regNote.length() > 32) {
                                        sub = regNote.substring(0, 32);
                                        regNote = regNote.substring(32);
                                    } else {
                                        sub = regNote;
                                        regNote = "";
                                    }
                                    printer.printText(sub);
                                }
                            }
                        }
                    }
                }

                printer.printText("================================");

                if (getShowAmounts()) {
                    // The gross row is skipped only when gross equals net within tolerance and tax
                    // and service charge are both near zero.
                    if (!(Math.abs(order.getGrossAmount() - order.getNetAmount()) < 0.0001
                            && Math.abs(order.getTax()) < 0.0001
                            && Math.abs(order.getServiceCharge()) < 0.0001)) {
                        String amount = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        // Every summary row uses this right-align pattern: spaces = 32 - label
                        // length - value length. A value wider than the space left gets no
                        // padding.
                        int marginAmount = 32 - amount.length();
                        String strTot = app.getAmountFormat().format(order.getGrossAmount());
                        String margin = repeatString(" ", marginAmount - strTot.length());
                        amount = amount + margin + strTot;
                        printer.printText(amount);
                    }

                    if (!(Math.abs(order.getDiscountAllItem()) < 0.0001)) {
                        String amount = app.getResources().getString(R.string.text_receipt_discount)+ ": ";
                        int marginAmount = 32 - amount.length();
                        String strTot = "("
                                + app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
                        String margin = repeatString(" ", marginAmount - strTot.length());
                        amount = amount + margin + strTot;
                        printer.printText(amount);
                    }

                    if (!(Math.abs(order.getDiscTotal()) < 0.0001)) {
                        String amount = app.getResources().getString(R.string.text_receipt_discount_total)+ ": ";
                        int marginAmount = 32 - amount.length();
                        String strTot = "("
                                + app.getAmountFormat().format(order.getDiscTotal()) + ")";
                        amount = amount + repeatString(" ", marginAmount - strTot.length()) + strTot;
                        printer.printText(amount);
                    }

                    if (!(Math.abs(order.getServiceCharge()) < 0.0001)) {
                        // The label text comes from order.getWhs() rather than from a string
                        // resource.
                        String amount = order.getWhs().getServiceChargeText() + ": ";
                        int marginAmount = 32 - amount.length();
                        String strTot = app.getAmountFormat().format(order.getServiceCharge());
                        String margin = repeatString(" ", marginAmount - strTot.length());
                        amount = amount + margin + strTot;
                        printer.printText(amount);
                    }

                    // Item tax and service-charge tax are summed and printed as one row, and the
                    // row is hidden when the sum is near zero.
                    if (!(Math.abs(order.getTax()+order.getServiceChargeTax()) < 0.0001)) {
                        String amount = app.getResources().getString(R.string.text_receipt_tax)+ ": ";
                        int marginAmount = 32 - amount.length();
                        String strTot = app.getAmountFormat().format(order.getTax()+order.getServiceChargeTax());
                        String margin = repeatString(" ", marginAmount - strTot.length());
                        amount = amount + margin + strTot;
                        printer.printText(amount);
                    }

                    String amount = app.getResources().getString(R.string.text_receipt_totalamount)+ ": ";
                    int marginAmount = 32 - amount.length();
                    String strTot = app.getCurrencyCode() + " "
                            + app.getAmountFormat().format(order.getTotalAmount());
                    String margin = repeatString(" ", marginAmount - strTot.length());
                    amount = amount + margin + strTot;
                    printer.printText(amount);

                    String qty = app.getResources().getString(R.string.text_receipt_totalquantity)+ ": ";
                    strTot = app.getQuantityFormat().format(order.getTotalQuantity());
                    // Total quantity is not right-aligned; the label and the value are separated
                    // by a single space.
                    margin = repeatString(" ", 1);
                    qty = qty + margin + strTot;
                    printer.printText(qty);
                } else {
                    String qty = app.getResources().getString(R.string.text_receipt_totalquantity)+ ": ";
                    String strTot = app.getQuantityFormat().format(order.getTotalQuantity());
                    String margin = repeatString(" ", 1);
                    qty = qty + margin + strTot;
                    printer.printText(qty);
                }

                printer.printText("");
                // The footer prints only when it is non-null and non-empty.
                if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty())
                    printer.printText(app.getReceiptFooter());

                printer.printText("");
                printer.printText("");
                // finish() comes after the trailing blank lines and before the disconnect.
                printer.finish();

            } catch (Exception e) {
                // Errors end output early. The disconnect below still runs because it sits outside
                // the try.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // Disconnects on the calling thread right after the job, unlike the delayed disconnect
            // in the QRIS printer.
            printer.disconnect();
            printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns s repeated count times. A count of zero or less yields an empty string.
     */
    public String repeatString (String s, int count) {
        StringBuffer result = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            result.append(s);
        }
        return result.toString();
    }

    public User getSalesman() {
        return salesman;
    }

    /**
     * Set before print(); the value is read only when getPrintUserLogin() is on.
     */
    public void setSalesman(User salesman) {
        this.salesman = salesman;
    }

    public boolean getShowAmounts() {
        return showAmounts;
    }

    /**
     * Controls every price, amount and money-total row in print().
     */
    public void setShowAmounts(boolean showAmounts) {
        this.showAmounts = showAmounts;
    }
}
