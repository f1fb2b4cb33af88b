/*
 * Prints a transfer-in document through a BluetoothPrinter, laid out for 32-character lines,
 * connecting to the given device inside print. After initialize, every line is sent with
 * printLine, including separators, wrapped description pieces and two trailing single-space lines.
 * The output is then flushed. print itself does not close the connection: a background thread
 * closes it five seconds later and clears the printer field, so print returns without waiting.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

import bluetooth.BluetoothPrinter;

public class TransferInSerialPrinter {

    /**
     * Not final because the closing thread sets it to null after closing.
     */
    private BluetoothPrinter printer;
    private final BluetoothDevice device;
    private final TransferIn transferIn;
    private final iReapApplication app;

    public TransferInSerialPrinter(BluetoothDevice device, TransferIn transferIn, iReapApplication app){
        this.device = device;
        this.transferIn = transferIn;
        this.app = app;
        this.printer = new BluetoothPrinter();
    }

    public void print(){

        // If connect fails, only an error is logged and nothing is closed.
        if(printer.connect(device)){

            try {

                printer.initialize();

                String text = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
                // Centres the title on 32 columns: a 25-character title gets (32 - 25) / 2 = 3
                // leading spaces, and a wider one gets none.
                int totalSpace = (32- text.length()) / 2;
                String spaces = this.repeat(" ", totalSpace);
                printer.printLine(spaces + text);
                printer.printLine("");
                printer.printLine(app.getStoreName());

                printer.printLine("================================");

                // Pads the date label to the width of the source-store label; labels of 12 and 4
                // characters give 8 spaces.
                spaces = this.repeat(" ",app.getResources().getString(R.string.transfer_in_print_store_source).length()-app.getResources().getString(R.string.text_printissue_date).length());
                printer.printLine(app.getResources().getString(R.string.text_printissue_date) + spaces + " : " + app.getDateFormat().format(transferIn.getDocDate()));

                spaces = this.repeat(" ",app.getResources().getString(R.string.transfer_in_print_store_source).length()-2);
                printer.printLine("No" + spaces + " : " + transferIn.getDocNum());

                printer.printLine(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transferIn.getSourceStore().getName());

                printer.printLine("================================");

                for(TransferInLine line : transferIn.getLines()){

                    // The bracketed unit appears only when the article has one, for example "
                    // (PCS) 5"; the result is right-aligned against the item code.
                    String endOflIne = (line.getArticle().getUom().isEmpty() ? "" :" (" +line.getArticle().getUom() +") " ) + app.getQuantityFormat().format(line.getQuantity());
                    String startOfLine = line.getArticle().getItemCode();
                    spaces = this.repeat(" ", 32 - startOfLine.length() - endOflIne.length());

                    printer.printLine(startOfLine + spaces + endOflIne);

                    String itemDescription = line.getArticle().getDescription();
                    String remainder;
                    // Cuts the description into 32-character pieces, each sent with printLine, so
                    // 70 characters print as 32, 32 and 6.
                    while(itemDescription.length() > 0){

                        if( itemDescription.length() > 32){
                            remainder = itemDescription.substring(32);
                            itemDescription = itemDescription.substring(0, 32);
                        } else {
                            remainder = "";
                        }
                        printer.printLine(itemDescription);
                        itemDescription = remainder;
                    }

                }


                printer.printLine("================================");
                String labelTotal = app.getResources().getString(R.string.text_receipt_totalquantity) +": ";
                String labelTotalValue = app.getQuantityFormat().format(transferIn.getTotalQuantity());
                // Right-aligns the total: a 7-character label and a 2-character value leave 32 - 2
                // - 7 = 23 spaces between them.
                spaces = this.repeat(" ", 32 - labelTotalValue.length() - labelTotal.length());
                printer.printLine(labelTotal+spaces+labelTotalValue);
                // Two single-space lines follow the total.
                printer.printLine(" ");

                printer.printLine(" ");

                printer.flush();

            } catch (Exception e) {
                // Failures are only logged; the delayed close below is still scheduled.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // close the connection after a delay so the printer can finish
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The wait runs on its own thread, so print does not block for the five
                        // seconds.
                        Thread.sleep(5000);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    printer.close();
                    printer = null;
                }
            }).start();
            

        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }


    }

    /**
     * Joins str to itself iterations times; a count of zero or less returns an empty string.
     */
    public String repeat(String str, int iterations) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 1; i <= iterations; i++) {
			buffer.append(str);
		}
		return buffer.toString();
	}
}
