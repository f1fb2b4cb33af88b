/*
 * Prints a stock request through a BluetoothPrinter, laid out for 32-character lines. It has the
 * same title, header, item and total sections as the other stock request printer. print connects,
 * initializes the printer, sends the content and flushes it, then starts a background thread that
 * closes the connection five seconds later, so print returns before the connection is closed.
 * Separator rules, full 32-character description pieces and the trailing runs of spaces are sent
 * with write, which adds no line break. Every other line goes through printLine.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

import bluetooth.BluetoothPrinter;

public class StockRequestSerialPrinter {

    /**
     * Not final because the closing thread sets it to null; after that this instance has no
     * printer object.
     */
    private BluetoothPrinter printer;
    private final BluetoothDevice device;
    private final StockRequest stockRequest;
    private final iReapApplication app;

    public StockRequestSerialPrinter(BluetoothDevice device, StockRequest stockRequest, iReapApplication app){
        this.device = device;
        this.stockRequest = stockRequest;
        this.app = app;
        // Only creates the printer object; the connection is made inside print.
        this.printer = new BluetoothPrinter();
    }

    public void print(){

        // Connecting and printing happen in one call. If connect fails, only an error is logged
        // and nothing is closed.
        if(printer.connect(device)){

            try {

                printer.initialize();

                String text = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
                // Centres the title on 32 columns: a 25-character title gets (32 - 25) / 2 = 3
                // leading spaces, and a wider title gets none.
                int totalSpace = (32- text.length()) / 2;
                String spaces = this.repeat(" ", totalSpace);
                printer.printLine(spaces + text);
                printer.printLine("");
                printer.printLine(app.getStoreName());

                // Sent with write rather than printLine, so no line break is added after the 32
                // equals signs, which are exactly one line width.
                printer.write("================================".getBytes());

                printer.printLine(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(stockRequest.getDocDate()));
                // Pads "No" by the date label's length minus 2, so both colons line up; a
                // 6-character label gives 4 spaces.
                spaces = this.repeat(" ",app.getResources().getString(R.string.text_printissue_date).length()-2);
                printer.printLine("No" + spaces + " : " + stockRequest.getDocNum());

                printer.write("================================".getBytes());

                for(StockRequest.Line line : stockRequest.getLines()){

                    String endOflIne = " x " + app.getQuantityFormat().format(line.getQuantity());
                    String startOfLine = line.getArticle().getItemCode();
                    // Item code on the left, " x quantity" on the right, and spaces filling the 32
                    // columns between them; when the two overflow the width, no spaces are added.
                    spaces = this.repeat(" ", 32 - startOfLine.length() - endOflIne.length());

                    printer.printLine(startOfLine + spaces + endOflIne);

                    String itemDescription = line.getArticle().getDescription();
                    String remainder;
                    // Cuts the description into 32-character pieces. Pieces of exactly 32
                    // characters go out with write and get no line break, whether they were cut
                    // from longer text or are the whole text. Only a final piece shorter than 32
                    // uses printLine. A 70-character description is sent as write(32), write(32)
                    // and printLine(6).
                    while(itemDescription.length() > 0){

                        if( itemDescription.length() > 32){
                            remainder = itemDescription.substring(32);
                            itemDescription = itemDescription.substring(0, 32);
                            printer.write(itemDescription.getBytes());
                        } else if(itemDescription.length() == 32) {
                            printer.write(itemDescription.getBytes());
                            remainder = "";
                        } else {
                            printer.printLine(itemDescription);
                            remainder = "";
                        }

                        itemDescription = remainder;
                    }

                    if(line.getNote() != null && !line.getNote().isEmpty()){

                        printer.printLine("note : ");

                        // Unlike the description loop, every note piece is sent with printLine,
                        // including pieces of exactly 32 characters. Each line of the note is
                        // wrapped separately.
                        for(String description : line.getNote().split("\n")){
                            while (!description.isEmpty()){

                                if(description.length() > 32){
                                    remainder = description.substring(32);
                                    description = description.substring(0, 32);
                                } else {
                                    remainder = "";
                                }

                                printer.printLine(description);
                                description = remainder;

                            }
                        }

                    }


                }

                printer.write("================================".getBytes());
                String labelTotal = app.getResources().getString(R.string.text_receipt_totalquantity) +": ";
                String labelTotalValue = app.getQuantityFormat().format(stockRequest.getTotalQuantity());
                // Right-aligns the total quantity against its label within 32 columns.
                spaces = this.repeat(" ", 32 - labelTotalValue.length() - labelTotal.length());
                printer.printLine(labelTotal+spaces+labelTotalValue);

                // Three runs of 32 spaces, each one line width, are written after the total
                // without line breaks.
                printer.write(this.repeat(" ", 32).getBytes());

                printer.write(this.repeat(" ", 32).getBytes());

                printer.write(this.repeat(" ", 32).getBytes());

                // Flushes the queued output before the delayed close below is scheduled.
                printer.flush();

            } catch (Exception e) {
                // Failures are only logged; the delayed close is still scheduled after this.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // close the connection after a delay so the printer can finish
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The five-second wait runs on its own thread, so print does not block. An
                        // exception here only cuts the wait short before the close.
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
