/*
 * Prints a goods-receipt document as plain 32-column text to a Bluetooth printer. The constructor
 * opens the connection at once through connect, which stores the printer and the connected flag.
 * print then checks that flag and writes the header, store name, date, document number, an
 * optional supplier block, one block per receipt line and a total quantity. It finally closes the
 * printer and clears the field, so connect has to be called again before a second print. Every
 * right-aligned or centered row is padded by hand with repeat against a fixed width of 32.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

import app.printer.PrinterInstance;

import java.text.DecimalFormat;
import java.util.Date;

public class GoodReceiptPrinter12 {

	private BluetoothDevice device;
	public PrinterInstance printer;
	private iReapApplication app;
	/**
	 * Holds the result of openConnection from the last connect call; print refuses to write
	 * anything while it is false.
	 */
	private boolean connected;
	private DecimalFormat amountFormat = new DecimalFormat("##.##");
	private GoodReceipt receipt;
	private boolean copy = false;
	
	public GoodReceiptPrinter12(BluetoothDevice device, GoodReceipt receipt, iReapApplication app) {
		this.device = device;
		this.receipt = receipt;
		this.app = app;
		
		connect(device);
	}
	
	/**
	 * Gets a printer instance for the given device and opens its connection, recording success in
	 * connected. The constructor calls this method, so the link is already open before print is
	 * called.
	 */
	public void connect(BluetoothDevice btDevice) {
		printer = PrinterInstance.getInstance(btDevice, null);
		new StringBuilder().append("Mulai Connect").append(new Date().toString());
		connected = printer.openConnection();
		new StringBuilder().append("Sudah Connect").append(new Date().toString());

		printer.flush();
	}
	
	
	public void print() {
		
		// A failed connection returns early, so nothing is printed and close is never reached for
		// this attempt.
		if (!connected) {
			Log.e(getClass().getName(), "cannot connect to printer");
			return;
		}

		// print text
		try {

			app.getPrintCustomerAddress();

			// print header
			String headerText = "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *";
			// Centers the header in 32 columns. With a 10-character title the text is 6 + 10 + 6 =
			// 22 characters, so (32 - 22) / 2 = 5 leading spaces. Integer division puts any odd
			// leftover space on the right. A header longer than 32 gives a negative count, and
			// repeat then adds no spaces.
			int spaceCount = (32 - headerText.length()) / 2;
			headerText = repeat(" ",spaceCount) + headerText;
			printer.printText(headerText);
			printer.printText("\n");
			printer.printText("\n");

			
			// print store name
			printer.printText(app.getStoreName());

			printer.printText("\n");

			printer.printText("================================");
			printer.printText("\n");

			// The date row has no line break of its own; the break printed before the number row
			// ends it.
			String itemLine = app.getResources().getString(R.string.text_printissue_date)+" : "+app.getDateFormat().format(receipt.getDocDate());
			printer.printText(itemLine);

			itemLine = "No";
			// Pads "No" so that its colon lines up with the date label's colon. For a 4-character
			// date label, 4 - 2 = 2 spaces are added. A label shorter than 2 gives a negative
			// count and no padding.
			itemLine +=repeat(" ", app.getResources().getString(R.string.text_printissue_date).length() - 2);
			itemLine += " : "+receipt.getDocNum();
			printer.printText("\n");
			printer.printText(itemLine);
			printer.printText("\n");

			// The supplier block appears only when a partner is set. Its address parts also need
			// the customer-address setting, and each part is skipped when it is null or empty.
			if (receipt.getPartner() != null) {
				itemLine = app.getResources().getString(R.string.text_receipt_supplier) + ": " + receipt.getPartner().getName();
				
				printer.printText(itemLine);
				printer.printText("\n");
				
				if(app.getPrintCustomerAddress()) {
					if(receipt.getPartner().getAddress()!=null && !receipt.getPartner().getAddress().isEmpty()) {
						printer.printText(receipt.getPartner().getAddress());
						printer.printText("\n");
					}
							
					if(receipt.getPartner().getCity()!=null && !receipt.getPartner().getCity().isEmpty()) {
						printer.printText(receipt.getPartner().getCity());
						printer.printText("\n");
					}
					
					if(receipt.getPartner().getState()!=null && !receipt.getPartner().getState().isEmpty()) {
						printer.printText(receipt.getPartner().getState());
						printer.printText("\n");
					}
					
					if(receipt.getPartner().getCountry()!=null && !receipt.getPartner().getCountry().isEmpty()) {
						printer.printText(receipt.getPartner().getCountry());
						printer.printText("\n");
					}

					if(receipt.getPartner().getPostal()!=null && !receipt.getPartner().getPostal().isEmpty()) {
						printer.printText(receipt.getPartner().getPostal());
						printer.printText("\n");
					}
				}
			}
			
			printer.printText("================================");
			printer.printText("\n");
			
			// For each line the code prints three things: the item code on the left with unit and
			// quantity right-aligned on the same row, then the description wrapped at 32
			// characters, then any note.
			for(GoodReceipt.Line line: receipt.getLines()) {
				
				// The unit goes in parentheses with spaces around it, and an empty unit is left
				// out. A null unit throws here, and the catch below then ends the printout.
				itemLine = (!line.getArticle().getUom().isEmpty()?" ("+line.getArticle().getUom()+") ":"");
				itemLine += app.getQuantityFormat().format(line.getQuantity());
				// The padding fills the row to 32. Item code "A100" (4 characters) and right part
				// " (pcs) 5" (8 characters) leave 32 - 12 = 20 spaces. If the two together pass
				// 32, no spaces are added and the row runs past the width.
				int itemLength = line.getArticle().getItemCode().length() + itemLine.length();
				itemLine = repeat(" ",32 - itemLength)+itemLine;
				itemLine = line.getArticle().getItemCode() +itemLine;
				printer.printText(itemLine);
				printer.printText("\n");

				itemLine = line.getArticle().getDescription();
				// Cuts the description into 32-character pieces, one per row. A 70-character text
				// prints as rows of 32, 32 and 6. An empty description prints no row.
				while(itemLine.length() > 0) {
					if (itemLine.length() > 32) {
						String text = itemLine.substring(0,32);
						itemLine = itemLine.substring(32);
						printer.printText(text);
						printer.printText("\n");
					} else {
						printer.printText(itemLine);
						printer.printText("\n");
						itemLine = "";
					}
				}
				
				// The note goes under its own "note :" row. It is split on newlines so that each
				// part wraps separately at 32. Empty parts, such as blank lines, produce no output
				// because the inner loop does not run.
				if(line.getNote()!=null && !line.getNote().isEmpty()) {
					itemLine = "note : ";
					printer.printText(itemLine);
					printer.printText("\n");
					
					itemLine = line.getNote();
					String[] itemNames = itemLine.split("\n");

					for(String subItemName:itemNames) {
						while(!subItemName.isEmpty()) {
							if (subItemName.length() > 32) {
								itemLine = subItemName.substring(0,32);
								subItemName = subItemName.substring(32);
							} else {
								itemLine = subItemName;
								subItemName = "";
							}
							printer.printText(itemLine);
							printer.printText("\n");

						}
					}
				}

			}
	
			printer.printText("================================");
			printer.printText("\n");
			
			// total line
			itemLine = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
			String totalValue = app.getQuantityFormat().format(receipt.getTotalQuantity());
			// Right-aligns the total: a label "Total: " (7 characters) and a value "12" leave 32 -
			// 2 - 7 = 23 spaces between them.
			itemLine += repeat(" ",32 - (totalValue.length())-itemLine.length()) + totalValue;
			
			printer.printText(itemLine);
			printer.printText("\n");
			
			printer.printText("\n");
			printer.printText("\n");
			printer.printText("\n");
			printer.printText("\n");
			printer.printText("\n");
			
		} catch (Exception ex) {
			Log.e(getClass().getName(), String.valueOf(ex.getMessage()), ex);
		}
		// Runs after success or after a caught failure. The field is then null, so this object
		// cannot print again without a new connect.
		printer.close();
		printer= null;

	}
	
	/**
	 * Returns pad repeated count times. A count of zero or less returns an empty string, which is
	 * what leaves overlong rows without padding.
	 */
	public String repeat(String pad, int count) {
	    StringBuffer buf = new StringBuffer();
	    for (int i = 1; i <= count; i++) {
	        buf.append(pad);
	    }
	    return buf.toString();
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}
}
