/*
 * Prints a sales-by-product report for a date range to a Bluetooth printer on a 32-column layout.
 * printReport writes the store name and the start and end dates. It then prints one block per
 * report row, with an optional item code, a wrapped description and a line pairing quantity and
 * unit with the gross amount. Along the way it sums gross, gross minus net, net, tax and total
 * amounts. These sums feed up to four right-aligned summary lines, of which only the total amount
 * line prints unconditionally. After printReport closes the printer the field is null, so each
 * instance prints once.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import bluetooth.BluetoothPrinter;

public class ProductTeamReport32Printer {

    private final BluetoothDevice device;
    private final List<ReportSalesByProductByTeamDTO> items;
    private final iReapApplication app;
    private BluetoothPrinter printer;

    private final Date startDate;
    private final Date endDate;

    private final DecimalFormat quantityFormat = new DecimalFormat("##.##");

    public ProductTeamReport32Printer(BluetoothDevice device, List<ReportSalesByProductByTeamDTO> items, iReapApplication app, Date startDate, Date endDate){

        this.device = device;
        this.items = items;
        this.app = app;
        this.printer = new BluetoothPrinter();
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public void printReport() {

        // Nothing is printed unless the connect succeeds. Otherwise only an error is logged.
        if (printer.connect(device)) {
            try {

                printer.reset();

                printer.printLine(app.getStoreName());
                printer.printBytes("================================".getBytes());

                printer.printLine(app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(startDate));
                printer.printLine(app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(endDate));

                printer.printBytes("================================".getBytes());

                // The sums are doubles, so the checks below treat anything within 0.0001 of zero
                // as zero.
                double totalAmount = 0.0;
                double globalDiscAmt = 0.0;
                double totalDiscAmt = 0.0;
                double totalTaxAmt = 0.0;
                double grandTotal = 0.0;

                for (ReportSalesByProductByTeamDTO item : items) {

                    if (app.getPrintItemCode()) {
                        printer.printLine(item.getArticle().getItemCode());
                    }

                    String itemDescription = item.getArticle().getDescription();

                    // Cuts the description into 32-character pieces. Full pieces use printBytes
                    // and a shorter last piece uses printLine. Example: 40 characters print as 32
                    // then 8. An empty description prints nothing.
                    while (itemDescription.length() > 0) {

                        if (itemDescription.length() > 32) {
                            String sub32 = itemDescription.substring(0, 32);
                            itemDescription = itemDescription.substring(32);
                            printer.printBytes(sub32.getBytes());
                        } else if (itemDescription.length() == 32) {
                            printer.printBytes(itemDescription.getBytes());
                            itemDescription = "";
                        } else {
                            printer.printLine(itemDescription);
                            itemDescription = "";
                        }
                    }

                    // The quantity part is indented two spaces, and the gross amount is padded so
                    // it ends at column 32. Example: "  3 pcs" is 7 characters, so a 6-character
                    // amount gets 19 spaces. If both parts exceed 32, the count is negative and
                    // repeat adds no spaces.
                    String lineTotal = "  " + app.getQuantityFormat().format(item.getTotalQtyTeam()) + " " + item.getArticle().getUom();
                    String receiptTotal = app.getAmountFormat().format(item.getTotalGross());
                    int spacesNeeded2 = 32 - lineTotal.length() - receiptTotal.length();
                    String spaces = repeat(" ", spacesNeeded2);
                    String fullLine = lineTotal + spaces + receiptTotal;

                    printer.printBytes(fullLine.getBytes());

                    totalAmount += item.getTotalGross();
                    // Discount per item is gross minus net. A net above gross makes the total
                    // negative, and it is still shown in parentheses.
                    totalDiscAmt += item.getTotalGross()-item.getTotalNet();
                    // globalDiscAmt holds the sum of net amounts. It is used only to decide
                    // whether the gross line prints.
                    globalDiscAmt += item.getTotalNet();
                    totalTaxAmt += item.getTotalTax();
                    // The grand total is summed from each row's total amount, not derived from the
                    // other sums.
                    grandTotal += item.getTotalAmount();
                }


                printer.printBytes("================================".getBytes());

                //Gross Amount
                String grossAmount = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                // Each summary line places the label on the left and the value flush right: spaces
                // = 32 - label length - value length.
                int grossAmountLength = grossAmount.length();
                int maxLength = 32;
                int spacesNeeded1 = maxLength-grossAmountLength;
                String receiptGrossAmount = app.getAmountFormat().format(totalAmount);
                int spacesNeeded2 = spacesNeeded1-receiptGrossAmount.length();
                String spaces = repeat(" ", spacesNeeded2);

                String line1 = grossAmount + spaces + receiptGrossAmount;

                // The gross line is skipped only when gross equals net within 0.0001 and tax is
                // also zero within 0.0001. Example: gross 100, net 100, tax 0 skips it, while
                // gross 100, net 90 prints it.
                if (!((Math.abs(totalAmount-globalDiscAmt)<0.0001) && (Math.abs(totalTaxAmt)<0.0001))) {
                    printer.printBytes(line1.getBytes());
                }

                // Total Discount Amount
                String totalDiscountAmount = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
                int totalDiscountAmountLength = totalDiscountAmount.length();
                int spacesNeeded3 = maxLength-totalDiscountAmountLength;
                // The two parentheses count toward the value width when the padding is computed.
                String receiptTotalDiscountAmount = "("+ app.getAmountFormat().format(totalDiscAmt) + ")";
                int spacesNeeded4 = spacesNeeded3-receiptTotalDiscountAmount.length();
                String spaces2 = repeat(" ", spacesNeeded4);

                String line2 = totalDiscountAmount + spaces2 + receiptTotalDiscountAmount;
                // The discount line appears only when the summed gross-minus-net is not within
                // 0.0001 of zero.
                if (!(Math.abs(totalDiscAmt)<0.0001)) {
                    printer.printBytes(line2.getBytes());
                }

                // VAT Amount
                String vatAmount = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
                int vatAmountLength = vatAmount.length();
                int spacesNeeded5 = maxLength-vatAmountLength;
                String receiptVatAmount = app.getAmountFormat().format(totalTaxAmt);
                int spacesNeeded6 = spacesNeeded5-receiptVatAmount.length();
                String spaces3 = repeat(" ", spacesNeeded6);

                String line3 = vatAmount + spaces3 + receiptVatAmount;

                // The tax line appears only when the summed tax is not within 0.0001 of zero.
                if (!(Math.abs(totalTaxAmt)<0.0001)) {
                    printer.printBytes(line3.getBytes());
                }

                // Total Amount
                String totalAmountText = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
                int totalAmountLength = totalAmountText.length();
                int spacesNeeded7 = maxLength-totalAmountLength;
                // The currency code and its following space count toward the value width.
                String receiptTotalAmount = app.getCurrencyCode() + " " + app.getAmountFormat().format(grandTotal);
                int spacesNeeded8 = spacesNeeded7-receiptTotalAmount.length();
                String spaces4 = repeat(" ", spacesNeeded8);

                String line4 = totalAmountText + spaces4 + receiptTotalAmount;
                printer.printBytes(line4.getBytes());

                // Three empty lines follow the total before finish.
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");

                printer.finish();

            } catch (Exception ex) {

                // Any exception is logged by message only, and the close below still runs.
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }

            printer.close();
            // Nulling the field means a second printReport on this instance has no printer.
            printer = null;

        } else {

            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates value the given number of times. Zero or a negative count returns an empty
     * string.
     */
    public String repeat(String value, int times) {

        StringBuilder builder = new StringBuilder();

        for (int i = 1; i <= times; i++) {

            builder.append(value);
        }

        return builder.toString();
    }
}
