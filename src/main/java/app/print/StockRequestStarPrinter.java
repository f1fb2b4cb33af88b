/*
 * Builds the whole stock request as one command byte array, with the same rows as the Bluetooth
 * stock request printouts plus an optional stored logo and a paper cut. It then writes the array
 * to a Star port in a single call. buildReceipt can be called on its own to get the bytes. send
 * builds, writes, and then releases the port whether or not the write succeeded.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

import java.nio.charset.Charset;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import star.StarPrinter;

/**
 * Builds a stock request as a StarPRNT command buffer, 32 columns wide, and sends it through a
 * StarIOPort.
 */
public class StockRequestStarPrinter {
	private StockRequest stockRequest;
	private iReapApplication app;
	
	/**
	 * send releases this port and sets it to null, so an instance sends only once.
	 */
	private StarIOPort sender;

	public StockRequestStarPrinter(StockRequest pStockRequest, iReapApplication pApp, StarIOPort pSender) {
		this.stockRequest = pStockRequest;
		this.app = pApp;
		this.sender = pSender;
	}
	
	public byte[] buildReceipt(){
		// The StarPRNT command builder collects commands between beginDocument and getCommands.
		star.StarPrinter builder = star.PrinterFactory.createCommandBuilder(star.PrinterFactory.PrinterModel.StarPRNT);
		String s;
		int paddingLeft;
		String ps;
		
		builder.beginDocument();
		// getBytes with US-ASCII replaces each character outside ASCII with a '?' byte.
		Charset charset = Charset.forName("US-ASCII");
		try {
			// print start here
			builder.appendLineFeed();
			// Logo slot 1 is printed only when getPrintLogo is on.
			if(app.getPrintLogo()) {
				// Prints the logo stored in the printer's slot 1 with normal alignment.
				builder.appendLogo(star.StarPrinter.Alignment.Normal, 1); 
			}
			builder.appendLineFeed();
			
			s = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
			// (32 - title length) / 2 leading spaces center the title, so a 20-character title
			// gets 6.
			paddingLeft = (32 - s.length()) / 2;
			ps = repeat(" ", paddingLeft);
			// print header
			builder.append((ps + "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *").getBytes(charset));
			
			builder.appendLineFeed();
			builder.append(app.getStoreName().getBytes(charset));
			
			builder.append("================================".getBytes(charset));
			builder.append((app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(stockRequest.getDocDate())).getBytes(charset));
			
			// Pads "No" to the date label's width so the two colons line up.
			s = repeat(" ", app.getResources().getString(R.string.text_printissue_date).length() - 2);
			builder.append(("No" + s + " : " + stockRequest.getDocNum()).getBytes(charset));
			
			builder.append("================================".getBytes(charset));
			
			// print content
			for(StockRequest.Line line : stockRequest.getLines()) {
				s = " x " + app.getQuantityFormat().format(line.getQuantity());
				// Places the quantity flush right after the item code: "A1" with " x 3" gets 26
				// spaces.
				paddingLeft = 32 - line.getArticle().getItemCode().length() - s.length();
				ps = repeat(" ", paddingLeft);
				builder.append((line.getArticle().getItemCode() + ps + s).getBytes(charset));
				
				String b = "";				
				
				// The description is appended in pieces of up to 32 characters. A 70-character
				// description becomes 32, 32 and 6.
				s = line.getArticle().getDescription();
				
				// print the description in pieces of at most 32 characters
				while(s.length() > 0)
				{	
					if(s.length() > 32)
					{
						b = s.substring(32);
						s = s.substring(0,32);
						
						builder.append(s.getBytes(charset));
						s = b;		
						
					}
					else if(s.length() == 32)
					{
						builder.append(s.getBytes(charset));
						s = "";
					}
					else if(s.length() < 32)
					{		
						builder.append(s.getBytes(charset));
						s = "";
					}
					
				}
				
				if(line.getNote()!=null)
				{
					if(!line.getNote().isEmpty())
					{
						builder.append("note : ".getBytes(charset));
						// Each line-broken part of the note is appended in 32-character pieces,
						// and empty parts add nothing.
						String[] pieces = line.getNote().split("\n");
						for(String piece : pieces)
						{
							String remains = piece;							
							while(!remains.isEmpty())
							{					
								String rest = "";
								if (remains.length()>32) {
									rest = remains.substring(32);
									remains = remains.substring(0,32);
								} 
								builder.append(remains.getBytes(charset));
								remains = rest;								
							}
						}
					}
				}
			}
			
			builder.append("================================".getBytes(charset));
			
			s = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
			String t = app.getQuantityFormat().format(stockRequest.getTotalQuantity());
			paddingLeft = 32 - t.length() - s.length();
			ps = repeat(" ", paddingLeft);
			builder.append((s + ps + t).getBytes(charset));
			
			// end here
			builder.appendLineFeed();
			builder.appendLineFeed();
			builder.appendLineFeed();
			builder.appendLineFeed();
			
			// After the four line feeds, the paper is fed and then partially cut.
			builder.appendCutPaper(StarPrinter.CutType.PartialCutWithFeed);
			
		} catch (EposException e){
		    e.printStackTrace();	
		}
        
        return builder.getCommands(); 
	}
	
	/**
	 * A write failure is printed and rethrown to the caller, but the finally block releases the
	 * port first. A failure while releasing is only printed.
	 */
	public void send() throws StarIOPortException {
        try{    
            byte[] data = buildReceipt();
            sender.writePort(data, 0, data.length);
        }
        catch(StarIOPortException e){
            e.printStackTrace();
            throw e;
        }
        finally{
            if(sender != null) {
                try{
                    StarIOPort.releasePort(sender);
                    sender = null;
                }
                catch(StarIOPortException e){
                   e.printStackTrace();
                }
            }
        }
    }
	
	/**
	 * Returns an empty string when n is zero or less.
	 */
	public String repeat(String s, int n) {
	    StringBuffer sb = new StringBuffer();
	    for(int i = 1; i <= n; i++) {
	        sb.append(s);
	    }
	    return sb.toString();
	}
}
