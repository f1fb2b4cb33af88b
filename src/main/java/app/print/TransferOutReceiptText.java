/*
 * Builds a transfer-out slip as one newline-separated string in a 32-column layout and sends it
 * through PrinterControl when the P25Session singleton reports a connection. buildReceipt() lays
 * out the title, date, number, destination store, item rows and total, then adds the app's receipt
 * footer. print() calls buildReceipt() only when connected, so otherwise nothing is built or sent.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;
import p25.P25Session;
import p25.PrinterControl;

public class TransferOutReceiptText {
	private iReapApplication app;
	private TransferOut transferOut;

	public TransferOutReceiptText(TransferOut transferOut, iReapApplication app) {
		this.transferOut = transferOut;
		this.app = app;
	}

	/**
	 * Only EposException is caught, so a runtime error such as a null destination store propagates
	 * out of buildReceipt() and print().
	 */
	public String buildReceipt() {
		StringBuffer buffer = new StringBuffer();
		try {
			// keeps the EposException handler valid for the compiler
			if (false) {
				throw (EposException) null;
			}
			String nameStr = "* * * " + this.app.getResources().getString(R.string.transfer_out_print_name)
					+ " * * *";

			int nameLen = nameStr.length();
			// A 20-character nameStr gets (32 - 20) / 2 = 6 leading spaces; a negative result adds
			// none.
			int mid = (32 - nameLen) / 2;
			String name = repeat(" ", mid) + nameStr;
			buffer.append(name);
			buffer.append("\n");
			buffer.append("\n");
			buffer.append(this.app.getStoreName());
			buffer.append("\n");

			String line = "===============================";
			buffer.append(line);
			buffer.append("\n");
			// Date and "No" are padded to the destination-store label's length so their colons
			// line up with that label's line.
			String pad = repeat(" ", this.app.getResources().getString(R.string.transfer_out_print_store_dest).length() - this.app.getResources().getString(R.string.text_printissue_date).length());
			String dateStr = this.app.getResources().getString(R.string.text_printissue_date) + pad + " : " + this.app.getDateFormat().format(this.transferOut.getDocDate());
			buffer.append(dateStr);
			buffer.append("\n");
			pad = repeat(" ",
					this.app.getResources().getString(R.string.transfer_out_print_store_dest).length() - "No".length());
			String docNumStr = "No" + pad + " : " + this.transferOut.getDocNum();
			buffer.append(docNumStr);
			buffer.append("\n");

			String storeDestStr = this.app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + this.transferOut.getDestinationStore().getName();
			buffer.append(storeDestStr);
			buffer.append("\n");
			buffer.append(line);
			buffer.append("\n");

			String par = "";
			String padding = "";
			String qtyStr = "";
			for (TransferOutLine item : this.transferOut.getLines()) {
				par = "";
				if (!item.getArticle().getUom().isEmpty()) {
					par = " (" + item.getArticle().getUom() + ") ";
				}
				qtyStr = par + this.app.getQuantityFormat().format(item.getQuantity());
				// Code "A1" with qtyStr " (PCS) 5" gets 32 - 2 - 8 = 22 spaces, right-aligning the
				// quantity.
				padding = repeat(" ", 32 - item.getArticle().getItemCode().length() - qtyStr.length());
				buffer.append(item.getArticle().getItemCode() + padding + qtyStr);
				buffer.append("\n");
				qtyStr = item.getArticle().getDescription();
				par = "";
				// wrap the description at 32 characters per line
				while (qtyStr.length() > 0) {
					// Chunks of 32 are cut and each ends with a newline, so a 40-character
					// description becomes a 32-character line and an 8-character line.
					if (qtyStr.length() > 32) {
						par = qtyStr.substring(0, 32);
						qtyStr = qtyStr.substring(32);
					} else {
						par = qtyStr;
						qtyStr = "";
					}
					buffer.append(par);
					buffer.append("\n");
				}
			}
			buffer.append(line);
			buffer.append("\n");
			qtyStr = this.app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
			par = this.app.getQuantityFormat().format(this.transferOut.getTotalQuantity());
			padding = repeat(" ", 32 - par.length() - qtyStr.length());
			buffer.append(qtyStr + padding + par);
			buffer.append("\n");
			// Three more newlines after the total's own line leave blank lines before any footer.
			buffer.append("\n");
			buffer.append("\n");
			buffer.append("\n");

			if (this.app.getReceiptFooter() != null && !this.app.getReceiptFooter().isEmpty()) {
				buffer.append(this.app.getReceiptFooter());
				buffer.append("\n");
				buffer.append("\n");
			}
		} catch (EposException e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}

	public void print() {
		PrinterControl printerControl;
		// When not connected, the call does nothing, with no log and no exception.
		if (P25Session.getInstance().isConnected()) {
			printerControl = new PrinterControl();
			printerControl.printData(buildReceipt());
		}
	}

	/**
	 * Concatenates repeat repetitions times; a count of zero or less gives an empty string.
	 */
	public String repeat(String repeat, int repetitions) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 1; i <= repetitions; i++) {
			buffer.append(repeat);
		}
		return buffer.toString();
	}
}
