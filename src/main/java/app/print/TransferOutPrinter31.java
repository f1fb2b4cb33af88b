/*
 * Prints a transfer-out document as a 31-column slip on a BluetoothPrinter. print connects, then
 * writes a centred title, the store name, the date, the number and the destination store. For each
 * line it writes an item-code and quantity row followed by the wrapped description, and it
 * finishes with the total quantity before flushing. The connection is closed on a separate thread
 * about five seconds later, so print returns before the close. When connect fails, only an error
 * is logged.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import bluetooth.BluetoothPrinter;

public class TransferOutPrinter31 {

	private iReapApplication app;
	private TransferOut transferOut;
	private BluetoothPrinter printer;
	private BluetoothDevice device;

	public TransferOutPrinter31(BluetoothDevice device, TransferOut transferOut, iReapApplication app) {
		super();
		this.device = device;
		this.transferOut = transferOut;
		this.app = app;
		printer = new BluetoothPrinter();
	}

	public void print() {

		if (printer.connect(device) == true) {
			try {
				printer.reset();

				String title = "* * * " + app.getResources().getString(R.string.transfer_out_print_name)
						+ " * * *";
				String dateLabel = app.getResources().getString(R.string.text_printissue_date);
				String reffLabel = app.getResources().getString(R.string.transfer_out_print_store_dest);
				// Centres the title in 31 chars. A 25-char title gets (31 - 25) / 2 = 3 leading
				// spaces, and a title of 31 chars or more gets none.
				String titleSpace = fill(" ", (31 - title.length()) / 2);
				printer.printLine(titleSpace + title);
				printer.printLine("");
				printer.printLine(app.getStoreName());
				printer.printBytes("===============================".getBytes());

				// The destination label's length sets the column for the colons, and the date
				// label and "No" are padded to it. For example, a 10-char destination label and a
				// 4-char date label give 6 spaces.
				int maxlength = reffLabel.length();
				String space = fill(" ", maxlength - dateLabel.length());
				printer.printLine(dateLabel + space + " : " + app.getDateFormat().format(transferOut.getDocDate()));

				space = fill(" ", maxlength - 2);
				printer.printLine("No" + space + " : " + transferOut.getDocNum());

				printer.printLine(app.getResources().getString(R.string.transfer_out_print_store_dest) + " : "
						+ transferOut.getDestinationStore().getName());

				printer.printBytes("===============================".getBytes());

				for (TransferOutLine rl : transferOut.getLines()) {
					// A non-empty unit appears in parentheses before the quantity. The padding
					// keeps the item code at the left and right-aligns the quantity to column 31.
					String qty = (rl.getArticle().getUom().isEmpty() ? "" : " (" + rl.getArticle().getUom() + ") ")
							+ app.getQuantityFormat().format(rl.getQuantity());
					String spaceItem = fill(" ", 31 - rl.getArticle().getItemCode().length() - qty.length());
					String itemRow = "";
					itemRow = rl.getArticle().getItemCode() + spaceItem + qty;
					// Sent with no line ending when it fills whole 31-char lines. Otherwise, like a
					// description chunk shorter than 31 chars, it goes through printLine.
					if (itemRow.length() % 31 == 0) {
						printer.printBytes(itemRow.getBytes());
					} else {
						printer.printLine(itemRow);
					}

					String itemDescription = rl.getArticle().getDescription();
					// Full 31-char description pieces go out with printBytes and no line ending,
					// and the shorter last piece goes through printLine. A 70-char description
					// sends 31, then 31, then prints 8.
					while (itemDescription.length() > 0) {
						String line = "";
						if (itemDescription.length() > 31) {
							line = itemDescription.substring(0, 31);
							itemDescription = itemDescription.substring(31);
							printer.printBytes(line.getBytes());
						} else if (itemDescription.length() == 31) {
							printer.printBytes(itemDescription.getBytes());
							itemDescription = "";
						} else {
							printer.printLine(itemDescription);
							itemDescription = "";
						}
					}

				}

				printer.printBytes("===============================".getBytes());

				String totalItemCaption = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String totalItemAmount = app.getQuantityFormat().format(transferOut.getTotalQuantity());
				// The total quantity is right-aligned in 31 chars; the padding is 31 minus the
				// caption and value lengths.
				space = fill(" ", 31 - totalItemAmount.length() - totalItemCaption.length());
				printer.printLine(totalItemCaption + space + totalItemAmount);

				printer.printLine(" ");
				printer.printLine(" ");

				printer.flush();

			} catch (Exception e) {
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}

			// Closing happens after a five-second sleep on a new thread, and the printer field is
			// cleared there rather than in print itself.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					printer.close();
					printer = null;
				}
			}).start();

		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Repeats str l times. A zero or negative l gives an empty string, which absorbs negative
	 * padding.
	 */
	public String fill(String str, int l) {
		StringBuilder builder = new StringBuilder();
		for (int i = 1; i <= l; i++) {
			builder.append(str);
		}
		return builder.toString();
	}
}
