/*
 * Prints a transfer-out document as 32-column text through PrinterInstance. The constructor opens
 * the connection and records in connected whether that worked. If it did not, print() logs and
 * returns. Otherwise it writes the title, store name, date, number and destination store, a row
 * per line with the wrapped description, then the total quantity, each followed by an explicit
 * "\n". print() then closes the connection and sets the field to null, whether or not printing
 * threw.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import app.printer.PrinterInstance;

import java.text.DecimalFormat;
import java.util.Date;

public class TransferOutPrinter10{

	private boolean copy = false;
	private DecimalFormat formatter = new DecimalFormat("##.##");
	
	private TransferOut transfer;
	private iReapApplication app;
	private BluetoothDevice device;
    /**
     * Created by connect and set to null by print() once closed.
     */
    public PrinterInstance connection;
    private boolean connected;
    
  
	public TransferOutPrinter10(final BluetoothDevice device, final TransferOut transfer, final iReapApplication app) {
		
		this.device = device;
		this.transfer = transfer;
		this.app = app;
		// Connecting here makes the connection and its outcome exist before print() runs.
		connect(device);
	}

	/**
	 * Stores in connected whether openConnection succeeded, then flushes.
	 */
	public void connect(BluetoothDevice device){
		connection = PrinterInstance.getInstance(device,null);
		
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
				app.getPrintCustomerAddress();
				
				String d;
				
				d = "* * * "+ app.getResources().getString(R.string.transfer_out_print_name) + " * * *";
				// Centres the title in 32 columns with half the free width, for example 6 spaces
				// for a 20-char title.
				String h = repeat(" ",((32 - (d.length())) / 2));
				connection.printText(h + d);
				connection.printText("\n");
				connection.printText("\n");
				

				connection.printText(app.getStoreName());
				connection.printText("\n");
				
				d ="================================";
				connection.printText(d);
				connection.printText("\n");
				
				// Pads the date label to the destination label's length so the colons line up.
				// Labels of 10 and 4 chars give 6 spaces; if the destination label is shorter, sp
				// is negative and no padding is added.
				int sp = app.getResources().getString(R.string.transfer_out_print_store_dest).length() - app.getResources().getString(R.string.text_printissue_date).length(); 
				
				d = app.getResources().getString(R.string.text_printissue_date) + repeat(" ", sp) + " : " + app.getDateFormat().format(transfer.getDocDate());
				connection.printText(d);
				connection.printText("\n");
				
				// Pads "No" by the destination label length minus its own 2 chars, for the same
				// alignment.
				sp = app.getResources().getString(R.string.transfer_out_print_store_dest).length() - 2; 
				
				d = "No" + repeat(" ", sp) + " : " + transfer.getDocNum();
				connection.printText(d);
				connection.printText("\n");
				
				d = app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + transfer.getDestinationStore().getName();
				connection.printText(d);
				connection.printText("\n");

				d ="================================";
				connection.printText(d);
				connection.printText("\n");
				
				
				d = "";
					
				for (TransferOutLine line: transfer.getLines()) {
										
					String qty = "";
					if (!line.getArticle().getUom().isEmpty()) {
						qty = " (" + line.getArticle().getUom() + ")" + " ";
					}
					qty += app.getQuantityFormat().format(line.getQuantity());
					
					// Right-aligns the quantity, with its optional unit in parentheses, against
					// the item code within 32 columns.
					sp = 32 - line.getArticle().getItemCode().length() - qty.length();
					d = line.getArticle().getItemCode() + repeat(" ", sp) + qty;
					
					connection.printText(d);
					connection.printText("\n");
					
					d = line.getArticle().getDescription();
					
					// Every description row, whether full or not, gets an explicit newline here.
					while (d.length() > 0) {
						if (d.length() > 32) {
							String chunk = d.substring(0, 32);
							d = d.substring(32);
														
							connection.printText(chunk);
							connection.printText("\n");

						} else {
							
							connection.printText(d);
							connection.printText("\n");

							d = "";
						}
					}
				}
									
				d ="================================";
				connection.printText(d);
				connection.printText("\n");
				
				d = app.getResources().getString(R.string.text_receipt_totalquantity) + ": "; 
				String a = app.getQuantityFormat().format(transfer.getTotalQuantity());
				// Pads so the total quantity ends at column 32.
				sp = 32 - a.length() - d.length();
				d += repeat(" ", sp) + a;
				
				connection.printText(d);
				connection.printText("\n");
				
				// These newlines feed blank paper after the total.
				connection.printText("\n");
				connection.printText("\n");

				connection.printText("\n");

			} catch (Exception ex) {
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
			}

			// Sits after the try block, so it runs even when printing threw, and it closes at once
			// with no delay.
			connection.close();
			
			connection =  null;			
			
	}
	
	/**
	 * Appends chr length times; a length of 0 or less gives an empty string.
	 */
	public String repeat(String chr, int length) {
		StringBuffer x = new StringBuffer();
		for (int i = 1; i <= length; i++) {
			x.append(chr);
		}
		return x.toString();
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}
}
