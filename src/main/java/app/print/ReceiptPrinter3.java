/*
 * Turns the application's pending sale into plain-text receipt lines no wider than 48 columns and
 * hands them to a printer as byte buffers. The constructor takes the pending sale and its pay
 * method from the application. The cashier, copy marker, logo path and detail mode are read only
 * when the job supplier runs, so they must be set before printReceipt gives the job to the
 * printer. printReceipt passes the printer two callbacks: one relays completion or failure to the
 * listener. The other builds the receipt text for each copy, section by section: store header,
 * document details, item lines, totals and payment, points, then footer. It wraps that text in
 * initialize, optional logo, cut and beep buffers, and application settings decide which optional
 * sections appear.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import app.ui.AppUtils;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReceiptPrinter3 {
    /**
     * Reference taken once in the constructor, so a sale the application later sets as pending is
     * not picked up by this printer.
     */
    private final Sales sales;
    private final iReapApplication app;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    /**
     * When true, a centred copy marker and an extra separator are printed below the header; it
     * starts false, so receipts are originals unless set.
     */
    private boolean copy = false;
    /**
     * Read inside the data supplier and compared with equals, so it must be set before printing
     * whenever logo printing is enabled in settings.
     */
    private String logoPath;
    /**
     * Receives completion or failure relayed unchanged from the printer callbacks in printReceipt.
     */
    private PrintCallback listener;
    /**
     * Chooses between the detailed layout and the short layout. The detailed layout has unit
     * prices, line amounts, line discount and tax, the totals block and payment. The short layout
     * has quantities and a total quantity only.
     */
    private boolean detailed;
    /**
     * Optional; when null the cashier line is left out even if user-login printing is switched on.
     */
    private User cashier;
    /**
     * Taken from the application together with the sale; its type code picks which payment block
     * the detailed layout prints.
     */
    private PayMethod payMethod;

    /**
     * Sale and pay method are captured here, not at print time, so a printer instance belongs to
     * the sale that was pending when it was created.
     */
    public ReceiptPrinter3(iReapApplication app, PrintCallback listener) {
        this.sales = app.getPendingSales();
        this.payMethod = app.getPayMethod();
        this.app = app;
        this.listener = listener;
    }

    /**
     * Concatenates str count times. A count of zero or less returns an empty string, which is what
     * every padding step below gets when text already fills the 48 columns. Example: repeat(" ",
     * 3) gives three spaces.
     */
    public String repeat(String str, int count) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            stringBuilder.append(str);
        }
        return stringBuilder.toString();
    }



    public User getCashier() {
        return cashier;
    }

    public boolean isDetailed() {
        return detailed;
    }

    /**
     * Starts a single print job for all copies; copies of zero or less gives an empty buffer list.
     * No text is built here, only when the printer asks the supplier for data.
     */
    public void printReceipt(bluetooth2.EposPrinter printer, int copies) {
        printer.print(
                new bluetooth2.PrintCallbacks() {
                    // Both callbacks only relay to the listener set in the constructor, so the
                    // listener must not be null when the job ends.
                    @Override
                    public void onComplete() {
                        listener.onComplete();
                    }

                    @Override
                    public void onFailure() {
                        listener.onFailure();
                    }
                }, new bluetooth2.JobDataSupplier() {
                    @Override
            public List<byte[]> getData() {
                List<byte[]> buffers = new ArrayList<>();

                // Each copy gets its own full text plus its own initialize, cut and beep, so the
                // printer cuts between copies and the printed transaction time is taken again per
                // copy.
                for(int i = 0; i < copies; i++) {
                // Holds one copy's complete text; it is turned into bytes only after every section
                // has been appended.
                StringBuffer sb = new StringBuffer();

                // An EposException from any step stops text building early, but the partial text
                // is still sent below with its cut and beep.
                try {
                    sb.append("\n");
                    // The title line is skipped only when it equals the empty string.
                    if(!"".equals(app.getPrintHeaderTitle()) ) {
                        sb.append(app.getPrintHeaderTitle());
                        sb.append("\n");
                    }


                    // The store name is printed on every receipt, whatever the settings.
                    sb.append(app.getStoreName());
                    sb.append("\n");

                    // Each address part goes on its own line and is skipped when null or empty, so
                    // missing parts leave no blank lines.
                    if(app.getPrintStoreAddress()) {
                        if(app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                            sb.append(app.getStoreStreet());
                            sb.append("\n");
                        }

                        if(app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                            sb.append(app.getStoreCity());
                            sb.append("\n");
                        }

                        if(app.getStoreState() != null && !"".equals(app.getStoreState())) {
                            sb.append(app.getStoreState());
                            sb.append("\n");
                        }

                        if(app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                            sb.append(app.getStoreCountry());
                            sb.append("\n");
                        }

                        if(app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                            sb.append(app.getStorePhone());
                            sb.append("\n");
                        }
                    }
                    // Separators are exactly 48 characters, the column width that every alignment
                    // calculation in this supplier assumes.
                    sb.append("================================================");
                    sb.append("\n");

                    // Tax id is printed even when it is empty, as long as the setting is on.
                    if(app.getPrintStoreTax()) {
                        sb.append(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                        sb.append("\n");
                    }

                    // The document date comes from the sale; the optional transaction line below
                    // uses the current clock instead.
                    sb.append(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                    sb.append("\n");
                    if(app.getPrintedDate()) {
                        sb.append(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                        sb.append("\n");
                    }


                    sb.append(app.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum());
                    sb.append("\n");
                    // A hold number, when present, is printed under the order-name label.
                    if( sales.getHoldNo()!= null && !sales.getHoldNo().isEmpty() ) {
                        sb.append(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
                        sb.append("\n");
                    }

                    // Needs both the setting and a cashier set through setCashier.
                    if(app.getPrintUserLogin()) {
                        if (getCashier() != null) {
                            sb.append(app.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName());
                            sb.append("\n");
                        }
                    }


                    // The customer name prints whenever the sale has a partner; the address lines
                    // additionally need the customer-address setting, and each part is skipped
                    // when null or empty.
                    if(sales.getPartner() != null) {
                        sb.append(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                        sb.append("\n");

                        if(app.getPrintCustomerAddress()) {
                            if(sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                                sb.append(sales.getPartner().getAddress());
                                sb.append("\n");
                            }

                            if(sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                                sb.append(sales.getPartner().getCity());
                                sb.append("\n");
                            }

                            if(sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                                sb.append(sales.getPartner().getState());
                                sb.append("\n");
                            }

                            if(sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                                sb.append(sales.getPartner().getCountry());
                                sb.append("\n");
                            }

                            if(sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                                sb.append(sales.getPartner().getPostal());
                                sb.append("\n");
                            }
                        }
                    }


                    sb.append("================================================");
                    sb.append("\n");

                    if (copy) {
                        final String copyTextLine = "* * * "+ app.getResources().getString(R.string.text_receipt_copy) +" * * *";
                        // Centres the marker. A 4-character copy word gives a 16-character line,
                        // so (48 - 16) / 2 = 16 leading spaces; an odd remainder is dropped by
                        // integer division.
                        final int textSpace = (48 - (copyTextLine.length())) / 2;
                        String textPadLeft = repeat(" ", textSpace);
                        sb.append(textPadLeft + copyTextLine);
                        sb.append("\n");
                        sb.append("================================================");
                        sb.append("\n");
                    }


                    // For each sale line the order is: optional item code, wrapped description,
                    // quantity line, detailed-only discount and tax, sales team, then note.
                    for (Sales.Line salesLine : sales.getLines()) {

                        // The item code gets a line of its own, unwrapped.
                        if(app.getPrintItemCode()) {
                            sb.append(salesLine.getArticle().getItemCode());
                            sb.append("\n");
                        }

                        String strDescription = salesLine.getArticle().getDescription();

                        // wrap the description at 48 characters per line
                        while (strDescription.length() > 0) {
                            // Example: a 100-character description prints as lines of 48, 48 and 4
                            // characters; an empty description prints no line at all.
                            String strRest;
                            if (strDescription.length() > 48) {
                                String strTemps = strDescription.substring(0, 48);
                                strRest = strDescription.substring(48);
                                strDescription = strTemps;
                            } else {
                                strRest = "";
                            }
                            sb.append(strDescription);
                            sb.append("\n");
                            strDescription = strRest;
                        }

                        String qtyStr = null;
                        // The detailed form adds the unit price, for example "  2 pcs x 10.00";
                        // the short form stops after the unit.
                        if(isDetailed()) {
                            qtyStr = new StringBuilder().append("  ").append(app.getQuantityFormat().format(salesLine.getQuantity()))
                                    .append(" ").append(salesLine.getArticle().getUom())
                                    .append(" x ").append(app.getAmountFormat().format(salesLine.getPrice()))
                                    .toString();
                        } else {
                            qtyStr = "  " + app.getQuantityFormat().format(salesLine.getQuantity()) + " " + salesLine.getArticle().getUom();
                        }

                        // Right-aligns the line amount. With a 15-character qtyStr and priceStr
                        // "20.00", 48 - 15 - 5 = 28 spaces fill the gap. In the short layout
                        // priceStr is empty, so the quantity is followed by spaces up to column
                        // 48.
                        int foodPriceSpace = 48 - (qtyStr.length());
                        String priceStr = isDetailed() ? app.getAmountFormat().format(salesLine.getGrossAmount()) : "";
                        foodPriceSpace = foodPriceSpace - priceStr.length();
                        String foodPriceSpaceStr = repeat(" ", foodPriceSpace);
                        // When the gap is zero or negative the two parts cannot share a line with
                        // a space between them. The quantity then goes on one line and the amount,
                        // right-aligned, on the next.
                        if ((qtyStr + foodPriceSpaceStr + priceStr).length() <= 48 && foodPriceSpace > 0) {
                            sb.append(qtyStr + foodPriceSpaceStr + priceStr);
                            sb.append("\n");
                        } else {
                            sb.append(qtyStr);
                            sb.append("\n");
                            int textSpaceR = 48 - (priceStr.length());
                            String textPadLeftR = repeat(" ", textSpaceR);
                            sb.append(textPadLeftR + priceStr);
                            sb.append("\n");
                        }

                        if (isDetailed()) {
                            // The line discount shows in parentheses whenever it is not exactly
                            // zero, whereas the tax check below treats anything under 0.0001 as
                            // zero.
                            if (salesLine.getDiscount() != 0) {
                                sb.append(app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(salesLine.getDiscount()) + ")");
                                sb.append("\n");
                            }

                            if(app.getPrintTaxPerItem()) {
                                // Tax per item also needs its setting; the absolute-value test
                                // hides values too small to show after formatting.
                                if (!(Math.abs(salesLine.getTax()) < 0.0001)) {
                                    sb.append(app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(salesLine.getTax()));
                                    sb.append("\n");
                                }
                            }
                        }
                        // Each team member prints under its own label. The email is used when the
                        // full name is blank after trimming.
                        if(app.getPrintSalesTeam()) {
                            if(salesLine.getTeam1() != null) {
                                if( !salesLine.getTeam1().getFullName().trim().isEmpty()) {
                                    sb.append( app.getResources().getString(R.string.text_print_team1, salesLine.getTeam1().getFullName() ));
                                    sb.append("\n");
                                } else {
                                    sb.append( app.getResources().getString(R.string.text_print_team1, salesLine.getTeam1().getEmail() ));
                                    sb.append("\n");
                                }


                            }
                            if(salesLine.getTeam2() != null) {
                                if( !salesLine.getTeam2().getFullName().trim().isEmpty()) {
                                    sb.append( app.getResources().getString(R.string.text_print_team2, salesLine.getTeam2().getFullName() ));
                                    sb.append("\n");
                                } else {
                                    sb.append( app.getResources().getString(R.string.text_print_team2, salesLine.getTeam2().getEmail() ));
                                    sb.append("\n");
                                }


                            }
                        }

                        if(app.getPrintNote() && salesLine.getNote() != null && !salesLine.getNote().isEmpty()) {
                            // The prefix counts toward the first line's 48 columns.
                            String note = "*) " + salesLine.getNote();

                            // Splitting keeps the note's own line breaks, and each piece is then
                            // wrapped at 48. Empty pieces, such as those between two consecutive
                            // newlines, print nothing because the inner loop does not run.
                            for(String n : note.split("\n") ) {
                                String tempN = n;
                                while (tempN.length() > 0) {
                                    if (tempN.length() > 48) {
                                        String strTemps = tempN.substring(0, 48);
                                        tempN = tempN.substring(48);

                                        sb.append(strTemps);
                                        sb.append("\n");
                                    } else {
                                        sb.append(tempN);
                                        sb.append("\n");
                                        tempN = "";
                                    }
                                }

                            }


                        }
                    }
                    // Closes the item section; the totals that follow depend on the layout.
                    sb.append("================================================");
                    sb.append("\n");
                    // The short layout ends the body with the total quantity only; it prints no
                    // amounts and no payment block.
                    if (!isDetailed()) {
                        String discStr = (app.getResources().getString(R.string.text_receipt_totalquantity) + ": ");
                        String amountStr = app.getQuantityFormat().format(sales.getTotalQuantity());

                        String amountSpaceStr = repeat(" ", 1);
                        sb.append(discStr + amountSpaceStr + amountStr);
                        sb.append("\n");
                    } else {
                        // Gross amount is printed only when it differs from net by at least
                        // 0.0001, or when tax or service charge is non-zero, so a plain sale shows
                        // just the total.
                        if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001 ) || !(Math.abs(sales.getServiceCharge()) < 0.0001 )) {
                            String discStr = (app.getResources().getString(R.string.text_receipt_grossamount) + ": ");
                            int discSpace = 48 - discStr.length();
                            String amountStr = app.getAmountFormat().format(sales.getGrossAmount());
                            int amountSpace = discSpace - amountStr.length();
                            String amountSpaceStr = repeat(" ", amountSpace);
                            sb.append(discStr + amountSpaceStr + amountStr);
                            sb.append("\n");
                        }

                        // Each discount kind is printed in parentheses and right-aligned, and only
                        // when its absolute value reaches 0.0001. The label width leaves
                        // discSpace, and the amount length is taken from that to get the padding.
                        if (!(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
                            String discStr = (app.getResources().getString(R.string.text_receipt_discount) + ": ");
                            int discSpace = 48 - discStr.length();
                            String amountStr = "(" + app.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
                            int amountSpace = discSpace - amountStr.length();
                            String amountSpaceStr = repeat(" ", amountSpace);
                            sb.append(discStr + amountSpaceStr + amountStr);
                            sb.append("\n");
                        }

                        if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                            String discStr = (app.getResources().getString(R.string.text_receipt_discount_total) + ": ");
                            int discSpace = 48 - discStr.length();
                            String amountStr = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                            int amountSpace = discSpace - amountStr.length();
                            String amountSpaceStr = repeat(" ", amountSpace);
                            sb.append(discStr + amountSpaceStr + amountStr);
                            sb.append("\n");
                        }

                        if (!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
                            String discStr = (app.getResources().getString(R.string.text_receipt_discount_poin) + ": ");
                            int discSpace = 48 - discStr.length();
                            String amountStr = "(" + app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
                            int amountSpace = discSpace - amountStr.length();
                            String amountSpaceStr = repeat(" ", amountSpace);
                            sb.append(discStr + amountSpaceStr + amountStr);
                            sb.append("\n");
                        }
                        // The label comes from the device store settings, not from a string
                        // resource.
                        if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                            String discStr = (app.getDeviceStore().getServiceChargeText() + ": ");
                            int discSpace = 48 - discStr.length();
                            String amountStr = app.getAmountFormat().format(sales.getServiceCharge());
                            int amountSpace = discSpace - amountStr.length();
                            String amountSpaceStr = repeat(" ", amountSpace);
                            sb.append(discStr + amountSpaceStr + amountStr);
                            sb.append("\n");
                        }

                        // Item tax and service-charge tax are summed into one line. The line is
                        // hidden when the sum is under the tolerance, even if the two parts are
                        // non-zero with opposite signs.
                        if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                            String discStr = (app.getResources().getString(R.string.text_receipt_tax) + ": ");
                            int discSpace = 48 - discStr.length();
                            String amountStr = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                            int amountSpace = discSpace - amountStr.length();
                            String amountSpaceStr = repeat(" ", amountSpace);
                            sb.append(discStr + amountSpaceStr + amountStr);
                            sb.append("\n");
                        }

                        {
                            // The total is always printed in the detailed layout, with the
                            // currency code before the amount.
                            String discStr = (app.getResources().getString(R.string.text_receipt_totalamount) + ": ");
                            int discSpace = 48 - discStr.length();
                            String amountStr = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                            int amountSpace = discSpace - amountStr.length();
                            String amountSpaceStr = repeat(" ", amountSpace);
                            sb.append(discStr + amountSpaceStr + amountStr);
                            sb.append("\n");
                        }

                        {
                            // Unlike the amounts, the total quantity is left-aligned with a single
                            // space after the label.
                            String discStr = (app.getResources().getString(R.string.text_receipt_totalquantity) + ": ");
                            int discSpace = 48 - discStr.length();
                            String amountStr = app.getQuantityFormat().format(sales.getTotalQuantity());
                            String amountSpaceStr = repeat(" ", 1);
                            sb.append(discStr + amountSpaceStr + amountStr);
                            sb.append("\n");
                        }

                        // The payment block depends on the pay method's type code, and a code
                        // matching none of the five branches prints no payment line. Every branch
                        // right-aligns the paid amount with the currency code.
                        Payment payment = sales.getPayment();
                        if ("T".equals(payMethod.getType())) {
                            String payStr = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                            int discSpace = 48 - payStr.length();
                            String amountStr = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                            int amountSpace = discSpace - amountStr.length();
                            String amountSpaceStr = repeat(" ", amountSpace);

                            // Padding from repeat is empty once amountSpace is zero or less. This
                            // length check is what catches an overflow and moves the amount to its
                            // own right-aligned line.
                            if ((payStr + amountSpaceStr + amountStr).length() <= 48) {
                                sb.append(payStr + amountSpaceStr + amountStr);
                                sb.append("\n");
                            } else {
                                sb.append(payStr);
                                sb.append("\n");
                                int textSpace1 = 48 - (amountStr.length());
                                String textPadLeft1 = repeat(" ", textSpace1);
                                sb.append(textPadLeft1 + amountStr);
                                sb.append("\n");
                            }

                            // Change is printed only in this branch, and only when its absolute
                            // value is at least 0.0001.
                            if (!(Math.abs(payment.getChanges()) < 0.0001)) {
                                String changeStr = (app.getResources().getString(R.string.text_receipt_change) + ": ");
                                int changeSpace = 48 - changeStr.length();
                                String amountStr1 = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges());
                                int amountSpace1 = changeSpace - amountStr1.length();
                                String amountSpaceStr1 = repeat(" ", amountSpace1);
                                sb.append(changeStr + amountSpaceStr1 + amountStr1);
                                sb.append("\n");
                            }
                        } else if ("C".equals(payMethod.getType())) {
                            // Besides the paid amount, this branch prints the card holder and a
                            // masked card number.
                            String payStr = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                            int discSpace = 48 - payStr.length();
                            String amountStr = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                            int amountSpace = discSpace - amountStr.length();
                            String amountSpaceStr = repeat(" ", amountSpace);

                            if ((payStr + amountSpaceStr + amountStr).length() <= 48) {
                                sb.append(payStr + amountSpaceStr + amountStr);
                                sb.append("\n");
                            } else {
                                sb.append(payStr);
                                sb.append("\n");
                                int textSpace1 = 48 - (amountStr.length());
                                String textPadLeft1 = repeat(" ", textSpace1);
                                sb.append(textPadLeft1 + amountStr);
                                sb.append("\n");
                            }

                            {
                                String cardHolderStr = (app.getResources().getString(R.string.text_receipt_cardholder) + ": ");
                                int cardHolderSpace = 48 - cardHolderStr.length();
                                String cardname = payment.getCardname();
                                // If the name is wider than the space left after the label, no
                                // padding is added and the line runs past 48 columns.
                                int cardnameSpace = cardHolderSpace - cardname.length();
                                String cardHFNameSpaceStr = repeat(" ", cardnameSpace);
                                sb.append(cardHolderStr + cardHFNameSpaceStr + cardname);
                                sb.append("\n");
                            }

                            {
                                String noCardStr = (app.getResources().getString(R.string.text_receipt_cardno) + ": ");
                                int noCardSpace = 48 - noCardStr.length();
                                // Keeps only the first four characters, or fewer if the number is
                                // shorter, and appends a fixed mask. "1234567890" prints as
                                // "1234-xxxx-xxxx-xxxx" and "12" as "12-xxxx-xxxx-xxxx".
                                int maxLength = (payment.getCardno().length() < 4) ? payment.getCardno().length() : 4;
                                String cardno = payment.getCardno().substring(0, maxLength) + "-xxxx-xxxx-xxxx";
                                int cardnoSpace = noCardSpace - cardno.length();
                                String cardNoSpaceStr = repeat(" ", cardnoSpace);
                                sb.append(noCardStr + cardNoSpaceStr + cardno);
                                sb.append("\n");
                            }

                        } else if ("E".equals(payMethod.getType())) {
                            // This branch prints only the paid amount, with no change, card or
                            // due-date details.
                            String payStr = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                            int discSpace = 48 - payStr.length();
                            String amountStr = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                            int amountSpace = discSpace - amountStr.length();
                            String amountSpaceStr = repeat(" ", amountSpace);

                            if ((payStr + amountSpaceStr + amountStr).length() <= 48) {
                                sb.append(payStr + amountSpaceStr + amountStr);
                                sb.append("\n");
                            } else {
                                sb.append(payStr);
                                sb.append("\n");
                                int textSpace1 = 48 - (amountStr.length());
                                String textPadLeft1 = repeat(" ", textSpace1);
                                sb.append(textPadLeft1 + amountStr);
                                sb.append("\n");
                            }
                        } else if ("CR".equals(payMethod.getType())) {

                            {
                                // This branch prints a right-aligned due date before the payment
                                // line. The date is formatted twice: once to measure its width and
                                // once to print it.
                                String changeStr = (app.getResources().getString(R.string.form_text_paycr_duedate) + ": ");
                                int amountSpace1 = 48 - changeStr.length() - app.getDateFormat().format(payment.getDueDate()).length();
                                String amountSpaceStr1 = repeat(" ", amountSpace1);
                                sb.append(changeStr + amountSpaceStr1 + app.getDateFormat().format(payment.getDueDate()));
                                sb.append("\n");
                            }

                            String payStr = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                            int discSpace = 48 - payStr.length();
                            String amountStr = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                            int amountSpace = discSpace - amountStr.length();
                            String amountSpaceStr = repeat(" ", amountSpace);

                            if ((payStr + amountSpaceStr + amountStr).length() <= 48) {
                                sb.append(payStr + amountSpaceStr + amountStr);
                                sb.append("\n");
                            } else {
                                sb.append(payStr);
                                sb.append("\n");
                                int textSpace1 = 48 - (amountStr.length());
                                String textPadLeft1 = repeat(" ", textSpace1);
                                sb.append(textPadLeft1 + amountStr);
                                sb.append("\n");
                            }



                        } else if ("Q".equals(payMethod.getType())) {
                            // Same paid-amount layout as the other branches, with nothing printed
                            // after it.
                            String payStr = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                            int discSpace = 48 - payStr.length();
                            String amountStr = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                            int amountSpace = discSpace - amountStr.length();
                            String amountSpaceStr = repeat(" ", amountSpace);

                            if ((payStr + amountSpaceStr + amountStr).length() <= 48) {
                                sb.append(payStr + amountSpaceStr + amountStr);
                                sb.append("\n");
                            } else {
                                sb.append(payStr);
                                sb.append("\n");
                                int textSpace1 = 48 - (amountStr.length());
                                String textPadLeft1 = repeat(" ", textSpace1);
                                sb.append(textPadLeft1 + amountStr);
                                sb.append("\n");
                            }
                        }



                    }

                    // Point lines appear in both layouts, each after a blank line, and only for
                    // non-zero values.
                    if(sales.getEarningPoint() != 0) {
                        sb.append("\n");

                        String tokenStr = (app.getResources().getString(R.string.text_receipt_earn_poin) + ": ");
                        String amountStr1 = String.valueOf(sales.getEarningPoint());
                        int amountSpace1 = 1;
                        String amountSpaceStr1 = repeat(" ", amountSpace1);
                        sb.append(tokenStr + amountSpaceStr1 + amountStr1);
                        sb.append("\n");

                    }

                    if(sales.getDiscountPoint() != 0) {
                        sb.append("\n");
                        String tokenStr = (app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ");
                        String amountStr1 = String.valueOf(sales.getDiscountPoint());
                        int amountSpace1 = 1;
                        String amountSpaceStr1 = repeat(" ", amountSpace1);
                        sb.append(tokenStr + amountSpaceStr1 + amountStr1);
                        sb.append("\n");

                    }

                    // The footer is appended as is, with no newline after it, so it ends the text
                    // buffer.
                    if(app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty() ) {
                        sb.append("\n");
                        sb.append(app.getReceiptFooter());
                    }

                } catch (EposException ex) {
                    // The exception is only logged, and the buffers below are still added for this
                    // copy.
                    ex.printStackTrace();
                }

                // Buffer order per copy is fixed: initialize, optional logo, text, cut, beep. The
                // logo therefore prints above the text and the cut comes after everything.
                buffers.add(escpos.EscPosCommands.initialize());
                // The logo needs four things: the setting on, a non-empty path, a path different
                // from the string resource used as that setting's summary, and an existing file.
                if(app.getPrintLogo() && !logoPath.equals("") && !logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo)) ) {
                    BitmapFactory.Options bo = new BitmapFactory.Options();
                    // Decoding at ARGB_4444 uses two bytes per pixel, half of what ARGB_8888
                    // needs.
                    bo.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    bo.inPurgeable = true;
                    bo.inInputShareable = true;
                    File logoFile = new File(logoPath);
                    if(logoFile.exists()) {
                        FileInputStream inputStream = null;
                        // The file was just checked to exist. If opening still fails, the
                        // exception is rethrown unchecked and leaves getData without returning
                        // buffers.
                        try {
                            inputStream = new FileInputStream(logoFile);
                        } catch (FileNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                        // A file that cannot be decoded gives null; it is skipped and the receipt
                        // prints without a logo.
                        Bitmap logo = BitmapFactory.decodeStream(inputStream, null, bo);
                        // The bitmap is converted by thresholding and centred before being queued
                        // ahead of the text.
                        if (logo != null) buffers.add(escpos.EscPosCommands.printBitmap(0, logo, escpos.Constants.BitmapMode.Threshold, escpos.Constants.Alignment.Center, 72 * 8));
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // All text sections for the copy go out as one buffer, placed after the logo so it
                // prints below it.
                buffers.add(AppUtils.toGbkBytes(sb.toString()));
                buffers.add(escpos.EscPosCommands.cut());
                buffers.add(escpos.EscPosCommands.beep(0x42, 1));
                }
                // A single list holds every copy's buffers in order, which the printer sends as
                // one job.
                return buffers;
            }
        });
    }

    /**
     * Read through getCashier while the text is built; null leaves the cashier line out.
     */
    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    /**
     * Applies to every copy of the next job, not just the first.
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    /**
     * Needed before printing whenever the logo setting is on; an empty string turns the logo off
     * for this printer.
     */
    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    /**
     * Also decides whether the totals and payment blocks are printed at all.
     */
    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }
}
