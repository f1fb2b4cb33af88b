/*
 * Prints a stock request to a Bluetooth printer as a 48-column slip, with the same rows as the
 * 32-column stock request printer. This version sends no initialize command and writes one
 * trailing blank row. It finishes with a raw cut command through sendCommand instead of
 * feedAndCut. Closing happens on a background thread after a five-second wait, so print returns
 * first. A failed connect is only logged.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

public class WideStockRequestPrinter
{
	private final iReapApplication app;
	/**
	 * The closer thread nulls this field, so each instance prints once.
	 */
	private BluetoothPrinter printer;
	private final BluetoothDevice device;
	private final StockRequest stockRequest;

	public WideStockRequestPrinter(BluetoothDevice device, StockRequest stockRequest, iReapApplication app) {
		this.device = device;
		this.stockRequest = stockRequest;
		this.app = app;
		printer = new BluetoothPrinter();
	}

	public void print() {
		if (printer.connect(device)) {

			try {
				// No initialize call comes before the first row here.
				final int CHAR_PER_LINE = 48;

				String heading = "* * * "+app.getResources().getString(R.string.text_printstockrequest_name)+" * * *";

				String leading = pad(" ", (CHAR_PER_LINE - heading.length())/2);

				printer.printLine(leading + heading);
				printer.printLine("");
				printer.printLine(app.getStoreName());
				printer.write("================================================".getBytes());
				printer.printLine(app.getResources().getString(R.string.text_printissue_date) + " : "+app.getDateFormat().format(stockRequest.getDocDate()));

				// Pads "No" to the date label's length so the colons align. For example, a
				// 4-character label gives 2 spaces.
				leading = pad(" ",  app.getResources().getString(R.string.text_printissue_date).length() - 2);
				printer.printLine("No" + leading +" : "+stockRequest.getDocNum());

				printer.write("================================================".getBytes());

				for (StockRequest.Line line : stockRequest.getLines()) {
					// For example, "A1" and " x 3" leave 48 - 2 - 4 = 42 spaces so the quantity
					// ends at the right edge.
					String qty = " x "+app.getQuantityFormat().format(line.getQuantity());
					leading = pad(" ", CHAR_PER_LINE - line.getArticle().getItemCode().length() - qty.length());
					printer.printLine(line.getArticle().getItemCode() + leading + qty);

					String desc = line.getArticle().getDescription();

					// full-width chunks are written raw, the printer wraps them itself
					while (desc.length() > 0)
					{
						if (desc.length() > CHAR_PER_LINE) {
							String chunk = desc.substring(0,CHAR_PER_LINE);
							desc = desc.substring(CHAR_PER_LINE);
							printer.write(chunk.getBytes());
						} else if(desc.length() == CHAR_PER_LINE) {

							printer.write(desc.getBytes());
							desc = "";
						} else {

							// Only the last short piece uses printLine to end its row.
							printer.printLine(desc);
							desc = "";
						}
					}

					if (line.getNote() != null && !line.getNote().isEmpty()) {
						printer.printLine("note : ");
						// Each note line is cut into 48-character rows. Empty lines between
						// newlines print nothing.
						for (String note : line.getNote().split("\n"))
						{
							while (!note.isEmpty()) {
								String p = "";
								if (note.length() > CHAR_PER_LINE) {

									p = note.substring(0,CHAR_PER_LINE);
									note = note.substring(CHAR_PER_LINE);

								} else {
									p = note;
									note = "";
								}

								printer.printLine(p);
							}
						}
					}
				}

				printer.write("================================================".getBytes());

				String totalLabel = app.getResources().getString(R.string.text_receipt_totalquantity) +": ";
				String totalQty = app.getQuantityFormat().format(stockRequest.getTotalQuantity());
				leading = pad(" ", CHAR_PER_LINE - totalQty.length() - totalLabel.length());
				printer.printLine(totalLabel +leading+totalQty);

				// A single blank full-width row comes before the cut.
				printer.write(pad(" ", CHAR_PER_LINE).getBytes());

				// GS V 66 0: feed and cut paper
				int commandsLength = 4;
				byte[] command = new byte[commandsLength];
				int pos = 0;
				// pos walks the four slots in order and ends equal to commandsLength.
				command[pos++] = 0x1D;
				command[pos++] = 0x56;
				command[pos++] = 0x42;
				command[pos++] = 0;

				// Having its own try means a failed cut only prints a stack trace and does not
				// reach the outer log.
				try
				{
					printer.sendCommand(command);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			catch (Exception e) {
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
