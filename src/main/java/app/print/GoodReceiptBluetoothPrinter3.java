/*
 * Builds a goods-receipt slip as one 32-column plain-text string and sends it over the shared
 * BluetoothConnection. print() connects, then assembles a centred title, the store name, date and
 * document number, the optional supplier name and address, and a block for each receipt line with
 * item code, quantity, wrapped description and note, followed by a right-aligned total quantity.
 * It then writes the bytes, feeds four lines and disconnects. Every column calculation pads with
 * repeat(), which returns an empty string for a zero or negative count, so text wider than 32
 * columns runs past the line instead of throwing.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

public class GoodReceiptBluetoothPrinter3 {

    private iReapApplication app;
    private GoodReceipt receipt;
    private Context context;

    public GoodReceiptBluetoothPrinter3(Context activity, GoodReceipt rec, iReapApplication ireapApp) {
        this.receipt = rec;
        this.app = ireapApp;
        this.context = activity;
    }

    public void print() {
        try {
            // Nothing is built or sent when connect returns false; the method then returns with no
            // log entry.
            if (BluetoothConnection.connect(context, app)) {
                StringBuilder builder = new StringBuilder();
                String string = "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *";
                // Centres the title in 32 columns: a 20-character title gives x = 12 and w = 6
                // leading spaces; an odd remainder rounds down, and a title over 32 characters
                // gets no padding.
                int x = 32 - string.length();
                int w = x / 2;
                String tt = repeat(" ", w) + string;
                builder.append(tt).append("\n").append("\n");
                builder.append(app.getStoreName()).append("\n");
                builder.append("================================").append("\n");
                builder.append(app.getResources().getString(R.string.text_printissue_date)).append(" : ")
                    .append(app.getDateFormat().format(receipt.getDocDate())).append("\n");
                // Pads the "No" label to the width of the date label so both colons line up: a
                // 4-character date label yields 2 spaces, making "No  " 4 characters; labels of 2
                // characters or fewer add nothing.
                String s = app.getResources().getString(R.string.text_printissue_date).length()<=2?"":repeat(" ",app.getResources().getString(R.string.text_printissue_date).length()-2);
                builder.append("No").append(s).append(" : ").append(receipt.getDocNum()).append("\n");
                if (receipt.getPartner() != null) {
                    builder.append(app.getResources().getString(R.string.text_receipt_supplier))
                            .append(": ").append(receipt.getPartner().getName()).append("\n");
                    // The supplier's address parts are gated by the customer-address setting, and
                    // each part is printed only when it is non-null and non-empty.
                    if (app.getPrintCustomerAddress()) {
                        if (receipt.getPartner().getAddress() != null && !receipt.getPartner().getAddress().isEmpty()) {
                            builder.append(receipt.getPartner().getAddress()).append("\n");
                        }
                        if (receipt.getPartner().getCity() != null && !receipt.getPartner().getCity().isEmpty()) {
                            builder.append(receipt.getPartner().getCity()).append("\n");
                        }
                        if (receipt.getPartner().getState() != null && !receipt.getPartner().getState().isEmpty()) {
                            builder.append(receipt.getPartner().getState()).append("\n");
                        }
                        if (receipt.getPartner().getCountry() != null && !receipt.getPartner().getCountry().isEmpty()) {
                            builder.append(receipt.getPartner().getCountry()).append("\n");
                        }
                        if (receipt.getPartner().getPostal() != null && !receipt.getPartner().getPostal().isEmpty()) {
                            builder.append(receipt.getPartner().getPostal()).append("\n");
                        }
                    }
                }
                builder.append("================================").append("\n");
                for (GoodReceipt.Line line : receipt.getLines()) {
                    String tmp;
                    // When a unit exists it is wrapped as " (UOM) " before the quantity, e.g. "
                    // (PCS) 10" is 9 characters; with an 8-character item code the gap is 32 - 8 -
                    // 9 = 15 spaces, so the quantity ends at column 32.
                    String qtyLine = (line.getArticle().getUom().isEmpty() ?
                            "" :
                            " (" + line.getArticle().getUom() + ") ") + app.getQuantityFormat().format(line.getQuantity());
                    int gap = 32 - line.getArticle().getItemCode().length() - qtyLine.length();
                    builder.append(line.getArticle().getItemCode()).append(repeat(" ", gap)).append(qtyLine).append("\n");

                    tmp = line.getArticle().getDescription();
                    // Wraps the description into 32-character rows: a 70-character description
                    // prints as 32, 32 and 6 characters, and an empty one prints nothing.
                    while (tmp.length() > 0) {
                        String chunk;
                        if (tmp.length() > 32) {
                            chunk = tmp.substring(0, 32);
                            tmp = tmp.substring(32);
                        } else {
                            chunk = tmp.length() == 32 ? tmp : tmp;
                            tmp = "";
                        }
                        builder.append(chunk).append("\n");
                    }
                    if (line.getNote()!=null && !line.getNote().isEmpty()) {
                        builder.append("note : ").append("\n");
                        // Each note line is wrapped separately at 32 characters; blank lines in
                        // the note produce no output because the inner loop never runs for an
                        // empty string.
                        String[] arr = line.getNote().split("\n");
                        for (String noteLine : arr) {

                            while(!noteLine.isEmpty()) {
                                String pt;
                                if (noteLine.length() > 32) {
                                    pt=noteLine.substring(0,32);
                                    noteLine = noteLine.substring(32);
                                } else {
                                    pt=noteLine;
                                    noteLine="";
                                }
                                builder.append(pt).append("\n");
                            }
                        }
                    }
                }
                builder.append("================================").append("\n");
                String ls = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
                String rs = app.getQuantityFormat().format(receipt.getTotalQuantity());
                // Right-aligns the total quantity in the same 32 columns; if the label plus the
                // value exceed 32, repeat gets a negative count and no spaces are inserted.
                String repeat = repeat(" ", 32 - rs.length() - ls.length());
                builder.append(ls).append(repeat).append(rs).append("\n");
                // getBytes() without a charset uses the platform default encoding, and the whole
                // slip goes out in a single write before the four-line feed.
                BluetoothConnection.write(builder.toString().getBytes());
                BluetoothConnection.write(PrinterCommands.feedLines(4));
                BluetoothConnection.disconnect(context);
            }
        } catch (Exception e) {
            // Any exception from connecting, formatting or writing is logged with its stack trace
            // and the connection is closed; String.valueOf keeps a null message from breaking the
            // log call.
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            BluetoothConnection.disconnect(context);
        }
    }

    /**
     * Concatenates str the given number of times; a count of zero or less returns an empty string,
     * which the width arithmetic above relies on.
     */
    public String repeat(String str, int times)
    {
        StringBuffer ret = new StringBuffer();
        for (int i = 1; i <= times; ++i)
        {
            ret.append(str);
        }
        return ret.toString();
    }
}
