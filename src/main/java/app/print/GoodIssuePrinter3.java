/*
 * Prints a goods-issue slip as 48-column text through a ReceiptPrinter that the constructor
 * creates and stores in a static field. print goes ahead only when connect returns 0, and sends
 * each line with printText followed by lineFeed. The slip covers the centred title, store, date
 * and number, an optional partner block, item rows with wrapped descriptions and notes, and a
 * right-aligned total. After the attempt, a background thread closes that printer five seconds
 * later, whether or not writing threw.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import device.ReceiptPrinter;

public class GoodIssuePrinter3 {
    /**
     * This field is static, so each new instance replaces the printer that every instance uses.
     * The release thread closes the printer its job used.
     */
    static ReceiptPrinter printer;
	private GoodIssue goodIssue ;
    private iReapApplication app;

    public GoodIssuePrinter3(GoodIssue gr, iReapApplication app){
    	goodIssue = gr;
    	this.app = app;
    	printer = new ReceiptPrinter();
    }
    	
	public void print() {
		// Any non-zero result from connect counts as failure: nothing prints and only a log entry
		// is written.
		if(printer.connect() == 0){
			try {
				
				// Centres the title in 48 columns: a 20-character title gives (48 - 20) / 2 = 14
				// spaces.
				String spaces = repeat(" ", ((48 - ("* * * "+ app.getResources().getString(R.string.text_printissue_name) + " * * *").length())/2));
				printer.printText(spaces + "* * * "+ app.getResources().getString(R.string.text_printissue_name) + " * * *", 0, 0, 0);
				printer.lineFeed(1);
				// An empty printText followed by a feed leaves a blank line under the title.
				printer.printText("", 0, 0, 0);
				printer.lineFeed(1);
				printer.printText(app.getStoreName(), 0, 0, 0);
				printer.lineFeed(1);
				printer.printText("================================================", 0, 0, 0);
				printer.lineFeed(1);	
				printer.printText(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(goodIssue.getDocDate()), 0, 0, 0);
				printer.lineFeed(1);
				// Pads "No" to the date label's length so both colons align.
				spaces = repeat(" ",app.getResources().getString(R.string.text_printissue_date).length()-2);
				printer.printText("No"+spaces+" : "+goodIssue.getDocNum(), 0, 0, 0);
				printer.lineFeed(1);				
				if (goodIssue.getPartner() != null) {
					printer.printText(app.getResources().getString(R.string.text_receipt_supplier) + ": " + goodIssue.getPartner().getName(), 0, 0, 0);
					printer.lineFeed(1);
					if(app.getPrintCustomerAddress()){
						if(goodIssue.getPartner().getAddress() != null && !goodIssue.getPartner().getAddress().isEmpty()){
							printer.printText(goodIssue.getPartner().getAddress(), 0, 0, 0);
							printer.lineFeed(1);
						}
						if(goodIssue.getPartner().getCity() != null && !goodIssue.getPartner().getCity().isEmpty()){
							printer.printText(goodIssue.getPartner().getCity(), 0, 0, 0);
							printer.lineFeed(1);
						}
						if(goodIssue.getPartner().getState() != null && !goodIssue.getPartner().getState().isEmpty()){
							printer.printText(goodIssue.getPartner().getState(), 0, 0, 0);
							printer.lineFeed(1);
						}
						if(goodIssue.getPartner().getCountry() != null && !goodIssue.getPartner().getCountry().isEmpty()){
							printer.printText(goodIssue.getPartner().getCountry(), 0, 0, 0);
							printer.lineFeed(1);
						}
						if(goodIssue.getPartner().getPostal() != null && !goodIssue.getPartner().getPostal().isEmpty()){
							printer.printText(goodIssue.getPartner().getPostal(), 0, 0, 0);
							printer.lineFeed(1);
						}
					}
				}
				printer.printText("================================================", 0, 0, 0);
				printer.lineFeed(1);

				for(GoodIssue.Line line: goodIssue.getLines()){				
					String uom = (line.getArticle().getUom().isEmpty()) ? "" : " (" + line.getArticle().getUom() + ") ";
					String item = uom + app.getQuantityFormat().format(line.getQuantity());
					// Right-aligns the quantity: code "A12" and " (pcs) 5" leave 48 - 3 - 8 = 37
					// spaces; a negative width adds no spaces.
					int width = 48 - line.getArticle().getItemCode().length() - item.length();
					printer.printText(line.getArticle().getItemCode() + repeat(" ", width) + item, 0, 0, 0);
					printer.lineFeed(1);
					// wrap the description at 48 characters per line
					String description = line.getArticle().getDescription();
					// A 100-character description prints as 48, 48 and 4; an empty description
					// prints nothing.
					while(description.length() > 0){
						String temp ="";
						if(description.length() > 48){
							temp = description.substring(48);
							description = description.substring(0,48);
						}
						printer.printText(description, 0, 0, 0);
						printer.lineFeed(1);
						description = temp;
					}
					if(line.getNote() != null && !line.getNote().isEmpty()){
						printer.printText("note : ", 0, 0, 0);
						printer.lineFeed(1);
						// Each piece between newlines is wrapped at 48; empty pieces print no
						// line.
						String[] notes = line.getNote().split("\n");
						for(String tnote: notes){
							while(!tnote.isEmpty()){
								String rest = "";
								if(tnote.length() > 48){
									rest = tnote.substring(48);
									tnote = tnote.substring(0,48);
								}
								printer.printText(tnote, 0, 0, 0);
								printer.lineFeed(1);
								tnote = rest;
							}
						}
					}				
				}
				printer.printText("================================================", 0, 0, 0);
				printer.lineFeed(1);
				String right = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String left = app.getQuantityFormat().format(goodIssue.getTotalQuantity());
				// Spaces fill the 48 columns between the label and the formatted total.
				int width = 48 - left.length()- right.length(); 
				printer.printText(right + repeat(" ", width) + left, 0, 0, 0);
				printer.lineFeed(1);
				printer.printText(" ", 0, 0, 0);
				printer.lineFeed(1);
				printer.printText(" ", 0, 0, 0);
				// Ends the slip with two blank text lines and a two-line feed.
				printer.lineFeed(2);
			} catch (Exception e) {
				// Only the message is logged, and the release thread below still starts.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			// release the printer once the job has had time to finish
			final ReceiptPrinter job = printer;
			new Thread(new Runnable() {
				@Override
				public void run() {
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (Exception e) {
                    }
                    job.close();
				}
			}).start();
		}else{
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	/**
	 * Repeats word the given number of times; counts below one give an empty string.
	 */
	public String repeat(String word, int times){
		StringBuffer buffer = new StringBuffer();
		for(int i = 1; i <= times; i++){
			buffer.append(word);
		}
		return buffer.toString();
	}
}
