/*
 * Prints a goods-issue slip on a 32-column Bluetooth printer through a BluetoothPrinter. The
 * constructor only creates the printer object, and print both connects and sends the slip. Each
 * row goes out with printLine: an optional stored logo, the centred title, store, date, number,
 * partner and address, the item rows with wrapped descriptions and notes, and the right-aligned
 * total, followed by a paper cut. Disconnecting happens on a background thread five seconds later,
 * and the printer field is then cleared, so an instance prints one slip.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import bluetooth.BluetoothPrinter;

public class GoodIssuePrinter7 {

    private iReapApplication app;
    private GoodIssue goodIssue;
    /**
     * Created in the constructor and connected by print. The delayed thread disconnects it and
     * sets it to null, after which this instance cannot print again.
     */
    private BluetoothPrinter printer;
    private BluetoothDevice device;


    public GoodIssuePrinter7(BluetoothDevice dev, GoodIssue rec, iReapApplication ireapApp) {
        this.device = dev;
        this.goodIssue = rec;
        this.app = ireapApp;
        this.printer = new BluetoothPrinter();
    }

    /**
     * If connect fails, nothing is sent and only an error is logged. Otherwise the slip is
     * written, the paper is cut and the disconnect is scheduled.
     */
    public void print() {
        if (printer.connect(device)) {
            try {
                printer.initialize();
                printer.printLine("");
                // The logo bytes are sent only when the logo setting is on. Otherwise the slip
                // starts with the blank line followed by the title.
                if (app.getPrintLogo()) {
                    // center, print the image stored in the printer, then align left again
                    byte[] format = { 27, 97, 1 };
                    printer.write(format);
                    byte[] logo = { 28, 112, (byte)0, 48 };
                    printer.write(logo);
                    format = new byte[] { 27, 97, 0 };
                    printer.write(format);
                }

                String string = "* * * "+app.getResources().getString(R.string.text_printissue_name)+" * * *";
                // Centring: for a 20-character title, x = 12 and w = 6, giving six leading spaces.
                // For titles wider than 32, x is negative and repeat adds nothing.
                int x = 32-string.length();
                int w = x/2;
                String tt = repeat(" ", w) + string;
                printer.printLine(tt);
                printer.printLine("");
                printer.printLine(app.getStoreName());
                printer.printLine("================================");
                printer.printLine(app.getResources().getString(R.string.text_printissue_date)+" : "+app.getDateFormat().format(goodIssue.getDocDate()));
                // Pads "No" so its colon lines up with the date label's. A 4-character label gives
                // 2 spaces, and labels of 2 characters or fewer get no padding.
                String s =app.getResources().getString(R.string.text_printissue_date).length()<=2?"":repeat(" ",app.getResources().getString(R.string.text_printissue_date).length()-2);
                printer.printLine("No"+s+" : "+goodIssue.getDocNum());
                if (goodIssue.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_supplier) +
                            ": " + goodIssue.getPartner().getName());
                    // Supplier address lines depend on getPrintCustomerAddress(). Each part is
                    // skipped when it is null or empty.
                    if (app.getPrintCustomerAddress()) {
                        if (goodIssue.getPartner().getAddress() != null && !goodIssue.getPartner().getAddress().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getAddress());
                        }
                        if (goodIssue.getPartner().getCity() != null && !goodIssue.getPartner().getCity().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getCity());
                        }
                        if (goodIssue.getPartner().getState() != null && !goodIssue.getPartner().getState().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getState());
                        }
                        if (goodIssue.getPartner().getCountry() != null && !goodIssue.getPartner().getCountry().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getCountry());
                        }
                        if (goodIssue.getPartner().getPostal() != null && !goodIssue.getPartner().getPostal().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getPostal());
                        }
                    }
                }
                printer.printLine("================================");

                for (GoodIssue.Line line : goodIssue.getLines()) {
                    String tmp;
                    // Builds the right side of the item row: the unit in parentheses when present,
                    // then the formatted quantity.
                    String qtyLine = (line.getArticle().getUom().isEmpty() ?
                            "" :
                            " (" + line.getArticle().getUom() + ") ") + app.getQuantityFormat().format(line.getQuantity());
                    // The gap fills the row to 32 columns. Code "A100" plus " (pcs) 5" gives 32 -
                    // 4 - 8 = 20. A negative gap adds no spaces, and the row is then wider than
                    // 32.
                    int gap = 32 - line.getArticle().getItemCode().length() - qtyLine.length();
                    printer.printLine(line.getArticle().getItemCode() + repeat(" ", gap) + qtyLine);

                    tmp = line.getArticle().getDescription();
                    // Prints the description in 32-character pieces, so 70 characters become 32,
                    // 32 and 6. An empty description prints no rows.
                    while (tmp.length() > 0) {
                        String chunk;
                        if (tmp.length() > 32) {
                            chunk = tmp.substring(0, 32);
                            tmp = tmp.substring(32);
                        } else {
                            chunk = tmp;
                            tmp = "";
                        }
                        printer.printLine(chunk);
                    }
                    if (line.getNote()!=null && !line.getNote().isEmpty()) {
                        printer.printLine("note : ");
                        // Each note line is wrapped at 32 characters on its own. Blank note lines
                        // print nothing because the while loop skips empty strings.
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
                                printer.printLine(pt);
                            }
                        }
                    }


                }
                printer.printLine("================================");

                String ls = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
                String rs = app.getQuantityFormat().format(goodIssue.getTotalQuantity());
                // Right-aligns the total quantity. The padding is 32 minus the label and number
                // lengths.
                String repeat = repeat(" ", 32 - rs.length() - ls.length());
                printer.printLine(ls+repeat+rs);
                printer.printLine("");
                printer.printLine("");
                // The cut comes after two blank lines that follow the total.
                printer.cutPaper();
            } catch (Exception e) {
                // Only the message is logged, not the stack trace. Execution then continues to the
                // disconnect thread, so the connection is released after a failure too.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // print returns without waiting, and the disconnect runs 5 seconds later on this
            // thread. If the sleep is interrupted, the exception is ignored and the disconnect
            // happens straight away.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final int sec = 5;

                        Thread.sleep(sec * 1000);
                    } catch (final Exception e) {
                    }
                    printer.disconnect();
                    printer = null;
                }
            }).start();

        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }
    /**
     * Concatenates str times times. Zero or a negative count yields an empty string.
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
