/*
 * Prints a goods-receipt slip on a Bluetooth printer in 48-character lines: a centred title, store
 * name, date and number, an optional supplier block, one row per item with its wrapped description
 * and notes, then a right-aligned total. The constructor only stores inputs and creates the
 * printer object. print() connects, writes everything inside one try, flushes, and hands closing
 * to a background thread. Failures are only logged, so print() returns normally whether or not
 * anything came out.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

public class GoodReceiptPrinter9 {
	private final iReapApplication app;
	private final GoodReceipt goodReceipt;
	private final BluetoothDevice device;
	/**
	 * Not final because the closing thread sets it to null, so an instance serves one print()
	 * call.
	 */
	private BluetoothPrinter printer;

	public GoodReceiptPrinter9(BluetoothDevice device, GoodReceipt goodReceipt, iReapApplication app) {
		this.device = device;
		this.goodReceipt = goodReceipt;
		this.app = app;
		this.printer = new BluetoothPrinter();
	}

	public void print() {
		boolean connected = printer.connect(device);
		if (connected) {
			try {
				printer.initialize();

				String nameStr = "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name)
						+ " * * *";
				int nameLen = nameStr.length();
				// Centres the title in 48 columns: a 24-character nameStr gets (48 - 24) / 2 = 12
				// leading spaces, and a title over 48 gives a negative mid, which repeat() turns
				// into no padding.
				int mid = (48 - nameLen) / 2;
				String name = repeat(" ", mid) + nameStr;
				printer.printLine(name);
				printer.printLine("");
				printer.printLine(app.getStoreName());

				String line = "================================================";
				printer.write(line.getBytes());

				String dateStr = app.getResources().getString(R.string.text_printissue_date) + " : "
						+ app.getDateFormat().format(goodReceipt.getDocDate());

				printer.printLine(dateStr);

				// Pads "No" to the date label's length so the colons line up: with a 4-character
				// date label the pad is 2 spaces, and the colon lands in the same column as in
				// "Date : ".
				String pad = repeat(" ",
						app.getResources().getString(R.string.text_printissue_date).length() - "No".length());

				String docNumStr = "No" + pad + " : " + goodReceipt.getDocNum();
				printer.printLine(docNumStr);

				if (goodReceipt.getPartner() != null) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_supplier) + ": "
							+ goodReceipt.getPartner().getName());
					// The partner's address fields print only when the customer-address setting is
					// on, and each is skipped when null or empty.
					if (app.getPrintCustomerAddress()) {
						if (goodReceipt.getPartner().getAddress() != null
								&& !goodReceipt.getPartner().getAddress().isEmpty()) {
							printer.printLine(goodReceipt.getPartner().getAddress());
						}
						if (goodReceipt.getPartner().getCity() != null
								&& !goodReceipt.getPartner().getCity().isEmpty()) {
							printer.printLine(goodReceipt.getPartner().getCity());
						}
						if (goodReceipt.getPartner().getState() != null
								&& !goodReceipt.getPartner().getState().isEmpty()) {
							printer.printLine(goodReceipt.getPartner().getState());
						}
						if (goodReceipt.getPartner().getCountry() != null
								&& !goodReceipt.getPartner().getCountry().isEmpty()) {
							printer.printLine(goodReceipt.getPartner().getCountry());
						}
						if (goodReceipt.getPartner().getPostal() != null
								&& !goodReceipt.getPartner().getPostal().isEmpty()) {
							printer.printLine(goodReceipt.getPartner().getPostal());
						}
					}
				}

				printer.write(line.getBytes());

				String par = "";
				String padding = "";
				String qtyStr = "";
				for (GoodReceipt.Line item : goodReceipt.getLines()) {
					par = "";
					if (!item.getArticle().getUom().isEmpty()) {
						par = " (" + item.getArticle().getUom() + ") ";
					}
					qtyStr = par + app.getQuantityFormat().format(item.getQuantity());
					// Right-aligns the quantity: item code "A1" with qtyStr " (PCS) 5" (8
					// characters) gets 48 - 2 - 8 = 38 spaces. If code and quantity together
					// exceed 48, the count is negative, repeat() returns an empty string and the
					// row runs past 48 characters.
					padding = repeat(" ", 48 - item.getArticle().getItemCode().length() - qtyStr.length());
					printer.printLine(item.getArticle().getItemCode() + padding + qtyStr);
					qtyStr = item.getArticle().getDescription();
					par = "";
					// full-width chunks go out as raw bytes, the shorter rest as a line
					while (qtyStr.length() > 0) {
						// A 100-character description goes out as two 48-character writes, then a
						// 4-character printed line.
						if (qtyStr.length() > 48) {
							par = qtyStr.substring(0, 48);
							qtyStr = qtyStr.substring(48);
							printer.write(par.getBytes());
						} else {
							if (qtyStr.length() == 48) {
								printer.write(qtyStr.getBytes());
							} else {
								printer.printLine(qtyStr);
							}
							qtyStr = "";
						}
					}
					if (item.getNote() != null && !item.getNote().isEmpty()) {
						printer.printLine("note : ");
						// Each note line is printed in pieces of at most 48 characters, all
						// through printLine. An empty piece, as from two newlines in a row, prints
						// nothing because the inner loop never runs.
						String[] notes = item.getNote().split("\n");
						for (String note : notes) {
							while (!note.isEmpty()) {
								if (note.length() > 48) {
									par = note.substring(0, 48);
									note = note.substring(48);
								} else {
									par = note;
									note = "";
								}
								printer.printLine(par);
							}
						}
					}
				}
				printer.write(line.getBytes());
				qtyStr = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				par = app.getQuantityFormat().format(goodReceipt.getTotalQuantity());
				// Same right-alignment as the item rows, with the same no-padding result when
				// label and number are too long.
				padding = repeat(" ", 48 - par.length() - qtyStr.length());
				printer.printLine(qtyStr + padding + par);
				printer.write(repeat(" ", 48).getBytes());
				printer.write(repeat(" ", 48).getBytes());
				printer.write(repeat(" ", 48).getBytes());
				printer.write(repeat(" ", 48).getBytes());
				printer.write(repeat(" ", 48).getBytes());
				printer.flush();
			} catch (Exception e) {
				// Any exception ends the slip where it stands; the closing thread below is still
				// started.
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			}

			// close the connection once the printer has had time to finish
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(5000L);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs after the 5000 ms sleep, so print() has long since returned.
					GoodReceiptPrinter9.this.printer.close();
					GoodReceiptPrinter9.this.printer = null;
				}
			}).start();
		} else {
			Log.e(this.getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Concatenates repeat repetitions times; a count of zero or less gives an empty string, which
	 * the padding arithmetic above relies on.
	 */
	public String repeat(String repeat, int repetitions) {
		StringBuilder builder = new StringBuilder();
		for (int i = 1; i <= repetitions; i++) {
			builder.append(repeat);
		}
		return builder.toString();
	}
}
