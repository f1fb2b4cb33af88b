/*
 * Prints a stock request through a Bluetooth printer at 48 columns: a centred title, store name,
 * date and number, a block for each request line, then the total quantity. Each block shows the
 * item code with the quantity right-aligned and the description wrapped at 48 characters. When
 * present, the note follows, each of its lines wrapped the same way. After the output is flushed,
 * a background thread waits 5 seconds before closing the connection and clearing the printer
 * field. print() therefore returns while the connection is still open.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

public class StockRequestPrinter11 {
    private final BluetoothDevice device;
    private final StockRequest request;
    private final iReapApplication app;
    private BluetoothPrinter printer;

    public StockRequestPrinter11(BluetoothDevice device, StockRequest request, iReapApplication app) {
        this.device = device;
        this.request = request;
        this.app = app;
        // Created here; the connection is opened in print() and closed later by the thread started
        // there.
        printer = new BluetoothPrinter();
    }

    public void print() {

        if (printer.connect(device)) {

            try {
                printer.initialize();
                String name = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
                // Centring: half of the width left over by the title becomes leading spaces, so a
                // 20-character title gets 14. An over-long title gets none.
                int foo = (48 - name.length()) / 2;
                name = repeat(" ", foo);
                printer.printLine(name + "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *");
                printer.printLine("");
                printer.printLine(app.getStoreName());
                printer.write("================================================".getBytes());
                printer.printLine(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(this.request.getDocDate()));
                int x = app.getResources().getString(R.string.text_printissue_date).length();
                // Pads "No" to the date label's length so the two " : " separators line up.
                String s = repeat(" ", x - 2);
                printer.printLine("No" + s + " : " + this.request.getDocNum());
                printer.write("================================================".getBytes());

                for (StockRequest.Line entry : this.request.getLines()) {

                    StockRequest.Line line = entry;

                    s = " x " + app.getQuantityFormat().format(line.getQuantity());
                    // Right-aligns the quantity to column 48: code "A1" with " x 3" leaves 42
                    // spaces.
                    s = repeat(" ", 48 - line.getArticle().getItemCode().length() - s.length()) + s;
                    printer.printLine(line.getArticle().getItemCode() + s);
                    String desc = line.getArticle().getDescription();
                    // 48-character pieces are sent with write, and so is a final piece of exactly
                    // 48; a shorter final piece uses printLine.
                    while (desc.length() > 0) {
                        if (desc.length() > 48) {
                            String chunk = desc.substring(0, 48);
                            desc = desc.substring(48);
                            printer.write(chunk.getBytes());
                        } else {
                            if (desc.length() == 48) {
                                printer.write(desc.getBytes());
                            } else {
                                printer.printLine(desc);
                            }
                            desc = "";
                        }
                    }


                    //Note
                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        printer.printLine("note : ");

                        String noteOld = line.getNote();
                        // Each note line wraps on its own at 48; blank note lines produce no
                        // output.
                        String noteNew[] = noteOld.split("\n");
                        for (String n : noteNew) {
                            while (!n.isEmpty()) {
                                String sn = "";
                                if (n.length() > 48) {
                                    sn = n.substring(0, 48);
                                    n = n.substring(48);
                                } else {
                                    sn = n;
                                    n = "";
                                }
                                printer.printLine(sn);
                            }
                        }
                    }
                }

                printer.write("================================================".getBytes());
                s = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                // Gap between label and total quantity so the number ends at column 48.
                foo = 48 - app.getQuantityFormat().format(request.getTotalQuantity()).length() - s.length();
                s = s + repeat(" ", foo) + app.getQuantityFormat().format(request.getTotalQuantity());
                printer.printLine(s);
                // Five rows of 48 spaces follow the total before the flush.
                printer.write(repeat(" ", 48).getBytes());
                printer.write(repeat(" ", 48).getBytes());
                printer.write(repeat(" ", 48).getBytes());
                printer.write(repeat(" ", 48).getBytes());
                printer.write(repeat(" ", 48).getBytes());
                printer.flush();

            } catch (Exception ex) {
                // Errors while writing are logged, and the delayed close below runs either way.
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // give the printer time to finish before closing the connection
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Runs on the background thread after the sleep, even if the sleep was
                    // interrupted.
                    printer.close();
                    printer = null;
                }
            }).start();
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns s repeated count times; a count of zero or less yields an empty string.
     */
    public String repeat(String s, int count) {
        StringBuilder stringBuffer = new StringBuilder();
        for (int i = 1; i <= count; i++)
            stringBuffer.append(s);
        return stringBuffer.toString();
    }
}
