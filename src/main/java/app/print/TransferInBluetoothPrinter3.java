/*
 * Prints a transfer-in document through the static PrinterConnection, connecting by the device's
 * Bluetooth address, laid out for 32-character lines. print first closes any open connection, then
 * connects and checks hasError. It then calls begin and initPrinter before sending the header, one
 * block per transfer line and the total quantity. The connection is closed after printing, after
 * an exception, and when connect fails. When hasError reports a problem after connecting, only an
 * error is logged.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

import bluetooth.PrinterConnection;

public class TransferInBluetoothPrinter3 {

	private TransferIn transferIn;
	private BluetoothDevice device;
	private iReapApplication app;
	
	public TransferInBluetoothPrinter3(BluetoothDevice device, TransferIn transferIn, iReapApplication app) {
		this.device = device;
		this.transferIn = transferIn;
		this.app = app;
	}

	public void print(){
		
		// PrinterConnection is static and shared, so this drops any connection an earlier print
		// left open before a new one is made.
		PrinterConnection.close();
		
		// Connects by the device's address string, not by the BluetoothDevice object.
		if(PrinterConnection.connect(device.getAddress())){
		
			if(!PrinterConnection.hasError()){
				
				try {
					// begin and initPrinter are called in this order, before any text is sent.
					PrinterConnection.begin();
			        PrinterConnection.initPrinter();
				
					app.getPrintCustomerAddress();
					
					
					String text = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
					int totalSpace = (32- text.length()) / 2;
					String spaces = this.repeat(" ", totalSpace);
					PrinterConnection.printLine(spaces + text);
					PrinterConnection.printLine("");
					PrinterConnection.printLine(app.getStoreName());
					
					
					PrinterConnection.printLine("================================");
					// Pads the date label to the width of the source-store label so the colons
					// line up; labels of 12 and 4 characters give 8 spaces. If the date label is
					// longer, no spaces are added.
					spaces = this.repeat(" ",app.getResources().getString(R.string.transfer_in_print_store_source).length()-app.getResources().getString(R.string.text_printissue_date).length());
					PrinterConnection.printLine(app.getResources().getString(R.string.text_printissue_date) + spaces + " : " + app.getDateFormat().format(transferIn.getDocDate()));
					
					// "No" is 2 characters, so the pad is the source-store label's length minus 2.
					spaces = this.repeat(" ",app.getResources().getString(R.string.transfer_in_print_store_source).length()-2);
					PrinterConnection.printLine("No" + spaces + " : " + transferIn.getDocNum());
					
					PrinterConnection.printLine(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transferIn.getSourceStore().getName());
					PrinterConnection.printLine("================================");
	
					
					for(TransferInLine line : transferIn.getLines()){
	
						
						// The unit of measure appears in brackets before the quantity only when
						// the article has one. A unit "PCS" and quantity "5" give " (PCS) 5",
						// which is then right-aligned against the item code.
						String endOflIne = (line.getArticle().getUom().isEmpty() ? "" :" (" +line.getArticle().getUom() +") " ) + app.getQuantityFormat().format(line.getQuantity());
						String startOfLine = line.getArticle().getItemCode();
						spaces = this.repeat(" ", 32 - startOfLine.length() - endOflIne.length());
						PrinterConnection.printLine(startOfLine + spaces + endOflIne);
						
						String itemDescription = line.getArticle().getDescription();
						String remainder = "";
						// Cuts the description into 32-character pieces. Every branch prints its
						// piece with printLine, so a 70-character description prints as 32, 32 and
						// 6 characters.
						while(itemDescription.length() > 0){
							
							if( itemDescription.length() > 32){
								remainder = itemDescription.substring(32);
								itemDescription = itemDescription.substring(0, 32);
								PrinterConnection.printLine(itemDescription);
							} else if(itemDescription.length() == 32) {
								PrinterConnection.printLine(itemDescription);
								remainder = "";
							} else {
								remainder = "";
								PrinterConnection.printLine(itemDescription);
							}

							itemDescription = remainder;
							remainder = "";
						}
						
					}
	
		
					PrinterConnection.printLine("================================");
					String labelTotal = app.getResources().getString(R.string.text_receipt_totalquantity) +": ";
					String labelTotalValue = app.getQuantityFormat().format(transferIn.getTotalQuantity());
					spaces = this.repeat(" ", 32 - labelTotalValue.length() - labelTotal.length());
					PrinterConnection.printLine(labelTotal+spaces+labelTotalValue);
					
					// Three lines of 32 spaces follow the total.
					PrinterConnection.printLine(this.repeat(" ", 32));
					PrinterConnection.printLine(this.repeat(" ", 32));
					PrinterConnection.printLine(this.repeat(" ", 32));
					
					// Flushes before closing so queued lines reach the printer. If an exception
					// skips this close, the catch closes the connection.
					PrinterConnection.flush();
	
					PrinterConnection.close();
				} catch (Exception e) {
					// The error is logged and the shared connection is closed, so the next print
					// starts without a stale link.
					Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
					PrinterConnection.close();
				}
				
			} else {
				
				Log.e(this.getClass().getName(), "cannot connect to printer");
				
			}
		
		} else {
			
			PrinterConnection.close();
			
		}

	}
	
	public String repeat(String str, int iterations) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 1; i <= iterations; i++) {
			buffer.append(str);
		}
		return buffer.toString();
	}



}
