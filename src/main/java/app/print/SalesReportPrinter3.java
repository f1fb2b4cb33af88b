/*
 * Prints a sales-by-product report for a date range on a 48-character Bluetooth receipt: the store
 * name, the start and end dates, one block per item, and a summary of gross, discount, tax and
 * total. The item loop prints each product and at the same time adds to five running totals, which
 * the summary rows then use, so the summary covers exactly the listed items. print() connects,
 * writes in one pass, and then disconnects and clears the printer on the calling thread.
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

public class SalesReportPrinter3 {

    /**
     * Not final because print() sets it to null after disconnecting.
     */
    private BluetoothPrinter printer;
    private final BluetoothDevice device;
    private final List<ReportSalesByProductByTeamDTO> items;
    private final Date startDate;
    private final Date endDate;
    private final iReapApplication app;

    public SalesReportPrinter3(BluetoothDevice device, List<ReportSalesByProductByTeamDTO> items, iReapApplication app, Date startDate, Date endDate) {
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
                printer.printText(app.getStoreName());

                printer.write("================================================".getBytes());
                printer.printText(app.getResources().getString(R.string.text_receipt_start_date)+": " + app.getDateFormat().format(startDate));
                printer.printText(app.getResources().getString(R.string.text_receipt_end_date)+": " + app.getDateFormat().format(endDate));
                printer.write("================================================".getBytes());

                final Iterator<ReportSalesByProductByTeamDTO> itr = items.iterator();
                double totalGross = 0;
                double totalDisc = 0;
                double totalTax = 0;
                double totalNet = 0;
                double totalAmount = 0;
                while (itr.hasNext()) {
                    final ReportSalesByProductByTeamDTO line = itr.next();
                    if (app.getPrintItemCode()) {
                        printer.printText(line.getArticle().getItemCode());
                    }
                    String reg = line.getArticle().getDescription();
                    // A description longer than 48 is sent in 48-character pieces with write. A
                    // piece of exactly 48 also uses write, and only a shorter remainder goes
                    // through printText. A 100-character name goes out as 48, 48 and a printText
                    // of 4.
                    while (reg.length() > 0) {
                        if (reg.length() > 48) {
                            String sub = reg.substring(0, 48);
                            printer.write(sub.getBytes());
                            reg = reg.substring(48);
                        } else if (reg.length() == 48) {
                            printer.write(reg.getBytes());
                            reg = "";
                        } else {
                            printer.printText(reg);
                            reg = "";
                        }
                    }

                    int maxLineLength = 48;
                    // The quantity comes from getTotalQtyTeam and is followed by the unit.
                    String qty = "  "
                            + app.getQuantityFormat().format(line.getTotalQtyTeam()) + " "
                            + line.getArticle().getUom();
                    int marginQty = maxLineLength - qty.length();
                    String gross = app.getAmountFormat().format(line.getTotalGross());
                    // Right-aligns gross: spaces = 48 - qty length - gross length. A zero or
                    // negative result adds no spaces, so the gross value directly follows the
                    // quantity.
                    String margin = repeatString(" ", marginQty - gross.length());
                    qty = qty + margin + gross;

                    printer.write(qty.getBytes());

                    totalGross += line.getTotalGross();
                    // Discount accumulates as gross minus net for each line and is later printed
                    // inside parentheses.
                    totalDisc += (line.getTotalGross() - line.getTotalNet());
                    totalNet += line.getTotalNet();
                    totalTax += line.getTotalTax();
                    totalAmount += line.getTotalAmount();
                }

                printer.write("================================================".getBytes());

                int maxLineLength = 48;
                String reg = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int marginReg = maxLineLength - reg.length();
                String strTotGross = app.getAmountFormat().format(totalGross);
                String margin = repeatString(" ", marginReg - strTotGross.length());
                reg = reg + margin + strTotGross;
                // The gross row is hidden when gross equals net within 0.0001 and tax is near
                // zero.
                if (!(Math.abs(totalGross - totalNet) < 0.0001 && Math.abs(totalTax) < 0.0001)) {
                    printer.write(reg.getBytes());
                }

                reg = app.getResources().getString(R.string.text_receipt_total_discount)+ ": ";
                marginReg = maxLineLength - reg.length();
                String strTotDisc = "(" + app.getAmountFormat().format(totalDisc) + ")";
                margin = repeatString(" ", marginReg - strTotDisc.length());
                reg = reg + margin + strTotDisc;
                // The discount row is hidden when the summed discount is near zero. The total row
                // below always prints.
                if (!(Math.abs(totalDisc) < 0.0001)) {
                    printer.write(reg.getBytes());
                }

                reg = app.getResources().getString(R.string.text_receipt_total_tax)+ ": ";
                marginReg = maxLineLength - reg.length();
                String strTotTax = app.getAmountFormat().format(totalTax);
                margin = repeatString(" ", marginReg - strTotTax.length());
                reg = reg + margin + strTotTax;
                if (!(Math.abs(totalTax) < 0.0001)) {
                    printer.write(reg.getBytes());
                }

                reg = app.getResources().getString(R.string.text_receipt_total_amount)+ ": ";
                marginReg = maxLineLength - reg.length();
                String strTotAmount = app.getCurrencyCode() + " "
                        + app.getAmountFormat().format(totalAmount);
                margin = repeatString(" ", marginReg - strTotAmount.length());
                reg = reg + margin + strTotAmount;

                // The total prints even for an empty list; all totals are then zero, and every
                // other summary row is hidden.
                printer.write(reg.getBytes());
                // Five lines of 48 spaces follow the total, before finish().
                printer.write(repeatString(" ", 48).getBytes());
                printer.write(repeatString(" ", 48).getBytes());
                printer.write(repeatString(" ", 48).getBytes());
                printer.write(repeatString(" ", 48).getBytes());
                printer.write(repeatString(" ", 48).getBytes());

                printer.finish();
            } catch (Exception e) {
                // Errors end output early. The disconnect below still runs because it sits outside
                // the try.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            printer.disconnect();
            printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns s repeated count times. A count of zero or less yields an empty string.
     */
    public String repeatString (String s, int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            result.append(s);
        }
        return result.toString();
    }
}
