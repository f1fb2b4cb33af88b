/*
 * Builds the same goods receipt layout as one newline-separated string, 32 characters wide, with
 * header, supplier block, receipt lines, total quantity and an optional receipt footer. print()
 * sends that text through PrinterControl only when the P25Session singleton reports a connection.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

import p25.P25Session;
import p25.PrinterControl;

public class GoodReceiptTextBuilder {
	private iReapApplication app;
	private GoodReceipt receipt;
	
	
	public GoodReceiptTextBuilder(GoodReceipt receipt,
			iReapApplication app) {
		super();
		this.receipt = receipt;
		this.app = app;
	}

	/**
	 * Appends every section to one buffer and returns it; a runtime exception is not caught here
	 * and leaves the method.
	 */
	public String buildText() {
		StringBuffer builder = new StringBuffer();
		// n is the width for padding and description wrapping; the title and note wrapping use the
		// literal 32.
		int n = 32;
		try {
			// keeps the EposException handler reachable for the compiler
			if (false) {
				throw (EposException) null;
			}
			String remain, line, tx1, tx2;
			String title = "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *";
			// Centers the title with (32 - length) / 2 leading spaces, rounded down, and none when
			// the title is longer than 32.
			title = repeat(" ", (32 - title.length()) / 2) + title;
			builder.append(title);
			builder.append("\n");
			builder.append("\n");
			builder.append(app.getStoreName());
			builder.append("\n");
			// Separators here are 31 '=' characters, one short of the width.
			builder.append("===============================");
			builder.append("\n");
			builder.append(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(receipt.getDocDate()));
			builder.append("\n");
			// Pads "No" by the date label length minus 2 so both colons line up.
			builder.append("No" + repeat(" ", app.getResources().getString(R.string.text_printissue_date).length() - 2)+ " : " + receipt.getDocNum());
			builder.append("\n");
			if (receipt.getPartner() != null) {
				builder.append(app.getResources().getString(R.string.text_receipt_supplier) + ": " + receipt.getPartner().getName());
				builder.append("\n");
				if (app.getPrintCustomerAddress()) {
					if (receipt.getPartner().getAddress() != null && !receipt.getPartner().getAddress().isEmpty()) {
						builder.append(receipt.getPartner().getAddress());
						builder.append("\n");
					}
					if (receipt.getPartner().getCity() != null && !receipt.getPartner().getCity().isEmpty()) {
						builder.append(receipt.getPartner().getCity());
						builder.append("\n");
					}
					if (receipt.getPartner().getState() != null && !receipt.getPartner().getState().isEmpty()) {
						builder.append(receipt.getPartner().getState());
						builder.append("\n");
					}
					if (receipt.getPartner().getCountry() != null && !receipt.getPartner().getCountry().isEmpty()) {
						builder.append(receipt.getPartner().getCountry());
						builder.append("\n");
					}
					if (receipt.getPartner().getPostal() != null && !receipt.getPartner().getPostal().isEmpty()) {
						builder.append(receipt.getPartner().getPostal());
						builder.append("\n");
					}
				}
			}
			builder.append("===============================");
			builder.append("\n");
			for (GoodReceipt.Line receiptLine : receipt.getLines()) {
				tx1 = (!receiptLine.getArticle().getUom().isEmpty() ? " (" + receiptLine.getArticle().getUom() + ") " : "");
				tx1 += app.getQuantityFormat().format(receiptLine.getQuantity());
				// Fill puts the unit and quantity at the right edge; if item code plus quantity
				// passes 32, fill is negative, repeat adds nothing and the line runs long.
				int fill = n - receiptLine.getArticle().getItemCode().length() - tx1.length();
				tx2 = repeat(" ", fill);
				line = receiptLine.getArticle().getItemCode() + tx2 + tx1;
				builder.append(line);
				builder.append("\n");
				remain = receiptLine.getArticle().getDescription();
				// Splits the description into 32-character lines: 40 characters give 32 then 8,
				// and an empty description adds nothing.
				while (remain.length() > 0) {
					if (remain.length() > n) {
						line = remain.substring(0, n);
						remain = remain.substring(n);
					} else {
						line =  remain;
						remain = "";
					}
					builder.append(line);
					builder.append("\n");
				}
				if (receiptLine.getNote() != null && ! receiptLine.getNote().isEmpty()) {
					builder.append("note : ");
					builder.append("\n");
					// Each note line is wrapped separately at 32 characters under the "note : "
					// header line.
					String[] str = receiptLine.getNote().split("\n");
					for (int i = 0; i < str.length; i++) {
						remain = str[i];
						while (!remain.isEmpty()) {
							if (remain.length() > 32) {
								line = remain.substring(0, 32);
								remain = remain.substring(32);
							} else {
								line = remain;
								remain = "";
							}
							builder.append(line);
							builder.append("\n");
						}
					}
				}
			}
			builder.append("===============================");
			builder.append("\n");
			tx1 = app.getResources().getString(R.string.text_receipt_totalquantity) + ": "; 
			tx2 = app.getQuantityFormat().format(receipt.getTotalQuantity());
			int fill = n - tx1.length() - tx2.length();
			tx1 = tx1 + repeat(" ", fill) + tx2;
			builder.append(tx1);
			builder.append("\n");
			// Together with the total's own newline, these leave three empty lines before the
			// footer.
			builder.append("\n");
			builder.append("\n");			
			builder.append("\n");			
			// The footer comes from the app settings and is added, followed by two newlines, only
			// when non-null and non-empty.
			if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
				builder.append(app.getReceiptFooter());
				builder.append("\n");
				builder.append("\n");
			}
		} catch (EposException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	public void print() {
		// When not connected, print() returns without building any text or reporting anything.
		if (P25Session.getInstance().isConnected()) {
			new PrinterControl().printData(buildText());
		}
	}

	/**
	 * Returns word repeated times times, or an empty string for zero or a negative count.
	 */
	public String repeat(String word, int times) {
		StringBuffer res = new StringBuffer();
		for (int i = 1; i <= times; i++) {
			res.append(word);
		}
		return res.toString();
	}	
}
