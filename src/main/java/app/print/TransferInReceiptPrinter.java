/*
 * Prints a transfer-in receipt on a 32-column Bluetooth printer through BluetoothPrinter. print
 * connects and, on success, opens the printer, writes a centred title, store name, header rows
 * with aligned colons, each line's code and unit plus quantity with its description in
 * 32-character pieces, and the total quantity, then flushes. A background thread closes the
 * printer 5000 ms later, so print returns before the close. A failed connection only logs.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

public class TransferInReceiptPrinter {

    private final BluetoothDevice device;
    private final TransferIn transfer;
    private final iReapApplication app;
    /**
     * Created in the constructor and closed and cleared by the thread started in print.
     */
    private BluetoothPrinter printer;

    public TransferInReceiptPrinter(BluetoothDevice mmDevice, TransferIn mmTransfer, iReapApplication mmApp) {
        device = mmDevice;
        transfer = mmTransfer;

        app = mmApp;
        printer = new BluetoothPrinter();
    }

    public void print() {
        // Everything below needs a successful connect; otherwise nothing is opened or printed.
        if (printer.connect(device)) {

            try {
                printer.open();

                String title = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";

                // A 24-character title gets (32 - 24) / 2 = 4 leading spaces.
                String paddingHeadString = pad(" ", (32 - title.length()) / 2);

                printer.printLine(paddingHeadString + title);
                printer.printLine("");

                printer.printLine(app.getStoreName());

                // The 32-character separators go through writeBytes, not printLine, and getBytes
                // uses the platform default charset.
                printer.writeBytes("================================".getBytes());

                // The difference in label lengths pads the date label to the source-store label's
                // width; a negative difference is clamped to 0.
                int spaceLineCount = app.getResources().getString(R.string.transfer_in_print_store_source).length() - app.getResources().getString(R.string.text_printissue_date).length();
                printer.printLine(app.getResources().getString(R.string.text_printissue_date) + pad(" ", spaceLineCount > 0 ? spaceLineCount : 0) + " : " + app.getDateFormat().format(transfer.getDocDate()));
                spaceLineCount = app.getResources().getString(R.string.transfer_in_print_store_source).length() - 2;
                paddingHeadString = pad(" ", spaceLineCount > 0 ? spaceLineCount : 0);
                printer.printLine("No" + paddingHeadString + " : " + transfer.getDocNum());
                printer.printLine(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transfer.getSourceStore().getName());
                printer.writeBytes("================================".getBytes());


                String mmQty = "";
                for (TransferInLine line : transfer.getLines()) {

                    mmQty = (!line.getArticle().getUom().isEmpty() ? " (" + line.getArticle().getUom() + ") " : "")
                            + app.getQuantityFormat().format(line.getQuantity());
                    // Code "A1" (2) and " (pcs) 5" (8) give 22 spaces, so code plus padding plus
                    // quantity spans 32 characters.
                    int spaceCount = ((32 - line.getArticle().getItemCode().length()) - mmQty.length());
                    String mmPadding = pad(" ", spaceCount);

                    printer.printLine(line.getArticle().getItemCode() + mmPadding + mmQty);
                    String desc = line.getArticle().getDescription();
                    // full-width chunks are written raw, a shorter remainder as a line
                    while (desc.length() > 0) {

                        String printLine = "";

                        if (desc.length() > 32) {
                            printLine = desc.substring(0, 32);
                            desc = desc.substring(32);
                            printer.writeBytes(printLine.getBytes());
                        } else {
                            // A remainder of exactly 32 is written raw like the full chunks; only
                            // a shorter one goes through printLine.
                            if (desc.length() < 32)
                                printer.printLine(desc);
                            else
                                printer.writeBytes(desc.getBytes());
                            desc = "";
                        }


                    }
                }

                printer.writeBytes("================================".getBytes());

                String mmTotalString = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String mmTotalValueString = app.getQuantityFormat().format(transfer.getTotalQuantity());
                // Same right alignment as item lines: the label width plus the value width are
                // subtracted from 32.
                paddingHeadString = pad(" ", (32 - mmTotalValueString.length()) - mmTotalString.length());

                printer.printLine(mmTotalString + paddingHeadString + mmTotalValueString);
                // Five writes of 32 spaces each follow the total, before the final flush.
                printer.writeBytes(pad(" ", 32).getBytes());
                printer.writeBytes(pad(" ", 32).getBytes());
                printer.writeBytes(pad(" ", 32).getBytes());
                printer.writeBytes(pad(" ", 32).getBytes());
                printer.writeBytes(pad(" ", 32).getBytes());

                printer.flush();
            } catch (Exception ex) {
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // The close waits 5000 ms on its own thread, so the caller's thread is not blocked.
            new Thread(new Runnable() {
                @Override
                public void run() {


                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    printer.close();
                    printer = null;
                }
            }).start();
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }

    }

    /**
     * Repeats text length times; a count of zero or less gives an empty string.
     */
    public String pad(String text, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= length; i++) {
            sb.append(text);
        }
        return sb.toString();

    }
}
