/*
 * Builds a good issue receipt on an Epos2 Printer through a series of add calls: an optional font
 * and logo, a centered title, the store name, the date and number, an optional partner address,
 * each line item with its wrapped description and note, and a right-aligned total. The text width
 * is 40 columns, or 42 with font 1 when the configured printer model is "EPSON P20 Bluetooth", and
 * that model also gets a shorter final feed. printGoodIssue returns false at the first
 * Epos2Exception and true once every call succeeds.
 */
package app.print;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

public class EpsonGoodIssuePrinter {
	
	private Printer printer;


	private GoodIssue goodIssue;
	private iReapApplication app;

	/**
	 * Column count used for centering, padding, separators and wrapping; the constructor may raise
	 * it to 42.
	 */
	private int textWidth = 40;
	/**
	 * A value of -1 makes printGoodIssue leave the font unchanged; any other value goes to
	 * addTextFont first.
	 */
	private int fontIndex = -1;

	public EpsonGoodIssuePrinter(Printer printer, iReapApplication app) {
		this.printer = printer;
		// The document is read from the application only once, here, so a later change to
		// app.getGoodIssue() does not reach this instance.
		this.goodIssue = app.getGoodIssue();
		this.app = app;

		if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
			this.textWidth = 42;
			this.fontIndex = 1;
		}
	}

	public String repeatString(String doThis, int times){
	    StringBuffer sb = new StringBuffer();
	    for (int i = 1; i <= times; i++)
	        sb.append(doThis);
	    return sb.toString();
	}
	
	public boolean printGoodIssue() {
		String text = "";
		try {
			if (this.fontIndex != -1) {
				this.printer.addTextFont(this.fontIndex);
			}
			
			addNewLine();

			if (app.getPrintLogo()) {
				printer.addLogo(32, 32);
			}

			addNewLine();

			text = this.app.getResources().getString(R.string.text_printissue_name);
			text = "* * * " + text;
			text += " * * *";
			// Centers the title: at width 40, a 20-character title gets (40 - 20) / 2 = 10 leading
			// spaces. A wider title gets none.
			text = repeatString2(" ", (textWidth - text.length())/2) + text;
			printer.addText(text);
			addNewLine();
			addNewLine();

			printer.addText(this.app.getStoreName());
			addNewLine();
			printer.addText(repeatString("=", textWidth));
			addNewLine();
			printer.addText(this.app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(this.goodIssue.getDocDate()));
			// Pads "No" to the date label's length minus 2, so its colon lines up under the colon
			// of the date line.
			text = repeatString2(" ", this.app.getResources().getString(R.string.text_printissue_date).length()-2);
			addNewLine();
			printer.addText("No" + text + " : " + this.goodIssue.getDocNum());
			addNewLine();
			if (this.goodIssue.getPartner() != null) {
				printer.addText(this.app.getResources().getString(R.string.text_receipt_supplier) + ": " + this.goodIssue.getPartner().getName());
				addNewLine();
				if (this.app.getPrintCustomerAddress()) {
					
					if (this.goodIssue.getPartner().getAddress() != null && !this.goodIssue.getPartner().getAddress().isEmpty()) {
						printer.addText(this.goodIssue.getPartner().getAddress());
						addNewLine();							
					}
					if (this.goodIssue.getPartner().getCity() != null && !this.goodIssue.getPartner().getCity().isEmpty()) { 
						printer.addText(this.goodIssue.getPartner().getCity());
						addNewLine();							
					}
					if (this.goodIssue.getPartner().getState() != null && !this.goodIssue.getPartner().getState().isEmpty()) { 
						printer.addText(this.goodIssue.getPartner().getState());
						addNewLine();							
					}
					if (this.goodIssue.getPartner().getCountry() != null && !this.goodIssue.getPartner().getCountry().isEmpty()) { 
						printer.addText(this.goodIssue.getPartner().getCountry());
						addNewLine();							
					}
					if (this.goodIssue.getPartner().getPostal() != null && !this.goodIssue.getPartner().getPostal().isEmpty()) { 
						printer.addText(this.goodIssue.getPartner().getPostal());
						addNewLine();							
					}
				}
			
			}

			printer.addText(repeatString("=", textWidth));
			addNewLine();
		
		    for (GoodIssue.Line billLine : this.goodIssue.getLines()) {
				text = !billLine.getArticle().getUom().isEmpty() ? " (" + billLine.getArticle().getUom() + ") " : "";
				text += this.app.getQuantityFormat().format(billLine.getQuantity());
				// Spaces between item code and quantity: an 8-character code with " (pcs) 5" gives
				// 40 - 8 - 8 = 24. A negative value adds no spaces.
				int leftSpace = textWidth - billLine.getArticle().getItemCode().length() - text.length() ;
				text = repeatString2(" ", leftSpace) + text;
				
					
				printer.addText(billLine.getArticle().getItemCode() + text);  
				addNewLine();	

				//Description
				String desc = billLine.getArticle().getDescription();
				while (desc.length() > 0) {
					String subStr = "";
					if (desc.length() > textWidth){
						subStr = desc.substring(0, textWidth);
						desc = desc.substring(textWidth);
					} else {
						subStr = desc;
						desc = "";
					}
				
					printer.addText(subStr);
					addNewLine();				
				}

				
				if (billLine.getNote() != null && !billLine.getNote().isEmpty()) {
					printer.addText("note : ");
					addNewLine();

					String line = billLine.getNote();
					String[] array = line.split("\n");


					for (String noteLine : array) {
						while (!noteLine.isEmpty())
						{

							String rest = "";


							// The remainder is taken before noteLine is cut to textWidth, so a
							// 90-character line at width 40 prints as 40, 40 and 10. A shorter
							// line leaves rest empty and ends the loop.
							if (noteLine.length() > textWidth) {
								rest = noteLine.substring(textWidth);
								noteLine = noteLine.substring(0, textWidth);
							}

							printer.addText(noteLine);
							addNewLine();
							noteLine = rest;
						}
					}

				}
						        
		    }
			//Separator
			printer.addText(repeatString("=", textWidth));
			//Separator				        
			addNewLine();
		    
			
		    String totalQty = (this.app.getResources().getString(R.string.text_receipt_totalquantity)) + ": ";
		    String strQty =  this.app.getQuantityFormat().format(this.goodIssue.getTotalQuantity());
			int leftSpace = textWidth - strQty.length() - totalQty.length() ;
			totalQty += repeatString2(" ", leftSpace) + strQty;
		  
				
			printer.addText(totalQty);
			
			addNewLine();
			addNewLine();
			

			// The P20 model gets 4 feed lines at the end and every other model gets 9.
			if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
				printer.addFeedLine(4);
			} else {					        
		    	printer.addFeedLine(9);
			}
		} catch (Epos2Exception ex) {
			return false;
		}
		
		return true;
		
	}

	/**
	 * Works like repeatString; a count of zero or less returns an empty string.
	 */
	public String repeatString2(String doThis, int times){
	    StringBuffer sb = new StringBuffer();
	    for (int i = 1; i <= times; i++)
	        sb.append(doThis);
	    return sb.toString();
	}
	
	/**
	 * Line breaks are sent as text. Every break in the receipt passes through here and can throw
	 * Epos2Exception.
	 */
	public void addNewLine() throws Epos2Exception {
		printer.addText("\n");
	}

}
