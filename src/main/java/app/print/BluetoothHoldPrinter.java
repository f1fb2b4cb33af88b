/*
 * Prints a held order as a plain-text slip on a Bluetooth printer through the static
 * PrinterConnection calls. print() first drops any open connection and then connects to the
 * device's address. It then sends the store name, date, document number, optional staff name,
 * every hold line and the total quantity, wrapping text at 32 characters to match the '=' rules.
 * setStaff must be called before print() for the staff line to appear.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

import bluetooth.PrinterConnection;

public class BluetoothHoldPrinter {

	private iReapApplication app;
	private BluetoothDevice device;
	private Hold hold;
	private User staff;
	
	private DecimalFormat quantityFormat=new DecimalFormat("##.##");
	public BluetoothHoldPrinter(BluetoothDevice device,Hold hold,iReapApplication app){
		this.device=device;
		this.hold=hold;
		this.app=app;
	}
	
	/**
	 * Appends filler len times. For example, repeat(" ",3) gives three spaces, and a len of zero
	 * or less gives an empty string.
	 */
	public String repeat(String filler,int len){
		StringBuffer sb=new StringBuffer();
		for(int i=1;i<=len;i++){
			sb.append(filler);
		}
		return sb.toString();
	}

	
	public void print(){
	
		// Closes whatever connection PrinterConnection still holds, so the connect below starts
		// fresh for this device.
		PrinterConnection.disconnect();
		// If the connect fails, nothing is printed and the connection is closed again before
		// returning.
		if(!PrinterConnection.connect(device.getAddress())){
			PrinterConnection.disconnect();
			return;
		}
		if(!PrinterConnection.hasConnectionError()){
			try {
				PrinterConnection.initialize();
				PrinterConnection.prepare();

				if(app.getPrintCustomerAddress()){
					
				}
				PrinterConnection.printLine(app.getStoreName());
				
				PrinterConnection.printLine("================================");
				
				String tm = app.getResources().getString(R.string.text_printorder_date) + ": "+ app.getDateTimeFormat().format(new Date());					
				PrinterConnection.printLine(tm);
				PrinterConnection.printLine(app.getResources().getString(R.string.text_printorder_name) + ": "+ hold.getDocNum());
				

				// The staff line needs both the app setting to be on and a User set through
				// setStaff.
				if(app.getPrintUserLogin() && getStaff()!=null){
					PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_staff ) + ": "+ this.getStaff().getFullName());
				}
				PrinterConnection.printLine("================================");
				
				for(Hold.Line hl:hold.getLines()){
					if(app.getPrintItemCode()){
						PrinterConnection.printLine(hl.getArticle().getItemCode());
					}
					
					String desc=hl.getArticle().getDescription();
					
					// Cuts the description into 32-character chunks, one per printed line. A
					// 70-character description prints as 32, 32 and 6 characters, and an empty
					// description prints nothing.
					while(desc.length()>0){
						String t;
						if(desc.length()>32){
							t=desc.substring(0, 32);
							desc=desc.substring(32);
							
						PrinterConnection.printLine(t);
						}else if(desc.length()==32){
							PrinterConnection.printLine(desc);
							desc="";
						}else{
							PrinterConnection.printLine(desc);
							desc="";
						}
					}
					
					
					PrinterConnection.printLine(app.getResources().getString(R.string.text_printorder_qty) + ": "+ app.getQuantityFormat().format(hl.getQuantity())+" "+hl.getArticle().getUom());
					
					if(app.getPrintNote() && hl.getNote()!=null && !hl.getNote().isEmpty()){
						
						// The note gets a "*) " prefix and is split on newlines, so each note line
						// wraps on its own. Empty segments, as in "a\n\nb", print nothing because
						// the while loop never runs for them.
						String txt="*) "+hl.getNote();
						String[] lines=txt.split("\n");
						for(String l : lines){
							while(!l.isEmpty()){
								String t;
								String n="";
								// Keeps the first 32 characters for this pass and carries the rest
								// in n. The loop ends once n is empty.
								if(l.length()>32){
									t=l.substring(0,32);
									n=l.substring(32);
									l=t;
								}
								
								PrinterConnection.printLine(l);
								
								l=n;

							}
						}
					}
					
					
				}
				
				PrinterConnection.printLine("================================");
				
				String fmt=app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String sTotalQuantity=app.getQuantityFormat().format(hold.getTotalQuantity());

				PrinterConnection.printLine( fmt+repeat(" ",1)+sTotalQuantity);

				// Three space-filled lines advance the paper after the total.
				PrinterConnection.printLine(repeat(" ", 32));
				PrinterConnection.printLine(repeat(" ", 32));
				PrinterConnection.printLine(repeat(" ", 32));
				
				// The flush and disconnect run only on the success path. On an exception, the
				// catch closes the connection instead.
				PrinterConnection.flush();
				
				PrinterConnection.disconnect();
				
			} catch (Exception e) {						
				// String.valueOf turns a null exception message into the text "null" for the log.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
				PrinterConnection.disconnect();
			}
		}else{
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	
		
	}

	

	


	public User getStaff() {
		return staff;
	}

	public void setStaff(User staff) {
		this.staff = staff;
	}

	

	

}
