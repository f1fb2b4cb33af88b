/*
 * Renders one sale as a receipt of 48-character text rows, queues it on an EposPrinter and then
 * sends it. print() opens a job with begin(), has printReceipt() add the rows (nearly all as text
 * followed by a feed), and calls send() only when begin() returned 0. Content comes from three
 * places: the Sales record for document data, lines and totals; the application object for store
 * details, formats, localized labels and print toggles; and the setter-held cashier, pay method,
 * copy flag and detail flag. Rows that pair a label with an amount are padded with spaces from
 * repeat(), so the amount ends at column 48.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import bluetooth2.EposPrinter;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Builds a plain-text receipt laid out for a 48-character line on a EposPrinter and sends it. Set the
 * pay method, cashier, copy flag and detail flag through the setters before calling print().
 */
public class ReceiptPrinter22 {

    // ---------- fields ----------
    private EposPrinter printer;

    /**
     * Source of the document number, dates, sale lines, totals, payment and loyalty points.
     */
    private Sales sales;
    /**
     * Read only in detailed mode, where its type code selects the payment block. It must be set
     * before print() in that mode, because getType() is called on it without a null check.
     */
    private PayMethod payMethod;

    /**
     * Supplies store details, print toggles, number and date formats, the currency code and string
     * resources for every label.
     */
    private iReapApplication app;

    /**
     * When true, the receipt adds unit prices, line amounts, discounts, taxes, money totals and
     * payment rows. When false, each item shows only quantity and unit, and the body ends with the
     * total quantity.
     */
    private boolean detailed;

    /**
     * Printed as the cashier row only when the user-login toggle is on and this is non-null.
     */
    private User cashier;
    /**
     * When true, a copy banner and an extra separator go right after the header separator, before
     * the item lines.
     */
    private boolean copy = false;

    // ESC/POS alignment sequences
    byte[] alignLeft   = {27, 97,   0};
    byte[] alignCenter = {27, 97,   1};
    byte[] alignRight  = {27, 97,   2};

    /**
     * Pattern allowing up to two fraction digits with none forced, so 5.0 formats as "5" and 5.456
     * as "5.46".
     */
    private DecimalFormat amountFormat = new DecimalFormat("##.##");

    // ---------- ctor ----------
    public ReceiptPrinter22(EposPrinter printer,
                            Sales sales,
                            iReapApplication app) {
        // Only stores references. Nothing reaches the printer until print() is called.
        this.printer = printer;
        this.sales   = sales;
        this.app     = app;
    }

    // ---------- public API ----------
    public int print() {
        // A begin() result of 0 is taken as success. Any other value skips building and sending,
        // and print() returns 1.
        if (printer.begin() == 0) {
            // Rows are queued in the printer's buffer here. If printReceipt() catches an
            // EposException it returns early, and the rows added up to that point are still sent
            // below.
            printReceipt();

            // After the full receipt is built, send the job to the printer.
            printer.send();

            // 0 means the job was begun and sent. 1 means begin() reported a non-zero result.
            return 0;
        }
        return 1;
    }

    /**
     * Adds the whole receipt to the printer buffer in fixed order: header, separator, document
     * info, customer, separator, optional copy banner, item lines, separator, totals or quantity,
     * points, footer and blank trailing rows. It calls neither begin() nor send(), so a caller
     * using it directly must do both.
     */
    public void printReceipt() {
        try {
            // keeps the EposException handler below valid for the compiler
            if(false) throw (EposException) null;

            printer.addFeed(4);

            printer.setTextStyle(10, 1);

            // Every row is left-aligned. Right alignment of amounts is done with space padding,
            // not with alignment commands.
            printer.addCommand(alignLeft);

            // The header title row is skipped only when the title equals the empty string.
            if(!"".equals(app.getPrintHeaderTitle())){
                printer.addText(app.getPrintHeaderTitle());
                printer.addFeed(4);
            }

            printer.addText(app.getStoreName());
            printer.addFeed(4);

            // Each store address part gets its own row only when the toggle is on and the part is
            // neither null nor empty, so missing parts leave no blank rows.
            if(app.getPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    printer.addText(app.getStoreStreet());
                    printer.addFeed(4);
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    printer.addText(app.getStoreCity());
                    printer.addFeed(4);
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    printer.addText(app.getStoreState());
                    printer.addFeed(4);
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    printer.addText(app.getStoreCountry());
                    printer.addFeed(4);
                }
                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    printer.addText(app.getStorePhone());
                    printer.addFeed(4);
                }
            }
            // The separator is exactly 48 characters, the row width that all padding below
            // assumes.
            printer.addText("================================================");
            printer.addFeed(4);

