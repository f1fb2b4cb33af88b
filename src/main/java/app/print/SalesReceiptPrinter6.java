/*
 * Prints a Sales document as a 32-column receipt over a BluetoothPrinter. The header has an
 * optional bill title, the store name and address, the tax id, the date, the hold number, a
 * customer block and an optional copy banner. Each line item gets its code, wrapped description,
 * quantity times price with the line amount, and optional discount, tax and note rows. Then comes
 * a totals block whose rows appear only when their amounts are non-zero, followed by the grand
 * total and total quantity. Rows exactly 32 characters wide are sent with write(bytes), and
 * shorter rows go through printLine. printSales prints on the calling thread and leaves a
 * background thread to close the printer five seconds later.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

public class SalesReceiptPrinter6 {
    private final Sales sales;
    private final iReapApplication app;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    /**
     * False unless setCopy(true) is called before printSales, which then adds the copy banner
     * under the customer block.
     */
    private boolean copy = false;
    private BluetoothPrinter printer;
    private final BluetoothDevice device;

    public SalesReceiptPrinter6(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        printer = new BluetoothPrinter();

    }

    public void printSales() {
        // Nothing is printed unless connect(device) returns true.
        if (printer.connect(device)) {
            try {
                printer.initialize();
                // The title is skipped only when it equals "" exactly. Any other value, including
                // whitespace, prints as its own row.
                if (!"".equals(app.getBillTitle())) {
                    printer.printLine(app.getBillTitle());
                }
                printer.printLine(app.getStoreName());
                // Street, city, state, country and phone each print only when the store-address
                // setting is on and the value is non-null and non-empty.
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
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())){
                        printer.printLine(app.getStorePhone());
                    }
                }

                // The separator is exactly 32 '=' characters and is sent with write() rather than
                // printLine(), like every other full-width row in this method.
                printer.write(("================================").getBytes());
                
                if (app.getPrintStoreTax()) {
                    printer.printLine(String.valueOf(app.getResources().getString(R.string.text_receipt_tax_id)) + ": "
                            + app.getStoreTax());
                }
                
                printer.printLine(String.valueOf(app.getResources().getString(R.string.text_receipt_date)) + ": "
                        + app.getDateFormat().format(sales.getDocDate()));

                // The hold number is printed under the order-name label.
                printer.printLine(String.valueOf(app.getResources().getString(R.string.text_printorder_name)) + ": "
                        + sales.getHoldNo());
                // With no partner, the customer row and all address rows are skipped. Each address
                // part also needs the customer-address setting on and must be non-null and
                // non-empty.
                if (sales.getPartner() != null) {
                    printer.printLine(String.valueOf(
                            app.getResources().getString(R.string.text_receipt_customer)) + ": " + sales.getPartner()
                            .getName());
                    // The customer address lines depend on getPrintCustomerAddress().
                    if (app.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            printer.printLine(sales.getPartner().getAddress());
                        }
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            printer.printLine(sales.getPartner().getCity());
                        }
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            printer.printLine(sales.getPartner().getState());
                        }
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            printer.printLine(sales.getPartner().getCountry());
                        }
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            printer.printLine(sales.getPartner().getPostal());
                        }
                    }
                }
                printer.write(("================================").getBytes());
                if (copy) {
                    printer.printLine("* * * " + String.valueOf(
                            app.getResources().getString(R.string.text_receipt_copy)) + " * * *");
                    printer.write(("================================").getBytes());
                }
                // print details
                for (Sales.Line line : sales.getLines()) {


                    if (app.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }
                    String descr = line.getArticle().getDescription();
                    String tempS = "";
                    // Full 32-character chunks go through write(bytes) and the shorter last chunk
                    // through printLine(). An empty description prints nothing, and a null one throws.
                    while (descr.length() > 0) {
                        if (descr.length() > 32) {
                            tempS = descr.substring(0, 32);
                            descr = descr.substring(32);
                            printer.write(tempS.getBytes());
                        } else if (descr.length() == 32) {
                            tempS = descr;
                            descr = "";
                            printer.write(tempS.getBytes());
                        } else {
                            printer.printLine(descr);
                            descr = "";
                        }
                    }

                    // Builds the left half of the amount row. Quantity "2", unit "PCS" and price
                    // "1,500" give "  2 PCS x 1,500", which is 15 characters, so spaceLength is
                    // 17.
                    String descrPcs = "  " + app.getQuantityFormat()
                            .format(line.getQuantity()) + " " + line.getArticle().getUom()
                            + " x " + app.getAmountFormat().format(line.getPrice());
                    int spaceLength = 32 - descrPcs.length();
                    String grossPrice = app.getAmountFormat().format(line
                            .getGrossAmount());
                    // Continuing the example, gross "3,000" gets 17 − 5 = 12 spaces, filling
                    // exactly 32 columns. If the numbers are wider than that, the count is
                    // negative, no padding is added and the row exceeds 32.
                    descrPcs += repeatString(" ", spaceLength - grossPrice.length()) + grossPrice;

                    printer.write(descrPcs.getBytes());

                    // The discount row depends on an exact comparison with zero, unlike the tax
                    // check below, which allows a small tolerance.
                    if (line.getDiscount() != 0) {
                        descrPcs = String.valueOf(
                                app.getResources()
                                        .getString(R.string.text_receipt_discount)) + " ("
                                + app.getAmountFormat().format(line.getDiscount()) + ")";
                        printer.printLine(descrPcs);
                    }

                    // The 0.0001 tolerance treats a tax like 0.00005 as zero, so tiny leftovers
                    // from double arithmetic do not print a tax row.
                    if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                        descrPcs = String.valueOf(
                                app.getResources().getString(R.string.text_receipt_tax))
                                + ": " + app.getAmountFormat().format(line.getTax());
                        printer.printLine(descrPcs);
                    }

                    if (app.getPrintNote()) {
                        if (line.getNote() != null && !line.getNote().isEmpty()) {

                            // The "*) " prefix is added before splitting, so only the first note
                            // line carries it. Each line wraps at 32, and blank lines print
                            // nothing.
                            String[] note = ("*) " + line.getNote()).split("\n");
                            String tempNoteLine = "";
                            for (String noteLine : note) {
                                tempNoteLine = noteLine;
                                while (!tempNoteLine.isEmpty()) {
                                    if (tempNoteLine.length() > 32) {
                                        tempS = tempNoteLine.substring(0, 32);
                                        tempNoteLine = tempNoteLine.substring(32);
                                        printer.printLine(tempS);
                                    } else {
                                        printer.printLine(tempNoteLine);
                                        tempNoteLine = "";
                                    }
                                }
                            }
                        }
                    }

                }
                printer.write(("================================").getBytes());

                String grossLabel = String.valueOf(
                        app.getResources().getString(R.string.text_receipt_grossamount)) + ": ";
                int totalSpaceLength = 32 - grossLabel.length();
                String grossValue = app.getAmountFormat().format(sales.getGrossAmount());
                String grossSpace = repeatString(" ", totalSpaceLength - grossValue.length());
                String grossText = grossLabel + grossSpace + grossValue;
                // The gross row prints only when something separates gross from total: a discount,
                // tax or a service charge. With gross 100, net 100, tax 0 and service 0 it is
                // skipped.
                if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001)
                        || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                    printer.write(grossText.getBytes());
                }

                String discountLabel = String.valueOf(
                        app.getResources().getString(R.string.text_receipt_discount)) + ": ";
                totalSpaceLength = 32 - discountLabel.length();
                // The shown value is (gross − net) − discTotal. With gross 100, net 90 and
                // discTotal 4, this row shows "(6)" and the discount-total row shows "(4)", and 6
                // + 4 = 10 = gross − net.
                String discountValue = "(" + app.getAmountFormat().format((sales.getGrossAmount() - sales
                        .getNetAmount()) - sales.getDiscTotal()) + ")";
                String discountSpace = repeatString(" ", totalSpaceLength - discountValue.length());
                String discountText = discountLabel + discountSpace + discountValue;
                if (!((Math.abs((sales.getGrossAmount() - sales
                        .getNetAmount()) - sales.getDiscTotal())) < 0.0001)) {
                    printer.write(discountText.getBytes());
                }

                String discountTotalLabel = String.valueOf(app.getResources().getString(
                        R.string.text_receipt_discount_total)) + ": ";
                totalSpaceLength = 32 - discountTotalLabel.length();
                String discountTotalValue = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                String discountTotalSpace = repeatString(" ", totalSpaceLength - discountTotalValue.length());
                String discountTotalText = discountTotalLabel + discountTotalSpace + discountTotalValue;
                if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                    printer.write(discountTotalText.getBytes());
                }

                // This label comes from the device store's configured text rather than a string
                // resource.
                String serviceLabel = app.getDeviceStore().getServiceChargeText() + ": ";
                totalSpaceLength = 32 - serviceLabel.length();
                String serviceValue = app.getAmountFormat().format(sales.getServiceCharge());
                String serviceSpace = repeatString(" ", totalSpaceLength - serviceValue.length());
                String serviceText = serviceLabel + serviceSpace + serviceValue;
                if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                    printer.write(serviceText.getBytes());
                }

                String taxLabel = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                totalSpaceLength = 32 - taxLabel.length();
                // The tax row combines the sales tax and the service-charge tax. For example, 10
                // and 1 print as 11, and the row is skipped when that sum is within 0.0001 of
                // zero.
                String taxValue = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                String taxSpace = repeatString(" ", totalSpaceLength - taxValue.length());
                String taxText = taxLabel + taxSpace + taxValue;
                if (!((Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001))) {
                    printer.write(taxText.getBytes());
                }
                String totalLabel = String.valueOf(
                        app.getResources().getString(R.string.text_receipt_totalamount)) + ": ";
                totalSpaceLength = 32 - totalLabel.length();
                // The grand total always prints, with the currency code and a space before the
                // formatted amount. A value wider than the space left gets no padding.
                String totalValue = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                String totalSpace = repeatString(" ", totalSpaceLength - totalValue.length());
                String totalText = totalLabel + totalSpace + totalValue;
                printer.write(totalText.getBytes());


                String totalQuantityLabel = String.valueOf(
                        app.getResources().getString(R.string.text_receipt_totalquantity)) + ": ";
                totalSpaceLength = 32 - totalQuantityLabel.length();
                String totalQuantityValue = app.getQuantityFormat().format(sales.getTotalQuantity());
                // the quantity follows its label after a single space
                String totalQuantitySpace = repeatString(" ", 1);
                String totalQuantityText = totalQuantityLabel + totalQuantitySpace + totalQuantityValue;
                printer.printLine(totalQuantityText);

                // A full 32-space row and an empty printLine close the receipt, and flush then
                // pushes the buffered output.
                printer.write(repeatString(" ", 32).getBytes());
                printer.printLine("");
                printer.flush();


            } catch (Exception e) {
                // Only the message is logged. The delayed close below is still scheduled.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // This sits outside the try, so it runs after success or failure. close() runs after a
            // 5-second wait on a background thread, and until then printer stays set.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.close();
                    printer = null;
                }
            }).start();
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates s the given number of times. A zero or negative count returns an empty string,
     * which keeps negative paddings from failing.
     */
    public String repeatString(String s, int times) {
        StringBuilder buff = new StringBuilder();
        for (int i = 1; i <= times; i++) {
            buff.append(s);
        }
        return buff.toString();
    }

    /**
     * Must be set before printSales to take effect, because the copy banner is decided while the
     * header is printed.
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }
}
