/*
 * Prints a sales-by-product report to a Bluetooth printer as fixed 32-column text. The output has
 * the store name, the start and end dates, one block per row, then the totals. The constructor
 * only stores the device, rows, application and dates; printReport does all the work in one pass.
 * It connects, writes the header, and walks the rows while summing gross, discount, net, tax and
 * total. It then prints each footer line whose amount is non-zero, plus the total, and closes the
 * printer. repeatString builds the space padding that right-aligns each amount.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.Date;
import java.util.List;

public class ReportSalesPrinter {

    /**
     * Supplies the store name, the resource strings, the date, quantity and amount formats, the
     * currency code and the item-code setting used while printing.
     */
    private iReapApplication app;
    private BluetoothPrinter printer;
    private BluetoothDevice device;
    /**
     * Printed in list order; an empty list still prints the header and separators, and the total
     * line shows zero, since the other footer lines are hidden at zero.
     */
    private List<ReportSalesByProductByTeamDTO> rows;
    private Date startDate, endDate;

    public ReportSalesPrinter(BluetoothDevice device, List<ReportSalesByProductByTeamDTO> rows, iReapApplication app,
                              Date startDate, Date endDate) {
        this.device = device;
        this.rows = rows;
        this.app = app;
        // Each instance gets its own printer object, which printReport closes once the connection
        // has been used.
        this.printer = new BluetoothPrinter();
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public void printReport() {
        // When connect reports failure, nothing is sent and only an error is logged in the else
        // branch.
        boolean can = printer.connect(device);
        if (can) {
            try {
                // reset printer
                printer.reset();
                printer.printText(app.getStoreName());

                printer.write("================================".getBytes());

                printer.printText(app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(startDate));
                printer.printText(app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(endDate));

                printer.write("================================".getBytes());

                // Running sums over all rows, added after each row's lines are printed and read
                // only by the footer.
                double grossAmount = 0.0;
                double netAmount = 0.0;
                double tax = 0.0;
                double discAmount = 0.0;
                double totalAmount = 0.0;
                for (ReportSalesByProductByTeamDTO row: rows) {
                    if (app.getPrintItemCode()) {
                        printer.printText(row.getArticle().getItemCode());
                    }
                    String lidesc = row.getArticle().getDescription();
                    // Splits the description into 32-character segments: full segments go through
                    // write and the shorter final one through printText. For example, a
                    // 70-character description prints 32, 32, then 6 characters. An exact
                    // 32-character remainder also goes through write, and an empty description
                    // prints nothing.
                    while (lidesc.length() > 0) {
                        if (lidesc.length() > 32) {
                            String lftstr = lidesc.substring(0, 32);
                            lidesc = lidesc.substring(32);
                            printer.write(lftstr.getBytes());
                            continue;
                        } else if (lidesc.length() == 32) {
                            printer.write(lidesc.getBytes());
                        } else {
                            printer.printText(lidesc);
                        }
                        lidesc = "";
                    }

                    // Two-space indent, quantity and unit on the left, gross right-aligned to
                    // column 32. Example: left "  2 pcs" (7 chars) gives per 25, and right "15.00"
                    // (5 chars) gives k 20, so the entry is exactly 32. If both sides exceed 32
                    // together, k is negative, the padding is empty and the entry runs longer.
                    String left = "  " + app.getQuantityFormat().format(row.getTotalQtyTeam()) + " " + row.getArticle().getUom();
                    int per = 32 - left.length();
                    String right = app.getAmountFormat().format(row.getTotalGross());
                    int k = per - right.length();
                    String blank = this.repeatString(" ", k);
                    String entry = left + blank + right;
                    printer.write(entry.getBytes());

                    grossAmount += row.getTotalGross();
                    // Adds gross minus net for each row.
                    discAmount += row.getTotalGross() - row.getTotalNet();
                    netAmount += row.getTotalNet();
                    tax += row.getTotalTax();
                    totalAmount += row.getTotalAmount();
                }
                printer.write("================================".getBytes());
                String left = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int per = 32 - left.length();
                String right = app.getAmountFormat().format(grossAmount);
                int k = per - right.length();
                String blank = this.repeatString(" ", k);
                String gtotm = left + blank + right;
                // Gross is shown only when it differs from net or tax is non-zero, using a 0.0001
                // tolerance for floating-point sums; gross 100, net 100 and tax 0 hide it.
                if (!(Math.abs(grossAmount - netAmount) < 0.0001) || !(Math.abs(tax) < 0.0001)) {
                    printer.write(gtotm.getBytes());
                }

                left = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
                per = 32 - left.length();
                // The parentheses count toward the right side's width, so the padding shrinks by
                // two.
                right = "(" + app.getAmountFormat().format(discAmount) + ")";
                k = per - right.length();
                blank = this.repeatString(" ", k);
                String tdtm = left + blank + right;
                if (!(Math.abs(discAmount) < 0.0001)) {
                    printer.write(tdtm.getBytes());
                }

                left = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
                per = 32 - left.length();
                right = app.getAmountFormat().format(tax);
                k = per - right.length();
                blank = this.repeatString(" ", k);
                String ttm = left + blank + right;
                if (!(Math.abs(tax) < 0.0001)) {
                    printer.write(ttm.getBytes());
                }

                // The total line is printed unconditionally, with the currency code and a space
                // before the amount, all inside the 32-column width.
                left = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
                per = 32 - left.length();
                right = app.getCurrencyCode() + " " + app.getAmountFormat().format(totalAmount);
                k = per - right.length();
                blank = this.repeatString(" ", k);
                String totM = left + blank + right;
                printer.write(totM.getBytes());

                printer.printText("");

                // If any step above throws, the message is logged and flush is skipped, but close
                // below still runs because it sits outside the try.
                printer.flush();
            } catch (Exception e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }
            printer.close();
            printer = null;
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Appends str count times; a count of zero or less returns an empty string, which is how
     * negative padding from overlong lines is absorbed.
     */
    public String repeatString(String str, int count) {
        StringBuilder buf = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            buf.append(str);
        }
        return buf.toString();
    }
}
