package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import bluetooth.PrinterConnection;

import java.text.DecimalFormat;
import java.util.Date;

public class ReceiptPrinter14 {

    /**
     * Printed between the header, item and totals blocks; its 32 characters equal
     * SEPARATOR_CHARS_LENGTH, so it fills one printed row.
     */
    private static final String LINE_SEPARATOR = "================================";
    /**
     * The paper width in characters: text is wrapped in pieces of this length and amounts are
     * padded to end exactly at this column.
     */
    private static final int SEPARATOR_CHARS_LENGTH = 32;

    private BluetoothDevice device;
    private SalesOrder order;
    private iReapApplication app;
    private DecimalFormat decimalFormat = new DecimalFormat("##.##");
    /**
     * The salesman line prints only when this is non-null and the user-login print setting is on.
     */
    private User salesman;
    /**
     * When true, prices, line amounts, discounts, taxes and money totals are printed; when false
     * (the default), only quantities and the total quantity are.
     */
    private boolean detailed;

    public User getSalesman() {
        return salesman;
    }

    public boolean isDetailed() {
        return detailed;
    }

    /**
     * Only stores its arguments; the printer is not contacted until printReceipt.
     */
    public ReceiptPrinter14(BluetoothDevice device, SalesOrder order, iReapApplication app) {
        this.device = device;
        this.order = order;
        this.app = app;
    }

