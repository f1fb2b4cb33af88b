/*
 * Prints a sales-by-product report for a date range as plain text on a 32-column Bluetooth
 * printer. The constructor only stores its inputs. printReceipt connects, builds the whole text,
 * writes it, feeds paper and disconnects. Each row adds an optional item code, its description
 * wrapped at 32 characters, and a quantity row with the gross amount right-aligned. Its gross,
 * net, tax and total amounts also feed running sums. Summary rows for gross, discount, tax and
 * total are padded to 32 columns, and all but the total are left out when zero.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SalesReceiptBuilder2 {

    /**
     * Rows in list order; each prints as its own block and adds to the sums. An empty list prints
     * the header, the separators and only the total row, showing zero.
     */
    private List<ReportSalesByProductByTeamDTO> items;
    private iReapApplication app;
    private Date startDate, endDate;
    /**
     * Used only for connecting and disconnecting.
     */
    private Context context;

    float lineSpacing = 24;

    public SalesReceiptBuilder2(Context context,
                                List<ReportSalesByProductByTeamDTO> lstData,
                                iReapApplication application, Date startDate, Date endDate) {
        this.context = context;
        this.items = lstData;
        this.app = application;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Does nothing when connect() returns false. The whole report is built in memory first and
     * then sent in a single write call, so a failure while building sends nothing. On any
     * exception the error is logged and disconnect is still called.
     */
    public void printReceipt() {
        try {
            // connect to the printer
            boolean ok = BluetoothConnection.connect(context, app);
            if (ok) {
                StringBuilder message = new StringBuilder();

                //print store info
                message.append(app.getStoreName());
                message.append("\n");
                message.append("================================");
                message.append("\n");
                message.append(app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(startDate));
                message.append("\n");
                message.append(app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(endDate));
                message.append("\n");
                message.append("================================");
                message.append("\n");

                //Print product list
                double totalGrossAmount = 0;
                double totaltax = 0;
                double totalNetAmount = 0;
                double totalDiscountAmount = 0;
                double totalAmount = 0;

                Iterator<ReportSalesByProductByTeamDTO> iterator = this.items.iterator();
                while (iterator.hasNext()) {
                    ReportSalesByProductByTeamDTO item = iterator.next();
                    // The item-code line appears only when the application's print-item-code
                    // setting returns true.
                    if (app.getPrintItemCode()) {
                        message.append(item.getArticle().getItemCode());
                        message.append("\n");
                    }
                    //print description
                    String tempDesc = item.getArticle().getDescription();
                    String printDesc = "";
                    // Cuts the description into 32-character lines: 70 characters give lines of
                    // 32, 32 and 6. An empty description adds no line. A null one throws, and the
                    // catch below logs it.
                    while (tempDesc.length() > 0) {
                        if (tempDesc.length() > 32) {
                            printDesc = tempDesc.substring(0, 32);
                            tempDesc = tempDesc.substring(32);
                        } else {
                            printDesc = tempDesc;
                            tempDesc = "";
                        }
                        message.append(printDesc);
                        message.append("\n");
                    }
                    //qty
                    String qtyText = "  " + app.getQuantityFormat().format(item.getTotalQtyTeam()) + " " + item.getArticle().getUom();
                    int qtyLength = qtyText.length();
                    String amount = app.getAmountFormat().format(item.getTotalGross());
                    int fillSpaceLength = 32 - qtyLength;
                    String fillSpace = repeat(" ", fillSpaceLength - amount.length());
                    String qtyPrint = qtyText + fillSpace + amount;
                    message.append(qtyPrint);
                    message.append("\n");

                    //total amount
                    totalGrossAmount += item.getTotalGross();
                    // The discount total is the sum of gross minus net over all lines.
                    totalDiscountAmount += item.getTotalGross() - item.getTotalNet();
                    totalNetAmount += item.getTotalNet();
                    totaltax += item.getTotalTax();
                    totalAmount += item.getTotalAmount();
                }

                //total
                message.append("================================");
                message.append("\n");

                String grosLabel = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                String grossValue = app.getAmountFormat().format(totalGrossAmount);
                // Every summary row uses this layout: the label with ": ", then spaces, then a
                // value ending at column 32. A label and value wider than 32 together get no
                // spaces.
                String fillSpaceStr = repeat(" ", 32 - grosLabel.length() - grossValue.length());
                String grossStr = grosLabel + fillSpaceStr + grossValue;

                // The gross row is skipped only when gross matches net within 0.0001 and tax is
                // also within 0.0001 of zero. A non-zero discount or tax is enough to show it.
                if (!(Math.abs(totalGrossAmount - totalNetAmount) < 0.0001 && Math.abs(totaltax) < 0.0001)) {
                    message.append(grossStr);
                    message.append("\n");
                }

                String discountLabel = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
                // The parentheses count toward the padding width.
                String discountValue = "(" + app.getAmountFormat().format(totalDiscountAmount) + ")";
                String fillSpaceStr1 = repeat(" ", 32 - discountLabel.length() - discountValue.length());
                String discountStr = discountLabel + fillSpaceStr1 + discountValue;

                if (!(Math.abs(totalDiscountAmount) < 0.0001)) {
                    message.append(discountStr);
                    message.append("\n");
                }
                String taxLabel = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
                String taxValue = app.getAmountFormat().format(totaltax);
                String fillSpaceStr2 = repeat(" ", 32 - taxLabel.length() - taxValue.length());
                String taxStr = taxLabel + fillSpaceStr2 + taxValue;

                if (!(Math.abs(totaltax) < 0.0001)) {
                    message.append(taxStr);
                    message.append("\n");
                }

                String totalLabel = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
                // The total row has no zero check and appears in every report. Its value is the
                // currency code, a space and the amount.
                String totalValue = app.getCurrencyCode() + " " + app.getAmountFormat().format(totalAmount);
                String fillSpaceStr3 = repeat(" ", 32 - totalLabel.length() - totalValue.length());
                String totalStr = totalLabel + fillSpaceStr3 + totalValue;
                message.append(totalStr);

                message.append("\n");

                // getBytes with no argument encodes with the platform default charset.
                BluetoothConnection.write(message.toString().getBytes());

                BluetoothConnection.write(PrinterCommands.feedLines(4));

                // Covers the successful path only; when connect returns false, nothing here
                // disconnects.
                BluetoothConnection.disconnect(context);
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", and passing the exception
            // also logs its stack trace.
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
            BluetoothConnection.disconnect(context);

        }
    }

    /**
     * Returns chr repeated the given number of times; zero or a negative count returns an empty
     * string, which keeps over-wide rows from failing.
     */
    public String repeat(String chr, int times) {
        StringBuffer str = new StringBuffer();
        for (int i = 1; i <= times; i++) {
            str.append(chr);
        }
        return str.toString();
    }


}
