/*
 * Prints a held order as text on a 31-column Bluetooth printer through a BluetoothPrinter wrapper.
 * The constructor only creates the wrapper. print connects and resets the printer, then writes the
 * store name, the current date and time, the order number and an optional staff name. Then, per
 * line, it writes the optional item code, the description wrapped at 31, the quantity with unit
 * and an optional note, and finishes with the total quantity before closing. setUser has to be
 * called before print for the staff line to appear, and print clears the printer field, so each
 * instance prints only once.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import bluetooth.BluetoothPrinter;

import java.text.DecimalFormat;
import java.util.Date;

public class HoldPrinter31 {

	private final BluetoothDevice device;
	private BluetoothPrinter printer;
	private final iReapApplication app;

	private final Hold hold;
	private User user;
	private final DecimalFormat amountFormat = new DecimalFormat("##.##");

	public HoldPrinter31(BluetoothDevice device, Hold hold, iReapApplication app) {
		this.device = device;
		this.hold = hold;
		this.app = app;

		printer = new BluetoothPrinter();
	}

	public void print() {

		if(printer.connect(device)) {

				try {

					printer.reset();
					printer.printLine(app.getStoreName());
					printer.printBytes("===============================".getBytes());

					// The printed date is the time of printing, formatted with the date-time
					// format, not a date read from the hold.
					printer.printLine(app.getResources().getString(R.string.text_printorder_date)+": "+app.getDateTimeFormat().format(new Date()));
					printer.printLine(app.getResources().getString(R.string.text_printorder_name)+": "+hold.getDocNum());

					// The staff row needs both the print-user setting and a user supplied through
					// setUser.
					if(app.getPrintUserLogin() && getUser()!=null) {
						printer.printLine(app.getResources().getString(R.string.text_receipt_staff)+": "+ getUser().getFullName());
					}

					printer.printBytes("===============================".getBytes());

					for(Hold.Line line: hold.getLines()) {

						if (app.getPrintItemCode()) {
							printer.printLine(line.getArticle().getItemCode() );
						}

						String itemName = line.getArticle().getDescription();

						// Splits the description into 31-character chunks. Full-width chunks go
						// out through printBytes, and only a shorter final chunk uses printLine. A
						// 70-character name is sent as 31 and 31 through printBytes, then 8
						// through printLine.
						while(itemName.length() > 0) {

							if (itemName.length() > 31) {
								String itemLine = itemName.substring(0,31);
								itemName = itemName.substring(31);
								printer.printBytes(itemLine.getBytes());
							} else {

								if (itemName.length() == 31) {
									printer.printBytes(itemName.getBytes());
								} else {
									printer.printLine(itemName);
								}

								itemName = "";
							}

						}

						String itemLine = app.getResources().getString(R.string.text_printorder_qty)+": "+app.getQuantityFormat().format(line.getQuantity())+ " "+line.getArticle().getUom();
						printer.printLine(itemLine);

						// The note is wrapped only when the note setting is on. Only the first
						// part after the newline split gets the "*) " prefix. Each part is wrapped
						// at 31 and printed with printLine.
						if(app.getPrintNote()) {
							if(line.getNote()!=null && !line.getNote().isEmpty()) {
								itemName = "*) "+line.getNote();
								String[] itemNames = itemName.split("\n");

								for(String subItemName:itemNames) {
									while(!subItemName.isEmpty()) {
										if (subItemName.length() > 31) {
											itemLine = subItemName.substring(0,31);
											subItemName = subItemName.substring(31);
										} else {
											itemLine = subItemName;
											subItemName = "";
										}
										printer.printLine(itemLine);
									}
								}
							}
						}

					}

					printer.printBytes("===============================".getBytes());

					// total quantity line
					String itemLine = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";

					String totalValue = app.getQuantityFormat().format(hold.getTotalQuantity());

					// The total is separated from its label by one space and is not right-aligned.
					itemLine += repeat(" ",1)+totalValue;
					printer.printLine(itemLine);


					printer.printLine("");
					printer.printLine("");
					printer.feed();


				} catch (Exception ex) {
					Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
				}

				printer.close();
			// Clearing the field means a later print call on this instance has no printer to
			// connect.
			printer = null;

		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Returns pad repeated count times; a count of zero or less gives an empty string.
	 */
	public String repeat(String pad, int count) {
		StringBuilder buf = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			buf.append(pad);
		}
		return buf.toString();
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
