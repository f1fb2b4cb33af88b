/*
 * Renders one Sales document as a receipt 48 characters wide and sends it to a Bluetooth printer.
 * The caller creates an instance with the target device, the sale and the application object. It
 * then sets the cashier, the copy flag, the payment method and the price flag through the setters,
 * and calls printReceipt once. printReceipt connects and prints, in order, the store header, the
 * document details, the item lines, the totals, the payment block, the loyalty points and the
 * footer; settings read from the application object switch most of these sections on or off.
 * Right-aligned columns are built by padding with repeat, so that label, spaces and value together
 * fill 48 characters.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

import bluetooth.BluetoothPrinter;

/**
 * Holds the sale, the device and the options for one print. The printer object is created in the
 * constructor and dropped after the first printReceipt, so each instance prints one receipt.
 */
public class SalesReceiptPrinter11 {
    /**
     * Optional: when null, the cashier line is skipped even if printing the logged-in user is
     * enabled.
     */
    private User cashier;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    private final BluetoothDevice device;
    /**
     * Must be set before printReceipt when prices are enabled, because the payment block reads its
     * type and name without a null check.
     */
    private PayMethod payMethod;
    private BluetoothPrinter printer;
    /**
     * When false, unit prices, line amounts, discounts, taxes, totals and the payment block are
     * left out, and only the total quantity is printed.
     */
    private boolean priceEnabled;
    private final Sales sales;
    /**
     * When true, a copy banner is printed between the header and the items.
     */
    private boolean copy = false;
    private final iReapApplication app;

    /**
     * Only stores the references and creates the printer object; no connection is opened until
     * printReceipt.
     */
    public SalesReceiptPrinter11(BluetoothDevice bluetoothDevice, Sales salesToPrint, iReapApplication application) {
        device = bluetoothDevice;
        sales = salesToPrint;
        app = application;
        printer = new BluetoothPrinter();
    }

