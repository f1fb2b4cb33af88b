/*
 * Prints a stock request slip through the static PrinterConnection, addressing the Bluetooth
 * device by its hardware address. print first drops any earlier connection and then connects. It
 * wraps the content between begin and end, and disconnects after both success and failure. The
 * layout assumes a 32-character line. It holds a centered title, the store name, date and document
 * number, then for each line the item code with a right-aligned quantity, the wrapped description
 * and an optional note, and finally the total quantity.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

import bluetooth.PrinterConnection;

public class StockRequestDirectPrinter {

	private iReapApplication app; 
	private StockRequest request;
	private BluetoothDevice device;
	
	public StockRequestDirectPrinter(BluetoothDevice device, StockRequest request, iReapApplication app) {
		this.device = device;
		this.request = request;
		this.app = app;
	}

	public void print() {
		// The connection is static and shared, so any connection left from earlier printing is
		// closed before connecting to this device.
		PrinterConnection.disconnect();
		if(PrinterConnection.connect(device.getAddress()) == false){
			// After a failed connect, it disconnects again and returns without a log entry.
			PrinterConnection.disconnect();
			return;
		}
		
		// connect can succeed and still leave the error flag set; in that case nothing is printed
		// and only the log entry below is written.
		if(PrinterConnection.hasError() == false){		  
			try {
					// begin and end bracket everything sent, and initialize follows begin.
					PrinterConnection.begin();
					PrinterConnection.initialize();
					StringBuffer buf = null;
				    String header = "";
				    
				    app.getPrintCustomerAddress();
				    
				    header = "* * * " + app.getResources().getString( R.string.text_printstockrequest_name)+" * * *" ;
				    // Centers the title with (32 - length) / 2 leading spaces, rounded down. A
				    // 20-character title gets 6 spaces; a title longer than 32 gets none.
				    header = repeat(" ", (32 - header.length()) / 2 ) +  header;
				    PrinterConnection.printLine(header);
					PrinterConnection.printLine("");
					PrinterConnection.printLine(app.getStoreName());
					PrinterConnection.printLine("================================");
					
					buf = new StringBuffer();
					header = app.getResources().getString(R.string.text_printissue_date) + " : "
							+ app.getDateFormat().format(this.request.getDocDate());
					buf.append(header);
					PrinterConnection.printLine(buf.toString());
					
					buf = new StringBuffer();
					header = "No";
					// Pads "No" to the length of the date label so the colons line up. A
					// 4-character label adds 2 spaces; a label shorter than 2 adds none.
					header += repeat(" ", app.getResources().getString(R.string.text_printissue_date).length()-2) + " : " + request.getDocNum();
					buf.append(header);
					PrinterConnection.printLine(buf.toString());
					
					PrinterConnection.printLine("================================");
					
					//qty
					for(StockRequest.Line line:request.getLines()){
						 buf = new StringBuffer();
						 
						 String qty = " x " + app.getQuantityFormat().format(line.getQuantity());
						 String title =  line.getArticle().getItemCode();
						 // Puts the item code on the left and " x quantity" flush to column 32.
						 // For code A001 and quantity 10, fill is 32 - 4 - 5 = 23.
						 int fill = 32 - title.length() - qty.length();
						 
						 buf.append(repeat(" ", fill));
						 buf.append(qty);
						 title += buf.toString();
						 PrinterConnection.printLine(title);
					 
						//item Name
						String strItemName = line.getArticle().getDescription();
						// Cuts the description into 32-character lines, each sent with printLine.
						// An empty description prints nothing.
						while(strItemName.length() > 0){
							if(strItemName.length() > 32){
								 String tmp = strItemName.substring(0, 32);
								 strItemName = strItemName.substring(32);
								 
								 PrinterConnection.printLine(tmp);
							}else if(strItemName.length() == 32){
								
								PrinterConnection.printLine(strItemName);
								strItemName = ""; 
							}else{
								PrinterConnection.printLine(strItemName);
								strItemName = "";
							}
						 }	
						
						if(line.getNote() != null){
							if(!line.getNote().isEmpty()){
									PrinterConnection.printLine("note : ");
									// Each note paragraph is wrapped the same way under a "note :
									// " heading, and empty paragraphs print nothing.
									for (String paragraph : line.getNote().split("\n")) {
										strItemName = paragraph;		
										while(strItemName.length() > 0){
											if(strItemName.length() > 32){
												 String tmp = strItemName.substring(0, 32);
												 strItemName = strItemName.substring(32);
												 
												 PrinterConnection.printLine(tmp);
											}else{
												PrinterConnection.printLine(strItemName);
												strItemName = "";
											}
										}
									}
							}
						 }
					}
				
					PrinterConnection.printLine("================================");
					
					//total Qty
					String totalQtyStr = app.getResources().getString(R.string.text_receipt_totalquantity) +": ";
					String totalQty = app.getQuantityFormat().format(request.getTotalQuantity());
					
					// Right-aligns the total quantity to 32 columns. A negative fill adds no
					// padding.
					int fillQty = 32 - totalQty.length() - totalQtyStr.length();
					String strTotQtyPrint = totalQtyStr + repeat(" ", fillQty) + totalQty;
					
					PrinterConnection.printLine(strTotQtyPrint);				
					
					//blank lines
					PrinterConnection.printLine(repeat(" ", 32));
					PrinterConnection.printLine(repeat(" ", 32));
					PrinterConnection.printLine(repeat(" ", 32));
					PrinterConnection.end();
					
					PrinterConnection.disconnect();					
				   
			}catch (Exception e) {
				Log.e(getClass().getName(),String.valueOf(e.getMessage()));
				// A failure partway through still closes the shared connection.
				PrinterConnection.disconnect();
			}
		}else {
			Log.e(getClass().getName(),"cannot connect to printer");
		}
	}

    /**
     * A count of zero or less returns an empty string.
     */
    public String repeat(String repeatPattern, int number) {
		StringBuffer result = new StringBuffer();
		for (int i = 1; i <= number; i++) {
			result.append(repeatPattern);
		}
		return result.toString();
	}    
}
