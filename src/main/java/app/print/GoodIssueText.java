/*
 * Builds the goods-issue slip as one newline-separated string for a 32-column layout and prints it
 * through the P25 printer classes. buildText() assembles the title, store name, date and number,
 * the optional partner block, wrapped item lines, the total and an optional receipt footer.
 * print() calls buildText() only when the shared P25Session reports a connection, and passes the
 * text to PrinterControl.printData. repeat() provides the spaces for centring and right alignment.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import p25.P25Session;
import p25.PrinterControl;

public class GoodIssueText {

		private GoodIssue issue;
		private iReapApplication app;
	
	
		public GoodIssueText (GoodIssue issue, iReapApplication application) {
			this.issue = issue;
			this.app = application;
		}
		
		/**
		 * Only EposException is caught, so any runtime exception, such as one from a null
		 * description, propagates to the caller. The returned text ends with a newline.
		 */
		public String buildText(){
			final StringBuffer buffer = new StringBuffer();
			try{
				// keeps the EposException handler below valid for the compiler
				if (false) {
					throw (EposException) null;
				}
			
				// Centres the title in 32 columns. For example, a 22-character title gets (32 -
				// 22) / 2 = 5 leading spaces. A negative count yields no spaces.
				buffer.append(repeat(" ", (32 - ("* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *").length()) / 2)
						+ "* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *");
				buffer.append("\n");
				buffer.append("\n");
				buffer.append(app.getStoreName());
				buffer.append("\n");
				
				buffer.append("===============================");
				buffer.append("\n");
				buffer.append(app.getResources().getString(R.string.text_printissue_date) + " : " 
						+ app.getDateFormat().format(issue.getDocDate()));
				buffer.append("\n"); 
				// Pads "No" to the date label's length so the colons line up. A 4-character label
				// gives 2 spaces.
				buffer.append("No" + repeat(" ", app.getResources().getString(R.string.text_printissue_date).length()-2) 
						+ " : " + issue.getDocNum());
				buffer.append("\n");
				if(issue.getPartner() != null) {
					buffer.append(app.getResources().getString(R.string.text_receipt_supplier) + ": " + issue.getPartner().getName());
					buffer.append("\n");
					// Partner address lines follow the customer-address setting. Each non-empty
					// part gets its own line.
					if(app.getPrintCustomerAddress()){
						if (issue.getPartner().getAddress() != null && !issue.getPartner().getAddress().isEmpty()){
							buffer.append(issue.getPartner().getAddress());
							buffer.append("\n");
						}
						if (issue.getPartner().getCity() != null && !issue.getPartner().getCity().isEmpty()){
							buffer.append(issue.getPartner().getCity());
							buffer.append("\n");
						}
						if (issue.getPartner().getState() != null && !issue.getPartner().getState().isEmpty()){
							buffer.append(issue.getPartner().getState());
							buffer.append("\n");
						}
						if (issue.getPartner().getCountry() != null && !issue.getPartner().getCountry().isEmpty()){
							buffer.append(issue.getPartner().getCountry());
							buffer.append("\n");
						}
						if (issue.getPartner().getPostal() != null && !issue.getPartner().getPostal().isEmpty()){
							buffer.append(issue.getPartner().getPostal());
							buffer.append("\n");
						}
					}
				}
				buffer.append("===============================");
				buffer.append("\n");
				for (GoodIssue.Line line : issue.getLines()) {
					
					String sQty = "";
					String zQty = "";
					
					// A non-empty unit of measure becomes a " (uom) " prefix on the quantity,
					// keeping the number at the right edge.
					if(!line.getArticle().getUom().isEmpty()) {
						zQty = " (" +line.getArticle().getUom() + ") ";
					};
					sQty = zQty + app.getQuantityFormat().format(line.getQuantity());
					
					// Right-aligns the quantity. For example, 32 - 4 - 9 = 19 spaces for a
					// 4-character code and a 9-character quantity string. An overflow gives no
					// spaces.
					String padding = repeat(" ", 32
								- line.getArticle().getItemCode().length() - sQty.length());
					
					buffer.append(line.getArticle().getItemCode() + padding + sQty);
					buffer.append("\n");
					
					String article = line.getArticle().getDescription();
			
						// Wraps the description at 32 characters, with each piece followed by a
						// newline. A 70-character description becomes 32, 32 and 6, and an empty
						// one adds nothing.
						while (article.length() > 0) {
							String sTemp;
							if (article.length() > 32) {
								sTemp = article.substring(0, 32);
								article = article.substring(32);
							} else {
								sTemp = article;
								article = "";
							}
							buffer.append(sTemp);
							buffer.append("\n");
						}
						
						if(line.getNote() != null && !line.getNote().isEmpty()) {
							buffer.append("note : ");
							buffer.append("\n");
							// Each note line is wrapped separately. Empty pieces add nothing, and
							// split drops trailing empty pieces.
							for(String text : line.getNote().split("\n")) {
								while(!text.isEmpty()){
									String textTemp;
									if(text.length() > 32) {
										textTemp = text.substring(0,32);
										text = text.substring(32);
									} else {
										textTemp = text;
										text = "";
									}
									buffer.append(textTemp);
									buffer.append("\n");
								}
							}
						}
					}
				
				buffer.append("===============================");
				buffer.append("\n");
				
				String sCaption = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String sAmount = app.getQuantityFormat().format(issue.getTotalQuantity());
				// Gap that puts the total at the right edge of 32 columns. A negative gap gives no
				// spaces.
				String sGap = repeat(" ", 32 - sAmount.length()
						- sCaption.length());
				buffer.append(sCaption + sGap + sAmount);
				
				// Four newlines separate the total from the footer, or end the text when there is
				// no footer.
				buffer.append("\n");
				buffer.append("\n");   
				buffer.append("\n");
				buffer.append("\n");
				

				// The footer is appended only when it is set and non-empty. The final newline is
				// added either way.
				if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()){
					buffer.append(app.getReceiptFooter());
				}
				buffer.append("\n");
			
			}catch(EposException e){
				e.printStackTrace();
			}
			
			return buffer.toString();
		}
		
		/**
		 * When no P25 session is connected, nothing happens and the text is never built.
		 */
		public void print() {		
			if (P25Session.getInstance().isConnected()) {
				PrinterControl pc = new PrinterControl();
			 	pc.printData(buildText());
			}
		
		}
		
		/**
		 * Appends s times-many copies. Zero or negative times returns an empty string.
		 */
		public String repeat(String s, int times) {
			int n;
			StringBuffer sb = new StringBuffer();
			for (n = 1; n <= times; n++) {
				sb.append(s);
			}
			return sb.toString();
		}
}
