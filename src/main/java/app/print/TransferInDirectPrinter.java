/*
 * Prints a transfer-in document through a PrinterInstance connection at 32 characters per line,
 * sending each line break as an explicit "\n". The constructor opens the connection at once and
 * records whether that worked. print() checks that flag and writes a centred title, the store
 * name, header rows for date, number and source store, and each line's code and quantity with its
 * description cut into 32-character lines. It then writes the total, and finally closes the
 * connection and clears the field.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.printer.PrinterInstance;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

import java.text.DecimalFormat;
import java.util.Date;

public class TransferInDirectPrinter {

	private boolean cancelled = false;

	private iReapApplication app;
	/**
	 * Holds the result of openConnection() in connect(); print() writes nothing when it is false.
	 */
	private boolean connected;
	private BluetoothDevice device;
	private TransferIn transferIn;
	private DecimalFormat quantityFormat = new DecimalFormat("##.##");
	/**
	 * Set to null once print() has closed it.
	 */
	public PrinterInstance connection;
	
	public TransferInDirectPrinter(BluetoothDevice device, TransferIn transferIn, iReapApplication app){
		this.device = device;
		this.transferIn = transferIn;
		this.app = app;
		connect(device);
	}

	/**
	 * Gets a PrinterInstance for the device, opens it and flushes it. The outcome is stored in
	 * connected rather than thrown, so a failure only shows up later as the log entry in print().
	 */
	public void connect(BluetoothDevice device) {
		connection = PrinterInstance.getInstance(device, null);
		new StringBuilder().append("Mulai Connect").append(new Date().toString());
		connected = connection.openConnection();
		new StringBuilder().append("Sudah Connect").append(new Date().toString());
		connection.flush();
	}
	
	public void print() {
		if (!connected) {
			Log.e(getClass().getName(), "cannot connect to printer");
			return;
		}
		
		try {
			int lineCharacterCount = 32;
			app.getPrintCustomerAddress();
			
			String title = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
			// There is no check for a negative gap here: a title longer than 32 characters gets a
			// negative count and repeat() adds nothing. A 10-character name gives 22 characters
			// and (32 - 22) / 2 = 5 leading spaces.
			title = repeat(" ", (lineCharacterCount - title.length()) / 2) + title;
			connection.printText(title);
			connection.printText("\n");
			connection.printText("\n");
			connection.printText(app.getStoreName());
			connection.printText("\n");
			connection.printText("================================");
			connection.printText("\n");
			String storeCodeLabel = app.getResources().getString(R.string.transfer_in_print_store_source);
			String directionLabels = app.getResources().getString(R.string.text_printissue_date);
			// Pads to the width of the source-store label so the header colons line up.
			directionLabels += repeat(" ", storeCodeLabel.length() - directionLabels.length());
			connection.printText(directionLabels + " : " + app.getDateFormat().format(transferIn.getDocDate()));
			connection.printText("\n");
			directionLabels = "No";
			directionLabels += repeat(" ", storeCodeLabel.length() - directionLabels.length());
			connection.printText(directionLabels + " : " + transferIn.getDocNum());
			connection.printText("\n");
			connection.printText(storeCodeLabel + " : " + transferIn.getSourceStore().getName());
			connection.printText("\n");
			connection.printText("================================");
			connection.printText("\n");
		
			
			for (TransferInLine tim : transferIn.getLines()) {
				
					String codeQty = tim.getArticle().getItemCode();		         
					String qty = tim.getArticle().getUom();
					if (!qty.isEmpty()) {
						qty = " (" + qty + ") ";
					} else {
						qty="";
					}
					qty+= app.getQuantityFormat().format(tim.getQuantity());
					// Right-aligns the quantity at column 32: for code "A1" and " (pcs) 3" that
					// means 22 spaces.
					codeQty += repeat(" ",(lineCharacterCount - codeQty.length()) - qty.length());
					codeQty+= qty;
					
					connection.printText(codeQty);
					connection.printText("\n");
					String remarks = tim.getArticle().getDescription();
					String rest = "";
			    	// Each piece of up to 32 characters is followed by its own "\n", so a
			    	// 70-character description prints as three lines of 32, 32 and 6 characters.
			    	while(remarks.length() > 0) {
						if (remarks.length() > lineCharacterCount) {
							rest = remarks.substring(lineCharacterCount);
							remarks = remarks.substring(0, lineCharacterCount);
						} else {
							rest = "";
						}
				    	connection.printText(remarks);
				    	connection.printText("\n");
						remarks = rest;
						
					}
			    	
			}
			connection.printText("================================");
			connection.printText("\n");
			String qtyLabel = this.app.getResources().getString(R.string.text_receipt_totalquantity);
			qtyLabel += ": ";
			String strQty = app.getQuantityFormat().format(transferIn.getTotalQuantity());
			qtyLabel += repeat(" ", (lineCharacterCount - qtyLabel.length()) - strQty.length());
			qtyLabel += strQty;
			connection.printText(qtyLabel);
			connection.printText("\n");
			// After the total's own line end, five more line feeds advance blank paper.
			connection.printText("\n");
			connection.printText("\n");
			connection.printText("\n");
			connection.printText("\n");
			connection.printText("\n");
			
		} catch (Exception e) {
			// An exception ends the slip early and is only logged; the connection is still closed
			// below.
			Log.e(getClass().getName(),String.valueOf(e.getMessage()));
		}
		
		connection.close();
		connection = null;
		
	}

	/**
	 * Repeats str the given number of times; zero or a negative count gives "".
	 */
	public String repeat(String str, int times) {
		StringBuffer result = new StringBuffer();
		for (int i=1;i<=times;i++) {
			result.append(str);
		}
		return result.toString();
	}
	
	

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
