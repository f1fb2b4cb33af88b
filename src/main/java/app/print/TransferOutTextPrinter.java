/*
 * Builds a transfer-out slip at 32 columns as one newline-separated string and writes it through
 * the static BluetoothConnection in a single call, followed by a feed command. The connection is
 * then disconnected. Every row, including full-width description chunks, ends with its own
 * newline. When connect returns false nothing is printed or logged. Any exception is logged with
 * its stack trace and the connection is disconnected.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

public class TransferOutTextPrinter
{
    private iReapApplication app;
    private TransferOut transferOut;
    /**
     * Passed to BluetoothConnection for both connect and disconnect.
     */
    private Context context;

    public TransferOutTextPrinter(Context context,TransferOut transferOut, iReapApplication app)
    {
        this.transferOut = transferOut;
        this.app = app;
        this.context = context;
    }

    //print method
    public void print() {

        try {

            if (BluetoothConnection.connect(context,app)) {
                StringBuilder builder = new StringBuilder();
                final int CHAR_PER_LINE = 32;

                String heading = "* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *";

                // For example, a 24-character heading gets (32 - 24) / 2 = 4 spaces. A longer
                // heading than the width gets none.
                String leading = pad(" ", (CHAR_PER_LINE - heading.length()) / 2);

                builder.append(leading + "* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *");
                builder.append("\n");
                builder.append("\n");
                builder.append(app.getStoreName());
                builder.append("\n");
                builder.append("================================");
                builder.append("\n");
                // Pads the date label and "No" to the destination-store label's length so the
                // colons align. A longer label gets no padding.
                leading = pad(" ", app.getResources().getString(R.string.transfer_out_print_store_dest).length() - app.getResources().getString(R.string.text_printissue_date).length());
                builder.append(app.getResources().getString(R.string.text_printissue_date) + leading + " : " + app.getDateFormat().format(transferOut.getDocDate()));
                builder.append("\n");

                leading = pad(" ", app.getResources().getString(R.string.transfer_out_print_store_dest).length() - 2);
                builder.append("No" + leading + " : " + transferOut.getDocNum());
                builder.append("\n");

                builder.append(app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + transferOut.getDestinationStore().getName());
                builder.append("\n");

                builder.append("================================");
                builder.append("\n");

                for (TransferOutLine line : transferOut.getLines()) {
                    // For example, code "A1" with " (PCS) 5" leaves 32 - 2 - 8 = 22 spaces between
                    // them. Without a unit, only the formatted quantity is right-aligned.
                    String qty = (!line.getArticle().getUom().isEmpty() ? " (" + line.getArticle().getUom() + ") " : "") + app.getQuantityFormat().format(line.getQuantity());
                    leading = pad(" ", CHAR_PER_LINE - line.getArticle().getItemCode().length() - qty.length());
                    builder.append(line.getArticle().getItemCode() + leading + qty);
                    builder.append("\n");

                    String desc = line.getArticle().getDescription();

                    while (desc.length() > 0) {
                        // Cuts the description into 32-character rows. A 70-character text becomes
                        // rows of 32, 32 and 6, and an empty one adds nothing.
                        if (desc.length() > CHAR_PER_LINE) {
                            String chunk = desc.substring(0,CHAR_PER_LINE);
                            desc = desc.substring(CHAR_PER_LINE);

                            builder.append(chunk);
                            builder.append("\n");
                        } else if (desc.length() == CHAR_PER_LINE) {

                            builder.append(desc);
                            builder.append("\n");
                            desc = "";
                        } else {

                            builder.append(desc);
                            builder.append("\n");
                            desc = "";
                        }
                    }

                }

                builder.append("================================");
                builder.append("\n");

                String totalLabel = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String totalQty = app.getQuantityFormat().format(transferOut.getTotalQuantity());
                leading = pad(" ", CHAR_PER_LINE - totalQty.length() - totalLabel.length());
                builder.append(totalLabel + leading + totalQty);
                builder.append("\n");
                // Nothing is sent until the whole slip is built, so an exception while building
                // sends no partial output. The bytes use the platform default charset, while the
                // padding counted characters.
                BluetoothConnection.write(builder.toString().getBytes());
                BluetoothConnection.write(PrinterCommands.feedLines(4));

                // This is the success-path disconnect. Failures reach the disconnect in the catch
                // block instead.
                BluetoothConnection.disconnect(context);
            }

        }
        catch (Exception e) {
            // Covers failures both in connect and in the writes, so the connection is released
            // either way.
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()),e);
            BluetoothConnection.disconnect(context);
        }

    }

    /**
     * Returns ch repeated l times, or an empty string for l of zero or less.
     */
    public String pad(String ch,int l) {
        StringBuffer b = new StringBuffer();

        for (int i=1;i<=l;i++) { b.append(ch); }

        return b.toString();
    }
}
