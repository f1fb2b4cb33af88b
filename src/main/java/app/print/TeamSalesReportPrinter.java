/*
 * Prints a report of ReportSalesByProductByTeamDTO items over a date range on a Bluetooth printer
 * through BluetoothPrinter, using a 32-column layout. printReport connects and prints a header
 * with the range. For each item it prints the optional code, the wrapped description and a row
 * with quantity on the left and gross amount on the right, while summing gross, net, discount, tax
 * and total amounts. Those sums feed a footer whose gross, discount and tax rows are left out when
 * zero, while the total amount row always prints. Full 32-character rows are sent with writeBytes
 * and no newline, as the full row already ends the line.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import bluetooth.BluetoothPrinter;

public class TeamSalesReportPrinter {
    /**
     * Created in the constructor and set to null after printReport, so each instance prints once.
     */
    private BluetoothPrinter printer;
    private final BluetoothDevice device;
    private final iReapApplication app;
    private final List<ReportSalesByProductByTeamDTO> items;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    /**
     * Only printed as the report's range; the items are not filtered by them here.
     */
    private final Date startDate, endDate;

    public TeamSalesReportPrinter(BluetoothDevice device, List<ReportSalesByProductByTeamDTO> items, iReapApplication app,Date startdate,Date endDate) {
        this.device = device;
        this.items = items;
        this.app = app;
        this.printer = new BluetoothPrinter();
        this.startDate = startdate;
        this.endDate = endDate;
    }

    public void printReport() {
        if (printer.connect(device)) {
            try {
                printer.initialize();
                // Only an empty title is skipped.
                if (!"".equals(app.getPrintHeaderTitle()))
                    printer.printLine(app.getPrintHeaderTitle());
                printer.printLine(app.getStoreName());
                // The separator is exactly 32 characters and is written without a newline, like
                // the other full-width rows.
                printer.writeBytes("================================".getBytes());
                printer.printLine(app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(startDate));
                printer.printLine(app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(endDate));
                printer.writeBytes("================================".getBytes());

                Iterator<ReportSalesByProductByTeamDTO> iterator = items.iterator();
                ReportSalesByProductByTeamDTO articleSales;
                // Running totals over all items. With an empty list they all stay 0, and only the
                // total amount row prints in the footer.
                double totalGrossAmount = 0, totalNetAmount = 0, totalAmount = 0, totalTax = 0, totalIDiscAmount = 0;
                while (iterator.hasNext()) {
                    articleSales = iterator.next();

                    if (app.getPrintItemCode())
                        printer.printLine(articleSales.getArticle().getItemCode());

                    String thisDescription = articleSales.getArticle().getDescription();

                    // wrap the description at 32 characters per line
                    while (thisDescription.length() > 0) {
                        // Chunks of 32 go out through writeBytes without a newline, and a shorter
                        // remainder ends with printLine. A 70-character description becomes two
                        // full rows plus a 6-character printLine, while one of exactly 64
                        // characters ends on the 32-character branch.
                        if (thisDescription.length() > 32) {
                            String currentLine = thisDescription.substring(0, 32);
                            thisDescription = thisDescription.substring(32);
                            printer.writeBytes(currentLine.getBytes());
                        } else if (thisDescription.length() == 32) {
                            printer.writeBytes((thisDescription).getBytes());
                            thisDescription = "";
                        } else {
                            printer.printLine(thisDescription);
                            thisDescription = "";
                        }
                    }

                    // Two leading spaces indent the quantity. For example, "  3 kg" (6 characters)
                    // and gross "45,000" (6) give 26 and then 20 spaces, a 32-character row.
                    String strQty = "  " + app.getQuantityFormat().format(articleSales.getTotalQtyTeam()) + " " + articleSales.getArticle().getUom();
                    int spacing = 32 - strQty.length();

                    String gross = app.getAmountFormat().format(articleSales.getTotalGross());
                    int spaces = spacing - gross.length();
                    thisDescription = strQty + repeat(" ", spaces) + gross;
                    // While quantity and amount fit, this row is exactly 32 characters and is sent
                    // without a newline.
                    printer.writeBytes(thisDescription.getBytes());

                    totalGrossAmount += articleSales.getTotalGross();
                    // The item discount adds up gross minus net, and is printed in parentheses
                    // below.
                    totalIDiscAmount += (articleSales.getTotalGross() - articleSales.getTotalNet());
                    totalNetAmount += articleSales.getTotalNet();
                    totalTax += articleSales.getTotalTax();
                    totalAmount += articleSales.getTotalAmount();

                }
                printer.writeBytes("================================".getBytes());
                String gross = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int spacing = 32 - gross.length();
                String strGrossAmount = app.getAmountFormat().format(totalGrossAmount);
                int totalSpaces = spacing - strGrossAmount.length();
                String pause = repeat(" ", totalSpaces) + strGrossAmount;
                // The gross row is left out when gross and net differ by less than 0.0001 and tax
                // is under 0.0001 in size, for example gross 100, net 100 and tax 0. The tolerance
                // absorbs rounding left by summing doubles.
                boolean isZero = (Math.abs(totalGrossAmount - totalNetAmount) < 0.0001) && (Math.abs(totalTax) < 0.0001);
                if (!isZero) {
                    printer.writeBytes((gross + pause).getBytes());
                }

                gross = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
                spacing = 32 - gross.length();
                // The parentheses are added before the padding is computed, so they count toward
                // the 32 columns.
                String strIDiscAmount = "(" + app.getAmountFormat().format(totalIDiscAmount) + ")";
                totalSpaces = spacing - strIDiscAmount.length();
                pause = repeat(" ", totalSpaces) + strIDiscAmount;
                // Printed only when the summed discount is not within 0.0001 of zero.
                isZero = (Math.abs(totalIDiscAmount) < 0.0001);
                if (!isZero) {
                    printer.writeBytes((gross + pause).getBytes());
                }

                gross = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
                spacing = 32 - gross.length();
                String strTaxAmount = app.getAmountFormat().format(totalTax);
                totalSpaces = spacing - strTaxAmount.length();
                pause = repeat(" ", totalSpaces) + strTaxAmount;
                // Printed only when the summed tax is not within 0.0001 of zero.
                isZero = (Math.abs(totalTax) < 0.0001);
                if (!isZero) {
                    printer.writeBytes((gross + pause).getBytes());
                }

                gross = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
                spacing = 32 - gross.length();
                // The grand total carries the currency code, and it is the one footer row printed
                // even when zero.
                String strTotalAmount = app.getCurrencyCode() + " " + app.getAmountFormat().format(totalAmount);
                totalSpaces = spacing - strTotalAmount.length();
                pause = repeat(" ", totalSpaces) + strTotalAmount;
                printer.writeBytes((gross + pause).getBytes());

                // Two empty lines feed the paper after the last total. flush runs only if nothing
                // threw, while close runs on both paths.
                printer.printLine("");
                printer.printLine("");
                printer.flush();
            } catch (Exception e) {
                // A failure such as a null article is logged and cuts the report short.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }
            printer.close();
            printer = null;
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns pattern repeated size times, or an empty string for a size of zero or less.
     */
    public String repeat(String pattern, int size) {
        StringBuffer temp = new StringBuffer();
        for (int i = 1; i <= size; i++)
            temp.append(pattern);

        return temp.toString();
    }
}
