/*
 * Prints a sales-by-product summary for a date range on a device receipt printer, laid out on
 * 48-character rows. For each item, it prints an optional item code, the description wrapped at 48
 * characters, and a row with quantity and unit on the left and the gross amount on the right.
 * Gross, net, discount, tax and amount totals accumulate along the way. After the items, the
 * gross, discount and tax rows print only when they carry information, while the total amount
 * always prints. print connects, prints and disconnects in one call.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import device.ReceiptPrinter;

public class SalesReportPrinter {
    private final List<ReportSalesByProductByTeamDTO> items;
    private final iReapApplication app;
    private final Date from;
    private final Date to;
    /**
     * Static, so the printer is shared by every instance. Each constructor replaces it, and print
     * sets it to null after disconnecting.
     */
    static ReceiptPrinter printer;


    /**
     * The two dates are used only for the start and end rows; filtering items by date is not done
     * here.
     */
    public SalesReportPrinter(final List<ReportSalesByProductByTeamDTO> items, final iReapApplication app, Date dateFrom, Date dateTo) {
        this.items = items;
        this.app = app;

        printer = new ReceiptPrinter();
        this.from = dateFrom;
        this.to = dateTo;

    }

    public String repeat (String str, int count) {
        StringBuffer result = new StringBuffer();
        for (int i=1; i <= count; i++) {
            result.append(str);
        }
        return result.toString();
    }

    public void print() {
        if (printer.connect() == 0) {// 0:connect success
            try {
                printer.printText(app.getStoreName(), 0, 0, 0);
                printer.feedLines(1);

                printer.printText("================================================", 0, 0, 0);
                printer.feedLines(1);

                printer.printText(app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(from), 0, 0, 0);
                printer.feedLines(1);
                printer.printText(app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(to), 0, 0, 0);
                printer.feedLines(1);

                printer.printText("================================================", 0, 0,0);
                printer.feedLines(1);

                String text="";
                double totalDiscount = 0.0;
                double totalTax = 0.0;
                double totalNet= 0.0;
                double totalGross = 0.0;
                double totalAmount = 0.0;

                Iterator<ReportSalesByProductByTeamDTO> iterator = items.iterator();
                while (iterator.hasNext()) {
                    ReportSalesByProductByTeamDTO item = iterator.next();
                    if (app.getPrintItemCode()) {
                        printer.printText(item.getArticle().getItemCode(), 0, 0,0);
                        printer.feedLines(1);
                    }
                    text = item.getArticle().getDescription();
                    // The description is cut into 48-character pieces, each followed by one line
                    // feed. For example, 100 characters give 48, 48 and 4.
                    while (text.length() > 0 ) {
                        if (text.length() > 48) {
                            String toPrint = text.substring(0, 48);
                            text = text.substring(48);
                            printer.printText(toPrint, 0, 0,0);
                            printer.feedLines(1);
                        } else {
                            printer.printText(text, 0, 0,0);
                            printer.feedLines(1);
                            text = "";
                        }
                    }

                    int i = 48;
                    // The row starts with two spaces of indent. For example, "  3 pcs" (7
                    // characters) with a gross of "150.00" (6 characters) gets 48 - 7 - 6 = 35
                    // spaces between them.
                    String messageQ = "  " + app.getQuantityFormat().format(item.getTotalQtyTeam()) + " " + item.getArticle().getUom();
                    String messageQQ = app.getAmountFormat().format(item.getTotalGross());
                    // If quantity and gross together exceed 48 characters, repeat gets a negative
                    // count and adds no gap.
                    printer.printText(messageQ + repeat(" ", i - messageQ.length() - messageQQ.length()) + messageQQ, 0, 0,0);
                    printer.feedLines(1);

                    totalGross += item.getTotalGross();
                    // Accumulated as gross minus net, so a gross of 100 and a net of 90 add 10.
                    totalDiscount += item.getTotalGross() - item.getTotalNet();
                    totalNet += item.getTotalNet();
                    totalTax += item.getTotalTax();
                    totalAmount += item.getTotalAmount();
                }

                printer.printText("================================================", 0, 0,0);
                printer.feedLines(1);

                String messageT = "";
                // Gross is shown unless it equals net and there is no tax
                messageT = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                int i = 48;
                String messageTA = app.getAmountFormat().format(totalGross);
                // The row is built before the check and is printed only when gross and net differ
                // by 0.0001 or more, or tax is 0.0001 or more from zero. For example, gross 100,
                // net 100 and tax 0 hide it, while tax 10 shows it.
                String row = messageT + repeat(" ", i - messageT.length() - messageTA.length()) + messageTA;
                if (!(Math.abs(totalGross - totalNet) < 0.0001
                        && Math.abs(totalTax) < 0.0001)) {
                    printer.printText(row, 0, 0,0);
                    printer.feedLines(1);
                }

                // Discount != 0
                messageT = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
                i = 48;
                // The discount is wrapped in parentheses and printed only when the accumulated sum
                // is at least 0.0001 away from zero. A negative sum, with net above gross, also
                // prints.
                messageTA = "(" + app.getAmountFormat().format(totalDiscount) + ")";
                row = messageT + repeat(" ", i - messageT.length() - messageTA.length()) + messageTA;
                if (!(Math.abs(totalDiscount) < 0.0001)) {
                    printer.printText(row, 0, 0, 0);
                    printer.feedLines(1);
                }

                // Tax <> 0
                messageT = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
                i = 48;
                messageTA = app.getAmountFormat().format(totalTax);
                row = messageT + repeat(" ", i - messageT.length() - messageTA.length()) + messageTA;
                // The tax row prints only when the accumulated tax is at least 0.0001 away from
                // zero.
                if (!(Math.abs(totalTax) < 0.0001)) {
                    printer.printText(row, 0, 0,0);
                    printer.feedLines(1);
                }

                messageT = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
                i = 48;
                // The total amount always prints, prefixed with the app's currency code.
                messageTA = app.getCurrencyCode() + " " + app.getAmountFormat().format(totalAmount);
                row = messageT + repeat(" ", i - messageT.length() - messageTA.length()) + messageTA;
                printer.printText(row, 0, 0,0);
                printer.feedLines(1);

                // Trailing feeds and a one-space line add blank space after the last total.
                printer.feedLines(1);
                printer.printText(" ", 0, 0,0);
                printer.feedLines(2);
            } catch (Exception ex) {
                // Any exception during printing is logged here; String.valueOf turns a null
                // message into "null".
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }
            // Reached after a caught exception as well, so the connection is closed on both paths.
            printer.disconnect();
            printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }
}
