/*
 * Prints a sales-by-product-by-team report over Bluetooth, 32 characters wide. print connects to
 * the given device, writes the store and date range, then writes each item's optional code, its
 * wrapped description and a row with team quantity and gross. It adds up the gross, net, discount,
 * tax and amount along the way. It then prints the summary rows, three blank rows, flushes and
 * disconnects. After a connected run the printer field is set to null, so each instance serves a
 * single such run.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TeamSalesReportPrinter2 {

    private final iReapApplication app;
    private final BluetoothDevice device;
    private final List<ReportSalesByProductByTeamDTO> items;
    private BluetoothPrinter printer;
    private final Date startDate;
    private final Date endDate;

    public TeamSalesReportPrinter2(BluetoothDevice device, List<ReportSalesByProductByTeamDTO> items, iReapApplication app, Date startDate, Date endDate) {
        this.device = device;
        this.items = items;
        this.app = app;
        printer = new BluetoothPrinter();
        this.startDate = startDate;
        this.endDate = endDate;

    }

    public void print() {
        if (printer.connect(device)) {
            try {

                printer.initialize();

                printer.printLine(app.getStoreName());
                // The separator is exactly 32 characters and is written without a line break, so
                // the next text starts on a fresh row.
                printer.write("================================".getBytes());
                printer.printLine(app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(startDate));
                printer.printLine(app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(endDate));
                printer.write("================================".getBytes());

                Iterator<ReportSalesByProductByTeamDTO> iterator = items.iterator();
                double totalGross = 0;
                double totalNet = 0;
                double totalTax = 0;
                double totalDiscount = 0;
                double totalAmount = 0;
                while (iterator.hasNext()) {

                    ReportSalesByProductByTeamDTO item = iterator.next();

                    if (app.getPrintItemCode()) {
                        printer.printLine(item.getArticle().getItemCode());
                    }
                    // a full 32-character line wraps on its own, so it is written without a line break
                    String desc = item.getArticle().getDescription();
                    // A 40-character description writes a 32-character chunk raw, then prints the
                    // remaining 8 with printLine. A final chunk of exactly 32 is written raw.
                    while (desc.length() > 0) {
                        String left = "";
                        String right = desc;
                        if (desc.length() > 32) {
                            left = desc.substring(0, 32);
                            right = desc.substring(32);
                            desc = left;
                            printer.write(desc.getBytes());
                            desc = right;
                        } else {
                            if (desc.length() == 32) {
                                printer.write(desc.getBytes());
                            } else {
                                printer.printLine(desc);
                            }
                            desc = "";
                        }

                    }

                    // The quantity is the item's team quantity, while the amount is its total
                    // gross.
                    String itemQty = "  " + app.getQuantityFormat().format(item.getTotalQtyTeam()) + " " + item.getArticle().getUom();
                    int space = 32 - itemQty.length();

                    String itemTotal = app.getAmountFormat().format(item.getTotalGross());
                    space = space - itemTotal.length();
                    // Padding makes the row exactly 32 characters when it fits, so writing it
                    // without a line break still ends the row. A longer row gets no padding.
                    itemTotal = repeat(" ", space) + itemTotal;
                    itemQty = itemQty + itemTotal;
                    printer.write(itemQty.getBytes());

                    totalGross = totalGross + item.getTotalGross();
                    // The discount for each item is taken as gross minus net, and these
                    // differences are summed.
                    totalDiscount = totalDiscount + (item.getTotalGross() - item.getTotalNet());
                    totalNet = totalNet + item.getTotalNet();
                    totalTax = totalTax + item.getTotalTax();
                    totalAmount = totalAmount + item.getTotalAmount();
                }

                printer.write("================================".getBytes());

                String title = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int space = 32 - title.length();
                String total = app.getAmountFormat().format(totalGross);
                space = space - total.length();
                total = title + repeat(" ", space) + total;

                // The gross row string is always built, but it is written only when gross differs
                // from net or the tax total is non-zero.
                if (!(Math.abs(totalGross - totalNet) < 0.0001D) || !(Math.abs(totalTax) < 0.0001D)) {
                    printer.write(total.getBytes());
                }

                title = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
                space = 32 - title.length();
                total = "(" + app.getAmountFormat().format(totalDiscount) + ")";
                space = space - total.length();
                total = title + repeat(" ", space) + total;

                // The discount and tax rows are each skipped when their total is within 0.0001 of
                // zero.
                if (!(Math.abs(totalDiscount) < 0.0001D)) {
                    printer.write(total.getBytes());
                }

                title = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
                space = 32 - title.length();
                total = app.getAmountFormat().format(totalTax);
                space = space - total.length();
                total = title + repeat(" ", space) + total;

                if (!(Math.abs(totalTax) < 0.0001D)) {
                    printer.write(total.getBytes());
                }

                title = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
                space = 32 - title.length();
                total = app.getCurrencyCode() + " " + app.getAmountFormat().format(totalAmount);
                space = space - total.length();
                total = title + repeat(" ", space) + total;

                // The total amount row is always written, with the currency code before the
                // amount.
                printer.write(total.getBytes());
                // Three rows of 32 spaces each fill a full row and act as blank lines that feed
                // paper out.
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());

                printer.flush();

            } catch (Exception e) {
                // Any exception during printing is logged. Disconnect still runs afterwards
                // because it sits outside the try.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }
            printer.disconnect();
            printer = null;
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }

    }

    public String repeat(String str, int num) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 1; i <= num; i++) {
            buffer.append(str);
        }
        return buffer.toString();
    }
}
