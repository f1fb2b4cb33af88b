/*
 * Builds a whole sales receipt as one text string laid out for a 32-character line and sends it
 * over the static BluetoothConnection. An optional logo image goes first. Callers set the cashier,
 * copy flag, logo path, payment method and price visibility through setters, then call
 * printReceipt. printReceipt writes the logo as a raster command from PrinterCommands. It then
 * appends header, item lines, totals, payment rows chosen by the method's type code, loyalty
 * points and footer to a StringBuilder. Finally it writes that as bytes, feeds four lines and
 * disconnects. Which optional parts appear is read from the application object at each call.
 */
package app.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Prints a sales receipt as plain text, with an optional logo, to a Bluetooth printer.
 */
public class TextReceiptPrinter {

    private Sales sales;

    private Context context;
    private iReapApplication app;

    /**
     * Its type code picks the payment block. It is read only when showPrice is true.
     */
    private PayMethod payMethod;
    /**
     * When false, the receipt leaves out unit prices, line amounts, discounts, taxes, totals and
     * payment rows. Only quantities and the total quantity remain.
     */
    private boolean showPrice;

    float lineSpacing = 24.0F;

    /**
     * When true, a centred copy banner with its own separator line is printed after the header.
     */
    private boolean copy = false;

    private DecimalFormat decimalFormat = new DecimalFormat("##.##");

    private User cashier;

    /**
     * The logo prints only when this path is non-empty, differs from the setting_summary_pathLogo
     * text and names an existing file.
     */
    private String logoPath;

    public TextReceiptPrinter(Context context, Sales sales, iReapApplication app) {
        this.sales = sales;
        this.app = app;
        this.context = context;
    }

