/*
 * Prints a goods receipt through a ReceiptPrinter in rows 48 characters wide. The rows are a
 * centered title, the store name, the date and number, an optional supplier block, item blocks and
 * a right-aligned total quantity. Each row is sent with printText() and ended by lineFeed(1),
 * full-width chunks included. print() uses whichever printer the latest constructor of this class
 * stored, so it has to run before another instance is built. A separate thread closes the printer
 * five seconds after printing.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;
import device.ReceiptPrinter;

public class GoodReceiptPrinter2 {
	/**
	 * Static, so every instance shares it. Each constructor replaces it, and a delayed close acts
	 * only on the printer that was used for that print.
	 */
	static ReceiptPrinter printer;
    private GoodReceipt receipt;
    private iReapApplication app;
    
    public GoodReceiptPrinter2(GoodReceipt rc, iReapApplication app) {
        this.receipt = rc;
        this.app = app;
        printer = new ReceiptPrinter();
    }
    
    public void print() {
		// Printing happens only when open() returns 0. Any other value logs an error and schedules
		// no close.
		if (printer.open() == 0) {
                try {
                    // For centering in 48 columns, a 24-character banner gets (48 - 24) / 2 = 12
                    // leading spaces.
                    int head = 48;
                    String prs = pad(" ",(head-(("* * * "+app.getResources().getString(R.string.text_printgoodreceipt_name)+" * * *").length()))/2);
                    printer.printText(prs+"* * * "+app.getResources().getString(R.string.text_printgoodreceipt_name)+" * * *",0,0,0);
					printer.lineFeed(1);                
                    // An empty text followed by a line feed gives one blank row under the title.
                    printer.printText("",0,0,0);
                    printer.lineFeed(1);                
					printer.printText(app.getStoreName(),0,0,0);
					printer.lineFeed(1);                
                    printer.printText("================================================",0,0,0);
                    printer.lineFeed(1);
                    printer.printText(app.getResources().getString(R.string.text_printissue_date)+" : "+
                                  app.getDateFormat().format(receipt.getDocDate()),0,0,0);
					printer.lineFeed(1);                
                    // Pads "No" to the date label's width minus 2, so its " : " lines up with the
                    // date row's.
                    String ss = pad(" ",app.getResources().getString(R.string.text_printissue_date).length()-2);
                    printer.printText("No"+ss+" : "+receipt.getDocNum(),0,0,0);
                    printer.lineFeed(1);                

					if (receipt.getPartner() != null) {
						printer.printText(app.getResources().getString(R.string.text_receipt_supplier)+": "+
									  receipt.getPartner().getName(),0,0,0);
						printer.lineFeed(1);                
						if (app.getPrintCustomerAddress()) {
							if ( receipt.getPartner().getAddress() != null && 
								 ! ( receipt.getPartner().getAddress().isEmpty() ) ) {
								printer.printText(receipt.getPartner().getAddress(),0,0,0);
								printer.lineFeed(1);                
							}
							if ( receipt.getPartner().getCity() != null && 
								 ! ( receipt.getPartner().getCity().isEmpty() ) ) {
								printer.printText(receipt.getPartner().getCity(),0,0,0);
								printer.lineFeed(1);                
							}
							if ( receipt.getPartner().getState() != null && 
								 ! ( receipt.getPartner().getState().isEmpty() ) ) {							
								printer.printText(receipt.getPartner().getState(),0,0,0);
								printer.lineFeed(1);                
							}
							if ( receipt.getPartner().getCountry() != null && 
								 ! ( receipt.getPartner().getCountry().isEmpty() ) ) {
								printer.printText(receipt.getPartner().getCountry(),0,0,0);
								printer.lineFeed(1);                
							}
							if ( receipt.getPartner().getPostal() != null && 
								 ! ( receipt.getPartner().getPostal().isEmpty() ) ) {
								printer.printText(receipt.getPartner().getPostal(),0,0,0);
								printer.lineFeed(1);                
							}							
						}
					}
                    printer.printText("================================================",0,0,0);
					printer.lineFeed(1);                                    
			for (GoodReceipt.Line line : receipt.getLines()) {
				String qtyText = "";
                String uomText = "";
				if (!(line.getArticle().getUom().isEmpty())) {
					uomText = " ("+line.getArticle().getUom()+") ";
				}
                qtyText = app.getQuantityFormat().format(line.getQuantity());

                // Right-aligns unit and quantity in 48 columns. Code "A1", " (pcs) " and "3" use
                // 10 characters and get 38 spaces. A row longer than 48 characters gets no
                // padding.
                String space = pad(" ",head-(line.getArticle().getItemCode().length()+(uomText+qtyText).length()));
                printer.printText(line.getArticle().getItemCode()+space+uomText+qtyText,0,0,0);
				printer.lineFeed(1);
                String desc = line.getArticle().getDescription();
		        
                // Descriptions longer than 48 characters are cut into 48-character rows, each
                // ended by a line feed. A 100-character description prints as 48, 48 and 4.
                while (desc.length()>0) {
                    if (desc.length()>head) {
                        String chunk = desc.substring(0,head);
                        desc = desc.substring(head);
                        printer.printText(chunk,0,0,0);
                    } else {
						printer.printText(desc,0,0,0);
                        desc = "";
                    }
					printer.lineFeed(1);                    
                } 
				// Each newline-separated piece of the note is cut into 48-character rows. Empty
				// pieces print nothing.
				if (line.getNote()!=null && !(line.getNote().isEmpty())) {
					printer.printText("note : ",0,0,0);
					printer.lineFeed(1);                    
					
					String nt[] = line.getNote().split("\n");
					for(String n : nt) {
						while (!n.isEmpty()) {
							String chunk="";
							if (n.length() > head) {
								chunk = n.substring(0,head);
								n = n.substring(head);
								printer.printText(chunk,0,0,0);
							} else {
								chunk = n;
								n = "";
								printer.printText(chunk,0,0,0);
							}
							printer.lineFeed(1);                    
						}
					}
				}						
			}
            printer.printText("================================================",0,0,0);
            printer.lineFeed(1);                
            String totalLabel = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
            String totalQty = app.getQuantityFormat().format(receipt.getTotalQuantity());
            String space = pad(" ",head-(totalLabel+totalQty).length());
            printer.printText(totalLabel+space+totalQty,0,0,0);
            printer.lineFeed(1);
            // Two single-space rows follow the total, the last followed by two line feeds, leaving
            // blank paper after the total.
            printer.printText(" ",0,0,0);
            printer.lineFeed(1);                
            printer.printText(" ",0,0,0);
			printer.lineFeed(2);                
			} catch(Exception ex) {
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
			}
			// After 5 seconds the printer used here is closed.
			final ReceiptPrinter used = printer;
			new Thread(new Runnable() {
					@Override
					public void run() {
						try { Thread.sleep(5000); } catch(Exception ex) {}
						used.close();
					}
			}).start(); 

		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Repeats s rpt times. A count of zero or less returns an empty string.
	 */
	public String pad(String s, int rpt) {
		StringBuffer spc = new StringBuffer();
		for (int i=1; i<=rpt; i++) {
			spc.append(s);
		}
		return spc.toString();
	}


}
