/*
 * Prints the sales-by-product report at 48 columns and ends with a paper-cut command. It writes
 * the store name and date range, then a block for each item, adding gross, discount, net, tax and
 * amount to running totals. A block has an optional item code, the description wrapped at 48 and a
 * line with quantity, unit and right-aligned gross amount. Gross, discount and tax summary lines
 * appear only when non-zero within a 0.0001 tolerance; the total amount with the currency code
 * always appears. No initialize or flush call is made, and the connection is closed right after
 * the cut, with the printer field cleared.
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

public class WideSalesReportPrinter {

    private final BluetoothDevice device;
    private final List<ReportSalesByProductByTeamDTO> items;
    private final iReapApplication app;
    private BluetoothPrinter printer;
    private final Date fromDate, toDate;

    public WideSalesReportPrinter(BluetoothDevice device,
                                  List<ReportSalesByProductByTeamDTO> items,
                                  iReapApplication app,
                                  Date fromDate,
                                  Date toDate) {

        this.device = device;
        this.items = items;
        this.app = app;
        printer = new BluetoothPrinter();
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public void print() {

        // When connect fails, only a log entry is written.
        if (printer.connect(device)) {

            try {

                printer.printLine(app.getStoreName());
                printer.write("================================================".getBytes());
                String s = app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(this.fromDate);
                printer.printLine(s);
                s = app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(this.toDate);
                printer.printLine(s);
                printer.write("================================================".getBytes());
                double grossTotal = 0;
                double taxTotal = 0;
                double discountTotal = 0;
                double amountTotal = 0;
                double toGross = 0;


                Iterator<ReportSalesByProductByTeamDTO> ite = items.iterator();
                while (ite.hasNext()) {

                    ReportSalesByProductByTeamDTO line = ite.next();

                    // The item code line appears only when the getPrintItemCode() setting is on.
                    if (app.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }
                    s = line.getArticle().getDescription();
                    // 48-character pieces go out through write, and so does a final piece of
                    // exactly 48; a shorter final piece uses printLine. A 60-character description
                    // sends 48 characters, then 12.
                    while (s.length() > 0) {
                        if (s.length() > 48) {
                            String chunk = s.substring(0, 48);
                            s = s.substring(48);
                            printer.write(chunk.getBytes());
                        } else {
                            if (s.length() == 48) {
                                printer.write(s.getBytes());
                            } else {
                                printer.printLine(s);
                            }
                            s = "";
                        }
                    }


                    s = "  " + app.getQuantityFormat().format(line.getTotalQtyTeam()) + " " + line.getArticle().getUom();
                    // Right-aligns the gross amount: "  2 pcs" (7 characters) and "15.00" (5)
                    // leave 48 - 7 - 5 = 36 spaces.
                    int foo = 48 - (s.length());
                    s = s + repeat(" ", foo - app.getAmountFormat().format(line.getTotalGross()).length())
                            + app.getAmountFormat().format(line.getTotalGross());
                    printer.write(s.getBytes());


                    grossTotal += line.getTotalGross();
                    // discountTotal adds up getTotalGross() minus getTotalNet(), and toGross adds
                    // up getTotalNet().
                    discountTotal += (line.getTotalGross() - line.getTotalNet());
                    toGross += line.getTotalNet();
                    // Tax and amount are summed as the items report them and are not derived from
                    // gross or net.
                    taxTotal += line.getTotalTax();
                    amountTotal += line.getTotalAmount();
                }


                printer.write("================================================".getBytes());
                s = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int foo = 48 - s.length();
                s = s + repeat(" ", foo - app.getAmountFormat().format(grossTotal).length()) + app.getAmountFormat().format(grossTotal);
                // The gross line shows when gross and net totals differ or tax is non-zero. Gross
                // 15 and net 15 with zero tax hides it.
                if (!(Math.abs(grossTotal - toGross) < 0.0001) || !(Math.abs(taxTotal) < 0.0001)) {
                    printer.write(s.getBytes());
                }
                s = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
                foo = 48 - s.length();
                // Padding is computed on the bracketed discount so the closing parenthesis lands
                // in column 48.
                s = s + repeat(" ", foo - ("(" + app.getAmountFormat().format(discountTotal) + ")").length()) + "(" + app.getAmountFormat().format(discountTotal) + ")";
                if (!(Math.abs(discountTotal) < 0.0001))
                    printer.write(s.getBytes());

                s = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
                foo = 48 - s.length();
                s = s + repeat(" ", foo - app.getAmountFormat().format(taxTotal).length()) + app.getAmountFormat().format(taxTotal);
                if (!(Math.abs(taxTotal) < 0.0001)) {
                    printer.write(s.getBytes());
                }

                s = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
                foo = 48 - s.length();
                // Currency code and amount are right-aligned together; this line is always
                // printed.
                s = s + repeat(" ", foo - (app.getCurrencyCode() + " " + app.getAmountFormat().format(amountTotal)).length()) + (app.getCurrencyCode() + " " + app.getAmountFormat().format(amountTotal));
                printer.write(s.getBytes());

                printer.write(repeat(" ", 48).getBytes());

                // The cut has its own try, so a failing sendCommand is only printed to the stack
                // trace and the close below still runs.
                try {
                    byte[] CUT_PAPER = new byte[]{0x1d, 'V', 66, 0};
                    printer.sendCommand(CUT_PAPER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } catch (Exception ex) {
                // String.valueOf turns a null exception message into the text "null".
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }
            // Close follows immediately with no delay; clearing the field leaves this instance
            // without a printer.
            printer.close();
            printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns s repeated count times; a zero or negative count gives an empty string.
     */
    public String repeat(String s, int count) {
        StringBuilder stringBuffer = new StringBuilder();
        for (int i = 1; i <= count; i++)
            stringBuffer.append(s);
        return stringBuffer.toString();
    }
}
