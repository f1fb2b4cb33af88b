/*
 * Prints a goods-issue slip as 32-column text through a ReceiptPrinter held in a static field,
 * which each constructor call replaces. print goes ahead only when open returns 0, then sends each
 * line with printText followed by feed. The slip covers the centred title, store, date and number,
 * the supplier block, item rows with wrapped descriptions and notes, and a right-aligned total.
 * The printer in the field at that moment is captured for a thread that closes it five seconds
 * later, so a later constructor call does not change which printer gets closed.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import device.ReceiptPrinter;

public class GoodIssuePrinter4 {

	private GoodIssue goodIssue;
	private iReapApplication app;
	/**
	 * Static, so every instance prints through the printer made by the most recent constructor
	 * call.
	 */
	static ReceiptPrinter printer;

	public GoodIssuePrinter4(GoodIssue goodIssue, iReapApplication app) {
		this.goodIssue = goodIssue;
		this.app = app;
		printer = new ReceiptPrinter();
	}
	
	
	public void print() {
		// A result other than 0 skips printing and only logs the failure.
		if (printer.open()==0)
		{
			try
			{

				// Centres the title in 32 columns: a 20-character title gives (32 - 20) / 2 = 6
				// spaces. The variable is reused below for other padding counts.
				int i = (32 - (("* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *").length()))/2;
				printer.printText(repeat(" ", i) +("* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *"), 0, 0, 0);
				printer.feed(1);
				printer.printText("", 0, 0, 0);
				printer.feed(1);
				printer.printText(app.getStoreName(), 0, 0, 0);
				printer.feed(1);
				printer.printText("================================",0,0, 0);
				printer.feed(1);
				printer.printText(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(goodIssue.getDocDate()), 0, 0, 0);
			    printer.feed(1);
				// The date label's length minus the two characters of "No", so the colons line up.
				i = app.getResources().getString(R.string.text_printissue_date).length() - 2;
				printer.printText("No" + repeat(" ", i) + " : " + goodIssue.getDocNum(), 0,0, 0);
				printer.feed(1);
				// The supplier block needs a partner. Address parts print only with
				// getPrintCustomerAddress on, and null or empty parts are skipped.
				if(goodIssue.getPartner()!=null) 
				{
		        	printer.printText(app.getResources().getString(R.string.text_receipt_supplier) + ": " + goodIssue.getPartner().getName(), 0, 0, 0);
				    printer.feed(1);
					if(app.getPrintCustomerAddress()) {
						if (goodIssue.getPartner().getAddress() != null && !goodIssue.getPartner().getAddress().isEmpty()) {
							printer.printText(goodIssue.getPartner().getAddress(), 0, 0, 0);
							printer.feed(1);
						}
						if (goodIssue.getPartner().getCity() != null && !goodIssue.getPartner().getCity().isEmpty()) {
							printer.printText(goodIssue.getPartner().getCity(), 0, 0, 0);
							printer.feed(1);
						}
						if (goodIssue.getPartner().getState() != null && !goodIssue.getPartner().getState().isEmpty()) {
							printer.printText(goodIssue.getPartner().getState(), 0, 0, 0);
							printer.feed(1);
						}
						if (goodIssue.getPartner().getCountry() != null && !goodIssue.getPartner().getCountry().isEmpty()) {
							printer.printText(goodIssue.getPartner().getCountry(), 0, 0, 0);
							printer.feed(1);
						}
						if (goodIssue.getPartner().getPostal() != null && !goodIssue.getPartner().getPostal().isEmpty()) {
							printer.printText(goodIssue.getPartner().getPostal(), 0, 0, 0);
							printer.feed(1);
						}
					}
				}
				printer.printText("================================",0, 0, 0);
				printer.feed(1);
				String  qty;
				for (GoodIssue.Line l : goodIssue.getLines()) {
					qty= "";
					if(!l.getArticle().getUom().isEmpty()) {
						qty=" (" + l.getArticle().getUom() + ") ";
					}
					qty=qty+app.getQuantityFormat().format(l.getQuantity());
					// Right-aligns the quantity: code "A12" with " (pcs) 5" leaves 32 - 3 - 8 = 21
					// spaces; if the result is negative, repeat adds none.
					i = 32 - l.getArticle().getItemCode().length() - qty.length();
					String space = repeat(" ", i);
					printer.printText(l.getArticle().getItemCode() + space + qty, 0, 0, 0);
				    printer.feed(1);

					String desc = l.getArticle().getDescription();
					String piece,rest;
					// Cuts the description into 32-character pieces, each printed and fed; 70
					// characters give 32, 32 and 6.
					while(desc.length()>0)
					{
						if(desc.length()>32) {
							piece = desc.substring(0, 32);
							rest=desc.substring(32);
							desc=rest;
						} else {
							piece=desc;
							desc="";
						}
						printer.printText(piece, 0, 0, 0);
						printer.feed(1);
					}
					if(l.getNote()!=null && !l.getNote().isEmpty()) {
						printer.printText("note : ", 0, 0, 0);
						printer.feed(1);
						// Each note line is wrapped the same way; an empty line between newlines
						// prints nothing.
						for(String note : l.getNote().split("\n")) {
							String note_desc = note,note_piece,note_rest;
							while (!note_desc.isEmpty()) {
								if (note_desc.length() > 32) {
									note_piece = note_desc.substring(0, 32);
									note_rest = note_desc.substring(32);
									note_desc = note_rest;
								} else {
									note_piece = note_desc;
									note_desc ="";
								}
								printer.printText(note_piece, 0, 0, 0);
								printer.feed(1);
							}
						}
					}
				}
				printer.printText("================================", 0, 0, 0);
				printer.feed(1);
				String totalLabel = "";
				totalLabel = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String totalQty = app.getQuantityFormat().format(goodIssue.getTotalQuantity());
				// Fills the 32 columns between the total label and the formatted total.
				String space = repeat(" ", 32 - totalQty.length() - totalLabel.length());
				printer.printText(totalLabel+space+totalQty, 0, 0, 0);
			    printer.feed(1);
			    printer.printText(" ", 0, 0, 0);
			    printer.feed(1);
			    printer.printText(" ", 0, 0, 0);
			    printer.feed(2);
			}
			catch (Exception e)
			{
				// Only the message is logged; the close thread below still starts.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}	 
	
			final ReceiptPrinter opened = printer;
			new Thread(
	                new Runnable() {
	                    @Override
	                    public void run() {
	            	    	try {Thread.sleep(5000);} catch (Exception ex) {}
	            	    	opened.close();
	                    }
	                }
			).start();
		}
		else
		{
			Log.e(getClass().getName(), "cannot connect to printer");
		}

	}
	
	
    /**
     * Appends c i times; an i of zero or below gives an empty string.
     */
    public String repeat(final String c,final int i) {
    	final StringBuffer s = new StringBuffer();
    	for (int j = 1; j <= i; j++) {
    		s.append(c);
    	}
    	return s.toString();
	}
   
}
