/*
 * Prints a transfer-out slip on a Bluetooth printer in 32-character lines, with header,
 * destination store, item rows and a right-aligned total. Every line, including separators and
 * description chunks, goes through printLine. print() connects, writes, flushes, and closes the
 * connection from a background thread after 5000 ms; errors are logged, not thrown.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

public class TransferOutPrinter8 {
	private final iReapApplication app;
	private final TransferOut transferOut;
	private final BluetoothDevice device;
	/**
	 * Nulled by the closing thread, so each instance handles one print() call.
	 */
	private BluetoothPrinter printer;

	public TransferOutPrinter8(BluetoothDevice device, TransferOut transferOut, iReapApplication app) {
		this.device = device;
		this.transferOut = transferOut;
		this.app = app;
		this.printer = new BluetoothPrinter();
	}

	public void print() {
		boolean connected = printer.connect(device);
		if (connected) {
			try {
				printer.initialize();

				String nameStr = "* * * " + app.getResources().getString(R.string.transfer_out_print_name)
						+ " * * *";
				int nameLen = nameStr.length();
				// A 20-character nameStr is centred with (32 - 20) / 2 = 6 leading spaces; a wider
				// title gets none.
				int mid = (32 - nameLen) / 2;
				String name = repeat(" ", mid) + nameStr;
				printer.printLine(name);
				printer.printLine("");
				printer.printLine(app.getStoreName());

				String line = "================================";
				printer.printLine(line);
				// Pads the date and "No" labels to the destination-store label's length so the
				// three colons line up. If the destination label is shorter, the count is negative
				// and repeat() adds nothing.
				String pad = repeat(" ", this.app.getResources().getString(R.string.transfer_out_print_store_dest).length() - this.app.getResources().getString(R.string.text_printissue_date).length());
				String dateStr = this.app.getResources().getString(R.string.text_printissue_date) + pad + " : " + this.app.getDateFormat().format(this.transferOut.getDocDate());
				printer.printLine(dateStr);
				pad = repeat(" ",
						this.app.getResources().getString(R.string.transfer_out_print_store_dest).length() - "No".length());
				String docNumStr = "No" + pad + " : " + this.transferOut.getDocNum();
				printer.printLine(docNumStr);

				// A null destination store throws here; the catch logs it and the slip ends early.
				String storeDestStr = this.app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + this.transferOut.getDestinationStore().getName();
				printer.printLine(storeDestStr);
				printer.printLine(line);

				String par = "";
				String padding = "";
				String qtyStr = "";
				for (TransferOutLine item : this.transferOut.getLines()) {
					par = "";
					if (!item.getArticle().getUom().isEmpty()) {
						par = " (" + item.getArticle().getUom() + ") ";
					}
					qtyStr = par + this.app.getQuantityFormat().format(item.getQuantity());
					// Code "A1" with qtyStr " (PCS) 5" gives 32 - 2 - 8 = 22 spaces, pushing the
					// quantity to the right edge.
					padding = repeat(" ", 32 - item.getArticle().getItemCode().length() - qtyStr.length());
					printer.printLine(item.getArticle().getItemCode() + padding + qtyStr);
					qtyStr = item.getArticle().getDescription();
					par = "";
					// wrap the description at 32 characters per line
					while (qtyStr.length() > 0) {
						// A 40-character description prints as a 32-character line followed by an
						// 8-character line.
						if (qtyStr.length() > 32) {
							par = qtyStr.substring(0, 32);
							qtyStr = qtyStr.substring(32);
						} else {
							par = qtyStr;
							qtyStr = "";
						}
						printer.printLine(par);
					}
				}
				printer.printLine(line);
				qtyStr = this.app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				par = this.app.getQuantityFormat().format(this.transferOut.getTotalQuantity());
				padding = repeat(" ", 32 - par.length() - qtyStr.length());
				printer.printLine(qtyStr + padding + par);
				// Two single-space lines follow the total before flush().
				printer.printLine(" ");
				printer.printLine(" ");
				printer.flush();
			} catch (Exception e) {
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}

			// close the connection once the printer has had time to finish
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(5000L);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs 5000 ms after writing ended, whether or not writing succeeded.
					TransferOutPrinter8.this.printer.close();
					TransferOutPrinter8.this.printer = null;
				}
			}).start();
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	public String repeat(String repeat, int repetitions) {
		StringBuilder builder = new StringBuilder();
		for (int i = 1; i <= repetitions; i++) {
			builder.append(repeat);
		}
		return builder.toString();
	}
}
