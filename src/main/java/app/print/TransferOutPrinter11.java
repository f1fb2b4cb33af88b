package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import bluetooth.BluetoothPrinter;

/**
 * This takes care of all steps required to print a TransferOut document. It creates a connection
 * to the printer and prepares the data to be sent.
 */
public class TransferOutPrinter11 {

	private final BluetoothDevice device;
	private final TransferOut transferOut;
	private final iReapApplication app;
	private BluetoothPrinter printer;

	/**
	 * Creates a new printer object which allows for printing a TransferOut
	 * document to a BluetoothDevice.
	 * 
	 * @param device
	 *            The printer device
	 * @param transferOut
	 *            The document to print
	 * @param app
	 *            The application providing formats and resources
	 */
	public TransferOutPrinter11(BluetoothDevice device,
			TransferOut transferOut, iReapApplication app) {
		this.device = device;
		this.transferOut = transferOut;

		this.app = app;
		this.printer = new BluetoothPrinter();
	}

	/**
	 * Connects to the printer and prints the TransferOut document.
	 */
	public void printTransferOut() {
		// Every row here is laid out for a 32-character line, the width of the separator rules.
		if (printer.connect(device)) {
			try {
				printer.begin();
				// print title
				int leftIndent = (32 - ("* * * "
						+ app.getResources().getString(
								R.string.transfer_out_print_name) + " * * *")
						.length()) / 2;
				// The title is centered: "* * * ABC * * *" is 15 characters, so the indent is (32
				// - 15) / 2 = 8 spaces. A title over 32 characters gives a negative indent, and
				// repeat then adds no spaces.
				String align = repeat(" ", leftIndent);
				printer.printLine(align
						+ "* * * "
						+ app.getResources().getString(
								R.string.transfer_out_print_name) + " * * *");
				printer.printLine("");

				// print store
				printer.printLine(app.getStoreName());
				// The 32-character rule is sent with writeBytes, not printLine, as are all
				// full-width rows in this class.
				printer.writeBytes("================================".getBytes());

				// print DocDate and DocNum
				align = repeat(
						" ",
						app.getResources()
								.getString(R.string.transfer_out_print_store_dest)
								.length()
								- app.getResources().getString(
										R.string.text_printissue_date).length());
				// The date label is padded to the length of the destination label so the colons
				// line up. "Date" and "Destination" give 7 spaces; "No" below is padded the same
				// way.
				printer.printLine(app.getResources().getString(
						R.string.text_printissue_date)
						+ align
						+ " : "
						+ app.getDateFormat().format(transferOut.getDocDate()));
				align = repeat(" ",
						app.getResources()
								.getString(R.string.transfer_out_print_store_dest).length() - 2);
				printer.printLine("No" + align + " : " + transferOut.getDocNum());
				printer.printLine(app.getResources().getString(
						R.string.transfer_out_print_store_dest)
						+ " : "
						+ transferOut.getDestinationStore().getName());
				printer.writeBytes("================================".getBytes());

				// print lines
				for (TransferOutLine line : transferOut.getLines()) {

					String uom = "";
					if (!line.getArticle().getUom().isEmpty()) {
						uom = " ("
								+ line.getArticle().getUom() + ") ";
					}
					uom += app.getQuantityFormat().format(line.getQuantity());

					// The item code goes on the left, and the unit and quantity are right-aligned
					// to column 32. Code "A1" with " (PCS) 5" pads 32 - 2 - 8 = 22 spaces. An
					// empty unit leaves only the quantity.
					align = repeat(
							" ",
							32
									- line.getArticle().getItemCode()
											.length() - uom.length());
					printer.printLine(line.getArticle().getItemCode() + align
							+ uom);

					String description = line.getArticle().getDescription();

					// The description is cut into 32-character rows. Full rows, including a
					// remainder of exactly 32, go out with no line end; only a shorter tail uses
					// printLine.
					while (description.length() > 0) {
						if (description.length() > 32) {
							String desc = description.substring(0, 32);
							description = description.substring(32);
							printer.writeBytes(desc.getBytes());
						} else {
							if ((description.length() == 32)) {
								printer.writeBytes(description.getBytes());
							} else {
								printer.printLine(description);
							}
							description = "";
						}
					}
				}
				printer.writeBytes("================================".getBytes());
				String str = app.getResources().getString(
						R.string.text_receipt_totalquantity)
						+ ": ";
				String qty = app.getQuantityFormat().format(
						transferOut.getTotalQuantity());
				align = repeat(" ", 32 - qty.length() - str.length());
				printer.printLine(str + align + qty);

				// Three blank full-width rows feed paper past the last line before finishing.
				printer.writeBytes(repeat(" ", 32).getBytes());
				printer.writeBytes(repeat(" ", 32).getBytes());
				printer.writeBytes(repeat(" ", 32).getBytes());

				printer.finish();
			} catch (Exception e) {
				// Errors are only logged, so the caller gets no failure signal. String.valueOf
				// turns a null message into "null".
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}

			/*
			 * create a new thread to disconnect the printer after printing is
			 * done
			 */
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The connection is closed after the 5-second wait whether or not printing
					// succeeded. The printer field then becomes null, so this object cannot print
					// a second time.
					printer.disconnect();
					printer = null;
				}
			}).start();
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Zero or a negative count yields an empty string, which the padding code above relies on.
	 */
	public String repeat(String str, int times) {
		StringBuilder ret = new StringBuilder();
		for (int i = 1; i <= times; ++i)
			ret.append(str);
		return ret.toString();
	}

}
