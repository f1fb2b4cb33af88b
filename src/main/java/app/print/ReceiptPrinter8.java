/*
 * Builds a sales receipt as a series of commands on an ePOS2 Printer and repeats it once per
 * requested copy. The constructor takes the pending sale, payment method and printer model from
 * the application object and sets the row width, font and feed mode for the model. Callers set the
 * cashier, logo path, copy flag and detailed flag through the setters before calling printReceipt.
 * printReceipt writes the logo, store header, document details, item rows, totals, payment lines,
 * points and footer, then feeds and cuts. Every text row is fitted to lineWidth by splitting long
 * text into chunks or padding with spaces through pad.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Receipt layout is driven by the fields below, so setLogoPath must be called before printReceipt
 * and the other setters before it when their values matter.
 */
public class ReceiptPrinter8{

    /**
     * Receives every command; apart from the sendData after the drawer pulse, the methods here
     * only add commands to its buffer.
     */
    private Printer printer;
    /**
     * Dereferenced in printReceipt when the logo setting is on, so it has to be non-null by then.
     */
    private String logoPath;
    /**
     * Taken from the application when the object is built, so a pending sale set later is not seen
     * by this instance.
     */
    private Sales sales;
    /**
     * When null, the cashier row is skipped even if user-login printing is on.
     */
    private User cashier;
    private PayMethod payMethod;
    /**
     * Chooses between the full layout (prices, amounts, discounts, totals, payment) and the short
     * layout that ends the item list with total quantity only.
     */
    private boolean detailed;
    /**
     * When true, a copy banner is printed and the drawer pulse is skipped.
     */
    private boolean copy = false;
    /**
     * Characters per printed row; every separator, wrap and right-alignment below is computed
     * against it.
     */
    private int lineWidth = 40;
    /**
     * The value -1 means no font command is sent and the printer default font is kept.
     */
    private int fontType = -1;
    private iReapApplication app;
    private DecimalFormat decimalFormat = new DecimalFormat("##.##");

    /**
     * When false, printReceipt feeds four lines and moves to the next copy without the cut
     * command; when true it feeds two lines and cuts.
     */
    private boolean standardFeed = true;


    /**
     * Model strings are matched exactly, with or without the brand prefix for two of them. Any
     * other model keeps width 40, the default font and the standard feed. One model gets width 42
     * with the second font and no cut, another gets width 46, and a third keeps width 40 but loses
     * the cut.
     */
    public ReceiptPrinter8(Printer pr, iReapApplication app){
        this.printer = pr;
        this.sales = app.getPendingSales();
        payMethod = app.getPayMethod();

        this.app = app;
        if("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
            lineWidth = 42;
            fontType = Printer.FONT_B;
            standardFeed = false;
        }
        if("TM-T82X".equals(app.getPrinterModel()) || "EPSON TM-T82X".equals(app.getPrinterModel())) {
            lineWidth = 46;
        }
        if("TM-U220 Type D".equals(app.getPrinterModel()) || "EPSON TM-U220 Type D".equals(app.getPrinterModel())) {
            standardFeed = false;
        }
    }

    /**
     * Appends p count times; a count of zero or less gives an empty string, so separators scale
     * with lineWidth, for example 40 "=" signs at the default width.
     */
    public String repeatText(String p, int count){
        StringBuffer buff = new StringBuffer();
        for (int i=1; i<=count; i++){
            buff.append(p);
        }
        return buff.toString();
    }

