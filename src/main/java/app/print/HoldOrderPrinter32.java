/*
 * Prints a hold order on a 32-column Bluetooth printer. It prints a header with the store name,
 * the current date and time, the document number and optionally the staff name. For each hold line
 * it prints the optional item code, the description wrapped at 32 characters, the quantity with
 * its unit and an optional wrapped note. It ends with the total quantity and blank feed lines. The
 * caller builds the object, may call setStaff, then calls printHold once; printHold nulls the
 * printer field after disconnecting, so each object prints a single time.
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

public class HoldOrderPrinter32 {
	
	private final BluetoothDevice device;
	private final Hold hold;
	private BluetoothPrinter printer;
	private final iReapApplication app;
	/**
	 * Optional; the staff line is printed only when this is non-null and the app's
	 * print-user-login setting is on.
	 */
	private User staff;
	private final DecimalFormat qtyFormat = new DecimalFormat("##.##");

	/**
	 * This class is used to print an ad-hoc hold order
	 * @param device print device
	 * @param hold item bought
	 * @param a application bean
	 */
	public HoldOrderPrinter32(BluetoothDevice device, Hold hold, iReapApplication a) {
		this.device = device;
		this.hold = hold;
		this.app = a;
		printer = new BluetoothPrinter();
	}
	
	public void printHold() {
		
		// All printing and the disconnect happen only when connect succeeds; otherwise a log entry
		// is the only effect.
		if (printer.connect(device)) {
			try {
				printer.init();
				printer.printText(app.getStoreName());
				printer.printBytes("================================".getBytes());
				printer.printText(app.getResources().getString(R.string.text_printorder_date) + 
						": " + app.getDateTimeFormat().format(new Date()));
				printer.printText(app.getResources().getString(R.string.text_printorder_name) +
						": " + hold.getDocNum());
				if (app.getPrintUserLogin() && getStaff()!=null) {					
					printer.printText(app.getResources().getString(R.string.text_receipt_staff) + ": " + getStaff().getFullName());
				}
				printer.printBytes("================================".getBytes());
				
				for (Hold.Line hl : hold.getLines()) {
					if (app.getPrintItemCode())
						printer.printText(hl.getArticle().getItemCode());
					
					// wrap the description at 32 characters
					String itemLine = hl.getArticle().getDescription();
					
					String sdesc = "";
					// Full 32-character chunks go out with printBytes and a shorter tail with
					// printText. Example: a 70-character description sends two 32-character chunks
					// as bytes and a 6-character tail as text. A 64-character description takes
					// the longer-than-32 branch and then the exactly-32 branch, so printText is
					// never called.
					while (itemLine.length()>0)
					{
						if (itemLine.length() > 32) {
							
							 sdesc = itemLine.substring(0, 32);
							 itemLine = itemLine.substring(32);
							 printer.printBytes(sdesc.getBytes());
							
						} else if (itemLine.length() == 32) {
							
							 printer.printBytes(itemLine.getBytes());							 
							 itemLine = "";
							
						} else {
							
							printer.printText(itemLine);
							itemLine = "";
							
						}
					}
					
					

					
					itemLine = app.getResources().getString(R.string.text_printorder_qty) + 
							": "+
							app.getQuantityFormat().format(hl.getQuantity()) + " " +
							hl.getArticle().getUom();

					printer.printText(itemLine);
					
					// A note prints only when the note setting is on and the note is non-null and
					// non-empty; the "*) " prefix counts toward the first chunk's 32 characters.
					if (app.getPrintNote() && hl.getNote() != null && !hl.getNote().isEmpty()) {
						
						String tn = "*) "+ hl.getNote();
						
						String ct = "";
						// Each newline-separated piece is wrapped on its own. For example,
						// "ab\ncd" prints "*) ab" and then "cd". An empty piece, as from "\n\n",
						// prints nothing because the while loop never runs.
						String [] notes = tn.split("\n");
						for (int i = 0, n = notes.length; i < n; i++)
						{
							ct="";
							String resit = notes[i];
							while (!resit.isEmpty()) {
								
								if (resit.length() > 32) {
									
									ct = resit.substring(0, 32);
									resit = resit.substring(32);
									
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
				
				printer.printBytes("================================".getBytes());
				String amm = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				int len = amm.length();
				String v = app.getQuantityFormat().format(hold.getTotalQuantity());
				// The total is placed one space after the label, not right-aligned to the
				// 32-column width.
				amm += this.repeat(" ", 1) + v;

				printer.printText(
						amm
						);
				
				// Five 32-space lines feed blank paper out before finishPrint.
				printer.printBytes(repeat(" ", 32).getBytes());
				printer.printBytes(repeat(" ", 32).getBytes());
				printer.printBytes(repeat(" ", 32).getBytes());
				printer.printBytes(repeat(" ", 32).getBytes());
				printer.printBytes(repeat(" ", 32).getBytes());
				printer.finishPrint();
				
			} catch (Exception e) {
				// Any exception abandons the rest of the ticket, but the disconnect below still
				// runs.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			
			
			printer.disconnect();
			printer = null;
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	
    /**
     * Builds s repeated n times; n of zero or less gives an empty string.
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
