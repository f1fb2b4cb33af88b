/*
 * Prints a sales receipt to a Bluetooth printer as fixed-width text, 31 characters per row. The
 * constructor stores the target device, the sale and the application object. The application
 * object supplies store details, print settings, number and date formats, and localized labels.
 * setCopy optionally marks the output as a copy. print() connects, emits the header, customer,
 * item and totals blocks in that order, and then starts a background thread that disconnects five
 * seconds later and clears the printer reference. Right-aligned amounts are built by padding with
 * repeat(), so that label, spaces and value add up to the row width.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

import bluetooth.BluetoothPrinter;

public class SalesReceiptPrinter31 {
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    private final BluetoothDevice device;
    /**
     * Not final because the disconnect thread sets it to null. After that, print() on the same
     * instance throws a NullPointerException at connect, so use a new instance for each receipt.
     */
    private BluetoothPrinter printer;
    private final Sales sales;
    private final iReapApplication app;
    /**
     * When true, print() adds a starred copy marker and an extra separator after the customer
     * block. Set it with setCopy before print() is called.
     */
    private boolean copy = false;

    public SalesReceiptPrinter31(BluetoothDevice device, Sales sales, iReapApplication app){
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.printer =  new BluetoothPrinter();
    }

    public void print(){
        // If the connection fails, only an error is logged: nothing is printed and no disconnect
        // thread is started.
        if (printer.connect(device)) {
            try {
                printer.initPrinter();
                if (!"".equals(app.getBillTitle())) {
                    printer.printLine(app.getBillTitle());
                }

                printer.printLine(app.getStoreName());

                // Each address part and the phone number get their own row, and each is skipped
                // when null or empty. A store with only a city set prints just that one row under
                // the name.
                if (app.getPrintStoreAddress()) {
                    if(app.getStoreStreet()!= null && !"".equals(app.getStoreStreet()))
                        printer.printLine(app.getStoreStreet());
                    if(app.getStoreCity()!= null && !"".equals(app.getStoreCity()))
                        printer.printLine(app.getStoreCity());
                    if(app.getStoreState()!= null && !"".equals(app.getStoreState()))
                        printer.printLine(app.getStoreState());
                    if(app.getStoreCountry()!= null && !"".equals(app.getStoreCountry()))
                        printer.printLine(app.getStoreCountry());
                    if(app.getStorePhone() != null && !"".equals(app.getStorePhone()))
                        printer.printLine(app.getStorePhone());
                }

                // The separator is exactly 31 characters and is sent with write(), the same way as
                // full-width description chunks, rather than with printLine.
                printer.write("===============================".getBytes());

                if (app.getPrintStoreTax()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                }
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));

                printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());

                // Without a partner the whole customer block is left out, including the name row.
                if(sales.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());

                    // The partner's address lines depend on getPrintCustomerAddress(), not on the
                    // store-address setting.
                    if (app.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty())
                            printer.printLine(sales.getPartner().getAddress());
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty())
                            printer.printLine(sales.getPartner().getCity());
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty())
                            printer.printLine(sales.getPartner().getState());
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty())
                            printer.printLine(sales.getPartner().getCountry());
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty())
                            printer.printLine(sales.getPartner().getPostal());
                    }
                }

                printer.write("===============================".getBytes());

                // The marker is left-aligned and followed by its own separator, so it stands
                // between two rules above the items.
                if(copy){
                    printer.printLine("* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *");
                    printer.write("===============================".getBytes());
                }

                for (Sales.Line line : sales.getLines()) {
                    // The optional item code row comes before the description.
                    if(app.getPrintItemCode())
                        printer.printLine(line.getArticle().getItemCode());

                    String itemdesc = line.getArticle().getDescription();
                    // Full-width chunks are written without a line break; the shorter rest ends the line
                    while(itemdesc.length() > 0){
                        // A 70-character description goes out as two 31-character chunks with
                        // write(), then an 8-character rest with printLine. One of exactly 31 or
                        // 62 characters ends with write() and no printLine. An empty description
                        // prints nothing.
                        if(itemdesc.length() > 31){
                            String str = itemdesc.substring(0, 31);
                            itemdesc = itemdesc.substring(31, itemdesc.length());
                            printer.write(str.getBytes());
                        }else if(itemdesc.length() == 31){
                            printer.write(itemdesc.getBytes());
                            itemdesc = "";
                        }else{
                            printer.printLine(itemdesc);
                            itemdesc = "";
                        }
                    }
                    // The quantity row starts with two spaces and puts the line's gross amount at
                    // the right edge. If the formats render quantity 2, unit pcs, price 5.00 and
                    // gross 10.00, the left part "  2 pcs x 5.00" is 14 characters. That gives 31
                    // - 14 - 5 = 12 spaces and a 31-character row sent with write().
                    String prntqty = "  "+app.getQuantityFormat().format(line.getQuantity())+" "+line.getArticle().getUom()+" x "+app.getAmountFormat().format(line.getPrice());
                    // repeat() returns an empty string for a zero or negative count, so a row
                    // whose parts exceed 31 characters is sent unpadded and longer than the width.
                    String paddedZeros = repeat(" ", 31 - prntqty.length() - app.getAmountFormat().format(line.getGrossAmount()).length());
                    prntqty = prntqty + paddedZeros + app.getAmountFormat().format(line.getGrossAmount());
                    printer.write(prntqty.getBytes());

                    // This is an exact comparison, so any nonzero discount, however small, prints
                    // a row with the discount amount in parentheses.
                    if (line.getDiscount() != 0.0) {
                        prntqty = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                        printer.printLine(prntqty);
                    }

                    if(app.getPrintTaxPerItem()) {
                        // Per-item tax prints only when the setting is on and its absolute value
                        // is at least 0.0001, so rounding residue near zero prints no row.
                        if (!(Math.abs(line.getTax()) < 0.0001)) {
                            prntqty = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                            printer.printLine(prntqty);
                        }
                    }

                    if(app.getPrintNote()){
                        if(line.getNote() != null && !line.getNote().isEmpty()){
                            // The "*) " prefix is added once, before splitting, so only the first
                            // note line carries it. Each newline-separated piece is cut into rows
                            // of at most 31 characters, each sent with printLine. Empty pieces
                            // from consecutive newlines print nothing. A 37-character note with no
                            // newline becomes 40 characters with the prefix and prints as rows of
                            // 31 and 9.
                            for (String str : ("*) "+line.getNote()).split("\n")) {
                                while(!str.isEmpty()){
                                    String logStr;
                                    if(str.length() > 31){
                                        logStr = str.substring(0,31);
                                        str = str.substring(31, str.length());
                                    } else {
                                        logStr = str;
                                        str = "";
                                    }
                                    printer.printLine(logStr);
                                }
                            }
                        }
                    }
                }
                printer.write("===============================".getBytes());

                // Each summary row follows the same pattern: label plus ": ", spaces from
                // repeat(), then the value flush to column 31. The row is built first and then
                // sent only if its value is nonzero beyond the 0.0001 tolerance.
                String prntqty = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                String paddedZeros = repeat(" ", 31 - prntqty.length() - app.getAmountFormat().format(sales.getGrossAmount()).length());
                prntqty = prntqty + paddedZeros + app.getAmountFormat().format(sales.getGrossAmount());

                // The gross amount is shown only when something changes it on the way to the
                // total: a discount (gross differs from net), tax, or a service charge.
                if(!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) ||
                        !(Math.abs(sales.getTax()) < 0.0001) ||
                        !(Math.abs(sales.getServiceCharge()) < 0.0001) ){
                    printer.write(prntqty.getBytes());
                }

                // discount is the whole gross-to-net reduction. This row shows only the part not
                // covered by getDiscTotal(), which gets its own row next. With gross 100, net 90
                // and disc total 4, this row shows 6 in parentheses and the next row shows 4.
                double discount = sales.getGrossAmount() - sales.getNetAmount();
                prntqty = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                paddedZeros = repeat(" ", 31 - prntqty.length() - ("(" + app.getAmountFormat().format(discount - sales.getDiscTotal()) + ")").length());
                prntqty = prntqty + paddedZeros + ("(" + app.getAmountFormat().format(discount - sales.getDiscTotal()) + ")");

                if (!(Math.abs(discount - sales.getDiscTotal()) < 0.0001)) {
                    printer.write(prntqty.getBytes());
                }

                prntqty = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                paddedZeros = repeat(" ", 31 - prntqty.length() - ("(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")").length());
                prntqty = prntqty + paddedZeros + ("(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")");

                if (!(Math.abs(sales.getDiscTotal()) < 0.0001))
                    printer.write(prntqty.getBytes());

                // The label comes from the device store's service charge text instead of a string
                // resource. Unlike the other padded summary rows, this one is sent with printLine.
                prntqty = app.getDeviceStore().getServiceChargeText() + ": ";
                paddedZeros = repeat(" ", 31 - prntqty.length() - app.getAmountFormat().format(sales.getServiceCharge()).length());
                prntqty = prntqty + paddedZeros + app.getAmountFormat().format(sales.getServiceCharge());

                if (!(Math.abs(sales.getServiceCharge()) < 0.0001))
                    printer.printLine(prntqty);

                // The tax row adds the sales tax and the tax on the service charge, and prints
                // only when that sum is nonzero.
                prntqty = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                paddedZeros = repeat(" ", 31 - prntqty.length() - app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax()).length());
                prntqty = prntqty + paddedZeros + app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());

                if (!(Math.abs(sales.getTax()+sales.getServiceChargeTax()) < 0.0001))
                    printer.write(prntqty.getBytes());

                // The total is always printed. The currency code and the space before the amount
                // are counted in the padding.
                prntqty = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                paddedZeros = repeat(" ", 31 - prntqty.length() - (app.getCurrencyCode() + " "+app.getAmountFormat().format(sales.getTotalAmount())).length());
                prntqty = prntqty + paddedZeros + (app.getCurrencyCode() + " "+app.getAmountFormat().format(sales.getTotalAmount()));

                printer.write(prntqty.getBytes());

                prntqty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                // The total quantity is not right-aligned: it follows the label after a single
                // space.
                prntqty = prntqty + repeat(" ", 1) + app.getQuantityFormat().format(sales.getTotalQuantity());
                printer.printLine(prntqty);

                // A full-width row of spaces and an empty printLine add blank space after the
                // totals, before endPrint().
                printer.write(repeat(" ", 31).getBytes());
                printer.printLine("");
                printer.endPrint();
            } catch(Exception e){
                Log.e(getClass().getName(), e.getMessage()+"");
            }
            // Give the printer time to finish before disconnecting
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.disconnect();
                    printer = null;
                }
            }).start();
        }else{
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates text count times. For a count of zero or less the loop does not run and the
     * empty string is returned, which is what callers get when a row's content already reaches or
     * exceeds the width.
     */
    public String repeat(String text,int count){
        StringBuilder builder = new StringBuilder();
        for(int i=1;i<=count;i++){
            builder.append(text);
        }
        return builder.toString();
    }

    /**
     * Takes effect only if called before print(), because the flag is read once while the header
     * block is printed.
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }
}
