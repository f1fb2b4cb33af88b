/*
 * Prints a sales-by-product-and-team report for a date range as 32-column text through a printer
 * instance obtained for a Bluetooth device. The constructor stores the rows, application and dates
 * and opens the connection at once, recording success in connected, which print checks. print
 * writes a header with the store name and period, then one block per row with description, team
 * quantity and gross amount. It accumulates totals during that loop and ends with a summary whose
 * optional rows appear only when non-zero. Afterwards the printer is closed and set to null, so
 * each instance prints once.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.printer.PrinterInstance;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.Iterator;
import java.util.List;
import java.util.Date;

public class SalesReportPrinter5 {
    private iReapApplication application;
    private List<ReportSalesByProductByTeamDTO> items;
    private Date startDate;
    private Date endDate;
    public PrinterInstance printer;
    /**
     * Holds the result of openConnection from the constructor; when it is false, print only logs
     * an error.
     */
    private boolean connected;

    public SalesReportPrinter5(BluetoothDevice device, List<ReportSalesByProductByTeamDTO> items, iReapApplication app, Date startDate, Date endDate) {
        this.items = items;
        this.application = app;
        this.startDate = startDate;
        this.endDate = endDate;
        connect(device);
    }

    public void connect(BluetoothDevice device) {
        // getInstance receives the device with null as its second argument, and flush follows the
        // open call whether or not it succeeded.
        printer = PrinterInstance.getInstance(device, null);

        connected = printer.openConnection();
        printer.flush();
    }

    public void print() {
        if (connected){
            try{
                printer.printText(application.getStoreName());
                printer.printText("\n");
                printer.printText("================================");
                printer.printText("\n");
                printer.printText(application.getResources().getString(R.string.text_receipt_start_date) + ": " + application.getDateFormat().format(startDate));
                printer.printText("\n");
                printer.printText(application.getResources().getString(R.string.text_receipt_end_date) + ": " + application.getDateFormat().format(endDate));
                printer.printText("\n");
                printer.printText("================================");
                printer.printText("\n");

                // Totals are accumulated in the same loop that prints the rows, so the summary
                // covers exactly the rows printed.
                Iterator<ReportSalesByProductByTeamDTO> iterator = items.iterator();

                double grossTotal = 0;
                double netTotal = 0;
                double taxTotal = 0;
                double discountTotal = 0;
                double totalAmount = 0;

                while (iterator.hasNext()) {
                    ReportSalesByProductByTeamDTO line = iterator.next();

                    if (application.getPrintItemCode()){
                        printer.printText(line.getArticle().getItemCode());
                        printer.printText("\n");
                    }

                    String desc = line.getArticle().getDescription();
                    // Descriptions wrap into 32-character pieces, each followed by its own
                    // newline; a 70-character description prints as 32, 32 and 6 characters.
                    while(desc.length() > 0) {
                        if(desc.length() > 32) {
                            String chunk = desc.substring(0, 32);
                            desc = desc.substring(32);
                            printer.printText(chunk);
                            printer.printText("\n");
                        } else {
                            printer.printText(desc);
                            printer.printText("\n");
                            desc = "";
                        }
                    }

                    // The row shows the team quantity with its unit, and the gross amount
                    // right-aligned. For example, '  3 kg' (6 characters) with '45.000' (6
                    // characters) gets 20 spaces. If the two parts exceed 32, repeat gets a
                    // negative count and they are joined with no space.
                    String lineTotal = "  " + application.getQuantityFormat().format(line.getTotalQtyTeam()) +
                            " " + line.getArticle().getUom();

                    int spaceCount = 32 - lineTotal.length();
                    String strAmount = application.getAmountFormat().format(line.getTotalGross());
                    spaceCount = spaceCount - strAmount.length();
                    lineTotal += repeat(" ", spaceCount) + strAmount;
                    printer.printText(lineTotal);
                    printer.printText("\n");

                    grossTotal += line.getTotalGross();
                    // Discount accumulates as gross minus net for each line.
                    discountTotal += (line.getTotalGross() - line.getTotalNet());
                    netTotal += line.getTotalNet();
                    taxTotal += line.getTotalTax();
                    totalAmount += line.getTotalAmount();
                }

                printer.printText("================================");
                printer.printText("\n");

                // Each summary row is built first and printed only if its condition holds. The
                // gross row is skipped when gross equals net and tax is zero, using a 0.0001
                // tolerance for the doubles.
                String grossAmount = application.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int spaceCount = 32 - grossAmount.length();
                String strAmount = application.getAmountFormat().format(grossTotal);
                spaceCount = spaceCount - strAmount.length();
                grossAmount += repeat(" ", spaceCount) + strAmount;
                if (!(Math.abs(grossTotal - netTotal) < 0.0001 && Math.abs(taxTotal) < 0.0001)){
                    printer.printText(grossAmount);
                    printer.printText("\n");
                }

                String discount = application.getResources().getString(R.string.text_receipt_total_discount) + ": ";
                spaceCount = 32 - discount.length();
                // The discount total is shown in parentheses and omitted when it is zero.
                strAmount = "(" + application.getAmountFormat().format(discountTotal) + ")";
                spaceCount = spaceCount - strAmount.length();
                discount += repeat(" ", spaceCount) + strAmount;
                if (!(Math.abs(discountTotal) < 0.0001)){
                    printer.printText(discount);
                    printer.printText("\n");
                }

                String tax = application.getResources().getString(R.string.text_receipt_total_tax) + ": ";
                spaceCount = 32 - tax.length();
                strAmount = application.getAmountFormat().format(taxTotal);
                spaceCount = spaceCount - strAmount.length();
                tax += repeat(" ", spaceCount) + strAmount;
                if (!(Math.abs(taxTotal) < 0.0001)){
                    printer.printText(tax);
                    printer.printText("\n");
                }

                // The total amount always prints, with the currency code before it.
                String total = application.getResources().getString(R.string.text_receipt_total_amount) + ": ";
                spaceCount = 32 - total.length();
                strAmount = application.getCurrencyCode() + " " + application.getAmountFormat().format(totalAmount);
                spaceCount = spaceCount - strAmount.length();
                total += repeat(" ", spaceCount) + strAmount;
                printer.printText(total);
                printer.printText("\n");

                // Six blank lines follow the total.
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
            }catch(Exception ex){
                // A failure is only logged by its message, and close still runs below.
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }
            printer.close();
            printer=null;
        }else{
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Repeats a count times and returns empty for a zero or negative count, which keeps padding
     * from failing when text is wider than 32 columns.
     */
    public String repeat(String a, int count) {
        StringBuffer sb = new StringBuffer();
        for(int i=1;i<=count;i++)
            sb.append(a);
        return sb.toString();
    }
}
