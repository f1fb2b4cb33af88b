/*
 * Lays out a goods receipt at 48 columns and sends every row with printLine(). print() connects
 * and writes a fixed byte sequence when getPrintLogo() is set. It then prints the header,
 * supplier, item rows and total quantity, flushes, and disconnects on a background thread after 5
 * s.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

/**
 * Formats a goods receipt for a 48-column Bluetooth printer. Each instance prints once, because
 * the delayed disconnect sets printer to null.
 */
public class GoodReceiptWidePrinter {
	
	private BluetoothDevice device;
	private GoodReceipt receipt;
	private iReapApplication app;
	private BluetoothPrinter printer;

	
	public GoodReceiptWidePrinter(BluetoothDevice d,GoodReceipt r,iReapApplication a){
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
					byte[] bytesDoubleHeight = {0x1B,0x61,0x1};
					printer.write(bytesDoubleHeight);
					byte[] bytesLogo = {0x1c,0x70,0x0,0x30};
					printer.write(bytesLogo);
					byte[] bytesCenterAlign = {0x1B,0x61,0x0};
					printer.write(bytesCenterAlign);
				}
				int s = 0;
				String test = "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *" ;
				// Centers the banner in 48 columns with integer division: a 10-character name
				// gives a 22-character banner and s = 13.
				s = (48-test.length())/2;
				printer.printLine(repeat(" ",s) + "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *");
				printer.printLine("");
				printer.printLine(app.getStoreName());
				printer.printLine("================================================");
				printer.printLine(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(receipt.getDocDate()));
				// Lines up the colon after "No" with the date row's colon by padding to the label
				// length minus 2.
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
				
				printer.printLine("================================================");
				
				for (GoodReceipt.Line l : receipt.getLines()){
					String temp = "";
					if (!l.getArticle().getUom().isEmpty()){
						temp = " (" + l.getArticle().getUom() + ") ";
					}
					temp = temp + app.getQuantityFormat().format(l.getQuantity());
					// Right-aligns the unit and quantity at column 48: an 8-character code with "
					// (pcs) 2" gets 48 - 8 - 8 = 32 spaces. When the row is longer, repeat() adds
					// none and printLine() sends it as it is.
					String spc = repeat(" ",48-l.getArticle().getItemCode().length()-temp.length());					
					printer.printLine(l.getArticle().getItemCode() +  spc + temp);
					String tempd = l.getArticle().getDescription();
					// Splits the description into 48-character rows, each sent with printLine():
					// 100 characters become rows of 48, 48 and 4.
					while(tempd.length()>0){
						if(tempd.length()>48){
							String chunk = tempd.substring(0, 48);
							tempd = tempd.substring(48);
							printer.printLine(chunk);							
						}else{
							printer.printLine(tempd);
							tempd = "";
						}
					}					
						
					if ((l.getNote()!=null)&&(!l.getNote().isEmpty())){
						printer.printLine("note : ");
						// split drops trailing empty strings, and blank lines inside the note skip
						// the wrap loop, so neither prints a row.
						for (String noteLine : l.getNote().split("\n")){
							String tempDesc = noteLine;
							while(!tempDesc.isEmpty()){
								if (tempDesc.length()>48){
									String tempD = tempDesc.substring(0, 48);
									tempDesc = tempDesc.substring(48);
									printer.printLine(tempD);							
								}else{
									printer.printLine(tempDesc);
									tempDesc = "";
								}								
							}

						}
					}
				}
				
				printer.printLine("================================================");
				String temp = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				// The same right alignment applies to the total quantity, which ends at column 48.
				String spc = repeat(" ",48-app.getQuantityFormat().format(receipt.getTotalQuantity()).length()-(temp.length()));
				printer.printLine(temp + spc + app.getQuantityFormat().format(receipt.getTotalQuantity()));
				// Four empty lines end the receipt.
				printer.printLine("");
				printer.printLine("");
				printer.printLine("");
				printer.printLine("");
				printer.flush();					
				
				
			} catch (Exception e) {
				// Only the message is logged here, without the stack trace, and the disconnect
				// below still runs.
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			}
	        
	        // The disconnect happens 5 s later on its own thread and then clears printer; print()
	        // itself returns at once.
	        Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{Thread.sleep(5000);}catch(Exception e){}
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
	 * Builds str repeated n times; n of zero or less yields an empty string.
	 */
	public String repeat(String str , int repeat) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 1; i <= repeat; i++) {
			buffer.append(str);
		}
		return buffer.toString();
	}
}
