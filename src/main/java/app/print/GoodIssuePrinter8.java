/*
 * Prints a goods-issue slip as plain text on a 32-column printer through a PrinterInstance session
 * opened by the constructor. print checks the connection result, writes the header with store,
 * date, number and optional partner address, then one row per issue line with its wrapped
 * description and notes, and the right-aligned total. It finishes with blank lines and closes the
 * session. Alignment padding comes from repeat. Because the session is closed and cleared at the
 * end of print, the object needs connect again before another slip.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import app.printer.PrinterInstance;

import java.text.DecimalFormat;
import java.util.Date;

public class GoodIssuePrinter8 {

	/**
	 * Result of openConnection in connect. print refuses to run and logs an error when it is
	 * false.
	 */
	private boolean connected;

	private boolean printing = false;

	/**
	 * Obtained in connect and set to null at the end of print, so it supports one print per
	 * connect.
	 */
	public PrinterInstance printer;

	private BluetoothDevice device;

	private GoodIssue goodIssue;

	private DecimalFormat decimalFormat = new DecimalFormat("##.##");

	private iReapApplication app;

	public GoodIssuePrinter8(BluetoothDevice device, GoodIssue goodIssue,
			iReapApplication app) {
		this.device = device;
		this.goodIssue = goodIssue;
		this.app = app;
		this.connect(device);
	}

	public void connect(BluetoothDevice device) {
		// Replaces the current printer instance with the one for this device. Success is read from
		// openConnection's return value and flush follows the open.
		this.printer = PrinterInstance.getInstance(device, null);
		new StringBuilder().append("Mulai Connect")
				.append(new Date().toString());
		connected = this.printer.openConnection();
		new StringBuilder().append("Sudah Connect")
				.append(new Date().toString());
		this.printer.flush();
	}

	public void print()  {
		if (!connected) {
			Log.e(getClass().getName(), "cannot connect to printer");
			return;
		}
		try {
			app.getPrintCustomerAddress();

			String uppercase = "* * * "+app.getResources().getString(R.string.text_printissue_name)+" * * *";
			String whitespace;
			int lengthAllowed = 32-uppercase.length();
			// Half of the spare width goes to the left, so a 20-character title gets (32 - 20) / 2
			// = 6 spaces. A negative value gives no padding.
			int lengthAllowedLeft = lengthAllowed/2;
			whitespace = repeat(" ",lengthAllowedLeft);
			printer.printText(whitespace+uppercase);
			printer.printText("\n");
			printer.printText("\n");
			printer.printText(this.app.getStoreName());
			printer.printText("\n");
			printer.printText("================================");
			printer.printText("\n");
			printer.printText(app.getResources().getString(R.string.text_printissue_date)+" : "
					+ app.getDateFormat().format(goodIssue.getDocDate()));
			printer.printText("\n");
			// Makes "No" as wide as the date label so the colons align. A 4-character label adds 2
			// spaces.
			whitespace = repeat(" ",app.getResources().getString(R.string.text_printissue_date).length()-2);
			printer.printText("No"+whitespace+" : " + goodIssue.getDocNum());
			printer.printText("\n");
			if (goodIssue.getPartner() != null) {
				printer.printText(app.getResources().getString(R.string.text_receipt_supplier)+": " + goodIssue.getPartner().getName());
				printer.printText("\n");
				// Partner address lines depend on getPrintCustomerAddress(). Each one prints only
				// when it is non-null and non-empty.
				if (app.getPrintCustomerAddress()) {
					// alamat customer
					if (goodIssue.getPartner().getAddress() != null
							&& !goodIssue.getPartner().getAddress().isEmpty()) {
						printer.printText(goodIssue.getPartner().getAddress());
						printer.printText("\n");
					}
					if (goodIssue.getPartner().getCity() != null
							&& !goodIssue.getPartner().getCity().isEmpty()) {
						printer.printText(goodIssue.getPartner().getCity());
						printer.printText("\n");
					}
					if (goodIssue.getPartner().getState() != null
							&& !goodIssue.getPartner().getState().isEmpty()) {
						printer.printText(goodIssue.getPartner().getState());
						printer.printText("\n");
					}
					if (goodIssue.getPartner().getCountry() != null
							&& !goodIssue.getPartner().getCountry().isEmpty()) {
						printer.printText(goodIssue.getPartner().getCountry());
						printer.printText("\n");
					}
					if (goodIssue.getPartner().getPostal() != null
							&& !goodIssue.getPartner().getPostal().isEmpty()) {
						printer.printText(goodIssue.getPartner().getPostal());
						printer.printText("\n");
					}
				}
			}
			printer.printText("================================");
			printer.printText("\n");

			// preparing body
			for (GoodIssue.Line l : goodIssue.getLines()) {
				// The unit part is added only when the unit is non-empty, and the quantity always
				// follows it.
				String sub = "";
				if (!l.getArticle().getUom().isEmpty()) {
					sub += " (" + l.getArticle().getUom() + ") ";
				}
				sub += app.getQuantityFormat().format(l.getQuantity());
				// The row fills 32 columns: code "A100" with " (pcs) 5" leaves 20 spaces. If the
				// code and quantity are together wider than 32, no spaces are added.
				int whiteSpaceCount = 32 - l.getArticle().getItemCode().length()
						- sub.length();
				whitespace = repeat(" ", whiteSpaceCount);
				printer.printText(l.getArticle().getItemCode() + whitespace + sub);
				printer.printText("\n");
				String desc = l.getArticle().getDescription();
				// Prints the description 32 characters at a time, so 70 characters give rows of
				// 32, 32 and 6. An empty description produces no rows.
				while (desc.length() > 0) {
					String tmp = "";
					if(desc.length()>32) {
						tmp = desc.substring(0, 32);
						desc = desc.substring(32);
					} else {
						tmp = desc;
						desc = "";
					}
					printer.printText(tmp);
					printer.printText("\n");
				}
				if(l.getNote()!=null && !l.getNote().isEmpty()) {
					printer.printText("note : ");
					printer.printText("\n");
					// Each newline-separated note line wraps independently. Empty note lines are
					// skipped by the loop.
					String[] lines = l.getNote().split("\n");
					for(String s: lines) {
						while (!s.isEmpty()) {
							String cutLongString = "";
							if (s.length() > 32) {
								cutLongString = s.substring(0, 32);
								s = s.substring(32);
							} else {
								cutLongString = s;
								s = "";
							}
							printer.printText(cutLongString);
							printer.printText("\n");
						}
					}
				}
			}
			// footer
			printer.printText("================================");
			printer.printText("\n");

			String sub = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
			String totalQty = app.getQuantityFormat().format(
					goodIssue.getTotalQuantity());
			// Padding that pushes the total quantity to the right edge of the 32 columns.
			int whiteSpaceCount = 32 - totalQty.length()
					- sub.length();
			whitespace = repeat(" ", whiteSpaceCount);
			printer.printText(sub + whitespace + totalQty);
			printer.printText("\n");

			// Six blank lines follow the total line before the session is closed.
			printer.printText("\n");
			printer.printText("\n");
			printer.printText("\n");
			printer.printText("\n");
			printer.printText("\n");
			printer.printText("\n");
		} catch (Exception e) {
			// Failures are logged and end the slip early. The close below still runs because it is
			// outside the try.
			Log.e(getClass().getName(), String.valueOf(e.getMessage()));
		}
		// The session is closed on both the normal and the failed path. Clearing the field means
		// the instance has to reconnect before printing again.
		this.printer.close();
		printer = null;
	}

	/**
	 * Returns text repeated count times. It returns an empty string for zero or negative counts.
	 */
	public String repeat(String text, int count) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 1; i <= count; i++) {
			buffer.append(text);
		}
		return buffer.toString();
	}

	public void setPrinting(boolean printing) {
		this.printing = printing;
	}

}
