/*
 * Prints the same sales-by-product report for a date range as a 48-column layout on a Bluetooth
 * printer. It has a store and date header, then per-row blocks with an optional item code, a
 * description cut at 48 characters and a quantity line with the gross amount flush right. Running
 * sums of gross, gross minus net, net, tax and total feed the summary lines. Separators here go
 * through printLine rather than printBytes. The printer built in the constructor is closed and
 * nulled after printReport, so each instance prints once.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.Date;
import java.util.List;

import bluetooth.BluetoothPrinter;

public class ProductTeamReport48Printer {

    private BluetoothDevice device;
    private List<ReportSalesByProductByTeamDTO> items;
    private iReapApplication app;
    private BluetoothPrinter printer;

    private Date startDate;
    private Date endDate;

    public ProductTeamReport48Printer(BluetoothDevice device, List<ReportSalesByProductByTeamDTO> items, iReapApplication app, Date startDate, Date endDate){

        this.device = device;
        this.items = items;
        this.app = app;
        this.printer = new BluetoothPrinter();
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public void printReport() {

        // Printing runs only when connect succeeds. Otherwise only an error is logged.
        if (printer.connect(device)) {
            try {

                printer.reset();

                printer.printLine(app.getStoreName());
                printer.printLine("================================================");

                printer.printLine(app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(startDate));
                printer.printLine(app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(endDate));

                printer.printLine("================================================");

                // These sums are doubles, so the zero tests below use a 0.0001 tolerance.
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

                    // Cuts the description into 48-character pieces. Full pieces use printBytes
                    // and a shorter last piece uses printLine. Example: 100 characters print as
                    // 48, 48 and 4. An empty description prints nothing.
                    while (itemDescription.length() > 0) {

                        if (itemDescription.length() > 48) {
                            String sub48 = itemDescription.substring(0, 48);
                            itemDescription = itemDescription.substring(48);
                            printer.printBytes(sub48.getBytes());
                        } else if (itemDescription.length() == 48) {
                            printer.printBytes(itemDescription.getBytes());
                            itemDescription = "";
                        } else {
                            printer.printLine(itemDescription);
                            itemDescription = "";
                        }
                    }

                    // The quantity and unit are indented two spaces, and the gross amount is
                    // padded to end at column 48. Example: "  12 box" is 8 characters, so a
                    // 9-character amount gets 31 spaces. If the parts exceed 48, repeat receives a
                    // negative count and adds none.
                    String lineTotal = "  " + app.getQuantityFormat().format(item.getTotalQtyTeam()) + " " + item.getArticle().getUom();
                    String receiptTotal = app.getAmountFormat().format(item.getTotalGross());
                    int spacesNeeded2 = 48 - lineTotal.length() - receiptTotal.length();
                    String spaces = repeat(" ", spacesNeeded2);
                    String fullLine = lineTotal + spaces + receiptTotal;

                    printer.printBytes(fullLine.getBytes());

                    totalAmount += item.getTotalGross();
                    // The per-item discount is gross minus net. Net below gross gives a positive
                    // discount, printed inside the parentheses as is.
                    totalDiscAmt += item.getTotalGross()-item.getTotalNet();
                    // globalDiscAmt sums the net amounts and is read only by the gross-line test.
                    globalDiscAmt += item.getTotalNet();
                    totalTaxAmt += item.getTotalTax();
                    // The grand total sums each row's own total amount.
                    grandTotal += item.getTotalAmount();
                }


                printer.printLine("================================================");

                //Gross Amount
                String grossAmount = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                // Summary lines use spaces = 48 - label length - value length, which puts each
                // value flush right.
                int grossAmountLength = grossAmount.length();
                int maxLength = 48;
                int spacesNeeded1 = maxLength-grossAmountLength;
                String receiptGrossAmount = app.getAmountFormat().format(totalAmount);
                int spacesNeeded2 = spacesNeeded1-receiptGrossAmount.length();
                String spaces = repeat(" ", spacesNeeded2);

                String line1 = grossAmount + spaces + receiptGrossAmount;

                // The gross line is omitted only when gross equals net within 0.0001 and tax is
                // zero within 0.0001. Example: gross 50, net 45 prints it, while gross 50, net 50,
                // tax 0 does not.
                if (!((Math.abs(totalAmount-globalDiscAmt)<0.0001) && (Math.abs(totalTaxAmt)<0.0001))) {
                    printer.printBytes(line1.getBytes());
                }

                // Total Discount Amount
                String totalDiscountAmount = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
                int totalDiscountAmountLength = totalDiscountAmount.length();
                int spacesNeeded3 = maxLength-totalDiscountAmountLength;
                // The parentheses are part of the value, so they count in its width.
                String receiptTotalDiscountAmount = "("+ app.getAmountFormat().format(totalDiscAmt) + ")";
                int spacesNeeded4 = spacesNeeded3-receiptTotalDiscountAmount.length();
                String spaces2 = repeat(" ", spacesNeeded4);

                String line2 = totalDiscountAmount + spaces2 + receiptTotalDiscountAmount;
                // The discount line prints only when the summed discount is not within 0.0001 of
                // zero.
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

                // The tax line prints only when the summed tax is not within 0.0001 of zero.
                if (!(Math.abs(totalTaxAmt)<0.0001)) {
                    printer.printBytes(line3.getBytes());
                }

                // Total Amount
                String totalAmountText = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
                int totalAmountLength = totalAmountText.length();
                int spacesNeeded7 = maxLength-totalAmountLength;
                // The currency code and a space are counted in the value width.
                String receiptTotalAmount = app.getCurrencyCode() + " " + app.getAmountFormat().format(grandTotal);
                int spacesNeeded8 = spacesNeeded7-receiptTotalAmount.length();
                String spaces4 = repeat(" ", spacesNeeded8);

                String line4 = totalAmountText + spaces4 + receiptTotalAmount;
                // The total line is printed without any condition.
                printer.printBytes(line4.getBytes());

                printer.printLine("");
                printer.printLine("");

                printer.finish();

            } catch (Exception ex) {

                // Exceptions are logged by message only, and closing still follows.
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }

            printer.close();
            printer = null;

        } else {

            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates value the given number of times. A count of zero or less gives an empty string.
     */
    public String repeat(String value, int times) {

        StringBuilder builder = new StringBuilder();

        for (int i = 1; i <= times; i++) {

            builder.append(value);
        }

        return builder.toString();
    }
}
