/*
 * Prints a held order, given as a Hold, on a device ReceiptPrinter in 48-column text. Each piece
 * of text is sent with printText and followed by feed calls. The output has the store name, the
 * current date and time, the order number, the staff name when enabled and set through setUser,
 * each item with its quantity and optional note, and the total quantity. The printer is opened and
 * closed inside print.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import device.ReceiptPrinter;

import java.util.Date;

public class HoldPrinter {

	private Hold hold;
	private iReapApplication app;
	private User user;
	/**
	 * Static, so all HoldPrinter instances share it. Each constructor replaces it, and print sets
	 * it to null, so each print needs a newly constructed HoldPrinter.
	 */
	static ReceiptPrinter printer;

	public HoldPrinter(Hold hold, iReapApplication app) {
		this.hold = hold;
		this.app = app;
		printer = new ReceiptPrinter();
	}

	public void print() {
		// Only a return value of 0 from open() leads into printing; any other value is just
		// logged.
		if (printer.open()==0)
		{
			try
			{
				printer.printText("", 0, 0, 0);
				printer.feed(1);
				printer.printText(app.getStoreName(), 0, 0, 0);
				printer.feed(1);
				printer.printText("================================================",0,0, 0);
				printer.feed(1);
				// Prints the time of printing from new Date(), not a date stored on the hold.
				printer.printText(app.getResources().getString(R.string.text_printorder_date) +": " + app.getDateTimeFormat().format(new Date()), 0, 0, 0);
			    printer.feed(1);
			    printer.printText(app.getResources().getString(R.string.text_printorder_name) + ": " + hold.getDocNum(), 0,0, 0);
				printer.feed(1);
				// The staff line needs both the setting to be on and setUser to have been called
				// with a non-null user.
				if(app.getPrintUserLogin() && getUser()!=null) {
					printer.printText(app.getResources().getString(R.string.text_receipt_staff) + ": " + getUser().getFullName(), 0, 0, 0);
					printer.feed(1);
				}
				printer.printText("================================================", 0, 0, 0);
			    printer.feed(1);
				for (Hold.Line l : hold.getLines()) {
					if(app.getPrintItemCode()) {
						printer.printText(l.getArticle().getItemCode(), 0, 0, 0);
				    	printer.feed(1);
				    }
					String desc = l.getArticle().getDescription();
					String piece,rest;
					// Same 48-character wrapping as the note text: a 100-character description
					// prints as 48, 48 and 4 characters.
					while(desc.length()>0)
					{
						if(desc.length()>48) {
							piece = desc.substring(0, 48);
							rest=desc.substring(48);
							desc=rest;
						} else {
							piece=desc;
							desc="";
						}
						printer.printText(piece, 0, 0, 0);
						printer.feed(1);
					}
					// The unit follows the formatted quantity after one space. With an empty unit,
					// the line ends in a trailing space.
					String sLine = app.getResources().getString(R.string.text_printorder_qty) + ": " + app.getQuantityFormat().format(l.getQuantity()) +" "+l.getArticle().getUom();
					printer.printText(sLine, 0, 0, 0);
					printer.feed(1);
					if(app.getPrintNote() && l.getNote()!=null && !l.getNote().isEmpty()) {
						// The "*) " prefix is added before splitting, so only the first line of a
						// multi-line note carries it.
						for(String note : ("*) "+l.getNote()).split("\n")) {
							String note_desc = note,note_piece,note_rest;
							while (!note_desc.isEmpty()) {
								if (note_desc.length() > 48) {
									note_piece = note_desc.substring(0, 48);
									note_rest = note_desc.substring(48);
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
				printer.printText("================================================", 0, 0, 0);
				printer.feed(1);
				String totalLabel = "";
				totalLabel = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				int i = totalLabel.length();
				String totalQty = app.getQuantityFormat().format(hold.getTotalQuantity());
				// One fixed space, not right-alignment as in the receipt printers, so the total
				// sits just after the label.
				String space = repeat(" ", 1);
				printer.printText(totalLabel+space+totalQty, 0, 0, 0);
			    printer.feed(1);
			    printer.printText("", 0, 0, 0);
			    printer.feed(1);
			    printer.printText(" ", 0, 0, 0);
			    printer.feed(2);
			}
			catch (Exception e)
			{
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
	    	// The close happens here, after any exception has been logged. Setting the field to
	    	// null clears the shared static reference.
	    	printer.close();
	    	printer = null;
		}
		else
		{
			Log.e(getClass().getName(), "cannot connect to printer");
		}

	}
	
    public String repeat(final String c,final int i) {
    	final StringBuffer s = new StringBuffer();
    	for (int j = 1; j <= i; j++) {
    		s.append(c);
    	}
    	return s.toString();
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(User user) {
		this.user = user;
	}

}
