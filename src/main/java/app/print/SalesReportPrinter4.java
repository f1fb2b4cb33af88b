/*
 * Prints a sales-by-product report for a date range on a Bluetooth printer through a
 * BluetoothPrinter writer. The constructor only stores the data and creates the writer. print
 * connects, writes the store name and date range, then a name and quantity-amount row for each
 * item. During the loop it sums gross, discount, net, tax and amount, and afterwards prints the
 * summary rows from those sums. Padded rows are built toward 32 characters and sent with write,
 * while short text goes through printLine. The writer is flushed, then closed even after a logged
 * failure.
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

public class SalesReportPrinter4 {

    private final List<ReportSalesByProductByTeamDTO> items;
    private final Date startDate;
    private final Date endDate;
    private final iReapApplication app;
    private BluetoothPrinter writer;
    private final BluetoothDevice device;

    public SalesReportPrinter4(BluetoothDevice device, List<ReportSalesByProductByTeamDTO> items, iReapApplication app, Date startDate, Date endDate) {
        this.device = device;
        this.items = items;
        this.app = app;
        writer = new BluetoothPrinter();
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public void print() {
        // The connection is attempted here, not in the constructor. On failure, only a log entry
        // is made.
        if (writer.connect(device)) {
            try {
                writer.initialize();
                writer.printLine(app.getStoreName());
                writer.write("================================".getBytes());
                writer.printLine(app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(startDate));
                writer.printLine(app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(endDate));
                writer.write("================================".getBytes());

                double sumAmount = 0;
                double totalDisc = 0, totalTax = 0, totalAmount = 0, totalNet = 0;
                for (ReportSalesByProductByTeamDTO line : items) {
                    //cetak item memanjang kebawah
                    if (app.getPrintItemCode()) {
                        writer.printLine(line.getArticle().getItemCode());
                    }
                    String itemName = line.getArticle().getDescription();
                    // Long names go out in 32-character chunks through write, and the final
                    // shorter piece through printLine. A 40-character name is sent as 32
                    // characters, then 8.
                    while (itemName.length() > 0) {
                        //hampir terlalu panjang
                        if (itemName.length() > 32) {
                            String lastname = itemName.substring(0, 32);
                            itemName = itemName.substring(32);
                            writer.write(lastname.getBytes());
                        } else if (itemName.length() == 32) {
                            writer.write(itemName.getBytes());
                            itemName = "";
                        } else {
                            writer.printLine(itemName);
                            itemName = "";
                        }
                    }

                    // The row is quantity and unit, then right-aligned gross. A negative gap
                    // yields no padding, because repeat returns an empty string.
                    String qty = "  " + app.getQuantityFormat().format(line.getTotalQtyTeam()) + " " + line.getArticle().getUom();
                    int numSpc = 32 - qty.length();
                    String priceString = app.getAmountFormat().format(line.getTotalGross());
                    numSpc = numSpc - priceString.length();
                    String amountFill = repeat(" ", numSpc);
                    qty = qty + amountFill + priceString;
                    writer.write(qty.getBytes());

                    sumAmount = sumAmount + line.getTotalGross();
                    // Accumulates gross minus net. Gross 100 and net 90 adds 10, which prints as
                    // "(10)" in the formatted total.
                    totalDisc = totalDisc + (line.getTotalGross() - line.getTotalNet());
                    totalNet = totalNet + line.getTotalNet();
                    totalTax = totalTax + line.getTotalTax();
                    totalAmount = totalAmount + line.getTotalAmount();
                }

                writer.write("================================".getBytes());
                String spaceS = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int numSpc = 32 - (spaceS.length());
                String amountFill = app.getAmountFormat().format(sumAmount);
                amountFill = spaceS + repeat(" ", (numSpc - amountFill.length())) + amountFill;
                // The gross row is built first and written only when gross differs from net or the
                // tax total is non-zero.
                if (!(Math.abs(sumAmount - totalNet) < 0.0001) || !(Math.abs(totalTax) < 0.0001)) {
                    writer.write(amountFill.getBytes());
                }

                spaceS = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
                numSpc = 32 - (spaceS.length());
                amountFill = app.getAmountFormat().format(totalDisc);
                amountFill = "(" + amountFill + ")";
                amountFill = spaceS + repeat(" ", (numSpc - amountFill.length())) + amountFill;
                // The discount row is shown in parentheses, with the parentheses counted in the
                // padding, and only for a non-zero discount.
                if (!(Math.abs(totalDisc) < 0.0001)) {
                    writer.write(amountFill.getBytes());
                }

                spaceS = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
                numSpc = 32 - (spaceS.length());
                amountFill = app.getAmountFormat().format(totalTax);
                amountFill = spaceS + repeat(" ", (numSpc - amountFill.length())) + amountFill;
                if (!(Math.abs(totalTax) < 0.0001)) {
                    writer.write(amountFill.getBytes());
                }

                spaceS = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
                numSpc = 32 - (spaceS.length());
                amountFill = app.getCurrencyCode() + " " + app.getAmountFormat().format(totalAmount);
                amountFill = spaceS + repeat(" ", (numSpc - amountFill.length())) + amountFill;
                // The total amount row always prints, with the currency code in front of the
                // value.
                writer.write(amountFill.getBytes());

                // Five rows of 32 spaces follow the totals, before the flush.
                writer.write(repeat(" ", 32).getBytes());
                writer.write(repeat(" ", 32).getBytes());
                writer.write(repeat(" ", 32).getBytes());
                writer.write(repeat(" ", 32).getBytes());
                writer.write(repeat(" ", 32).getBytes());

                // Sends any buffered output before close runs.
                writer.flush();

            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // close runs whether the block finished or an exception was logged, and the field is
            // then cleared.
            writer.close();
            writer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns s repeated count times, and an empty string for a zero or negative count.
     */
    public String repeat(String s, int count) {
        StringBuilder buf = new StringBuilder();
        for (int i = 1; i <= count; ++i) {
            buf.append(s);
        }
        return buf.toString();
    }
}
