/*
 * Formats a stock request as a 32-column text slip and sends it to a Bluetooth printer. print
 * connects first. On success it writes a centred title, the store name, the date and the document
 * number. It then prints one item-code/quantity row per line, with the article description and any
 * note wrapped at 32 characters, and finishes with the total quantity. Formatting errors are only
 * logged, and the connection is closed five seconds later on a background thread. pad builds the
 * space runs used for alignment.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;
import bluetooth.BluetoothPrinter;

public class StockRequestPrinter9 {

    private final iReapApplication app;
    private final StockRequest stockRequest;
    private final BluetoothDevice device;

    /**
     * This field is not final because it is created in the constructor and later set to null by
     * the closing thread.
     */
    private BluetoothPrinter printer;

    public StockRequestPrinter9(BluetoothDevice device, StockRequest stockRequest, iReapApplication app) {
        this.device = device;
        this.stockRequest = stockRequest;
        this.app = app;

        printer = new BluetoothPrinter();
    }

    public void print() {
        boolean connected = printer.connect(device);
        if (connected) {
            try {
                printer.initialize();
                String title = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
                // Centres the title in 32 columns: a 20-character title gives pad 6. A title wider
                // than 32 makes pad negative, and pad() then returns no spaces.
                int pad = (32 - title.length()) / 2;
                String padAll = pad(" ", pad);
                printer.printText(padAll + title);
                printer.printText("");
                printer.printText(app.getStoreName());
                printer.write("================================".getBytes());
                String date = app.getDateFormat().format(stockRequest.getDocDate());
                printer.printText(app.getResources().getString(R.string.text_printissue_date) + " : " + date);
                // "No" plus this many spaces matches the width of the date label, so both " : "
                // separators line up. A 4-character label gives 2 spaces.
                pad = app.getResources().getString(R.string.text_printissue_date).length() - 2;
                padAll = pad(" ", pad);
                printer.printText("No" + padAll + " : " + stockRequest.getDocNum());
                printer.write("================================".getBytes());

                for (StockRequest.Line line : stockRequest.getLines()) {
                    String qty = " x " + app.getQuantityFormat().format(line.getQuantity());
                    // Right-aligns the quantity: item code "A100" and " x 2" leave 32 - 4 - 4 = 24
                    // spaces between them.
                    pad = 32 - line.getArticle().getItemCode().length() - qty.length();
                    padAll = pad(" ", pad);
                    printer.printText(line.getArticle().getItemCode() + padAll + qty);

                    String desc = line.getArticle().getDescription();
                    String buff = "";

                    // Cuts the description into 32-character pieces, so a 70-character text gives
                    // 32, 32 and a final 6. Full-width pieces are sent with write, and the final
                    // shorter piece with printText.
                    while (desc.length() > 0) {

                        if (desc.length() > 32) {
                            buff = desc.substring(0, 32);
                            desc = desc.substring(32);
                            printer.write(buff.getBytes());
                        } else if (desc.length() == 32) {
                            printer.write(desc.getBytes());
                            desc = "";
                        } else {
                            printer.printText(desc);
                            desc = "";
                        }


                    }

                    if (line.getNote() == null || line.getNote().isEmpty()) {

                    } else {
                        printer.printText("note : ");

                        // Each note line wraps on its own. Empty lines from consecutive newlines
                        // never enter the inner loop, so they print nothing.
                        String[] notes = line.getNote().split("\n");

                        for (String note : notes) {
                            while (!note.isEmpty()) {
                                buff = "";

                                if (note.length() > 32) {
                                    buff = note.substring(0, 32);
                                    note = note.substring(32);
                                } else {
                                    buff = note;
                                    note = "";
                                }

                                printer.printText(buff);
                            }
                        }
                    }
                }

                printer.write("================================".getBytes());
                String rQTY = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String total = app.getQuantityFormat().format(stockRequest.getTotalQuantity());
                // Right-aligns the total against its label on the same 32-column line.
                pad = (32 - total.length() - rQTY.length());
                padAll = pad(" ", pad);
                printer.printText(rQTY + padAll + total);
                printer.printText(" ");
                printer.printText(" ");
                printer.printText(" ");
                printer.printText(" ");
                printer.flush();
            } catch (Exception ex) {
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // This runs even when formatting threw, because the catch above only logs. print
            // returns at once, and the connection closes about five seconds later.
            Thread closingPrinterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.close();
                    printer = null;
                }
            });
            closingPrinterThread.start();
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns s repeated count times, so pad(" ", 3) gives three spaces. A count of zero or less
     * gives an empty string.
     */
    public String pad(String s, int count) {
        StringBuilder buffer = new StringBuilder();
        int start = 1;

        while (start <= count) {
            buffer.append(s);
            ++start;
        }

        return buffer.toString();
    }
}
