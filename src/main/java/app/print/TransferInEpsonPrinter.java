/*
 * Adds a transfer-in printout to the command buffer of an Epson ePOS2 Printer, with the line width
 * and font chosen by the configured printer model. print sets the font, then adds an optional
 * logo, the header, one block per transfer line, the total quantity and a final paper feed. It
 * returns false if any Epson call throws. It only adds commands; it does not connect or call
 * sendData.
 */
package app.print;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

public class TransferInEpsonPrinter {

	private Printer printer;
	/**
	 * Characters per line, 40 by default and 42 for the "EPSON P20 Bluetooth" model. All centring,
	 * padding, separators and wrapping use this value.
	 */
	private int columns = 40;
	/**
	 * A value of -1 leaves the font unchanged; any other value is passed to addTextFont before any
	 * text is added.
	 */
	private int fontIndex = -1;
	private TransferIn transferIn;
	private iReapApplication app;
	
	public TransferInEpsonPrinter(Printer printer, iReapApplication app){
		this.printer = printer;
		// The document is read from the application, not passed in, so it has to be set there
		// before this object is created.
		this.transferIn = app.getTransferIn();
		this.app = app;

        if("EPSON P20 Bluetooth".equals(app.getPrinterModel())){
            columns = 42;
            fontIndex = 1;
        }
		
	}
	
	public String repeat(String str, int iterations) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 1; i <= iterations; i++) {
			buffer.append(str);
		}
		return buffer.toString();
	}

	public boolean print() {
		try {
			
			// The font is set first so it applies to every piece of text that follows.
			if(fontIndex != -1){
				printer.addTextFont(fontIndex);
			}
			
			newLine();
				
			// The logo is added only when the application's logo setting is on.
			if(app.getPrintLogo()){	
				printer.addLogo(32, 32);
			}
				
				newLine();
				
					
				String text = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
				// Centres the title on the current width: a 25-character title on 40 columns gets
				// (40 - 25) / 2 = 7 leading spaces.
				int totalSpace = (columns- text.length()) / 2;
				String spaces = this.padString(" ", totalSpace);
				printer.addText(spaces + text);
				newLine();
				newLine();
				printer.addText(app.getStoreName());
				newLine();
				
				printer.addText(this.repeat("=", columns));
				newLine();
				spaces = this.padString(" ",app.getResources().getString(R.string.transfer_in_print_store_source).length()-app.getResources().getString(R.string.text_printissue_date).length());
				printer.addText(app.getResources().getString(R.string.text_printissue_date) + spaces + " : " + app.getDateFormat().format(transferIn.getDocDate()));
				newLine();
				spaces = this.padString(" ",app.getResources().getString(R.string.transfer_in_print_store_source).length()-2);
				printer.addText("No" + spaces + " : " + transferIn.getDocNum());
				newLine();
				printer.addText(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transferIn.getSourceStore().getName());
				newLine();
				printer.addText(this.repeat("=", columns));
				newLine();

				for(TransferInLine line : transferIn.getLines()){

					String endOflIne = (line.getArticle().getUom().isEmpty() ? "" :" (" +line.getArticle().getUom() +") " ) + app.getQuantityFormat().format(line.getQuantity());
					String startOfLine = line.getArticle().getItemCode();
					// Item code on the left and the optional unit plus quantity on the right, with
					// spaces filling the width; when the two overflow the width, no spaces are
					// added.
					spaces = this.padString(" ", columns - startOfLine.length() - endOflIne.length());
					printer.addText(startOfLine + spaces + endOflIne);
					newLine();

					String itemDescription = line.getArticle().getDescription();
					String remainder = "";
					// Cuts the description at the column width; at 40 columns, a 100-character
					// description prints as 40, 40 and 20 characters.
					while(itemDescription.length() > 0){

						if( itemDescription.length() > columns){
							remainder = itemDescription.substring(columns);
							itemDescription = itemDescription.substring(0, columns);
						} else {
							remainder = "";
						}
						printer.addText(itemDescription);
						newLine();
						itemDescription = remainder;
					}

				}

				printer.addText(this.repeat("=", columns));
				newLine();

				String labelTotal = app.getResources().getString(R.string.text_receipt_totalquantity) +": ";
				String labelTotalValue = app.getQuantityFormat().format(transferIn.getTotalQuantity());
				spaces = this.padString(" ", columns - labelTotalValue.length() - labelTotal.length());
				printer.addText(labelTotal+spaces+labelTotalValue);

	            newLine();
	            newLine();
	            newLine();
	            newLine();

                // After the four line breaks, the paper is fed 4 more lines on the P20 model and 9
                // on any other model.
                if("EPSON P20 Bluetooth".equals(app.getPrinterModel())){
                    printer.addFeedLine(4);
                } else {
                    printer.addFeedLine(9);
                }
	            
			} catch (Epos2Exception e) {
				// The first Epos2Exception stops the printout; the rest is not added and the
				// method returns false.
				return false;
				
			}
				
		return true;

	}
	
	/**
	 * Joins str to itself iterations times, like repeat; a count of zero or less returns an empty
	 * string.
	 */
	public String padString(String str, int iterations) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 1; i <= iterations; i++) {
			buffer.append(str);
		}
		return buffer.toString();
	}
	
	
	/**
	 * Each line break is its own addText call and can throw like any other Epson command.
	 */
	public void newLine() throws Epos2Exception{
		printer.addText("\n");
	}

}
