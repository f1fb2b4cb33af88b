/*
 * Prints a ticket for a Hold on a Bluetooth printer with 32-column lines. printHold connects, then
 * writes the store name, the current date and time, the document number and the staff name when
 * enabled and set. For each line it adds the optional item code, the wrapped description, the
 * quantity with its unit and an optional note, then ends with the total quantity and disconnects.
 * setStaff must be called before printHold for the staff line to appear.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

public class HoldOrderPrinter {
	
	private BluetoothPrinter printer;
	private User staff;
	private final DecimalFormat decimalFormat = new DecimalFormat ("##.##");
	private final Hold hold;
	private final BluetoothDevice device;
	private final iReapApplication app;

	/**
	 * No connection is made here; it is opened only when printHold runs.
	 */
	public HoldOrderPrinter(BluetoothDevice device, Hold hold, iReapApplication app) {
		this.device = device;
		this.hold = hold;
		this.app = app;
		printer = new BluetoothPrinter();
	}
	
	public void printHold() {
		if (printer.connect(device)) {
			try {
				printer.init();
				printer.printLine(app.getStoreName());
				
				// The 32-character separator fills a whole row and is sent with write, without an
				// added line break.
				String line = "================================";
				printer.write(line.getBytes());
				// Stamps the time of printing, not a date taken from the hold.
				printer.printLine(app.getResources().getString(R.string.text_printorder_date) + ": " + app.getDateTimeFormat().format(new Date()));
				printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + hold.getDocNum());			
				if (app.getPrintUserLogin()) {
					if (this.getStaff() != null) {
						printer.printLine(app.getResources().getString(R.string.text_receipt_staff) + ": " + this.getStaff().getFullName());
					}
				}
				printer.write(line.getBytes());
				
				for (Hold.Line billLine : this.hold.getLines()) {
					if (app.getPrintItemCode()) {
						printer.printLine(billLine.getArticle().getItemCode());				
					}
					String desc = billLine.getArticle().getDescription();
					// Full 32-character chunks, and a last chunk of exactly 32, go out with write
					// and no line break. A shorter final chunk uses printLine. A 70-character
					// description is sent as 32, 32 and 6.
					while (desc.length() > 0) {				
						if (desc.length() > 32){
							String subStr = desc.substring(0, 32);
							desc = desc.substring(32);
							printer.write(subStr.getBytes());
						} else {
							if (desc.length() == 32) {
								printer.write(desc.getBytes());
							} else {
								printer.printLine(desc);
							}
							desc = "";
						}
					}
	
					String qty = app.getResources().getString(R.string.text_printorder_qty) + ": " + app.getQuantityFormat().format(billLine.getQuantity()) + " " + billLine.getArticle().getUom();
					printer.printLine(qty);

					if (app.getPrintNote() && billLine.getNote() != null && !billLine.getNote().isEmpty()) {
						// The "*) " mark is added before the split, so only the first note line
						// carries it. A 40-character note becomes 43 characters and prints as 32,
						// then 11.
						line = "*) " + billLine.getNote();
						String[] array = line.split("\n");

					    for (String noteLine : array) {
					    	while (!noteLine.isEmpty())
					    	{
					    		String rest = "";

						    	if (noteLine.length() > 32) {
									rest = noteLine.substring(32);
									noteLine = noteLine.substring(0, 32);
								}

								printer.printLine(noteLine);
								noteLine = rest;
					    	}
					    }
					}
				}
	
				line =  "================================";			

				printer.write(line.getBytes());
				String totalQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				int totalQtyLength = totalQty.length();
				String strQty = app.getQuantityFormat().format(this.hold.getTotalQuantity());
				// The total is not right-aligned here: a single space separates the label from the
				// value.
				totalQty += repeatString(" ", 1) + strQty;
				printer.printLine(totalQty);
				
				printer.printLine("");
				printer.printLine("");
				
			    printer.flush();
				
			} catch (Exception ex) {
				Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
			}
			
			// Runs after success or a logged exception. printer is null afterwards, so this
			// instance prints once.
			printer.disconnect(); //disconnect
			printer = null;
		} else {
			Log.e(this.getClass().getName(), "cannot connect to printer");			
		}

	}

	public String repeatString(String doThis, int times){
	    StringBuilder sb = new StringBuilder();
	    for (int i = 1; i <= times; i++)
	        sb.append(doThis);
	    return sb.toString();
	}

	public User getStaff() {
		return staff;
	}

	public void setStaff(User staff) {
		this.staff = staff;
	}

}
