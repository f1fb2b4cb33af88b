/*
 * Lays out a sales receipt as 32-character rows and sends it to a Bluetooth printer through
 * BluetoothPrinter. print() connects, then writes the store header, document details, a centered
 * copy banner when requested, one block per sales line, the totals and trailing blank rows, and
 * flushes. Any exception while printing is logged and ends the receipt early. Either way a
 * background thread disconnects five seconds later, so print() returns before the link is closed.
 * repeat builds the padding used to right-align amounts and center text.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

public class SalesReceiptPrinter2 {

    private final BluetoothDevice device;
    private final Sales sales;
    private final iReapApplication app;
    /**
     * When true, a centered copy banner and an extra separator follow the customer block; set it
     * before print().
     */
    private boolean printCopy = false;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    /**
     * Created in the constructor and set to null by the delayed disconnect thread, after which
     * this instance has no printer left.
     */
    private BluetoothPrinter printer;

    public SalesReceiptPrinter2(final BluetoothDevice device, final Sales sales, final iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    public void print() {
        // If the connection fails nothing is sent and no disconnect thread is started.
        if (printer.connect(this.device)) {
            try {
                printer.init();
                printer.printLine("");
                this.app.getPrintCustomerAddress();
                // The bill title row is skipped only when the title equals the empty string.
                if (!"".equals(this.app.getBillTitle())) {
                    printer.printLine(this.app.getBillTitle());
                }
                printer.printLine(this.app.getStoreName());
                // Each address part prints on its own row and is skipped when null or empty, so
                // missing parts leave no blank lines.
                if (this.app.getPrintStoreAddress()) {
                    if (this.app.getStoreStreet() != null && !"".equals(this.app.getStoreStreet())) {
                        printer.printLine(this.app.getStoreStreet());
                    }
                    if (this.app.getStoreCity() != null && !"".equals(this.app.getStoreCity())) {
                        printer.printLine(this.app.getStoreCity());
                    }
                    if (this.app.getStoreState() != null && !"".equals(this.app.getStoreState())) {
                        printer.printLine(this.app.getStoreState());
                    }
                    if (this.app.getStoreCountry() != null && !"".equals(this.app.getStoreCountry())) {
                        printer.printLine(this.app.getStoreCountry());
                    }
                    if (this.app.getStorePhone() != null && !"".equals(this.app.getStorePhone())) {
                        printer.printLine(this.app.getStorePhone());
                    }
                }
                // Separators are exactly 32 characters and go through write without a newline; the
                // code treats a full 32-character row as ending the line, as it does for
                // 32-character description chunks below.
                printer.write("================================".getBytes());
                if (this.app.getPrintStoreTax()) {
                    printer.printLine(this.app.getResources().getString(R.string.text_receipt_tax_id) + ": " + this.app.getStoreTax());
                }
                printer.printLine(this.app.getResources().getString(R.string.text_receipt_date) + ": " + this.app.getDateFormat().format(this.sales.getDocDate()));
                printer.printLine(this.app.getResources().getString(R.string.text_printorder_name) + ": " + this.sales.getHoldNo());
                // The customer name prints whenever a partner is set; the address rows also need
                // getPrintCustomerAddress() and follow the same null-or-empty rule as the store
                // address.
                if (this.sales.getPartner() != null) {
                    printer.printLine(this.app.getResources().getString(R.string.text_receipt_customer) + ": " + this.sales.getPartner().getName());
                    if (this.app.getPrintCustomerAddress()) {
                        if (this.sales.getPartner().getAddress() != null && !this.sales.getPartner().getAddress().isEmpty()) {
                            printer.printLine(this.sales.getPartner().getAddress());
                        }
                        if (this.sales.getPartner().getCity() != null && !this.sales.getPartner().getCity().isEmpty()) {
                            printer.printLine(this.sales.getPartner().getCity());
                        }
                        if (this.sales.getPartner().getState() != null && !this.sales.getPartner().getState().isEmpty()) {
                            printer.printLine(this.sales.getPartner().getState());
                        }
                        if (this.sales.getPartner().getCountry() != null && !this.sales.getPartner().getCountry().isEmpty()) {
                            printer.printLine(this.sales.getPartner().getCountry());
                        }
                        if (this.sales.getPartner().getPostal() != null && !this.sales.getPartner().getPostal().isEmpty()) {
                            printer.printLine(this.sales.getPartner().getPostal());
                        }
                    }
                }
                printer.write("================================".getBytes());
                if (this.printCopy) {
                    String copyText = "* * * " + this.app.getResources().getString(R.string.text_receipt_copy) + " * * *";
                    // Centers the banner in 32 columns; e.g. a 20-character banner gives (32 - 20)
                    // / 2 = 6 leading spaces. A banner longer than 32 gives a negative count, and
                    // repeat then adds no spaces.
                    int spc = (32 - copyText.length()) / 2;
                    String spcText = repeat(" ", spc);
                    printer.printLine(spcText + copyText);
                    printer.write("================================".getBytes());
                }

                for (Sales.Line line : this.sales.getLines()) {
                    if (this.app.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }
                    String description = line.getArticle().getDescription();
                    // Wraps the description at 32 characters: full chunks go out with write, the
                    // last piece with printLine unless it is exactly 32 long. E.g. 70 characters
                    // print as 32 + 32 + 6. An empty description prints no row.
                    while (description.length() > 0) {
                        String desc = "";
                        if (description.length() > 32) {
                            desc = description.substring(0, 32);
                            description = description.substring(32);
                            printer.write(desc.getBytes());
                        } else {
                            if (description.length() == 32) {
                                printer.write(description.getBytes());
                            } else {
                                printer.printLine(description);
                            }
                            description = "";
                        }
                    }
                    // Builds "  qty uom x price" and pads it so the gross amount ends at column
                    // 32. E.g. "  2 pcs x 5.00" (14 chars) with "10.00" gets 32 - 14 - 5 = 13
                    // spaces, a full 32-character row sent with write. If the text is too long the
                    // padding is zero and the row runs past 32.
                    String priceText = "  " + this.app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + this.app.getAmountFormat().format(line.getPrice());
                    int spcLen = 32 - priceText.length();
                    String amountText = this.app.getAmountFormat().format(line.getGrossAmount());
                    String spcText = repeat(" ", spcLen - amountText.length());
                    priceText = priceText + spcText + amountText;
                    printer.write(priceText.getBytes());
                    // The discount row appears only when the line discount is not exactly 0.
                    if (line.getDiscount() != 0) {
                        String discountText = this.app.getResources().getString(R.string.text_receipt_discount) + " (" + this.app.getAmountFormat().format(line.getDiscount()) + ")";
                        printer.printLine(discountText);
                    }
                    if (this.app.getPrintTaxPerItem()) {
                        // Tax rows need both getPrintTaxPerItem() and a tax outside ±0.0001, so
                        // floating-point residue never prints as a zero tax.
                        if (!(Math.abs(line.getTax()) < 0.0001)) {
                            String taxText = this.app.getResources().getString(R.string.text_receipt_tax) + ": " + this.app.getAmountFormat().format(line.getTax());
                            printer.printLine(taxText);
                        }
                    }
                    if (this.app.getPrintNote()) {
                        if (line.getNote() != null && !line.getNote().isEmpty()) {
                            String lineNote = "*) " + line.getNote();
                            // The "*) " prefix lands only on the first note line; each line is cut
                            // into rows of at most 32 characters, and empty pieces from
                            // consecutive newlines print nothing.
                            for (String noteLine : lineNote.split("\n")) {
                                while (!noteLine.isEmpty()) {
                                    String noteLineReaminder = "";
                                    if (noteLine.length() > 32) {
                                        noteLineReaminder = noteLine.substring(32);
                                        noteLine = noteLine.substring(0, 32);
                                    }
                                    printer.printLine(noteLine);
                                    noteLine = noteLineReaminder;
                                }
                            }
                        }
                    }
                }
                printer.write("================================".getBytes());

                // Each totals row is label, padding and amount right-aligned to column 32, built
                // first and then written only when its amount lies outside ±0.0001; the total
                // amount row is always written.
                String textTotal = this.app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int spcLen = 32 - textTotal.length();
                String amountText = this.app.getAmountFormat().format(this.sales.getGrossAmount());
                String spcText = repeat(" ", spcLen - amountText.length());
                textTotal = textTotal + spcText + amountText;
                // Gross amount prints only when it differs from the net amount or when tax or
                // service charge is non-zero, so a plain sale shows just the total.
                if (!(Math.abs(this.sales.getGrossAmount() - this.sales.getNetAmount()) < 0.0001)
                        || !(Math.abs(this.sales.getTax()) < 0.0001)
                        || !(Math.abs(this.sales.getServiceCharge()) < 0.0001)) {
                    printer.write(textTotal.getBytes());
                }

                textTotal = this.app.getResources().getString(R.string.text_receipt_discount) + ": ";
                spcLen = 32 - textTotal.length();
                // This discount is what remains of gross minus net after the document discount
                // total; e.g. gross 100, net 85 and discount total 10 give 5 in parentheses.
                amountText = "(" + this.app.getAmountFormat().format(this.sales.getGrossAmount() - this.sales.getNetAmount() - this.sales.getDiscTotal()) + ")";
                spcText = repeat(" ", spcLen - amountText.length());
                textTotal = textTotal + spcText + amountText;

                if (!(Math.abs(this.sales.getGrossAmount() - this.sales.getNetAmount() - this.sales.getDiscTotal()) < 0.0001)) {
                    printer.write(textTotal.getBytes());
                }

                textTotal = this.app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                spcLen = 32 - textTotal.length();
                amountText = "(" + this.app.getAmountFormat().format(this.sales.getDiscTotal()) + ")";
                spcText = repeat(" ", spcLen - amountText.length());
                textTotal = textTotal + spcText + amountText;

                if (!(Math.abs(this.sales.getDiscTotal()) < 0.0001)) {
                    printer.write(textTotal.getBytes());
                }

                // The service charge label comes from the device store settings rather than a
                // string resource.
                textTotal = this.app.getDeviceStore().getServiceChargeText() + ": ";
                spcLen = 32 - textTotal.length();
                amountText = this.app.getAmountFormat().format(this.sales.getServiceCharge());
                spcText = repeat(" ", spcLen - amountText.length());
                textTotal = textTotal + spcText + amountText;

                if (!(Math.abs(this.sales.getServiceCharge()) < 0.0001)) {
                    printer.write(textTotal.getBytes());
                }

                textTotal = this.app.getResources().getString(R.string.text_receipt_tax) + ": ";
                spcLen = 32 - textTotal.length();
                // The tax row sums item tax and service-charge tax, and is skipped when that sum
                // is within ±0.0001.
                amountText = this.app.getAmountFormat().format(this.sales.getTax() + this.sales.getServiceChargeTax());
                spcText = repeat(" ", spcLen - amountText.length());
                textTotal = textTotal + spcText + amountText;

                if (!(Math.abs(this.sales.getTax() + this.sales.getServiceChargeTax()) < 0.0001)) {
                    printer.write(textTotal.getBytes());
                }

                // The total amount row is always printed, with the currency code in front of the
                // amount.
                textTotal = this.app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                spcLen = 32 - textTotal.length();
                amountText = this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(this.sales.getTotalAmount());
                spcText = repeat(" ", spcLen - amountText.length());
                textTotal = textTotal + spcText + amountText;
                printer.write(textTotal.getBytes());

                // Total quantity is not right-aligned: label and amount are joined by a single
                // space and sent with printLine.
                textTotal = this.app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                amountText = this.app.getQuantityFormat().format(this.sales.getTotalQuantity());
                spcText = repeat(" ", 1);
                textTotal = textTotal + spcText + amountText;
                printer.printLine(textTotal);
                // A 32-space row and an empty line feed paper past the last text before flush.
                spcText = repeat(" ", 32);

                printer.write(spcText.getBytes());
                printer.printLine("");
                printer.flush();
            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // give the printer time to finish before disconnecting
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The five-second wait runs off the calling thread; an interrupted sleep
                        // is printed and the disconnect still happens.
                        Thread.sleep(1000 * 5);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    printer.disconnect();
                    printer = null;
                }
            }).start();

        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates s n times; n of zero or less yields an empty string, which the layout code
     * relies on when text is wider than 32 columns.
     */
    public String repeat(String s, int n) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    public void setPrintCopy(boolean printCopy) {
        this.printCopy = printCopy;
    }
}
