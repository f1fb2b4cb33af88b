/*
 * Prints a stock request to a Bluetooth printer through a PrinterInstance, laid out for
 * 32-character lines. The constructor opens the connection straight away and stores whether that
 * worked. print checks the stored result, then sends the title, store name, date and number, one
 * block per request line, and the total quantity. Afterwards it closes the connection and sets
 * printerConnection to null. An instance therefore prints once unless connect is called again
 * before the next print.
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

public class StockRequestBluetoothPrinter {

	private StockRequest stockRequest;
	/**
	 * Set by connect; print closes it and sets it to null once printing ends, whether or not
	 * printing succeeded.
	 */
	public PrinterInstance printerConnection;
	private BluetoothDevice device;
	/**
	 * Holds the result of openConnection; when it is false, print only logs an error and sends
	 * nothing.
	 */
	private boolean connected;
	private boolean cancelled = false;
	private DecimalFormat decimalFormat = new DecimalFormat( "##.##" );

	private iReapApplication app;

	public StockRequestBluetoothPrinter(BluetoothDevice device, StockRequest stockRequest, iReapApplication app) {
        this.device = device;
        this.stockRequest = stockRequest;
        this.app = app;
		// The Bluetooth link is opened when the object is created, not when print is called.
		connect(device);
	}

	public void connect(final BluetoothDevice device){
        printerConnection = PrinterInstance.getInstance(device, null);

        new StringBuilder().append("Mulai Connect").append(new Date().toString());

        connected = printerConnection.openConnection();

        new StringBuilder().append("Sudah Connect").append(new Date().toString());

        printerConnection.flush();
	}

	public void print(){
		if (!connected) {
			Log.e(this.getClass().getName(), "cannot connect to printer");
			return;
		}
		try {
			app.getPrintCustomerAddress();
			
			
			String text = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
			// Centres the title on 32 columns: a 25-character title gives (32 - 25) / 2 = 3
			// leading spaces. A title wider than 32 gives a negative count, and repeat then
			// returns an empty string.
			int totalSpace = (32- text.length()) / 2;
			String spaces = this.repeat(" ", totalSpace);
			printerConnection.printText(spaces + text);
			printerConnection.printText("\n");
			printerConnection.printText("\n");
            printerConnection.printText(app.getStoreName());
			printerConnection.printText("\n");
			
			printerConnection.printText("================================");
			printerConnection.printText("\n");
            printerConnection.printText(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(stockRequest.getDocDate()));
			
			// Pads after "No" so its colon lines up with the colon after the date label. "No" is 2
			// characters, so a 6-character date label gives 6 - 2 = 4 spaces.
			spaces = this.repeat(" ",app.getResources().getString(R.string.text_printissue_date).length()-2);
            printerConnection.printText("\n");
			printerConnection.printText("No" + spaces + " : " + stockRequest.getDocNum());
			printerConnection.printText("\n");
			printerConnection.printText("================================");
			printerConnection.printText("\n");

			for(StockRequest.Line line : stockRequest.getLines()){

				String endOflIne = " x " + app.getQuantityFormat().format(line.getQuantity());
				String startOfLine = line.getArticle().getItemCode();
				// Puts the item code on the left and " x quantity" on the right, with spaces
				// filling the 32 columns between them. If the two together exceed 32, the pad is
				// empty and the line is longer than the width.
				spaces = this.repeat(" ", 32 - startOfLine.length() - endOflIne.length());
				printerConnection.printText(startOfLine + spaces + endOflIne);
				printerConnection.printText("\n");

				String itemDescription = line.getArticle().getDescription();
				String remainder = "";
				// Cuts the description into 32-character pieces, one printed line each, so a
				// 70-character description prints as 32, 32 and 6 characters. An empty description
				// prints nothing.
				while(itemDescription.length() > 0){

					if( itemDescription.length() > 32){
						remainder = itemDescription.substring(32);
						itemDescription = itemDescription.substring(0, 32);
					} else {
						remainder = "";
					}
					printerConnection.printText(itemDescription);
					printerConnection.printText("\n");
					itemDescription = remainder;
				}

                if(line.getNote() != null && !line.getNote().isEmpty()){

                    printerConnection.printText("note : ");
                    printerConnection.printText("\n");

                    // Each line of the note is wrapped on its own at 32 characters. An empty note
                    // line prints nothing, because the inner loop does not run.
                    for(String description : line.getNote().split("\n")){
                        while (!description.isEmpty()){

                            if(description.length() > 32){
                                remainder = description.substring(32);
                                description = description.substring(0, 32);
                            } else {
                                remainder = "";
                            }

                            printerConnection.printText(description);
                            printerConnection.printText("\n");
                            description = remainder;

                        }
                    }

                }
				
			}

			printerConnection.printText("================================");
			printerConnection.printText("\n");
			String labelTotal = app.getResources().getString(R.string.text_receipt_totalquantity) +": ";
			String labelTotalValue = app.getQuantityFormat().format(stockRequest.getTotalQuantity());
			// Right-aligns the total quantity on the 32-column line, with the label on the left
			// and spaces filling the gap.
			spaces = this.repeat(" ", 32 - labelTotalValue.length() - labelTotal.length());
			printerConnection.printText(labelTotal+spaces+labelTotalValue);

            printerConnection.printText("\n");
            printerConnection.printText("\n");
            printerConnection.printText("\n");
            printerConnection.printText("\n");

        } catch (Exception e) {
			// Any failure while printing is only logged. Execution then falls through to the close
			// below, so the connection is released in either case.
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
        }
		printerConnection.close();
		printerConnection = null;
		return;

	}	
	
	/**
	 * Joins str to itself iterations times. A count of zero or less returns an empty string, which
	 * is what the padding code gets when its text is wider than the line.
	 */
	public String repeat(String str, int iterations) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 1; i <= iterations; i++) {
			buffer.append(str);
		}
		return buffer.toString();
	}

	public void setCancelled(boolean b){
		cancelled = b;
	}

}
