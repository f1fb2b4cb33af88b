/*
 * Prints a good issue receipt in 32 columns on a paired BluetoothDevice, through a
 * BluetoothPrinter created in the constructor. print connects, initializes, sends text rows with
 * printLine and separators, full-width chunks and trailing space with write, then flushes. An
 * exception while printing is logged; on both paths a background thread then disconnects after a
 * 5-second sleep. If connect fails, an error is logged and nothing is sent.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import bluetooth.BluetoothPrinter;

public class GoodIssueBytesPrinter {

	private final iReapApplication app;
	private final GoodIssue goodIssue;
	private final BluetoothDevice device;
	
	/**
	 * Not final, because the disconnect thread sets it to null; the constructor is the only place
	 * it is created.
	 */
	private BluetoothPrinter printer;
	
	public GoodIssueBytesPrinter(BluetoothDevice device,GoodIssue goodIssue,iReapApplication app){
		this.device=device;
		this.goodIssue=goodIssue;
		this.app=app;
		printer=new BluetoothPrinter();
	}
	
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
				// Centering works as in the other layouts: (32 - length) / 2 leading spaces, and
				// none when the title is 32 characters or longer.
				int space=(32-extra.length()) / 2;
				String extraLine=repeat(" ", space);
				printer.printLine(extraLine+extra);
				printer.printLine("");
				printer.printLine(app.getStoreName());
				printer.write("================================".getBytes());
				String dt=app.getResources().getString(R.string.text_printissue_date) + " : "+ app.getDateFormat().format(goodIssue.getDocDate());
				printer.printLine(dt);
				String id=app.getResources().getString(R.string.text_printissue_date);
				// Pads "No" to the date label's width minus 2 so the colons line up; a label
				// shorter than 2 characters gets no padding.
				String spc=repeat(" ",id.length() - 2);
				printer.printLine("No"+spc+" : "+ goodIssue.getDocNum()); 

				if(goodIssue.getPartner()!=null){
					printer.printLine(app.getResources().getString(R.string.text_receipt_supplier ) + ": "+ goodIssue.getPartner().getName());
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
					
				printer.write("================================".getBytes());
				
				for(GoodIssue.Line gin:goodIssue.getLines()){
					String uom="";
					if(!gin.getArticle().getUom().isEmpty()){
						uom=" ("+gin.getArticle().getUom()+") ";
					}
					String srel=uom+app.getQuantityFormat().format(gin.getQuantity());
					// Padding between item code and unit plus quantity brings the row to 32
					// characters; no padding is added when the two together exceed 32.
					String sp=repeat(" ", 32-gin.getArticle().getItemCode().length()-srel.length());
					printer.printLine(gin.getArticle().getItemCode()+sp+srel);


					String desc=gin.getArticle().getDescription();
					while(desc.length()>0){
						String t;
						// Full 32-character chunks and a remainder of exactly 32 characters are
						// sent with write, while a shorter remainder uses printLine. A
						// 70-character description goes out as write 32, write 32, printLine 6.
						if(desc.length()>32){
							t=desc.substring(0, 32);
							desc=desc.substring(32);
							printer.write(t.getBytes());
						}else if(desc.length()==32){
							printer.write(desc.getBytes());
							desc="";
						}else{
							
							printer.printLine(desc );
							desc="";
						}
					}
					
					
					
					
					

					if(gin.getNote()!=null && !gin.getNote().isEmpty()){
						printer.printLine("note : ");
						

						String[] lines=gin.getNote().split("\n");
						
						for(String l : lines){
							while(!l.isEmpty()){
								String t;
								String n="";
								// The line is cut to 32 and the rest kept in n, which becomes the
								// next l. A line of 32 characters or fewer leaves n empty and ends
								// the loop.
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
				
				printer.write("================================".getBytes());
				
				
				String toti=app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String sTotalQuantity=app.getQuantityFormat().format(goodIssue.getTotalQuantity());

				space=32-sTotalQuantity.length()-toti.length();
				String spaceLine=repeat(" ",space);
				printer.printLine(toti+spaceLine+sTotalQuantity);
				
				// Three writes of 32 spaces add blank width after the total, before flush.
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				
				printer.flush();
				
			} catch (Exception e) {						
				Log.e(getClass().getName(),e.getMessage() + "");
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
					// After this the instance has no printer, since nothing but the constructor
					// creates one.
					printer=null;
				}
			}).start();
			
		}else{
			Log.e(getClass().getName(), "cannot connect to printer");
		}

	}

	

	

}
