/*
 * Prints a transfer-out slip. print() connects to the device and may send a logo. It then writes
 * the centered title, store name, date, document number, destination store, one right-aligned row
 * plus a wrapped description per line and the quantity total, then flushes. An exception during
 * output is logged and ends the slip early. Either way a background thread closes the connection
 * five seconds later and sets the printer to null, so each instance prints once.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

/**
 * Prints a transfer-out slip on a Bluetooth printer. Centering, item rows, wrapping, the total
 * and the divider strings are laid out for 32 columns.
 */
public class BluetoothTransferOutPrinter2 {
	
	private TransferOut transfer;
	private iReapApplication app;
	private BluetoothDevice device;
	private BluetoothPrinter printer;

	public BluetoothTransferOutPrinter2(BluetoothDevice device,TransferOut transfer,iReapApplication app) {
		this.device=device;
		this.transfer = transfer; 
		this.app=app;
		this.printer = new BluetoothPrinter();
	}
	
	public void print() {
		
		if (this.printer.connect(device)) {
	        try {
		        this.printer.init();
		        String temp = "";
		        this.printer.printLine("");

	        	// The logo bytes are sent between an ESC/POS center-alignment command and a
	        	// left-alignment command, so the text after the logo starts at the left again.
	        	if(app.getPrintLogo()==true){
				    byte[] center = {27, 97, 1};
				    this.printer.write(center);
				    byte[] logo = {28, 112, 0, 48};
					this.printer.write(logo);
					byte[] leftAlign = { 27, 97, 0 };
					this.printer.write(leftAlign);
	        	}

		        temp = "* * * "+app.getResources().getString(R.string.transfer_out_print_name)+" * * *";
		    	
		        // A 20-character title gets (32-20)/2 = 6 leading spaces; a title longer than 32
		        // gets none, because repeat() ignores negative counts.
		        this.printer.printLine(repeat(" ", (32-temp.length())/2)+temp);
		        
		        this.printer.printLine("");
		        
		        temp = app.getStoreName();
		    	
		        this.printer.printLine(temp);
		        temp = "================================";
		        this.printer.printLine(temp);

		        
		        String t = app.getResources().getString(R.string.transfer_out_print_store_dest);
		        String s = app.getResources().getString(R.string.text_printissue_date);
		        // Pads the date label to the destination-store label's length so the colons line
		        // up; a longer date label gets no padding.
		        temp = app.getResources().getString(R.string.text_printissue_date)+repeat(" ", t.length()-s.length())+" : "+app.getDateFormat().format(transfer.getDocDate());
		        
				this.printer.printLine(temp);
		    
				
		        t = app.getResources().getString(R.string.transfer_out_print_store_dest);
		        s = "No";
		        temp = "No"+repeat(" ", t.length()-s.length())+" : "+transfer.getDocNum();
				this.printer.printLine(temp);
				
		        temp = app.getResources().getString(R.string.transfer_out_print_store_dest)+" : "+transfer.getDestinationStore().getName();
				this.printer.printLine(temp);
	    	
				temp = "================================";
				this.printer.printLine(temp);
				
				for(TransferOutLine line:transfer.getLines()){
					String unit=(!line.getArticle().getUom().isEmpty()?" ("+line.getArticle().getUom()+") ":"");
	            	String itemQty=unit+app.getQuantityFormat().format(line.getQuantity());
	            	// Code "B7" with itemQty " (kg) 5" (7 chars) leaves 32-2-7 = 23 spaces. When
	            	// code and quantity together exceed 32, no spaces are added.
	            	int len=32-line.getArticle().getItemCode().length()-itemQty.length();
	            	this.printer.printLine(line.getArticle().getItemCode()+repeat(" ", len)+itemQty );
				
	            	String sDesc = line.getArticle().getDescription();

	    			// Every piece goes through printLine, including one of exactly 32 characters;
	    			// 70 characters print as 32, 32 and 6. An empty description prints nothing.
	    			while (sDesc.length() > 0) {
	    				if (sDesc.length() > 32) {
	    					temp = sDesc.substring(0, 32);
	    					sDesc = sDesc.substring(32);
	                    } else {
	    					temp = sDesc;
	                    	sDesc = "";
	                    }
	    				this.printer.printLine(temp);
	
	    			}
		    	}
				
				temp = "================================";
				this.printer.printLine(temp);
				
				//Quantity total
				temp = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
	    		// Right-aligns the total: both the label and the quantity lengths are taken from
	    		// 32.
	    		int len = 32 - temp.length();
	            	    		
	    		String qty = app.getQuantityFormat().format(transfer.getTotalQuantity());
	    		len -= qty.length();
	    		temp+=repeat(" ", len)+qty;				
				this.printer.printLine(temp);
				
				//Print dummy spaces
				this.printer.printLine("");
				this.printer.printLine("");
				this.printer.printLine("");
				this.printer.printLine("");

	            this.printer.flush();
			} catch (Exception e) {
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			// An interrupted sleep is ignored and close() still runs; the field is then null, so
			// this instance can't print again.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
                        Thread.sleep(5000);
		    		} catch (Exception e) {

		    		}
                    BluetoothTransferOutPrinter2.this.printer.close();
                    printer=null;

				}
		      }).start();

	     } else {
          	Log.e(getClass().getName(), "cannot connect to printer");
         }
	}

	public String repeat(String s, int count){
		StringBuffer sb = new StringBuffer();
		for(int i = 1; i <= count; i++){
			sb.append(s);
		}
		return sb.toString();
	}

}
