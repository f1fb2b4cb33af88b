/*
 * Prints a stock request document on a 48-column Bluetooth printer. The constructor creates the
 * printer wrapper. printStockRequest connects to the device and prints a blank line, a centred
 * title, the store name, and the document date and number. Then each request line gets its item
 * code and quantity, a description wrapped at 48 characters and an optional note, ending with the
 * total quantity. Disconnection runs on a separate thread after a five-second wait, which then
 * sets the printer field to null, so the method returns while the link is still open.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

import java.util.Iterator;

public class StockRequestPrint48 {

    private final StockRequest request;
    private final iReapApplication app;
    private final BluetoothDevice device;

    private bluetooth.BluetoothPrinter printer;

    public StockRequestPrint48(BluetoothDevice device, StockRequest request, iReapApplication application){
        this.device = device;
        this.request = request;
        this.app = application;
        this.printer = new bluetooth.BluetoothPrinter();
    }

    public void printStockRequest() {
        if (this.printer.connect(this.device)) {
            try {
                this.printer.initPrinter();
                this.printer.printLine("");
                app.getPrintHeaderTitle();
                String strHeader = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
                // Half the spare width, rounded down, goes before the title: a 21-character title
                // leaves 27, so 13 spaces go first. A title wider than 48 gets none.
                int padLeft = 48 - strHeader.length();
                strHeader = repeat(" ", padLeft/2) + strHeader;
                this.printer.printLine(strHeader);
                this.printer.printLine("");
                this.printer.printLine(app.getStoreName());

                this.printer.write("================================================".getBytes());
                this.printer.printLine(app.getResources().getString(R.string.text_printissue_date)
                        + " : "
                        + app.getDateFormat().format(request.getDocDate()));
                // Pads "No" to the date label's length so both " : " separators line up. A label
                // of two characters or fewer gets no padding.
                String strSpace = repeat(" ", app.getResources().getString(R.string.text_printissue_date).length() - 2);
                this.printer.printLine("No" + strSpace + " : " + this.request.getDocNum());
                this.printer.write("================================================".getBytes());

                Iterator<StockRequest.Line> iterator = this.request.getLines().iterator();
                while(iterator.hasNext()){
                    StockRequest.Line item = iterator.next();
                    // Code "A100" with " x 2" leaves 48 - 4 - 4 = 40 spaces, so the quantity ends
                    // at column 48. If the two exceed 48, no spaces are added.
                    String qtyText = " x " + app.getQuantityFormat().format(item.getQuantity());
                    String fillSpace = repeat(" ", 48 - item.getArticle().getItemCode().length() - qtyText.length());
                    String productLine = item.getArticle().getItemCode() + fillSpace + qtyText;
                    // a row longer than 48 ends with a line break
                    if (productLine.length() > 48) {
                        this.printer.printLine(productLine);
                    } else {
                        this.printer.write(productLine.getBytes());
                    }

                    //print description
                    String tempDesc = item.getArticle().getDescription();
                    String printDesc = "";
                    // Chunks longer than 48 and a final chunk of exactly 48 go through write. Only
                    // a shorter final chunk uses printLine. 100 characters give 48 and 48 by write
                    // and 4 by printLine. An empty description sends nothing.
                    while (tempDesc.length() > 0) {
                        if (tempDesc.length() > 48) {
                            printDesc = tempDesc.substring(0, 48);
                            tempDesc = tempDesc.substring(48);
                            this.printer.write(printDesc.getBytes());
                        } else{
                            if(tempDesc.length() == 48) {
                                printDesc = tempDesc;
                                this.printer.write(printDesc.getBytes());
                            }
                            else{
                                printDesc = tempDesc;
                                this.printer.printLine(tempDesc);
                            }
                            tempDesc = "";
                        }
                    }
                    //print note
                    if(item.getNote() != null && !item.getNote().isEmpty()){
                        this.printer.printLine("note : ");
                        String[] arrList = item.getNote().split("\n");
                        for(String str : arrList){
                            String tempStr = str;
                            while (!tempStr.isEmpty()) {
                                if (tempStr.length() > 48) {
                                    printDesc = tempStr.substring(0, 48);
                                    tempStr = tempStr.substring(48);
                                    this.printer.printLine(printDesc);
                                } else {
                                    printDesc = tempStr;
                                    tempStr = "";
                                    this.printer.printLine(printDesc);
                                }
                            }
                        }
                    }
                }

                this.printer.write("================================================".getBytes());
                String tmp1 = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String tmp2 = app.getQuantityFormat().format(this.request.getTotalQuantity());
                // Spaces between the total-quantity label and its value make the value end at
                // column 48.
                String tmp3 = repeat(" ", 48 - tmp1.length() - tmp2.length());
                String totalCmd = tmp1 + tmp3 + tmp2;

                this.printer.printLine(totalCmd);

                this.printer.printLine(" ");
                this.printer.printLine(" ");

                this.printer.finishPrint();
            } catch (Exception e) {
                // String.valueOf prints "null" for a missing message, and the remaining lines of
                // the document are not sent.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Runs whether or not printing failed, since it follows the catch. It is the only
            // place the connection is closed, and the cleared field is set again nowhere but the
            // constructor.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.disconnect();
                    printer = null;
                }
            }).start();

        } else {
            // When the connection fails, nothing is printed and no disconnect thread starts.
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns chr repeated the given number of times; a count of zero or below gives an empty
     * string.
     */
    public String repeat(String chr, int times) {
        StringBuffer str = new StringBuffer();
        for (int i = 1; i <= times; i++) {
            str.append(chr);
        }
        return str.toString();
    }
}
