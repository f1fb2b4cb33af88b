/*
 * Prints a goods-receipt document as plain text on a 32-column Bluetooth printer. The constructor
 * creates a BluetoothPrinter, and print() connects to the given device. Only after a successful
 * connect does print() send an initialize, the optional logo command, a centred header, one block
 * per receipt line, the total quantity and a closing feed. Exceptions raised while printing are
 * logged and not rethrown. Disconnecting happens on a separate thread after a fixed 5-second
 * sleep, and that thread also sets the printer field to null.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

/*
 * handles Good Receipt text printing
 */
public class GoodReceiptPrinter11 {
	
	private BluetoothDevice device;
	private GoodReceipt goodReceipt;
	private  iReapApplication app;
	/**
	 * Built in the constructor and used by print(); the disconnect thread sets it to null once it
	 * has disconnected.
	 */
	private BluetoothPrinter printer;
	public GoodReceiptPrinter11(BluetoothDevice device, GoodReceipt goodReceipt,iReapApplication app) {
		super();
		this.device=device;
		this.goodReceipt=goodReceipt;
		this.app= app;
		printer= new BluetoothPrinter();
	}
	
	public void print(){
		//connect to printer
		if(printer.connect(device)){
	    try {
			printer.initialize();
			
			//INITIALIZE
			printer.printLine("");
			// The command bytes are sent only when getPrintLogo() is true. Centre
			// alignment is set before the logo command and left alignment is restored after it.
			if(app.getPrintLogo()){
		     byte[] center = {0x1b,'a',0x01,}; //center aligment
		     byte[] left = {0x1b,'a',0x00}; // left allign
		     byte[] logoCom={0x1c,'p',0x00,0x30};
		     
		     printer.write(  center); //center aling
		     printer.write(logoCom);
		     printer.write(  left); // left align
			 
			}
			//RECEIPT HEADER
			String rn="* * * "+app.getResources().getString(R.string.text_printgoodreceipt_name)+" * * *";
			 // Centres the title in 32 columns: a 20-character title leaves 12 spaces, and 6 go
			 // before it. A title longer than 32 gets no padding.
			 int numSpace=(rn.length()>32?0:(32-rn.length()));
			 printer.printLine(repeat(" ",numSpace/2)+rn);
			 printer.printLine("");
			 printer.printLine(app.getStoreName());
			 printer.printLine("================================");
			 printer.printLine(app.getResources().getString(R.string.text_printissue_date)+" : "+app.getDateFormat().format(goodReceipt.getDocDate()));
			 // Pads "No" so its colon lines up under the date label's colon. A 4-character label
			 // gives 2 spaces ("No  : "). A label shorter than 2 gives a negative count, which
			 // repeat turns into no padding.
			 int docNumLength=app.getResources().getString(R.string.text_printissue_date).length()-2;
			 printer.printLine("No"+repeat(" ",docNumLength)+" : "+goodReceipt.getDocNum());			 
			 if(goodReceipt.getPartner()!=null){
			 printer.printLine(app.getResources().getString(R.string.text_receipt_supplier)+": "+goodReceipt.getPartner().getName());
			 // The partner's address parts print only when getPrintCustomerAddress() is true; null
			 // or empty parts are skipped.
			 if(app.getPrintCustomerAddress()){
					 if(goodReceipt.getPartner().getAddress()!=null&&!goodReceipt.getPartner().getAddress().isEmpty()){
						 printer.printLine(goodReceipt.getPartner().getAddress());
					 }
					 if(goodReceipt.getPartner().getCity()!=null&&!goodReceipt.getPartner().getCity().isEmpty()){
						 printer.printLine(goodReceipt.getPartner().getCity());
					 }
					 if(goodReceipt.getPartner().getState()!=null&&!goodReceipt.getPartner().getState().isEmpty()){
						 printer.printLine(goodReceipt.getPartner().getState());
					 }
					 if(goodReceipt.getPartner().getCountry()!=null&&!goodReceipt.getPartner().getCountry().isEmpty()){
						 printer.printLine(goodReceipt.getPartner().getCountry());
					 }
					 if(goodReceipt.getPartner().getPostal()!=null&&!goodReceipt.getPartner().getPostal().isEmpty()){
						 printer.printLine(goodReceipt.getPartner().getPostal());
					 }
				 }
			 }
			 printer.printLine("================================");

		    //ITEMS
		     for(GoodReceipt.Line line:goodReceipt.getLines()){
					 // The unit of measure, when not empty, is put in parentheses before the
					 // formatted quantity.
					 String amount = (line.getArticle().getUom().isEmpty()?"":(" ("+line.getArticle().getUom()+") "))
							 +app.getQuantityFormat().format(line
							 .getQuantity());
					 // Right-aligns the quantity: a 10-character code with an 8-character amount
					 // gets 14 spaces. If code plus amount exceed 32 the count goes negative and
					 // no space is inserted.
					 int quantitySpace=32-line.getArticle().getItemCode().length()-amount.length();
					  
					 printer.printLine(line.getArticle().getItemCode()+repeat(" ",quantitySpace)+amount);
					 String desc=line.getArticle().getDescription();
					 // Cuts the description into 32-character pieces, one printed line each; 70
					 // characters print as 32, 32 and 6. An empty description prints nothing.
					 while(desc.length()>0){
						String out="";
						if(desc.length()>32){
							 out = desc.substring(0,32);
							 desc=desc.substring(32);
						}else{
							out=desc;
							desc="";
						}
						printer.printLine(out);
					}
					 
					 if(line.getNote()!=null&&!line.getNote().isEmpty()){
						 printer.printLine("note : ");
						 // Each newline-separated note line is wrapped at 32 characters the same
						 // way. Empty note lines produce no output.
						 for(String lineText:line.getNote().split("\n")){
							 while(!lineText.isEmpty()){
								String out="";
								if(lineText.length()>32){
									 out = lineText.substring(0,32);
									 lineText=lineText.substring(32);
								}else{
									out=lineText;
									lineText="";
								}
								printer.printLine(out);
							}
						 }
					 }
				 }
		     printer.printLine("================================");
		     String totquantity = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
			 // Right-aligns the formatted total quantity after its label within 32 columns.
			 int totqspace=32-app.getQuantityFormat().format(goodReceipt.getTotalQuantity()).length()
						-totquantity.length();
			 printer.printLine(totquantity+repeat(" ",totqspace)+app.getQuantityFormat()
					 .format(goodReceipt.getTotalQuantity()));
		     
			 //RECEIPT FOOTER
		     printer.printLine("");
			 printer.printLine("");
			 printer.printLine("");
		     printer.printLine("");
		 	//FEED LINE
	 		printer.feed() ;
	 		} catch (Exception e) {
			// After a failure the disconnect thread below is still started, because it sits
			// outside this try.
			Log.e(getClass().getName(), String.valueOf(e.getMessage()));
		}
    //WAIT FOR RECEIPT TO PRINT
	Thread t = new Thread(new Runnable() {
	    @Override
	    public void run() {
	        try {
	            // An interrupted sleep is ignored, so the disconnect still runs.
	            Thread.sleep(5000);
	        } catch (Exception e) {
	        	
	        }
	        //DISCONNECT
	        printer.disconnect();
	        printer = null;
	    }
	});

	t.start();
		}else{
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	
	/**
	 * Appends ch size times; a size of zero or less returns an empty string.
	 */
	public String repeat(String ch,int size){
		 StringBuffer buff = new StringBuffer();
		 for(int i=1;i<=size;i++){
			 buff.append(ch);}
		 return buff.toString();
	 }

}
