/*
 * Formats a goods-issue document as a 48-character-wide slip and sends it to a Bluetooth printer
 * through BluetoothPrinter. print() connects, writes the title, store name, document date and
 * number, optional partner block, one wrapped entry per item and the total quantity inside one try
 * block, then flushes. A background thread closes the connection after a delay. Separators,
 * item-code rows and full 48-character chunks are sent with writeBytes, while other text uses
 * writeLine. pad() produces all padding spaces.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

/**
 * class for goods issue printing in 48 characters width
 * 
 */

public class GoodIssueSlipPrinter48 {

	private final GoodIssue goodIssue;
	private final iReapApplication app;
	/**
	 * Left non-final so the delayed disconnect thread can set it to null.
	 */
	private BluetoothPrinter printer;
	private final BluetoothDevice device;

	public GoodIssueSlipPrinter48(BluetoothDevice device, GoodIssue goodIssue,
			iReapApplication app) {
		this.device = device;
		this.goodIssue = goodIssue;
		this.app = app;

		this.printer = new BluetoothPrinter();
	}

	public void print() {

		// On a failed connect, nothing is written and an error is logged. On success, the delayed
		// disconnect runs even if writing threw.
		if (printer.connect(device)) {

			try {

				printer.reset();

				// doc title
				String docTitle = "* * * "
						+ app.getResources().getString(
								R.string.text_printissue_name) + " * * *";
				// Centres the title in 48 columns. For example, a 22-character title gets (48 -
				// 22) / 2 = 13 leading spaces, and integer division drops an odd leftover space.
				int padSize = (48 - docTitle.length()) / 2;
				String docTopPad = pad(" ", padSize);
				printer.writeLine(docTopPad + docTitle);

				// blank line, for separating ---
				printer.writeLine("");

				// store name
				printer.writeLine(app.getStoreName());

				printer.writeBytes("================================================".getBytes());

				// doc num: date   
				printer.writeLine(app.getResources().getString(
						R.string.text_printissue_date)
						+ " : "
						+ app.getDateFormat().format(goodIssue.getDocDate()));
				// Aligns the colon after "No" with the colon after the date label. A 4-character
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

				printer.writeBytes("================================================".getBytes());

				for (GoodIssue.Line line : goodIssue.getLines()) {
					// article code, qty
					String qtyStr = app.getQuantityFormat().format(
							line.getQuantity());
					if (line.getArticle().getUom().isEmpty() == false) {
						qtyStr = " (" + line.getArticle().getUom() + ") "
								+ qtyStr;
					}

					// Pushes the quantity to column 48. For example, a 6-character code and a
					// 10-character quantity string leave 32 spaces. If they exceed 48 together,
					// pad() returns "" and no gap is left.
					int pad = 48 - line.getArticle().getItemCode().length()
							- qtyStr.length();
					String padding = pad(" ", pad);
					String itemCode = line.getArticle().getItemCode();

					printer.writeBytes((itemCode + padding + qtyStr).getBytes());

					// item description
					String text = line.getArticle().getDescription();

					// Splits the description into 48-character pieces. Each full piece uses
					// writeBytes, and a shorter last piece uses writeLine. For example, 100
					// characters go out as 48, 48 and 4, and an empty description prints nothing.
					while (text.length() > 0) {
						if (text.length() > 48) {
							String t = text.substring(0, 48);
							text = text.substring(48);
							printer.writeBytes(t.getBytes());
						} else {
							if (text.length() == 48) {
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

						// Each note line is wrapped at 48 on its own. Empty pieces produce no
						// output, so blank note lines disappear.
						String[] noteLines = line.getNote().split("\n");

						for (String nl : noteLines) {
							String note = nl;

							while (note.length() > 0) {
								if (note.length() > 48) {
									String t = note.substring(0, 48);
									note = note.substring(48);
									printer.writeBytes(t.getBytes());
								} else {
									if (note.length() == 48) {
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

				printer.writeBytes("================================================".getBytes());
				String summLabel = app.getResources().getString(
						R.string.text_receipt_totalquantity) + ": ";
				String summAmount = app.getQuantityFormat().format(
						goodIssue.getTotalQuantity());

				// Label at the left, total at the right of 48 columns. An overflowing pair gets no
				// padding.
				String summaryGroupPadding = pad(" ", (48 - summLabel.length())
						- summAmount.length());
				String printLine = summLabel + summaryGroupPadding + summAmount;

				printer.writeLine(printLine);

				printer.writeLine(" ");
				printer.writeLine(" ");

				printer.flush();

			} catch (Exception e) {
				// Stops the slip at the failing step and logs the message, or "null" when there is
				// none.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}

			// Runs after the try/catch in every connected case. It sleeps 5000 ms on a new thread,
			// then disconnects and nulls the printer field.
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
	 * Returns c repeated p times. Non-positive p gives an empty string.
	 */
	public String pad(String c, int p) {
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= p; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

}
