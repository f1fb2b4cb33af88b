/*
 * Prints a sales receipt as 32-column lines through a BluetoothPrinter session that the
 * constructor creates. print() connects, resets, and writes the store header, tax id, date, order
 * number and customer block, an optional copy banner, one block per sales line and the totals,
 * then flushes. Whether or not printing succeeded, a background thread disconnects the session 5
 * seconds later and clears it, so print() returns before the disconnect. Flags read from the
 * application object decide which optional lines appear, and repeat builds the padding.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

public class SalesReceiptPrinter8 {
    private iReapApplication app;
    private Sales sales;
    /**
     * The session is created once in the constructor and set to null by the disconnect thread, so
     * each instance supports a single print() call.
     */
    private BluetoothPrinter session;
    private BluetoothDevice device;
    private final DecimalFormat decimalFormat;
    /**
     * copyMode adds a centered copy banner after the customer block.
     */
    private boolean copyMode;

    public SalesReceiptPrinter8(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.copyMode = false;
        this.decimalFormat = new DecimalFormat("##.##");
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.session = new BluetoothPrinter();
    }

    public void print() {
        // A failed connect only logs; nothing is thrown and no disconnect thread is started.
        if (this.session.connect(this.device)) {
            try {
                this.session.reset();
                int n = 32;

                // The bill title is skipped only when it equals the empty string.
                if (!"".equals(this.app.getBillTitle())) {

                    this.session.printLine(this.app.getBillTitle());
                }

                this.session.printLine(this.app.getStoreName());
                // Store address parts print in the order street, city, state, country, phone, each
                // only when non-null and non-empty.
                if (this.app.getPrintStoreAddress()) {
                    if (this.app.getStoreStreet() != null && !"".equals(this.app.getStoreStreet())) {
                        this.session.printLine(this.app.getStoreStreet());
                    }

                    if (this.app.getStoreCity() != null && !"".equals(this.app.getStoreCity())) {
                        this.session.printLine(this.app.getStoreCity());
                    }

                    if (this.app.getStoreState() != null && !"".equals(this.app.getStoreState())) {
                        this.session.printLine(this.app.getStoreState());
                    }

                    if (this.app.getStoreCountry() != null && !"".equals(this.app.getStoreCountry())) {
                        this.session.printLine(this.app.getStoreCountry());
                    }

                    if (this.app.getStorePhone() != null && !"".equals(this.app.getStorePhone())) {
                        this.session.printLine(this.app.getStorePhone());
                    }
                }

                this.session.printLine("================================");
                // The tax id line follows the separator only when the store tax flag is on.
                if (this.app.getPrintStoreTax()) {
                    this.session.printLine(this.app.getResources().getString(R.string.text_receipt_tax_id) + ": " + this.app.getStoreTax());
                }

                this.session.printLine(this.app.getResources().getString(R.string.text_receipt_date) + ": " + this.app.getDateFormat().format(this.sales.getDocDate()));
                // The order label is followed by the hold number of the sale.
                this.session.printLine(this.app.getResources().getString(R.string.text_printorder_name) + ": " + this.sales.getHoldNo());
                if (this.sales.getPartner() != null) {
                    this.session.printLine(this.app.getResources().getString(R.string.text_receipt_customer) + ": " + this.sales.getPartner().getName());
                    // The customer address lines depend on getPrintCustomerAddress, not on
                    // getPrintStoreAddress.
                    if (this.app.getPrintCustomerAddress()) {
                        if (this.sales.getPartner().getAddress() != null && !this.sales.getPartner().getAddress().isEmpty()) {
                            this.session.printLine(this.sales.getPartner().getAddress());
                        }

                        if (this.sales.getPartner().getCity() != null && !this.sales.getPartner().getCity().isEmpty()) {
                            this.session.printLine(this.sales.getPartner().getCity());
                        }

                        if (this.sales.getPartner().getState() != null && !this.sales.getPartner().getState().isEmpty()) {
                            this.session.printLine(this.sales.getPartner().getState());
                        }

                        if (this.sales.getPartner().getCountry() != null && !this.sales.getPartner().getCountry().isEmpty()) {
                            this.session.printLine(this.sales.getPartner().getCountry());
                        }

                        if (this.sales.getPartner().getPostal() != null && !this.sales.getPartner().getPostal().isEmpty()) {
                            this.session.printLine(this.sales.getPartner().getPostal());
                        }
                    }
                }

                this.session.printLine("================================");
                if (this.copyMode) {
                    String title = "* * * " + this.app.getResources().getString(R.string.text_receipt_copy) + " * * *";
                    // Centers the banner with (32 - length) / 2 leading spaces; a 22-character
                    // banner gets 5.
                    title = this.repeat(" ", (n - title.length()) / 2) + title;
                    this.session.printLine(title);
                    this.session.printLine("================================");
                }

              for (final Sales.Line salesLine : this.sales.getLines()) {
					// With the item code flag on, the code gets its own line above the
					// description.
					if (this.app.getPrintItemCode()){
						this.session.printLine(salesLine.getArticle().getItemCode());
					}
						    String line = salesLine.getArticle().getDescription();
                    String tx1 = "";
                    
                    // Wraps the description at 32 characters; an empty description prints no line.
                    while (line.length() > 0) {
                        if (line.length() > n) {
                            String tx2 = line.substring(0, n);
							line = line.substring(n);
                            this.session.printLine(tx2);
                        } else {
                            this.session.printLine(line);
                            line = "";
                        }
                    }

                    // Builds "  qty uom x price" on the left and right-aligns the gross amount: a
                    // 14-character left part and "4.50" leave 32 - 14 - 4 = 14 spaces between
                    // them, and a negative gap adds none.
                    tx1 = "  " + this.app.getQuantityFormat().format(salesLine.getQuantity()) + " " + salesLine.getArticle().getUom() + " x " + this.app.getAmountFormat().format(salesLine.getPrice());
                    String tx2 = this.app.getAmountFormat().format(salesLine.getGrossAmount());
                    tx2 = this.repeat(" ", n - tx1.length() - tx2.length()) + tx2;
                    tx1 = tx1 + tx2;
                    this.session.printLine(tx1);
                    // The discount line tests for exactly 0.0, while the tax checks below treat
                    // anything under 0.0001 in size as zero.
                    if (salesLine.getDiscount() != 0.0D) {
                        tx1 = this.app.getResources().getString(R.string.text_receipt_discount) + " (" + this.app.getAmountFormat().format(salesLine.getDiscount()) + ")";
                        this.session.printLine(tx1);
                    }

					if (this.app.getPrintTaxPerItem() && ! (Math.abs(salesLine.getTax()) < 0.0001D)) {
                        tx1 = this.app.getResources().getString(R.string.text_receipt_tax) + ": " + this.app.getAmountFormat().format(salesLine.getTax());
                        this.session.printLine(tx1);
                    }

                    if (this.app.getPrintNote() && salesLine.getNote() != null && !salesLine.getNote().isEmpty()) {
                        // The "*) " marker is added before splitting, so only the first note line
                        // carries it.
                        line = "*) " + salesLine.getNote();
                        String[] parts = line.split("\n");
                        int count = parts.length;

                        for(int j = 0; j < count; ++j) {
                            String str = parts[j];

                            // tx1 holds what is left after each 32-character cut and becomes the
                            // next line, so a 70-character part prints as 32, 32 and 6.
                            for(line = str; !line.isEmpty(); line = tx1) {
                                if (line.length() > 32) {
                                    tx2 = line.substring(0, 32);
                                    tx1 = line.substring(32);
                                } else {
                                    tx2 = line;
                                    tx1 = "";
                                }

                                this.session.printLine(tx2);
                            }
                        }
                    }
                }

                this.session.printLine("================================");

                int fill;
                // Each totals line puts the label on the left and the value right-aligned, with
                // fill equal to 32 minus both lengths.
                String tx1 = this.app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                fill = n - tx1.length();
                String tx2 = this.app.getAmountFormat().format(this.sales.getGrossAmount());
                fill -= tx2.length();
                tx2 = this.repeat(" ", fill) + tx2;
                tx1 = tx1 + tx2;
                // The gross amount line prints only when gross and net differ, or tax or service
                // charge is non-zero, each by at least 0.0001.
                if (! (Math.abs(this.sales.getGrossAmount() - this.sales.getNetAmount()) < 0.0001D)
                        || ! (Math.abs(this.sales.getTax()) < 0.0001D)
                        || ! (Math.abs(this.sales.getServiceCharge()) < 0.0001D)) {
                    this.session.printLine(tx1);		  
                }

                tx2 = this.app.getResources().getString(R.string.text_receipt_discount) + ": ";
                fill = n - tx2.length();
                // This discount is what gross minus net leaves after the total discount: gross
                // 100, net 90 and total discount 4 give 6, shown in parentheses.
                String tx3 = "(" + this.app.getAmountFormat().format(this.sales.getGrossAmount() - this.sales.getNetAmount() - this.sales.getDiscTotal()) + ")";
                fill -= tx3.length();
                tx3 = this.repeat(" ", fill) + tx3;
                tx2 = tx2 + tx3;
                if (! (Math.abs(this.sales.getGrossAmount() - this.sales.getNetAmount() - this.sales.getDiscTotal()) < 0.0001D)) {
                    this.session.printLine(tx2);
                }

                tx2 = this.app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                fill = n - tx2.length();
                tx3 = "(" + this.app.getAmountFormat().format(this.sales.getDiscTotal()) + ")";
                fill -= tx3.length();
                tx3 = this.repeat(" ", fill) + tx3;
                tx2 = tx2 + tx3;
                // The total discount line is skipped when its amount is below 0.0001 in size.
                if (! (Math.abs(this.sales.getDiscTotal()) < 0.0001D)) {
                    this.session.printLine(tx2);
                }

                // The service charge label comes from the device store settings rather than from
                // string resources.
                tx2 = this.app.getDeviceStore().getServiceChargeText() + ": ";
                fill = n - tx2.length();
                tx3 = this.app.getAmountFormat().format(this.sales.getServiceCharge());
                fill -= tx3.length();
                tx3 = this.repeat(" ", fill) + tx3;
                tx2 = tx2 + tx3;
                if (! (Math.abs(this.sales.getServiceCharge()) < 0.0001D)) {
                    this.session.printLine(tx2);
                }

				tx2 = this.app.getResources().getString(R.string.text_receipt_tax) + ": ";
                fill = n - tx2.length();
                // The tax line shows item tax plus service charge tax and prints only when that
                // sum is not near zero.
                tx3 = this.app.getAmountFormat().format(this.sales.getTax() + this.sales.getServiceChargeTax());
                fill -= tx3.length();
                tx3 = this.repeat(" ", fill) + tx3;
                tx2 = tx2 + tx3;
                if (! (Math.abs(this.sales.getTax() + this.sales.getServiceChargeTax()) < 0.0001D)) {
                    this.session.printLine(tx2);
                }

                // The total amount line always prints, with the currency code before the amount.
                tx2 = this.app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                fill = n - tx2.length();
                tx3 = this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(this.sales.getTotalAmount());
                fill -= tx3.length();
                tx3 = this.repeat(" ", fill) + tx3;
                tx2 = tx2 + tx3;
                this.session.printLine(tx2);
				
				tx2 = this.app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					fill = n - tx2.length();	
                tx3 = this.app.getQuantityFormat().format(this.sales.getTotalQuantity());
                // Total quantity follows its label after one space instead of being right-aligned.
                tx3 = this.repeat(" ", 1) + tx3;
                tx2 = tx2 + tx3;
                this.session.printLine(tx2);
				
                // One line of 32 spaces and two empty lines end the receipt.
                this.session.printLine(this.repeat(" ", 32));
                    this.session.printLine("");
                    this.session.printLine("");

                // flush is the last step; an exception before it skips it and is logged with its
                // message only, without a stack trace.
                this.session.flush();
            } catch (Exception e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            (new Thread(new Runnable() {
                public void run() {
                    try {
                        // The 5-second wait runs on its own thread, so print() does not block, and
                        // it starts even after an exception above.
                        Thread.sleep(5000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    SalesReceiptPrinter8.this.session.disconnect();
                    SalesReceiptPrinter8.this.session = null;
                }
            })).start();
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }

    }

    /**
     * Returns word repeated times times, empty for zero or a negative count, so an over-long label
     * gets no padding instead of failing.
     */
    public String repeat(String word, int times) {
        StringBuilder res = new StringBuilder();

        for(int i = 1; i <= times; ++i) {
            res.append(word);
        }

        return res.toString();
    }

    /**
     * Takes effect only when set before print().
     */
    public void setCopyMode(boolean mode) {
        this.copyMode = mode;
    }
}
