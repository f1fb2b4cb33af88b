/*
 * Builds a stock request slip as one newline-separated string and sends it to a P25 printer
 * session. buildReceiptText lays out the title, store, date and number, each item's code and
 * quantity with its description and notes, the total quantity, and an optional receipt footer.
 * Padding and wrapping use a 32-character width. print renders and sends only when the P25Session
 * singleton reports a connection.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;
import p25.P25Session;
import p25.PrinterControl;

public class StockRequestTextBuilder {
	
	private iReapApplication app;
	private StockRequest request;
	
	public StockRequestTextBuilder(StockRequest request, iReapApplication app) {
		this.request = request;
		this.app = app;
	}

	public String buildReceiptText() {
		StringBuffer buf = new StringBuffer();
		try {
			if (false) {
				throw (EposException) null;
			}
		    String header = "* * * " + app.getResources().getString( R.string.text_printstockrequest_name)+" * * *" ;
		    // Centers the title with (32 - length) / 2 leading spaces. A title longer than 32 gets
		    // none.
		    header = repeat(" ", (32 - header.length()) / 2 ) +  header;
		    buf.append(header);
			buf.append("\n");
			buf.append("\n");
			

			buf.append(app.getStoreName());
			buf.append("\n");
			// Separators here are 31 characters, while the padding below targets 32.
			buf.append("===============================");
			buf.append("\n");
			buf.append(app.getResources().getString(R.string.text_printissue_date) + " : "
					+ app.getDateFormat().format(this.request.getDocDate()));
			buf.append("\n");
			
			
			header = "No";
			// Pads "No" to the length of the date label so the colons align.
			header += repeat(" ", app.getResources().getString(R.string.text_printissue_date).length()-2) + " : " + request.getDocNum();
			buf.append(header);
			buf.append("\n");
			
			buf.append("===============================");
			buf.append("\n");
			
			
			
			//qty
			for(StockRequest.Line line:request.getLines()){
				 String qty = " x " + app.getQuantityFormat().format(line.getQuantity());
				 String title =  line.getArticle().getItemCode();
				 // The quantity ends at column 32. For code A001 and quantity 10, fill is 32 - 4 -
				 // 5 = 23.
				 int fill = 32 - title.length() - qty.length();
				 
				 title += repeat(" ", fill) + qty;		
				 buf.append(title);
				 buf.append("\n");
				//item Name
				String strItemName = line.getArticle().getDescription();
				// Splits the description into 32-character lines, each ending in a newline. An
				// empty description adds nothing.
				while(strItemName.length() > 0){
					if(strItemName.length() > 32){
						 String tmp = strItemName.substring(0, 32);
						 strItemName = strItemName.substring(32);
						 buf.append(tmp);
						 buf.append("\n");
					}
					else{
						buf.append(strItemName);
						buf.append("\n");
						strItemName = ""; 
					}
				}
				
				//item note
				if(line.getNote() != null){
					if(!line.getNote().isEmpty()){
							buf.append("note : ");
							buf.append("\n");
							// Note paragraphs are wrapped the same way under a "note : " line, and
							// blank paragraphs add nothing.
							for (String paragraph : line.getNote().split("\n")) {
								strItemName = paragraph;		
								while(strItemName.length() > 0){
									if(strItemName.length() > 32){
										 String tmp = strItemName.substring(0, 32);
										 strItemName = strItemName.substring(32);
										 buf.append(tmp);
										 buf.append("\n");
									}
									else{
										buf.append(strItemName);
										buf.append("\n");
										strItemName = "";
									}
								}
							}
					}
				}
			}
		
			buf.append("===============================");
			buf.append("\n");
			
			//total Qty
			String totalQtyStr = app.getResources().getString(R.string.text_receipt_totalquantity) +": ";
			String totalQty = app.getQuantityFormat().format(request.getTotalQuantity());
			
			// A negative fill adds no padding.
			int fillQty = 32 - totalQty.length() - totalQtyStr.length();
			String strTotQtyPrint = totalQtyStr + repeat(" ",fillQty) + totalQty;
			
			buf.append(strTotQtyPrint);
			buf.append("\n");					
			
			//blank lines
			buf.append("\n");
			buf.append("\n");
			buf.append("\n");
			buf.append("\n");
			// A null or empty footer returns early. Otherwise the footer is appended followed by
			// two newlines.
			if(app.getReceiptFooter() == null){
			return buf.toString();
			}
			else if(app.getReceiptFooter().isEmpty()){
				return buf.toString();
			}
			buf.append(app.getReceiptFooter());
			buf.append("\n");					
			buf.append("\n");
		} 
		catch (EposException e) {
			e.printStackTrace();
		}
		return buf.toString();
	}

	public void print() {
		// When there is no connection, nothing is built or sent and no error is reported.
		if (P25Session.getInstance().isConnected()) {
			PrinterControl printer = new PrinterControl();
			printer.printData(buildReceiptText());
		}
	}

    /**
     * A count of zero or less returns an empty string.
     */
    public String repeat(String repeatPattern, int number) {
		StringBuffer result = new StringBuffer();
		for (int i = 1; i <= number; i++) {
			result.append(repeatPattern);
		}
		return result.toString();
	} 
}
