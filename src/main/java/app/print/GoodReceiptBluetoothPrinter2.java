/*
 * Prints a goods receipt, passed to the constructor, on a 32-column Bluetooth printer by sending
 * it line by line through a BluetoothPrinter. print connects to the device, writes a centred
 * title, the header, an optional supplier block, the line items and a right-aligned total, then
 * flushes. Any exception during printing is only logged. The connection is closed on a separate
 * thread five seconds later, so print returns without waiting for the close.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

import bluetooth.BluetoothPrinter;

public class GoodReceiptBluetoothPrinter2 {

	private final BluetoothDevice device;
    private final GoodReceipt receipt;
    private final iReapApplication app;
	/**
	 * Created in the constructor and set to null by the closing thread in print.
	 */
	private BluetoothPrinter printer;

	public GoodReceiptBluetoothPrinter2(BluetoothDevice device, GoodReceipt receipt, iReapApplication app) {
		this.device = device;
		this.receipt = receipt;
		this.app = app;
		printer = new BluetoothPrinter();
	}
	
	public void print() {
		// If the connection fails, nothing is printed and only a log entry is written.
		if (printer.connect(device))
		{
			try
			{
				printer.init();
				// The same centring as the 48-column layout, here on 32 columns. A 24-character
				// framed title gets (32 - 24) / 2 = 4 leading spaces.
				final int i = (32 - (("* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *").length()))/2;
				printer.printLine(repeat(" ", i) + ("* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *"));
				printer.printLine("");
				printer.printLine(app.getStoreName());
				// Separators are sent with write rather than printLine, so no line break is sent
				// after them by this code.
				printer.write("================================".getBytes());
				printer.printLine(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(receipt.getDocDate()));
			    final int noPadLength = app.getResources().getString(R.string.text_printissue_date).length() - 2;
				printer.printLine("No" + repeat(" ", noPadLength) + " : " + receipt.getDocNum());
				if(receipt.getPartner()!=null) 
				{
		        	printer.printLine(app.getResources().getString(R.string.text_receipt_supplier) + ": " + receipt.getPartner().getName());
					if(app.getPrintCustomerAddress()) {
						if (receipt.getPartner().getAddress() != null && !receipt.getPartner().getAddress().isEmpty()) {
							printer.printLine(receipt.getPartner().getAddress());
						}
						if (receipt.getPartner().getCity() != null && !receipt.getPartner().getCity().isEmpty()) {
							printer.printLine(receipt.getPartner().getCity());
						}
						if (receipt.getPartner().getState() != null && !receipt.getPartner().getState().isEmpty()) {
							printer.printLine(receipt.getPartner().getState());
						}
						if (receipt.getPartner().getCountry() != null && !receipt.getPartner().getCountry().isEmpty()) {
							printer.printLine(receipt.getPartner().getCountry());
						}
						if (receipt.getPartner().getPostal() != null && !receipt.getPartner().getPostal().isEmpty()) {
							printer.printLine(receipt.getPartner().getPostal());
						}
					}
				}
				printer.write("================================".getBytes());
				
				String  qty;
				for (GoodReceipt.Line l : receipt.getLines()) {
					qty= "";
					if(!l.getArticle().getUom().isEmpty()) {
						qty=" (" + l.getArticle().getUom() + ") ";
					}
					qty=qty+app.getQuantityFormat().format(l.getQuantity());
					// Quantity is right-aligned on 32 columns. An 8-character code with an
					// 8-character qty gets 16 spaces. A negative k gives no padding.
					final int k = 32 - l.getArticle().getItemCode().length() - qty.length();
					final String space = repeat(" ", k);
					printer.printLine(l.getArticle().getItemCode() + space + qty);
				    
				    String desc = l.getArticle().getDescription();
					String piece,rest;
					while(desc.length()>0)
					{
						// Chunks of exactly 32 characters go out with write and no line break, and
						// only a shorter final chunk uses printLine. A 70-character description
						// sends 32 and 32 by write, then 6 by printLine. A 64-character one sends
						// both halves by write.
						if(desc.length()>32) {
							piece = desc.substring(0, 32);
							rest=desc.substring(32);
							desc=rest;
					    	printer.write(piece.getBytes());
						} else {
							piece=desc;
							desc="";
					    	if(piece.length()==32) {
					    		printer.write(piece.getBytes());
					    	} else {
					    		printer.printLine(piece);
					    	}
						}
					}
					
					if(l.getNote()!=null && !l.getNote().isEmpty()) {
						printer.printLine("note : ");
						for(String note : l.getNote().split("\n")) {
							String note_desc = note,note_piece,note_rest;
							while(!note_desc.isEmpty())
							{
								// Unlike the description, every note chunk uses printLine,
								// including full 32-character ones.
								if(note_desc.length()>32) {
									note_piece = note_desc.substring(0, 32);
									note_rest=note_desc.substring(32);
									note_desc=note_rest;
								} else {
									note_piece=note_desc;
									note_desc="";
								}
								printer.printLine(note_piece);
							}
						}
					}
				}
				printer.write("================================".getBytes());
				String totalLabel = "";
				totalLabel = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String totalQty = app.getQuantityFormat().format(receipt.getTotalQuantity());
				String space = repeat(" ", 32 - totalQty.length() - totalLabel.length());
				printer.printLine(totalLabel+space+totalQty);
				printer.printLine(" ");
				printer.printLine(" ");
				printer.printLine(" ");
				printer.printLine(" ");
				printer.flush();
			}
			catch (Exception e)
			{
				// String.valueOf turns a null exception message into the text "null" for the log.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}	 

			// Runs even when printing threw, since the catch above does not return. The sleep
			// delays the close by 5000 ms without blocking the caller.
			new Thread(
	                new Runnable() {
	                    @Override
	                    public void run() {
	            	    	try {Thread.sleep(5000);} catch (Exception ex) {ex.printStackTrace();}
	            	    	printer.close();
			    	    	printer = null;
	                    }
	                }
			).start();
		}
		else
		{
			Log.e(getClass().getName(), "cannot connect to printer");
		}

	}
	
	
    public String repeat(final String c,final int i) {
    	final StringBuilder s = new StringBuilder();
    	for (int j = 1; j <= i; j++) {
    		s.append(c);
    	}
    	return s.toString();
	}
}
