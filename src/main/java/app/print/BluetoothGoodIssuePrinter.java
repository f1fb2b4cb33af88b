/*
 * Prints one good issue as plain 32-character text lines on a Bluetooth printer. print() connects,
 * writes a centred title, the store name, the date and number, and the partner with an optional
 * address. It then prints each line's item code and quantity, the wrapped description and any
 * note, followed by the total quantity, and flushes. The connection is closed five seconds later
 * on a separate thread, which also sets the printer to null, so each instance is meant for one
 * print.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import bluetooth.BluetoothPrinter;

public class BluetoothGoodIssuePrinter {

	private final iReapApplication app;
	private final GoodIssue goodIssue;
	private final BluetoothDevice device;
	
	private BluetoothPrinter printer;
	
	public BluetoothGoodIssuePrinter(BluetoothDevice device,GoodIssue goodIssue,iReapApplication app){
		this.device=device;
		this.goodIssue=goodIssue;
		this.app=app;
		printer=new BluetoothPrinter();
	}
	
	/**
	 * Returns filler repeated len times; a len of zero or less gives an empty string, so a padding
	 * count that goes negative just adds no spaces.
	 */
	public String repeat(String filler,int len){
		StringBuilder sb=new StringBuilder();
		for(int i=1;i<=len;i++){
			sb.append(filler);
		}
		return sb.toString();
	}

	
	public void print(){
		if(printer.connect(device)){
			try {
				printer.initialize();
				String extra="* * * "+app.getResources().getString(R.string.text_printissue_name)+" * * *";
				// Centres the title in 32 columns: a 20-character title gives (32 - 20) / 2 = 6
				// leading spaces.
				int space=(32-extra.length()) / 2;
				String extraLine=repeat(" ", space);
				printer.printLine(extraLine+extra);
				printer.printLine("");
				printer.printLine(app.getStoreName());
				printer.printLine("================================");
				String dt=app.getResources().getString(R.string.text_printissue_date) + " : "+ app.getDateFormat().format(goodIssue.getDocDate());
				printer.printLine(dt);
				String id=app.getResources().getString(R.string.text_printissue_date);
				// Pads "No" to the width of the date label so both colons line up: a 4-character
				// label gives 2 spaces.
				String spc=repeat(" ",id.length() - 2);
				printer.printLine("No"+spc+" : "+ goodIssue.getDocNum()); 

				if(goodIssue.getPartner()!=null){
					printer.printLine(app.getResources().getString(R.string.text_receipt_supplier ) + ": "+ goodIssue.getPartner().getName());
					// Address parts print only when getPrintCustomerAddress() is set. Each part
					// prints only when it is non-null and non-empty.
					if(app.getPrintCustomerAddress()){
						if(goodIssue.getPartner().getAddress()!=null && !goodIssue.getPartner().getAddress().isEmpty()){
							printer.printLine(goodIssue.getPartner().getAddress());
						}
						if(goodIssue.getPartner().getCity()!=null && !goodIssue.getPartner().getCity().isEmpty()){
							printer.printLine(goodIssue.getPartner().getCity());
						}						
						if(goodIssue.getPartner().getState()!=null && !goodIssue.getPartner().getState().isEmpty()){
							printer.printLine(goodIssue.getPartner().getState());
						}	
						if(goodIssue.getPartner().getCountry()!=null && !goodIssue.getPartner().getCountry().isEmpty()){
							printer.printLine(goodIssue.getPartner().getCountry());
						}	
						if(goodIssue.getPartner().getPostal()!=null && !goodIssue.getPartner().getPostal().isEmpty()){
							printer.printLine(goodIssue.getPartner().getPostal());
						}	
					}
				}
					
				printer.printLine("================================");
				
				// Each line prints the item code on the left and the unit plus quantity on the
				// right, then the description, then any note.
				for(GoodIssue.Line gin:goodIssue.getLines()){
					String uom="";
					if(!gin.getArticle().getUom().isEmpty()){
						uom=" ("+gin.getArticle().getUom()+") ";
					}
					String srel=uom+app.getQuantityFormat().format(gin.getQuantity());
					// Fills the gap so the line is exactly 32 characters: an item code of 2
					// characters and a right part of 8 leave 22 spaces.
					String sp=repeat(" ", 32-gin.getArticle().getItemCode().length()-srel.length());
					printer.printLine(gin.getArticle().getItemCode()+sp+srel);

					String desc=gin.getArticle().getDescription();
					// Cuts the description into 32-character pieces: 70 characters print as 32, 32
					// and 6.
					while(desc.length()>0){
						String t;
						if(desc.length()>32){
							t=desc.substring(0, 32);
							desc=desc.substring(32);
							printer.printLine(t );
						}else{
							printer.printLine(desc );
							desc="";
						}
					}
					
					
					

					if(gin.getNote()!=null && !gin.getNote().isEmpty()){
						printer.printLine("note : ");
						// The note is split on newlines first, then each part is cut into
						// 32-character pieces the same way as the description; empty parts print
						// nothing.
						String[] lines=gin.getNote().split("\n");
						
						for(String l : lines){
							while(!l.isEmpty()){
								String t;
								String n="";
								if(l.length()>32){
									t=l.substring(0,32);
									n=l.substring(32);
									l=t;
								}
								
								printer.printLine(l);
								
								l=n;

							}
						}
					}					
					
				}
				
				printer.printLine("================================");
				
				
				String toti=app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String sTotalQuantity=app.getQuantityFormat().format(goodIssue.getTotalQuantity());

				// Right-aligns the total quantity so the label and the number fill the 32 columns.
				space=32-sTotalQuantity.length()-toti.length();
				String spaceLine=repeat(" ",space);
				printer.printLine(toti+spaceLine+sTotalQuantity);
				
				printer.printLine(" ");
				printer.printLine(" ");
				printer.printLine(" ");
				printer.printLine(" ");
				printer.flush();
				
			} catch (Exception e) {						
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			
			// give the printer time to finish before closing the connection
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {												
						e.printStackTrace();
					}
					printer.disconnect();
					printer=null;
				}
			}).start();
			
		}else{
			Log.e(getClass().getName(), "cannot connect to printer");
		}

	}

	

	

}
