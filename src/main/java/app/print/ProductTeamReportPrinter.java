/*
 * Prints a sales-by-product-by-team summary to a Bluetooth receipt printer, laid out for 32
 * characters per line. The constructor takes the report rows, the application settings and the
 * date range. print() opens the connection through BluetoothConnection and builds the whole report
 * as one string: store name, date range, a block per row, then totals summed during that same
 * loop. It then writes the string, sends a feed command and disconnects. repeat() supplies the
 * padding that right-aligns amounts.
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
import java.util.List;

public class ProductTeamReportPrinter {

    float lineSize = 24.0F;
    private final List<ReportSalesByProductByTeamDTO> salesLines;
    private final iReapApplication app;
    private final Date startDate;
    private final Date endDate;
    private final Context context;

    public ProductTeamReportPrinter(Context context, List<ReportSalesByProductByTeamDTO> salesLines, iReapApplication app, Date startDate, Date endDate) {
        this.salesLines = salesLines;
        this.app = app;
        this.startDate = startDate;
        this.endDate = endDate;
        this.context=context;
    }

    /**
     * Does nothing when BluetoothConnection.connect returns false. Any exception while building or
     * writing is logged, and the catch block also disconnects, so a failed print still releases
     * the connection.
     */
    public void print() {
        try {
            if (BluetoothConnection.connect(context,app)) {
                StringBuilder builder=new StringBuilder();

                builder.append(app.getStoreName());
                builder.append("\n");
                builder.append("================================");
                builder.append("\n");
                builder.append(app.getResources().getString(R.string.text_receipt_start_date)+": "+app.getDateFormat().format(startDate));
                builder.append("\n");
                builder.append(app.getResources().getString(R.string.text_receipt_end_date)+": "+app.getDateFormat().format(endDate));
                builder.append("\n");
                builder.append("================================");
                builder.append("\n");
                String r;
                // Running totals are summed from each row as it is printed, so the footer needs no
                // second pass over salesLines.
                double totalGross=0;
                double totalDiscount=0;
                double totalNet=0;
                double totalTax=0;
                double totalAmount=0;
                for (ReportSalesByProductByTeamDTO reportSalesByProductByTeamDTO:salesLines  ) {

                    // The item code gets its own line above the description only when the
                    // item-code setting is on.
                    if (app.getPrintItemCode()) {
                        builder.append(reportSalesByProductByTeamDTO.getArticle().getItemCode());
                        builder.append("\n");
                    }

                    r = reportSalesByProductByTeamDTO.getArticle().getDescription();

                    // wrap the description at the 32-column paper width
                    while (r.length() > 0) {
                        // Each piece of 32 characters is cut off and followed by a newline. A
                        // 70-character description prints as 32, 32 and 6 characters.
                        if (r.length() > 32) {
                            String x = r.substring(0, 32);
                            r = r.substring(32);
                            builder.append(x);
                            builder.append("\n");
                        }else{
                            builder.append(r);
                            builder.append("\n");
                            r = "";
                        }
                    }

                    // Quantity row: a two-space indent, then quantity and unit of measure on the
                    // left, with the gross amount right-aligned to column 32. For "  2 pcs" (7
                    // chars) and "15.00" (5 chars) the padding is 32-7-5 = 20 spaces. If the two
                    // parts together pass 32, repeat gets a negative count, adds no spaces, and
                    // the row is longer than the width.
                    r = "  "+app.getQuantityFormat().format(reportSalesByProductByTeamDTO.getTotalQtyTeam())+" "+reportSalesByProductByTeamDTO.getArticle().getUom();
                    int ln=32-r.length();
                    String rights=app.getAmountFormat().format(reportSalesByProductByTeamDTO.getTotalGross());
                    r = r+repeat(" ",ln-rights.length())+rights;
                    builder.append(r);
                    builder.append("\n");
                    totalGross +=reportSalesByProductByTeamDTO.getTotalGross();
                    // Discount is accumulated as gross minus net for each entry, and the discount
                    // row later wraps this figure in parentheses as formatted.
                    totalDiscount+=reportSalesByProductByTeamDTO.getTotalGross() - reportSalesByProductByTeamDTO.getTotalNet() ;
                    totalNet +=reportSalesByProductByTeamDTO.getTotalNet();
                    totalTax +=reportSalesByProductByTeamDTO.getTotalTax();
                    totalAmount +=reportSalesByProductByTeamDTO.getTotalAmount();
                }




                builder.append("================================");
                builder.append("\n");

                String r1=app.getResources().getString(R.string.text_receipt_grossamount)+": ";
                int ln1=32-r1.length();
                String rights1=app.getAmountFormat().format(totalGross);
                r1=r1+repeat(" ",ln1-rights1.length())+rights1;

                // Gross is shown only when it differs from net or when tax is non-zero. The 0.0001
                // tolerance treats tiny floating-point differences as equal.
                if (!(Math.abs(totalGross - totalNet) < 0.0001) || !(Math.abs(totalTax) < 0.0001)){
                    builder.append(r1);
                    builder.append("\n");
                }


                r1=app.getResources().getString(R.string.text_receipt_total_discount)+": ";
                ln1=32-r1.length();
                rights1="("+app.getAmountFormat().format(totalDiscount)+")";
                r1=r1+repeat(" ",ln1-rights1.length())+rights1;
                // The discount row and the tax row below are skipped when their totals are within
                // 0.0001 of zero. The total amount row is always printed.
                if (!(Math.abs(totalDiscount) < 0.0001)){
                    builder.append(r1);
                    builder.append("\n");
                }




                r1=app.getResources().getString(R.string.text_receipt_total_tax)+": ";
                ln1=32-r1.length();
                rights1=app.getAmountFormat().format(totalTax);
                r1=r1+repeat(" ",ln1-rights1.length())+rights1;
                if (!(Math.abs(totalTax) < 0.0001)){
                    builder.append(r1);
                    builder.append("\n");
                }


                r1=app.getResources().getString(R.string.text_receipt_total_amount)+": ";
                ln1=32-r1.length();
                // The currency code prefixes the grand total and counts toward its width when the
                // padding is computed.
                rights1=app.getCurrencyCode()+" "+app.getAmountFormat().format(totalAmount);
                r1=r1+repeat(" ",ln1-rights1.length())+rights1;
                builder.append(r1);
                builder.append("\n");





                // getBytes() encodes the report with the platform default charset.
                BluetoothConnection.write(builder.toString().getBytes());
                BluetoothConnection.write(PrinterCommands.feedLines(4));
                BluetoothConnection.disconnect(context);

            }
        } catch (Exception ex) {
            Log.e(getClass().getName(), String.valueOf(ex.getMessage()), ex);
            BluetoothConnection.disconnect(context);
        }
    }

    /**
     * Appends r i times. A count of zero or less returns an empty string, so callers whose text
     * already fills the width get no padding rather than an error.
     */
    public String repeat (String r, int i) {
        StringBuffer sb = new StringBuffer();
        for (int x=1;x<=i;x++) {
            sb.append(r);
        }
        return sb.toString();
    }
}
