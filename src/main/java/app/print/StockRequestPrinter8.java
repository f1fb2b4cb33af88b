/*
 * Prints the same stock request slip layout, 32 characters wide, through its own BluetoothPrinter
 * instead of a shared static connection. print connects and sends the title, store, date, number,
 * item lines with wrapped descriptions and notes, and the total quantity, then finishes. The
 * disconnect is handed to a background thread, so print returns while the connection is still
 * open.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

import bluetooth.BluetoothPrinter;

public class StockRequestPrinter8 {
	
	/**
	 * The background thread clears this five seconds after print, and the instance cannot print
	 * after that.
	 */
	private BluetoothPrinter printer;
	private iReapApplication app;
	private StockRequest request;
	private BluetoothDevice device;

	public StockRequestPrinter8(BluetoothDevice device, StockRequest request, iReapApplication app) {
		this.device = device;
		this.request = request;
		this.app = app;
		printer = new BluetoothPrinter();
	}

	public void print() {
		// On a failed connection nothing is printed and no disconnect thread is started.
		if (printer.connect(device) == false) {
			Log.e(getClass().getName(),"cannot connect to printer");
		}
		else {
			try {
				printer.initialize();

				String header = "* * * " + app.getResources().getString( R.string.text_printstockrequest_name)+" * * *" ;
			    // Integer division centers the title: a 20-character title gets (32 - 20) / 2 = 6
			    // leading spaces, and one longer than 32 gets none.
			    header = repeat(" ", (32 - header.length()) / 2 ) +  header;
			    printer.printLine(header);
			    printer.printLine("");
			    printer.printLine(app.getStoreName());
				printer.printLine("================================");
				printer.printLine(app.getResources().getString(R.string.text_printissue_date) + " : "
						+ app.getDateFormat().format(this.request.getDocDate()));
				header = "No";
				// Pads "No" to the length of the date label so the colons align.
				header += repeat(" ", app.getResources().getString(R.string.text_printissue_date).length()-2) + " : " + request.getDocNum();
				printer.printLine(header);
				printer.printLine("================================");
				
				for(StockRequest.Line line:request.getLines()){
					 String qty = " x " + app.getQuantityFormat().format(line.getQuantity());
					 String title =  line.getArticle().getItemCode();
					 // fill puts the quantity flush right. If the code and quantity together
					 // exceed 32, repeat adds nothing and the line runs past the width.
					 int fill = 32 - title.length() - qty.length();
					 
					 title += repeat(" ", fill) + qty;
					 printer.printLine(title);
				 					
					//item Name
					String strItemName = line.getArticle().getDescription();
					// Wraps the description at 32 characters, and every piece, including an exact
					// 32, ends with printLine.
					while(strItemName.length() > 0){
						if(strItemName.length() > 32){
							 String tmp = strItemName.substring(0, 32);
							 strItemName = strItemName.substring(32);
							 
							 printer.printLine(tmp);
						 }
						 else{
							printer.printLine(strItemName);
							strItemName = ""; 
						 }
					}
					
					if(line.getNote() != null){
						if(!line.getNote().isEmpty()){
						printer.printLine("note : ");
						// Note paragraphs wrap the same way, and blank paragraphs print nothing.
						for (String paragraph : line.getNote().split("\n")) {
							strItemName = paragraph;		
							while(strItemName.length() > 0){
								if(strItemName.length() > 32){
									String tmp = strItemName.substring(0, 32);
									strItemName = strItemName.substring(32);							 
									printer.printLine(tmp);
								}
								else{
									printer.printLine(strItemName);
									strItemName = "";
								}
							}
						}
						}
					}
				}
			
				printer.printLine("================================");
				
				// footer
				String totalQtyStr = app.getResources().getString(R.string.text_receipt_totalquantity) +": ";
				String totalQty = app.getQuantityFormat().format(this.request.getTotalQuantity());
				
				// A negative fill adds no padding, so a long label and value are simply joined.
				int fillQty = 32 - totalQty.length() - totalQtyStr.length();
				String strTotQtyPrint = totalQtyStr + repeat(" ",fillQty) + totalQty;
								
				printer.printLine(strTotQtyPrint);				
				
				//two blank lines
				printer.printLine(" ");
				printer.printLine(" ");

				printer.finish();
			
			} catch (Exception ex) {
				Log.e(getClass().getName(),String.valueOf(ex.getMessage()));
			}
		
			// The disconnect waits five seconds on a separate thread and runs whether printing
			// succeeded or threw. print itself does not wait for it.
			new Thread(new Runnable() {
				@Override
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
		}
	}
    
    /**
     * A count of zero or less returns an empty string.
     */
    public String repeat(String repeatPattern, int number) {
    	StringBuilder result = new StringBuilder();
		for (int i = 1; i <= number; i++) {
			result.append(repeatPattern);
		}
		
		return result.toString();
	}    
}
