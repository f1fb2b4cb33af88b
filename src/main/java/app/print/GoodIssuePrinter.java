/*
 * Builds a goods-issue slip as fixed 48-column text and sends it to a Bluetooth printer. The
 * constructor stores the device, issue and application and creates the BluetoothPrinter. print
 * connects and initializes, then writes an optional logo, a centred title, the store name, the
 * date and document number, and an optional partner block. It follows with one row per issue line,
 * each with a wrapped description and note, then a right-aligned total, and feeds and cuts the
 * paper. Whether writing succeeds or throws, a background thread closes the printer five seconds
 * later and clears the field; a failed connect is only logged.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;
import bluetooth.BluetoothPrinter;

public class GoodIssuePrinter {
	/**
	 * Set in the constructor and set back to null by the release thread in print once the
	 * connection is closed.
	 */
	private BluetoothPrinter printer;

    private BluetoothDevice device;
    private GoodIssue goodIssue;
    private iReapApplication app;
    
    
    public GoodIssuePrinter(BluetoothDevice device, GoodIssue model, iReapApplication app){
        this.device = device;
        this.goodIssue = model;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    /**
     * Nothing is written when connect returns false; the failure is logged and no release thread
     * starts.
     */
    public void print(){
        if(printer.connect(device)){
            try{
                printer.initialize();
                
                printer.writeLine("");
                // The three byte sequences are sent as given, and only when the application's
                // print-logo setting is true.
                if(app.getPrintLogo()==true){
                	byte[] cc = new byte[]{0x1B,0x61,0x1};
        	    	printer.writeBytes(cc);
                	byte[] logo = new byte[]{0x1C, (byte) 0x70, 0x00, 0x30};
        	    	printer.writeBytes(logo);	
        	    	byte[] left = new byte[]{0x1B,0x61,0x0};
        	    	printer.writeBytes(left);
                }
                
                StringBuilder label = new StringBuilder("* * * "+app.getResources().getString(R.string.text_printissue_name)+" * * *");
                // Centres the title in 48 columns: a 20-character label gives (48 - 20) / 2 = 14
                // spaces. Integer division drops the odd half space, and a label over 48 gets no
                // padding because repeat does nothing for counts below one.
                int padLen = (48 - label.length())/2;
                printer.writeLine(repeat(" ", padLen)+label.toString());
                
                printer.writeLine("");
                printer.writeLine(app.getStoreName());
                printer.writeLine("================================================");
                
                StringBuilder dateLine = new StringBuilder(app.getResources().getString(R.string.text_printissue_date)+" : "+app.getDateFormat().format(goodIssue.getDocDate()));
                printer.writeLine(dateLine.toString());
                // Pads "No" to the length of the date label so both colons line up; a 4-character
                // label such as "Date" gives "No" plus 2 spaces.
                String nl = repeat(" ", app.getResources().getString(R.string.text_printissue_date).length()-2);
                printer.writeLine("No"+nl+" : "+goodIssue.getDocNum());
                
                //check customer
                if(goodIssue.getPartner()!=null){
                	printer.writeLine(app.getResources().getString(R.string.text_receipt_supplier)+": "+goodIssue.getPartner().getName());
                    if(app.getPrintCustomerAddress()==true){
                    	if(goodIssue.getPartner().getAddress()!=null && !goodIssue.getPartner().getAddress().isEmpty()){
    						printer.writeLine(goodIssue.getPartner().getAddress());
    					}if(goodIssue.getPartner().getCity()!=null && !goodIssue.getPartner().getCity().isEmpty()){
    						printer.writeLine(goodIssue.getPartner().getCity());
    					}if(goodIssue.getPartner().getState()!=null && !goodIssue.getPartner().getState().isEmpty()){
    						printer.writeLine(goodIssue.getPartner().getState());
    					}if(goodIssue.getPartner().getCountry()!=null && !goodIssue.getPartner().getCountry().isEmpty()){
    						printer.writeLine(goodIssue.getPartner().getCountry());
    					}if(goodIssue.getPartner().getPostal()!=null && !goodIssue.getPartner().getPostal().isEmpty()){
    						printer.writeLine(goodIssue.getPartner().getPostal());
    					}
                    }
                }
                printer.writeLine("================================================");
                for(GoodIssue.Line it: goodIssue.getLines()){
                	String qtyText = "";
                	if(!it.getArticle().getUom().isEmpty()){
                		qtyText = " ("+it.getArticle().getUom()+") ";
                	}
                	qtyText = qtyText+ app.getQuantityFormat().format(it.getQuantity());
                	// Right-aligns the quantity: item code "A12" (3 chars) and " (pcs) 5" (8
                	// chars) get 48 - 3 - 8 = 37 spaces. When the two together exceed 48, no
                	// spaces are added and the row runs past the width.
                	nl = repeat(" ", 48 - it.getArticle().getItemCode().length() - qtyText.length());
                	printer.writeLine(it.getArticle().getItemCode()+nl+ qtyText);
                	String pn = it.getArticle().getDescription();
                	String buf;
                	// Wraps the description into 48-character lines, so 100 characters print as
                	// 48, 48 and 4; an empty description prints no line.
                	while(pn.length()>0){
                		buf = "";
                		if(pn.length()>48){
                			buf = pn.substring(48);
                			pn = pn.substring(0,48);
                		}
                		printer.writeLine(pn);
                		pn = buf;
                	}
                	
                	if(it.getNote()!=null && ! it.getNote().isEmpty()){
                		printer.writeLine("note : ");
                		// Each note line is wrapped at 48 like the description; an empty piece
                		// between two newlines prints nothing, so blank note lines are dropped.
                		String[] detailArr = it.getNote().split("\n");
            			for(String str: detailArr){
            				String rem = "";
            				String remLine = str;
            				while(!remLine.isEmpty()){
            					if(remLine.length()>48){
            						rem = remLine.substring(48);
            						remLine = remLine.substring(0, 48);
            					}else{
            						rem = "";
            					}
            					printer.writeLine(remLine);
            					remLine = rem; 
            				}
            			}
                	}
                }
                printer.writeLine("================================================");
                label = new StringBuilder(app.getResources().getString(R.string.text_receipt_totalquantity)+": ");	
				String totalQty = app.getQuantityFormat().format(goodIssue.getTotalQuantity()); 
				int space = (48 - label.length() - totalQty.length());
				StringBuilder sp = new StringBuilder(repeat(" ", space)+totalQty);
				printer.writeLine(label.toString()+sp.toString());
				
				printer.writeLine(" ");
                printer.writeLine(" ");
                printer.writeLine(" ");
                printer.writeLine(" ");
                // Reached only when every earlier write succeeded; an exception skips the blank
                // feed lines and the cut.
                printer.cutPartialPaper();
            }catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            }
            // Started after success and after a logged exception alike; the close happens on a
            // separate thread five seconds later, so print returns without waiting.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {}
                    printer.close();
                    printer = null;
                }
            }).start();
        }else{
        	Log.e(getClass().getName(), "cannot connect to printer");
        }
    }
    
	/**
	 * Appends str the given number of times; a count of zero or below returns the empty string,
	 * which the padding sums above rely on.
	 */
	public String repeat(String str, int times) {
	    StringBuffer result = new StringBuffer();
	    for(int i=1; i<=times; i++) result.append(str);
	    return result.toString();
	}
    
}
