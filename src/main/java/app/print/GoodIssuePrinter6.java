/*
 * Prints a goods-issue slip as plain text on a 32-column Bluetooth printer through a
 * PrinterInstance session. The constructor opens the connection at once and records whether it
 * succeeded. printGoodIssue then writes the title, store, date and number, the optional partner
 * block, one row per line with its wrapped description and notes, and the total quantity. It
 * closes the session at the end. Centring and right alignment are built from space runs made by
 * repeat, and a fresh connect is needed before a second slip because the session is cleared after
 * printing.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import java.text.DecimalFormat;
import java.util.Date;

import app.printer.PrinterInstance;

public class GoodIssuePrinter6 {
	/**
	 * Set by connect from PrinterInstance.getInstance. printGoodIssue closes it and sets it to
	 * null, so it serves one slip unless connect runs again.
	 */
	public PrinterInstance session;
	/**
	 * Holds the result of openConnection. When false, printGoodIssue returns without printing or
	 * logging anything.
	 */
	private boolean connected;
	private boolean copy = false;
	private DecimalFormat decimalFormat = new DecimalFormat("##.##");
	private BluetoothDevice device;
	private GoodIssue goodIssue;
	private iReapApplication app;
		
	public GoodIssuePrinter6(BluetoothDevice device, GoodIssue goodIssue, iReapApplication app) {
		this.device = device;
		this.goodIssue = goodIssue;
		this.app = app;
		
		connect(device);
	}
	
	public void connect(BluetoothDevice device)
	{
        // Replaces any earlier session with the one for this device. Its openConnection result,
        // not an exception, decides whether a later print proceeds.
        session = PrinterInstance.getInstance(device,null);
        
		new StringBuilder().append("Mulai Connect").append(new Date().toString());
		connected = session.openConnection();
		new StringBuilder().append("Sudah Connect").append(new Date().toString());
		session.flush();
	}
	
	public void printGoodIssue() {
		if (connected) {
			try {
				session.printText("\n");
				app.getPrintLogo();
		        
				// Centres the title in 32 columns. A 20-character title gives (32 - 20) / 2 = 6
				// leading spaces. A title wider than 32 gives a negative count, which repeat turns
				// into no padding.
				String repeat = repeat(" ",(32 - ("* * * "+app.getResources().getString(R.string.text_printissue_name)+" * * *").length()) / 2);
				session.printText(repeat+"* * * "+app.getResources().getString(R.string.text_printissue_name)+" * * *");
				session.printText("\n");
		        
				session.printText("\n");
				session.printText(app.getStoreName());
				session.printText("\n");
				session.printText("================================");
				session.printText("\n");
				session.printText(app.getResources().getString(R.string.text_printissue_date)+" : "+app.getDateFormat().format(goodIssue.getDocDate()));
				session.printText("\n");
				// Pads "No" to the width of the date label so the two colons line up. A
				// 4-character label gives 4 - 2 = 2 spaces, making "No" plus two spaces as wide as
				// the label.
				repeat = repeat(" ",app.getResources().getString(R.string.text_printissue_date).length()-2);
				session.printText("No"+repeat+" : "+goodIssue.getDocNum());
				session.printText("\n");
				 
				// The whole partner block is skipped when there is no partner. With a partner, the
				// address parts print only when the address setting is on, and each empty or null
				// part is left out.
				if(goodIssue.getPartner()!=null) {
					session.printText(app.getResources().getString(R.string.text_receipt_supplier)+": "+goodIssue.getPartner().getName());
					session.printText("\n");
					if(app.getPrintCustomerAddress()){
						if(goodIssue.getPartner().getAddress()!=null && !goodIssue.getPartner().getAddress().isEmpty()) {
							session.printText(goodIssue.getPartner().getAddress());
							session.printText("\n");
						}
						if(goodIssue.getPartner().getCity()!=null && !goodIssue.getPartner().getCity().isEmpty()) {
							session.printText(goodIssue.getPartner().getCity());
							session.printText("\n");
						}
						if(goodIssue.getPartner().getState()!=null && !goodIssue.getPartner().getState().isEmpty()) {
							session.printText(goodIssue.getPartner().getState());
							session.printText("\n");
						}
						if(goodIssue.getPartner().getCountry()!=null && !goodIssue.getPartner().getCountry().isEmpty()) {
							session.printText(goodIssue.getPartner().getCountry());
							session.printText("\n");
						}
						if(goodIssue.getPartner().getPostal()!=null && !goodIssue.getPartner().getPostal().isEmpty()) {
							session.printText(goodIssue.getPartner().getPostal());
							session.printText("\n");
						}
				    }
				}
				session.printText("================================");
				session.printText("\n");
				
				     
				for (GoodIssue.Line line : goodIssue.getLines()) {
					// The right side of the item row is the optional unit in parentheses followed
					// by the formatted quantity. The item code fills the left and spaces fill the
					// middle. Example: code "A100" and " (pcs) 5" leave 32 - 4 - 8 = 20 spaces. If
					// the two together exceed 32, no spaces are added and the row runs past the
					// width.
					String desc = line.getArticle().getUom().isEmpty() ?  "" : ( " ("+line.getArticle().getUom()+") " );
					desc += app.getQuantityFormat().format(line.getQuantity());
					repeat = repeat(" ",(32 - line.getArticle().getItemCode().length()-desc.length()));
					session.printText(line.getArticle().getItemCode()+repeat+desc);
					session.printText("\n");
					
					// Cuts the description into rows of 32 characters, so 70 characters print as
					// 32, 32 and 6. An empty description prints no rows, and a null one throws and
					// ends the slip through the catch below.
					desc = line.getArticle().getDescription();
					while (desc.length()>0) {
						String printText = "";
						if (desc.length()>( 32 )) {
							printText = desc.substring(0, 32 );
							desc = desc.substring( 32 );
						} else {
							printText = desc;
							desc = "";
						}
						session.printText(printText);
						session.printText("\n");
					}
					
					if(line.getNote()!=null && !line.getNote().isEmpty()) {
						session.printText(("note : "));
						session.printText("\n");
						// Each note line wraps in the same way. Empty lines from consecutive
						// newlines print nothing, and split drops any trailing empty ones.
						for (String item : line.getNote().split("\n")) {
							desc = item;
							while (!desc.isEmpty()) {
								String printText = "";
								if (desc.length()>( 32)) {
									printText = desc.substring(0, 32);
									desc = desc.substring( 32);
								} else {
									printText = desc;
									desc = "";
								}
								session.printText(printText);
								session.printText("\n");
							}
						}
					}
				}
				session.printText("================================");
				session.printText("\n");
				
        		String amountString = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				// Right-aligns the total. The padding is 32 minus the lengths of the label and the
				// formatted number.
				amountString = amountString + repeat(" ",(32 - (app.getQuantityFormat().format(goodIssue.getTotalQuantity()).length() + amountString.length()))) + app.getQuantityFormat().format(goodIssue.getTotalQuantity());
				session.printText(amountString);
				session.printText("\n");
				
				session.printText("\n");
				session.printText("\n");
				session.printText("\n");
			} catch (Exception ex) {
				// A failure partway through is logged and the rest of the slip is skipped. The
				// session is still closed afterwards, because the close sits outside the try.
				Log.e(getClass().getName(),String.valueOf(ex.getMessage()),ex);
			}
		    session.close();
		    session = null;
		}
	}
	
	/**
	 * Appends str count times. A zero or negative count returns an empty string, so text wider
	 * than 32 columns gets no padding instead of an error.
	 */
	public String repeat(String str, int times) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 1 ; i<=times ; i++) {
			buffer.append(str);
		}
		return buffer.toString();
	}
	
	public void setCopy(boolean copy) {
		this.copy = copy;
	}
}
