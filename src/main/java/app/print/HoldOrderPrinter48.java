/*
 * Prints the same hold order ticket as the 32-column variant, but for 48-column paper. Separators,
 * wrapped text and every other line all go through printText, and the ticket ends with two empty
 * lines before finishPrint. The caller builds the object, may call setStaff, then calls printHold
 * once. The printer field is nulled after disconnecting, and connection failures or exceptions
 * while printing are only logged.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

import bluetooth.BluetoothPrinter;

public class HoldOrderPrinter48 {
	
	private final BluetoothDevice device;
	private final Hold hold;
	private BluetoothPrinter printer;
	private final iReapApplication app;
	private User staff;
	private final DecimalFormat qtyFormat = new DecimalFormat("##.##");

	/**
	 * This class is used to print an ad-hoc hold order. For printer with 48 characters width.
	 * @param device print device
	 * @param hold item bought
	 * @param a application bean
	 */
	public HoldOrderPrinter48(BluetoothDevice device, Hold hold, iReapApplication a) {
		this.device = device;
		this.hold = hold;
		this.app = a;
		printer = new BluetoothPrinter();
	}
	
	public void printHold() {
		
		if (printer.connect(device)) {
			try {
				
				// Sets the wrap width for both descriptions and notes, matching the 48 '='
				// characters of each separator line.
				int maxLen = 48;
				
				printer.init();
				printer.printText(app.getStoreName());
				printer.printText("================================================");
				printer.printText(app.getResources().getString(R.string.text_printorder_date) + 
						": " + app.getDateTimeFormat().format(new Date()));
				printer.printText(app.getResources().getString(R.string.text_printorder_name) +
						": " + hold.getDocNum());
				// The staff line needs both the print-user-login setting and a staff set through
				// setStaff.
				if (app.getPrintUserLogin() && getStaff()!=null) {					
					printer.printText(app.getResources().getString(R.string.text_receipt_staff) + ": " + getStaff().getFullName());
				}
				printer.printText("================================================");
				
				// ct is declared once for all lines and cleared before each note piece, so no text
				// carries over between pieces.
				String ct = "";
				for (Hold.Line hl : hold.getLines()) {
					if (app.getPrintItemCode())
						printer.printText(hl.getArticle().getItemCode());

					
					// wrap the description at maxLen characters
					String itemLine = hl.getArticle().getDescription();
					
					String sdesc = "";
					// Each chunk of up to 48 characters is printed on its own line. Example: a
					// 100-character description prints 48, 48 and then 4 characters.
					while (itemLine.length()>0)
					{
						if (itemLine.length() > maxLen) {
							
							 sdesc = itemLine.substring(0, maxLen);
							 itemLine = itemLine.substring(maxLen);
							
						} else {
							
							sdesc = itemLine;
							itemLine = "";
							
						}
						
						printer.printText(sdesc);
					}
					
					

					
					itemLine = app.getResources().getString(R.string.text_printorder_qty) + 
							": "+
							app.getQuantityFormat().format(hl.getQuantity()) + " " +
							hl.getArticle().getUom();

					printer.printText(itemLine);
					
					// A note prints only if the note setting is on and the note is non-null and
					// non-empty.
					if (app.getPrintNote() && hl.getNote() != null && !hl.getNote().isEmpty()) {
						
						String tn = "*) "+ hl.getNote();
						
						
						// Splitting on newlines wraps each note line separately. The "*) " prefix
						// stays on the first piece and counts toward its 48 characters; an empty
						// piece prints nothing.
						String [] notes = tn.split("\n");
						for (int i = 0, n = notes.length; i < n; i++)
						{
							ct="";
							String resit = notes[i];
							while (!resit.isEmpty()) {
								
								if (resit.length() > maxLen) {
									
									ct = resit.substring(0, maxLen);
									resit = resit.substring(maxLen);
									
								} else {
									
									ct = resit;
									resit = "";
									
								}
								
								printer.printText(
										ct
										);
							}
						}
					}
				} //for lines
				
				printer.printText("================================================");
				String amm = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				int len = amm.length();
				String v = app.getQuantityFormat().format(hold.getTotalQuantity());
				// The total quantity follows the label after one space; it is not right-aligned.
				amm += this.repeat(" ", 1) + v;

				printer.printText(
						amm
						);
				
				// Two empty lines feed paper before finishPrint.
				printer.printText("");
				printer.printText("");

				printer.finishPrint();
				
			} catch (Exception e) {
				// Any exception skips the rest of the ticket and is only logged; the disconnect
				// still runs.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			
			
			// Nulling the printer makes this object single-use.
			printer.disconnect();
			printer = null;
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	
    /**
     * Returns s repeated n times, or an empty string for n of zero or less.
     */
    public String repeat(String s, int n) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= n; i++) {
                    sb.append(s);
            }
           
            return sb.toString();
    }

    
	/**
	 * @return the staff
	 */
	public User getStaff() {
		return staff;
	}

	/**
	 * @param staff the staff to set
	 */
	public void setStaff(User staff) {
		this.staff = staff;
	}

}
