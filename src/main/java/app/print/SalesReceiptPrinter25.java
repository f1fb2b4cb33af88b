/*
 * Prints a sales receipt on a 32-column Bluetooth printer in one pass. The receipt has an optional
 * stored logo, the store header, document data, cashier and customer, then every sales line, then
 * totals, payment details, loyalty points and the footer. Each sales line gets a wrapped
 * description, a quantity row and optional discount, tax, team and note lines. The cashier, copy
 * flag, pay method and detailed mode are set through setters before printReceipt. In detailed mode
 * the pay method's type is read, so it must be set. Non-detailed mode prints lines without prices
 * and ends with only the total quantity. Any exception inside the print block is logged, and the
 * connection is then closed.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

public class SalesReceiptPrinter25 {

    private final BluetoothDevice device;
    private final Sales sales;

    /**
     * Printed only when the application's print-user-login setting is on and this has been set.
     */
    private User cashier;

    /**
     * Its type code picks which payment block is printed in detailed mode.
     */
    private PayMethod payMethod;

    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");

    /**
     * When true, a copy banner and an extra separator are printed after the header block.
     */
    private boolean copy = false;

    /**
     * When true, the receipt carries unit prices, line amounts, totals and payment rows; when
     * false it carries only quantities and the total quantity.
     */
    private boolean detailed;

    /**
     * After a successful connection it is closed and set to null at the end of printReceipt, so
     * this instance cannot print again.
     */
    private BluetoothPrinter printer;

    private final iReapApplication application;

    public SalesReceiptPrinter25(BluetoothDevice device, Sales sales, iReapApplication application) {
        this.device = device;
        this.sales = sales;
        this.application = application;
        this.printer = new BluetoothPrinter();
    }

    public void printReceipt() {

        // When the connection fails, only an error is logged and nothing is printed.
        if (this.printer.connect(device)) {

            try {
                this.printer.initialize();
                this.printer.printLine("");

                if (application.getPrintLogo()) {
                    // ESC/POS: centre, print the stored NV bit image, back to left alignment
                    byte[] center = {0x1b, 'a', 0x01};
                    printer.write(center);
                    byte[] nv_bm = {0x1c, 'p', 0x00, 0x30};
                    printer.write(nv_bm);
                    byte[] left = {0x1b, 'a', 0x00};
                    printer.write(left);
                }

                // The header title line is skipped when it is empty; the store name is always
                // printed.
                if (!"".equals(application.getPrintHeaderTitle())) {
                    this.printer.printLine(application.getPrintHeaderTitle());
                }
                this.printer.printLine(application.getStoreName());

                if (application.getPrintStoreAddress()) {
                    if (application.getStoreStreet() != null && !"".equals(application.getStoreStreet())) {
                        this.printer.printLine(application.getStoreStreet());
                    }
                    if (application.getStoreCity() != null && !"".equals(application.getStoreCity())) {
                        this.printer.printLine(application.getStoreCity());
                    }
                    if (application.getStoreState() != null && !"".equals(application.getStoreState())) {
                        this.printer.printLine(application.getStoreState());
                    }
                    if (application.getStoreCountry() != null && !"".equals(application.getStoreCountry())) {
                        this.printer.printLine(application.getStoreCountry());
                    }
                    if (application.getStorePhone() != null && !"".equals(application.getStorePhone())) {
                        this.printer.printLine(application.getStorePhone());
                    }
                }

                this.printer.printLine("================================");

                if (application.getPrintStoreTax()) {
                    this.printer.printLine(application.getResources().getString(R.string.text_receipt_tax_id) + ": " + application.getStoreTax());
                }
                // The document date comes from the sale. The optional line below prints the
                // current time when the receipt is printed.
                this.printer.printLine(application.getResources().getString(R.string.text_receipt_date) + ": " + application.getDateFormat().format(sales.getDocDate()));

                if (application.getPrintedDate()) {
                    this.printer.printLine(application.getResources().getString(R.string.text_receipt_transaction) + ": " + application.getDateTimeFormat().format(new Date()));
                }
                this.printer.printLine(application.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum());

                // The hold number is printed under the order-name label only when it is present
                // and not empty.
                if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
                    this.printer.printLine(application.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
                }

                if (application.getPrintUserLogin() && getCashier() != null) {
                    this.printer.printLine(application.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName());
                }

                if (sales.getPartner() != null) {
                    this.printer.printLine(application.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                    // Customer address lines are printed only for a sale with a partner and when
                    // the setting is on. Each part is skipped when it is null or empty.
                    if (application.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            this.printer.printLine(sales.getPartner().getAddress());
                        }
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            this.printer.printLine(sales.getPartner().getCity());
                        }
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            this.printer.printLine(sales.getPartner().getState());
                        }
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            this.printer.printLine(sales.getPartner().getCountry());
                        }
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            this.printer.printLine(sales.getPartner().getPostal());
                        }
                    }
                }

                this.printer.printLine("================================");

                if (copy) {
                    this.printer.printLine("* * * " + application.getResources().getString(R.string.text_receipt_copy) + " * * *");
                    this.printer.printLine("================================");
                }

                // Each sales line prints an optional item code, its description, a quantity row
                // and then the optional detail, team and note lines.
                for (Sales.Line line : sales.getLines()) {
                    if (application.getPrintItemCode()) {
                        this.printer.printLine(line.getArticle().getItemCode());
                    }
                    String itemDesc = line.getArticle().getDescription();
                    String itemDescCons = "";
                    // Splits the description into 32-character rows. For example, 70 characters
                    // print as 32, 32 and 6, and an empty description prints nothing.
                    while (itemDesc.length() > 0) {
                        if (itemDesc.length() > 32) {
                            itemDescCons = itemDesc.substring(32);
                            itemDesc = itemDesc.substring(0, 32);
                        } else {
                            itemDescCons = "";
                        }
                        this.printer.printLine(itemDesc);
                        itemDesc = itemDescCons;
                    }

                    String itemRow = "";
                    if (isDetailed()) {
                        itemRow = "  " + application.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + application.getAmountFormat().format(line.getPrice());
                    } else {
                        itemRow = "  " + application.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    }

                    // Columns left after the quantity text and the right-hand amount. In
                    // non-detailed mode the amount is empty, so only the quantity text counts.
                    int rowCol = 32 - itemRow.length();
                    String printCol1 = "";
                    if (isDetailed()) {
                        printCol1 = application.getAmountFormat().format(line.getGrossAmount());
                    }
                    rowCol -= printCol1.length();
                    // For example, "  2 pcs x 15,000" (16 characters) with amount "30,000" (6)
                    // leaves 32 - 16 - 6 = 10 spaces, so the row is exactly 32 characters.
                    String printedRow = itemRow + repeatString(" ", rowCol) + printCol1;
                    // If the row doesn't fit, the quantity text goes on its own line and the
                    // amount is right-aligned on the next row. repeatString yields nothing for a
                    // negative count, so an overlong row exceeds 32 characters and takes this
                    // path.
                    if (printedRow.length() > 32 || rowCol <= 0) {
                        this.printer.printLine(itemRow);
                        itemRow = repeatString(" ", 32 - printCol1.length()) + printCol1;
                        this.printer.write(itemRow.getBytes());
                    } else {
                        this.printer.write(printedRow.getBytes());
                    }

                    if (isDetailed()) {
                        // A line discount is printed in parentheses whenever it is not exactly
                        // zero. The tax check below treats values within 0.0001 of zero as zero.
                        if(line.getDiscount() != 0) {
                            itemRow = application.getResources().getString(R.string.text_receipt_discount) + " (" + application.getAmountFormat().format(line.getDiscount()) + ")";
                            this.printer.printLine(itemRow);
                        }
                        if (application.getPrintTaxPerItem()) {
                            if (!(Math.abs(line.getTax()) < 0.0001)) {
                                itemRow = application.getResources().getString(R.string.text_receipt_tax) + ": " + application.getAmountFormat().format(line.getTax());
                                this.printer.printLine(itemRow);
                            }
                        }
                    }

                    if (application.getPrintSalesTeam()) {

                        // Each team member is printed by full name, or by email when the trimmed
                        // full name is empty. Absent members are skipped.
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty()) {
                                this.printer.printLine(application.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            } else {
                                this.printer.printLine(application.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                            }
                        }

                        if (line.getTeam2() != null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty()) {
                                this.printer.printLine(application.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            } else {
                                this.printer.printLine(application.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                            }
                        }

                    }

                    if (application.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {

                        // The "*) " marker is added once, before the first note line. split drops
                        // trailing empty pieces, and empty inner pieces print nothing because the
                        // while loop does not run.
                        String[] itemNotes = ("*) " + line.getNote()).split("\n");

                        for (String itemNote : itemNotes) {
                            String itemNoteCons = "";
                            // Each note line is wrapped at 32 characters, the same way as the
                            // description.
                            while (!itemNote.isEmpty()) {
                                if (itemNote.length() > 32) {
                                    itemNoteCons = itemNote.substring(32);
                                    itemNote = itemNote.substring(0, 32);
                                } else {
                                    itemNoteCons = "";
                                }
                                this.printer.printLine(itemNote);
                                itemNote = itemNoteCons;
                            }
                        }

                    }

                }

                this.printer.printLine("================================");

                String itemRow;

                if (isDetailed()) {

                    // The gross amount appears only when something separates it from the total:
                    // gross differs from net, or tax or service charge is not zero, each within
                    // 0.0001.
                    if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        itemRow = application.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        int rowCol = 32 - itemRow.length();
                        String col = application.getAmountFormat().format(sales.getGrossAmount());
                        rowCol -= col.length();
                        itemRow += repeatString(" ", rowCol) + col;
                        this.printer.printLine(itemRow);
                    }

                    // Each discount row below is printed only when it is not zero within 0.0001,
                    // and shows the amount in parentheses right-aligned to column 32.
                    if (!(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
                        itemRow = application.getResources().getString(R.string.text_receipt_discount) + ": ";
                        int rowCol = 32 - itemRow.length();
                        String col = "(" + application.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
                        rowCol -= col.length();
                        itemRow += repeatString(" ", rowCol) + col;
                        this.printer.printLine(itemRow);
                    }

                    if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                        itemRow = application.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        int rowCol = 32 - itemRow.length();
                        String col = "(" + application.getAmountFormat().format(sales.getDiscTotal()) + ")";
                        rowCol -= col.length();
                        itemRow += repeatString(" ", rowCol) + col;
                        this.printer.printLine(itemRow);
                    }

                    if (!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
                        itemRow = application.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
                        int rowCol = 32 - itemRow.length();
                        String col = "(" + application.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
                        rowCol -= col.length();
                        itemRow += repeatString(" ", rowCol) + col;
                        this.printer.printLine(itemRow);
                    }

                    if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        // The service-charge label comes from the device store settings rather
                        // than a string resource.
                        itemRow = application.getDeviceStore().getServiceChargeText() + ": ";
                        int rowCol = 32 - itemRow.length();
                        String col = application.getAmountFormat().format(sales.getServiceCharge());
                        rowCol -= col.length();
                        itemRow += repeatString(" ", rowCol) + col;
                        this.printer.printLine(itemRow);
                    }

                    // Item tax and service-charge tax are summed into one tax row, which is
                    // skipped when the sum is zero within 0.0001.
                    if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                        itemRow = application.getResources().getString(R.string.text_receipt_tax) + ": ";
                        int rowCol = 32 - itemRow.length();
                        String col = application.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                        rowCol -= col.length();
                        itemRow += repeatString(" ", rowCol) + col;
                        this.printer.printLine(itemRow);
                    }

                    // The total row is always printed in detailed mode, with the currency code
                    // before the formatted amount.
                    itemRow = application.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    int rowCol = 32 - itemRow.length();
                    String totalAmt = application.getCurrencyCode() + " " + application.getAmountFormat().format(sales.getTotalAmount());
                    rowCol -= totalAmt.length();
                    itemRow += repeatString(" ", rowCol) + totalAmt;
                    this.printer.printLine(itemRow);

                    // The total quantity follows its label after one space and is not
                    // right-aligned.
                    itemRow = application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String col2 = application.getQuantityFormat().format(sales.getTotalQuantity());
                    itemRow += repeatString(" ", 1) + col2;

                    this.printer.printLine(itemRow);

                    Payment payment = sales.getPayment();

                    // The type code chooses which payment rows follow. A code matching none of the
                    // branches prints no payment row.
                    if ("T".equals(payMethod.getType())) {
                        itemRow = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        rowCol = 32 - itemRow.length();
                        col2 = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        rowCol -= col2.length();
                        String paymentRow = itemRow + repeatString(" ", rowCol) + col2;
                        // A payment row longer than 32 characters is split: the label goes on one
                        // line and the amount is right-aligned on the next row, as for item rows.
                        if (paymentRow.length() > 32) {
                            this.printer.printLine(itemRow);
                            itemRow = repeatString(" ", 32 - col2.length()) + col2;
                            this.printer.write(itemRow.getBytes());
                        } else {
                            this.printer.write(paymentRow.getBytes());
                        }
                        // The change row is added only when the change is not zero within 0.0001.
                        if (!(Math.abs(payment.getChanges()) < 0.0001)) {
                            itemRow = application.getResources().getString(R.string.text_receipt_change) + ": ";
                            rowCol = 32 - itemRow.length();
                            col2 = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getChanges());
                            rowCol -= col2.length();
                            itemRow += repeatString(" ", rowCol) + col2;
                            this.printer.printLine(itemRow);
                        }
                    } else if ("C".equals(payMethod.getType())) {

                        itemRow = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        rowCol = 32 - itemRow.length();
                        col2 = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        rowCol -= col2.length();
                        String paymentRow = itemRow + repeatString(" ", rowCol) + col2;
                        if (paymentRow.length() > 32) {
                            this.printer.printLine(itemRow);
                            itemRow = repeatString(" ", 32 - col2.length()) + col2;
                            this.printer.write(itemRow.getBytes());
                        } else {
                            this.printer.write(paymentRow.getBytes());
                        }

                        // The card holder name is right-aligned after its label.
                        itemRow = application.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                        rowCol = 32 - itemRow.length();
                        String s = payment.getCardname();
                        rowCol -= s.length();
                        itemRow += repeatString(" ", rowCol) + s;
                        this.printer.printLine(itemRow);

                        itemRow = application.getResources().getString(R.string.text_receipt_cardno) + ": ";
                        rowCol = 32 - itemRow.length();
                        // Shows at most the first four characters of the card number followed by a
                        // fixed mask. "1234567890" becomes "1234-xxxx-xxxx-xxxx", and "12" becomes
                        // "12-xxxx-xxxx-xxxx".
                        int l = 4;
                        if(payment.getCardno().length() < 4) {
                            l = payment.getCardno().length();
                        }
                        s = payment.getCardno().substring(0, l) + "-xxxx-xxxx-xxxx";
                        rowCol -= s.length();
                        itemRow += repeatString(" ", rowCol) + s;
                        this.printer.printLine(itemRow);

                    } else if ("E".equals(payMethod.getType())) {

                        itemRow = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        rowCol = 32 - itemRow.length();
                        col2 = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        rowCol -= col2.length();
                        String paymentRow = itemRow + repeatString(" ", rowCol) + col2;
                        if (paymentRow.length() > 32) {
                            this.printer.printLine(itemRow);
                            itemRow = repeatString(" ", 32 - col2.length()) + col2;
                            this.printer.write(itemRow.getBytes());
                        } else {
                            this.printer.write(paymentRow.getBytes());
                        }

                    } else if ("CR".equals(payMethod.getType())) {

                        // In this branch a due-date row, formatted with the application's date
                        // format, is written before the payment row.
                        itemRow = application.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
                        rowCol = 32 - itemRow.length();
                        String dueDate = application.getDateFormat().format(payment.getDueDate());
                        rowCol -= dueDate.length();
                        itemRow += repeatString(" ", rowCol) + application.getDateFormat().format(payment.getDueDate());
                        this.printer.write(itemRow.getBytes());

                        itemRow = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        rowCol = 32 - itemRow.length();
                        col2 = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        rowCol -= col2.length();
                        String paymentRow = itemRow + repeatString(" ", rowCol) + col2;
                        if (paymentRow.length() > 32) {
                            this.printer.printLine(itemRow);
                            itemRow = repeatString(" ", 32 - col2.length()) + col2;
                            this.printer.write(itemRow.getBytes());
                        } else {
                            this.printer.write(paymentRow.getBytes());
                        }

                    } else if ("Q".equals(payMethod.getType())) {

                        itemRow = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        rowCol = 32 - itemRow.length();
                        col2 = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        rowCol -= col2.length();
                        String paymentRow = itemRow + repeatString(" ", rowCol) + col2;
                        if (paymentRow.length() > 32) {
                            this.printer.printLine(itemRow);
                            itemRow = repeatString(" ", 32 - col2.length()) + col2;
                            this.printer.write(itemRow.getBytes());
                        } else {
                            this.printer.write(paymentRow.getBytes());
                        }

                    }

                } else {

                    // Non-detailed receipts end the item section with only the total quantity.
                    itemRow = application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String col2 = application.getQuantityFormat().format(sales.getTotalQuantity());
                    itemRow += repeatString(" ", 1) + col2;

                    this.printer.printLine(itemRow);

                }

                // Earned points follow a full row of 32 spaces and are printed only when not zero.
                if (sales.getEarningPoint() != 0) {
                    this.printer.write(repeatString(" ", 32).getBytes());
                    String s = application.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
                    String q = String.valueOf(sales.getEarningPoint());
                    s += repeatString(" ", 1) + q;
                    this.printer.printLine(s);
                }

                // Redeemed points are printed the same way, only when not zero.
                if (sales.getDiscountPoint() != 0) {
                    this.printer.write(repeatString(" ", 32).getBytes());
                    String s = application.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
                    String q = String.valueOf(sales.getDiscountPoint());
                    s += repeatString(" ", 1) + q;
                    this.printer.printLine(s);
                }

                this.printer.printLine("");

                // The footer is printed only when it is set and not empty.
                if (application.getReceiptFooter() != null && !application.getReceiptFooter().isEmpty()) {
                    this.printer.printLine(application.getReceiptFooter());
                }

                this.printer.printLine("");
                this.printer.printLine("");

                this.printer.flush();

            } catch (Exception ex) {
                Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // Runs after both success and a caught exception, and closes the connection right
            // away.
            this.printer.close();
            this.printer = null;

        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }

    }

    /**
     * Returns s repeated num times. A count of zero or less returns an empty string, so a negative
     * column count in the callers adds no padding.
     */
    public String repeatString(String s, int num) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= num; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    public User getCashier() {
        return cashier;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

}
