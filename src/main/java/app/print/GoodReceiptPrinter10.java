/*
 * Prints a goods-receipt document as text on a 32-column printer through BluetoothPrinter. print()
 * connects and writes a centred title, the store name, date and document number, and an optional
 * supplier block. For each line it writes the item code with a right-aligned quantity, the wrapped
 * description and the wrapped note, then the total quantity, and flushes. Errors inside are only
 * logged. A separate thread then closes the connection five seconds later and sets the printer
 * field to null.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

import bluetooth.BluetoothPrinter;

public class GoodReceiptPrinter10 {	
		
	private final iReapApplication app;
	private final BluetoothDevice device;
	/**
	 * Not final because the closing thread sets it to null.
	 */
	private BluetoothPrinter printer;
	private final GoodReceipt goodreceipt;

	public GoodReceiptPrinter10(final BluetoothDevice device, final GoodReceipt goodreceipt, final iReapApplication app) {
		this.device = device;
		this.goodreceipt = goodreceipt;
		this.app = app;
		printer = new BluetoothPrinter();
	}
	
	public void print() {
		if (printer.connect(device)) {
			try {
				printer.initialize();
				String d = "* * * "+ app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *";
				
				
				// Half the free width centres the title: a 20-char title gets (32-20)/2 = 6
				// spaces. If the title is longer than 32 chars the count is negative, and repeat
				// returns an empty string.
				String h = repeat(" ",((32 - (d.length())) / 2));
				printer.printLine(h + d);

				printer.printLine("");
				printer.printLine(app.getStoreName());
				
				// write is used for strings exactly one row wide and printLine for shorter ones,
				// the same split the description loop below makes.
				printer.write("================================".getBytes());
				
				d = app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(goodreceipt.getDocDate());
				printer.printLine(d);
					
				// Pads "No" to the date label's width so both colons line up: a 4-char label gives
				// 4-2 = 2 spaces.
				int sp = app.getResources().getString(R.string.text_printissue_date).length() - 2; 
				d = "No" + repeat(" ", sp) + " : " + goodreceipt.getDocNum();
				printer.printLine(d);
				
				if (goodreceipt.getPartner() != null) {
					d = app.getResources().getString(R.string.text_receipt_supplier) + ": "	+ goodreceipt.getPartner().getName();
					printer.printLine(d);

					// Supplier address lines print only when getPrintCustomerAddress() is on.
					if (app.getPrintCustomerAddress()) {
						if (goodreceipt.getPartner().getAddress() != null
								&& !goodreceipt.getPartner().getAddress().isEmpty()) {
							printer.printLine(goodreceipt.getPartner().getAddress());
						}
						if (goodreceipt.getPartner().getCity() != null
								&& !goodreceipt.getPartner().getCity().isEmpty()) {
							printer.printLine(goodreceipt.getPartner().getCity());
						}
						if (goodreceipt.getPartner().getState() != null
								&& !goodreceipt.getPartner().getState().isEmpty()) {
							printer.printLine(goodreceipt.getPartner().getState());
						}
						if (goodreceipt.getPartner().getCountry() != null
								&& !goodreceipt.getPartner().getCountry().isEmpty()) {
							printer.printLine(goodreceipt.getPartner().getCountry());
						}
						if (goodreceipt.getPartner().getPostal()!= null
								&& !goodreceipt.getPartner().getPostal().isEmpty()) {
							printer.printLine(goodreceipt.getPartner().getPostal());
						}
					}
				}
				
				printer.write("================================".getBytes());
				
				d = "";
				
				for (GoodReceipt.Line line: goodreceipt.getLines()) {
										
					String qty = "";
					if (!line.getArticle().getUom().isEmpty()) {
						qty = " (" + line.getArticle().getUom() + ")" + " ";
					}
					qty += app.getQuantityFormat().format(line.getQuantity());
					
					// Right-aligns the quantity. An 8-char code and " (pcs) 5" (8 chars) leave
					// 32-8-8 = 16 spaces. If they exceed 32 together, sp is negative, no padding
					// is added and the line runs long.
					sp = 32 - line.getArticle().getItemCode().length() - qty.length();
					d = line.getArticle().getItemCode() + repeat(" ", sp) + qty;
					
					printer.printLine(d);
					
					d = line.getArticle().getDescription();
					
					// Wraps the description at 32 chars: a 70-char text goes out as 32 and 32 via
					// write, then the last 6 via printLine. A final piece of exactly 32 also goes
					// through write.
					while (d.length() > 0) {
						if (d.length() > 32) {
							String chunk = d.substring(0, 32);
							d = d.substring(32);
														
							printer.write(chunk.getBytes());
						} else {
							
							if (d.length() == 32) {
								printer.write(d.getBytes());
							} else {									
								printer.printLine(d);
							}
							d = "";
						}
					}
					
					
					if (line.getNote() != null && !line.getNote().isEmpty()) {
						d = "note : ";
						printer.printLine(d);
						
						// Each note line wraps on its own at 32 chars, with every piece sent
						// through printLine. Empty lines from consecutive newlines fail the while
						// test and print nothing.
						String[] data = line.getNote().split("\n");
						for (String ln:data) {
							while (!ln.isEmpty()) {
								if (ln.length() > 32) {
									String chunk = ln.substring(0, 32);
									ln = ln.substring(32);
									printer.printLine(chunk);
								} else {
									printer.printLine(ln);
									ln = "";
								}
							}
						}
					}
				}
									
				printer.write("================================".getBytes());
				
				d = app.getResources().getString(R.string.text_receipt_totalquantity) + ": "; 
				String a = app.getQuantityFormat().format(goodreceipt.getTotalQuantity());
				// Pads between label and figure so the total ends at column 32.
				sp = 32 - a.length() - d.length();
				d += repeat(" ", sp) + a;
								
				printer.printLine(d);
								
				// Five rows of 32 spaces leave blank paper below the total.
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
								
				printer.flush();
				
			} catch (Exception ex) {
				// The caller gets no sign of failure, and the delayed close below still runs.
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
			}

			// close the printer connection after a short delay
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Sleeping on its own thread lets print() return at once while the close
						// happens five seconds after flush.
						Thread.sleep(5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					printer.close();
					printer = null;
				}
			}).start();
		} else 
			Log.e(getClass().getName(), "cannot connect to printer");
	}
	
	/**
	 * Appends chr length times; a length of 0 or less gives an empty string.
	 */
	public String repeat(String chr, int length) {
		StringBuilder x = new StringBuilder();
		for (int i = 1; i <= length; i++) {
			x.append(chr);
		}
		return x.toString();
	}
}
