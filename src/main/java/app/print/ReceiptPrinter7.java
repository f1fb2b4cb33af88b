/*
 * Turns one sale into a 32-column text receipt and sends it, line by line, to a device receipt
 * printer. The caller builds an instance with the sale and the application object, sets the
 * cashier, copy flag, price visibility and payment method through the setters, and then calls
 * printReceipt. printReceipt connects, prints a store header from application settings, then sale
 * and customer details, item lines, totals, the payment block, points and the footer, and finally
 * closes the printer. Every printText call is followed by feedLines, and right alignment comes
 * from padding strings with repeat so text plus spaces fills 32 columns. An exception stops the
 * rest of the receipt, but the printer is still closed.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;
import device.ReceiptPrinter;

import java.util.Date;

/**
 * Holds per-receipt options in instance fields, while the printer handle is a static field shared
 * by every instance.
 */
public class ReceiptPrinter7 {
    /**
     * The sale whose header, lines, totals, payment and points are printed; it is set once in the
     * constructor.
     */
    private Sales sales;
    /**
     * Read only when prices are shown; its type code chooses which payment block is printed.
     */
    private PayMethod payMethod;
    private iReapApplication application;
    /**
     * Optional; its full name is printed only when the user-login setting is on and this is
     * non-null.
     */
    private User cashier;
    /**
     * Defaults to false, so unless setShowPrice(true) is called, the receipt prints quantities
     * only, with no prices, discounts, taxes, totals or payment.
     */
    private boolean showPrice;
    /**
     * When true, a copy banner is printed between the customer block and the item lines.
     */
    private boolean copy = false;

	/**
	 * Static, so constructing any instance replaces the handle for all of them; printReceipt sets
	 * it to null after closing, so build a new instance before each print.
	 */
	static ReceiptPrinter printer;
	
	/**
	 * Only stores the sale and application and opens a new printer handle; the other options must
	 * be set through the setters before printReceipt.
	 */
	public ReceiptPrinter7(Sales sales, iReapApplication application) {
		this.sales = sales;
        this.application = application;
        printer = new ReceiptPrinter();
	}

