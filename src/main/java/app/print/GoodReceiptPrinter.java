/*
 * Prints a goods receipt on a 32-column Bluetooth printer: a centered title, store name, date,
 * document number, optional supplier block, one row per line item with wrapped description and
 * note, and the total quantity. print() connects, sends every row in that order, flushes, then
 * hands the disconnect to a background thread. Rows that fill exactly 32 characters go out with
 * write(), and shorter ones go out with printLine(). Each instance prints once, because the
 * delayed disconnect sets printer to null.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

public class GoodReceiptPrinter {
	
	private BluetoothPrinter printer;
	
	private final BluetoothDevice device;
	private final GoodReceipt receipt;
	private final iReapApplication app;
	
	public GoodReceiptPrinter(BluetoothDevice d,GoodReceipt r,iReapApplication a){
		this.device = d;	
		this.receipt = r;
		this.app = a;
		printer = new BluetoothPrinter();		
	}
	
	
	public void print(){
		if (printer.connect(device)){
			try {
				printer.initialize();
				printer.printLine("");
				if (app.getPrintLogo()){
				}
				int s = 0;
				String test = "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *" ;
				// Integer division centers the title: a 10-character name gives a 22-character
				// banner and s = 5. A banner longer than 32 gives a negative s, and repeat() then
				// adds no spaces.
				s = (32-test.length())/2;
				printer.printLine(repeat(" ",s) + "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *");
				printer.printLine("");
				printer.printLine(app.getStoreName());
				// The separator is exactly 32 characters, a full row, so it goes out with write()
				// like the other full-width rows.
				printer.write("================================".getBytes());
				printer.printLine(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(receipt.getDocDate()));
				// Pads "No" to the width of the date label so both colons line up: a 4-character
				// label gives s = 2 and "No  ".
				s = app.getResources().getString(R.string.text_printissue_date).length()-2;
				printer.printLine("No" + repeat(" ",s) + " : " + receipt.getDocNum());
				
				if (receipt.getPartner()!=null){
					printer.printLine(app.getResources().getString(R.string.text_receipt_supplier) + ": " + receipt.getPartner().getName());
					if (app.getPrintCustomerAddress()){
						if ((receipt.getPartner().getAddress()!=null)&&(!receipt.getPartner().getAddress().isEmpty()))
							printer.printLine(receipt.getPartner().getAddress());
						if ((receipt.getPartner().getCity()!=null)&&(!receipt.getPartner().getCity().isEmpty()))
							printer.printLine(receipt.getPartner().getCity() );
						if ((receipt.getPartner().getState()!=null)&&(!receipt.getPartner().getState().isEmpty()))
							printer.printLine(receipt.getPartner().getState());
						if ((receipt.getPartner().getCountry()!=null)&&(!receipt.getPartner().getCountry().isEmpty()))
							printer.printLine(receipt.getPartner().getCountry());
						if ((receipt.getPartner().getPostal()!=null)&&(!receipt.getPartner().getPostal().isEmpty()))
							printer.printLine(receipt.getPartner().getPostal());						
					}
				}
				
				printer.write("================================".getBytes());
				
				for (GoodReceipt.Line l : receipt.getLines()){
					String temp = "";
					// The unit of measure appears in brackets before the quantity only when it is
					// non-empty.
					if (!l.getArticle().getUom().isEmpty()){
						temp = " (" + l.getArticle().getUom() + ") ";
					}
					temp = temp + app.getQuantityFormat().format(l.getQuantity());
					// When it fits, the padding fills the row to exactly 32 characters, so it goes
					// out with write(). An 8-character code with " (pcs) 2" leaves 32 - 8 - 8 = 16
					// spaces. A longer row goes out with printLine().
					String spc = repeat(" ",32-l.getArticle().getItemCode().length()-temp.length());					
					String row = l.getArticle().getItemCode() +  spc + temp;
					if (row.length()>32){
						printer.printLine(row);
					}else{
						printer.write(row.getBytes());
					}
					String tempd = l.getArticle().getDescription();
					// Cuts the description into 32-character rows: a 70-character text goes out as
					// two full rows with write() and a last 6-character row with printLine(). An
					// empty description prints nothing.
					while(tempd.length()>0){
						if(tempd.length()>32){
							String chunk = tempd.substring(0, 32);
							tempd = tempd.substring(32);
							printer.write(chunk.getBytes());							
						}else{
							if(tempd.length()==32)
								printer.write(tempd.getBytes());
							else
								printer.printLine(tempd);
							tempd = "";
						}
					}
					
					if ((l.getNote()!=null)&&(!l.getNote().isEmpty())){
						printer.printLine("note : ");
						// Each note line wraps on its own at 32 characters. Blank lines inside the
						// note print nothing, since the loop needs text.
						for (String noteLine : l.getNote().split("\n")){
							String tempDesc = noteLine;
							while(!tempDesc.isEmpty()){
								if (tempDesc.length()>32){
									String tempD = tempDesc.substring(0, 32);
									tempDesc = tempDesc.substring(32);
									printer.printLine(tempD);							
								}else{
									printer.printLine(tempDesc);
									tempDesc = "";
								}								
							}
						}
					}
				}
				
				printer.write("================================".getBytes());
				String temp = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				// Pads between the label and the formatted total so the quantity ends at column
				// 32.
				String spc = repeat(" ",32-app.getQuantityFormat().format(receipt.getTotalQuantity()).length()-(temp.length()));
				printer.printLine(temp + spc + app.getQuantityFormat().format(receipt.getTotalQuantity()));
				printer.printLine(" ");
				printer.printLine(" ");
				printer.flush();					
				
				
			} catch (Exception e) {
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
			}
	        
	        // The disconnect waits 5 s on a separate thread, so print() returns without blocking.
	        // It runs even when formatting threw.
	        Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{Thread.sleep(5000);}catch(Exception e){e.printStackTrace();}
					printer.disconnect();
					printer = null;
				}
			});
	        t.start();
			
		}else{
			Log.e(this.getClass().getName(), "cannot connect to printer");
		}		
	}
	
	/**
	 * Returns str repeated the given number of times; a count of zero or less gives an empty
	 * string.
	 */
	public String repeat(String str , int repeat) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 1; i <= repeat; i++) {
			buffer.append(str);
		}
		return buffer.toString();
	}
}