    /**
     * Runs the whole layout once per copy, so copies of zero or less add nothing and still return
     * true. An Epos2Exception from any text, feed or pulse step outside its own catch ends the
     * method at once with false, and copies not yet built are skipped. Other runtime exceptions,
     * such as a null field value reaching length(), are not caught and leave the method. Errors
     * while adding the logo image or the cut are swallowed, and the receipt still counts as
     * printed.
     */
    public boolean printReceipt(int copies) {
        for (int k = 0; k < copies; k++) {
            try {
                String text = "";
                // The font is set again at the start of each copy, before any text, so every row
                // of each copy uses it.
                if(fontType != -1){
                    printer.addTextFont(fontType);
                }

                // getPrintLogo gates the logo here. When it is false, no logo prints.
                // When it is true and logoPath is empty, "0" or the settings summary text, the
                // printer-stored logo prints instead of a file. logoPath must already be set
                // through setLogoPath, because it is dereferenced here.
                if(!app.getPrintLogo() || logoPath.equals("") || logoPath.equals("0") ||
                            logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))){
                    // Reached when the logo setting is off or no file path is usable; only the
                    // first case prints nothing.
                    if(app.getPrintLogo()) {
                        printer.addLogo(32, 32);
                    }
                }else{
                    try{
                        printer.addTextAlign(Printer.ALIGN_CENTER);
                        // A 4444 ARGB bitmap uses half the memory of the 8888 config, and the
                        // purgeable flags let the platform reclaim pixel memory on older releases.
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        opts.inPurgeable = true;
                        opts.inInputShareable = true;
                        File f = new File(logoPath);
                        // A missing file prints nothing in place of the logo, and the finally
                        // block still resets the alignment.
                        if(f.exists()){
                            FileInputStream in = new FileInputStream(f);
                            Bitmap bitmap = BitmapFactory.decodeStream(in,null,opts);
                            in.close();
                            // decodeStream returns null for data it cannot decode, so only a
                            // decoded image is added.
                            if(bitmap != null) {
                                printer.addImage(bitmap, 0, 0,
                                        bitmap.getWidth(),
                                        bitmap.getHeight(),
                                        Printer.PARAM_DEFAULT,
                                        Printer.PARAM_DEFAULT,
                                        Printer.PARAM_DEFAULT,
                                        Printer.PARAM_DEFAULT,
                                        Printer.PARAM_DEFAULT);
                                // Recycling happens after addImage, so the image is added while
                                // its pixels are still valid, and the memory is freed before the
                                // rest of the receipt is built.
                                if (!bitmap.isRecycled())
                                    bitmap.recycle();
                            }
                        }
                    }catch (Exception e){
                        // The empty-string append keeps the log call from getting a null message
                        // when the exception has none.
                        Log.e("error print image ", e.getMessage() + "");
                    }finally{
                        // Alignment returns to left whether or not the logo printed.
                        printer.addTextAlign(Printer.ALIGN_LEFT);
                    }
                }

                // Two blank rows separate the logo from the header.
                newLine();
                newLine();

                // The pulse and sendData run once per copy iteration when copy is false. sendData
                // pushes what is buffered so far (logo and two blank rows) before the header is
                // added.
                if(!copy) {
                    try{
                        printer.addPulse(0, 0);
                        printer.sendData(Printer.PARAM_DEFAULT);
                    }catch (Epos2Exception e){
                        //Ignore Exception Pulse
                    }
                }

                // An empty header title skips the row; the store name row below is always printed.
                if(!"".equals(this.app.getPrintHeaderTitle())) {
                    text = this.app.getPrintHeaderTitle();
                    printer.addText(text);
                    newLine();
                }

                text = this.app.getStoreName();
                printer.addText(text);
                newLine();


                // Each address field prints on its own row only when it is neither null nor empty,
                // so a store with only a phone set shows one address row.
                if(this.app.getPrintStoreAddress()) {
                    if (this.app.getStoreStreet() != null && !"".equals(this.app.getStoreStreet())) {
                        printer.addText(this.app.getStoreStreet());
                        newLine();
                    }

                    if (this.app.getStoreCity() != null && !"".equals(this.app.getStoreCity())) {
                        printer.addText(this.app.getStoreCity());
                        newLine();
                    }

                    if (this.app.getStoreState() != null && !"".equals(this.app.getStoreState())) {
                        printer.addText(this.app.getStoreState());
                        newLine();
                    }

                    if (this.app.getStoreCountry() != null && !"".equals(this.app.getStoreCountry())) {
                        printer.addText(this.app.getStoreCountry());
                        newLine();
                    }

                    if (this.app.getStorePhone() != null && !"".equals(this.app.getStorePhone())) {
                        printer.addText(this.app.getStorePhone());
                        newLine();
                    }
                }

                printer.addText(repeatText("=", lineWidth));
                newLine();

                if(this.app.getPrintStoreTax()) {
                    text = this.app.getResources().getString(R.string.text_receipt_tax_id) + ": " + this.app.getStoreTax();
                    printer.addText(text);
                    newLine();
                }

                // The document date comes from the sale, while the optional transaction row below
                // stamps the current time with the date-time format at the moment of building.
                text = this.app.getResources().getString(R.string.text_receipt_date) + ": " + this.app.getDateFormat().format(sales.getDocDate());
                printer.addText(text);
                newLine();
                if(app.getPrintedDate()) {
                    text = this.app.getResources().getString(R.string.text_receipt_transaction) + ": " + this.app.getDateTimeFormat().format(new Date());
                    printer.addText(text);
                    newLine();
                }

                text = this.app.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum();
                printer.addText(text);
                newLine();

                // The hold number row uses the print-order label and appears only for a non-null,
                // non-empty value.
                if(sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()){
                    text = this.app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo();
                    printer.addText(text);
                    newLine();
                }

                // Both the setting and a cashier set through setCashier are needed; either one
                // missing drops the row.
                if(app.getPrintUserLogin() && getCashier() != null) {
                    text = this.app.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName();
                    printer.addText(text);
                    newLine();
                }

                // With no partner the customer name and address rows are skipped entirely.
                if (sales.getPartner() != null) {
                    text = this.app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName();
                    printer.addText(text);
                    newLine();

                    // getPrintCustomerAddress gates the customer address block. Each non-empty
                    // field prints on its own line.
                    if (app.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            printer.addText(sales.getPartner().getAddress());
                            newLine();
                        }

                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            printer.addText(sales.getPartner().getCity());
                            newLine();
                        }

                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            printer.addText(sales.getPartner().getState());
                            newLine();
                        }

                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            printer.addText(sales.getPartner().getCountry());
                            newLine();
                        }

                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            printer.addText(sales.getPartner().getPostal());
                            newLine();
                        }
                    }
                }

                printer.addText(repeatText("=", lineWidth));
                newLine();

                // The banner goes between two separator lines, right under the header separator.
                if(copy) {
                    text = "* * * " + this.app.getResources().getString(R.string.text_receipt_copy) + " * * *";
                    printer.addText(text);
                    newLine();
                    printer.addText(repeatText("=", lineWidth));
                    newLine();
                }

                // Each sale line prints its optional item code, wrapped description, quantity row,
                // optional discount and tax rows, sales team rows and note, in that order.
                for(Sales.Line line : sales.getLines()){
                    if(this.app.getPrintItemCode()) {
                        text = line.getArticle().getItemCode();
                        printer.addText(text);
                        newLine();
                    }

                    // The loop prints the description in chunks of lineWidth characters. At width
                    // 40 a 95-character description prints as rows of 40, 40 and 15. An empty
                    // description prints no row.
                    text = line.getArticle().getDescription();
                    String rest = "";
                    while(text.length() > 0) {
                        if(text.length() > lineWidth) {
                            rest = text.substring(lineWidth);
                            text = text.substring(0, lineWidth);
                        }else{
                            rest = "";
                        }
                        printer.addText(text);
                        newLine();
                        text = rest;
                    }

                    //format item row
                    String info = "";
                    // The detailed form adds " x " and the unit price after quantity and unit of
                    // measure, for example "  2 pcs x 5.00".
                    if(getDetailed()) {
                        info = "  " + this.app.getQuantityFormat().format(line.getQuantity()) +  " " + line.getArticle().getUom() + " x " +
                                this.app.getAmountFormat().format(line.getPrice());
                    }else{
                        info = "  " + this.app.getQuantityFormat().format(line.getQuantity()) +  " " + line.getArticle().getUom();
                    }

                    // len is the space left for padding after the info text and the right-aligned
                    // amount. In the short layout amount stays empty, so len is just lineWidth
                    // minus the info length.
                    int len = lineWidth - info.length();
                    String amount = "";
                    if(getDetailed()) {
                        amount = this.app.getAmountFormat().format(line.getGrossAmount());
                    }
                    len = len - amount.length();

                    // pad returns an empty string for zero or negative sizes, which is why the fit
                    // test below also checks len.
                    String stringPadding = pad(" ", len);
                    text = info + stringPadding + amount;

                    // When info and amount cannot share a row, info gets its own row and the
                    // amount is right-aligned on the next. At width 40, info of 30 characters plus
                    // an amount of 12 gives len -2, so it splits into two rows. In the short
                    // layout the second row is all spaces.
                    if(text.length() > lineWidth || len <= 0) {
                        printer.addText(info);
                        newLine();
                        stringPadding = pad(" ", lineWidth - amount.length());
                        text = stringPadding + amount;
                        printer.addText(text);
                        newLine();
                    }else{
                        printer.addText(text);
                        newLine();
                    }

                    if(getDetailed()) {
                        // An exact zero discount hides the row. A non-zero discount prints in
                        // parentheses and is not right-aligned.
                        if (line.getDiscount() != 0) {
                            text = this.app.getResources().getString(R.string.text_receipt_discount) + " (" + this.app.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.addText(text);
                            newLine();
                        }

                        if (app.getPrintTaxPerItem()) {
                            // Tax below 0.0001 in absolute value counts as zero and is not
                            // printed; the same tolerance is used for every amount check in the
                            // totals.
                            if (!(Math.abs(line.getTax()) < 0.0001)) {
                                text = this.app.getResources().getString(R.string.text_receipt_tax) + ": " + this.app.getAmountFormat().format(line.getTax());
                                printer.addText(text);
                                newLine();
                            }
                        }
                    }

                    if(app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            // A team member whose full name is blank after trimming is shown by
                            // email instead; the string resource formats either value into the
                            // team label.
                            if(!line.getTeam1().getFullName().trim().isEmpty()) {
                                text = this.app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName());
                                printer.addText(text);
                                newLine();
                            }else{
                                text = this.app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail());
                                printer.addText(text);
                                newLine();
                            }
                        }

                        if (line.getTeam2() != null) {
                            if(!line.getTeam2().getFullName().trim().isEmpty()) {
                                text = this.app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName());
                                printer.addText(text);
                                newLine();
                            }else{
                                text = this.app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail());
                                printer.addText(text);
                                newLine();
                            }
                        }
                    }

                    // The "*) " prefix goes only on the first note line, before the split. Each
                    // newline-separated piece then wraps at lineWidth like the description. "*)
                    // a\nb" prints as "*) a" and "b", and empty pieces print nothing.
                    if(app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()){
                        text = "*) "+line.getNote();
                        String[] notes = text.split("\n");
                        for(String note : notes) {
                            rest = "";
                            while (!note.isEmpty()) {
                                if (note.length() > lineWidth) {
                                    rest = note.substring(lineWidth);
                                    note = note.substring(0, lineWidth);
                                } else {
                                    rest = "";
                                }
                                printer.addText(note);
                                newLine();
                                note = rest;
                            }
                        }
                    }
                }

                printer.addText(repeatText("=", lineWidth));
                newLine();

                // The short layout jumps to the total-quantity row in the else branch and prints
                // no amounts or payment.
                if(getDetailed()) {
                    // The gross row is skipped only when gross equals net within 0.0001 and both
                    // tax and service charge are zero. A sale with any difference or either charge
                    // shows gross before the deductions.
                    if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001 &&
                            Math.abs(sales.getTax()) < 0.0001 && Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        // Each totals row is label, padding, amount, right-aligned to lineWidth.
                        // When label plus amount is longer than lineWidth, pad adds nothing and
                        // the row is longer than lineWidth.
                        text = this.app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        int len = lineWidth - text.length();
                        String amount = this.app.getAmountFormat().format(sales.getGrossAmount());
                        len = len - amount.length();

                        text = text + pad(" ", len) + amount;
                        printer.addText(text);
                        newLine();
                    }

                    if(!(Math.abs(sales.getDiscountAllItem()) < 0.0001)){
                        text = this.app.getResources().getString(R.string.text_receipt_discount)+ ": ";
                        int len = lineWidth - text.length();
                        // Discounts are printed in parentheses to show they are subtracted.
                        String amount = "(" + this.app.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
                        len = len - amount.length();

                        text = text + pad(" ", len) + amount;
                        printer.addText(text);
                        newLine();
                    }

                    if(!(Math.abs(sales.getDiscTotal()) < 0.0001)){
                        text = this.app.getResources().getString(R.string.text_receipt_discount_total)+ ": ";
                        int len = lineWidth - text.length();
                        String amount = "(" + this.app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                        len = len - amount.length();

                        text = text + pad(" ", len) + amount;
                        printer.addText(text);
                        newLine();
                    }

                    if(!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)){
                        text = this.app.getResources().getString(R.string.text_receipt_discount_poin)+ ": ";
                        int len = lineWidth - text.length();
                        String amount = "(" + this.app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
                        len = len - amount.length();

                        text = text + pad(" ", len) + amount;
                        printer.addText(text);
                        newLine();
                    }

                    if(!(Math.abs(sales.getServiceCharge()) < 0.0001)){
                        // The service charge label comes from the device store settings, not from
                        // string resources.
                        text = app.getDeviceStore().getServiceChargeText() + ": ";
                        int len = lineWidth - text.length();
                        String amount = this.app.getAmountFormat().format(sales.getServiceCharge());
                        len = len - amount.length();

                        text = text + pad(" ", len) + amount;
                        printer.addText(text);
                        newLine();
                    }

                    // Item tax and service-charge tax are summed into a single tax row, shown when
                    // the sum is not zero.
                    if(!(Math.abs((sales.getTax()+sales.getServiceChargeTax())) < 0.0001)){
                        text = app.getResources().getString(R.string.text_receipt_tax)+ ": ";
                        int len = lineWidth - text.length();
                        String amount = this.app.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax());
                        len = len - amount.length();

                        text = text + pad(" ", len) + amount;
                        printer.addText(text);
                        newLine();
                    }

                    text = app.getResources().getString(R.string.text_receipt_totalamount)+ ": ";
                    int len = lineWidth - text.length();
                    // The currency code is part of the right-aligned text, so its length counts
                    // against the padding.
                    String amount = this.app.getCurrencyCode()+ " " +this.app.getAmountFormat().format(sales.getTotalAmount());
                    len = len - amount.length();

                    text = text + pad(" ", len) + amount;
                    printer.addText(text);
                    newLine();

                    text = this.app.getResources().getString(R.string.text_receipt_totalquantity)+ ": ";
                    int lenQty = lineWidth - text.length();
                    String amountQty = this.app.getQuantityFormat().format(sales.getTotalQuantity());
                    // Both branches of the conditional yield 1, so total quantity always follows
                    // its label after a single space, whatever the width.
                    lenQty = (lenQty - amountQty.length()) > 0 ? 1 : 1;
                    text = text + pad(" ", lenQty) +  amountQty;
                    printer.addText(text);
                    newLine();

                    // The payment rows depend on the method type string. A type matching none of
                    // the five branches prints no payment rows, only the totals above.
                    Payment payment = sales.getPayment();
                    if ("T".equals(payMethod.getType())){
                        text = this.app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        len = lineWidth - text.length();
                        amount = this.app.getCurrencyCode()+ " " + this.app.getAmountFormat().format(payment.getPaid());
                        len = len - amount.length();

                        text = text + pad(" ", len) + amount;
                        // The fit test fails only when the padding went negative. Then the label
                        // is cut back out of the joined text and printed alone, and the amount is
                        // right-aligned on its own row.
                        if(text.length() <= lineWidth) {
                            printer.addText(text);
                            newLine();
                        }else{
                            printer.addText(text.substring(0, text.length() - amount.length()));
                            newLine();
                            text = pad(" ", lineWidth - amount.length()) + amount;
                            printer.addText(text);
                            newLine();
                        }

                        // The change row appears only in this branch and only when change is not
                        // zero within the tolerance.
                        if (!(Math.abs(payment.getChanges()) < 0.0001)) {
                            text = this.app.getResources().getString(R.string.text_receipt_change)+ ": ";
                            len = lineWidth - text.length();
                            amount = this.app.getCurrencyCode()+ " " + this.app.getAmountFormat().format(payment.getChanges());
                            len = len - amount.length();

                            text = text + pad(" ", len) + amount;
                            printer.addText(text);
                            newLine();
                        }
                    }else if("C".equals(payMethod.getType())){
                        text = this.app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        len = lineWidth - text.length();
                        amount = this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(payment.getPaid());
                        len = len - amount.length();

                        text = text + pad(" ", len) + amount;
                        if(text.length() <= lineWidth) {
                            printer.addText(text);
                            newLine();
                        }else{
                            printer.addText(text.substring(0, text.length() - amount.length()));
                            newLine();
                            text = pad(" ", lineWidth - amount.length()) + amount;
                            printer.addText(text);
                            newLine();
                        }

                        //print card holder name and masked card number
                        text = this.app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                        len = lineWidth - text.length();
                        // The card name fills the amount slot, so a long name gives no padding and
                        // a longer row.
                        amount = payment.getCardname();
                        len = len - amount.length();

                        text = text + pad(" ", len) + amount;
                        printer.addText(text);
                        newLine();

                        text = this.app.getResources().getString(R.string.text_receipt_cardno) + ": ";
                        len = lineWidth - text.length();
                        // At most the first four characters of the card number are kept before the
                        // fixed mask. "1234567890123456" prints as "1234-xxxx-xxxx-xxxx", and a
                        // two-character number keeps both characters.
                        int sub = 4;
                        if(payment.getCardno().length() < 4) sub = payment.getCardno().length();
                        amount = payment.getCardno().substring(0, sub)+"-xxxx-xxxx-xxxx";
                        len = len - amount.length();

                        text = text + pad(" ", len) + amount;
                        printer.addText(text);
                        newLine();

                    }else if("E".equals(payMethod.getType())){
                        text = this.app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        len = lineWidth - text.length();
                        amount = this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(payment.getPaid());
                        len = len - amount.length();

                        text = text + pad(" ", len) + amount;
                        if(text.length() <= lineWidth) {
                            printer.addText(text);
                            newLine();
                        }else{
                            printer.addText(text.substring(0, text.length() - amount.length()));
                            newLine();
                            text = pad(" ", lineWidth - amount.length()) + amount;
                            printer.addText(text);
                            newLine();
                        }

                    }else if("CR".equals(payMethod.getType())){
                        // This branch prints a due-date row first, right-aligned with the date
                        // format, then the usual payment row.
                        text = this.app.getResources().getString(R.string.form_text_paycr_duedate)+ ": ";
                        String baris = text;
                        int panjang = baris.length();
                        // The formatted due date is computed twice, once for its length and once
                        // for the text; both use the same format and value.
                        len = lineWidth - panjang - this.app.getDateFormat().format(payment.getDueDate()).length();
                        text = text + pad(" ", len) + this.app.getDateFormat().format(payment.getDueDate());
                        printer.addText(text);
                        newLine();

                    text = this.app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                    len = lineWidth - text.length();
                    amount = this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(payment.getPaid());
                    len = len - amount.length();

                    text = text + pad(" ", len) + amount;
                    if(text.length() <= lineWidth) {
                        printer.addText(text);
                        newLine();
                    }else{
                        printer.addText(text.substring(0, text.length() - amount.length()));
                        newLine();
                        text = pad(" ", lineWidth - amount.length()) + amount;
                        printer.addText(text);
                        newLine();
                    }

                    }else if("Q".equals(payMethod.getType())){
                        text = this.app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        len = lineWidth - text.length();
                        amount = this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(payment.getPaid());
                        len = len - amount.length();

                        text = text + pad(" ", len) + amount;
                        if(text.length() <= lineWidth) {
                            printer.addText(text);
                            newLine();
                        }else{
                            printer.addText(text.substring(0, text.length() - amount.length()));
                            newLine();
                            text = pad(" ", lineWidth - amount.length()) + amount;
                            printer.addText(text);
                            newLine();
                        }
                    }
                }else {
                    // The short layout's only summary row; it uses the same single-space spacing
                    // as the detailed total-quantity row.
                    text = this.app.getResources().getString(R.string.text_receipt_totalquantity)+ ": ";
                    int lenQty = lineWidth - text.length();
                    String amountQty = this.app.getQuantityFormat().format(sales.getTotalQuantity());
                    lenQty = (lenQty - amountQty.length()) > 0 ? 1 : 1;
                    text = text + pad(" ", lenQty) +  amountQty;
                    printer.addText(text);
                    newLine();
                }

                // Points rows print only for non-zero values, each after a blank row and with a
                // single space after the label, like the quantity row.
                if(sales.getEarningPoint() != 0){
                    newLine();
                    text = this.app.getResources().getString(R.string.text_receipt_earn_poin)+ ": ";
                    int earnLen = lineWidth - text.length();
                    String amountEarn = String.valueOf(sales.getEarningPoint());
                    earnLen = (earnLen - amountEarn.length()) > 0 ? 1 : 1;
                    text = text + pad(" ", earnLen) +  amountEarn;
                    printer.addText(text);
                    newLine();
                }

                if(sales.getDiscountPoint() != 0){
                    newLine();
                    text = this.app.getResources().getString(R.string.text_receipt_redeem_poin)+ ": ";
                    int earnLen = lineWidth - text.length();
                    String amountEarn = String.valueOf(sales.getDiscountPoint());
                    earnLen = (earnLen - amountEarn.length()) > 0 ? 1 : 1;
                    text = text + pad(" ", earnLen) +  amountEarn;
                    printer.addText(text);
                    newLine();
                }

                // The footer is added without a trailing newline, so the feed lines below end its
                // last row.
                newLine();
                if(this.app.getReceiptFooter() != null && !this.app.getReceiptFooter().isEmpty()){
                    printer.addText(this.app.getReceiptFooter());
                }

                // printers without the standard feed are not sent a cut command
                if(!standardFeed){
                    // The continue skips the cut below, so these models get four feed lines and no
                    // cut, and the loop moves on to the next copy.
                    printer.addFeedLine(4);
                    continue;
                }else{
                    printer.addFeedLine(2);
                }

            } catch (Epos2Exception e) {
                return false;
            }

            try {
                // Cut and feed-position errors are caught and dropped, so a printer that rejects
                // them still ends this copy as successful.
                printer.addCut(1);
                printer.addFeedPosition(3);
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return true;
    }

    /**
     * Same logic as repeatText: a zero or negative size gives an empty string, which the layout
     * code relies on when a row overflows.
     */
    public String pad(String c, int size) {
        StringBuffer buff = new StringBuffer();
        for (int i=1; i<=size; i++){
            buff.append(c);
        }
        return buff.toString();
    }

    /**
     * Adds a newline to the printer buffer; its Epos2Exception passes to printReceipt, which then
     * returns false.
     */
    public void newLine() throws Epos2Exception {
        printer.addText("\n");
    }

    public User getCashier() {
        return cashier;
    }

    public boolean getDetailed() {
        return detailed;
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    /**
     * Read through getDetailed at each layout branch, so it must be set before printReceipt for
     * the full layout to appear.
     */
    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }
}
