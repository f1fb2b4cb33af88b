/*
 * Prints one sale as a 32-column receipt on a Bluetooth printer through BluetoothPrinter. The
 * constructor takes the device, the sale and the application settings. The logo path, payment
 * method, user, copy flag and detailed flag come through setters and must be in place before
 * printReceipt runs. printReceipt connects, then emits in order the optional logo, the store
 * header, document details, customer, a copy banner, each sale line, totals and payment rows,
 * loyalty points and the footer. It finally cuts the paper and disconnects, and repeat() pads
 * labels so values line up at column 32.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import escpos.PrinterCommands;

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

public class SalesReceiptPrinter15 {

    /**
     * When true, a copy banner and an extra separator are printed after the customer block.
     */
    private boolean copy = false;
    private final BluetoothDevice device;
    private final Sales sales;
    private final iReapApplication app;
    /**
     * Created in the constructor and set to null after a print attempt that connected, so an
     * instance serves a single printReceipt call.
     */
    private BluetoothPrinter printer;
    /**
     * Must be set before printReceipt when logo printing is enabled, because it is compared with
     * equals before any null check.
     */
    private String logoPath;
    /**
     * Its type code selects the payment block in detailed mode, so it must be set whenever
     * detailed is true.
     */
    private PayMethod payMethod;
    private User user;
    /**
     * Detailed mode adds prices, per-line amounts, discounts, taxes, the totals breakdown and the
     * payment rows. Otherwise only quantities and the total quantity are printed.
     */
    private boolean detailed;
    private final DecimalFormat decimalFormat=new DecimalFormat("##.##");

    public SalesReceiptPrinter15(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    /**
     * Connects first; if the connection fails, only an error is logged. Any exception while
     * printing is logged with its message. The printer is still disconnected afterwards, because
     * disconnect sits outside the try.
     */
    public void printReceipt() {

        if (printer.connect(device)) {
            try {
                printer.initialize();
                printer.printLine("");

                if (app.getPrintLogo()){
                    // The logo is skipped when the path is empty, when it still equals the summary
                    // string used as the setting's default text, or when the file does not exist.
                    if (!logoPath.equals("")  && !logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo)) ) {

                        BitmapFactory.Options options=new BitmapFactory.Options();
                        // ARGB_4444 uses two bytes per pixel instead of the four of ARGB_8888,
                        // halving the memory of the decoded logo.
                        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        File f=new File(logoPath);
                        if (f.exists()) {
                            FileInputStream logoStream = new FileInputStream(f);
                            Bitmap bitmap=BitmapFactory.decodeStream(logoStream, null, options);
                            // The stream is closed right after decoding. The bitmap is then
                            // centred, printed and recycled to free its pixel memory. Alignment
                            // returns to left for the text that follows.
                            logoStream.close();
                            printer.write(PrinterCommands.ALIGN_CENTER);
                            if (bitmap != null) printer.printBitmap(bitmap);
                            if (bitmap != null && !bitmap.isRecycled())
                                bitmap.recycle();
                            printer.write(PrinterCommands.LINE_FEED);
                            printer.write(PrinterCommands.ALIGN_LEFT);
                        }
                    }
                }

                // The header title line is printed only when the title differs from the empty
                // string.
                if (!"".equals(app.getPrintHeaderTitle())){
                    printer.printLine(app.getPrintHeaderTitle());
                }
                printer.printLine(app.getStoreName());

                // Each address part is printed on its own line and skipped when null or empty.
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


                printer.printBytes("================================".getBytes());

                if (app.getPrintStoreTax()){
                    printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                }
                // The document date comes from the sale, while the optional transaction line uses
                // the current time at the moment of printing.
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                if (app.getPrintedDate())
                    printer.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                printer.printLine(app.getResources().getString(R.string.text_receipt_salesno)+": "+sales.getDocNum());

                // A non-empty hold number is printed under the order-name label.
                if (sales.getHoldNo()!=null && !sales.getHoldNo().isEmpty()){
                    printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
                }

                // The cashier line needs both the setting and a user passed in through setUser.
                if (app.getPrintUserLogin() && getUser()!=null){
                    printer.printLine(app.getResources().getString(R.string.text_receipt_cashier) + ": " + getUser().getFullName());
                }

                if (sales.getPartner()!=null) {

                    printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());

                    // Customer address parts are printed only when that setting is on, each
                    // skipped when null or empty.
                    if (app.getPrintCustomerAddress()){
                        if (sales.getPartner().getAddress()!=null && !sales.getPartner().getAddress().isEmpty()) {
                            printer.printLine(sales.getPartner().getAddress());
                        }
                        if (sales.getPartner().getCity()!=null && !sales.getPartner().getCity().isEmpty()) {
                            printer.printLine(sales.getPartner().getCity());
                        }

                        if (sales.getPartner().getState()!=null && !sales.getPartner().getState().isEmpty()) {
                            printer.printLine(sales.getPartner().getState());
                        }

                        if (sales.getPartner().getCountry()!=null && !sales.getPartner().getCountry().isEmpty()) {
                            printer.printLine(sales.getPartner().getCountry());
                        }

                        if (sales.getPartner().getPostal()!=null && !sales.getPartner().getPostal().isEmpty()) {
                            printer.printLine(sales.getPartner().getPostal());
                        }
                    }
                }



                printer.printBytes("================================".getBytes());

                if (copy){
                    printer.printLine("* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *");
                    printer.printBytes("================================".getBytes());
                }

                String r;
                for (Sales.Line line:sales.getLines()){


                    if (app.getPrintItemCode()){
                        printer.printLine(line.getArticle().getItemCode());
                    }

                    r = line.getArticle().getDescription();


                    // wrap the description at the 32-column paper width
                    while (r.length() > 0) {
                        // Every 32-character piece goes through printBytes. A final piece of
                        // exactly 32 also uses printBytes, while a shorter final piece uses
                        // printLine. A 40-character description is sent as 32 characters via
                        // printBytes, then 8 via printLine.
                        if (r.length() > 32) {
                            String x = r.substring(0, 32);
                            r = r.substring(32);
                            printer.printBytes(x.getBytes());
                        }else{
                            if (r.length() == 32 ){
                                printer.printBytes(r.getBytes());
                            }else{
                                printer.printLine(r);
                            }
                            r = "";
                        }
                    }




                    // Detailed rows read "  qty uom x price" with the gross amount on the right.
                    // Plain rows show only quantity and unit and leave rights empty.
                    if (isDetailed()){
                        r = "  "+app.getQuantityFormat().format(line.getQuantity())+" "+line.getArticle().getUom()+" x "+app.getAmountFormat().format(line.getPrice());
                    }else{
                        r = "  "+app.getQuantityFormat().format(line.getQuantity())+" "+line.getArticle().getUom();
                    }
                    int ln=32-r.length();
                    String rights="";
                    if (isDetailed()){
                        rights=app.getAmountFormat().format(line.getGrossAmount());
                    }
                    // ln becomes the padding count: 32 minus the left text minus the amount. For "
                    // 3 pcs x 12.50" (15 chars) and "37.50" (5 chars), ln is 12 and the row is
                    // exactly 32.
                    ln=ln-rights.length();
                    r = r+repeat(" ",ln)+rights;

                    // When ln is not positive, the left text is printed on its own line and the
                    // amount goes on a second row, right-aligned. With a 30-character left part
                    // and a 6-character amount, ln is -4, so the second row is 26 spaces plus the
                    // amount. An ln of zero also takes this split path.
                    if (r.length() <= 32 && ln > 0 ){
                        printer.printBytes(r.getBytes());
                    }else{
                        printer.printLine(r.substring(0,r.length()-rights.length()));
                        r=repeat(" ",32-rights.length())+rights;
                        printer.printBytes(r.getBytes());
                    }

                    if (isDetailed()){
                        // A line discount is printed only when non-zero, in parentheses after the
                        // label.
                        if (line.getDiscount()!=0){
                            r = app.getResources().getString(R.string.text_receipt_discount)+" ("+app.getAmountFormat().format(line.getDiscount())+")";
                            printer.printLine(r);
                        }

                        // Line tax needs both getPrintTaxPerItem() and a non-zero tax amount.
                        if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                            r = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                            printer.printLine(r);
                        }

                    }

                    // Each assigned team member is shown by full name, falling back to the email
                    // when the name is blank after trimming.
                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty()) {
                                printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            } else {
                                printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                            }

                        }
                        if (line.getTeam2() != null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty()) {
                                printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            } else {
                                printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                            }
                        }
                    }
                    // The note is prefixed with "*) ", split at newlines, and each piece wrapped
                    // into printLine rows of at most 32 characters. An empty piece from
                    // consecutive newlines prints nothing.
                    if (app.getPrintNote() && line.getNote()!=null && !line.getNote().isEmpty()){
                        String ordNote="*) " + line.getNote();
                        String[] strPrn = ordNote.split("\n");
                        for (String oStrPrn : strPrn) {
                            r = oStrPrn;
                            while (!r.isEmpty()) {
                                if (r.length() > 32) {
                                    String x = r.substring(0, 32);
                                    r = r.substring(32);
                                    printer.printLine(x);
                                } else {
                                    printer.printLine(r);
                                    r = "";
                                }
                            }
                        }
                    }

                }


                printer.printBytes("================================".getBytes());

                String r1 = "";
                int ln1 = 0;
                String rights1="";


                // In detailed totals each row has a label on the left and a value right-aligned to
                // 32 columns. Every row except total amount and total quantity is skipped when its
                // value is within 0.0001 of zero.
                if (isDetailed()) {


                    // Gross is shown only when something separates it from the total: a
                    // gross-to-net difference, tax, or a service charge.
                    if (!(Math.abs(sales.getGrossAmount()-sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001)){

                        r1=app.getResources().getString(R.string.text_receipt_grossamount)+": ";
                        ln1=32-r1.length();
                        rights1=app.getAmountFormat().format(sales.getGrossAmount());
                        r1=r1+repeat(" ",ln1-rights1.length())+rights1;
                        printer.printBytes(r1.getBytes());
                    }
                    // Three discount rows are checked separately: the all-item discount, the
                    // discount total and the point discount, each printed in parentheses.
                    if (!(Math.abs(sales.getDiscountAllItem()) < 0.0001)){
                        r1 = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        ln1 = 32 - r1.length();
                        rights1 = "(" + app.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
                        r1 = r1 + repeat(" ", ln1 - rights1.length()) + rights1;
                        printer.printBytes(r1.getBytes());
                    }
                    if (!(Math.abs(sales.getDiscTotal())< 0.0001)){
                        r1=app.getResources().getString(R.string.text_receipt_discount_total)+": ";
                        ln1=32-r1.length();
                        rights1="("+app.getAmountFormat().format(sales.getDiscTotal())+")";
                        r1=r1+repeat(" ",ln1-rights1.length())+rights1;
                        printer.printBytes(r1.getBytes());
                    }

                    if (!(Math.abs(sales.getDiscountAmountPoint())< 0.0001)){
                        r1=app.getResources().getString(R.string.text_receipt_discount_poin)+": ";
                        ln1=32-r1.length();
                        rights1="("+app.getAmountFormat().format(sales.getDiscountAmountPoint())+")";
                        String s=repeat(" ",ln1-rights1.length());
                        printer.printBytes((r1+s+rights1).getBytes());
                    }

                    if (!(Math.abs(sales.getServiceCharge()) < 0.0001)){
                        // The service charge label comes from the device store settings, not from
                        // string resources.
                        r1=app.getDeviceStore().getServiceChargeText()+": ";
                        ln1=32-r1.length();
                        rights1=app.getAmountFormat().format(sales.getServiceCharge());
                        String s=repeat(" ",ln1-rights1.length());
                        printer.printBytes((r1+s+rights1).getBytes());
                    }

                    // Sales tax and service-charge tax are combined into one tax row, and the row
                    // appears when their sum is non-zero.
                    if (!(Math.abs(sales.getTax()+sales.getServiceChargeTax()) < 0.0001)){
                        r1=app.getResources().getString(R.string.text_receipt_tax)+": ";
                        ln1=32-r1.length();
                        rights1=app.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax());
                        r1=r1+repeat(" ",ln1-rights1.length())+rights1;
                        printer.printBytes(r1.getBytes());
                    }

                    // The total amount is always printed in detailed mode, prefixed with the
                    // currency code.
                    r1=app.getResources().getString(R.string.text_receipt_totalamount)+": ";
                    ln1=32-r1.length();

                    rights1=app.getCurrencyCode()+" "+app.getAmountFormat().format(sales.getTotalAmount());
                    r1=r1+repeat(" ",ln1-rights1.length())+rights1;
                    printer.printBytes(r1.getBytes());

                    // Total quantity is printed as the label, one space and the value,
                    // left-aligned rather than padded to column 32.
                    r1=app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
                    ln1=32-r1.length();
                    rights1=app.getQuantityFormat().format(sales.getTotalQuantity());
                    r1=r1+repeat(" ",1)+rights1;
                    printer.printLine(r1);

                    Payment payment=sales.getPayment();


                    // The payment block depends on payMethod's type code; a type other than the
                    // five compared here prints no payment rows. Every branch prints the paid
                    // amount under the method's name. When that row passes 32 characters, it is
                    // split the same way as item lines.
                    if ("T".equals(payMethod.getType())){
                        r1=app.getResources().getString(R.string.text_receipt_payment,payMethod.getName())+" : ";
                        ln1=32-r1.length();
                        rights1=app.getCurrencyCode()+" "+app.getAmountFormat().format(payment.getPaid());
                        r1=r1+repeat(" ",ln1-rights1.length())+rights1;

                        if (r1.length() <=32){
                            printer.printBytes(r1.getBytes());
                        }else{
                            printer.printLine(r1.substring(0,r1.length()-rights1.length()));
                            r1=repeat(" ",32-rights1.length())+rights1;
                            printer.printBytes(r1.getBytes());
                        }
                        // Change is printed only for this type and only when non-zero.
                        if (!(Math.abs(payment.getChanges()) < 0.0001)){
                            r1=app.getResources().getString(R.string.text_receipt_change)+": ";
                            ln1=32-r1.length();
                            rights1=app.getCurrencyCode()+" "+app.getAmountFormat().format(payment.getChanges());
                            r1=r1+repeat(" ",ln1-rights1.length())+rights1;
                            printer.printBytes(r1.getBytes());
                        }
                    }else if ("C".equals(payMethod.getType())){

                        r1=app.getResources().getString(R.string.text_receipt_payment,payMethod.getName())+" : ";
                        ln1=32-r1.length();
                        rights1=app.getCurrencyCode()+" "+app.getAmountFormat().format(payment.getPaid());
                        r1=r1+repeat(" ",ln1-rights1.length())+rights1;

                        if (r1.length() <=32){
                            printer.printBytes(r1.getBytes());
                        }else{
                            printer.printLine(r1.substring(0,r1.length()-rights1.length()));
                            r1=repeat(" ",32-rights1.length())+rights1;
                            printer.printBytes(r1.getBytes());
                        }

                        // The cardholder row is padded from the card name's length like the other
                        // value rows.
                        r1=app.getResources().getString(R.string.text_receipt_cardholder)+": ";
                        ln1=32-r1.length();
                        rights1=payment.getCardname();
                        r1=r1+repeat(" ",ln1-rights1.length())+rights1;
                        printer.printBytes(r1.getBytes());
                        r1=app.getResources().getString(R.string.text_receipt_cardno)+": ";
                        ln1=32-r1.length();
                        // only the first four digits of the card number are printed
                        int prefixLength=payment.getCardno().length()<4?payment.getCardno().length():4;
                        // With card number "1234567890123456" the row shows "1234-xxxx-xxxx-xxxx".
                        // A number shorter than four characters is kept whole, so "12" gives
                        // "12-xxxx-xxxx-xxxx".
                        rights1=payment.getCardno().substring(0,prefixLength)+"-xxxx-xxxx-xxxx";
                        r1=r1+repeat(" ",ln1-rights1.length())+rights1;
                        printer.printBytes(r1.getBytes());
                    }else if ("E".equals(payMethod.getType())){

                        r1=app.getResources().getString(R.string.text_receipt_payment,payMethod.getName())+" : ";
                        ln1=32-r1.length();
                        rights1=app.getCurrencyCode()+" "+app.getAmountFormat().format(payment.getPaid());
                        r1=r1+repeat(" ",ln1-rights1.length())+rights1;

                        if (r1.length() <=32){
                            printer.printBytes(r1.getBytes());
                        }else{
                            printer.printLine(r1.substring(0,r1.length()-rights1.length()));
                            r1=repeat(" ",32-rights1.length())+rights1;
                            printer.printBytes(r1.getBytes());
                        }

                    }else if ("CR".equals(payMethod.getType())){

                        // The due date row comes before the payment row. Its padding is computed
                        // inline from both lengths instead of through ln1.
                        r1=app.getResources().getString(R.string.form_text_paycr_duedate)+": ";

                        rights1=app.getDateFormat().format(payment.getDueDate());
                        r1=r1+repeat(" ",32-r1.length()-rights1.length())+rights1;
                        printer.printBytes(r1.getBytes());

                        r1=app.getResources().getString(R.string.text_receipt_payment,payMethod.getName())+" : ";
                        ln1=32-r1.length();
                        rights1=app.getCurrencyCode()+" "+app.getAmountFormat().format(payment.getPaid());
                        r1=r1+repeat(" ",ln1-rights1.length())+rights1;

                        if (r1.length() <=32){
                            printer.printBytes(r1.getBytes());
                        }else{
                            printer.printLine(r1.substring(0,r1.length()-rights1.length()));
                            r1=repeat(" ",32-rights1.length())+rights1;
                            printer.printBytes(r1.getBytes());
                        }

                    }else if ("Q".equals(payMethod.getType())){
                        r1=app.getResources().getString(R.string.text_receipt_payment,payMethod.getName())+" : ";
                        ln1=32-r1.length();
                        rights1=app.getCurrencyCode()+" "+app.getAmountFormat().format(payment.getPaid());
                        r1=r1+repeat(" ",ln1-rights1.length())+rights1;

                        if (r1.length() <=32){
                            printer.printBytes(r1.getBytes());
                        }else{
                            printer.printLine(r1.substring(0,r1.length()-rights1.length()));
                            r1=repeat(" ",32-rights1.length())+rights1;
                            printer.printBytes(r1.getBytes());
                        }
                    }


                }else{
                    // Non-detailed receipts end the item section with the total quantity only.
                    r1=app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
                    String rights=app.getQuantityFormat().format(sales.getTotalQuantity());
                    r1=r1+repeat(" ",1)+rights;
                    printer.printLine(r1);
                }

                // Earned and redeemed point rows appear only when non-zero, each preceded by a row
                // of 32 spaces.
                if (sales.getEarningPoint()!=0){
                    printer.printBytes(repeat(" ",32).getBytes());
                    r1=app.getResources().getString(R.string.text_receipt_earn_poin)+": ";
                    rights1=String.valueOf(sales.getEarningPoint());
                    r1=r1+repeat(" ",1)+rights1;
                    printer.printLine(r1);
                }

                if (sales.getDiscountPoint()!=0){
                    printer.printBytes(repeat(" ",32).getBytes());
                    r1=app.getResources().getString(R.string.text_receipt_redeem_poin)+": ";
                    rights1=String.valueOf(sales.getDiscountPoint());
                    r1=r1+repeat(" ",1)+rights1;
                    printer.printLine(r1);
                }

              // A row of 32 spaces separates the totals and points from the footer.
              printer.printBytes(repeat(" ", 32).getBytes());

                if (app.getReceiptFooter()!=null && !app.getReceiptFooter().isEmpty())
                    printer.printLine(app.getReceiptFooter());
                printer.printLine("");
                // The paper is cut only when every step above succeeded, because an exception
                // jumps past the footer and the cut.
                printer.cutPaper();


            } catch (Exception ex) {
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // Runs after success or after a caught exception, then the field is cleared.
            printer.disconnect();
            printer = null;
        }
        else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }


    /**
     * Appends r i times with a StringBuilder. A count of zero or less returns an empty string, so
     * an overflowing label gets no padding instead of an error.
     */
    public String repeat(String r, int i){
        StringBuilder sb = new StringBuilder();
        for (int x=1;x<=i;x++) {
            sb.append(r);
        }
        return sb.toString();
    }


    public User getUser() {
        return user;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    /**
     * Path of an image file decoded with BitmapFactory when logo printing is on.
     */
    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }
}