    /**
     * Runs the whole print over one connection, and if connect fails nothing is written and only
     * an error is logged. Any exception while printing is caught and its message logged. The
     * printer is still disconnected afterwards and the field is set to null, so this instance
     * cannot print again.
     */
    public void printReceipt() {
        if (printer.connect(device)) {
            try {
                printer.initPrinter();
                printer.printLine("");
                // The logo bytes are sent only when logo printing is enabled, and they sit between
                // the alignCenter and alignLeft writes so that the text after them goes back to
                // the left-aligned setting.
                if (app.getPrintLogo()) {
                    byte[] alignCenter = {27, 97, 1};
                    printer.write(alignCenter);
                    printer.write(new byte[]{28, 112, 0, 48});
                    byte[] alignLeft = {27, 97, 0};
                    printer.write(alignLeft);
                }
                // Only an exactly empty header title is skipped; comparing against the literal
                // keeps the test itself from throwing on null.
                if (!"".equals(app.getPrintHeaderTitle())) {
                    printer.printLine(app.getPrintHeaderTitle());
                }
                printer.printLine(app.getStoreName());
                // Each store address part prints on its own line and is skipped when null or
                // empty, so a missing part leaves no blank line.
                if (app.getPrintStoreAddress()) {
                    if (!(app.getStoreStreet() == null || "".equals(app.getStoreStreet()))) {
                        printer.printLine(app.getStoreStreet());
                    }
                    if (!(app.getStoreCity() == null || "".equals(app.getStoreCity()))) {
                        printer.printLine(app.getStoreCity());
                    }
                    if (!(app.getStoreState() == null || "".equals(app.getStoreState()))) {
                        printer.printLine(app.getStoreState());
                    }
                    if (!(app.getStoreCountry() == null || "".equals(app.getStoreCountry()))) {
                        printer.printLine(app.getStoreCountry());
                    }
                    if (!(app.getStorePhone() == null || "".equals(app.getStorePhone()))) {
                        printer.printLine(app.getStorePhone());
                    }
                }
                // This 48-character separator matches the receipt width that all the padding below
                // assumes.
                printer.printLine("================================================");
                if (app.getPrintStoreTax()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                }
                // The document date uses the date-only format of the sale. The optional
                // transaction line below stamps the current time at printing, so a reprint shows a
                // different transaction time.
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                if (app.getPrintedDate()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                }
                printer.printLine(app.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum());
                // When a hold number is present, it is printed under the order-name label.
                if (!(sales.getHoldNo() == null || sales.getHoldNo().isEmpty())) {
                    printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
                }
                if (app.getPrintUserLogin() && getCashier() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName());
                }
                // The customer name line needs only an attached partner; the address lines also
                // need the setting below.
                if (sales.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                    // Customer address lines depend on app.getPrintCustomerAddress(). Each part
                    // prints only when it is non-null and non-empty.
                    if (app.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            printer.printLine(sales.getPartner().getAddress());
                        }
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            printer.printLine(sales.getPartner().getCity());
                        }
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            printer.printLine(sales.getPartner().getState());
                        }
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            printer.printLine(sales.getPartner().getCountry());
                        }
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            printer.printLine(sales.getPartner().getPostal());
                        }
                    }
                }
                printer.printLine("================================================");
                // The banner is indented 16 spaces, so it starts near the middle of the 48-column
                // line, and another separator closes it.
                if (copy) {
                    String indent = repeat(" ", 16);
                    printer.printLine(indent + "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
                    printer.printLine("================================================");
                }
                // Each sale line prints, in order: the optional item code, the wrapped
                // description, the quantity and amount row, the optional discount and tax, the
                // optional sales team, and the optional note.
                for (Sales.Line line : sales.getLines()) {
                    if (app.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }
                    // wrap the description at 48 characters per line
                    String rest;
                    // Each pass takes up to 48 characters and feeds the remainder back into the
                    // loop. A 100-character description prints as lines of 48, 48 and 4
                    // characters, and an empty description prints no line at all.
                    for (String name = line.getArticle().getDescription(); name.length() > 0; name = rest) {
                        if (name.length() > 48) {
                            String head = name.substring(0, 48);
                            rest = name.substring(48);
                            name = head;
                        } else {
                            rest = "";
                        }
                        printer.printLine(name);
                    }
                    // With prices on, the row reads quantity, unit and "x" unit price, for example
                    // "  2 pcs x 5.00"; without prices it stops after the unit.
                    String quantityText;
                    if (isPriceEnabled()) {
                        quantityText = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    } else {
                        quantityText = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    }
                    String amountText;
                    if (isPriceEnabled()) {
                        amountText = app.getAmountFormat().format(line.getGrossAmount());
                    } else {
                        amountText = "";
                    }
                    // Counts the spaces needed to push the amount to column 48. For "  2 pcs x
                    // 5.00" (14 characters) and "10.00" (5 characters) the padding is 29, which
                    // gives exactly 48 characters.
                    int padding = 48 - quantityText.length() - amountText.length();
                    String lineText = quantityText + repeat(" ", padding) + amountText;
                    // Any positive padding yields exactly 48 characters, so this test in effect
                    // checks the padding. At zero or negative padding, repeat returns an empty
                    // string, and the row splits: the quantity text goes on one line and the
                    // amount is right-aligned on the next.
                    if (lineText.length() <= 48 && padding > 0) {
                        printer.write(lineText.getBytes());
                    } else {
                        printer.printLine(quantityText);
                        // If amountText is longer than 48 characters, the padding count is
                        // negative and repeat adds nothing, so the amount is written with no
                        // padding.
                        printer.write((repeat(" ", 48 - amountText.length()) + amountText).getBytes());
                    }
                    if (isPriceEnabled()) {
                        // The line discount is compared exactly with zero, while the tax test
                        // below treats any magnitude under 0.0001 as zero.
                        if (line.getDiscount() != 0.0d) {
                            String discountText = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.printLine(discountText);
                        }
                        // Per-item tax is printed only when the setting is on and the tax is at
                        // least 0.0001 in magnitude.
                        if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 1.0E-4d)) {
                            String taxText = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                            printer.printLine(taxText);
                        }
                    }
                    // For each assigned team member, the full name fills the resource template
                    // unless it is blank after trimming; in that case the email is used instead.
                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty()) {
                                printer.printLine(app.getResources().getString(R.string.text_print_team1, new Object[]{line.getTeam1().getFullName()}));
                            } else {
                                printer.printLine(app.getResources().getString(R.string.text_print_team1, new Object[]{line.getTeam1().getEmail()}));
                            }
                        }
                        if (line.getTeam2() != null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty()) {
                                printer.printLine(app.getResources().getString(R.string.text_print_team2, new Object[]{line.getTeam2().getFullName()}));
                            } else {
                                printer.printLine(app.getResources().getString(R.string.text_print_team2, new Object[]{line.getTeam2().getEmail()}));
                            }
                        }
                    }
                    // The note gets the "*) " prefix only once and is then split on newlines. Each
                    // segment wraps at 48 characters like the description, and empty segments,
                    // such as blank lines, print nothing.
                    if (app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                        for (String noteLine : ("*) " + line.getNote()).split("\n")) {
                            String noteRest;
                            for (String part = noteLine; !part.isEmpty(); part = noteRest) {
                                if (part.length() > 48) {
                                    String head = part.substring(0, 48);
                                    noteRest = part.substring(48);
                                    part = head;
                                } else {
                                    noteRest = "";
                                }
                                printer.printLine(part);
                            }
                        }
                    }
                }
                printer.printLine("================================================");
                // With prices on, the summary rows print in a fixed order: gross, item discount,
                // total discount, point discount, service charge, tax, total and total quantity.
                // The payment rows for the chosen method come last.
                if (isPriceEnabled()) {
                    // Gross is shown only when something separates it from the net figure: gross
                    // differing from net, a nonzero tax, or a nonzero service charge, each tested
                    // with a 0.0001 tolerance.
                    if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 1.0E-4d) || !(Math.abs(sales.getTax()) < 1.0E-4d) || !(Math.abs(sales.getServiceCharge()) < 1.0E-4d)) {
                        String grossLabel = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        printer.printLine(grossLabel + repeat(" ", 48 - grossLabel.length() - app.getAmountFormat().format(sales.getGrossAmount()).length()) + app.getAmountFormat().format(sales.getGrossAmount()));
                    }
                    if (!(Math.abs(sales.getDiscountAllItem()) < 1.0E-4d)) {
                        String discountLabel = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        // Discounts are shown in parentheses, and the label and the bracketed
                        // value are padded to 48 columns like the other summary rows.
                        String discountValue = "(" + app.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
                        printer.printLine(discountLabel + repeat(" ", 48 - discountLabel.length() - discountValue.length()) + discountValue);
                    }
                    if (!(Math.abs(sales.getDiscTotal()) < 1.0E-4d)) {
                        String discTotalLabel = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        String discTotalValue = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                        printer.printLine(discTotalLabel + repeat(" ", 48 - discTotalLabel.length() - discTotalValue.length()) + discTotalValue);
                    }
                    if (!(Math.abs(sales.getDiscountAmountPoint()) < 1.0E-4d)) {
                        String pointLabel = app.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
                        String pointValue = "(" + app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
                        printer.printLine(pointLabel + repeat(" ", 48 - pointLabel.length() - pointValue.length()) + pointValue);
                    }
                    if (!(Math.abs(sales.getServiceCharge()) < 1.0E-4d)) {
                        // The service charge label comes from the device store settings rather
                        // than from a string resource.
                        String serviceLabel = app.getDeviceStore().getServiceChargeText() + ": ";
                        printer.printLine(serviceLabel + repeat(" ", 48 - serviceLabel.length() - app.getAmountFormat().format(sales.getServiceCharge()).length()) + app.getAmountFormat().format(sales.getServiceCharge()));
                    }
                    // The tax row sums the item tax and the tax on the service charge, and it
                    // appears only when that sum is not within 0.0001 of zero.
                    if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 1.0E-4d)) {
                        String taxLabel = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        printer.printLine(taxLabel + repeat(" ", 48 - taxLabel.length() - app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax()).length()) + app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax()));
                    }
                    String totalLabel = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    // Of the summary rows, only the total and the payment amounts carry the
                    // currency code prefix.
                    String totalValue = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                    printer.printLine(totalLabel + repeat(" ", 48 - totalLabel.length() - totalValue.length()) + totalValue);
                    String quantityLabel = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String quantityValue = app.getQuantityFormat().format(sales.getTotalQuantity());
                    // The total quantity follows its label after a single space instead of being
                    // right-aligned.
                    printer.printLine(quantityLabel + repeat(" ", 1) + quantityValue);
                    Payment payment = sales.getPayment();
                    // The payment rows depend on the type code of the method. "T", "C" and "E"
                    // print the paid amount; "T" adds the change, and "C" adds the card holder and
                    // the masked card number. "CR" prints the due date, the method name and the
                    // credit amount, and "Q" prints the method name and the amount. Any other code
                    // prints no payment rows.
                    if ("T".equals(payMethod.getType())) {
                        String paymentLabel = app.getResources().getString(R.string.text_receipt_payment, new Object[]{payMethod.getName()}) + " : ";
                        String paidValue = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        // When label and value together exceed 48 columns, the padding is empty
                        // and this line is longer than 48. The label then goes on its own line,
                        // with the amount right-aligned below it.
                        String paidLine = paymentLabel + repeat(" ", 48 - paymentLabel.length() - paidValue.length()) + paidValue;
                        if (paidLine.length() <= 48) {
                            printer.write(paidLine.getBytes());
                        } else {
                            printer.printLine(paymentLabel);
                            printer.write((repeat(" ", 48 - paidValue.length()) + paidValue).getBytes());
                        }
                        // The change row is skipped when the change is zero within 0.0001.
                        if (!(Math.abs(payment.getChanges()) < 1.0E-4d)) {
                            String changeLabel = app.getResources().getString(R.string.text_receipt_change) + ": ";
                            String changeValue = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges());
                            printer.printLine(changeLabel + repeat(" ", 48 - changeLabel.length() - changeValue.length()) + changeValue);
                        }
                    } else if ("C".equals(payMethod.getType())) {
                        String paymentLabel = app.getResources().getString(R.string.text_receipt_payment, new Object[]{payMethod.getName()}) + " : ";
                        String paidValue = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        String paidLine = paymentLabel + repeat(" ", 48 - paymentLabel.length() - paidValue.length()) + paidValue;
                        if (paidLine.length() <= 48) {
                            printer.write(paidLine.getBytes());
                        } else {
                            printer.printLine(paymentLabel);
                            printer.write((repeat(" ", 48 - paidValue.length()) + paidValue).getBytes());
                        }
                        String holderLabel = app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                        printer.printLine(holderLabel + repeat(" ", 48 - holderLabel.length() - payment.getCardname().length()) + payment.getCardname());
                        String cardLabel = app.getResources().getString(R.string.text_receipt_cardno) + ": ";
                        // only the first four digits of the card number are shown
                        String maskedCardNo = payment.getCardno().substring(0, payment.getCardno().length() < 4 ? payment.getCardno().length() : 4) + "-xxxx-xxxx-xxxx";
                        printer.printLine(cardLabel + repeat(" ", 48 - cardLabel.length() - maskedCardNo.length()) + maskedCardNo);
                    } else if ("E".equals(payMethod.getType())) {
                        String paymentLabel = app.getResources().getString(R.string.text_receipt_payment, new Object[]{payMethod.getName()}) + " : ";
                        String paidValue = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        String paidLine = paymentLabel + repeat(" ", 48 - paymentLabel.length() - paidValue.length()) + paidValue;
                        if (paidLine.length() <= 48) {
                            printer.write(paidLine.getBytes());
                        } else {
                            printer.printLine(paymentLabel);
                            printer.write((repeat(" ", 48 - paidValue.length()) + paidValue).getBytes());
                        }
                    } else if ("CR".equals(payMethod.getType())) {
                        // These rows are written with no length check, so a long label or value
                        // makes the line run past 48 characters.
                        String dueLabel = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
                        String dueLine = dueLabel + repeat(" ", 48 - dueLabel.length() - app.getDateFormat().format(payment.getDueDate()).length()) + app.getDateFormat().format(payment.getDueDate());
                        printer.write(dueLine.getBytes());
                        String methodLabel = app.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
                        String methodLine = methodLabel + repeat(" ", 48 - methodLabel.length() - payMethod.getName().length()) + payMethod.getName();
                        printer.write(methodLine.getBytes());
                        String creditLabel = app.getResources().getString(R.string.text_receipt_credit_sales) + ": ";
                        String creditValue = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        String creditLine = creditLabel + repeat(" ", 48 - creditLabel.length() - creditValue.length()) + creditValue;
                        printer.write(creditLine.getBytes());
                    } else if ("Q".equals(payMethod.getType())) {
                        String methodLabel = app.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
                        String methodLine = methodLabel + repeat(" ", 48 - methodLabel.length() - payMethod.getName().length()) + payMethod.getName();
                        printer.write(methodLine.getBytes());
                        String qrisLabel = app.getResources().getString(R.string.text_receipt_qris) + ": ";
                        String qrisValue = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        String qrisLine = qrisLabel + repeat(" ", 48 - qrisLabel.length() - qrisValue.length()) + qrisValue;
                        printer.write(qrisLine.getBytes());
                    }
                } else {
                    // With prices disabled, this total quantity row is the only summary printed.
                    String quantityLabel = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String quantityValue = app.getQuantityFormat().format(sales.getTotalQuantity());
                    printer.printLine(quantityLabel + repeat(" ", 1) + quantityValue);
                }
                // A full row of 48 spaces is written before each points line.
                if (sales.getEarningPoint() != 0) {
                    printer.write(repeat(" ", 48).getBytes());
                    String earnLabel = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
                    String earnValue = String.valueOf(sales.getEarningPoint());
                    printer.printLine(earnLabel + repeat(" ", 1) + earnValue);
                }
                if (sales.getDiscountPoint() != 0) {
                    printer.write(repeat(" ", 48).getBytes());
                    String redeemLabel = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
                    String redeemValue = String.valueOf(sales.getDiscountPoint());
                    printer.printLine(redeemLabel + repeat(" ", 1) + redeemValue);
                }
                // Blank lines frame the optional footer, and finishPrint runs only when every step
                // before it succeeded.
                printer.printLine("");
                if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                    printer.printLine(app.getReceiptFooter());
                }
                printer.printLine("");
                printer.printLine("");
                printer.finishPrint();
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null", so logging
                // does not fail on it.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            printer.disconnect();
            printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates str count times, and a count of zero or below returns an empty string. The
     * padding code relies on this when a label and value reach or pass 48 columns. For example,
     * repeat(" ", 3) gives three spaces.
     */
    public String repeat(String str, int count) {
        StringBuilder sb = new StringBuilder();
        for (int index = 1; index <= count; index++) {
            sb.append(str);
        }
        return sb.toString();
    }

    public User getCashier() {
        return cashier;
    }

    public boolean isPriceEnabled() {
        return priceEnabled;
    }

    public void setCashier(User user) {
        cashier = user;
    }

    /**
     * Must be set before printReceipt, because the flag is read only while the header is printed.
     */
    public void setCopy(boolean isCopy) {
        copy = isCopy;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setPriceEnabled(boolean enabled) {
        priceEnabled = enabled;
    }
}
