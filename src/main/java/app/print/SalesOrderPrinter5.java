/*
 * Prints a sales order as a 32-column text receipt on a Bluetooth printer through PrinterInstance.
 * The constructor opens the connection at once through connect. The caller then sets the salesman
 * and the showDetails flag, which print reads only while printing. print writes the store header,
 * the order data and customer, one block per order line, a summary and the footer, and it wraps
 * and right-aligns text by hand against the fixed width of 32 using repeat. After printing, the
 * connection is closed and printer is cleared, so another print needs connect first.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.printer.PrinterInstance;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.util.Date;

public class SalesOrderPrinter5 {
    /**
     * Set by connect; print closes it and sets it to null when done.
     */
    public PrinterInstance printer;
    /**
     * Result of openConnection; when it is false, print only logs an error.
     */
    private boolean connected;
    private BluetoothDevice device;
    private iReapApplication app;
    private SalesOrder salesOrder;
    /**
     * False unless setShowDetails is called; when false the receipt shows quantities and units
     * without any prices, discounts, taxes or amounts.
     */
    private boolean showDetails;
    /**
     * Optional; the salesman row is printed only when this is set and the app setting for printing
     * the login user is on.
     */
    private User salesman;

    public SalesOrderPrinter5(BluetoothDevice device, SalesOrder salesOrder, iReapApplication app) {
        this.device = device;
        this.salesOrder = salesOrder;
        this.app = app;

        // The connection attempt happens during construction, before any setter can be called.
        connect(this.device);
    }

    /**
     * Gets a printer for the device, opens its connection, stores whether that worked in
     * connected, then flushes; calling it again replaces both printer and connected.
     */
    public void connect(BluetoothDevice device) {
        printer = PrinterInstance.getInstance(device, null);
        new StringBuilder().append("Mulai Connect").append(new Date().toString());
        connected = printer.openConnection();
        new StringBuilder().append("Sudah Connect").append(new Date().toString());
        printer.flush();
    }

    public void print() {
        if (connected) {
            // Everything in this try shares one error path: the first exception stops the rest of
            // the receipt, but the connection is still closed below.
            try {
                new StringBuilder().append("Dalam Print").append(new Date().toString());
                app.getPrintLogo();
                printer.printText(app.getResources().getString(R.string.text_receipt_order));
                printer.printText("\n");
                printer.printText("\n");
                printer.sendEscape(13, 0);
                printer.printText( app.getStoreName());
                printer.printText("\n");
                // Each address part gets its own row and is skipped when null or empty, so missing
                // parts leave no blank rows.
                if (app.getPrintStoreAddress()) {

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

                // Thirty-two equals signs fill exactly one row; every padding calculation below
                // assumes the same width of 32.
                printer.printText("================================");
                printer.printText("\n");
                printer.printText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(this.salesOrder.getDocDate()));
                printer.printText("\n");


                if (app.getPrintedDate()) {
                    // Stamps the current time of printing, which differs from the document date
                    // printed above.
                    printer.printText(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                    printer.printText("\n");
                }

                printer.printText(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + this.salesOrder.getDocNum());
                printer.printText("\n");


                // Needs both the app setting and a salesman given through setSalesman.
                if (app.getPrintUserLogin() && this.getSalesman() != null) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_salesman) + ": " + this.getSalesman().getFullName());
                    printer.printText("\n");
                }

                if (this.salesOrder.getPartner() != null) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_customer) + ": " + this.salesOrder.getPartner().getName());
                    printer.printText("\n");


                    // Address rows can only appear under a customer, because this check sits
                    // inside the partner null check.
                    if (app.getPrintCustomerAddress()) {
                        if (this.salesOrder.getPartner().getAddress() != null && !this.salesOrder.getPartner().getAddress().isEmpty()) {
                            printer.printText(this.salesOrder.getPartner().getAddress());
                            printer.printText("\n");
                        }
                        if (this.salesOrder.getPartner().getCity() != null && !this.salesOrder.getPartner().getCity().isEmpty()) {
                            printer.printText(this.salesOrder.getPartner().getCity());
                            printer.printText("\n");
                        }
                        if (this.salesOrder.getPartner().getState() != null && !this.salesOrder.getPartner().getState().isEmpty()) {
                            printer.printText(this.salesOrder.getPartner().getState());
                            printer.printText("\n");
                        }
                        if (this.salesOrder.getPartner().getCountry() != null && !this.salesOrder.getPartner().getCountry().isEmpty()) {
                            printer.printText(this.salesOrder.getPartner().getCountry());
                            printer.printText("\n");
                        }
                        if (this.salesOrder.getPartner().getPostal() != null && !this.salesOrder.getPartner().getPostal().isEmpty()) {
                            printer.printText(this.salesOrder.getPartner().getPostal());
                            printer.printText("\n");
                        }
                    }

                }
                printer.printText("================================");
                printer.printText("\n");

                for (SalesOrderLine line : this.salesOrder.getLines()) {
                    if (app.getPrintItemCode()) {
                        printer.printText(line.getArticle().getItemCode());
                        printer.printText("\n");
                    }
                    String description = line.getArticle().getDescription();
                    // Cuts the description into 32-character rows; a 70-character description
                    // prints as 32, 32 and 6 characters, and an empty one prints nothing.
                    while (description.length() > 0) {
                        String desc = "";
                        String rem = "";

                        if (description.length() > 32) {
                            desc = description.substring(0, 32);
                            rem = description.substring(32);
                        } else {
                            desc = description;
                        }
                        printer.printText(desc);
                        printer.printText("\n");

                        description = rem;
                    }
                    String strLine = "";
                    // Left part of the quantity row, indented two spaces; with details it also
                    // shows the unit price, for example "  2 PCS x 10,000".
                    if (this.getShowDetails()) {
                        strLine = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    } else {
                        strLine = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    }

                    // Line amount for the right end of the row; it is empty without details, so
                    // the row is then just the quantity text followed by spaces.
                    String price = this.getShowDetails() ? app.getAmountFormat().format(line.getGrossAmount()) : "";

                    // Spaces needed to make the row exactly 32 wide: "  2 PCS x 10,000" (16) and
                    // "20,000" (6) give 32 - 16 - 6 = 10 spaces. A negative count makes repeat
                    // return an empty string.
                    int nSpace = 32 - strLine.length();
                    int nSpaceProdukHarga = nSpace - price.length();

                    String nSpacePrice = repeat(" ", nSpaceProdukHarga);

                    // One row is used only when at least one space separates the parts; an exact
                    // fit with no gap, such as 26 + 6 characters, goes to the two-row form with
                    // the amount right-aligned below.
                    if ((strLine+nSpacePrice+price).length()<=32) {
                        if (nSpaceProdukHarga > 0) {
                            printer.printText(strLine + nSpacePrice + price);
                            printer.printText("\n");
                        } else {
                            printer.printText(strLine);
                            printer.printText("\n");
                            nSpacePrice = repeat(" ", 32 - price.length());

                            printer.printText(nSpacePrice + price);
                            printer.printText("\n");
                        }
                    } else {
                        // Too long for one row: the quantity text stands alone and the amount
                        // follows right-aligned on the next row.
                        printer.printText(strLine);
                        printer.printText("\n");
                        nSpacePrice = repeat(" ", 32 - price.length());

                        printer.printText(nSpacePrice + price);
                        printer.printText("\n");
                    }

                    //tambahan discount
                    if (this.getShowDetails()) {
                        // Any non-zero discount is printed, compared exactly; the tax below is
                        // skipped when within 0.0001 of zero, so rounding residue does not print.
                        if (line.getDiscount() != 0) {
                            strLine = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.printText(strLine);
                            printer.printText("\n");
                        }
                        if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                            strLine = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                            printer.printText(strLine);
                            printer.printText("\n");
                        }
                    }

                    // Each team member is shown by full name, or by email when the trimmed name is
                    // empty, filled into a formatted string resource.
                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty()) {
                                printer.printText( app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                                printer.printText("\n");
                            } else {
                                printer.printText( app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                                printer.printText("\n");
                            }
                        }
                        if (line.getTeam2() != null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty()) {
                                printer.printText( app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                                printer.printText("\n");
                            } else {
                                printer.printText( app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                                printer.printText("\n");
                            }
                        }

                    }

                    if (app.getPrintNote()) {
                        if (line.getNote() != null && !line.getNote().isEmpty()) {

                            // The marker is added before splitting, so only the first row of the
                            // note carries it.
                            String note = "*) " + line.getNote();

                            // Each newline-separated piece is wrapped at 32 like the description;
                            // an empty piece from a blank line fails the while test and prints
                            // nothing.
                            for (String strNote : note.split("\n")) {
                                while (!strNote.isEmpty()) {
                                    String strLineNote = "";
                                    String strLineNoteRemaining = "";

                                    if (strNote.length() > 32) {
                                        strLineNote = strNote.substring(0, 32);
                                        strLineNoteRemaining = strNote.substring(32);

                                    } else {
                                        strLineNote = strNote;

                                    }
                                    printer.printText(strLineNote);
                                    printer.printText("\n");

                                    strNote = strLineNoteRemaining;
                                }
                            }
                        }
                    }
                }
                printer.printText("================================");
                printer.printText("\n");


                if (this.getShowDetails()) {
                    // The gross row prints only when something changes the total: gross differs
                    // from net, or tax or service charge is non-zero, each tested with a 0.0001
                    // tolerance.
                    if (!(Math.abs(this.salesOrder.getGrossAmount() - this.salesOrder.getNetAmount()) < 0.0001) || !(Math.abs(this.salesOrder.getTax()) < 0.0001) || !(Math.abs(this.salesOrder.getServiceCharge()) < 0.0001)) {
                        String strSOAmount = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        // Label on the left, value pushed to the right edge of 32; if the two
                        // together exceed 32, the negative count yields no spaces and the row runs
                        // over.
                        int nSpace = 32 - strSOAmount.length();

                        String price = app.getAmountFormat().format(this.salesOrder.getGrossAmount());

                        int nSpaceProdukHarga = nSpace - price.length();
                        String nSpaceTotal = repeat(" ", nSpaceProdukHarga);

                        printer.printText(strSOAmount + nSpaceTotal + price);
                        printer.printText("\n");
                    }

                    if (!(Math.abs(this.salesOrder.getDiscountAllItem()) < 0.0001)) {
                        String strSOAmount = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        int nSpace = 32 - strSOAmount.length();

                        // Discounts are wrapped in parentheses to mark them as deductions.
                        String disc = "(" + app.getAmountFormat().format(this.salesOrder.getDiscountAllItem()) + ")";

                        int nSpaceSODisc = nSpace - disc.length();
                        String nSpaceDiscTotal = repeat(" ", nSpaceSODisc);

                        printer.printText(strSOAmount + nSpaceDiscTotal + disc);
                        printer.printText("\n");
                    }
                    if (!(Math.abs(this.salesOrder.getDiscTotal()) < 0.0001)) {
                        String strSOAmount = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        int nSpace = 32 - strSOAmount.length();

                        String disc = "(" + app.getAmountFormat().format(this.salesOrder.getDiscTotal()) + ")";

                        int nSpaceSODisc = nSpace - disc.length();
                        String nSpaceDiscTotal = repeat(" ", nSpaceSODisc);

                        printer.printText(strSOAmount + nSpaceDiscTotal + disc);
                        printer.printText("\n");
                    }
                    if (!(Math.abs(this.salesOrder.getServiceCharge()) < 0.0001)) {
                        // This label comes from the order's warehouse, not from the string
                        // resources.
                        String strSOAmount = this.salesOrder.getWhs().getServiceChargeText() + ": ";
                        int nSpace = 32 - strSOAmount.length();

                        String service_charge = app.getAmountFormat().format(this.salesOrder.getServiceCharge());

                        int nSpaceServiceCharge = nSpace - service_charge.length();
                        String nSpaceTotal = repeat(" ", nSpaceServiceCharge);

                        printer.printText(strSOAmount + nSpaceTotal + service_charge);
                        printer.printText("\n");
                    }
                    // Item tax and the tax on the service charge are shown as one combined figure.
                    if (!(Math.abs(this.salesOrder.getTax()+this.salesOrder.getServiceChargeTax()) < 0.0001)) {
                        String strSOAmount = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        int nSpace = 32 - strSOAmount.length();

                        String price = app.getAmountFormat().format(this.salesOrder.getTax()+this.salesOrder.getServiceChargeTax());

                        int nSpaceProdukHarga = nSpace - price.length();
                        String nSpacePrice = repeat(" ", nSpaceProdukHarga);
                        printer.printText(strSOAmount + nSpacePrice + price);
                        printer.printText("\n");
                    }

                    String strSOAmount = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    int nSpace = 32 - strSOAmount.length();

                    // Only the grand total carries the currency code, placed before the amount
                    // with one space.
                    String total = app.getCurrencyCode() + " " + app.getAmountFormat().format(this.salesOrder.getTotalAmount());

                    int nSpaceSOTotal = nSpace - total.length();
                    String nSpaceTotal = repeat(" ", nSpaceSOTotal);

                    printer.printText(strSOAmount + nSpaceTotal + total);
                    printer.printText("\n");

                    String strLine = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String qty = app.getQuantityFormat().format(this.salesOrder.getTotalQuantity());

                    // Total quantity is not right-aligned; it follows the label after a single
                    // space.
                    nSpace = 1;
                    String nSpaceQuantity = repeat(" ", nSpace);
                    printer.printText(strLine + nSpaceQuantity + qty);
                    printer.printText("\n");
                } else {
                    // Without details, the whole summary is the total quantity.
                    String strLine = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String price = app.getQuantityFormat().format(this.salesOrder.getTotalQuantity());

                    String nSpacePrice = repeat(" ", 1);
                    printer.printText(strLine + nSpacePrice + price);
                    printer.printText("\n");
                }

                printer.printText("\n");
                printer.printText("\n");
                // The footer is printed as stored, with no wrapping to 32.
                if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                    printer.printText(app.getReceiptFooter());
                }

                // Blank rows advance the paper after the footer.
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null" instead of failing.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Runs whether or not printing failed; because printer is cleared, the instance needs
            // connect before it can print again.
            printer.close();
            printer = null;
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Appends string count times; a count of zero or less returns an empty string, which the
     * padding code depends on when text is wider than 32.
     */
    public String repeat(String string, int count) {
        StringBuffer result = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            result.append(string);
        }
        return result.toString();
    }

    public User getSalesman() {
        return salesman;
    }

    public boolean getShowDetails() {
        return showDetails;
    }

    public void setSalesman(User salesman) {
        this.salesman = salesman;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }
}
