/*
 * Prints a stock request slip on a 32-column Bluetooth printer. The slip holds an optional image
 * stored in the printer, a centred title, store and document header, then each line's item code
 * with quantity, wrapped description and note, and finally the total quantity. Padding to 32
 * columns is done by hand with repeat. After the flush, the connection is closed by a separate
 * thread five seconds later, and printRequest returns without waiting.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

import bluetooth.BluetoothPrinter;

public class StockRequestPrinter10 {

    private BluetoothDevice device;
    private StockRequest request;
    /**
     * Cleared by the closing thread after the five-second delay.
     */
    private BluetoothPrinter printer;
    private iReapApplication app;

    public StockRequestPrinter10(BluetoothDevice device, StockRequest request, iReapApplication app) {
        this.device = device;
        this.request = request;
        this.app = app;

        this.printer = new BluetoothPrinter();
    }

    public void printRequest() {
        if (printer.connect(device)) {

            try {
                printer.initialize();

                //PRINT EMPTY LINE
                printer.printLine("");

                // The stored-image block is switched by getPrintLogo(). Alignment is
                // reset to left afterwards so the rest of the slip stays left-aligned.
                if (app.getPrintLogo()) {
                    // centre alignment, image stored in the printer, left alignment
                    printer.printBytes(new byte[]{0x1B, 0x61, 0x01});
                    printer.printBytes(new byte[]{0x1C, 0x70, 0x00, 0x30});
                    printer.printBytes(new byte[]{0x1B, 0x61, 0x00});
                }
              String tmpStr = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
              // Centres the title in 32 columns. For example, a 20-character title gets (32 - 20)
              // / 2 = 6 leading spaces. A title longer than 32 gets a negative count and therefore
              // no padding.
              int startSpaces = (32 - tmpStr.length())/2;
                printer.printLine(repeat(" ", startSpaces) + tmpStr);

                //PRINT EMPTY LINE
                printer.printLine("");

                //PRINT STOCK REQUEST HEAD
                printer.printLine(app.getStoreName());
                printer.printLine("================================");
                printer.printLine(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(request.getDocDate()));

                // Pads "No" to the width of the date label so the colons line up. For example, a
                // label "Date" of 4 characters gives 2 spaces, and "No" plus those spaces plus " :
                // " matches "Date : ".
                String noPadding = repeat(" ", app.getResources().getString(R.string.text_printissue_date).length() - 2);
                printer.printLine("No" + noPadding + " : " + request.getDocNum());

                //PRINT SEPARATOR LINE
                printer.printLine("================================");


                //PRINT REQUEST DETAIL LINE

                String tmpStr4 = "";
                String tmpStr5 = "";
                String tmpLine = "";
                String chunk = "";

                for(StockRequest.Line line : request.getLines()) {

                    tmpStr4 = " x " + app.getQuantityFormat().format(line.getQuantity());
                    // Right-aligns " x quantity" against the item code. For example, code "A100"
                    // and " x 12" leave 32 - 4 - 5 = 23 spaces.
                    tmpStr5 = repeat(" ", 32 - line.getArticle().getItemCode().length() - tmpStr4.length());
                    printer.printLine(line.getArticle().getItemCode() + tmpStr5 + tmpStr4);

                    String itemDescription = line.getArticle().getDescription();

                    // Cuts the description into 32-character rows. For example, 70 characters
                    // print as 32, 32 and 6.
                    while(itemDescription.length() > 0) {
                        tmpLine = "";
                        if (itemDescription.length() > 32) {
                            tmpLine = itemDescription.substring(0, 32);
                            itemDescription = itemDescription.substring(32);
                            printer.printLine(tmpLine);
                        }
                        else{
                            tmpLine = itemDescription;
                            itemDescription = "";
                            printer.printLine(tmpLine);
                        }
                    }

                    if(line.getNote() != null) {
                        if (!line.getNote().isEmpty()) {
                            // A "note : " header is followed by each note line cut into
                            // 32-character rows. Empty lines print nothing.
                            printer.printLine("note : ");
                            tmpLine = "";
                            for(String noteLine : (line.getNote().split("\n"))){
                                while (!noteLine.isEmpty()){
                                    chunk = "";
                                    if (noteLine.length() > 32) {
                                        chunk = noteLine.substring(0,32);
                                        noteLine = noteLine.substring(32);
                                        printer.printLine(chunk);	// print the line
                                    }
                                    else  {
                                        chunk = noteLine;
                                        noteLine = "";
                                        printer.printLine(chunk);	// print the line
                                    }
                                }

                            }
                        }
                    }


                }

                //PRINT SEPARATOR LINE
                printer.printLine("================================");

                //PRINT QUANTITY DETAIL LINE
                tmpStr4 = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                tmpStr5 = app.getQuantityFormat().format(request.getTotalQuantity());
                // Unlike the sales order receipt, total quantity here is right-aligned to column
                // 32.
                tmpStr = repeat(" ", 32 - tmpStr5.length() - tmpStr4.length());

                printer.printLine(tmpStr4 + tmpStr + tmpStr5);

                //PRINT EMPTY LINE
                printer.printLine("");

                //PRINT EMPTY LINE
                printer.printLine("");

                //PRINT EMPTY LINE
                printer.printLine("");

                //PRINT EMPTY LINE
                printer.printLine("");

                //LINEFEED THE POS
                printer.flush();

            } catch (Exception e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Keeps the connection open for five seconds after the flush and then closes it on
            // another thread. An interrupted sleep is ignored and closes the connection earlier.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // close the connection after 5 sec
                        Thread.sleep(5000);
                    } catch (Exception e) {}

                    //CLOSE THE PRINTER
                    printer.close();
                    printer = null;
                }
            }).start();


        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Same padding helper as on the receipt. A zero or negative count gives an empty string.
     */
    public String repeat(String s, int times) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= times; i++) {
            buffer.append(s);
        }
        return buffer.toString();
    }
}
