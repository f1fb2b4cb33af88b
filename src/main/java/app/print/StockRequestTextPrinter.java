/*
 * Builds a 32-column stock request slip as one string and sends it in a single write over the
 * static BluetoothConnection. The text holds a centred title, store name, date and number, a block
 * for each request line, then the total quantity. A block has the right-aligned quantity, the
 * wrapped description and an optional wrapped note. After the text, PrinterCommands.feedLines(4)
 * is written and the connection is dropped; an exception also leads to disconnect.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

public class StockRequestTextPrinter {

    private StockRequest request;
    private iReapApplication app;
    private Context context;

    public StockRequestTextPrinter(Context context, StockRequest request, iReapApplication app) {
        this.request = request;
        this.app = app;
        this.context = context;
    }

    public void print() {
        try {
            // When connect returns false, nothing is built or sent.
            if (BluetoothConnection.connect(context, app)) {
                StringBuilder builder = new StringBuilder();
                String name = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
                // Centres the title in 32 columns: a 20-character title gets (32 - 20) / 2 = 6
                // spaces, and a title wider than 32 gets none.
                int foo = (32 - name.length()) / 2;
                name = repeat(" ", foo);
                builder.append(name + "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *" + "\n");
                builder.append("\n");
                builder.append(app.getStoreName() + "\n");
                builder.append("================================" + "\n");
                builder.append(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(this.request.getDocDate()) + "\n");
                int x = app.getResources().getString(R.string.text_printissue_date).length();
                // Pads "No" to the date label's length so the " : " separators line up.
                String s = repeat(" ", x - 2);
                builder.append("No" + s + " : " + this.request.getDocNum() + "\n");
                builder.append("================================" + "\n");

                for (StockRequest.Line entry : this.request.getLines()) {

                    StockRequest.Line line = entry;

                    s = " x " + app.getQuantityFormat().format(line.getQuantity());
                    // Right-aligns the quantity: code "A1" with " x 3" leaves 32 - 2 - 4 = 26
                    // spaces.
                    s = repeat(" ", 32 - line.getArticle().getItemCode().length() - s.length()) + s;
                    builder.append(line.getArticle().getItemCode() + s);
                    builder.append("\n");
                    String desc = line.getArticle().getDescription();
                    // Every 32-character chunk cut from a longer description ends with a newline,
                    // as does a shorter last piece; a last piece of exactly 32 gets none.
                    while (desc.length() > 0) {
                        if (desc.length() > 32) {
                            String chunk = desc.substring(0, 32);
                            desc = desc.substring(32);
                            builder.append(chunk);
                            builder.append("\n");
                        } else {
                            if (desc.length() == 32) {
                                builder.append(desc);
                            } else {
                                builder.append(desc);
                                builder.append("\n");
                            }
                            desc = "";
                        }
                    }

                    //Note
                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        builder.append("note : ");
                        builder.append("\n");
                        String noteOld = line.getNote();
                        // Splitting on newlines lets each note line wrap at 32 on its own, and
                        // empty lines are skipped.
                        String noteNew[] = noteOld.split("\n");
                        for (String n : noteNew) {
                            while (!n.isEmpty()) {
                                String sn = "";
                                if (n.length() > 32) {
                                    sn = n.substring(0, 32);
                                    n = n.substring(32);
                                } else {
                                    sn = n;
                                    n = "";
                                }
                                builder.append(sn);
                                builder.append("\n");
                            }
                        }
                    }
                }

                builder.append("================================");
                s = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                // Gap that puts the total quantity flush with column 32 after the label.
                foo = 32 - app.getQuantityFormat().format(request.getTotalQuantity()).length() - s.length();
                s = s + repeat(" ", foo) + app.getQuantityFormat().format(request.getTotalQuantity());
                builder.append(s);
                // The whole slip goes out in one write; getBytes uses the platform default
                // charset.
                BluetoothConnection.write(builder.toString().getBytes());
                BluetoothConnection.write(PrinterCommands.feedLines(4));
                BluetoothConnection.disconnect(context);
            }
        } catch (Exception ex) {
            Log.e(getClass().getName(), String.valueOf(ex.getMessage()), ex);
            // The failure path also calls disconnect, covering exceptions thrown after connect
            // succeeded.
            BluetoothConnection.disconnect(context);
        }
    }

    /**
     * Returns s repeated count times; a zero or negative count gives an empty string.
     */
    public String repeat(String s, int count) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 1; i <= count; i++)
            stringBuffer.append(s);
        return stringBuffer.toString();
    }
}
