/*
 * Prints a stock request on a 32-column Bluetooth receipt printer. The single print method
 * connects, writes a centred title, the store name, the date and document number between separator
 * rows, then per line the item code with its quantity, the description and any note, followed by
 * the right-aligned total. After flushing, it starts a thread that waits five seconds and
 * disconnects. Exceptions during printing are logged by message; a failed connection logs and
 * prints nothing.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;
import bluetooth.BluetoothPrinter;

public class StockRequestPrinter3 {
	private final BluetoothDevice device;
	private final StockRequest request;
	private final iReapApplication app;
	/**
	 * Left non-final so the disconnect thread can set it to null once done; the instance is not
	 * reusable after that.
	 */
	private BluetoothPrinter printer;

	public StockRequestPrinter3(BluetoothDevice device, StockRequest request, iReapApplication app) {
		this.device = device;
		this.request = request;
		this.app = app;
		printer = new BluetoothPrinter();
	}

	public void printStockRequest() {
		if (printer.connect(device)) {
			try {

				printer.init();

				// indicate stock request receipt
				String stockRequest = "* * * "+this.app.getResources().getString(R.string.text_printstockrequest_name)+" * * *";
				// Half of the width left over by the title becomes leading spaces, e.g. a
				// 22-character title gets 5. Titles wider than 32 give a negative count and no
				// padding.
				int numOfSpace = (32 - stockRequest.length())/2;
				String repeated = repeat(" ", numOfSpace);
				printer.printLine(repeated+stockRequest);
				printer.printLine("");

				// store name
				printer.printLine(this.app.getStoreName());

				// separate line
				printer.write(new String(
						"================================").getBytes());

				// print document date
				String date = this.app.getResources().getString(R.string.text_printissue_date) + " : "
						+ this.app.getDateFormat().format(this.request.getDocDate());
				printer.printLine(date);

				// print document number
				String docNumLabel = "No";
				// The padding is the date label's length less the two characters of "No", so the "
				// : " after the number sits where it sits after the date label.
				String printString = docNumLabel
						+ repeat(" ",
								this.app.getResources().getString(R.string.text_printissue_date).length() - 2)
						+ " : ";
				printString += this.request.getDocNum();
				printer.printLine(printString);

				// separate line
				printer.write(new String(
						"================================").getBytes());

				for (StockRequest.Line line : this.request.getLines()) {
					String quantity = " x " + app.getQuantityFormat().format(line.getQuantity());
					// Padding puts the quantity's last character at column 32, e.g. code "B22"
					// with " x 10" gets 24 spaces. Overlong rows get none.
					int space = 32 - line.getArticle().getItemCode().length() - quantity.length();
					String repeatedSpace = repeat(" ", space);
					String thisLine = line.getArticle().getItemCode() + repeatedSpace + quantity;
					// Sent without a line end when it fits: code plus padding plus quantity is then
					// exactly 32 characters, e.g. "A1" and " x 3" get 26 spaces. A longer row ends
					// with a line end.
					if (thisLine.length() > 32) {
						printer.printLine(thisLine); // item code and quantity
					} else {
						printer.write(thisLine.getBytes()); // item code and quantity
					}

						String desc = line.getArticle().getDescription();

						// Each pass takes up to 32 characters. Pieces of exactly 32 use write, and
						// only a shorter remainder goes through printLine. An empty description
						// skips the loop entirely.
						while (desc.length() > 0) {
							String subdesc = "";
							if (desc.length() > 32) { // article name is too long
														// to
														// be printed in one
														// line,
														// must divide it into
														// several
														// lines
								subdesc = desc.substring(0, 32);
								desc = desc.substring(32);
								printer.write(subdesc.getBytes()); // product
																// description
							} else if (desc.length() == 32) {
								subdesc = desc;
								desc = "";
								printer.write(subdesc.getBytes()); // product
																// description
							} else {
								subdesc = desc;
								desc = "";
								printer.printLine(subdesc); // product description
							}
						}
					
					if(line.getNote() != null && !line.getNote().isEmpty()){
						printer.printLine("note : ");
						// Notes are split at newlines and each part is wrapped at 32 characters
						// with printLine. Blank parts are skipped because the while loop never
						// starts for an empty string.
						String[] noteString = line.getNote().split("\n");
						for(String singleNoteString: noteString){
							while (!singleNoteString.isEmpty()) {
								String subString = "";
								if (singleNoteString.length() > 32) {
									subString = singleNoteString.substring(0, 32);
									singleNoteString = singleNoteString.substring(32);
	
								} else {
									subString = singleNoteString;
									singleNoteString = "";
								}
								printer.printLine(subString);
							}
						}
					}
				}

				printer.write(new String(
						"================================").getBytes());

				String totalqty = this.app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
				String temptotal = app.getQuantityFormat().format(this.request.getTotalQuantity());
				// Fills the row so the total ends at column 32. A long label or total makes the
				// count negative and leaves no gap.
				int space = 32 - temptotal.length() - totalqty.length();
				String repeatedSpace = repeat(" ", space);

				totalqty += repeatedSpace + temptotal;
				printer.printLine(totalqty);

				printer.printLine(" ");
				printer.printLine(" ");

				this.printer.flush();
			} catch (Exception e) {
				// String.valueOf logs "null" for an exception without a message instead of failing
				// inside the handler.
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			}

			// Started even after a caught exception, so the connection is always released. The
			// five-second wait happens off the calling thread.
			new Thread(new Runnable() {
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
			Log.e(this.getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Appends text times times. Non-positive counts yield "", which keeps overlong rows unpadded
	 * rather than failing.
	 */
	public String repeat(String text, int times) {
		StringBuilder ret = new StringBuilder();
		for (int i = 1; i <= times; i++) {
			ret.append(text);
		}
		return ret.toString();
	}
}