    /**
     * Any exception after the connection opens is caught and logged, so the receipt may stop
     * partway through. The catch then closes the connection.
     */
    public void printReceipt() {
        // PrinterConnection is static, so a connection left over from an earlier print is closed
        // before a new one is opened.
        PrinterConnection.close();

        // The printer is reached by its MAC address. On failure the connection is closed again and
        // the method returns without logging, unlike the connection-error branch below.
        if(!PrinterConnection.connect(device.getAddress())) { // could not connect to the bluetooth printer
            PrinterConnection.close();
            return;
        }
        // Even after connect succeeds, a recorded connection error skips all printing and logs an
        // error instead.
        if (!PrinterConnection.hasConnectionError()) {
            try {
                // beginPrint runs before initialize and before any text; endPrint after the footer
                // closes that bracket.
                PrinterConnection.beginPrint();
                PrinterConnection.initialize();

                // The title, a blank line and the store name always print. Store address fields
                // follow only when store-address printing is on, each skipped if null or empty.
                PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_order));
                PrinterConnection.printLine("");
                PrinterConnection.printLine(app.getStoreName());
                if (app.getPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        PrinterConnection.printLine(app.getStoreStreet());
                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        PrinterConnection.printLine(app.getStoreCity());
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        PrinterConnection.printLine(app.getStoreState());
                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        PrinterConnection.printLine(app.getStoreCountry());
                    }
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        PrinterConnection.printLine(app.getStorePhone());
                    }
                }
                PrinterConnection.printLine(LINE_SEPARATOR);
                // The date line uses the order's document date; the optional transaction line
                // stamps the current time at print.
                PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(order.getDocDate()));
                if (app.getPrintedDate()) {
                    PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                }
                PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + order.getDocNum());
                if (app.getPrintUserLogin() && getSalesman() != null) {
                    PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_salesman) + ": " + getSalesman().getFullName());
                }
                // Without a partner, no customer or customer address lines print. With one, each
                // address field needs the customer-address setting and a non-empty value.
                if (order.getPartner() != null) {
                    PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + order.getPartner().getName());
                    if (app.getPrintCustomerAddress()){
                        if(order.getPartner().getAddress() != null && !order.getPartner().getAddress().isEmpty())
                            PrinterConnection.printLine(order.getPartner().getAddress());
                        if(order.getPartner().getCity() != null && !order.getPartner().getCity().isEmpty())
                            PrinterConnection.printLine(order.getPartner().getCity());
                        if(order.getPartner().getState() != null && !order.getPartner().getState().isEmpty())
                            PrinterConnection.printLine(order.getPartner().getState());
                        if(order.getPartner().getCountry() != null && !order.getPartner().getCountry().isEmpty())
                            PrinterConnection.printLine(order.getPartner().getCountry());
                        if(order.getPartner().getPostal() != null && !order.getPartner().getPostal().isEmpty())
                            PrinterConnection.printLine(order.getPartner().getPostal());
                    }
                }
                PrinterConnection.printLine(LINE_SEPARATOR);
                // Per order line: optional item code, wrapped description, quantity line,
                // detailed-mode discount and tax, then optional team and note lines.
                for (SalesOrderLine line : order.getLines()) {

                    if (app.getPrintItemCode())
                        PrinterConnection.printLine(line.getArticle().getItemCode());

                    // The description is printed in 32-character slices. For example, 40
                    // characters print as 32 and then 8, and an empty description adds no line.
                    String itemDesc=line.getArticle().getDescription();
                    while(itemDesc.length()>0){
                        if(itemDesc.length()> SEPARATOR_CHARS_LENGTH){
                            String tmp=itemDesc.substring(0, SEPARATOR_CHARS_LENGTH);
                            itemDesc=itemDesc.substring(SEPARATOR_CHARS_LENGTH);
                            PrinterConnection.printLine(tmp);
                        }else if(itemDesc.length()==SEPARATOR_CHARS_LENGTH){
                            PrinterConnection.printLine(itemDesc);
                            itemDesc="";
                        }else{
                            PrinterConnection.printLine(itemDesc);
                            itemDesc="";
                        }
                    }

                    String itemLine;
                    if (isDetailed())
                        itemLine = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    else
                        itemLine = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    // Padding puts the amount's last character at column 32. Example: "  1 KG x
                    // 3.50" is 13 characters and the amount "3.50" is 4, so space = 32 - 13 - 4 =
                    // 15 and the line is 32 long.
                    int space = SEPARATOR_CHARS_LENGTH - itemLine.length();
                    String amount = isDetailed() ? app.getAmountFormat().format(line.getGrossAmount()) : "";
                    space -= amount.length();
                    itemLine += repeat(" ", space) + amount;
                    // A line is split unless at least one space remains between text and amount.
                    // Example: 26 characters of text and a 6-character amount give space 0, so the
                    // 26 characters print, then 26 spaces and the amount on the next line. A
                    // 31-character text with the same amount gives space -5; repeat adds nothing,
                    // and the split is the same.
                    if(itemLine.length()<=SEPARATOR_CHARS_LENGTH && space>0)
                        PrinterConnection.printLine(itemLine);
                    else{
                        PrinterConnection.printLine(itemLine.substring(0, itemLine.length()-amount.length()));
                        PrinterConnection.printLine(repeat(" ", SEPARATOR_CHARS_LENGTH-amount.length()) + amount);
                    }

                    // The discount prints in parentheses if it is not exactly zero; tax needs the
                    // tax-per-item setting and an absolute value of at least 0.0001.
                    if (isDetailed()) {
                        if (line.getDiscount() != 0) {
                            PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")");
                        }
                        if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                            PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax()));
                        }
                    }

                    // Team members are named by full name, or by email when the full name is blank
                    // after trimming, each through its formatted string resource.
                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty())
                                PrinterConnection.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            else
                                PrinterConnection.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                        }
                        if (line.getTeam2() != null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty())
                                PrinterConnection.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            else
                                PrinterConnection.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                        }

                    }
                    // The note gets a "*) " prefix and is split at newlines, then each piece is
                    // wrapped at 32 characters; blank pieces print nothing. Example: "ab\ncd"
                    // prints "*) ab" and then "cd".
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
                                    PrinterConnection.printLine(tmp);
                                } else {
                                    PrinterConnection.printLine(remainder);
                                    remainder = "";
                                }
                            }

                        }
                    }
                }
                PrinterConnection.printLine(LINE_SEPARATOR);
                if (isDetailed()) {

                    // Amounts within 0.0001 of zero count as zero. The gross line prints only if
                    // gross differs from net or there is tax or a service charge.
                    if (!(Math.abs(order.getGrossAmount() - order.getNetAmount()) < 0.0001) || !(Math.abs(order.getTax()) < 0.0001) || !(Math.abs(order.getServiceCharge()) < 0.0001)) {
                        String grossAmount = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        int space = SEPARATOR_CHARS_LENGTH - grossAmount.length();
                        String poundamount = app.getAmountFormat().format(order.getGrossAmount());
                        space -= poundamount.length();
                        grossAmount += repeat(" ", space) + poundamount;
                        PrinterConnection.printLine(grossAmount);
                    }
                    // The discount is printed in parentheses and right-aligned: a 10-character
                    // label and "(12.50)" get 32 - 10 - 7 = 15 spaces.
                    if (!(Math.abs(order.getDiscountAllItem()) < 0.0001)) {
                        String discountAmount = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        int space = SEPARATOR_CHARS_LENGTH - discountAmount.length();
                        String discountItem = "(" + app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
                        space -= discountItem.length();
                        discountAmount += repeat(" ", space) + discountItem;
                        PrinterConnection.printLine(discountAmount);
                    }
                    if (!(Math.abs(order.getDiscTotal()) < 0.0001)) {
                        String discountAmount = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        int space = SEPARATOR_CHARS_LENGTH - discountAmount.length();
                        String discountItem = "(" + app.getAmountFormat().format(order.getDiscTotal()) + ")";
                        space -= discountItem.length();
                        discountAmount += repeat(" ", space) + discountItem;
                        PrinterConnection.printLine(discountAmount);
                    }
                    if (!(Math.abs(order.getServiceCharge()) < 0.0001)) {
                        // The service charge label is read from the order's warehouse, which must
                        // be non-null when a service charge exists.
                        String serviceChargeAmount = order.getWhs().getServiceChargeText() + ": ";
                        int space = SEPARATOR_CHARS_LENGTH - serviceChargeAmount.length();
                        String serviceChargeItem = app.getAmountFormat().format(order.getServiceCharge());
                        space -= serviceChargeItem.length();
                        serviceChargeAmount += repeat(" ", space) + serviceChargeItem;
                        PrinterConnection.printLine(serviceChargeAmount);
                    }

                    // Order tax and service-charge tax are shown together as one figure.
                    if (!(Math.abs(order.getTax()+order.getServiceChargeTax()) < 0.0001)) {
                        String taxAmount = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        int space = SEPARATOR_CHARS_LENGTH - taxAmount.length();
                        String saleTax = app.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
                        space -= saleTax.length();
                        taxAmount += repeat(" ", space) + saleTax;
                        PrinterConnection.printLine(taxAmount);
                    }

                    // Always printed in detailed mode: currency code, a space, then the formatted
                    // total, padded to end at column 32.
                    String totalAmount = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    int space = SEPARATOR_CHARS_LENGTH - totalAmount.length();
                    String value = app.getCurrencyCode() + " " + app.getAmountFormat().format(order.getTotalAmount());
                    space -= value.length();
                    totalAmount += repeat(" ", space) + value;
                    PrinterConnection.printLine(totalAmount);

                    // The total quantity sits one space after its label rather than at the right
                    // edge.
                    String qty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    space = SEPARATOR_CHARS_LENGTH - qty.length();
                    String nqty = app.getQuantityFormat().format(order.getTotalQuantity());
                    qty += repeat(" ", 1) + nqty;
                    PrinterConnection.printLine(qty);
                } else {
                    String qty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String nqty = app.getQuantityFormat().format(order.getTotalQuantity());
                    qty += repeat(" ", 1) + nqty;
                    PrinterConnection.printLine(qty);
                }
                // A row of 32 spaces comes before the optional footer, and three more after it
                // feed paper before endPrint.
                PrinterConnection.printLine(repeat(" ", SEPARATOR_CHARS_LENGTH));
                if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                    PrinterConnection.printLine(app.getReceiptFooter());
                }
                PrinterConnection.printLine(repeat(" ", SEPARATOR_CHARS_LENGTH));
                PrinterConnection.printLine(repeat(" ", SEPARATOR_CHARS_LENGTH));
                PrinterConnection.printLine(repeat(" ", SEPARATOR_CHARS_LENGTH));
                PrinterConnection.endPrint();
                // Closed here on success and in the catch on failure, so the static connection is
                // not left open on either path.
                PrinterConnection.close();
            }catch (Exception e){
                // String.valueOf keeps Log.e from receiving null when the exception has no
                // message.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
                PrinterConnection.close();
            }
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns c repeated nbTime times; a zero or negative count gives an empty string, so negative
     * padding adds no spaces.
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
