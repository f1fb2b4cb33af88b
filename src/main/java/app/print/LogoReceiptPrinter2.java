package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class LogoReceiptPrinter2 {

    /**
     * Printed between the header, item and totals blocks; its 32 characters match
     * SEPARATOR_CHARS_LENGTH, so it spans the full paper width.
     */
    private static final String LINE_SEPARATOR = "================================";
    /**
     * Every wrap and alignment below works against this width: long text is cut into pieces of
     * exactly this many characters, and right-aligned values are padded so they end at this
     * column.
     */
    private static final int SEPARATOR_CHARS_LENGTH = 32;

    private BluetoothDevice device;
    private SalesOrder order;
    private iReapApplication app;
    /**
     * Created in the constructor but not connected there; printReceipt opens it, closes it when
     * done and then drops the reference.
     */
    private bluetooth.BluetoothPrinter printer;
    private DecimalFormat decimalFormat = new DecimalFormat("##.##");
    /**
     * Read by printReceipt only when logo printing is enabled, and equals is called on it there,
     * so it must be set to a non-null value before printing in that case.
     */
    private String logoPath;
    /**
     * Printed only when the application's print-user-login setting is on; a null salesman leaves
     * the salesman line out.
     */
    private User salesman;
    /**
     * Chooses the detailed layout, with unit price, line amount, discount, tax and the money
     * totals; when false, only quantities and the total quantity are printed. Defaults to false
     * until setDetailed is called.
     */
    private boolean detailed;

    public User getSalesman() {
        return salesman;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public LogoReceiptPrinter2(BluetoothDevice device, SalesOrder order, iReapApplication app) {
        this.device = device;
        this.order = order;
        this.app = app;
        this.printer = new bluetooth.BluetoothPrinter();
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }


    /**
     * Runs the whole print on the calling thread: connect, write every section in order, then
     * close. If connect fails, only an error is logged and nothing prints. Any exception after
     * connecting is caught and only its message is logged, so a receipt can stop partway through.
     */
    public void printReceipt() {

        if(printer.connect(device)){
            try{
                printer.initialize();
                printer.printLine("");
                if(app.getPrintLogo()) {
                    // The path counts as unset when it is empty or still equals the
                    // setting_summary_pathLogo string, so that text is never opened as a file.
                    if (logoPath.equals("") || logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))) {
                        // no logo configured
                    } else {
                        // Decodes as ARGB_4444, which takes two bytes per pixel instead of the
                        // four of ARGB_8888, and marks the bitmap purgeable and shareable on
                        // Android versions that honour those flags, keeping the decoded logo's
                        // memory small.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        File file = new File(logoPath);
                        // A path that names no existing file skips the whole logo, including the
                        // prefix, suffix and trailer commands.
                        if (file.exists()) {
                            FileInputStream logoStream = new FileInputStream(file);
                            Bitmap bmp = BitmapFactory.decodeStream(logoStream, null, options);
                            logoStream.close();
                            // The prefix, suffix and trailer commands are written even when
                            // decoding gave null, so in that case only the image data is missing
                            // between them.
                            this.printer.write(escpos.PrinterCommands.LOGO_PREFIX);
                            // decodeStream returns null for a file it cannot decode; the image is
                            // then left out. The bitmap is recycled right after it is sent so its
                            // pixel memory is freed before the rest of the receipt prints.
                            if (bmp != null) {
                                this.printer.printImage(bmp);
                                if (!bmp.isRecycled()) {
                                    bmp.recycle();
                                }
                            }
                            this.printer.write(escpos.PrinterCommands.LOGO_SUFFIX);
                            this.printer.write(escpos.PrinterCommands.LOGO_TRAILER);
                        }
                    }
                }

                // The title, a blank line and the store name always print. Each store address
                // field prints only when store-address printing is on and the field is neither
                // null nor empty.
                printer.printLine(app.getResources().getString(R.string.text_receipt_order));
                printer.printLine("");
                printer.printLine(app.getStoreName());
                if (app.getPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        printer.printLine(app.getStoreStreet());
                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        printer.printLine(app.getStoreCity());
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        printer.printLine(app.getStoreState());
                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        printer.printLine(app.getStoreCountry());
                    }
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        printer.printLine(app.getStorePhone());
                    }
                }
                printer.printLine(LINE_SEPARATOR);
                // The date line shows the order's document date; the optional transaction line
                // shows the moment of printing, formatted with the application's date-time format.
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(order.getDocDate()));
                if (app.getPrintedDate()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                }
                printer.printLine(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + order.getDocNum());
                if (app.getPrintUserLogin() && getSalesman() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_salesman) + ": " + getSalesman().getFullName());
                }
                // Without a partner the whole customer block is left out, address lines included.
                if (order.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + order.getPartner().getName());
                    // Partner address lines are gated by getPrintCustomerAddress(), and each null
                    // or empty field is skipped.
                    if (app.getPrintCustomerAddress()){
                        if(order.getPartner().getAddress() != null && !order.getPartner().getAddress().isEmpty())
                            printer.printLine(order.getPartner().getAddress());
                        if(order.getPartner().getCity() != null && !order.getPartner().getCity().isEmpty())
                            printer.printLine(order.getPartner().getCity());
                        if(order.getPartner().getState() != null && !order.getPartner().getState().isEmpty())
                            printer.printLine(order.getPartner().getState());
                        if(order.getPartner().getCountry() != null && !order.getPartner().getCountry().isEmpty())
                            printer.printLine(order.getPartner().getCountry());
                        if(order.getPartner().getPostal() != null && !order.getPartner().getPostal().isEmpty())
                            printer.printLine(order.getPartner().getPostal());
                    }
                }
                printer.printLine(LINE_SEPARATOR);
                // Each order line prints in this order: optional item code, the wrapped
                // description, the quantity line, then in detailed mode its discount and tax, then
                // optional sales team and note lines.
                for (SalesOrderLine line : order.getLines()) {
                    if (app.getPrintItemCode())
                        printer.printLine(line.getArticle().getItemCode());
                    // The description is cut into 32-character pieces. For example, a 70-character
                    // description prints as lines of 32, 32 and 6 characters, and an empty
                    // description prints nothing.
                    String itemDesc=line.getArticle().getDescription();
                    while(itemDesc.length()>0){
                        if(itemDesc.length()> SEPARATOR_CHARS_LENGTH){
                            String tmp=itemDesc.substring(0, SEPARATOR_CHARS_LENGTH);
                            itemDesc=itemDesc.substring(SEPARATOR_CHARS_LENGTH);
                            printer.printLine(tmp);
                        }else if(itemDesc.length()==SEPARATOR_CHARS_LENGTH){
                            printer.printLine(itemDesc);
                            itemDesc="";
                        }else{
                            printer.printLine(itemDesc);
                            itemDesc="";
                        }
                    }
                    String itemLine;
                    // Detailed lines show quantity, unit of measure and unit price, and the line's
                    // gross amount is then right-aligned; summary lines show only quantity and
                    // unit.
                    if (isDetailed())
                        itemLine = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    else
                        itemLine = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    // Padding fills the gap so the amount ends at column 32. Example: "  2 PCS x
                    // 10.00" is 15 characters and the amount "20.00" is 5, so space = 32 - 15 - 5
                    // = 12 and the finished line is exactly 32 long.
                    int space = SEPARATOR_CHARS_LENGTH - itemLine.length();
                    String amount = isDetailed() ? app.getAmountFormat().format(line.getGrossAmount()) : "";
                    space -= amount.length();
                    itemLine += repeat(" ", space) + amount;
                    // When the text and the amount do not fit with at least one space between
                    // them, the text prints alone and the amount goes right-aligned on the next
                    // line. Example: a 30-character text and a 5-character amount give space = -3,
                    // so repeat adds nothing and the line is 35 long; the first 30 characters
                    // print, then 27 spaces plus the amount. In summary mode the amount is empty,
                    // so a text of exactly 32 characters takes this branch and is followed by a
                    // line of 32 spaces.
                    if(itemLine.length()<=SEPARATOR_CHARS_LENGTH && space>0)
                        this.printer.printLine(itemLine);
                    else{
                        this.printer.printLine(itemLine.substring(0, itemLine.length()-amount.length()));
                        String spaces = repeat(" ", SEPARATOR_CHARS_LENGTH-amount.length());
                        amount = spaces + amount;
                        this.printer.printLine(amount);
                    }

                    if (isDetailed()) {
                        // The line discount is shown in parentheses whenever it is not exactly
                        // zero. The per-line tax also needs the tax-per-item setting, and tax
                        // within 0.0001 of zero counts as none.
                        if (line.getDiscount() != 0) {
                            String discount = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.printLine(discount);
                        }
                        if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                            String tax = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                            printer.printLine(tax);
                        }
                    }

                    // Each assigned team member prints through a formatted string resource, using
                    // the full name unless it is blank after trimming, in which case the email is
                    // used.
                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty())
                                this.printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            else
                                this.printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                        }
                        if (line.getTeam2() != null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty())
                                this.printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            else
                                this.printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                        }
                    }

                    // A note gets a "*) " prefix, is split at newlines, and each piece is wrapped
                    // at 32 characters. Empty pieces from consecutive newlines print nothing,
                    // because the loop needs at least one character. Example: a 40-character note
                    // becomes a 43-character line, printed as 32 characters and then 11.
                    if (app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                        String notes = ('*' + ") " + line.getNote());
                        String[] linesNotes = notes.split("\n");
                        for (String lineNote : linesNotes) {
                            String remainder = lineNote;
                            while (remainder.length() >= 1) {
                                String tmp = "";
                                if (remainder.length() > SEPARATOR_CHARS_LENGTH) {
                                    tmp = remainder.substring(0, SEPARATOR_CHARS_LENGTH);
                                    remainder = remainder.substring(SEPARATOR_CHARS_LENGTH);
                                    printer.printLine(tmp);
                                } else {
                                    printer.printLine(remainder);
                                    remainder = "";
                                }
                            }

                        }
                    }
                }
                printer.printLine(LINE_SEPARATOR);

                if (isDetailed()) {

                    // Throughout the totals, values within 0.0001 of zero count as zero. The gross
                    // amount line appears only when gross and total can differ: gross differs from
                    // net, or there is tax or a service charge.
                    if (!(Math.abs(order.getGrossAmount() - order.getNetAmount()) < 0.0001) || !(Math.abs(order.getTax()) < 0.0001) || !(Math.abs(order.getServiceCharge()) < 0.0001)) {
                        String grossAmount = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        int space = SEPARATOR_CHARS_LENGTH - grossAmount.length();
                        String poundamount = app.getAmountFormat().format(order.getGrossAmount());
                        space -= poundamount.length();
                        grossAmount += repeat(" ", space) + poundamount;
                        printer.printLine(grossAmount);
                    }
                    // Discounts print in parentheses, right-aligned to column 32. For example, a
                    // 10-character label "Discount: " and "(5.00)" get 32 - 10 - 6 = 16 spaces
                    // between them.
                    if (!(Math.abs(order.getDiscountAllItem()) < 0.0001)) {
                        String discountAmount = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        int space = SEPARATOR_CHARS_LENGTH - discountAmount.length();
                        String discountItem = "(" + app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
                        space -= discountItem.length();
                        discountAmount += repeat(" ", space) + discountItem;
                        printer.printLine(discountAmount);
                    }
                    if (!(Math.abs(order.getDiscTotal()) < 0.0001)) {
                        String discountAmount = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        int space = SEPARATOR_CHARS_LENGTH - discountAmount.length();
                        String discountItem = "(" + app.getAmountFormat().format(order.getDiscTotal()) + ")";
                        space -= discountItem.length();
                        discountAmount += repeat(" ", space) + discountItem;
                        printer.printLine(discountAmount);
                    }
                    if (!(Math.abs(order.getServiceCharge()) < 0.0001)) {
                        // The service charge label comes from the order's warehouse, so getWhs
                        // must return non-null whenever a service charge is present.
                        String serviceChargeAmount = order.getWhs().getServiceChargeText() + ": ";
                        int space = SEPARATOR_CHARS_LENGTH - serviceChargeAmount.length();
                        String serviceChargeItem = app.getAmountFormat().format(order.getServiceCharge());
                        space -= serviceChargeItem.length();
                        serviceChargeAmount += repeat(" ", space) + serviceChargeItem;
                        printer.printLine(serviceChargeAmount);
                    }

                    // Order tax and service-charge tax are added together and printed as a single
                    // tax figure.
                    if (!(Math.abs(order.getTax()+order.getServiceChargeTax()) < 0.0001)) {
                        String taxAmount = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        int space = SEPARATOR_CHARS_LENGTH - taxAmount.length();
                        String saleTax = app.getAmountFormat().format(order.getTax()+order.getServiceChargeTax());
                        space -= saleTax.length();
                        taxAmount += repeat(" ", space) + saleTax;
                        printer.printLine(taxAmount);
                    }

                    // In detailed mode the total always prints, with the currency code and a space
                    // before the amount, right-aligned like the lines above.
                    String totalAmount = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    int space = SEPARATOR_CHARS_LENGTH - totalAmount.length();
                    String value = app.getCurrencyCode() + " " + app.getAmountFormat().format(order.getTotalAmount());
                    space -= value.length();
                    totalAmount += repeat(" ", space) + value;
                    printer.printLine(totalAmount);

                    // The total quantity follows its label after a single space rather than being
                    // right-aligned.
                    String qty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    space = SEPARATOR_CHARS_LENGTH - qty.length();
                    String nqty = app.getQuantityFormat().format(order.getTotalQuantity());
                    qty += repeat(" ", 1) + nqty;
                    printer.printLine(qty);
                } else {
                    String qty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    int space = SEPARATOR_CHARS_LENGTH - qty.length();
                    String nqty = app.getQuantityFormat().format(order.getTotalQuantity());
                    qty += repeat(" ", 1) + nqty;
                    printer.printLine(qty);
                }
                // A full-width line of spaces separates the totals from the optional footer, and
                // the two empty lines after the footer feed paper before endPrint.
                printer.printLine(repeat(" ", SEPARATOR_CHARS_LENGTH));
                if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                    printer.printLine(app.getReceiptFooter());
                }
                printer.printLine("");
                printer.printLine("");
                printer.endPrint();
            }catch (Exception e){
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // This point is reached both after a finished print and after a caught exception, so
            // the printer is closed on either path.
            printer.close();
            printer=null;
        }else{
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }


    /**
     * Builds c repeated nbTime times; a zero or negative count returns an empty string, which is
     * how negative padding in the layout above collapses to no spaces.
     */
    public String repeat(String c, int nbTime) {
        StringBuffer result = new StringBuffer();
        for (int i = 1; i <= nbTime; i++)
            result.append(c);
        return result.toString();
    }

    public void setSalesman(User salesman) {
        this.salesman = salesman;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }
}