            if(app.getPrintStoreTax()) {
                printer.addText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                printer.addFeed(4);
            }

            // The document date uses the date-only format. The optional transaction row below
            // stamps the current time at printing, so a reprint shows a new time.
            printer.addText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
            printer.addFeed(4);

            if(app.getPrintedDate()) {
                printer.addText(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                printer.addFeed(4);
            }
            printer.addText(app.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum());
            printer.addFeed(4);
            // The hold number row appears only for a non-null, non-empty value.
            if(sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
                printer.addText(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
                printer.addFeed(4);
            }
            if(app.getPrintUserLogin() && getCashier()!=null){
                printer.addText(app.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName());
                printer.addFeed(4);
            }

            // The customer block appears only when the sale has a partner. Its address parts
            // follow the same skip-if-null-or-empty rule as the store address.
            if(sales.getPartner()!=null){
                printer.addText(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                printer.addFeed(4);
                // Customer address lines depend on getPrintCustomerAddress(), not on the
                // store-address flag. Each part is skipped when null or empty.
                if(app.getPrintCustomerAddress()) {
                    if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                        printer.addText(sales.getPartner().getAddress());
                        printer.addFeed(4);
                    }
                    if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                        printer.addText(sales.getPartner().getCity());
                        printer.addFeed(4);
                    }
                    if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                        printer.addText(sales.getPartner().getState());
                        printer.addFeed(4);
                    }
                    if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                        printer.addText(sales.getPartner().getCountry());
                        printer.addFeed(4);
                    }
                    if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                        printer.addText(sales.getPartner().getPostal());
                        printer.addFeed(4);
                    }
                }
            }
            printer.addText("================================================");
            printer.addFeed(4);

            if(copy){
                printer.addText("* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
                printer.addFeed(4);
                printer.addText("================================================");
                printer.addFeed(4);
            }

            // Each sale line becomes: an optional item code, the wrapped description, the quantity
            // row, then discount and tax rows in detailed mode, then optional team and note rows.
            for(Sales.Line line : sales.getLines()){
                if(app.getPrintItemCode()) {
                    printer.addText(line.getArticle().getItemCode());
                    printer.addFeed(4);
                }

                // The description is cut into 48-character chunks, one row each. A 100-character
                // text gives rows of 48, 48 and 4 characters, and an empty description prints no
                // row.
                String desc = line.getArticle().getDescription();
                String tDesc = "";
                while(desc.length() > 0){
                    if(desc.length() > 48){
                        tDesc = desc.substring(0, 48);
                        desc  = desc.substring(48);
                    } else {
                        tDesc = desc;
                        desc  = "";
                    }
                    printer.addText(tDesc);
                    printer.addFeed(4);
                }


                String qty;
                String uom;
                String price;

                // Both branches build "  qty uom", and detailed mode appends " x price". If the
                // formats give "2" and "10" for unit pcs, the detailed text is "  2 pcs x 10", 12
                // characters long.
                if(isDetailed()) {
                    qty = "  " + app.getQuantityFormat().format(line.getQuantity());
                    uom = qty + " " + line.getArticle().getUom();
                    price = uom + " x " + app.getAmountFormat().format(line.getPrice());
                } else {
                    qty = "  " + app.getQuantityFormat().format(line.getQuantity());
                    uom = qty + " " + line.getArticle().getUom();
                    price = uom;
                }
                // Space left on the row after the quantity text. The line amount is placed at the
                // right end of this space.
                int intergap = 48-price.length();
                String total="";
                // Non-detailed mode leaves total empty, so the row is just the quantity text
                // followed by padding spaces.
                if(isDetailed()) {
                    total = app.getAmountFormat().format(line.getGrossAmount());
                }
                // repeat() returns an empty string for zero or negative counts, so quantity text
                // that is too long gets no padding rather than an error.
                String gap  = repeat(" ", intergap-total.length());

                // One row is used when everything fits and at least one space separates the parts.
                // For example, 12 characters of price text and a total of "20" give intergap 36
                // and a 34-space gap, making a 48-character row. Otherwise the price text takes
                // its own row and the total goes on a second, right-aligned row.
                if((price+gap+total).length()<=48 && intergap-total.length()>0) {
                    printer.addText(price+gap+total);
                    printer.addFeed(4);
                } else {
                    printer.addText(price);
                    printer.addFeed(4);

                    // Right-aligns the total alone. A total of 48 characters or more gets no
                    // padding.
                    gap  = repeat(" ", 48-total.length());
                    printer.addText(gap+total);
                    printer.addFeed(4);
                }

                if(isDetailed()) {
                    // The line discount is shown in parentheses, and only when it is not exactly
                    // zero.
                    if (line.getDiscount() != 0) {
                        printer.addText(app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")");
                        printer.addFeed(4);
                    }
                    if(app.getPrintTaxPerItem()) {
                        // Tax per line is printed only when its magnitude reaches 0.0001, and only
                        // if getPrintTaxPerItem() is set.
                        if (Math.abs(line.getTax()) < 0.0001) {
                        } else {
                            printer.addText(app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax()));
                            printer.addFeed(4);
                        }
                    }
                }

                // Each assigned team member is named by full name, falling back to email when the
                // full name is blank after trimming. getFullName() must not return null here,
                // because trim() is called on it directly.
                if(app.getPrintSalesTeam()) {
                    if (line.getTeam1() != null) {
                        if(!line.getTeam1().getFullName().trim().isEmpty()) {
                            printer.addText(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            printer.addFeed(4);
                        } else {
                            printer.addText(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                            printer.addFeed(4);
                        }
                    }
                    if (line.getTeam2() != null) {
                        if(!line.getTeam2().getFullName().trim().isEmpty()) {
                            printer.addText(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            printer.addFeed(4);
                        } else {
                            printer.addText(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                            printer.addFeed(4);
                        }
                    }
                }

                // Notes get a "*) " prefix, are split at newlines, and each piece is wrapped at 48
                // characters. Empty pieces from blank lines print no row, because the inner while
                // loop never runs for them.
                if(app.getPrintNote()) {
                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        String nDesc = ("*) "+line.getNote());
                        String[] nLines = nDesc.split("\n");
                        for(String nLine: nLines) {
                            String tnDesc = "";
                            while (!nLine.isEmpty()) {
                                if (nLine.length() > 48) {
                                    tnDesc = nLine.substring(0, 48);
                                    nLine = nLine.substring(48);
                                } else {
                                    tnDesc = nLine;
                                    nLine = "";
                                }
                                printer.addText(tnDesc);
                                printer.addFeed(4);
                            }
                        }
                    }
                }
            }

            printer.addText("================================================");
            printer.addFeed(4);

            String title;
            String gap;
            String value;

            // Detailed mode prints the money summary and the payment block. The else branch prints
            // only the total quantity.
            if(isDetailed()){
                // The gross row is skipped only when gross and net match within 0.0001 and tax and
                // service charge are both within 0.0001 of zero. Any one of them differing brings
                // the row back.
                if(Math.abs(sales.getGrossAmount()-sales.getNetAmount() )<0.0001 && Math.abs(sales.getTax())<0.0001 && Math.abs(sales.getServiceCharge())<0.0001){} else
                {
                    title = "  " + app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                    gap   = repeat(" ", 48-title.length());
                    value = app.getAmountFormat().format(sales.getGrossAmount());
                    // This second gap, 48 minus the title and value lengths, is what right-aligns
                    // the value. A 16-character title and a 6-character value get 26 spaces.
                    gap   = repeat(" ", 48-title.length()-value.length());

                    printer.addText(title+gap+value);
                    printer.addFeed(4);
                }
                // Each adjustment row below appears only when its amount is at least 0.0001 in
                // magnitude. Discount amounts are wrapped in parentheses.
                if(Math.abs(sales.getDiscountAllItem())<0.0001){} else {
                    title = "  "+app.getResources().getString(R.string.text_receipt_discount)+": ";
                    gap   = repeat(" ", 48-title.length());
                    value = "("+app.getAmountFormat().format(sales.getDiscountAllItem())+")";
                    gap   = repeat(" ", 48-title.length()-value.length());

                    printer.addText(title + gap+value );
                    printer.addFeed(4);
                }
                if(Math.abs(sales.getDiscTotal())<0.0001){} else {
                    title = app.getResources().getString(R.string.text_receipt_discount_total)+": ";
                    gap   = repeat(" ", 48-title.length());
                    value = "("+app.getAmountFormat().format(sales.getDiscTotal())+")";
                    gap   = repeat(" ", 48-title.length()-value.length());

                    printer.addText(title + gap+value);
                    printer.addFeed(4);
                }

                if(Math.abs(sales.getDiscountAmountPoint())<0.0001){} else {
                    title = app.getResources().getString(R.string.text_receipt_discount_poin)+": ";
                    gap   = repeat(" ", 48-title.length());
                    value = "("+app.getAmountFormat().format(sales.getDiscountAmountPoint())+")";
                    gap   = repeat(" ", 48-title.length()-value.length());

                    printer.addText(title + gap+value);
                    printer.addFeed(4);
                }

                // The service-charge label comes from the device store settings rather than from
                // string resources.
                if(Math.abs(sales.getServiceCharge())<0.0001){} else {
                    String text = app.getDeviceStore().getServiceChargeText();
                    title = text+": ";

                    gap   = repeat(" ", 48-title.length());
                    value = app.getAmountFormat().format(sales.getServiceCharge());
                    gap   = repeat(" ", 48-title.length()-value.length());

                    printer.addText(title + gap+value);
                    printer.addFeed(4);
                }
                // The tax row shows sales tax plus service-charge tax. It is skipped when that sum
                // is within 0.0001 of zero, even if the two parts themselves are not.
                if((Math.abs(sales.getTax()+sales.getServiceChargeTax())<0.0001)){} else {
                    title = "  "+app.getResources().getString(R.string.text_receipt_tax)+": ";
                    gap   = repeat(" ", 48-title.length());
                    value = app.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax());
                    gap   = repeat(" ", 48-title.length()-value.length());

                    printer.addText(title + gap+value);
                    printer.addFeed(4);
                }

                // The total row is always printed in detailed mode and carries the currency code
                // before the amount.
                title = "  "+app.getResources().getString(R.string.text_receipt_totalamount)+": ";
                gap   = repeat(" ", 48-title.length());
                value = app.getCurrencyCode()+" "+app.getAmountFormat().format(sales.getTotalAmount());
                gap   = repeat(" ", 48-title.length()-value.length());

                printer.addText(title + gap+value);
                printer.addFeed(4);

                // Total quantity is not right-aligned: the title and value are joined by a single
                // space.
                title = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
                int gapQty  = 48-title.length();
                value = app.getQuantityFormat().format(sales.getTotalQuantity());
                gap   = repeat(" ", 1);

                printer.addText(title + gap + value);
                printer.addFeed(4);

                // The payment object is dereferenced in every branch below, so it must be non-null
                // for these payment types.
                Payment pay = sales.getPayment();

                // The type code picks the payment block. Codes other than T, C, E, CR and Q print
                // no payment rows at all.
                if("T".equals(payMethod.getType())){
                    title = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+" : ";
                    gap   = repeat(" ", 48-title.length());
                    value = app.getCurrencyCode()+" "+app.getAmountFormat().format(pay.getPaid());
                    gap   = repeat(" ", 48-title.length()-value.length());

                    // The gap is empty whenever title plus value exceeds 48, so this test fails
                    // only for overlong rows. Those split into a title row and a right-aligned
                    // value row.
                    if((title+gap+value).length()<=48) {
                        printer.addText(title+gap+value);
                        printer.addFeed(4);
                    } else {
                        printer.addText(title);
                        printer.addFeed(4);

                        gap  = repeat(" ", 48-value.length());
                        printer.addText(gap+value);
                        printer.addFeed(4);
                    }

                    // The change row is printed only for this type, and only when the change is at
                    // least 0.0001 in magnitude.
                    if(Math.abs(pay.getChanges())<0.0001){} else {
                        title = "  "+app.getResources().getString(R.string.text_receipt_change)+": ";
                        gap   = repeat(" ", 48-title.length());
                        value = app.getCurrencyCode()+" "+app.getAmountFormat().format(pay.getChanges());
                        gap   = repeat(" ", 48-title.length()-value.length());

                        printer.addText(title + gap+value);
                        printer.addFeed(4);
                    }
                } else if("C".equals(payMethod.getType())) {
                    title     = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                    gap       = repeat(" ", 48-title.length());
                    value     = app.getCurrencyCode()+" "+app.getAmountFormat().format(pay.getPaid());
                    gap       = repeat(" ", 48-title.length()-value.length());

                    if((title+gap+value).length()<=48) {
                        printer.addText(title+gap+value);
                        printer.addFeed(4);
                    } else {
                        printer.addText(title);
                        printer.addFeed(4);

                        gap  = repeat(" ", 48-value.length());
                        printer.addText(gap+value);
                        printer.addFeed(4);
                    }

                    // The cardholder name is padded so it ends at column 48. A name too long to
                    // fit gets no padding.
                    title     = "  " + app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                    gap  = repeat(" ", 48 - title.length());
                    value = pay.getCardname();
                    gap  = repeat(" ", 48 - title.length()-value.length());

                    printer.addText(title + gap + value);
                    printer.addFeed(4);

                    title = "  " + app.getResources().getString(R.string.text_receipt_cardno) + ": ";
                    gap   = repeat(" ", 48 - title.length());
                    // Keeps at most the first four card characters and appends a fixed mask. For
                    // example, "1234567890123456" becomes "1234-xxxx-xxxx-xxxx" and "12" becomes
                    // "12-xxxx-xxxx-xxxx".
                    int endcard = pay.getCardno().length()<4?pay.getCardno().length():4;
                    value = pay.getCardno().substring(0,endcard)+"-xxxx-xxxx-xxxx";
                    gap   = repeat(" ", 48 - title.length() - value.length());

                    printer.addText(title + gap + value);
                    printer.addFeed(4);

                } else if("E".equals(payMethod.getType())) {
                    title     = app.getResources().getString(R.string.text_receipt_payment,payMethod.getName()) + " : ";
                    gap       = repeat(" ", 48-title.length());
                    value     = app.getCurrencyCode()+" "+app.getAmountFormat().format(pay.getPaid());
                    gap       = repeat(" ", 48-title.length()-value.length());

                    if((title+gap+value).length()<=48) {
                        printer.addText(title+gap+value);
                        printer.addFeed(4);
                    } else {
                        printer.addText(title);
                        printer.addFeed(4);

                        gap  = repeat(" ", 48-value.length());
                        printer.addText(gap+value);
                        printer.addFeed(4);
                    }
                } else if("CR".equals(payMethod.getType())) {
                    // Credit sales print the due-date row before the payment row, with the date in
                    // the date-only format.
                    title     = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
                    value     = app.getDateFormat().format(pay.getDueDate());
                    gap       = repeat(" ", 48-title.length()-value.length());
                    String aa = title+gap+value;

                    printer.addText(aa);
                    printer.addFeed(4);

                    title     = app.getResources().getString(R.string.text_receipt_payment,payMethod.getName()) + " : ";
                    gap       = repeat(" ", 48-title.length());
                    value     = app.getCurrencyCode()+" "+app.getAmountFormat().format(pay.getPaid());
                    gap       = repeat(" ", 48-title.length()-value.length());

                    aa = title+gap+value;

                    if(aa.length()<=48) {
                        printer.addText(title+gap+value);
                        printer.addFeed(4);
                    } else {
                        printer.addText(title);
                        printer.addFeed(4);

                        gap  = repeat(" ", 48-value.length());
                        printer.addText(gap+value);
                        printer.addFeed(4);
                    }
                } else if("Q".equals(payMethod.getType())) {
                    title     = app.getResources().getString(R.string.text_receipt_payment,payMethod.getName()) + " : ";
                    gap       = repeat(" ", 48-title.length());
                    value     = app.getCurrencyCode()+" "+app.getAmountFormat().format(pay.getPaid());
                    gap       = repeat(" ", 48-title.length()-value.length());

                    if((title+gap+value).length()<=48) {
                        printer.addText(title+gap+value);
                        printer.addFeed(4);
                    } else {
                        printer.addText(title);
                        printer.addFeed(4);

                        gap  = repeat(" ", 48-value.length());
                        printer.addText(gap+value);
                        printer.addFeed(4);
                    }
                }
            } else {
                // Non-detailed receipts end the body with the total quantity only, joined by one
                // space.
                title     = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
                value     = app.getQuantityFormat().format(sales.getTotalQuantity());
                gap       = repeat(" ", 1);

                printer.addText(title + gap + value);
                printer.addFeed(4);
            }

            // Earned and redeemed points each get an empty spacer row and a "label: value" row,
            // and only when non-zero.
            if (sales.getEarningPoint() != 0) {
                // EARN POIN
                printer.addText("");
                printer.addFeed(4);
                title = app.getResources().getString(R.string.text_receipt_earn_poin) + ": " ;
                value = String.valueOf(sales.getEarningPoint());
                gap   = repeat(" ", 1);

                String aa = title+gap+value;
                printer.addText(aa);
                printer.addFeed(4);
            }

            if(sales.getDiscountPoint() != 0){
                // REDEEM POIN
                printer.addText("");
                printer.addFeed(4);
                title = app.getResources().getString(R.string.text_receipt_redeem_poin)+": ";
                value = String.valueOf(sales.getDiscountPoint());
                gap   = repeat(" ", 1);

                String aa = title+gap+value;

                printer.addText(aa );
                printer.addFeed(4);
            }

            // Extra feeds and single-space rows pad the end of the receipt. The footer is printed
            // between them only when it is non-null and non-empty.
            printer.addFeed(4);
            printer.addText(" ");
            printer.addFeed(4);

            if(!( app.getReceiptFooter() == null || app.getReceiptFooter().isEmpty())) {
                printer.addText(app.getReceiptFooter());
                printer.addFeed(4);
            }

            printer.addText(" ");
            printer.addFeed(4);
            printer.addText(" ");
            printer.addFeed(4);
            printer.addText(" ");
            printer.addFeed(4);
            printer.addText(" ");
            printer.addFeed(4);
            // The last row is added without a following feed.
            printer.addText(" ");
        } catch(EposException ex){
            // The exception is only logged, so print() still sends whatever was queued before it
            // was thrown.
            ex.printStackTrace();
        }
    }

    /**
     * Concatenates text the given number of times. For zero or a negative count the loop never
     * runs and the result is empty, which the padding code relies on when a row is already full.
     */
    public String repeat(String text, int times){
        StringBuffer sb = new StringBuffer();
        for(int i=1;i<=times;i++){
            sb.append(text);
        }
        return sb.toString();
    }
    
    public User getCashier() {
        return cashier;
    }

    /**
     * Chooses the detailed or the quantity-only layout in printReceipt().
     */
    public boolean isDetailed() {
        return detailed;
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    /**
     * Takes effect on the next printReceipt() call, adding the copy banner after the header.
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    /**
     * Must be called before print() when detailed is true, since the payment block reads this
     * object's type and name.
     */
    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }
}
