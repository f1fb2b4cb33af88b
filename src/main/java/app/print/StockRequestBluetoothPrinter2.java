/*
 * Prints a stock request to a Bluetooth receipt printer as 32-column text. The printout has a
 * centered title, the store name, the date and document number, then for each line the item code
 * with the quantity right-aligned, the description wrapped at 32 characters and any note, and
 * finally the total quantity. Exceptions while printing are logged. The connection is then closed
 * from a separate thread after a five-second pause, so print returns before the printer
 * disconnects.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

public class StockRequestBluetoothPrinter2 {
	private bluetooth.BluetoothPrinter printer;
	private final BluetoothDevice device;
	private final StockRequest stockRequest;
	private final iReapApplication app;

	public StockRequestBluetoothPrinter2(BluetoothDevice pDevice, StockRequest pStockRequest,
			iReapApplication pApp) {
		device = pDevice;
		stockRequest = pStockRequest;
		app = pApp;
		printer = new bluetooth.BluetoothPrinter();
	}

	public void print() {
		if (printer.connect(device)) {
			try {
				// begin printer initialization
				printer.initialize();

				String s = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
				// Centers the title. A 20-character title gets (32 - 20) / 2 = 6 leading spaces,
				// and a title of 32 characters or more gets none.
				int paddingLeft = (32 - s.length()) / 2;
				String ps = repeat(" ", paddingLeft);
				// print header
				printer.printLine(ps + "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *");
				printer.printLine("");
				printer.printLine(app.getStoreName());
				printer.write("================================".getBytes());
				printer.printLine(app.getResources().getString(R.string.text_printissue_date) + " : "
						+ app.getDateFormat().format(stockRequest.getDocDate()));
				// Pads "No" to the width of the date label so both colons line up. A 4-character
				// label gives 2 spaces after "No".
				s = repeat(" ", app.getResources().getString(R.string.text_printissue_date).length() - 2);
				printer.printLine("No" + s + " : " + stockRequest.getDocNum());
				printer.write("================================".getBytes());

				// print content
				for (StockRequest.Line line : stockRequest.getLines()) {
					s = " x " + app.getQuantityFormat().format(line.getQuantity());
					// The item code sits left and the quantity right. Code "A1" with " x 3" leaves
					// 32 - 2 - 4 = 26 spaces between them.
					paddingLeft = 32 - line.getArticle().getItemCode().length() - s.length();
					ps = repeat(" ", paddingLeft);
					printer.printLine(line.getArticle().getItemCode() + ps + s);

					String b = "";

					s = line.getArticle().getDescription();

					// print the description in pieces of at most 32 characters
					while (s.length() > 0) {

						if (s.length() > 32) {

							b = s.substring(32);
							s = s.substring(0, 32);

							printer.write(s.getBytes());
							s = b;

						} else if (s.length() == 32) {

							printer.write(s.getBytes());
							s = "";

						} else if (s.length() < 32) {

							printer.printLine(s);
							s = "";
						}

					}

					if (line.getNote() != null) {
						if (!line.getNote().isEmpty()) {
							printer.printLine("note : ");
							// Each line-broken part of the note prints in lines of at most 32
							// characters. Empty parts print nothing.
							String[] pieces = line.getNote().split("\n");
							for (String piece : pieces) {
								String remains = piece;
								while (!remains.isEmpty()) {
									String rest = "";
									if (remains.length() > 32) {
										rest = remains.substring(32);
										remains = remains.substring(0, 32);
									}
									printer.printLine(remains);
									remains = rest;
								}
							}
						}
					}

				}

				printer.write("================================".getBytes());

				s = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String t = app.getQuantityFormat().format(stockRequest.getTotalQuantity());
				// Right-aligns the total quantity after its label within 32 columns.
				paddingLeft = 32 - t.length() - s.length();
				ps = repeat(" ", paddingLeft);
				printer.printLine(s + ps + t);

				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());

				printer.flush();
			} catch (Exception ex) {
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
			}

			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// An interrupted sleep is ignored, and the disconnect still happens.
						Thread.sleep(5000);
					} catch (Exception ex) {
					}

					printer.disconnect();
					printer = null;
				}
			});

			t.start();

		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Returns an empty string when n is zero or less.
	 */
	public String repeat(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			sb.append(s);
		}
		return sb.toString();
	}
}