    /**
     * Prints the whole receipt in a fixed order of sections, reading settings from the application
     * object and data from the sale, so moving a block changes where it appears on paper.
     */
    public void printReceipt(){
        // connect() returns 0 when the printer is ready
        if(printer.connect()==0) {
            try {
                // An empty text line followed by a feed gives a blank top margin before the
                // header.
                printer.printText("", 0, 0, 0);
                printer.feedLines(1);


                // The header title is skipped only when it equals the empty string.
                if(!"".equals(application.getPrintHeaderTitle())) {
                    printer.printText(application.getPrintHeaderTitle(), 0, 0, 0);
                    printer.feedLines(1);
                }
                printer.printText(application.getStoreName(), 0, 0, 0);
                printer.feedLines(1);
                // The store address block depends on one setting, and within it each part is
                // skipped on its own when it is null or empty, so no blank lines appear for
                // missing fields.
                if(application.getPrintStoreAddress()) {
                    if(application.getStoreStreet() != null  && !"".equals(application.getStoreStreet())) {
                        printer.printText(application.getStoreStreet(), 0, 0, 0);
                        printer.feedLines(1);
                    }
                    if(application.getStoreCity() != null  && !"".equals(application.getStoreCity())) {
                        printer.printText(application.getStoreCity(), 0, 0, 0);
                        printer.feedLines(1);
                    }
                    if(application.getStoreState() != null  && !"".equals(application.getStoreState())) {
                        printer.printText(application.getStoreState(), 0, 0, 0);
                        printer.feedLines(1);
                    }
                    if(application.getStoreCountry() != null  && !"".equals(application.getStoreCountry())) {
                        printer.printText(application.getStoreCountry(), 0, 0, 0);
                        printer.feedLines(1);
                    }
                    if(application.getStorePhone() != null  && !"".equals(application.getStorePhone())) {
                        printer.printText(application.getStorePhone(), 0, 0, 0);
                        printer.feedLines(1);
                    }
                }
                // The separator is 32 characters wide, matching the column width that all padding
                // arithmetic below assumes.
                printer.printText("================================", 0, 0, 0);
                printer.feedLines(1);

                if(application.getPrintStoreTax()){
                    printer.printText(application.getResources().getString(R.string.text_receipt_tax_id) + ": " + application.getStoreTax(), 0, 0, 0);
                    printer.feedLines(1);
                }

                // This is the sale's document date, while the optional line below prints the
                // current time at printing, so a reprint shows the reprint time there.
                printer.printText(application.getResources().getString(R.string.text_receipt_date) + ": " + application.getDateFormat().format(sales.getDocDate()), 0, 0, 0);
                printer.feedLines(1);

                if(application.getPrintedDate()){
                    printer.printText(application.getResources().getString(R.string.text_receipt_transaction) + ": " + application.getDateTimeFormat().format(new Date()), 0, 0, 0);
                    printer.feedLines(1);
                }

                printer.printText(application.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum(), 0, 0, 0);
                printer.feedLines(1);

                // A hold number, when present and non-empty, is printed under the order-name
                // label.
                if(sales.getHoldNo()!=null && !sales.getHoldNo().isEmpty()){
                    printer.printText(application.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo(), 0, 0, 0);
                    printer.feedLines(1);
                }
                if(application.getPrintUserLogin()) {
                    if(getCashier() != null){
                        printer.printText(application.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName(), 0, 0, 0);
                        printer.feedLines(1);
                    }
                }

                // The customer block is printed only when the sale has a partner; with no partner,
                // neither the name nor the address lines appear.
                if (sales.getPartner() != null) {
                    printer.printText(application.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName(), 0, 0, 0);
                    printer.feedLines(1);
                    // Customer address lines depend on the customer-address setting, not on the
                    // store-address setting used for the store block.
                    if(application.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            printer.printText(sales.getPartner().getAddress(), 0, 0, 0);
                            printer.feedLines(1);
                        }
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            printer.printText(sales.getPartner().getCity(), 0, 0, 0);
                            printer.feedLines(1);
                        }
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            printer.printText(sales.getPartner().getState(), 0, 0, 0);
                            printer.feedLines(1);
                        }
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            printer.printText(sales.getPartner().getCountry(), 0, 0, 0);
                            printer.feedLines(1);
                        }
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            printer.printText(sales.getPartner().getPostal(), 0, 0, 0);
                            printer.feedLines(1);
                        }
                    }
                }

                printer.printText("================================", 0, 0, 0);
                printer.feedLines(1);

                // The copy banner gets its own separator so it stands apart from the item list.
                if (copy) {
                    printer.printText("* * * " + application.getResources().getString(R.string.text_receipt_copy) + " * * *", 0, 0, 0);
                    printer.feedLines(1);
                    printer.printText("================================", 0, 0, 0);
                    printer.feedLines(1);
                }
                String line;
                // Each sale line prints, in order: optional item code, wrapped description,
                // quantity and amount, then discount, tax, sales team and note lines as settings
                // allow.
                for (Sales.Line saleLine : sales.getLines()) {
                    if(application.getPrintItemCode()){
                        printer.printText(saleLine.getArticle().getItemCode(),0,0,0);
                        printer.feedLines(1);
                    }
                    // The description is cut into 32-character chunks; a 70-character description
                    // prints as lines of 32, 32 and 6 characters, and an empty description prints
                    // nothing.
                    line = saleLine.getArticle().getDescription();
                    String nextline;
                    while(line.length() > 0){
                        if(line.length() > 32 ) {
                            nextline = line.substring(32);
                            line = line.substring(0, 32);
                        } else {
                            nextline = "";
                        }
                        printer.printText(line, 0, 0, 0);
                        printer.feedLines(1);
                        line = nextline;
                    }

                    String qtyText;
                    // With prices shown the quantity text adds " x " and the unit price; otherwise
                    // it is just two leading spaces, quantity and unit of measure.
                    if (isShowPrice()) {
                        qtyText = "  " + application.getQuantityFormat().format(saleLine.getQuantity()) + " " + saleLine.getArticle().getUom() + " x " + application.getAmountFormat().format(saleLine.getPrice());
                    } else {
                        qtyText = "  " + application.getQuantityFormat().format(saleLine.getQuantity()) + " " + saleLine.getArticle().getUom();
                    }
                    // leng ends up as the number of spaces between quantity and amount: 32 minus
                    // both lengths. For example, a 15-character quantity text and a 6-character
                    // amount give leng 11, and the joined line is exactly 32 characters.
                    int leng = 32 - qtyText.length();
                    String amountText = "";
                    // With prices hidden, amountText stays empty, so the quantity line is padded to the
                    // full 32 columns with trailing spaces.
                    if (isShowPrice()) {
                        amountText = application.getAmountFormat().format(saleLine.getGrossAmount());
                    }
                    leng = leng - amountText.length();
                    String space = repeat(" ", leng);
                    String combine = "";
                    // The one-line form needs at least one space of padding; otherwise the
                    // quantity goes on its own line and the amount is right-aligned on the next.
                    if ((qtyText + space + amountText).length() <= 32 && leng > 0) {
                        combine = qtyText + space + amountText;
                        printer.printText(combine, 0, 0, 0);
                        printer.feedLines(1);
                    } else {
                        printer.printText(qtyText, 0, 0, 0);
                        printer.feedLines(1);
                        // When the amount is empty (prices hidden), this second line is 32 spaces;
                        // when the amount alone exceeds 32 characters, repeat gets a negative
                        // count and adds no padding.
                        space = repeat(" ", 32 - amountText.length());
                        printer.printText(space + amountText, 0, 0, 0);
                        printer.feedLines(1);
                    }
                    if (isShowPrice()) {
                        // The line discount is printed in parentheses to read as a deduction, and
                        // it is not right-aligned.
                        if (saleLine.getDiscount() != 0) {
                            combine = application.getResources().getString(R.string.text_receipt_discount) + " (" + application.getAmountFormat().format(saleLine.getDiscount()) + ")";
                            printer.printText(combine, 0, 0, 0);
                            printer.feedLines(1);
                        }
                        //print tax
                        if (application.getPrintTaxPerItem()) {
                            // Tax within 0.0001 of zero counts as zero, so rounding residue does
                            // not produce a tax line.
                            if(Math.abs(saleLine.getTax()) < 0.0001) {
                                // don't print anything
                            } else {
                                combine = application.getResources().getString(R.string.text_receipt_tax) + ": " + application.getAmountFormat().format(saleLine.getTax());
                                printer.printText(combine, 0, 0, 0);
                                printer.feedLines(1);
                            }
                        }
                    }

                    // For each assigned team member the full name is printed, falling back to the
                    // email when the name is blank after trimming.
                    if (application.getPrintSalesTeam()){
                        if(saleLine.getTeam1() != null) {
                            if (!saleLine.getTeam1().getFullName().trim().isEmpty()) {
                                combine = application.getResources().getString(R.string.text_print_team1, saleLine.getTeam1().getFullName());
                                printer.printText(combine, 0, 0, 0);
                                printer.feedLines(1);
                            }else {
                                combine = application.getResources().getString(R.string.text_print_team1, saleLine.getTeam1().getEmail());
                                printer.printText(combine, 0, 0, 0);
                                printer.feedLines(1);
                            }
                        }
                        if(saleLine.getTeam2() != null) {
                            if (!saleLine.getTeam2().getFullName().trim().isEmpty()) {
                                combine = application.getResources().getString(R.string.text_print_team2, saleLine.getTeam2().getFullName());
                                printer.printText(combine, 0, 0, 0);
                                printer.feedLines(1);
                            } else {
                                combine = application.getResources().getString(R.string.text_print_team2, saleLine.getTeam2().getEmail());
                                printer.printText(combine, 0, 0, 0);
                                printer.feedLines(1);
                            }
                        }
                    }
                    // The note gets a "*) " prefix, is split on newlines, and each piece is
                    // wrapped at 32 characters. For example, "extra hot\nno sugar" prints as "*)
                    // extra hot" and "no sugar"; empty pieces from consecutive newlines print
                    // nothing.
                    if(application.getPrintNote() && saleLine.getNote() != null && !saleLine.getNote().isEmpty() ) {
                        String notes = "*) " + saleLine.getNote();
                        String[] lines = notes.split("\n");
                        for (String note : lines) {
                            String nextTxt;
                            while(!note.isEmpty()){
                                if(note.length() > 32 ){
                                    nextTxt = note.substring(32);
                                    note = note.substring(0,32);
                                } else {
                                    nextTxt = "";
                                }
                                printer.printText(note, 0, 0, 0);
                                printer.feedLines(1);
                                note = nextTxt;
                            }
                        }
                    }
                }
                printer.printText("================================", 0, 0, 0);
                printer.feedLines(1);

                // All money totals and the payment block are printed only when prices are shown;
                // the else branch prints just the total quantity.
                if (isShowPrice()) {
                    int leng;
                    // The gross amount is printed only when something sits between gross and
                    // total: a gross/net difference, a tax, or a service charge, each tested with
                    // a 0.0001 tolerance.
                    if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        // print gross amount
                        line = application.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        // The right-align pattern used below: spaces = 32 minus label length minus
                        // amount length. For example, a 7-character label and a 7-character amount
                        // get 18 spaces; if they exceed 32 together, repeat gets a negative count
                        // and the line is printed unpadded.
                        leng = 32 - line.length();
                        String amountCurr = application.getAmountFormat().format(sales.getGrossAmount());
                        String spaces = repeat(" ", leng - amountCurr.length());
                        printer.printText(line + spaces + amountCurr, 0, 0, 0);
                        printer.feedLines(1);
                    }

                    if(!(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
                        // discount all item

                        line = application.getResources().getString(R.string.text_receipt_discount) + ": ";
                        leng = 32 - line.length();
                        // Discount amounts are wrapped in parentheses before the padding is
                        // computed, so the parentheses count toward the 32 columns.
                        String amountCurr = "(" + application.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
                        String spaces = repeat(" ", leng - amountCurr.length());
                        printer.printText(line + spaces + amountCurr, 0, 0, 0);
                        printer.feedLines(1);
                    }

                    if(!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                        // discount total
                        line = application.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        leng = 32 - line.length();
                        String amountCurr = "(" + application.getAmountFormat().format(sales.getDiscTotal()) + ")";
                        String spaces = repeat(" ", leng - amountCurr.length());
                        printer.printText(line + spaces + amountCurr, 0, 0, 0);
                        printer.feedLines(1);
                    }

                    if(!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
                        // discount poin
                        line = application.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
                        leng = 32 - line.length();
                        String amountCurr = "(" + application.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
                        String spaces = repeat(" ", leng - amountCurr.length());
                        printer.printText(line + spaces + amountCurr, 0, 0, 0);
                        printer.feedLines(1);
                    }

                    if(!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        // print service charge
                        line = application.getDeviceStore().getServiceChargeText() + ": ";
                        leng = 32 - line.length();
                        String amountCurr = application.getAmountFormat().format(sales.getServiceCharge());
                        String spaces = repeat(" ", leng - amountCurr.length());
                        printer.printText(line + spaces + amountCurr, 0, 0, 0);
                        printer.feedLines(1);
                    }

                    // Sale tax and service-charge tax are summed into one tax line, and the line
                    // is skipped only when the sum is near zero.
                    if(!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                        // print tax including service charge tax
                        line = application.getResources().getString(R.string.text_receipt_tax) + ": ";
                        leng = 32 - line.length();
                        String amountCurr = application.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                        String spaces = repeat(" ", leng - amountCurr.length());
                        printer.printText(line + spaces + amountCurr, 0, 0, 0);
                        printer.feedLines(1);
                    }

                    // print total amount
                    line = application.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    leng = 32 - line.length();
                    // The total includes the currency code and a space, which count toward the
                    // padding width.
                    String amountCurr = application.getCurrencyCode() + " " + application.getAmountFormat().format(sales.getTotalAmount());
                    String spaces = repeat(" ", leng - amountCurr.length());
                    printer.printText(line + spaces + amountCurr, 0, 0, 0);
                    printer.feedLines(1);

                    // print total quantity
                    line = application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    leng = 32 - line.length();
                    amountCurr = application.getQuantityFormat().format(sales.getTotalQuantity());
                    // Total quantity is not right-aligned; it always follows its label after a
                    // single space.
                    spaces = repeat(" ", 1);
                    printer.printText(line + spaces + amountCurr, 0, 0, 0);
                    printer.feedLines(1);

                    //print payment
                    Payment payment = sales.getPayment();
                    // The payment block depends on the pay method's type code; a type other than
                    // the five handled here prints no payment lines.
                    if ("T".equals(payMethod.getType())) {
                        line = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        leng = 32 - line.length();
                        amountCurr = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        spaces = repeat(" ", leng - amountCurr.length());
                        // When label, padding and amount would exceed 32 characters, the label
                        // goes on one line and the amount is right-aligned on the next.
                        if ((line + spaces + amountCurr).length() <= 32) {
                            printer.printText(line + spaces + amountCurr, 0, 0, 0);
                            printer.feedLines(1);
                        } else {
                            printer.printText(line, 0, 0, 0);
                            printer.feedLines(1);
                            spaces = repeat(" ", 32 - amountCurr.length());
                            printer.printText(spaces + amountCurr, 0, 0, 0);
                            printer.feedLines(1);
                        }
                        // A change line appears only when the change is non-zero, and only under
                        // this type code.
                        if (!(Math.abs(payment.getChanges()) < 0.0001)) {
                            // cash payment only
                            line = application.getResources().getString(R.string.text_receipt_change) + ": ";
                            leng = 32 - line.length();
                            amountCurr = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getChanges());
                            spaces = repeat(" ", leng - amountCurr.length());
                            printer.printText(line + spaces + amountCurr, 0, 0, 0);
                            printer.feedLines(1);
                        }
                    } else if ("C".equals(payMethod.getType())) {
                        line = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        leng = 32 - line.length();
                        amountCurr = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        spaces = repeat(" ", leng - amountCurr.length());
                        if ((line + spaces + amountCurr).length() <= 32) {
                            printer.printText(line + spaces + amountCurr, 0, 0, 0);
                            printer.feedLines(1);
                        } else {
                            printer.printText(line, 0, 0, 0);
                            printer.feedLines(1);
                            spaces = repeat(" ", 32 - amountCurr.length());
                            printer.printText(spaces + amountCurr, 0, 0, 0);
                            printer.feedLines(1);
                        }

                        // The card holder name from the payment is right-aligned after its label.
                        line = application.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                        leng = 32 - line.length();
                        amountCurr = payment.getCardname();
                        spaces = repeat(" ", leng - amountCurr.length());
                        printer.printText(line + spaces + amountCurr, 0, 0, 0);
                        printer.feedLines(1);

                        line = application.getResources().getString(R.string.text_receipt_cardno) + ": ";
                        leng = 32 - line.length();
                        // Only the first four characters of the card number are printed, followed
                        // by a fixed mask. For example, "1234567890123456" prints as
                        // "1234-xxxx-xxxx-xxxx", and "12" as "12-xxxx-xxxx-xxxx".
                        int ext = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4;
                        amountCurr = payment.getCardno().substring(0, ext) + "-xxxx-xxxx-xxxx";
                        spaces = repeat(" ", leng - amountCurr.length());
                        printer.printText(line + spaces + amountCurr, 0, 0, 0);
                        printer.feedLines(1);
                    } else if ("E".equals(payMethod.getType())) {
                        line = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        leng = 32 - line.length();
                        amountCurr = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        spaces = repeat(" ", leng - amountCurr.length());
                        if ((line + spaces + amountCurr).length() <= 32) {
                            printer.printText(line + spaces + amountCurr, 0, 0, 0);
                            printer.feedLines(1);
                        } else {
                            printer.printText(line, 0, 0, 0);
                            printer.feedLines(1);
                            spaces = repeat(" ", 32 - amountCurr.length());
                            printer.printText(spaces + amountCurr, 0, 0, 0);
                            printer.feedLines(1);
                        }
                    } else if ("CR".equals(payMethod.getType())) {
                        // Under this type code the due date is printed before the paid amount.
                        line = application.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
                        leng = 32 - line.length();
                        amountCurr = application.getDateFormat().format(payment.getDueDate());
                        spaces = repeat(" ", leng - amountCurr.length());
                        printer.printText(line + spaces + amountCurr, 0, 0, 0);
                        printer.feedLines(1);

                        line = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        leng = 32 - line.length();
                        amountCurr = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        spaces = repeat(" ", leng - amountCurr.length());
                        // The paid line is built once and measured to choose between the one-line
                        // and two-line forms.
                        String totalStr = line + spaces + amountCurr;
                        if (totalStr.length() <= 32) {
                            printer.printText(totalStr, 0, 0, 0);
                            printer.feedLines(1);
                        } else {
                            printer.printText(line, 0, 0, 0);
                            printer.feedLines(1);
                            spaces = repeat(" ", 32 - amountCurr.length());
                            printer.printText(spaces + amountCurr, 0, 0, 0);
                            printer.feedLines(1);
                        }
                    } else if ("Q".equals(payMethod.getType())) {
                        line = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        leng = 32 - line.length();
                        amountCurr = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        spaces = repeat(" ", leng - amountCurr.length());
                        if ((line + spaces + amountCurr).length() <= 32) {
                            printer.printText(line + spaces + amountCurr, 0, 0, 0);
                            printer.feedLines(1);
                        } else {
                            printer.printText(line, 0, 0, 0);
                            printer.feedLines(1);
                            spaces = repeat(" ", 32 - amountCurr.length());
                            printer.printText(spaces + amountCurr, 0, 0, 0);
                            printer.feedLines(1);
                        }
                    }
                }
                else {
                    // print total quantity
                    line = application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String amountCurr = application.getQuantityFormat().format(sales.getTotalQuantity());
                    String spaces = repeat(" ", 1);
                    printer.printText(line + spaces + amountCurr, 0, 0, 0);
                    printer.feedLines(1);
                }

                // Points are printed whether or not prices are shown, each preceded by a blank
                // line.
                if (sales.getEarningPoint() != 0) {
                    // print earning point
                    printer.printText("", 0, 0, 0);
                    printer.feedLines(1);
                    line = application.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
                    String amountCurr = String.valueOf(sales.getEarningPoint());
                    String spaces = repeat(" ", 1);
                    printer.printText(line + spaces + amountCurr, 0, 0, 0);
                    printer.feedLines(1);
                }

                if (sales.getDiscountPoint() != 0) {
                    // print redeem point
                    printer.printText("", 0, 0, 0);
                    printer.feedLines(1);
                    line = application.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
                    String amountCurr = String.valueOf(sales.getDiscountPoint());
                    String spaces = repeat(" ", 1);
                    printer.printText(line + spaces + amountCurr, 0, 0, 0);
                    printer.feedLines(1);
                }

                // A blank line separates the body from the footer, and the footer is skipped when
                // null or empty.
                printer.printText("", 0, 0, 0);
                printer.feedLines(1);
                if (application.getReceiptFooter() != null && !application.getReceiptFooter().isEmpty()) {
                    printer.printText(application.getReceiptFooter(), 0, 0, 0);
                    printer.feedLines(1);
                }

                // A final space line and a two-line feed end the receipt.
                printer.printText(" ", 0, 0, 0);
                printer.feedLines(2);
            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // Closing follows the try block, so it runs whether printing finished or was stopped
            // by an Exception.
            printer.close();
            // Clearing the static handle means this instance, and any other instance sharing the
            // field, has no printer until a new instance is constructed.
            printer = null;
        } else {
            // If connect returns non-zero, nothing is printed and only this log entry records the
            // failure.
            Log.e(getClass().getName(),"cannot connect to printer");
        }
    }

    /**
     * Returns n copies of text joined together; n of zero or less gives an empty string, which is
     * why negative padding counts above just produce no spaces.
     */
    public String repeat(String text, int n)
    {
        StringBuffer s = new StringBuffer();
        for(int i=1; i<=n; i++)
            s.append(text);
        return s.toString();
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

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
    }
}
