/*
 * Builds a transfer-in printout as one plain-text string laid out for 32 columns. It sends the
 * string through a P25 PrinterControl when a P25 session is connected. buildReceipt puts together
 * the header, one block per transfer line, the total and the optional receipt footer. print calls
 * buildReceipt and passes the result to printData. Building the text needs no connection.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

import p25.P25Session;
import p25.PrinterControl;

public class TransferInReceiptBuilder {
	
	
	private iReapApplication app;
	private TransferIn transferIn;

	public TransferInReceiptBuilder(TransferIn transferIn, iReapApplication app) {
		this.transferIn = transferIn;
		this.app = app;
	}

	public String buildReceipt(){
		// All text is appended here and returned as one string. Only EposException is caught, so
		// any other exception leaves buildReceipt.
		StringBuffer buffer = new StringBuffer();

		try {

			// nothing below throws EposException; this keeps its handler valid
			if (false) {
				throw (EposException) null;
			}
				
				String text = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
				// Centres the title on 32 columns: a 25-character title gets (32 - 25) / 2 = 3
				// leading spaces.
				int totalSpace = (32- text.length()) / 2;
				String spaces = this.repeat(" ", totalSpace);
				buffer.append(spaces + text);
				buffer.append("\n");
				buffer.append("\n");
				buffer.append(app.getStoreName());
				buffer.append("\n");
				buffer.append("===============================");
				buffer.append("\n");
				// Pads the date label to the width of the source-store label so the colons line
				// up; labels of 12 and 4 characters give 8 spaces.
				spaces = this.repeat(" ",app.getResources().getString(R.string.transfer_in_print_store_source).length()-app.getResources().getString(R.string.text_printissue_date).length());
				buffer.append(app.getResources().getString(R.string.text_printissue_date) + spaces + " : " + app.getDateFormat().format(transferIn.getDocDate()));
				buffer.append("\n");
				spaces = this.repeat(" ",app.getResources().getString(R.string.transfer_in_print_store_source).length()-2);
				buffer.append("No" + spaces + " : " + transferIn.getDocNum());
				buffer.append("\n");
				buffer.append(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transferIn.getSourceStore().getName());
				buffer.append("\n");
				buffer.append("===============================");
				buffer.append("\n");

				for(TransferInLine line : transferIn.getLines()){

					
					// The unit, in brackets, comes before the quantity only when the article has
					// one; for example, " (PCS) 5".
					String endOflIne = (line.getArticle().getUom().isEmpty() ? "" :" (" +line.getArticle().getUom() +") " ) + app.getQuantityFormat().format(line.getQuantity());
					String startOfLine = line.getArticle().getItemCode();
					spaces = this.repeat(" ", 32 - startOfLine.length() - endOflIne.length());
					buffer.append(startOfLine + spaces + endOflIne);
					buffer.append("\n");
					
					
					String itemDescription = line.getArticle().getDescription();
					String remainder = "";
					// Cuts the description into 32-character pieces, each followed by a line
					// break, so 70 characters become lines of 32, 32 and 6.
					while(itemDescription.length() > 0){
						
						if( itemDescription.length() > 32){
							remainder = itemDescription.substring(32);
							itemDescription = itemDescription.substring(0, 32);
						} else {
							remainder = "";
						}
						buffer.append(itemDescription);
						buffer.append("\n");
						itemDescription = remainder;
					}
					
				}
	
				buffer.append("===============================");
				buffer.append("\n");
				String labelTotal = app.getResources().getString(R.string.text_receipt_totalquantity) +": ";
				String labelTotalValue = app.getQuantityFormat().format(transferIn.getTotalQuantity());
				spaces = this.repeat(" ", 32 - labelTotalValue.length() - labelTotal.length());
				buffer.append(labelTotal + spaces + labelTotalValue);
				
				buffer.append("\n");
				buffer.append("\n");
				buffer.append("\n");
				buffer.append("\n");

	        // The footer is appended, with two line breaks after it, only when it is set and not
	        // empty. Otherwise the text ends with the four line breaks after the total.
	        if (app.getReceiptFooter()!= null && !app.getReceiptFooter().isEmpty()){
				buffer.append(app.getReceiptFooter());
				buffer.append("\n");
				buffer.append("\n");
			}
			
		} catch (EposException e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}
	
	public void print(){
		// With no connected P25 session, nothing is built or printed and no error is logged.
		if (P25Session.getInstance().isConnected()){
			PrinterControl control = new PrinterControl();
			control.printData(this.buildReceipt());
		}
	}

	
	public String repeat(String str, int iterations) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 1; i <= iterations; i++) {
			buffer.append(str);
		}
		return buffer.toString();
	}
	


}
