/*
 * Prints a stock request on a 48-column Bluetooth receipt printer, optionally starting with a logo
 * stored in the printer. After connecting, printStockRequest sends the header, the date and
 * document number, a block per request line, and the total quantity, using printLine for every
 * row, then flushes. A separate thread disconnects after five seconds and clears the printer
 * field. Failures while printing are logged, and the disconnect thread runs anyway.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;
import bluetooth.BluetoothPrinter;

public class WideStockRequestPrinter2 {
	private BluetoothDevice device;
	private StockRequest request;
	private iReapApplication app;
	/**
	 * Cleared by the disconnect thread, so each instance prints once.
	 */
	private BluetoothPrinter printer; 
	
	public WideStockRequestPrinter2(BluetoothDevice device, StockRequest request, iReapApplication app){
		this.device = device;
		this.request = request;
		this.app = app;
		this.printer = new BluetoothPrinter();
	}
	
	public void printStockRequest(){
		if(this.printer.connect(device)){
			try {

				printer.init();
				printer.printLine("");

				// print centered
				if (this.app.getPrintLogo()) {
					byte[] cc = new byte[] { 0x1B, 0x61, 0x01 };
					printer.write(cc);
					// print the image stored in the printer
					byte[] logo = new byte[] { 0x1C, 0x70, 0x00, 0x30 };
					printer.write(logo);

					// back to left alignment
					byte[] resetdw = new byte[] { 0x1B, 0x61, 0x00 };
					printer.write(resetdw);
				}
				// indicate stock request receipt
				String stockRequest = "* * * "+this.app.getResources().getString(R.string.text_printstockrequest_name)+" * * *";
				// Centres within 48 columns: a 24-character title gets (48 - 24) / 2 = 12 leading
				// spaces, and one longer than 48 gets none.
				int numOfSpace = (48 - stockRequest.length())/2;
				String repeated = repeat(" ", numOfSpace);
				printer.printLine(repeated+stockRequest);
				printer.printLine("");

				// store name
				printer.printLine(this.app.getStoreName());

				// separate line
				printer.printLine("================================================");

				// print document date
				String date = this.app.getResources().getString(R.string.text_printissue_date) + " : "
						+ this.app.getDateFormat().format(this.request.getDocDate());
				printer.printLine(date);

				// print document number
				String docNumLabel = "No";
				// Pads "No" to the date label's width, so both " : " separators line up; a label
				// shorter than two characters gives no padding.
				String printString = docNumLabel
						+ repeat(" ",
								this.app.getResources().getString(R.string.text_printissue_date).length() - 2)
						+ " : ";
				printString += this.request.getDocNum();
				printer.printLine(printString);

				// separate line
				printer.printLine("================================================");

				// print products
				for (StockRequest.Line line : this.request.getLines()) {
					String quantity = " x " + app.getQuantityFormat().format(line.getQuantity());
					// Right-aligns the quantity at column 48. If code and quantity exceed 48, the
					// count is negative and the row is printed unpadded.
					int space = 48 - line.getArticle().getItemCode().length() - quantity.length();
					String repeatedSpace = repeat(" ", space);
					String thisLine = line.getArticle().getItemCode() + repeatedSpace + quantity;
					printer.printLine(thisLine); // item code and quantity

					String desc = line.getArticle().getDescription();

					// Wraps the description into 48-character rows, each ending through printLine,
					// including an exact-length last piece. An empty description adds no row.
					while (desc.length() > 0) {
						String subdesc = "";
						if (desc.length() > 48) { // article name is too long to
													// be printed in one line,
													// must divide it into
													// several lines
							subdesc = desc.substring(0, 48);
							desc = desc.substring(48);

						} else {
							subdesc = desc;
							desc = "";
						}
						printer.printLine(subdesc); // product description
					}
					
					if(line.getNote() != null && !line.getNote().isEmpty()){
						printer.printLine("note : ");
						// Each newline-separated note line is wrapped at 48 characters. Empty
						// lines produce no output because the while loop skips them.
						String[] noteString = line.getNote().split("\n");
						for(String singleNoteString: noteString){
							while (!singleNoteString.isEmpty()) {
								String subString = "";
								if (singleNoteString.length() > 48) {
									subString = singleNoteString.substring(0, 48);
									singleNoteString = singleNoteString.substring(48);
	
								} else {
									subString = singleNoteString;
									singleNoteString = "";
								}
								printer.printLine(subString);
							}
						}
					}
				}

				printer.printLine("================================================");

				String totalqty = this.app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
				String temptotal = app.getQuantityFormat().format(this.request.getTotalQuantity());
				// "Total: " (7) and "120" (3) leave 38 spaces, putting the total's last digit at
				// column 48.
				int space = 48 - temptotal.length() - totalqty.length();
				String repeatedSpace = repeat(" ", space);

				totalqty += repeatedSpace + temptotal;
				printer.printLine(totalqty);

				printer.printLine("");
				printer.printLine("");
				printer.printLine("");
				printer.printLine("");

				this.printer.flush();
			} catch (Exception e){
		    	Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
		    }

			// Waits five seconds on its own thread before disconnecting, so the print call returns
			// first. An interrupted sleep is swallowed and the disconnect still runs.
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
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
	 * Joins times copies of text; zero or fewer gives "", so negative padding counts add nothing.
	 */
	public String repeat(String text, int times) {
		StringBuffer ret = new StringBuffer();
		for (int i = 1; i <= times; i++) {
			ret.append(text);
		}
		return ret.toString();
	}
}
