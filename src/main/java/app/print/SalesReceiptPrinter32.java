/*
 * Prints a sales receipt to a Bluetooth printer as fixed-width text, 32 characters per row. The
 * device, sale and application object are fixed at construction. The application object provides
 * the store header, print settings, formats and localized labels; setCopy decides whether a
 * centered copy marker appears. print() connects and sends the header, optional customer block,
 * item rows and conditional totals in sequence. It then hands the disconnect to a background
 * thread that waits five seconds and clears the printer reference. Amounts are right-aligned by
 * inserting spaces from repeat() so each padded row totals 32 characters.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

import bluetooth.BluetoothPrinter;

public class SalesReceiptPrinter32 {
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    private final BluetoothDevice device;

    /**
     * Reassigned to null by the disconnect thread, so it cannot be final. Once that thread has
     * run, a second print() on this instance throws a NullPointerException at connect, so one
     * instance serves one receipt.
     */
    private BluetoothPrinter printer;
    private final Sales sales;
    private final iReapApplication app;
    /**
     * Read only while the header is printed. true adds a centered marker and a separator before
     * the items.
     */
    private boolean copy = false;

    public SalesReceiptPrinter32(BluetoothDevice device, Sales sales, iReapApplication app){
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.printer =  new BluetoothPrinter();
    }

    public void print(){
        // On a failed connection nothing is printed, the failure is logged, and the printer is
        // never disconnected or cleared.
        if (printer.connect(device)) {
            try {
                printer.initPrinter();
                if (!"".equals(app.getBillTitle())) {
                    printer.printLine(app.getBillTitle());
                }

                printer.printLine(app.getStoreName());

                // Street, city, state, country and phone are each printed on their own row only
                // when non-null and non-empty, so unset parts leave no blank rows.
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

                // This 32-character rule is sent with write(), the same way as the full-width
                // description chunks.
                printer.write("================================".getBytes());

                if (app.getPrintStoreTax()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                }
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));

                printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());

                // When the sale has no partner, the customer name and address rows are all
                // skipped.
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

                printer.write("================================".getBytes());

                if(copy){

                    // Centering uses integer division of the spare width. With a 4-character label
                    // the marker is 16 characters, so (32 - 16) / 2 = 8 spaces precede it. An odd
                    // remainder drops the extra space, and a marker wider than 32 gets no spaces
                    // because repeat() returns an empty string for a negative count.
                    String centeredText = repeat(" ", (32 - ("* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *").length())/2);
                    printer.printLine(centeredText+"* * * "+app.getResources().getString(R.string.text_receipt_copy)+ " * * *");

                    printer.write("================================".getBytes());
                }

                // Declared outside the loop because it is reused for each item's quantity row and
                // for every summary row.
                String paddedZeros;

                for (Sales.Line line : sales.getLines()) {
                    if(app.getPrintItemCode())
                        printer.printLine(line.getArticle().getItemCode());

                    String itemdesc = line.getArticle().getDescription();
                    // Full-width chunks are written without a line break; the shorter rest ends the line
                    while(itemdesc.length() > 0){
                        // For a 70-character description, two 32-character chunks are sent with
                        // write() and the 6-character rest with printLine. Lengths of exactly 32
                        // or 64 end on write() with no printLine. An empty description sends
                        // nothing.
                        if(itemdesc.length() > 32){
                            String str = itemdesc.substring(0, 32);
                            itemdesc = itemdesc.substring(32, itemdesc.length());
                            printer.write(str.getBytes());
                        }else if(itemdesc.length() == 32){
                            printer.write(itemdesc.getBytes());
                            itemdesc = "";
                        }else{
                            printer.printLine(itemdesc);
                            itemdesc = "";
                        }
                    }
                    // If the formats give quantity 2, unit pcs, price 5.00 and gross 10.00, the
                    // left part "  2 pcs x 5.00" has 14 characters. That makes 32 - 14 - 5 = 13
                    // spaces and a 32-character row sent with write(). If the parts already exceed
                    // 32 characters, no spaces are added and the row is longer than the width.
                    String prntqty = "  "+app.getQuantityFormat().format(line.getQuantity())+" "+line.getArticle().getUom()+" x "+app.getAmountFormat().format(line.getPrice());
                    paddedZeros = repeat(" ", 32 - prntqty.length() - app.getAmountFormat().format(line.getGrossAmount()).length());
                    prntqty = prntqty + paddedZeros + app.getAmountFormat().format(line.getGrossAmount());
                    printer.write(prntqty.getBytes());

                    // Compared exactly against 0.0, so every nonzero per-line discount prints its
                    // own row with the amount in parentheses.
                    if (line.getDiscount() != 0.0) {
                        prntqty = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                        printer.printLine(prntqty);
                    }

                    if(app.getPrintTaxPerItem()) {
                        // Needs both the per-item tax setting and an absolute tax of at least
                        // 0.0001; smaller values count as zero.
                        if (!(Math.abs(line.getTax()) < 0.0001)) {
                            prntqty = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                            printer.printLine(prntqty);
                        }
                    }

                    if(app.getPrintNote()){
                        if(line.getNote() != null && !line.getNote().isEmpty()){
                            // The prefix is joined before the split, so only the first note line
                            // starts with "*) ". Every piece is sliced into rows of at most 32
                            // characters, each ending with printLine. Blank pieces between
                            // consecutive newlines produce no output. A 40-character note without
                            // newlines becomes 43 characters and prints as rows of 32 and 11.
                            for (String str : ("*) "+line.getNote()).split("\n")) {
                                while(!str.isEmpty()){
                                    String logStr;
                                    if(str.length() > 32){
                                        logStr = str.substring(0,32);
                                        str = str.substring(32, str.length());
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
                printer.write("================================".getBytes());

                // Every summary row is assembled as label, ": ", spaces, value to exactly 32
                // characters, and is then sent only if its value passes the 0.0001 nonzero test.
                String prntqty = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                paddedZeros = repeat(" ", 32 - prntqty.length() - app.getAmountFormat().format(sales.getGrossAmount()).length());
                prntqty = prntqty + paddedZeros + app.getAmountFormat().format(sales.getGrossAmount());

                // The gross row appears only if the total differs from the gross in some way:
                // gross and net differ, or there is tax or a service charge.
                if(!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) ||
                        !(Math.abs(sales.getTax()) < 0.0001) ||
                        !(Math.abs(sales.getServiceCharge()) < 0.0001) ){
                    printer.write(prntqty.getBytes());
                }

                // discount covers the full drop from gross to net. This row prints the share not
                // counted in getDiscTotal(), which has its own row below. With gross 100, net 90
                // and disc total 4, this row shows 6 in parentheses and the following row shows 4.
                double discount = sales.getGrossAmount() - sales.getNetAmount();
                prntqty = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                paddedZeros = repeat(" ", 32 - prntqty.length() - ("(" + app.getAmountFormat().format(discount - sales.getDiscTotal()) + ")").length());
                prntqty = prntqty + paddedZeros + ("(" + app.getAmountFormat().format(discount - sales.getDiscTotal()) + ")");

                if (!(Math.abs(discount - sales.getDiscTotal()) < 0.0001)) {
                    printer.write(prntqty.getBytes());
                }

                prntqty = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                paddedZeros = repeat(" ", 32 - prntqty.length() - ("(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")").length());
                prntqty = prntqty + paddedZeros + ("(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")");

                if (!(Math.abs(sales.getDiscTotal()) < 0.0001))
                    printer.write(prntqty.getBytes());

                // The service charge label is taken from the device store, not from a string
                // resource.
                prntqty = app.getDeviceStore().getServiceChargeText() + ": ";
                paddedZeros = repeat(" ", 32 - prntqty.length() - app.getAmountFormat().format(sales.getServiceCharge()).length());
                prntqty = prntqty + paddedZeros + app.getAmountFormat().format(sales.getServiceCharge());

                if (!(Math.abs(sales.getServiceCharge()) < 0.0001))
                    printer.write(prntqty.getBytes());

                // Sales tax and service-charge tax are summed into one row, printed only when the
                // sum is nonzero.
                prntqty = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                paddedZeros = repeat(" ", 32 - prntqty.length() - app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax()).length());
                prntqty = prntqty + paddedZeros + app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());

                if (!(Math.abs(sales.getTax()+sales.getServiceChargeTax()) < 0.0001))
                    printer.write(prntqty.getBytes());

                // The total row is unconditional. The padding counts the currency code, a space
                // and the formatted total together.
                prntqty = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                paddedZeros = repeat(" ", 32 - prntqty.length() - (app.getCurrencyCode() + " "+app.getAmountFormat().format(sales.getTotalAmount())).length());
                prntqty = prntqty + paddedZeros + (app.getCurrencyCode() + " "+app.getAmountFormat().format(sales.getTotalAmount()));

                printer.write(prntqty.getBytes());

                prntqty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                // Not right-aligned: a single space separates the label from the formatted total
                // quantity.
                prntqty = prntqty + repeat(" ", 1) + app.getQuantityFormat().format(sales.getTotalQuantity());
                printer.printLine(prntqty);

                // A row of 32 spaces followed by an empty printLine leaves blank space under the
                // totals before endPrint().
                printer.write(repeat(" ", 32).getBytes());
                printer.printLine("");
                printer.endPrint();
            } catch(Exception e){
                // Exceptions are logged by message, with "null" when the message is absent.
                // Partial output stays printed and the disconnect thread below still starts.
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
     * Returns text joined count times. Zero or a negative count yields the empty string, which
     * happens whenever a row's content is at least the full width.
     */
    public String repeat(String text,int count){
        StringBuilder builder = new StringBuilder();
        for(int i=1;i<=count;i++){
            builder.append(text);
        }
        return builder.toString();
    }

    /**
     * Has effect only before print(); the marker is decided while the header block is sent.
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }
}
