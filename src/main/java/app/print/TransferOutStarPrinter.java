/*
 * Builds and sends a transfer-out slip for a printer reached through a StarIOPort, using StarPRNT
 * commands at 32 characters per line. buildReceipt() gathers the whole slip into one command byte
 * array: an optional logo, a centred title, the store name, header rows for date, number and
 * destination store, each line's code and quantity with its description cut at 32 columns, the
 * total, and a partial cut with feed. printReceipt() builds that array, writes it to the port in a
 * single call, then releases the port and clears the field.
 */
package app.print;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;
import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import java.nio.charset.Charset;

public class TransferOutStarPrinter {

	private iReapApplication app;
    /**
     * Handed over open by the caller; printReceipt() releases it and sets it to null.
     */
    private StarIOPort output;
	private TransferOut transferOut;

	public TransferOutStarPrinter(TransferOut transferOut, iReapApplication app,
                                  StarIOPort printerConnection) {
		this.transferOut = transferOut;
		this.app = app;
		this.output = printerConnection;
	}

	public byte[] buildReceipt() {
    	// beginDocument() starts the command list that getCommands() returns at the end.
    	ICommandBuilder receipt = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarPRNT);
    	receipt.beginDocument();
	    // Every text goes through US-ASCII, so characters outside it are encoded as the charset's
	    // replacement byte.
	    Charset asciiCharset = Charset.forName("US-ASCII");

        try {
	        int lineCharacterCount = 32;
	        receipt.appendLineFeed();
			// Logo 1 is added only when the app's print-logo setting is on.
			if (app.getPrintLogo()) {
	        	receipt.appendLogo(ICommandBuilder.LogoSize.Normal, 1);
	        }
		        
	        receipt.appendLineFeed();
	        String title = "* * * "+app.getResources().getString(R.string.transfer_out_print_name) +" * * *";
	        // Prepends (32 - length) / 2 spaces; a title longer than 32 characters gets none,
	        // because repeat() returns "" for a negative count.
	        title = repeat(" ", (lineCharacterCount -title.length())/2) + title;
	        receipt.appendLineFeed(title.getBytes(asciiCharset));
	        receipt.appendLineFeed();
	         
			receipt.appendLineFeed(app.getStoreName().getBytes(asciiCharset));
	         
			receipt.appendLineFeed("================================".getBytes(asciiCharset));
			
			String storeCodeLabel = app.getResources().getString(R.string.transfer_out_print_store_dest);
			String directionLabels =  app.getResources().getString(R.string.text_printissue_date);
			// Pads to the destination label's width so the header colons line up.
			directionLabels += repeat(" ",storeCodeLabel.length() - directionLabels.length());
			receipt.appendLineFeed((directionLabels + " : " + app.getDateFormat().format( transferOut.getDocDate() )).getBytes(asciiCharset));  
	        directionLabels = "No";
			directionLabels += repeat(" ",storeCodeLabel.length() - directionLabels.length());
			receipt.appendLineFeed((directionLabels  + " : " + transferOut.getDocNum() ).getBytes(asciiCharset));
			receipt.appendLineFeed((storeCodeLabel + " : " + transferOut.getDestinationStore().getName() ).getBytes(asciiCharset));   
				
			receipt.appendLineFeed("================================".getBytes(asciiCharset));
			for (TransferOutLine tim: transferOut.getLines() ) {
				String codeQty = tim.getArticle().getItemCode();         
				String qty = tim.getArticle().getUom();
				if (!qty.isEmpty()) {
					qty = " (" +qty+") ";
				} else {
					qty="";
				}
				qty+= app.getQuantityFormat().format(tim.getQuantity());
				// Right-aligns the quantity at column 32: code "B20" with " (kg) 1.5" gets 32 - 3
				// - 9 = 20 spaces.
				codeQty += repeat(" ",(lineCharacterCount - codeQty.length()) - qty.length());
				codeQty+= qty;
				receipt.appendLineFeed( codeQty.getBytes(asciiCharset));

				String remarks = tim.getArticle().getDescription();
				String rest = "";
		    	// Each piece of up to 32 characters becomes its own line, so 70 characters give
		    	// lines of 32, 32 and 6; an empty description adds nothing.
		    	while(remarks.length() > 0) {
					if (remarks.length() > lineCharacterCount) {
						rest = remarks.substring(lineCharacterCount);
						remarks = remarks.substring(0, lineCharacterCount);
					} else {
						rest = "";
					}
			    	receipt.appendLineFeed(remarks.getBytes(asciiCharset));
					remarks = rest;

				}
			}
			receipt.appendLineFeed("================================".getBytes(asciiCharset) );
			String qtyLabel =  app.getResources().getString(R.string.text_receipt_totalquantity);
			qtyLabel += ": ";
			String strQty = app.getQuantityFormat().format(transferOut.getTotalQuantity());
			qtyLabel += repeat(" ",(lineCharacterCount - qtyLabel.length()) - strQty.length());
			qtyLabel += strQty;
			receipt.appendLineFeed( ( qtyLabel).getBytes(asciiCharset));
			// Four blank feeds follow the total, ahead of the cut.
			receipt.appendLineFeed();
			receipt.appendLineFeed();
			receipt.appendLineFeed();
			receipt.appendLineFeed();
			receipt.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        }
        catch (EposException e) {
        	// An EposException is only printed, and the commands appended up to that point are
        	// still returned.
        	e.printStackTrace();
        }
        
        
        return receipt.getCommands();
	}
	
	public void printReceipt() throws StarIOPortException {
        try {
			byte[] commands = buildReceipt();
			// The whole slip is sent in one write.
			output.writePort(commands,0, commands.length);
        }
        catch (StarIOPortException e) {
        	e.printStackTrace();
        	// Rethrown after printing, so the caller still sees the write failure; the finally
        	// block runs first.
        	throw e;
        }
        finally {
            // Runs on success and failure alike; a failed release is only printed, and output is
            // cleared only when the release succeeds.
            if (output != null) {
        		try {
					StarIOPort.releasePort(output);
					output = null;
        		}
        		catch (StarIOPortException e) {
        			e.printStackTrace();
        		}
             }
        }

	}
	
	/**
	 * Appends str the given number of times; zero or a negative count gives "".
	 */
	public String repeat(String str, int times) {
		StringBuffer result = new StringBuffer();
		for (int i=1;i<=times;i++) {
			result.append(str);
		}
		return result.toString();
	}
}
