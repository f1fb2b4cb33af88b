/*
 * Prints a transfer-in document to a Bluetooth printer in 32-character rows. It prints a centered
 * title, the store name, date, document number and source store, then each line's item code with
 * unit and quantity followed by its description, then the total quantity. The constructor only
 * stores its inputs and creates the BluetoothPrinter. printReceipt connects, writes everything,
 * flushes and then schedules the close.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

public class TransferInPrinter {

	private BluetoothDevice device;
	private TransferIn transferIn;
	private BluetoothPrinter printer;
	private iReapApplication app;

	public TransferInPrinter(BluetoothDevice device, TransferIn transferIn, iReapApplication app){

		this.device=device;
		this.transferIn=transferIn;
		this.app=app;
		printer=new BluetoothPrinter();
	}


	public void printReceipt() {
		boolean connected = printer.connect(device);

		if(connected) {
			try {
				printer.init();

				// Centers the title in 32 columns with integer division, so a 20-character title
				// gets (32-20)/2 = 6 leading spaces. A title longer than 32 characters gets a
				// negative count and no padding.
				int padding = (32 - ("* * * "+app.getResources().getString(R.string.transfer_in_print_name)+" * * *").length()) / 2;

				String titles = repeat(" ", padding)+"* * * "+app.getResources().getString(R.string.transfer_in_print_name)+" * * *" ;

				printer.printLine(titles);
				printer.printLine("");



				printer.printLine(app.getStoreName());
				// Separators go through write instead of printLine, so no line break is added
				// after their 32 characters.
				printer.write("================================".getBytes());

				// Pads the date label to the length of the source-store label so both colons line
				// up; a shorter source label gives a negative count and no padding.
				int diff = app.getResources().getString(R.string.transfer_in_print_store_source).length() - app.getResources().getString(R.string.text_printissue_date).length();
				printer.printLine(
						app.getResources().getString(R.string.text_printissue_date) + repeat(" ", diff) + " : " + app.getDateFormat().format(transferIn.getDocDate()));


				// The two-character "No" label gets the same alignment.
				diff = app.getResources().getString(R.string.transfer_in_print_store_source).length() - 2;
				printer.printLine("No" + repeat(" ", diff) + " : " + transferIn.getDocNum());

				printer.printLine(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transferIn.getSourceStore().getName());


				printer.write("================================".getBytes());
				for (TransferInLine line : transferIn.getLines()) {
					String uom = "";
					if (!line.getArticle().getUom().isEmpty()) {
						uom =  " (" + line.getArticle().getUom() + ") ";
					}
					uom += app.getQuantityFormat().format(line.getQuantity());
					// Item code is left-aligned and uom plus quantity right-aligned, giving
					// exactly 32 characters when space is not negative. A longer row ends with a
					// line break.
					int space = 32 - line.getArticle().getItemCode().length() - uom.length();

					String row = line.getArticle().getItemCode()+repeat(" ",space)+uom;
					if (row.length() > 32) {
						printer.printLine(row);
					} else {
						printer.write(row.getBytes());
					}

					String description = line.getArticle().getDescription();
					// full 32-character chunks are written without a line break
					while (description.length() > 0) {
						if (description.length() > 32) {

							String dsc = description.substring(0, 32);
							description = description.substring(32);
							printer.write(dsc.getBytes());
							continue;

						} else if (description.length() == 32) {
							// Text of exactly 32 characters is written raw, while a shorter tail
							// goes through printLine.
							printer.write(description.getBytes());
						} else {
							printer.printLine(description);
						}

						description = "";
					}
				}

				printer.write("================================".getBytes());

				String totalqty=app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";

				String sqty = app.getQuantityFormat().format(transferIn.getTotalQuantity());
				// Right-aligns the total quantity so the row is 32 characters when it fits.
				int spq = 32 - sqty.length() - totalqty.length();
				/* Print total quantity */
				printer.printLine(totalqty+repeat(" ",spq)+sqty);


				printer.printLine(" ");
				printer.printLine(" ");

				printer.flush();

			}catch (Exception e){
				Log.e(this.getClass().getName(),String.valueOf(e.getMessage()));
			}

			// printReceipt returns without waiting. The connection is closed five seconds later on
			// a separate thread, even after a print error, and then printer is set to null.
			new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					printer.close();
					printer=null;
				}

			}).start();

		} else {
			Log.e(this.getClass().getName(), "cannot connect to printer");

		}
	}

	/**
	 * Concatenates str cnt times; a count of zero or less returns an empty string.
	 */
	public String repeat(String str, int cnt ){
		StringBuffer s=new StringBuffer();
		for (int i=1;i<=cnt;i++){
			s.append(str);
		}

		return s.toString();
	}

}
