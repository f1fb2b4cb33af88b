/*
 * Prints a goods receipt on a Bluetooth printer as 32-column text. The constructor keeps the
 * device, receipt and application and creates the printer object. print() connects, then writes a
 * centred title, the store name, date, number and optional supplier block, one block per receipt
 * line and a right-aligned total quantity, and flushes. A background thread disconnects the
 * printer five seconds later.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

public class GoodReceiptPrinter8 {
	
	private final BluetoothDevice device;
	private final GoodReceipt receipt;
	private final iReapApplication app;
	/**
	 * Not final because the disconnect thread sets it to null, so print() serves one job per
	 * instance.
	 */
	private BluetoothPrinter printer;
	
	public GoodReceiptPrinter8 (BluetoothDevice device, GoodReceipt receipt, iReapApplication application) {
		this.device = device;
		this.receipt = receipt;
		this.app = application;
		printer = new BluetoothPrinter();
	}
	
	public void print() {
		// When the connection fails, nothing is printed, the failure is logged and no disconnect
		// thread starts.
		if (printer.connect(device)) {
			try {
				printer.initialize();
				// Centres the banner in 32 columns: a 10-character name gives a 22-character
				// banner and (32 - 22) / 2 = 5 leading spaces; a banner over 32 gets none, since
				// repeat() returns empty for a negative count.
				printer.printLine(repeat(" ", (32 - ("* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *").length()) / 2)
							+ "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *");
				
				printer.printLine("");
				
				printer.printLine(app.getStoreName());				
				
				printer.printLine("================================");
				
				printer.printLine(app.getResources().getString(R.string.text_printissue_date) + " : " 
							+ app.getDateFormat().format(receipt.getDocDate()));
				
				// Pads "No" to the date label's length so both colons line up; a 4-character label
				// adds two spaces.
				printer.printLine("No" + repeat(" ", app.getResources().getString(R.string.text_printissue_date).length()-2) 
								+ " : " + receipt.getDocNum());
				
				if(receipt.getPartner() != null) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_supplier) + ": " + receipt.getPartner().getName());
					// Address parts depend on the customer-address setting. Null or empty parts are
					// skipped.
					if(app.getPrintCustomerAddress()){
						if (receipt.getPartner().getAddress() != null && !receipt.getPartner().getAddress().isEmpty())
							printer.printLine(receipt.getPartner().getAddress());
						if (receipt.getPartner().getCity() != null && !receipt.getPartner().getCity().isEmpty())
							printer.printLine(receipt.getPartner().getCity());
						if (receipt.getPartner().getState() != null && !receipt.getPartner().getState().isEmpty())
							printer.printLine(receipt.getPartner().getState());
						if (receipt.getPartner().getCountry() != null && !receipt.getPartner().getCountry().isEmpty())
							printer.printLine(receipt.getPartner().getCountry());
						if (receipt.getPartner().getPostal() != null && !receipt.getPartner().getPostal().isEmpty())
							printer.printLine(receipt.getPartner().getPostal());
					}
				}
				printer.printLine("================================");
				
				
				for (GoodReceipt.Line line : receipt.getLines()) {
					
					String sQty = "";
					String zQty = "";
					
					if(!line.getArticle().getUom().isEmpty()) {
						zQty = " (" + line.getArticle().getUom() + ") ";
					}
					// For code "A100", unit "pcs" and a quantity formatted as 2, the text is "
					// (pcs) 2" (8 characters), so the padding is 32 - 4 - 8 = 20 spaces.
					sQty = zQty + app.getQuantityFormat().format(line.getQuantity());
					
					String padding = repeat(" ", 32
								- line.getArticle().getItemCode().length() - sQty.length());
					printer.printLine(line.getArticle().getItemCode() + padding + sQty);
					// Wraps the description into 32-character rows: 70 characters print as 32, 32
					// and 6, and an empty description prints no row.
					String article = line.getArticle().getDescription();
					while (article.length() > 0) {
						String sTemp;
						if (article.length() > 32) {
							sTemp = article.substring(0, 32);
							article = article.substring(32);
						} else {
							sTemp = article;
							article = "";
						}
						printer.printLine(sTemp);
					}
					
					if(line.getNote() != null && !line.getNote().isEmpty()) {
						printer.printLine("note : ");
						// Each note line wraps on its own, and an empty segment from consecutive
						// breaks prints nothing.
						for(String text : line.getNote().split("\n")) {
							while(!text.isEmpty()){
								String textTemp;
								if(text.length() > 32) {
									textTemp = text.substring(0,32);
									text = text.substring(32);
								} else {
									textTemp = text;
									text = "";
								}
								printer.printLine(textTemp);
							}
						}
					}
				}
				printer.printLine("================================");
					
				String sCaption = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String sAmount = app.getQuantityFormat().format(receipt.getTotalQuantity());
				String sGap = repeat(" ", 32 - sAmount.length()
							- sCaption.length());
				
				printer.printLine(sCaption + sGap + sAmount);
				
				printer.printLine("");
				
				printer.printLine("");
				printer.flush();
			} catch (Exception e) {
				// Write failures are only logged, with String.valueOf turning a null message into
				// "null"; the disconnect below still runs because it follows the catch.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			// release the printer after giving it time to finish
			new Thread(new Runnable(){
				public void run() {
					try {Thread.sleep(5000);} catch (Exception e) {}
					printer.disconnect();
					printer = null;
				}
			}).start();
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	
	/**
	 * Appends s the given number of times, so zero or a negative count yields an empty string.
	 */
	public String repeat(String s, int times) {
		int n;
		StringBuffer sb = new StringBuffer();
		for (n = 1; n <= times; n++) {
			sb.append(s);
		}
		return sb.toString();
	}

}
