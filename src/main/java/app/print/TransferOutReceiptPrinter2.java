/*
 * Prints a transfer-out document on a 32-column printer through the static BluetoothConnection
 * helper. print builds the whole receipt in one StringBuilder, writes it in a single call, feeds
 * four lines and disconnects. Nothing is sent unless connect returns true, and when it returns
 * false nothing is printed or logged. Any exception is logged and followed by a disconnect.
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

public class TransferOutReceiptPrinter2 {

    private Context context;
    private iReapApplication app;
    private TransferOut transferOut;

    public TransferOutReceiptPrinter2(Context context, TransferOut transferOut, iReapApplication app) {
        this.transferOut = transferOut;
        this.app = app;
        this.context = context;
    }


    public void print() {
        try {

            // Connecting comes first; the receipt text is only built once the connection is up.
            if(BluetoothConnection.connect(context,app)) {
                StringBuilder builder = new StringBuilder();
                // Centers the banner in 32 columns: a 10-character title gives (32 - 22) / 2 = 5
                // leading spaces.
                int spads=(32-("* * * "+app.getResources().getString(R.string.transfer_out_print_name)+" * * *").length())/2;
                builder.append(repeat(" ", spads)+"* * * "+app.getResources().getString(R.string.transfer_out_print_name)+" * * *");
                builder.append("\n");
                builder.append("\n");
                builder.append(app.getStoreName());
                builder.append("\n");
                builder.append("================================");
                builder.append("\n");
                // Pads the date label to the destination label's width so the colons line up; a
                // longer date label gets no padding.
                int spacesNo = app.getResources().getString(R.string.transfer_out_print_store_dest).length() - app.getResources().getString(R.string.text_printissue_date).length();
                String spaces = repeat(" ", spacesNo);
                builder.append(app.getResources().getString(R.string.text_printissue_date) + spaces + " : " + app.getDateFormat().format(transferOut.getDocDate()));
                builder.append("\n");
                spacesNo = app.getResources().getString(R.string.transfer_out_print_store_dest).length() - 2;
                builder.append("No" + repeat(" ", spacesNo) + " : " + transferOut.getDocNum());
                builder.append("\n");
                builder.append(app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + transferOut.getDestinationStore().getName());
                builder.append("\n");
                builder.append("================================");
                builder.append("\n");

                for (TransferOutLine line : transferOut.getLines()) {
                    String text2 = (!line.getArticle().getUom().isEmpty()) ? " (" + line.getArticle().getUom() + ") " : "";
                    text2 += app.getQuantityFormat().format(line.getQuantity());
                    // Right-aligns " (uom) " and the quantity against column 32, with the item
                    // code on the left.
                    int spads2 = 32 - line.getArticle().getItemCode().length() - text2.length();
                    String spaces2 = repeat(" ", spads2);
                    builder.append(line.getArticle().getItemCode());
                    builder.append(spaces2);
                    builder.append(text2);
                    builder.append("\n");
                    String tt=line.getArticle().getDescription();
                    // Wraps the description at 32 columns, one newline per piece: 70 characters
                    // become lines of 32, 32 and 6.
                    while (tt.length()>0) {
                        String t;
                        int linelength=32;
                        if(tt.length()>linelength){
                            t=tt.substring(0,linelength);
                            tt=tt.substring(linelength);
                            builder.append(t);
                            builder.append("\n");
                        }
                        else if (tt.length() == linelength){
                            t=tt;
                            tt="";
                            builder.append(t);
                            builder.append("\n");
                        }else{
                            t=tt;
                            tt="";
                            builder.append(t);
                            builder.append("\n");
                        }
                    }
                }

                builder.append("================================");
                builder.append("\n");
                String tex=app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
                String num=app.getQuantityFormat().format(transferOut.getTotalQuantity());
                spads=32-num.length()-tex.length();
                builder.append(tex+repeat(" ",spads)+num);
                builder.append("\n");
                // getBytes with no charset uses the platform default, which on Android is UTF-8.
                BluetoothConnection.write(builder.toString().getBytes());

                // Four line feeds after the text advance the paper before disconnecting.
                BluetoothConnection.write(PrinterCommands.feedLines(4));

                BluetoothConnection.disconnect(context);
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), "" + e.getMessage(), e);
            // Disconnecting here too means a failure after connect still closes the connection.
            BluetoothConnection.disconnect(context);
        }
    }

    /**
     * Returns s repeated n times; for n of zero or below the result has no characters.
     */
    public String repeat(String s, int n){
        StringBuffer buffer = new StringBuffer();
        for(int i=1;i<=n;i++){
            buffer.append(s);
        }
        return buffer.toString();
    }

}
