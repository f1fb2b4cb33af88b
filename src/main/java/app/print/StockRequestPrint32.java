/*
 * Prints a stock request document on a 32-column Bluetooth printer. The constructor creates the
 * printer wrapper. printStockRequest connects to the given device and prints a centred title, the
 * store name, and the document date and number. Then each request line gets its item code and
 * quantity, its wrapped description and any note, followed by the total quantity. A separate
 * thread waits five seconds, disconnects, and sets the printer field to null, so the method
 * returns before the link is closed.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

import java.util.Iterator;

public class StockRequestPrint32 {

    private final StockRequest request;
    private final iReapApplication app;
    private final BluetoothDevice device;

    private bluetooth.BluetoothPrinter printer;

    public StockRequestPrint32(BluetoothDevice device, StockRequest request, iReapApplication application){
        this.device = device;
        this.request = request;
        this.app = application;
        this.printer = new bluetooth.BluetoothPrinter();
    }

    public void printStockRequest() {
        if (this.printer.connect(this.device)) {
            try {
                this.printer.initPrinter();
                String strHeader = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
                // Integer division puts half the spare width before the title: a 21-character
                // title leaves 11, and 11 / 2 gives 5 leading spaces. A title wider than 32 gets
                // no padding.
                int padLeft = 32 - strHeader.length();
                strHeader = repeat(" ", padLeft/2) + strHeader;
                this.printer.printLine(strHeader);
                this.printer.printLine("");
                this.printer.printLine(app.getStoreName());

                this.printer.write("================================".getBytes());
                this.printer.printLine(app.getResources().getString(R.string.text_printissue_date)
                        + " : "
                        + app.getDateFormat().format(request.getDocDate()));
                // Makes "No" as long as the date label so the two " : " separators align: a
                // 6-character label gives "No" plus 4 spaces.
                String strSpace = repeat(" ", app.getResources().getString(R.string.text_printissue_date).length() - 2);
                this.printer.printLine("No" + strSpace + " : " + this.request.getDocNum());
                this.printer.write("================================".getBytes());

                Iterator<StockRequest.Line> iterator = this.request.getLines().iterator();
                while(iterator.hasNext()){
                    StockRequest.Line item = iterator.next();
                    // Code "A100" with " x 2" leaves 32 - 4 - 4 = 24 spaces, so the quantity ends
                    // at column 32. A wider code gets no spaces and a longer row.
                    String qtyText = " x " + app.getQuantityFormat().format(item.getQuantity());
                    String fillSpace = repeat(" ", 32 - item.getArticle().getItemCode().length() - qtyText.length());
                    String productLine = item.getArticle().getItemCode() + fillSpace + qtyText;
                    // a row longer than 32 ends with a line break
                    if (productLine.length() > 32) {
                        this.printer.printLine(productLine);
                    } else {
                        this.printer.write(productLine.getBytes());
                    }

                    //print description
                    String tempDesc = item.getArticle().getDescription();
                    String printDesc = "";
                    // Full 32-character chunks, including a final chunk of exactly 32, are sent
                    // with write. A shorter final chunk uses printLine. 75 characters give 32 and
                    // 32 by write and 11 by printLine. An empty description sends nothing.
                    while (tempDesc.length() > 0) {
                        if (tempDesc.length() > 32) {
                            printDesc = tempDesc.substring(0, 32);
                            tempDesc = tempDesc.substring(32);
                            this.printer.write(printDesc.getBytes());
                        } else{
                            if(tempDesc.length() == 32) {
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
                                if (tempStr.length() > 32) {
                                    printDesc = tempStr.substring(0, 32);
                                    tempStr = tempStr.substring(32);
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

                this.printer.write("================================".getBytes());
                String tmp1 = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String tmp2 = app.getQuantityFormat().format(this.request.getTotalQuantity());
                // Pads between the total-quantity label and its value so the value ends at column
                // 32.
                String tmp3 = repeat(" ", 32 - tmp1.length() - tmp2.length());
                String totalCmd = tmp1 + tmp3 + tmp2;

                this.printer.printLine(totalCmd);

                this.printer.printLine(" ");
                this.printer.printLine(" ");

                // Skipped when any earlier step throws. The catch logs only the message, with an
                // empty message shown as text via the concatenation.
                this.printer.finishPrint();
            } catch (Exception e) {
                Log.e(getClass().getName(), e.getMessage() + "");
            }

            // Runs even after a failed print, since it follows the try block. After the
            // five-second wait it disconnects and clears the field, which only the constructor
            // sets.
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
     * Returns chr repeated the given number of times; zero or a negative count returns an empty
     * string.
     */
    public String repeat(String chr, int times) {
        StringBuilder str = new StringBuilder();
        for (int i = 1; i <= times; i++) {
            str.append(chr);
        }
        return str.toString();
    }
}
