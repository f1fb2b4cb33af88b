/*
 * Lays out a sale as a text receipt on a 32-column Bluetooth printer. The constructor opens the
 * connection straight away and records whether it succeeded. printReceipt then sends the optional
 * header, store block, document and customer details, an optional copy banner, each sale line and
 * the totals. Long texts are wrapped at 32 characters, and amounts are right-aligned by padding
 * with repeat. The connection is closed at the end whether or not printing threw.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.printer.PrinterInstance;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;
import java.util.Date;

public class ReceiptPrinter16 {

    /**
     * Result of openConnection; when false, printReceipt prints nothing and only logs an error.
     */
    private boolean connected;

    private iReapApplication app;

    private Sales sales;

    /**
     * Set by connect and set to null at the end of printReceipt.
     */
    public PrinterInstance printer;

    private boolean copy = false;

    private DecimalFormat amountFormat = new DecimalFormat("##.##");

    /**
     * Connects during construction, so whether a later printReceipt prints anything depends on
     * this call.
     */
    public ReceiptPrinter16(BluetoothDevice _device, Sales sales, iReapApplication _app) {
        this.sales = sales;
        this.app = _app;
        this.connect(_device);
    }

    public void connect(BluetoothDevice _device) {
        // The second argument is passed as null.
        printer = PrinterInstance.getInstance(_device, null);
        new StringBuilder().append("Mulai Connect").append(new Date().toString());
        connected = printer.openConnection();
        new StringBuilder().append("Sudah Connect").append(new Date().toString());
        // Flushes right after opening, before any receipt text is sent.
        printer.flush();
    }

    public void printReceipt() {
        if (connected) {
            try
            {
                new StringBuilder().append("Dalam Print").append(new Date().toString());
                app.getPrintCustomerAddress();
                // The title line and its newline are skipped only when the title equals the empty
                // string.
                if (!"".equals(app.getPrintHeaderTitle())) {
                    printer.printText(app.getPrintHeaderTitle());
                    printer.printText("\n");
                }

                // Escape setting 0x00 is sent before the store name; the copy banner switches to
                // 0x01 and back to this value.
                printer.sendEscape(0x0D, 0x00);
                printer.printText(app.getStoreName());
                printer.printText("\n");
                // Each address part is printed on its own line only when store address printing is
                // on and that part is non-null and non-empty.
                if(app.getPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        printer.printText(app.getStoreStreet());
                        printer.printText("\n");
                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        printer.printText(app.getStoreCity());
                        printer.printText("\n");
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        printer.printText(app.getStoreState());
                        printer.printText("\n");
                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        printer.printText(app.getStoreCountry());
                        printer.printText("\n");
                    }
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        printer.printText(app.getStorePhone());
                        printer.printText("\n");
                    }
                }

                // The 32 '=' characters match the width used by every padding calculation below.
                printer.printText("================================"); printer.printText("\n");
                if (app.getPrintStoreTax()) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                    printer.printText("\n");
                }
                printer.printText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                printer.printText("\n");
                printer.printText(app.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum());
                printer.printText("\n");
                if (sales.getPartner() != null) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                    printer.printText("\n");
                    // Customer address lines need both a partner and the customer address setting,
                    // and each part is skipped when null or empty.
                    if (app.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            printer.printText(sales.getPartner().getAddress());
                            printer.printText("\n");
                        }
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            printer.printText(sales.getPartner().getCity());
                            printer.printText("\n");
                        }
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            printer.printText(sales.getPartner().getState());
                            printer.printText("\n");
                        }
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            printer.printText(sales.getPartner().getCountry());
                            printer.printText("\n");
                        }
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            printer.printText(sales.getPartner().getPostal());
                            printer.printText("\n");
                        }
                    }
                }

                printer.printText("================================"); printer.printText("\n");
                // The banner is printed between two separators and the 0x00 setting is restored,
                // so item lines print like the header.
                if (copy) {
                    printer.sendEscape(0x0D, 0x01);
                    printer.printText("* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
                    printer.printText("\n");
                    printer.sendEscape(0x0D, 0x00);
                    printer.printText("================================");
                    printer.printText("\n");
                }

                String display = "";
                for (Sales.Line line : sales.getLines()) {
                    if (app.getPrintItemCode()) {
                        printer.printText(line.getArticle().getItemCode());
                        printer.printText("\n");
                    }
                    display = line.getArticle().getDescription();

                    // wrap the description into lines of at most 32 characters
                    String _1stpart = "", _2ndpart = "";
                    // Prints the description in 32-character pieces. For 70 characters: chars 0-31
                    // print with 38 left over, then chars 32-63 with 6 left over, then the last 6,
                    // and the loop ends on the empty remainder. An empty description prints no
                    // line at all.
                    while (display.length() > 0) {

                        if (display.length() > 32) {
                            _1stpart = display.substring(0,32);
                            _2ndpart = display.substring(32);
                            display = _1stpart;
                        } else {
                            _2ndpart = "";
                        }
                        printer.printText(display);
                        printer.printText("\n");
                        display = _2ndpart;
                    }
                    // Builds "  quantity uom x price" and right-aligns the gross amount into the
                    // rest of the 32 columns. For "  2 pcs x 5.00" (14 chars) and "10.00" (5
                    // chars), len is 18 and 13 spaces are added, making 32.
                    String totalLine = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());

                    int len = 32 - totalLine.length();
                    String amount = app.getAmountFormat().format(line.getGrossAmount());
                    // When label and amount together pass 32 characters, the count is zero or
                    // negative, repeat adds nothing and the line runs longer than 32.
                    String fillStr = repeat(" ", len - amount.length());
                    printer.printText(totalLine + fillStr + amount);
                    printer.printText("\n");
                    // Checked with exact inequality, while the tax and totals below treat anything
                    // under 0.0001 in magnitude as zero.
                    if (line.getDiscount() != 0) {
                        totalLine = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                        printer.printText(totalLine);
                        printer.printText("\n");
                    }
                    if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                        totalLine = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                        printer.printText(totalLine);
                        printer.printText("\n");
                    }
                    //note
                    if (app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                        // The "*) " prefix goes on only the note's first line. Splitting on
                        // newlines keeps the note's own line breaks, and each piece is then
                        // wrapped at 32 characters like the description.
                        String[] noteLines = "*) ".concat(line.getNote()).split("\n");
                        for (String n : noteLines) {
                            String _1stpartNote = "", _2ndpartNote = "";
                            while (!n.isEmpty()) {

                                if (n.length() > 32) {
                                    _1stpartNote = n.substring(0,32);
                                    _2ndpartNote = n.substring(32);
                                    n = _1stpartNote;
                                } else {
                                    _2ndpartNote = "";
                                }
                                printer.printText(n);
                                printer.printText("\n");
                                n = _2ndpartNote;

                            }
                        }
                    }
                }

                printer.printText("================================"); printer.printText("\n");
                display = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int len = 32 - display.length();
                String amount = app.getAmountFormat().format(sales.getGrossAmount());
                String fillStr = repeat(" ", len - amount.length());
                // Gross amount is shown only when something changes it: gross differs from net, or
                // there is tax or a service charge. Otherwise the total alone is enough.
                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                    printer.printText(display + fillStr + amount);
                    printer.printText("\n");
                }
                display = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                len = 32 - display.length();
                // The line-level discount is gross minus net less the document discount total. For
                // gross 100, net 85 and discount total 10 the value is 5, shown in parentheses.
                amount = "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
                fillStr = repeat(" ", len - amount.length());
                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001)) {
                    printer.printText(display + fillStr + amount);
                    printer.printText("\n");
                }

                display = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                len = 32 - display.length();
                amount = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                fillStr = repeat(" ", len - amount.length());
                if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                    printer.printText(display + fillStr + amount);
                    printer.printText("\n");
                }

                display = app.getDeviceStore().getServiceChargeText() + ": ";
                len = 32 - display.length();
                amount = app.getAmountFormat().format(sales.getServiceCharge());
                fillStr = repeat(" ", len - amount.length());
                if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                    printer.printText(display + fillStr + amount);
                    printer.printText("\n");
                }
                display = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                len = 32 - display.length();
                // Sale tax and service-charge tax are added into one tax line, printed only when
                // the sum is not near zero.
                amount = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                fillStr = repeat(" ", len - amount.length());
                if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                    printer.printText(display + fillStr + amount);
                    printer.printText("\n");
                }

                display = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                len = 32 - display.length();
                // Always printed, with the currency code in front of the amount inside the
                // right-aligned field.
                amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                fillStr = repeat(" ", len - amount.length());
                printer.printText(display + fillStr + amount);
                printer.printText("\n");
                display = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                len = 32 - display.length();
                amount = app.getQuantityFormat().format(sales.getTotalQuantity());
                // The total quantity follows its label after a single space instead of being
                // right-aligned.
                fillStr = repeat(" ", 1);
                printer.printText(display + fillStr + amount);
                printer.printText("\n");


                // Six line feeds advance the paper after the totals.
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
            }
            catch (Exception e) {
                // Any exception stops the rest of the receipt; it is only logged, and the caller
                // is not told.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // Runs after both success and a caught exception, so the connection is closed either
            // way and the reference dropped.
            printer.close();
            printer = null;
        } else
            Log.e(getClass().getName(), "cannot connect to printer");
    }

    /**
     * Joins str times times. A zero or negative count gives "", which is what the padding code
     * gets when the text already fills the width.
     */
    public String repeat(String str, int times) {
        StringBuffer buff = new StringBuffer();
        for (int i = 1; i <= times; i++) {
            buff.append(str);
        }
        return buff.toString();
    }

    /**
     * Must be called before printReceipt for the copy banner to appear.
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }
}
