/*
 * Formats a goods-issue document as a 32-character-wide slip and sends it to a Bluetooth printer
 * through BluetoothPrinter. print() connects, then writes the header, partner block, item lines
 * and total in one try block, flushes, and closes the connection from a background thread after a
 * delay. Separators, item-code lines and description or note chunks of exactly 32 characters are
 * sent with writeBytes. Headings and shorter remainders use writeLine. pad() builds the spaces
 * used for centring and right alignment.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

/**
 * class for goods issue printing in 32 characters width
 */

public class GoodIssueSlipPrinter32 {

	private final GoodIssue goodIssue;
	private final iReapApplication app;
	/**
	 * Not final because the delayed disconnect thread sets it to null after closing the
	 * connection.
	 */
	private BluetoothPrinter printer;
	private final BluetoothDevice device;

	public GoodIssueSlipPrinter32(BluetoothDevice device, GoodIssue goodIssue,
			iReapApplication app) {
		this.device = device;
		this.goodIssue = goodIssue;
		this.app = app;

		this.printer = new BluetoothPrinter();
	}

	public void print() {

		// If connect() returns false, only an error is logged. Otherwise the slip is written and
		// the delayed disconnect always follows, even after an exception.
		if (printer.connect(device)) {

			try {

				printer.reset();

				// doc title
				String docTitle = "* * * "
						+ app.getResources().getString(
								R.string.text_printissue_name) + " * * *";
				// Half of the spare width goes before the title. For example, a 22-character title
				// gives (32 - 22) / 2 = 5 leading spaces. An overlong title gets none.
				int padSize = (32 - docTitle.length()) / 2;
				String docTopPad = pad(" ", padSize);
				printer.writeLine(docTopPad + docTitle);

				// blank line, for separating ---
				printer.writeLine("");

				// store name
				printer.writeLine(app.getStoreName());

				printer.writeBytes("================================".getBytes());

				// doc num: date
				printer.writeLine(app.getResources().getString(
						R.string.text_printissue_date)
						+ " : "
						+ app.getDateFormat().format(goodIssue.getDocDate()));
				// Pads "No" to the date label's length so the two colons line up. A 4-character
				// label gives 2 spaces.
				String padStr = pad(
						" ",
						(app.getResources()
								.getString(R.string.text_printissue_date))
								.length() - 2);
				printer.writeLine("No" + padStr + " : "
						+ goodIssue.getDocNum());

				// supplier
				if (goodIssue.getPartner() != null) {
					printer.writeLine(app.getResources().getString(
							R.string.text_receipt_supplier)
							+ ": " + goodIssue.getPartner().getName());

					// print supplier address, city, etc
					if (app.getPrintCustomerAddress()) {
						if (goodIssue.getPartner().getAddress() != null
								&& goodIssue.getPartner().getAddress()
										.isEmpty() == false) {
							printer.writeLine(goodIssue.getPartner()
									.getAddress());
						}
						if (goodIssue.getPartner().getCity() != null
								&& goodIssue.getPartner().getCity().isEmpty() == false) {
							printer.writeLine(goodIssue.getPartner().getCity());
						}
						if (goodIssue.getPartner().getState() != null
								&& goodIssue.getPartner().getState().isEmpty() == false) {
							printer.writeLine(goodIssue.getPartner().getState());
						}
						if (goodIssue.getPartner().getCountry() != null
								&& goodIssue.getPartner().getCountry()
										.isEmpty() == false) {
							printer.writeLine(goodIssue.getPartner()
									.getCountry());
						}
						if (goodIssue.getPartner().getPostal() != null
								&& goodIssue.getPartner().getPostal().isEmpty() == false) {
							printer.writeLine(goodIssue.getPartner()
									.getPostal());
						}
					}
				}

				printer.writeBytes("================================".getBytes());

				for (GoodIssue.Line line : goodIssue.getLines()) {
					// article code, qty
					String qtyStr = app.getQuantityFormat().format(
							line.getQuantity());
					if (line.getArticle().getUom().isEmpty() == false) {
						qtyStr = " (" + line.getArticle().getUom() + ") "
								+ qtyStr;
					}

					// Fills the row to 32 columns. For example, a 6-character code and a
					// 10-character quantity string leave 16 spaces. If the two together exceed 32,
					// pad() returns "" and they abut. This row is sent with writeBytes, not
					// writeLine.
					int pad = 32 - line.getArticle().getItemCode().length()
							- qtyStr.length();
					String padding = pad(" ", pad);
					String itemCode = line.getArticle().getItemCode();

					printer.writeBytes((itemCode + padding + qtyStr).getBytes());

					// item description
					String text = line.getArticle().getDescription();

					// Cuts the description into 32-character chunks. Full chunks go through
					// writeBytes, and only a final piece shorter than 32 uses writeLine. For
					// example, 70 characters go out as 32 and 32 by writeBytes, then 6 by
					// writeLine.
					while (text.length() > 0) {
						if (text.length() > 32) {
							String t = text.substring(0, 32);
							text = text.substring(32);
							printer.writeBytes(t.getBytes());
						} else {
							if (text.length() == 32) {
								printer.writeBytes(text.getBytes());
							} else {
								printer.writeLine(text);
							}
							text = "";
						}
					}

					// item note
					if (line.getNote() != null
							&& (line.getNote().isEmpty() == false)) {
						printer.writeLine("note : ");

						// Wraps each note line separately. Blank pieces from consecutive newlines
						// print nothing, and trailing empty pieces are dropped by split.
						String[] noteLines = line.getNote().split("\n");

						for (String nl : noteLines) {
							String note = nl;

							while (note.length() > 0) {
								if (note.length() > 32) {
									String t = note.substring(0, 32);
									note = note.substring(32);
									printer.writeBytes(t.getBytes());
								} else {
									if (note.length() == 32) {
										printer.writeBytes(note.getBytes());
									} else {
										printer.writeLine(note);
									}
									note = "";
								}
							}
						}
					}
				}

				printer.writeBytes("================================".getBytes());
				String summLabel = app.getResources().getString(
						R.string.text_receipt_totalquantity) + ": ";
				String summAmount = app.getQuantityFormat().format(
						goodIssue.getTotalQuantity());

				// Right-aligns the total within 32 columns, with no padding if the label and
				// amount overflow.
				String summaryGroupPadding = pad(" ", (32 - summLabel.length())
						- summAmount.length());
				String printLine = summLabel + summaryGroupPadding + summAmount;

				printer.writeLine(printLine);

				printer.writeLine(" ");
				printer.writeLine(" ");

				printer.flush();

			} catch (Exception e) {
				// An exception ends the slip where it occurred. A missing message is logged as
				// "null".
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}

			// Waits 5000 ms on a separate thread, so print() returns without blocking. It then
			// disconnects and clears the printer field.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						e.printStackTrace();
					}

					printer.disconnect();
					printer = null;
				}
			}).start();

		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}

	}

	/**
	 * Repeats c p times. Zero or negative p gives an empty string.
	 */
	public String pad(String c, int p) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= p; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

}
