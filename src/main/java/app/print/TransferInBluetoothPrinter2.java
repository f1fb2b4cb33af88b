/*
 * Prints a transfer-in document as 32-column text through the shared BluetoothConnection helper.
 * print connects, then builds the whole slip in one StringBuilder: centred title, store, aligned
 * date, number and source store, one row per line with a wrapped description, and the total
 * quantity. The slip goes out in a single write, followed by four feed lines and a disconnect. If
 * connect returns false, nothing is printed or logged. Any exception is logged and also ends with
 * a disconnect.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

public class TransferInBluetoothPrinter2 {

    private iReapApplication app;
    private Context context;
    private TransferIn transferIn;

    public TransferInBluetoothPrinter2(Context context, TransferIn transferIn, iReapApplication app) {
        this.transferIn = transferIn;
        this.app = app;
        this.context = context;
    }

    public void print() {
        try {
            if (BluetoothConnection.connect(context, app)) {
                StringBuilder donedata = new StringBuilder();

                String title = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
                // The pad is measured on the full title, and the three pieces appended below
                // rebuild that same title text.
                int pad = (32 - title.length()) / 2;
                String padAll = pad(" ", pad);
                donedata.append(padAll);
                donedata.append("* * * ");
                donedata.append(app.getResources().getString(R.string.transfer_in_print_name));
                donedata.append(" * * *");
                donedata.append("\n");
                donedata.append("\n");
                donedata.append(app.getStoreName());
                donedata.append("\n");
                donedata.append("================================");
                donedata.append("\n");

                // Date and "No" are padded to the width of the source-store label so all three " :
                // " separators align. A 12-character source label and a 4-character date label
                // give 8 spaces. If the date label is longer, pad is negative and no spaces are
                // added.
                pad = app.getResources().getString(R.string.transfer_in_print_store_source).length() - app.getResources().getString(R.string.text_printissue_date).length();
                padAll = pad(" ", pad);
                String date = app.getDateFormat().format(transferIn.getDocDate());
                donedata.append(app.getResources().getString(R.string.text_printissue_date) + padAll + " : " + date);
                donedata.append("\n");
                pad = app.getResources().getString(R.string.transfer_in_print_store_source).length() - 2;
                padAll = pad(" ", pad);
                donedata.append("No" + padAll + " : " + transferIn.getDocNum());
                donedata.append("\n");
                donedata.append(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transferIn.getSourceStore().getName());
                donedata.append("\n");
                donedata.append("================================");
                donedata.append("\n");

                for (TransferInLine line : transferIn.getLines()) {
                    String qty = "";

                    // A unit, when present, appears in brackets before the quantity. Code "A1"
                    // with unit "PCS" and quantity "5" gives " (PCS) 5", which is 8 characters,
                    // leaving 32 - 2 - 8 = 22 spaces.
                    if (line.getArticle().getUom().isEmpty()) qty = "";
                    else qty = " (" + line.getArticle().getUom() + ") ";

                    qty = qty + app.getQuantityFormat().format(line.getQuantity());
                    pad = 32 - line.getArticle().getItemCode().length() - qty.length();
                    padAll = pad(" ", pad);
                    donedata.append(line.getArticle().getItemCode());
                    donedata.append(padAll);
                    donedata.append(qty);
                    donedata.append("\n");

                    String desc = line.getArticle().getDescription();
                    String buff = "";

                    // Every description piece of up to 32 characters ends with a newline; the two
                    // branches for 32 or fewer characters append the same thing.
                    while (desc.length() > 0) {

                        if (desc.length() > 32) {
                            buff = desc.substring(0, 32);
                            desc = desc.substring(32);
                            donedata.append(buff);
                            donedata.append("\n");
                        } else if (desc.length() == 32) {
                            donedata.append(desc);
                            donedata.append("\n");
                            desc = "";
                        } else {
                            donedata.append(desc);
                            donedata.append("\n");
                            desc = "";
                        }


                    }
                }

                donedata.append("================================").append("\n");
                String rQTY = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String total = app.getQuantityFormat().format(transferIn.getTotalQuantity());
                pad = (32 - total.length() - rQTY.length());
                padAll = pad(" ", pad);
                donedata.append(rQTY).append(padAll).append(total).append("\n");
                // getBytes encodes with the platform default charset. The four feed lines are sent
                // only after the whole text.
                BluetoothConnection.write(donedata.toString().getBytes());
                BluetoothConnection.write(PrinterCommands.feedLines(4));
                BluetoothConnection.disconnect(context);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            // An exception thrown partway through still ends with the connection being closed.
            BluetoothConnection.disconnect(context);
        }
    }

    /**
     * Returns s repeated count times; a count of zero or less returns an empty string.
     */
    public String pad(String s, int count) {
        StringBuffer buffer = new StringBuffer();
        int start = 1;

        while (start <= count) {
            buffer.append(s);
            ++start;
        }

        return buffer.toString();
    }
}
