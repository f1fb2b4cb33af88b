/*
 * Prints a sales-by-product report over a Bluetooth printer at 32 columns: store name, the from
 * and to dates, a block for each report item, then summary totals. Each item block has an optional
 * item code, the description wrapped at 32 and a line with quantity, unit and gross amount
 * right-aligned. Each item also adds its gross, discount, net, tax and amount to running totals.
 * Gross, discount and tax appear in the summary only when non-zero within a 0.0001 tolerance; the
 * total amount with the currency code always appears. The connection is closed and the printer
 * field cleared at the end, so each instance serves one print() call.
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

public class SalesReportPrinter6 {

    private final BluetoothDevice device;
    private final List<ReportSalesByProductByTeamDTO> items;
    private final iReapApplication app;
    private BluetoothPrinter printer;
    private final Date fromDate, toDate;

    public SalesReportPrinter6(BluetoothDevice device,
                               List<ReportSalesByProductByTeamDTO> items,
                               iReapApplication app,
                               Date fromDate,
                               Date toDate) {

        this.device = device;
        this.items = items;
        this.app = app;
        // The printer object is created here, but the connection is opened only in print().
        printer = new BluetoothPrinter();
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public void print() {

        // When connect fails nothing is printed and only a log entry is written.
        if (printer.connect(device)) {

            try {
                printer.initialize();

                printer.printLine(app.getStoreName());
                printer.write("================================".getBytes());
                String s = app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(this.fromDate);
                printer.printLine(s);
                s = app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(this.toDate);
                printer.printLine(s);
                printer.write("================================".getBytes());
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
                    // Cuts the description into 32-character pieces. Full-width pieces go out
                    // through write and a shorter final piece through printLine; a 40-character
                    // description sends 32 characters with write and the last 8 with printLine.
                    while (s.length() > 0) {
                        if (s.length() > 32) {
                            String chunk = s.substring(0, 32);
                            s = s.substring(32);
                            printer.write(chunk.getBytes());
                        } else {
                            if (s.length() == 32) {
                                printer.write(s.getBytes());
                            } else {
                                printer.printLine(s);
                            }
                            s = "";
                        }
                    }

                    s = "  " + app.getQuantityFormat().format(line.getTotalQtyTeam()) + " " + line.getArticle().getUom();
                    // Right-aligns the gross amount: "  2 pcs" (7 characters) and "15.00" (5)
                    // leave 32 - 7 - 5 = 20 spaces, giving exactly 32 characters.
                    int foo = 32 - (s.length());
                    s = s + repeat(" ", foo - app.getAmountFormat().format(line.getTotalGross()).length())
                            + app.getAmountFormat().format(line.getTotalGross());
                    printer.write(s.getBytes());


                    grossTotal += line.getTotalGross();
                    // discountTotal adds up getTotalGross() minus getTotalNet() per line, and
                    // toGross adds up getTotalNet().
                    discountTotal += (line.getTotalGross() - line.getTotalNet());
                    toGross += line.getTotalNet();
                    // Tax and amount are summed as the items report them and are not derived from
                    // gross or net.
                    taxTotal += line.getTotalTax();
                    amountTotal += line.getTotalAmount();
                }


                printer.write("================================".getBytes());
                s = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int foo = 32 - s.length();
                s = s + repeat(" ", foo - app.getAmountFormat().format(grossTotal).length()) + app.getAmountFormat().format(grossTotal);
                // The gross line shows when gross and net totals differ or tax is non-zero. Gross
                // 15 and net 14 with zero tax prints it; gross 15 and net 15 with zero tax does
                // not.
                if (!(Math.abs(grossTotal - toGross) < 0.0001) || !(Math.abs(taxTotal) < 0.0001)) {
                    printer.write(s.getBytes());
                }
                s = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
                foo = 32 - s.length();
                // The discount is wrapped in parentheses, and the padding is computed on the
                // bracketed text so the closing parenthesis lands in column 32.
                s = s + repeat(" ", foo - ("(" + app.getAmountFormat().format(discountTotal) + ")").length()) + "(" + app.getAmountFormat().format(discountTotal) + ")";
                if (!(Math.abs(discountTotal) < 0.0001))
                    printer.write(s.getBytes());

                s = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
                foo = 32 - s.length();
                s = s + repeat(" ", foo - app.getAmountFormat().format(taxTotal).length()) + app.getAmountFormat().format(taxTotal);
                if (!(Math.abs(taxTotal) < 0.0001)) {
                    printer.write(s.getBytes());
                }

                s = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
                foo = 32 - s.length();
                // Currency code and amount are right-aligned together as one piece of text.
                s = s + repeat(" ", foo - (app.getCurrencyCode() + " " + app.getAmountFormat().format(amountTotal)).length()) + (app.getCurrencyCode() + " " + app.getAmountFormat().format(amountTotal));
                printer.write(s.getBytes());

                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());

                // An exception before flush skips the rest of the output but still reaches close
                // below.
                printer.flush();

            } catch (Exception ex) {
                // String.valueOf turns a null exception message into the text "null".
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }
            // Close follows flush at once, with no delay, and clearing the field leaves this
            // instance without a printer.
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
