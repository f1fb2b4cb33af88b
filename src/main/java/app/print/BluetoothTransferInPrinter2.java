/*
 * Prints a transfer-in slip on a Bluetooth printer laid out for 48 columns. The constructor only
 * stores the device, transfer and app and creates the printer. print() connects, writes the
 * header, the document details, one row plus a wrapped description per line and the total, then
 * flushes. An exception during output is logged and stops the slip there, but a background thread
 * still closes the connection five seconds later. repeat() builds all padding and dividers.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

public class BluetoothTransferInPrinter2 {
	
	private final TransferIn transfer;
	private final iReapApplication app;
	private final BluetoothDevice device;
	/**
	 * Not final because the closing thread sets it to null; after that, another print() on this
	 * instance throws at connect, so each instance prints once.
	 */
	private BluetoothPrinter printer;

	public BluetoothTransferInPrinter2(BluetoothDevice device,TransferIn transfer,iReapApplication app) {
		this.device=device;
		this.transfer = transfer; 
		this.app=app;
		this.printer = new BluetoothPrinter();
	}


	public void print() {
		if (this.printer.connect(device)) {
	        try {
	        	this.printer.init();
	            String title = "* * * "+app.getResources().getString(R.string.transfer_in_print_name)+" * * *";
	            // Integer centering: a 20-character title gets (48-20)/2 = 14 leading spaces. A
	            // title longer than 48 gets none, because repeat() with a negative count returns
	            // an empty string.
	            this.printer.printLine(repeat(" ", (48-title.length())/2)+title);
	            this.printer.printLine("");
	            String temp = app.getStoreName();
	            this.printer.printLine(temp);
	            temp = repeat("=", 48);
	            // Rows of exactly 48 characters go through write rather than printLine, as the
	            // description loop also does for an exact-width piece.
	            this.printer.write(temp.getBytes());
	            
	            String t = app.getResources().getString(R.string.transfer_in_print_store_source);
	            String s = app.getResources().getString(R.string.text_printissue_date);
	            
	            // Pads the date label to the length of the source-store label so the colons line
	            // up; labels of 12 and 4 characters give 8 spaces. If the date label is longer, no
	            // padding is added.
	            temp = app.getResources().getString(R.string.text_printissue_date)+repeat(" ", t.length()-s.length())+" : "+app.getDateFormat().format(transfer.getDocDate());
	    		this.printer.printLine(temp);
	            t = app.getResources().getString(R.string.transfer_in_print_store_source);
	            s = "No";
	            temp = "No"+repeat(" ", t.length()-s.length())+" : "+transfer.getDocNum();
	    		this.printer.printLine(temp);
	            temp = app.getResources().getString(R.string.transfer_in_print_store_source)+" : "+transfer.getSourceStore().getName();
	    		this.printer.printLine(temp);
	            temp = repeat("=", 48);
	            this.printer.write(temp.getBytes());
	            
	            for(TransferInLine line:transfer.getLines()){
	            	
	            	String unit=(!line.getArticle().getUom().isEmpty()?" ("+line.getArticle().getUom()+") ":"");
	            	String itemQty=unit+app.getQuantityFormat().format(line.getQuantity());
	            	// Gap between the code and the right-aligned quantity; code "A100" with
	            	// itemQty " (pcs) 3" (8 chars) leaves 48-4-8 = 36 spaces. A negative result
	            	// adds nothing and the row runs past 48.
	            	int len=48-line.getArticle().getItemCode().length()-itemQty.length();
	            	this.printer.printLine(line.getArticle().getItemCode()+repeat(" ", len)+itemQty);
	            	String sDesc = line.getArticle().getDescription();

	    			// 100 characters print as 48 and 48 through write, then the last 4 through
	    			// printLine. Exactly 96 ends with a 48-piece sent by write. An empty
	    			// description prints nothing.
	    			while (sDesc.length() > 0) {
	    				if (sDesc.length() > 48) {
	    					String part = sDesc.substring(0, 48);
	    					sDesc = sDesc.substring(48);
                            this.printer.write(part.getBytes());
                        } else if (sDesc.length() == 48) {
                            this.printer.write(sDesc.getBytes());
                            sDesc = "";
                        } else {
                            this.printer.printLine(sDesc);
                            sDesc = "";
                        }

	    			}
	            }
	            
	            temp = repeat("=", 48);
	            this.printer.write(temp.getBytes());
	            temp = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
	    		int len = 48 - temp.length();
	            	    		
	    		String qty = app.getQuantityFormat().format(transfer.getTotalQuantity());
	    		len -= qty.length();
	    		temp+=repeat(" ", len)+qty;
	    		this.printer.printLine(temp);
	    		
	    		temp = repeat(" ", 48);	    		
	            this.printer.write(temp.getBytes());
	            this.printer.write(temp.getBytes());
	            this.printer.write(temp.getBytes());
	            this.printer.write(temp.getBytes());
	            this.printer.write(temp.getBytes());


	            this.printer.flush();
	        } catch (Exception e) {
	            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
	        }
			// Runs whether or not the try block threw. Waiting on a new thread lets print() return
			// at once while the connection stays open for 5 seconds after flush.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
                        Thread.sleep(5000);

		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
					BluetoothTransferInPrinter2.this.printer.close();
                    printer=null;
				}
		      }).start();

			
	     } else {
          	Log.e(getClass().getName(), "cannot connect to printer");
         }
		
	}
	
	/**
	 * Appends s count times; a zero or negative count gives an empty string.
	 */
	public String repeat(String s, int count){
		StringBuilder sb = new StringBuilder();
		for(int i = 1; i <= count; i++){
			sb.append(s);
		}
		return sb.toString();
	}

}