    public void printReceipt() {
        try {
            // If connect returns false, nothing is written and the method returns without calling
            // disconnect.
            if(BluetoothConnection.connect(context, app)) {
                // A path equal to the setting_summary_pathLogo resource text is treated the same
                // as no logo being set.
                if(app.getPrintLogo() && !logoPath.equals("") && !logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))) {
                    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                    // RGB_565 stores two bytes per pixel instead of four, halving the memory the
                    // decoded logo takes.
                    bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmpFactoryOptions.inPurgeable = true;
                    bmpFactoryOptions.inInputShareable = true;

                    Bitmap logo;

                    File file = new File(logoPath);
                    // A missing file skips the logo without any message; the text part of the
                    // receipt still prints.
                    if(file.exists()){
                        FileInputStream logoStream = new FileInputStream(file);
                        logo = BitmapFactory.decodeStream(logoStream, null, bmpFactoryOptions);
                        logoStream.close();

                        // Centre alignment is set only around the image. It is put back to left
                        // before the text so the space-padded columns line up from the left edge.
                        BluetoothConnection.write(PrinterCommands.alignCenter());
                        BluetoothConnection.write(PrinterCommands.rasterImageCommand(logo));
                        BluetoothConnection.write(PrinterCommands.alignLeft());
                        // The bitmap is recycled once its raster command has been built and
                        // written, since nothing uses it afterwards.
                        if (logo != null && !logo.isRecycled()) logo.recycle();
                        BluetoothConnection.write(PrinterCommands.feedLines(2));
                    }
                }

                StringBuilder sb = new StringBuilder();
                // An empty header title adds no line at all rather than a blank one.
                if(!"".equals(app.getPrintHeaderTitle())) {
                    sb.append(app.getPrintHeaderTitle());
                    sb.append("\n");
                }
                sb.append(app.getStoreName()); sb.append("\n");
                if(app.getPrintStoreAddress()) {
                    if(app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) { sb.append(app.getStoreStreet()); sb.append("\n"); }
                    if(app.getStoreCity() != null && !"".equals(app.getStoreCity())) { sb.append(app.getStoreCity()); sb.append("\n"); }
                    if(app.getStoreState() != null && !"".equals(app.getStoreState())) { sb.append(app.getStoreState()); sb.append("\n"); }
                    if(app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) { sb.append(app.getStoreCountry()); sb.append("\n"); }
                    if(app.getStorePhone() != null && !"".equals(app.getStorePhone())) { sb.append(app.getStorePhone()); sb.append("\n"); }
                }
                sb.append("================================");sb.append("\n");

                if(app.getPrintStoreTax()) { sb.append(app.getResources().getString(R.string.text_receipt_tax_id)); sb.append(": "); sb.append(app.getStoreTax()); sb.append("\n"); }
                sb.append(app.getResources().getString(R.string.text_receipt_date)); sb.append(": "); sb.append(app.getDateFormat().format(sales.getDocDate())); sb.append("\n");
                // This time comes from new Date() at the moment of printing, unlike the document
                // date above. A reprint therefore shows when it was printed.
                if(app.getPrintedDate()) {
                    sb.append(app.getResources().getString(R.string.text_receipt_transaction)); sb.append(": "); sb.append(app.getDateTimeFormat().format(new Date())); sb.append("\n");
                }
                sb.append(app.getResources().getString(R.string.text_receipt_salesno)); sb.append(": "); sb.append(sales.getDocNum()); sb.append("\n");
                // The hold number row prints only for a non-null, non-empty value.
                if(sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
                    sb.append(app.getResources().getString(R.string.text_printorder_name));
                    sb.append(": ");
                    sb.append(sales.getHoldNo());
                    sb.append("\n");
                }
                // The cashier row needs both the print-user setting and a cashier given through
                // setCashier.
                if(app.getPrintUserLogin() && getCashier() != null) { sb.append(app.getResources().getString(R.string.text_receipt_cashier)); sb.append(": "); sb.append(getCashier().getFullName()); sb.append("\n"); }
                if(sales.getPartner() != null) {
                    sb.append(app.getResources().getString(R.string.text_receipt_customer)); sb.append(": "); sb.append(sales.getPartner().getName()); sb.append("\n");
                    // Customer address lines sit inside the partner check, so they never print
                    // without the customer name row.
                    if(app.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            sb.append(sales.getPartner().getAddress()); sb.append("\n");
                        }
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            sb.append(sales.getPartner().getCity()); sb.append("\n");
                        }
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            sb.append(sales.getPartner().getState()); sb.append("\n");
                        }
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            sb.append(sales.getPartner().getCountry()); sb.append("\n");
                        }
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            sb.append(sales.getPartner().getPostal()); sb.append("\n");
                        }
                    }
                }
                sb.append("================================");sb.append("\n");
                // Centring measures the whole banner with its asterisks: a 4-character copy word
                // gives a 16-character banner and (32 - 16) / 2 = 8 leading spaces.
                if(copy) {
                    String str = "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *";
                    int strLn = str.length();
                    sb.append(repeat(" ", (32 - strLn) / 2)); sb.append("* * * "); sb.append(app.getResources().getString(R.string.text_receipt_copy)); sb.append(" * * *");  sb.append("\n");
                    sb.append("================================");sb.append("\n");
                }

                // Each item prints, in order: optional code, wrapped description, quantity row,
                // optional discount and tax, optional team members and an optional wrapped note.
                for (Sales.Line i: sales.getLines()) {
                    if(app.getPrintItemCode()) {
                        sb.append(i.getArticle().getItemCode());
                        sb.append("\n");
                    }
                    // Wraps the description in 32-character pieces: a 70-character name prints as
                    // 32, 32 and 6 characters. The exactly-32 and shorter branches both print the
                    // rest and end the loop. An empty description prints no line.
                    String s = i.getArticle().getDescription();
                    while (s.length() > 0){
                        String p = "";
                        if(s.length()>32) {
                            p = s.substring(0, 32);
                            s = s.substring(32);
                            sb.append(p);
                            sb.append("\n");
                        }
                        else if(s.length() == 32) {
                            sb.append(s);
                            sb.append("\n");
                            s = "";
                        }
                        else {
                            sb.append(s);
                            sb.append("\n");
                            s="";
                        }
                    }

                    String unt;
                    if(this.isShowPrice()) {
                        // With prices shown, the left part reads quantity, unit and unit price,
                        // such as "  2 pcs x 5,000", and the gross line amount goes on the right.
                        unt = "  " + app.getQuantityFormat().format(i.getQuantity()) + " " + i.getArticle().getUom() + " x " + app.getAmountFormat().format(i.getPrice());
                    } else {
                        unt = "  " + app.getQuantityFormat().format(i.getQuantity()) + " " + i.getArticle().getUom();
                    }
                    int Un =  unt.length();
                    String amt = this.isShowPrice() ? app.getAmountFormat().format(i.getGrossAmount()) : "";
                    // jumlahChar is the gap between the two parts. For example, a 15-character unt
                    // and a 6-character amt leave 32 - 15 - 6 = 11 spaces.
                    int jumlahChar = 32 - Un - amt.length();
                    String line = unt + repeat(" ", jumlahChar) + amt;
                    // When the parts do not fit with at least one space between them, the quantity
                    // part takes its own line and the amount is right-aligned on the next. With
                    // prices hidden, amt is empty, so a short unt stays on one line padded with
                    // trailing spaces.
                    if(line.length()>32 || jumlahChar <=0) {
                        sb.append(unt); sb.append("\n");
                        sb.append(repeat(" ", 32 - amt.length())); sb.append(amt); sb.append("\n");
                    }
                    else {
                        sb.append(line); sb.append("\n");
                    }

                    if(this.isShowPrice()) {
                        // A nonzero item discount prints in parentheses on its own line, not
                        // right-aligned.
                        if (i.getDiscount() != 0) {
                            String disc = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(i.getDiscount()) + ")";
                            sb.append(disc);
                            sb.append("\n");
                        }
                        // Item tax is shown only when getPrintTaxPerItem() is true and its magnitude
                        // is at least 0.0001. That keeps floating-point residue from printing as a
                        // zero tax line.
                        if (app.getPrintTaxPerItem() && !(Math.abs(i.getTax()) < 0.0001)) {
                            String tax = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(i.getTax());
                            sb.append(tax);
                            sb.append("\n");
                        }
                    }
                    // Team rows come from formatted resource strings, and a blank full name falls
                    // back to the member's email. No newline is appended here, so any line break
                    // has to come from the resource text.
                    if(app.getPrintSalesTeam()) {
                        if(i.getTeam1() != null) {
                            if(!i.getTeam1().getFullName().trim().isEmpty())
                                sb.append(app.getResources().getString(R.string.text_print_team1, i.getTeam1().getFullName()));
                            else
                                sb.append(app.getResources().getString(R.string.text_print_team1, i.getTeam1().getEmail()));
                        }
                        if(i.getTeam2() != null) {
                            if(!i.getTeam2().getFullName().trim().isEmpty())
                                sb.append(app.getResources().getString(R.string.text_print_team2, i.getTeam2().getFullName()));
                            else
                                sb.append(app.getResources().getString(R.string.text_print_team2, i.getTeam2().getEmail()));
                        }
                    }
                    // The note gets a "*) " prefix, then each of its own lines is wrapped at 32
                    // characters. An empty line from split prints nothing, because the while loop
                    // is skipped.
                    if(app.getPrintNote()) {
                        if(i.getNote() != null && !i.getNote().isEmpty()) {
                            String note = "*) " + i.getNote();
                            for(String nt: note.split("\n")) {
                                String next = "";
                                while (!nt.isEmpty()) {
                                    if (nt.length() > 32) {
                                        next = nt.substring(0, 32);
                                        nt = nt.substring(32);
                                        sb.append(next);
                                        sb.append("\n");
                                    } else {
                                        sb.append(nt);
                                        sb.append("\n");
                                        nt = "";
                                    }
                                }
                            }
                        }
                    }
                }

                sb.append("================================");sb.append("\n");
                String unt;
                int Un;
                String amt;
                int jumlahChar;
                if(this.isShowPrice()) {
                    // The gross row is left out only when gross equals net and both tax and
                    // service charge are zero. Every 0.0001 test in this section treats tiny
                    // floating-point remainders as zero.
                    if(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001 &&
                       Math.abs(sales.getTax()) < 0.0001 &&
                       Math.abs(sales.getServiceCharge()) < 0.0001) {

                    } else {
                        unt = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        Un = unt.length();
                        amt = app.getAmountFormat().format(sales.getGrossAmount());
                        jumlahChar = 32 - Un;
                        int jml = jumlahChar - amt.length();
                        sb.append(unt + repeat(" ", jml) + amt);
                        sb.append("\n");
                    }

                    // Each discount row prints only when nonzero and shows its amount in
                    // parentheses, right-aligned like the other total rows.
                    if(Math.abs(sales.getDiscountAllItem()) < 0.0001) {

                    } else {
                        unt = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        Un = unt.length();
                        amt = "(" + app.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
                        jumlahChar = 32 - Un;
                        int jml = jumlahChar - amt.length();
                        sb.append(unt + repeat(" ", jml) + amt);
                        sb.append("\n");
                    }

                    if(Math.abs(sales.getDiscTotal()) < 0.0001) {

                    } else {
                        unt = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        Un = unt.length();
                        amt = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                        jumlahChar = 32 - Un;
                        int jml = jumlahChar - amt.length();
                        sb.append(unt + repeat(" ", jml) + amt);
                        sb.append("\n");
                    }

                    // Point discount uses the same right-aligned, parenthesised layout as the
                    // discount rows above, with its own variable names.
                    if(Math.abs(sales.getDiscountAmountPoint()) < 0.0001) {
                        //do nothing...
                    } else {
                        String nm = app.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
                        int n = nm.length();
                        String num = "(" + app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
                        int jml = 32 - n;
                        int jp;
                        jp = jml - num.length();
                        String spas = repeat(" ", jp);
                        sb.append(nm);
                        sb.append(spas);
                        sb.append(num);
                        sb.append("\n");
                    }

                    if(Math.abs(sales.getServiceCharge()) < 0.0001) {

                    } else {
                        // The service-charge label comes from the device store settings rather
                        // than from a resource string.
                        unt = app.getDeviceStore().getServiceChargeText() + ": ";
                        Un = unt.length();
                        amt = app.getAmountFormat().format(sales.getServiceCharge());
                        jumlahChar = 32 - Un;
                        int jml = jumlahChar - amt.length();
                        sb.append(unt); sb.append(repeat(" ", jml)); sb.append(amt);
                        sb.append("\n");
                    }

                    // Item tax and service-charge tax print as one figure: tax 1000 and
                    // service-charge tax 50 give a single row of 1050.
                    if(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001) {

                    } else {
                        unt = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        Un = unt.length();
                        amt = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                        jumlahChar = 32 - Un;
                        int jml = jumlahChar - amt.length();
                        sb.append(unt + repeat(" ", jml) + amt);
                        sb.append("\n");
                    }

                    // Whenever prices are shown, the total row is printed, with the currency code
                    // before the amount.
                    unt = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    Un = unt.length();
                    amt = app.getCurrencyCode()+ " " + app.getAmountFormat().format(sales.getTotalAmount());
                    jumlahChar = 32 - Un;
                    int jml = jumlahChar - amt.length();
                    sb.append(unt + repeat(" ", jml) + amt);
                    sb.append("\n");

                    unt = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    Un = unt.length();
                    amt = app.getQuantityFormat().format(sales.getTotalQuantity());
                    // Total quantity is not right-aligned; it follows its label after a single
                    // space.
                    jumlahChar = 1;
                    sb.append(unt + repeat(" ", jumlahChar) + amt);
                    sb.append("\n");

                    // Payment rows depend on the type code. T adds a change row when change is
                    // nonzero. C adds card holder and masked card number. CR puts a due date
                    // before the payment. E and Q print only the payment row. Any other code
                    // prints no payment rows.
                    Payment pm = sales.getPayment();
                    if("T".equals(payMethod.getType())) {
                        String nm = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        int n = nm.length();
                        String num = app.getCurrencyCode() + " " + app.getAmountFormat().format(pm.getPaid());
                        int jml2 = 32 - n;
                        int jp = jml2 - num.length();
                        String sp = repeat(" ", jp) + num;
                        int l = (nm + sp).length();
                        // When label and amount together pass 32 characters, they take two lines,
                        // with the amount right-aligned on the second.
                        if (l <= 32) {
                            sb.append(nm + sp);
                            sb.append("\n");
                        } else {
                            sb.append(nm);
                            sb.append("\n");
                            sb.append(repeat(" ", 32 - num.length()) + num);
                            sb.append("\n");
                        }

                        // A zero change amount prints no change row, for example when the tender
                        // equals the total exactly.
                        if(Math.abs(pm.getChanges()) < 0.0001) {
                            //do nothing
                        }
                        else {
                            nm = app.getResources().getString(R.string.text_receipt_change) + ": ";
                            n = nm.length();
                            num = app.getCurrencyCode() + " " + app.getAmountFormat().format(pm.getChanges());
                            jml2 = 32 - n;
                            jp = jml2 - num.length();
                            sp = repeat(" ", jp) + num;
                            sb.append(nm + sp);
                            sb.append("\n");
                        }
                    }
                    else if("C".equals(payMethod.getType())) {
                        String nm = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        int n = nm.length();
                        String num = app.getCurrencyCode() + " " + app.getAmountFormat().format(pm.getPaid());
                        int jml2 = 32 - n;
                        int jp = jml2 - num.length();
                        String sp = repeat(" ", jp) + num;
                        int l = (nm + sp).length();
                        if (l <= 32) {
                            sb.append(nm + sp);
                            sb.append("\n");
                        } else {
                            sb.append(nm);
                            sb.append("\n");
                            sb.append(repeat(" ", 32 - num.length()) + num);
                            sb.append("\n");
                        }

                        //card name
                        nm = app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                        n = nm.length();
                        num = pm.getCardname();
                        jml2 = 32 - n;
                        jp = jml2 - num.length();
                        sp = repeat(" ", jp) + num;
                        sb.append(nm + sp);
                        sb.append("\n");

                        //card no
                        nm = app.getResources().getString(R.string.text_receipt_cardno) + ": ";
                        n = nm.length();
                        // Only the first four characters of the card number are kept and followed
                        // by fixed mask groups, giving 19 characters such as
                        // "1234-xxxx-xxxx-xxxx". A shorter number is kept whole before the mask.
                        if(pm.getCardno().length() < 4) {
                            num = pm.getCardno().substring(0, pm.getCardno().length()) + "-xxxx-xxxx-xxxx";
                        }
                        else {
                            num = pm.getCardno().substring(0, 4) + "-xxxx-xxxx-xxxx";
                        }
                        jml2 = 32 - n;
                        jp = jml2 - num.length();
                        sp = repeat(" ", jp) + num;
                        sb.append(nm + sp);
                        sb.append("\n");
                    }
                    else if("E".equals(payMethod.getType())) {
                        //__________________________________
                        //| Electronic Cash       Rp 20.000 |
                        //|___________________________________
                        String nm = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        int n = nm.length();
                        String num = app.getCurrencyCode()+ " " + app.getAmountFormat().format(pm.getPaid());
                        int jml2 = 32 - n;
                        int jp;
                        jp = jml2 - num.length();
                        String sp = repeat(" ", jp);
                        int l = (nm + sp + num).length();
                        if (l <= 32) {
                            sb.append(nm + sp + num);
                            sb.append("\n");
                        } else {
                            sb.append(nm);
                            sb.append("\n");
                            sb.append(repeat(" ", 32 - num.length()) + num);
                            sb.append("\n");
                        }
                    }
                    else if("CR".equals(payMethod.getType())) {
                        //due date
                        String nm = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
                        // The due date is right-aligned like an amount and printed before the
                        // payment row for this method.
                        int n = nm.length();
                        String num =  app.getDateFormat().format(pm.getDueDate());
                        int jml2 = 32 - n;
                        int jp;
                        jp = jml2 - num.length();
                        String sp = repeat(" ", jp);
                        sb.append(nm + sp + app.getDateFormat().format(pm.getDueDate()));
                        sb.append("\n");

                        nm = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        n = nm.length();
                        num = app.getCurrencyCode()+ " " + app.getAmountFormat().format(pm.getPaid());
                        jml2 = 32 - n;
                        jp = jml2 - num.length();
                        sp = repeat(" ", jp);
                        int l = (nm + sp + num).length();
                        if (l <= 32) {
                            sb.append(nm + sp + num);
                            sb.append("\n");
                        } else {
                            sb.append(nm);
                            sb.append("\n");
                            sb.append(repeat(" ", 32 - num.length()) + num);
                            sb.append("\n");
                        }
                    }
                    else if("Q".equals(payMethod.getType())) {
                        String nm = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        int n = nm.length();
                        String num = app.getCurrencyCode()+ " " + app.getAmountFormat().format(pm.getPaid());
                        int jml2 = 32 - n;
                        int jp;
                        jp = jml2 - num.length();
                        String sp = repeat(" ", jp);
                        int l = (nm + sp + num).length();
                        if (l <= 32) {
                            sb.append(nm);
                            sb.append(sp);
                            sb.append(num);
                            sb.append("\n");
                        } else {
                            sb.append(nm);
                            sb.append("\n");
                            sb.append(repeat(" ", 32 - num.length()));
                            sb.append(num);
                            sb.append("\n");
                        }
                    }
                }
                else {
                    // With prices hidden, the totals section holds only the total quantity.
                    unt = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    Un = unt.length();
                    amt = app.getQuantityFormat().format(sales.getTotalQuantity());
                    jumlahChar = 1;
                    sb.append(unt + repeat(" ", jumlahChar) + amt);
                    sb.append("\n");
                }

                // Earned and redeemed points print outside the price check, so they appear even
                // when prices are hidden, each after a blank line.
                if(sales.getEarningPoint() != 0) {
                    sb.append("\n");
                    unt = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
                    Un = unt.length();
                    amt = String.valueOf(sales.getEarningPoint());
                    jumlahChar = 1;
                    sb.append(unt + repeat(" ", jumlahChar) + amt);
                    sb.append("\n");
                }

                if(sales.getDiscountPoint() != 0) {
                    sb.append("\n");
                    unt = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
                    Un = unt.length();
                    amt = String.valueOf(sales.getDiscountPoint());
                    jumlahChar = 1;
                    sb.append(unt + repeat(" ", jumlahChar) + amt);
                    sb.append("\n");
                }

                sb.append("\n");

                // The footer text is appended as is, so any line breaks inside it come from the
                // setting itself.
                if(app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                    sb.append(app.getReceiptFooter());
                    sb.append("\n");
                }

                //send data to bluetooth printer
                BluetoothConnection.write(sb.toString().getBytes());
                // Four extra line feeds follow the text before the connection is closed.
                BluetoothConnection.write(PrinterCommands.feedLines(4));

                // Reached only after a successful connect and a complete write; failures go to the
                // catch block, which disconnects as well.
                BluetoothConnection.disconnect(context);
            }
        } catch (Exception ex) {
            // Any failure, such as an unreadable logo file or a formatting error, is logged with
            // its stack trace and the connection is closed. Part of the receipt, such as the logo,
            // may already have been sent.
            Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()), ex);
            BluetoothConnection.disconnect(context);
        }
    }

    /**
     * Appends s jml times. A count of zero or less returns an empty string, so text wider than the
     * 32-character line simply gets no padding.
     */
    public String repeat(String s, int jml) {
        StringBuffer sb = new StringBuffer();
        for(int i = 1; i<= jml; i++ ) {
            sb.append(s);
        }
        return sb.toString();
    }

    public User getCashier() {
        return cashier;
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    public boolean isShowPrice() {
        return showPrice;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
    }
}
