/*
 * Prints a transfer-in slip on a Bluetooth printer in 32-character lines: a centred title, store
 * name, date, number and source store, one row per item with a wrapped description, and a
 * right-aligned total quantity. print() connects, writes inside one try, flushes, then closes the
 * connection from a background thread after 5000 ms. Failures are only logged.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

public class TransferInPrinter5 {
	private final iReapApplication app;
	private final TransferIn transferIn;
	private final BluetoothDevice device;
	/**
	 * Set to null by the closing thread, so an instance serves one print() call.
	 */
	private BluetoothPrinter printer;

	public TransferInPrinter5(BluetoothDevice device, TransferIn transferIn, iReapApplication app) {
		this.device = device;
		this.transferIn = transferIn;
		this.app = app;
		this.printer = new BluetoothPrinter();
	}

	public void print() {
		boolean connected = printer.connect(device);
		if (connected) {
			try {
				printer.initialize();

				String nameStr = "* * * " + app.getResources().getString(R.string.transfer_in_print_name)
						+ " * * *";
				int nameLen = nameStr.length();
				// Centres the title in 32 columns: a 20-character nameStr gets (32 - 20) / 2 = 6
				// leading spaces.
				int mid = (32 - nameLen) / 2;
				String name = repeat(" ", mid) + nameStr;
				printer.printLine(name);
				printer.printLine("");
				printer.printLine(app.getStoreName());

				String line = "================================";
				printer.write(line.getBytes());
				// Date and "No" are padded to the source-store label's length so all three colons
				// align. A 12-character source label and a 4-character date label give an 8-space
				// date pad. A shorter source label gives a negative count and no pad.
				String pad = repeat(" ", this.app.getResources().getString(R.string.transfer_in_print_store_source).length() - this.app.getResources().getString(R.string.text_printissue_date).length());
				String dateStr = this.app.getResources().getString(R.string.text_printissue_date) + pad + " : " + this.app.getDateFormat().format(this.transferIn.getDocDate());
				printer.printLine(dateStr);
				pad = repeat(" ",
						this.app.getResources().getString(R.string.transfer_in_print_store_source).length() - "No".length());
				String docNumStr = "No" + pad + " : " + this.transferIn.getDocNum();
				printer.printLine(docNumStr);

				// A null source store throws here, the catch logs it, and the rest of the slip is
				// not printed.
				String storeSourceStr = this.app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + this.transferIn.getSourceStore().getName();

				printer.printLine(storeSourceStr);
				printer.write(line.getBytes());

				String par = "";
				String padding = "";
				String qtyStr = "";
				for (TransferInLine item : this.transferIn.getLines()) {
					par = "";
					if (!item.getArticle().getUom().isEmpty()) {
						par = " (" + item.getArticle().getUom() + ") ";
					}
					qtyStr = par + this.app.getQuantityFormat().format(item.getQuantity());
					// Right-aligns the quantity in 32 columns: code "A1" with qtyStr " (PCS) 5"
					// gets 32 - 2 - 8 = 22 spaces.
					padding = repeat(" ", 32 - item.getArticle().getItemCode().length() - qtyStr.length());
					printer.printLine(item.getArticle().getItemCode() + padding + qtyStr);
					qtyStr = item.getArticle().getDescription();
					par = "";
					// full-width chunks go out as raw bytes, the shorter rest as a line
					while (qtyStr.length() > 0) {
						// A 70-character description goes out as two 32-character writes, then a
						// 6-character printed line.
						if (qtyStr.length() > 32) {
							par = qtyStr.substring(0, 32);
							qtyStr = qtyStr.substring(32);
							printer.write(par.getBytes());
						} else {
							if (qtyStr.length() == 32) {
								printer.write(qtyStr.getBytes());
							} else {
								printer.printLine(qtyStr);
							}
							qtyStr = "";
						}

					}
				}
				printer.write(line.getBytes());
				qtyStr = this.app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				par = this.app.getQuantityFormat().format(this.transferIn.getTotalQuantity());
				padding = repeat(" ", 32 - par.length() - qtyStr.length());
				printer.printLine(qtyStr + padding + par);
				// Three 32-space runs follow the total before flush().
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				printer.flush();
			} catch (Exception e) {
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
					// Closing happens after the sleep even when an exception cut the slip short.
					TransferInPrinter5.this.printer.close();
					TransferInPrinter5.this.printer = null;
				}
			}).start();
		} else {
			Log.e(this.getClass().getName(), "cannot connect to printer");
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
