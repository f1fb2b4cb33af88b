/*
 * Prints a stock request over Bluetooth through a PrinterInstance connection, 32 characters per
 * row. The constructor connects at once and records whether openConnection succeeded. print checks
 * that flag, then sends the centred title, store name, date and document number, each request line
 * as code left and " x quantity" right, its description and any note wrapped at 32 characters, and
 * a right-aligned total quantity. After the text, print closes the connection and clears the
 * field.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.printer.PrinterInstance;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

import java.text.DecimalFormat;
import java.util.Date;

public class StockRequestPrinter {

    private BluetoothDevice device;
    /**
     * Result of openConnection; print does nothing but log when it is false.
     */
    private boolean connected;
    private iReapApplication app;
    private StockRequest request;
    private boolean enabled = false;
    /**
     * Set in connect and closed and set to null at the end of print.
     */
    public PrinterInstance connection;
    private DecimalFormat decimalFormat = new DecimalFormat("##.##");

    public StockRequestPrinter(BluetoothDevice mmDevice, StockRequest myRequest, iReapApplication mmApp) {
        device = mmDevice;
        request = myRequest;
        app = mmApp;
        // Connecting in the constructor means creating the object already opens the printer link.
        connect(device);
    }

    public void connect(BluetoothDevice bluetoothDevice) {
        // PrinterInstance.getInstance is called with the device and null as its second argument.
        connection = PrinterInstance.getInstance(bluetoothDevice, null);
        String st = "Mulai Connect" + new Date().toString();
        connected = connection.openConnection();
        st = "Sudah Connect" + new Date().toString();

        // Flushed right after opening, before any text is sent.
        connection.flush();
    }

    public void print() {
        if (!connected) {
            Log.e(this.getClass().getName(), "cannot connect to printer");
            return;
        }
        try {
            app.getPrintCustomerAddress();

            // Centred like the other 32-column slips: a 24-character title gets (32 - 24) / 2 = 4
            // spaces.
            String title = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
            String paddingTitleString = pad(" ", (32 - title.length()) / 2);

            connection.printText(paddingTitleString + title);
            connection.printText("\n");
            connection.printText("\n");
            connection.printText(app.getStoreName());
            connection.printText("\n");

            connection.printText("================================");
            connection.printText("\n");

            connection.printText(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(request.getDocDate()));
            // "No" is 2 characters, so padding it by the date label's length minus 2 lines its
            // colon up with the date row's colon.
            int spaceCount = app.getResources().getString(R.string.text_printissue_date).length() - 2;
            String paddingHeadString = pad(" ", spaceCount);

            connection.printText("\n");

            connection.printText("No" + paddingHeadString + " : " + request.getDocNum());
            connection.printText("\n");

            connection.printText("================================");
            connection.printText("\n");


            for (StockRequest.Line line : request.getLines()) {

                // The quantity follows " x ", so quantity 5 gives " x 5", 4 characters wide.
                String mmQty = " x " + app.getQuantityFormat().format(line.getQuantity());
                // Code "B12" (3) with " x 5" (4) gives 32 - 3 - 4 = 25 spaces; a negative count
                // adds no padding.
                int lineSpaceCount = ((32 - line.getArticle().getItemCode().length()) - mmQty.length());
                String mmPadding = pad(" ", lineSpaceCount);

                connection.printText(line.getArticle().getItemCode().toString() + mmPadding + mmQty);
                connection.printText("\n");

                String desc = line.getArticle().getDescription();

                // Each pass prints at most 32 characters and a newline until the description is
                // used up.
                while (desc.length() > 0) {

                    String printLine = "";

                    if (desc.length() > 32) {
                        printLine = desc.substring(0, 32);
                        desc = desc.substring(32);
                    } else {

                        printLine = desc;
                        desc = "";
                    }

                    connection.printText(printLine);
                    connection.printText("\n");

                }

                if (line.getNote() != null && !line.getNote().isEmpty()) {
                    connection.printText("note : ");
                    connection.printText("\n");
                    // Notes are split on newlines and each paragraph is wrapped on its own; an
                    // empty paragraph from two newlines in a row prints nothing.
                    for (String paragraph : line.getNote().split("\n")) {

                        while (!paragraph.isEmpty()) {

                            String printLine = "";

                            if (paragraph.length() > 32) {
                                printLine = paragraph.substring(0, 32);
                                paragraph = paragraph.substring(32);
                            } else {

                                printLine = paragraph;
                                paragraph = "";
                            }
                            connection.printText(printLine);
                            connection.printText("\n");

                        }

                    }
                }

            }

            connection.printText("================================");
            connection.printText("\n");

            String mmTotalString = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            String mmTotalValueString = app.getQuantityFormat().format(request.getTotalQuantity());
            // The label takes the left edge and the value the right edge of the 32 columns.
            String totalPadding = pad(" ", (32 - mmTotalValueString.length()) - mmTotalString.length());

            connection.printText(mmTotalString + totalPadding + mmTotalValueString);
            connection.printText("\n");


            connection.printText("\n");
            connection.printText("\n");

            connection.printText("\n");
            connection.printText("\n");
            connection.printText("\n");
        } catch (Exception ex) {
            // Failures are logged and the close below still runs, since it sits outside the try.
            Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
        }
        connection.close();
        connection = null;

    }

    /**
     * Repeats text length times; zero or negative yields an empty string.
     */
    public String pad(String text, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= length; i++) {
            sb.append(text);
        }
        return sb.toString();

    }

    public void setEnabled(boolean mmEnabled) {
        enabled = mmEnabled;
    }
}
