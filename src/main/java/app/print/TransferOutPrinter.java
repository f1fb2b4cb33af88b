/*
 * Prints a transfer-out document to a Bluetooth printer as a 48-column slip. The slip holds a
 * heading, the store name, the date, number and destination store, an item-code and quantity row
 * with wrapped description for each line, and then the total. print connects, initializes and
 * sends the rows. It then starts a thread that sleeps five seconds before closing, so the call
 * returns while the connection is still open. A failed connect is only logged.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

public class TransferOutPrinter
{
	private final iReapApplication app;
	/**
	 * The closing thread nulls this field, so one instance supports a single print call.
	 */
	private BluetoothPrinter printer;
	private final BluetoothDevice device;
	private final TransferOut transferOut;

	public TransferOutPrinter(BluetoothDevice device, TransferOut transferOut, iReapApplication app) {
		this.device = device;
		this.transferOut = transferOut;
		this.app = app;
		printer = new BluetoothPrinter();
	}

	public void print() {
		if (printer.connect(device)) {

			try {
				printer.initialize();

				final int CHAR_PER_LINE = 48;

				String heading = "* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *";

				// For example, a 24-character heading gets (48 - 24) / 2 = 12 leading spaces. A
				// heading over 48 characters gets none.
				String leading = pad(" ", (CHAR_PER_LINE - heading.length()) / 2);

				printer.printLine(leading + heading);
				printer.printLine("");
				printer.printLine(app.getStoreName());
				printer.write("================================================".getBytes());
				// The date and "No" labels are padded to the destination-store label's length so
				// all three colons share a column. If a label is longer, pad adds nothing.
				leading = pad(" ", app.getResources().getString(R.string.transfer_out_print_store_dest).length() - app.getResources().getString(R.string.text_printissue_date).length());
				printer.printLine(app.getResources().getString(R.string.text_printissue_date) + leading + " : " + app.getDateFormat().format(transferOut.getDocDate()));

				leading = pad(" ", app.getResources().getString(R.string.transfer_out_print_store_dest).length() - 2);
                printer.printLine("No" + leading + " : " + transferOut.getDocNum());

				printer.printLine(app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + transferOut.getDestinationStore().getName());

				printer.write("================================================".getBytes());

				for (TransferOutLine line : transferOut.getLines()) {
					// The unit is shown in parentheses only when it is non-empty. For example,
					// "A100" and " (PCS) 2" leave 48 - 4 - 8 = 36 spaces, so the quantity ends at
					// column 48.
					String qty = (!line.getArticle().getUom().isEmpty() ? " (" + line.getArticle().getUom() + ") " : "") + app.getQuantityFormat().format(line.getQuantity());
					leading = pad(" ", CHAR_PER_LINE - line.getArticle().getItemCode().length() - qty.length());
					printer.printLine(line.getArticle().getItemCode() + leading + qty);

					String desc = line.getArticle().getDescription();

					// full-width chunks are written raw, the printer wraps them itself
					while (desc.length() > 0) {
						if (desc.length() > CHAR_PER_LINE) {
							String chunk = desc.substring(0,CHAR_PER_LINE);
							desc = desc.substring(CHAR_PER_LINE);
							printer.write(chunk.getBytes());
                        } else if (desc.length() == CHAR_PER_LINE) {

							printer.write(desc.getBytes());
							desc = "";
                        } else {

							// Only the final short piece of the description is sent with printLine
							// to end its row.
							printer.printLine(desc);
							desc = "";
                        }
                    }

                }

				printer.write("================================================".getBytes());

				String totalLabel = app.getResources().getString(R.string.text_receipt_totalquantity) +": ";
				String totalQty = app.getQuantityFormat().format(transferOut.getTotalQuantity());
				leading = pad(" ", CHAR_PER_LINE - totalQty.length() - totalLabel.length());
				printer.printLine(totalLabel +leading+totalQty);

				// Five blank full-width rows add paper before feedAndCut.
				printer.write(pad(" ", CHAR_PER_LINE).getBytes());
				printer.write(pad(" ", CHAR_PER_LINE).getBytes());
				printer.write(pad(" ", CHAR_PER_LINE).getBytes());
				printer.write(pad(" ", CHAR_PER_LINE).getBytes());
				printer.write(pad(" ", CHAR_PER_LINE).getBytes());

				printer.feedAndCut();
            }
			catch (Exception e) {
                // Any exception skips the rest of the slip, but the delayed close below still
                // runs.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

			// give the printer time to finish before closing the connection
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Close follows the sleep even if it is interrupted.
						Thread.sleep(5000);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					printer.close();
					printer = null;
				}
			}).start();
		}
		else
		{
			Log.e(this.getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Returns ch repeated l times, or an empty string for l of zero or less.
	 */
	public String pad(String ch,int l) {
		StringBuilder b = new StringBuilder();

		for (int i=1;i<=l;i++) { b.append(ch); }

		return b.toString();
	}
}
