/*
 * Prints one sales receipt on a Bluetooth printer, with every row laid out for a width of 32
 * characters. The constructor connects at once and records the result in connected. Callers then
 * set the cashier, copy flag, price visibility and pay method before calling print. print writes
 * the store and document header, then one block for each sale line, then totals and a payment
 * block chosen by the pay method type, then points and the footer. It ends by closing the printer
 * and clearing the printer field, so connect must run again before another print.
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

import app.printer.PrinterInstance;

public class SalesReceiptPrinter28 {

    /**
     * Source of every document value printed: dates, numbers, partner, lines, totals, payment and
     * points.
     */
    private Sales sales;
    private iReapApplication app;
    /**
     * Holds the result of the most recent openConnection call, which gates all output in print.
     */
    private boolean connected;
    /**
     * Set by connect and set to null at the end of print, whether printing succeeded or not.
     */
    public PrinterInstance printer;
    /**
     * When true, print adds a banner between two separator rules, just before the item lines.
     */
    private boolean copy = false;
    /**
     * Defaults to false. While false, item rows show only quantity and unit, and the summary shows
     * only the total quantity, with no amounts or payment rows.
     */
    private boolean showPrice;
    private User cashier;
    private DecimalFormat amountFormat = new DecimalFormat("##.##");
    private BluetoothDevice device;
    /**
     * Its type code picks the payment block in print. It is dereferenced whenever showPrice is
     * true, so setPayMethod must run before print in that case.
     */
    private PayMethod payMethod;

    /**
     * The connection is attempted here. A failed open surfaces only later, when print logs that it
     * cannot connect and writes nothing.
     */
    public SalesReceiptPrinter28(BluetoothDevice mmDevice, Sales sales, iReapApplication app) {
        this.device = mmDevice;
        this.sales = sales;
        this.app = app;
        connect(mmDevice);
    }

    /**
     * Stores the result of openConnection in connected. print() writes nothing unless it is true.
     */
    public void connect(BluetoothDevice mmDevice) {
        // Replaces any printer held before, so calling connect again swaps in the instance
        // returned for this device.
        printer = PrinterInstance.getInstance(mmDevice, null);
        new StringBuilder().append("Mulai Connect").append(new Date().toString());

        // openConnection's boolean result becomes the flag that print checks. No exception
        // handling surrounds this call.
        connected = printer.openConnection();
        new StringBuilder().append("Sudah Connect").append(new Date().toString());
        // Runs right after opening, so it happens even when the open reported failure.
        printer.flush();
    }

    public void print() {
        if (connected) {
            try {
                boolean isVert = true;
                boolean isHori = true;

                printer.flushSelected(isVert, isHori);
                app.getPrintCustomerAddress();
                // The header title line is skipped only when the title equals the empty string.
                if (!"".equals(app.getPrintHeaderTitle())) {
                    printer.printText(app.getPrintHeaderTitle());
                    printer.printText("\n");
                }
                // The same escape call is sent with 1 before the copy banner and with 0 after it.
                // Sending 0 here puts that mode in place before the store name.
                printer.sendEscape('\r', 0);
                printer.printText(app.getStoreName());
                printer.printText("\n");

                // Each address part prints on its own line, and parts that are null or empty are
                // skipped, so no blank lines appear.
                if (app.getPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        printer.printText(app.getStoreStreet());
                        printer.printText("\n");
                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        printer.printText(app.getStoreCity());
                        printer.printText("\n");
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        printer.printText(app.getStoreState());
                        printer.printText("\n");
                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        printer.printText(app.getStoreCountry());
                        printer.printText("\n");
                    }
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        printer.printText(app.getStorePhone());
                        printer.printText("\n");
                    }
                }


                // The separator is 32 characters long, matching maxChars used for every padded row
                // below.
                printer.printText("================================");
                printer.printText("\n");

                // The tax id row follows the store tax flag. The value is appended without a null
                // or empty check.
                if (app.getPrintStoreTax()) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                    printer.printText("\n");
                }

                //cetak txno
                printer.printText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                printer.printText("\n");
                // The transaction row uses the current time with the date-time format. The row
                // above uses the document date with the plain date format.
                if (app.getPrintedDate()) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                    printer.printText("\n");
                }
                printer.printText(app.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum());
                printer.printText("\n");

                // The hold number prints under the order-name label only when it is non-null and
                // non-empty.
                if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
                    printer.printText(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
                    printer.printText("\n");
                }
                if (app.getPrintUserLogin()) {
                    // The cashier comes from setCashier. If it was never set, the row is skipped
                    // even when the user-login flag is on.
                    if (getCashier() != null) {
                        printer.printText(app.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName());
                        printer.printText("\n");
                    }
                }

                // The customer name prints whenever there is a partner. The address lines under it
                // also depend on getPrintCustomerAddress().
                if (sales.getPartner() != null) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                    printer.printText("\n");
                    // Each partner address part prints on its own line and is skipped when null or
                    // empty.
                    if (app.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            printer.printText(sales.getPartner().getAddress());
                            printer.printText("\n");
                        }
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            printer.printText(sales.getPartner().getCity());
                            printer.printText("\n");
                        }
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            printer.printText(sales.getPartner().getState());
                            printer.printText("\n");
                        }
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            printer.printText(sales.getPartner().getCountry());
                            printer.printText("\n");
                        }
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            printer.printText(sales.getPartner().getPostal());
                            printer.printText("\n");
                        }
                    }
                }

                //cetak garis
                printer.printText("================================");
                printer.printText("\n");

                // The banner is framed by the escape mode 1 and a reset to 0, then closed off by
                // another separator.
                if (copy) {
                    printer.sendEscape('\r', 1);
                    printer.printText("* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
                    printer.printText("\n");
                    printer.sendEscape('\r', 0);
                    printer.printText("================================");
                    printer.printText("\n");
                }

                //cetak item (memanjang kebawah semua)
                int maxChars = 32;
                // Each line prints in this order: optional item code, wrapped name, quantity and
                // amount row, discount and tax rows, team rows, then the note.
                for (Sales.Line line : sales.getLines()) {
                    //cetak item memanjang kebawah
                    if (app.getPrintItemCode()) {
                        printer.printText(line.getArticle().getItemCode());
                        printer.printText("\n");
                    }

                    // The name is cut into 32-character chunks, one per output line. A
                    // 70-character name prints as 32, 32 and 6 characters. An empty name prints no
                    // line.
                    String itemName = line.getArticle().getDescription();
                    String lastname = "";
                    while (itemName.length() > 0) {
                        //hampir terlalu panjang
                        if (itemName.length() > maxChars) {
                            lastname = itemName.substring(0, maxChars);
                            itemName = itemName.substring(maxChars);
                        } else {
                            lastname = itemName;
                            itemName = "";
                        }
                        printer.printText(lastname);
                        printer.printText("\n");
                    }


                    // The row has a two-space indent, then quantity and unit, plus " x " and the
                    // unit price when prices are shown. The line total is right-aligned later.
                    String qty;
                    if (isShowPrice()) {
                        qty = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    } else {
                        qty = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    }
                    // Free width is what remains after the quantity text and, next, the price.
                    // With qty "  2 pcs x 1500" (14 chars) and price "3000" (4), the gap is 32 -
                    // 14 - 4 = 14 spaces.
                    int numSpc = maxChars - qty.length();

                    String priceString;
                    if (isShowPrice()) {
                        priceString = app.getAmountFormat().format(line.getGrossAmount());
                    } else {
                        priceString = "";
                    }

                    numSpc = numSpc - priceString.length();
                    // repeat returns an empty string for a zero or negative count, so an overfull
                    // row gets no padding here.
                    String amountFill = repeat(" ", numSpc);

                    // One row is used only if there is at least one space between quantity and
                    // price. With qty 28 chars and price 4, numSpc is 0, so qty prints alone and
                    // the price goes right-aligned on the next line.
                    if ((qty + amountFill + priceString).length() <= maxChars && numSpc > 0) {
                        printer.printText(qty + amountFill + priceString);
                        printer.printText("\n");
                    } else {
                        printer.printText(qty);
                        printer.printText("\n");
                        amountFill = repeat(" ", maxChars - priceString.length());
                        printer.printText(amountFill + priceString);
                        printer.printText("\n");
                    }
                    if (isShowPrice()) {
                        // The line discount prints in parentheses and only when it is not exactly
                        // zero.
                        if (line.getDiscount() != 0) {
                            String tmp = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.printText(tmp);
                            printer.printText("\n");
                        }

                        // Values within 0.0001 of zero count as zero, so tiny floating-point
                        // leftovers do not produce a tax row.
                        if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                            String tmp = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                            printer.printText(tmp);
                            printer.printText("\n");
                        }
                    }

                    // For each team member present, the full name is used, or the email when the
                    // name is blank after trimming. The value fills the team1 or team2 resource
                    // pattern.
                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty()) {
                                printer.printText(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                                printer.printText("\n");
                            } else {
                                printer.printText(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                                printer.printText("\n");
                            }
                        }
                        if (line.getTeam2() != null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty()) {
                                printer.printText(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                                printer.printText("\n");
                            } else {
                                printer.printText(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                                printer.printText("\n");
                            }

                        }
                    }

                    // The note gets a "*) " prefix and is split on newlines. Each piece is wrapped
                    // at 32 characters like the name. Consecutive newlines make empty pieces, and
                    // those print nothing.
                    if (app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                        String itemNote = "*) " + line.getNote();
                        for (String itemNoteLine : itemNote.split("\n")) {
                            String itemNoteWrap = itemNoteLine;
                            while (!itemNoteWrap.isEmpty()) {
                                if (itemNoteWrap.length() > 32) {
                                    lastname = itemNoteWrap.substring(0, 32);
                                    itemNoteWrap = itemNoteWrap.substring(32);
                                } else {
                                    lastname = itemNoteWrap;
                                    itemNoteWrap = "";
                                }
                                printer.printText(lastname);
                                printer.printText("\n");
                            }
                        }
                    }

                }


                // Holds the label of whichever summary row is being built. Rows below right-align
                // their value so label, padding and value total 32 characters.
                String spaceS = "";

                printer.printText("================================");
                printer.printText("\n");

                // With prices shown, optional amount rows print first, then the total and total
                // quantity, then the payment block. Each amount row is skipped when its value is
                // within 0.0001 of zero.
                if (isShowPrice()) {
                    //gross amount
                    if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        // The gross row appears only when gross differs from net, or when tax or
                        // service charge is non-zero.
                        spaceS = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        int numSpc = maxChars - (spaceS.length());
                        String amountFill = app.getAmountFormat().format(sales.getGrossAmount());
                        // Padding is 32 minus the label and the formatted value. For a label of 10
                        // chars and "125000" (6), that gives 16 spaces.
                        amountFill = repeat(" ", (numSpc - amountFill.length()));

                        printer.printText(spaceS + amountFill + app.getAmountFormat().format(sales.getGrossAmount()));
                        printer.printText("\n");
                    }

                    //disc
                    if (!(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
                        // The whole-sale discount is shown in parentheses, and the parentheses
                        // count toward the width used for padding.
                        spaceS = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        int numSpc = maxChars - (spaceS.length());
                        String amountFill = "(" + app.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
                        amountFill = repeat(" ", (numSpc - amountFill.length()));

                        printer.printText(spaceS + amountFill + "(" + app.getAmountFormat().format(sales.getDiscountAllItem()) + ")");
                        printer.printText("\n");
                    }

                    //disctotal
                    if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                        // The discount total row follows the same parenthesised, right-aligned
                        // layout.
                        spaceS = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        int numSpc = maxChars - (spaceS.length());
                        String amountFill = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                        amountFill = repeat(" ", (numSpc - amountFill.length()));

                        printer.printText(spaceS + amountFill + "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")");
                        printer.printText("\n");
                    }

                    //discPoint
                    if (!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
                        // The point discount row is shown only when the amount redeemed through
                        // points is non-zero.
                        spaceS = app.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
                        int numSpc = maxChars - (spaceS.length());
                        String amountFill = "(" + app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
                        amountFill = repeat(" ", (numSpc - amountFill.length()));

                        printer.printText(spaceS + amountFill + "(" + app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")");
                        printer.printText("\n");
                    }

                    //Service Charge & VAT
                    if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        // This label comes from the device store's service-charge text, not from
                        // the string resources like the other rows.
                        spaceS = app.getDeviceStore().getServiceChargeText() + ": ";
                        int numSpc = maxChars - (spaceS.length());
                        String amountFill = app.getAmountFormat().format(sales.getServiceCharge());
                        amountFill = repeat(" ", (numSpc - amountFill.length()));

                        printer.printText(spaceS + amountFill + app.getAmountFormat().format(sales.getServiceCharge()));
                        printer.printText("\n");
                    }
                    // Sales tax and service-charge tax are summed into one tax row. The sum is
                    // tested against zero, so the row shows if either one is non-zero.
                    if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                        spaceS = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        int numSpc = maxChars - (spaceS.length());
                        String amountFill = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                        amountFill = repeat(" ", (numSpc - amountFill.length()));

                        printer.printText(spaceS + amountFill + app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax()));
                        printer.printText("\n");
                    }

                    //total amount
                    spaceS = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    // The total row always prints. Its value carries the currency code, and that
                    // code is counted in the padding.
                    int numSpc = maxChars - (spaceS.length());
                    String amountFill = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                    amountFill = repeat(" ", (numSpc - amountFill.length()));

                    printer.printText(spaceS + amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount()));
                    printer.printText("\n");

                    //total quantity
                    spaceS = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    // Total quantity follows its label after a single space rather than being
                    // right-aligned.
                    amountFill = app.getQuantityFormat().format(sales.getTotalQuantity());

                    printer.printText(spaceS + repeat(" ", 1) + amountFill);
                    printer.printText("\n");

                    // The payment fields read below depend on the type: paid for all types except
                    // CR's due date, plus change, card holder and card number where they apply.
                    Payment payment = sales.getPayment();


                    // Types "T", "C", "E", "CR" and "Q" each have a block. Any other type prints
                    // no payment rows.
                    if ("T".equals(payMethod.getType())) {
                        //payment paid
                        spaceS = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        numSpc = maxChars - (spaceS.length());
                        amountFill = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        amountFill = repeat(" ", (numSpc - amountFill.length()));

                        // The padding can't go below zero, so an overfull label makes this string
                        // longer than 32 characters and takes the two-line branch.
                        if ((spaceS + amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid())).length() <= maxChars) {
                            printer.printText(spaceS + amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
                            printer.printText("\n");
                        } else {
                            printer.printText(spaceS);
                            printer.printText("\n");
                            amountFill = repeat(" ", (maxChars - (app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid())).length()));
                            printer.printText(amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
                            printer.printText("\n");
                        }

                        //payment changes
                        if (!(Math.abs(payment.getChanges()) < 0.0001)) {
                            // The change row prints only when change is non-zero.
                            spaceS = app.getResources().getString(R.string.text_receipt_change) + ": ";
                            numSpc = maxChars - (spaceS.length());
                            amountFill = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges());
                            amountFill = repeat(" ", (numSpc - amountFill.length()));

                            printer.printText(spaceS + amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges()));
                            printer.printText("\n");
                        }
                    } else if ("C".equals(payMethod.getType())) {
                        //payment paid
                        spaceS = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        numSpc = maxChars - (spaceS.length());
                        amountFill = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        amountFill = repeat(" ", (numSpc - amountFill.length()));

                        if ((spaceS + amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid())).length() <= maxChars) {
                            printer.printText(spaceS + amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
                            printer.printText("\n");
                        } else {
                            printer.printText(spaceS);
                            printer.printText("\n");
                            amountFill = repeat(" ", (maxChars - (app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid())).length()));
                            printer.printText(amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
                            printer.printText("\n");
                        }

                        //cardname
                        spaceS = app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                        // The card holder name is right-aligned. Padding shrinks to nothing when
                        // the name is long.
                        numSpc = maxChars - (spaceS.length());
                        amountFill = payment.getCardname();
                        amountFill = repeat(" ", (numSpc - amountFill.length()));

                        printer.printText(spaceS + amountFill + payment.getCardname());
                        printer.printText("\n");

                        //cardno
                        spaceS = app.getResources().getString(R.string.text_receipt_cardno) + ": ";
                        numSpc = maxChars - (spaceS.length());
                        // At most the first four characters of the card number are kept, followed
                        // by a fixed mask. A number "12" prints as "12-xxxx-xxxx-xxxx".
                        int cardnolen = 4;
                        if (payment.getCardno().length() < 4) {
                            cardnolen = payment.getCardno().length();
                        }
                        amountFill = payment.getCardno().substring(0, cardnolen) + "-xxxx-xxxx-xxxx";
                        amountFill = repeat(" ", (numSpc - amountFill.length()));

                        printer.printText(spaceS + amountFill + payment.getCardno().substring(0, cardnolen) + "-xxxx-xxxx-xxxx");
                        printer.printText("\n");
                    } else if ("E".equals(payMethod.getType())) {
                        //payment paid
                        spaceS = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        numSpc = maxChars - (spaceS.length());
                        amountFill = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        amountFill = repeat(" ", (numSpc - amountFill.length()));

                        if ((spaceS + amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid())).length() <= maxChars) {
                            printer.printText(spaceS + amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
                            printer.printText("\n");
                        } else {
                            printer.printText(spaceS);
                            printer.printText("\n");
                            amountFill = repeat(" ", (maxChars - (app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid())).length()));
                            printer.printText(amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
                            printer.printText("\n");
                        }

                    } else if ("CR".equals(payMethod.getType())) {
                        //duedate
                        spaceS = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
                        // The due date is formatted with the app's date format and right-aligned
                        // before the paid row.
                        String amnt = spaceS + repeat(" ", (maxChars - spaceS.length()) - app.getDateFormat().format(payment.getDueDate()).length()) + app.getDateFormat().format(payment.getDueDate());
                        printer.printText(amnt);
                        printer.printText("\n");

                        //payment paid
                        spaceS = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        numSpc = maxChars - (spaceS.length());
                        amountFill = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        // Here the full row is built first and its length is checked directly. The
                        // other types rebuild the string for the test.
                        amnt = spaceS + repeat(" ", (numSpc - amountFill.length())) + amountFill;

                        if (amnt.length() <= maxChars) {
                            printer.printText(amnt);
                            printer.printText("\n");
                        } else {
                            printer.printText(spaceS);
                            printer.printText("\n");
                            amountFill = repeat(" ", (maxChars - amountFill.length()));
                            printer.printText(amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
                            printer.printText("\n");
                        }

                    } else if ("Q".equals(payMethod.getType())) {
                        //payment paid
                        spaceS = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        // The paid row is laid out the same way as for the other types, with no
                        // change row.
                        numSpc = maxChars - (spaceS.length());
                        amountFill = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        amountFill = repeat(" ", (numSpc - amountFill.length()));

                        if ((spaceS + amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid())).length() <= maxChars) {
                            printer.printText(spaceS + amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
                            printer.printText("\n");
                        } else {
                            printer.printText(spaceS);
                            printer.printText("\n");
                            amountFill = repeat(" ", (maxChars - (app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid())).length()));
                            printer.printText(amountFill + app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
                            printer.printText("\n");
                        }

                    }


                } else {
                    // Without prices, only the total quantity follows the item list.
                    spaceS = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String newText = app.getQuantityFormat().format(sales.getTotalQuantity());
                    String spss = repeat(" ", 1);
                    printer.printText(spaceS + spss + newText);
                    printer.printText("\n");
                }

                // Earned points print after a blank line and only when non-zero. The value is
                // written with String.valueOf, so it is not formatted.
                if (sales.getEarningPoint() != 0) {
                    printer.printText("\n");
                    spaceS = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
                    String newText = String.valueOf(sales.getEarningPoint());
                    printer.printText(spaceS + repeat(" ", 1) + newText);
                    printer.printText("\n");
                }
                // Redeemed points print the same way, after a blank line and only when non-zero.
                if (sales.getDiscountPoint() != 0) {
                    printer.printText("\n");
                    spaceS = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
                    String newText = String.valueOf(sales.getDiscountPoint());
                    printer.printText(spaceS + repeat(" ", 1) + newText);
                    printer.printText("\n");
                }

                // Two blank lines come before the footer. The footer is written without its own
                // newline, and the six feeds after it advance the paper.
                printer.printText("\n");
                printer.printText("\n");
                if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                    printer.printText(app.getReceiptFooter());
                }
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");

            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // failing the log call.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // Runs after normal completion and after a caught exception alike. Clearing the field
            // means a later print needs a new connect.
            printer.close();
            printer = null;
        } else {
            // Nothing is written and the printer is not closed when the connection flag is false.
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates s count times, so repeat(" ", 3) gives three spaces. A zero or negative count
     * gives an empty string, which the layout code relies on when values overflow.
     */
    public String repeat(String s, int count) {
        StringBuffer buf = new StringBuffer();
        for (int i = 1; i <= count; ++i) {
            buf.append(s);
        }
        return buf.toString();
    }


    public User getCashier() {
        return cashier;
    }

    public boolean isShowPrice() {
        return showPrice;
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    /**
     * Must be set before print, because the flag is read only while the header is written.
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    /**
     * Affects item rows, the summary and the payment block, so it must be set before print.
     */
    public void setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
    }
}
