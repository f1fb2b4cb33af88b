/*
 * Prints an order slip for a Hold through a Bluetooth PrinterInstance on a 32-column layout. The
 * constructor connects at once and stores the outcome in connected, which printOrder checks.
 * printOrder writes a header with the store name, the current date and time, the document number
 * and an optional staff name. It then writes each line's optional item code, wrapped description,
 * quantity with unit and optional note, and finally the hold's total quantity. setUser must be
 * called before printOrder for the staff line to appear, and that line also needs the
 * application's user-login print setting; printOrder closes the connection and sets printer to
 * null when done.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import app.printer.PrinterInstance;

import java.text.DecimalFormat;
import java.util.Date;

public class HoldOrderPrinter3 {
	private User user;
	private Hold hold;
	private iReapApplication app;
	/**
	 * Obtained from PrinterInstance.getInstance in connect and set to null by printOrder after
	 * closing.
	 */
	public PrinterInstance printer;
	private boolean connected;
	private DecimalFormat decimalFormat = new DecimalFormat("##.##");

	public HoldOrderPrinter3(final BluetoothDevice device, final Hold hold, final iReapApplication app) {
		this.hold = hold;
		this.app = app;
		this.connect(device);
	}

	/**
	 * connected records whether openConnection succeeded, and printOrder checks only this flag.
	 */
	public void connect(final BluetoothDevice device) {
		this.printer = PrinterInstance.getInstance(device, null);
		new StringBuilder().append("Mulai Connect").append(new Date().toString());
		this.connected = this.printer.openConnection();
		new StringBuilder().append("Sudah Connect").append(new Date().toString());
		this.printer.flush();
	}

	public void printOrder() {
		if (this.connected) {
			try {
				new StringBuilder().append("Dalam Print").append(new Date().toString());
				this.app.getPrintCustomerAddress();
				if (!"".equals(this.app.getPrintHeaderTitle())) {
					this.printer.printText(this.app.getPrintHeaderTitle());
					this.printer.printText("\n");
				}
				this.printer.sendEscape(13, 0);
				this.printer.printText(this.app.getStoreName());
				this.printer.printText("\n");
				this.printer.printText("================================");
				this.printer.printText("\n");
				this.printer.printText(this.app.getResources().getString(R.string.text_printorder_date) + ": "
						+ this.app.getDateTimeFormat().format(new Date()));
				this.printer.printText("\n");
				this.printer.printText(this.app.getResources().getString(R.string.text_printorder_name) + ": "
						+ this.hold.getDocNum());
				this.printer.printText("\n");
				if (this.app.getPrintUserLogin() && this.getUser() != null) {
					this.printer.printText(this.app.getResources().getString(R.string.text_receipt_staff) + ": "
							+ this.getUser().getFullName());
					this.printer.printText("\n");
				}
				this.printer.printText("================================");
				this.printer.printText("\n");
				for (final Hold.Line line : this.hold.getLines()) {
					if (this.app.getPrintItemCode()) {
						this.printer.printText(line.getArticle().getItemCode());
						this.printer.printText("\n");
					}
					// Wraps the description into 32-character rows, each followed by a newline: a
					// 70-character description prints as rows of 32, 32 and 6 characters, and an
					// empty description prints no row.
					for (String desc = line.getArticle().getDescription(); desc.length() > 0;) {
						if (desc.length() > 32) {
							final String print = desc.substring(0, 32);
							desc = desc.substring(32);
							this.printer.printText(print);
						} else {
							this.printer.printText(desc);
							desc = "";
						}
						this.printer.printText("\n");
					}
					String tmp = this.app.getResources().getString(R.string.text_printorder_qty) + ": ";
					final String tmpsp = this.app.getQuantityFormat().format(line.getQuantity()) + " "
							+ line.getArticle().getUom();
					final String priceqty = tmp + tmpsp;
					this.printer.printText(priceqty);
					this.printer.printText("\n");
					if (this.app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
						// The "*) " prefix is added before splitting, so only the first segment
						// carries the marker. Each newline-separated segment is then cut into
						// 32-character rows, and empty segments print nothing because the while
						// loop skips them.
						final String[] notelist = ("*) " + line.getNote()).split("\n");
						for (final String note : notelist) {
							String piece = note;
							while (!piece.isEmpty()) {
								String rest = "";
								if (piece.length() > 32) {
									final String head = piece.substring(0, 32);
									rest = piece.substring(32);
									piece = head;
								}
								this.printer.printText(piece);
								this.printer.printText("\n");
								piece = rest;
							}
						}
					}
				}
				this.printer.printText("================================");
				this.printer.printText("\n");
				final String tmpright = this.app.getResources().getString(R.string.text_receipt_totalquantity)
						+ ": ";
				final int leftWidth2 = 48 - tmpright.length();
				final String tmpleft = this.app.getQuantityFormat().format(this.hold.getTotalQuantity());
				// Label and total quantity are joined by a single space rather than padded to the
				// right edge.
				final String sprightsp = this.repeatString(" ", 1);
				this.printer.printText(tmpright + sprightsp + tmpleft);
				this.printer.printText("\n");
				// Six line feeds follow the last text to advance the paper.
				this.printer.printText("\n");
				this.printer.printText("\n");
				this.printer.printText("\n");
				this.printer.printText("\n");
				this.printer.printText("\n");
			} catch (Exception e) {
				// Any exception stops the rest of the slip; String.valueOf logs "null" when the
				// exception has no message.
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			}
			// Runs after both a finished and an interrupted slip, so the connection is closed
			// either way.
			this.printer.close();
			this.printer = null;
			return;
		}
		Log.e(this.getClass().getName(), "cannot connect to printer");
	}

	/**
	 * Concatenates str the given number of times; zero or a negative count yields an empty string.
	 */
	public String repeatString(final String str, final int times) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= times; ++i) {
			sb.append(str);
		}
		return sb.toString();
	}

	public User getUser() {
		return this.user;
	}

	public void setUser(final User user) {
		this.user = user;
	}
}
