/*
 * Prints a transfer-in document on a 48-column Bluetooth printer through a BluetoothPrinter
 * created in the constructor. After connecting, print sends a leading blank line, a centered
 * title, the store name, the issue date, the document number and the source store. It then prints
 * one row per line with item code, unit and quantity, followed by the wrapped description, and
 * finally the total quantity. An exception stops printing and is logged, but a background thread
 * still closes the connection five seconds later and clears the printer field. Because of that,
 * each instance serves a single print call.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

public class TransferInPrinter48 {
	private final TransferIn transferIn;
	private final BluetoothDevice device;
	private final iReapApplication app;

	/**
	 * Not final because the close thread sets it to null.
	 */
	private BluetoothPrinter printer;

	public TransferInPrinter48(BluetoothDevice device, TransferIn to, iReapApplication a) {
		this.device = device;
		this.transferIn = to;
		this.app = a;

		this.printer = new BluetoothPrinter();
	}

	public void print() {
		boolean connected = printer.connect(device);
		if (connected) {
			try {
				printer.initPrinter();				
		        // Starts the document with one blank line before the title.
		        printer.printLine("");
				
				app.getPrintCustomerAddress();
				String s;
				String pad;
				
				s = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
				// Centers the title. For example, a 22-character title gets (48-22)/2 = 13 leading
				// spaces.
				pad = repeat(" ", (48-s.length()) / 2);				
				printer.printLine(pad + s);
				
				printer.printLine("");
				printer.printLine(app.getStoreName());
				
				// The 48-character separator fills the line exactly and is sent with write, with
				// no line break.
				printer.write("================================================" .getBytes());
			
				// issue date
				pad = repeat(" ", app.getResources().getString(R.string.transfer_in_print_store_source).length() - app.getResources().getString(R.string.text_printissue_date).length());
				// Pads the date label to the source-store label's length so the colons line up.
				// For example, labels of 12 and 10 characters give 2 spaces.
				s = app.getResources().getString(R.string.text_printissue_date) + pad + " : " + app.getDateFormat().format(transferIn.getDocDate());
				printer.printLine(s);
				// doc no
				pad = repeat(" ", app.getResources().getString(R.string.transfer_in_print_store_source).length() - 2);
				// "No" is two characters long, hence the minus two in its padding.
				s = "No" + pad + " : " + transferIn.getDocNum();
				printer.printLine(s);
				// store source
				s = app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transferIn.getSourceStore().getName();
				printer.printLine(s);
				
				// garis block					
				printer.write("================================================" .getBytes());
				
				for (TransferInLine toi : transferIn.getLines()) {
					String uom = "";					
					if (!toi.getArticle().getUom().isEmpty()) uom = " (" + toi.getArticle().getUom() + ") ";
					String qty = uom + app.getQuantityFormat().format(toi.getQuantity());
					// Item code goes left and " (uom) qty" right, filling exactly 48 columns when
					// both fit. A longer row ends with a line break.
					pad = repeat(" ", 48 - toi.getArticle().getItemCode().length() - qty.length());
					s = toi.getArticle().getItemCode() + pad + qty;
					// s exceeds 48 only when the padding count went negative and repeat returned
					// nothing. For example, a 30-character code and a 20-character quantity give
					// 50 characters.
					if (s.length() > 48) {
						printer.printLine(s);
					} else {
						printer.write(s.getBytes());
					}
					
					String desc = toi.getArticle().getDescription();
					
					// Full 48-character pieces are written without a newline, and only a shorter
					// final piece uses printLine. A description of exactly 48 or 96 characters
					// therefore ends with no explicit line break.
					while (desc.length() > 0) {
						if (desc.length() > 48) {
							String t = desc.substring(0, 48);
							desc = desc.substring(48);     
							printer.write(t.getBytes());
						} else if (desc.length() == 48) {
							printer.write(desc.getBytes());
							desc = "";
						} else {
							printer.printLine(desc);
							desc = "";
						}
					}					
				}				
				printer.write("================================================" .getBytes());
				
				// totals
				String tQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String tqs = app.getQuantityFormat().format(transferIn.getTotalQuantity());
				// Right-aligns the total quantity against column 48.
				String pad2 = repeat(" ", 48 - tqs.length() - tQty.length());    
				printer.printLine(tQty + pad2 + tqs);
				// write feedLines
				printer.printLine(" ");
			    printer.printLine(" ");
				printer.finishPrint();
			} catch (Exception ex) {
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
			}
			
			// This thread starts on every successful connection, including after a caught
			// exception. print returns without waiting for it.
			Thread t = new Thread(new Runnable() {
	    		public void run() {
	    			try {
	    				Thread.sleep(5000);	
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
	    			printer.close();
	    			printer = null;
	    		}
	    		});
	    		
	    		t.start();
		}
		else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Yields an empty string for zero or negative counts.
	 */
	public String repeat(String str, int times) {
		StringBuffer s = new StringBuffer();
		for (int i = 1; i <= times; i++)
			s.append(str);
		return s.toString();
	}
}
