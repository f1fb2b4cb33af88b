/*
 * Builds an Epson ePOS2 command buffer for a sales order receipt and repeats it for a number of
 * copies. Each copy holds an optional logo, the store header and address, the document date and
 * number, salesman and customer, one block per order line, then totals, footer, feed and cut. The
 * constructor takes the application's pending sales order at that moment and sets line width, font
 * and feed style from the configured printer model name. Callers set the detail flag, salesman and
 * logo path through the setters before printCopies, which only adds commands to the Printer and
 * neither connects nor sends them. Rows are padded to lineWidth, and descriptions and notes are
 * wrapped to it.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class SalesOrderPrinter3 {

    private Printer printer;
    private SalesOrder order;
    private iReapApplication app;
    private boolean detailed;
    private User salesman;
    private String logoPath;

    /**
     * Column count used for separators, wrapping and right alignment. It is 40 unless the model
     * check in the constructor changes it.
     */
    private int lineWidth=40;
    /**
     * -1 means no font command is added; any other value is passed to addTextFont at the start of
     * each copy.
     */
    private int font=-1;
    /**
     * When true, each copy ends with a short feed followed by a cut; when false, it gets a longer
     * feed and no cut.
     */
    private boolean shortFeed=true;

    private DecimalFormat formatter = new DecimalFormat("##.##");

    public SalesOrderPrinter3(Printer printer, iReapApplication app){
        this.printer=printer;
        // The order is read once here, so a pending order set on the application later is not seen
        // by this instance.
        this.order=app.getPendingSalesOrder();
        this.app=app;

        // Only exact model strings match. The P20 Bluetooth name uses 42 columns, font B and the
        // long feed; both T82X names widen the line to 46; both U220 Type D names keep 40 columns
        // but use the long feed. Any other model keeps the defaults.
        if("EPSON P20 Bluetooth".equals(app.getPrinterModel())){
            lineWidth=42;
            font = Printer.FONT_B;
            shortFeed=false;
        }

        if("TM-T82X".equals(app.getPrinterModel()) || "EPSON TM-T82X".equals(app.getPrinterModel())){
            lineWidth=46;
        }
        if("TM-U220 Type D".equals(app.getPrinterModel()) || "EPSON TM-U220 Type D".equals(app.getPrinterModel())){

            shortFeed=false;
        }
    }

    /**
     * Concatenates str cnt times; a count of zero or less gives an empty string.
     */
    public String repeat(String str, int cnt ){
        StringBuffer s=new StringBuffer();
        for (int i=1;i<=cnt;i++){
            s.append(str);
        }

        return s.toString();
    }


    /**
     * Queues the whole receipt copies times. Zero or fewer copies queue nothing and return true.
     * The first Epos2Exception returns false, and the commands already added stay queued.
     * setLogoPath must be called with a non-null path before this runs whenever
     * getPrintLogo() is on.
     */
    public boolean printCopies(int copies) {

        // Each pass queues a full receipt after whatever earlier passes already added.
        for(int c=0;c<copies;c++) {

            try {

                if (font != -1){
                    printer.addTextFont(font);
                }

                // The logo file is used only when getPrintLogo() is on and logoPath is
                // not "", "0" or the settings summary string. With the same flag and no usable
                // path, the printer's stored logo is used instead.
                if(app.getPrintLogo() && !logoPath.equals("") && !logoPath.equals("0") && !logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))) {

                    try {
                        printer.addTextAlign(Printer.ALIGN_CENTER);
                        // The bitmap is decoded at 4 bits per channel and recycled right after
                        // addImage, so each copy decodes the file again.
                        BitmapFactory.Options bmpOpt = new BitmapFactory.Options();
                        bmpOpt.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        bmpOpt.inPurgeable = true;
                        bmpOpt.inInputShareable = true;

                        File fileLogo = new File(logoPath);
                        // A path that passes the checks but names no existing file queues neither
                        // an image nor the stored logo.
                        if (fileLogo.exists()) {
                            FileInputStream stream = new FileInputStream(fileLogo);
                            Bitmap image = BitmapFactory.decodeStream(stream, null, bmpOpt);
                            stream.close();
                            if (image != null) {
                                printer.addImage(image, 0, 0, image.getWidth(), image.getHeight(), Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT);
                                if (!image.isRecycled()) {
                                    image.recycle();
                                }
                            }
                        }
                        printer.addTextAlign(Printer.ALIGN_LEFT);

                    } catch (Exception e) {
                        // Logo errors are logged and swallowed, so the rest of the receipt is
                        // still queued.
                        Log.e("error print image ", String.valueOf(e.getMessage()));
                    }

                }else if(app.getPrintLogo()) {
                    printer.addLogo(32, 32);
                }


                // sales order header
            /* space before title */
                feedLine();
                feedLine();
			/* print title sales order */
                printer.addText(app.getResources().getString(R.string.text_receipt_order));
                feedLine();

                feedLine();

                /* print store name */
                printer.addText(app.getStoreName());
                feedLine();

                // Each store address part gets its own row, only when the store-address setting is
                // on and the part is neither null nor empty.
                if(app.getPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        printer.addText(app.getStoreStreet());
                        feedLine();
                    }

                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        printer.addText(app.getStoreCity());
                        feedLine();
                    }

                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        printer.addText(app.getStoreState());
                        feedLine();
                    }

                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        printer.addText(app.getStoreCountry());
                        feedLine();
                    }

                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        printer.addText(app.getStorePhone());
                        feedLine();
                    }
                }

                printer.addText(repeat("=", lineWidth));
                feedLine();

                /* print sales order date and document number */
                printer.addText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(order.getDocDate()));
                feedLine();

                if(app.getPrintedDate()) {
                    // This row shows the time of printing, not the order's document date printed
                    // above.
                    printer.addText(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                    feedLine();
                }
                printer.addText(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + order.getDocNum());
                feedLine();

                if(app.getPrintUserLogin()){
                    // The salesman row needs both the user-login setting and a User given through
                    // setSalesman; left unset, salesman stays null and the row is skipped.
                    if (getSalesman()!= null) {
                        printer.addText(app.getResources().getString(R.string.text_receipt_salesman) + ": " + getSalesman().getFullName());
                        feedLine();
                    }
                }

                // An order without a partner skips the whole customer block, address included.
                if(order.getPartner() != null){
			/* print customer name */
                    printer.addText(app.getResources().getString(R.string.text_receipt_customer) + ": " + order.getPartner().getName());
                    feedLine();

                    // The customer's address lines depend on getPrintCustomerAddress(), not on an
                    // address setting.
                    if(app.getPrintCustomerAddress()) {
                        if (order.getPartner().getAddress() != null && !order.getPartner().getAddress().isEmpty()) {
                            printer.addText(order.getPartner().getAddress());
                            feedLine();
                        }

                        if (order.getPartner().getCity() != null && !order.getPartner().getCity().isEmpty()) {
                            printer.addText(order.getPartner().getCity());
                            feedLine();
                        }

                        if (order.getPartner().getState() != null && !order.getPartner().getState().isEmpty()) {
                            printer.addText(order.getPartner().getState());
                            feedLine();
                        }

                        if (order.getPartner().getCountry() != null && !order.getPartner().getCountry().isEmpty()) {
                            printer.addText(order.getPartner().getCountry());
                            feedLine();
                        }

                        if (order.getPartner().getPostal() != null && !order.getPartner().getPostal().isEmpty()) {
                            printer.addText(order.getPartner().getPostal());
                            feedLine();
                        }
                    }
                }

                printer.addText(repeat("=", lineWidth));
                feedLine();

                // Per-line block: optional item code, wrapped description and quantity row. In
                // detailed mode the discount and tax follow, then team names and the note.
                for (SalesOrderLine line : order.getLines()) {

                    if (app.getPrintItemCode()) {
                        printer.addText(line.getArticle().getItemCode());
                        feedLine();
                    }

                    String dsc = line.getArticle().getDescription();
                    String dscnext = "";
                    // Wrapping uses lineWidth, so with 40 columns a 90-character description
                    // prints as 40, 40 and 10 characters.
                    while (dsc.length() > 0) {
                        if (dsc.length() > lineWidth) {
                            dscnext = dsc.substring(lineWidth);
                            dsc = dsc.substring(0, lineWidth);
                        }

                        printer.addText(dsc);
                        feedLine();

                        dsc = dscnext;
                        dscnext = "";
                    }


                    String qtyItem = "";
                    // Detailed mode adds the unit price to the quantity text and puts the gross
                    // amount on the right; otherwise amountItem stays empty and the row holds just
                    // the quantity.
                    if (isDetailed()) {
                        qtyItem = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    } else {
                        qtyItem = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    }


                    int spaceQty = lineWidth - qtyItem.length();

                    String amountItem = "";
                    if (isDetailed()) {
                        amountItem = app.getAmountFormat().format(line.getGrossAmount());
                    }
                    int spaceAmt = spaceQty - amountItem.length();

                    String space = repeat2(" ", spaceAmt);

                    // When spaceAmt is positive the joined row is exactly lineWidth long, so this
                    // test turns on spaceAmt. With 40 columns, qtyItem "  2 pcs x 12,500" (16) and
                    // amount "25,000" (6) leave 18 spaces and share one row. A 36-character
                    // qtyItem gives spaceAmt -2, so the amount goes on its own row after 34
                    // spaces. A gap of exactly zero also takes the two-row form.
                    if ((qtyItem + space + amountItem).length() <= lineWidth && (spaceAmt) > 0) {
                        printer.addText(qtyItem + space + amountItem);
                        feedLine();
                    } else {
                        printer.addText(qtyItem);
                        feedLine();

                        // In non-detailed mode amountItem is empty, so this second row is
                        // lineWidth spaces.
                        space = repeat2(" ", lineWidth - amountItem.length());
                        printer.addText(space + amountItem);
                        feedLine();
                    }

                    if (isDetailed()) {
                        // The line discount prints whenever it is not exactly zero, shown in
                        // parentheses and not right-aligned.
                        if (line.getDiscount() != 0) {

                            String discItem = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.addText(discItem);
                            feedLine();
                        }

                        // Per-item tax needs the tax-per-item setting and an absolute tax of at
                        // least 0.0001.
                        if ((app.getPrintTaxPerItem()) && !(Math.abs(line.getTax()) < 0.0001)) {
                            String taxItem = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                            printer.addText(taxItem);
                            feedLine();
                        }
                    }

                    // Each team member is printed by full name, falling back to email when the
                    // trimmed full name is empty.
                    if(app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty()) {
                                printer.addText(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                                feedLine();
                            }else{
                                printer.addText(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                                feedLine();
                            }
                        }

                        if (line.getTeam2() != null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty()) {
                                printer.addText(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                                feedLine();
                            }else{
                                printer.addText(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                                feedLine();
                            }
                        }
                    }

                    // The note gets a "*) " prefix, is split on line breaks, and each piece is
                    // wrapped to lineWidth. Empty pieces from consecutive breaks print nothing, so
                    // "a\n\nb" gives just "*) a" and "b".
                    if(app.getPrintNote() && line.getNote()!=null && !line.getNote().isEmpty()) {

                        String lblNote = "*) "+line.getNote();

                        String[] split = lblNote.split("\n");
                        for (String newLine : split) {

                            while (!newLine.isEmpty()) {
                                String enterStr = "";

                                if (newLine.length() > lineWidth) {
                                    enterStr = newLine.substring(lineWidth);
                                    newLine = newLine.substring(0, lineWidth);
                                }

                                printer.addText(newLine);
                                feedLine();

                                newLine = enterStr;
                            }
                        }
                    }
                }

                printer.addText(repeat("=", lineWidth));
                feedLine();

                // Money totals appear only in detailed mode; otherwise only the total quantity is
                // printed.
                if (isDetailed()) {

                    // Gross is shown when it differs from net or when there is tax or a service
                    // charge, each judged against 0.0001.
                    if (!(Math.abs(order.getGrossAmount() - order.getNetAmount()) < 0.0001) || !(Math.abs(order.getTax()) < 0.0001) || !(Math.abs(order.getServiceCharge()) < 0.0001)) {

                        // grossamount
                        String totalGrossSt = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        // Each summary row pads between label and value up to lineWidth, so the
                        // value ends at the last column. A label and value longer than that get no
                        // padding and overflow.
                        int spsGross = lineWidth - totalGrossSt.length();
                        String strGross = app.getAmountFormat().format(order.getGrossAmount());
                        String sptGross = repeat2(" ", spsGross - strGross.length());

                        String strGrossFinal = totalGrossSt + sptGross + strGross;

                        // gross amount
                        printer.addText(strGrossFinal);
                        feedLine();
                    }

                    // alldiscount
                    if (!(Math.abs(order.getDiscountAllItem()) < 0.0001)) {


                        String discountSt = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        int spsDiscount = lineWidth - discountSt.length();
                        String strDiscount = "(" + app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
                        String sptDiscount = repeat2(" ", spsDiscount - strDiscount.length());

                        String strDiscountFinal = discountSt + sptDiscount + strDiscount;

                        // discount
                        printer.addText(strDiscountFinal);
                        feedLine();
                    }

                    // total discount
                    if (!(Math.abs(order.getDiscTotal()) < 0.0001)) {
                        String discountSt = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        int spsDiscount = lineWidth - discountSt.length();
                        String strDiscount = "(" + app.getAmountFormat().format(order.getDiscTotal()) + ")";
                        String sptDiscount = repeat2(" ", spsDiscount - strDiscount.length());

                        String strDiscountFinal = discountSt + sptDiscount + strDiscount;

                        // discount
                        printer.addText(strDiscountFinal);
                        feedLine();
                    }

                    if (!(Math.abs(order.getServiceCharge()) < 0.0001)) {

                        // service charge
                        String serviceSt = order.getWhs().getServiceChargeText() + ": ";
                        int spsService = lineWidth - serviceSt.length();
                        String strService = app.getAmountFormat().format(order.getServiceCharge());
                        String sptService = repeat2(" ", spsService - strService.length());

                        String strServiceChargeFinal = serviceSt + sptService + strService;

                        // service charge
                        printer.addText(strServiceChargeFinal);
                        feedLine();

                    }

                    // The tax row sums order tax and service charge tax, and is skipped when that
                    // sum is within 0.0001 of zero.
                    if (!(Math.abs(order.getTax()+order.getServiceChargeTax()) < 0.0001)) {

                        // tax
                        String taxSt = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        int spsTax = lineWidth - taxSt.length();
                        String strTax = app.getAmountFormat().format(order.getTax()+order.getServiceChargeTax());
                        String sptTax = repeat2(" ", spsTax - strTax.length());

                        String strTaxFinal = taxSt + sptTax + strTax;

                        // tax
                        printer.addText(strTaxFinal);
                        feedLine();
                    }

                    // totalamount
                    String totalAmountSt = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    int spsTotal = lineWidth - totalAmountSt.length();
                    // The total always prints, with the currency code before the amount.
                    String strTotal = app.getCurrencyCode()+" "+app.getAmountFormat().format(order.getTotalAmount());
                    String sptTotal = repeat2(" ", spsTotal - strTotal.length());

                    String strTotalFinal = totalAmountSt + sptTotal + strTotal;

                    // totalquantity
                    String totalQtySt = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    int spsQuantity = 32 - totalQtySt.length();
                    String strQuantity = app.getQuantityFormat().format(order.getTotalQuantity());
                    // Total quantity follows its label after a single space and is not
                    // right-aligned.
                    String sptQuantity = repeat2(" ", 1);

                    String strTotalQuantityFinal = totalQtySt + sptQuantity + strQuantity;


                    // total
                    printer.addText(strTotalFinal);
                    feedLine();
                    printer.addText(strTotalQuantityFinal);
                    feedLine();

                } else {
                    String totalQtySt = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";

                    String strQuantity = app.getQuantityFormat().format(order.getTotalQuantity());
                    String sptQuantity = repeat2(" ", 1);

                    String strTotalQuantityFinal = totalQtySt + sptQuantity + strQuantity;

                    printer.addText(strTotalQuantityFinal);
                    feedLine();

                }

                // A blank line separates the totals from the footer. The footer is added only when
                // it is non-null and non-empty, and no line break follows it.
                feedLine();

                if(app.getReceiptFooter()!=null && !app.getReceiptFooter().isEmpty()) {
                    printer.addText(app.getReceiptFooter());
                }

                // continue jumps past the cut below, so long-feed models get four feed lines per
                // copy and no cut. Other models get two feed lines and then the cut.
                if(!shortFeed){
                    // these printers get a longer feed and no cut
                    printer.addFeedLine(4);
                    continue;
                }else{
                    printer.addFeedLine(2);
                }

            } catch (Epos2Exception e) {
                return false;
            }


            try {
                // Errors from the cut commands are ignored, so the copy still counts as queued and
                // the loop moves on.
                printer.addCut(Printer.CUT_FEED);
                printer.addFeedPosition(3);

            }catch (Exception e){
                e.getMessage();
            }

        }
        return true;
    }

    /**
     * Same as repeat and used for padding, where a zero or negative count gives no spaces.
     */
    public String repeat2(String str, int cnt ){
        StringBuffer s=new StringBuffer();
        for (int i=1;i<=cnt;i++){
            s.append(str);
        }

        return s.toString();
    }

    /**
     * Line breaks are queued as text, so they throw the same Epos2Exception as addText and end
     * printCopies with false.
     */
    public void feedLine() throws Epos2Exception {
        printer.addText("\n");
    }


    public User getSalesman() {
        return salesman;
    }


    public boolean isDetailed() {
        return detailed;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public void setSalesman(User salesman) {
        this.salesman = salesman;
    }
    /**
     * detailed is false until this is called with true, which leaves the receipt without prices or
     * money totals.
     */
    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

}
