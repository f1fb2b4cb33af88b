/*
 * Lays out a transfer-in slip through the EposPrinter passed in. print() opens it, runs
 * printTransfer(), closes it and turns the printFailed flag into its result. printTransfer()
 * writes the centered title, dividers, date, document number and source store. It then writes each
 * line's code, quantity and wrapped description, then the total, with feed(4) after each printText
 * call. Only the left-align command is sent; centering and right alignment come from space padding
 * at a text width of 48.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

/**
 * Prints a transfer-in slip through an bluetooth2.EposPrinter at 48 columns; the caller supplies the
 * printer object.
 */
public class EpsonTransferInPrinter {

	private bluetooth2.EposPrinter printer;
	private TransferIn transfer;
	private iReapApplication app;
	/**
	 * Reset at the start of each print() so an earlier failure doesn't carry over; only the
	 * EposException handler sets it.
	 */
	private boolean printFailed;

	byte[] leftAlign = { 27, 97, 0 };
	byte[] centerAlign = { 27, 97, 1 };
	byte[] rightAlign = { 27, 97, 2 };

	public EpsonTransferInPrinter(bluetooth2.EposPrinter printer,
			TransferIn transfer, iReapApplication app) {
		this.printer = printer;
		this.transfer = transfer;
		this.app = app;
	}

	/**
	 * Returns 1 when open() fails and 0 otherwise. An EposException during printing is caught
	 * inside printTransfer(), so the result is then 1 and close() still runs.
	 */
	public int print() {
		int iret = -1;
		// open() must return 0 before anything prints; close() is called only after a successful
		// open.
		if ((iret = printer.open()) != 0) {
			return 1;
		}
		printFailed = false;
		printTransfer();
		printer.close();

		return printFailed ? 1 : 0;

	}

	public void printTransfer() {
		try {
			this.printer.feed(4);

            int textWidth = 48;

            this.printer.setTextStyle(10, 1);
			this.printer.sendCommand(leftAlign);

			// The title is centered with spaces: a 20-character title gets (48-20)/2 = 14; a title
			// over 48 gets none.
			String temp = "* * * "
					+ this.app
							.getResources()
							.getString(R.string.transfer_in_print_name)
					+ " * * *";
			// append spaces to center text
			this.printer.printText(repeat(" ", (textWidth - temp.length()) / 2) + temp);

			this.printer.feed(4);
			this.printer.printText(" ");
			this.printer.feed(4);

			temp = repeat("=", textWidth);
			this.printer.printText(temp);
			this.printer.feed(4);

			// The date and number labels are padded to the source-store label's length so the
			// colons align; a longer label gets no padding.
			String t = this.app.getResources().getString(
					R.string.transfer_in_print_store_source);
			String s = this.app.getResources().getString(
					R.string.text_printissue_date);

			temp = this.app.getResources().getString(
					R.string.text_printissue_date)
					+ repeat(" ", t.length() - s.length())
					+ " : "
					+ this.app.getDateFormat().format(transfer.getDocDate());

			this.printer.printText(temp);
			this.printer.feed(4);

			t = this.app.getResources().getString(
					R.string.transfer_in_print_store_source);
			s = "No";
			temp = "No" + repeat(" ", t.length() - s.length()) + " : "
					+ transfer.getDocNum();

			this.printer.printText(temp);
			this.printer.feed(4);

			temp = this.app.getResources().getString(
					R.string.transfer_in_print_store_source)
					+ " : " + transfer.getSourceStore().getName();
			this.printer.printText(temp);
			this.printer.feed(4);

			temp = repeat("=", textWidth);
			this.printer.printText(temp);
			this.printer.feed(4);

			for (TransferInLine line : transfer.getLines()) {
				String unit = (!line
						.getArticle().getUom().isEmpty() ? " ("
						+ line.getArticle().getUom() + ") " : "");
				String itemQty = unit
						+ this.app.getQuantityFormat()
								.format(line.getQuantity());
				// Code "A100" with " (pcs) 12" (9 chars) leaves 48-4-9 = 35 spaces before the
				// quantity; a negative value adds none.
				int len = textWidth - line.getArticle().getItemCode().length()
						- itemQty.length();
				this.printer.printText(line.getArticle().getItemCode() + repeat(" ", len)
						+ itemQty);
				this.printer.feed(4);

				String sDesc = line.getArticle().getDescription();

				// 48-character pieces are cut off while more than 48 remain. The remainder,
				// including an exact 48, prints in the else branch, so 50 characters print as 48
				// and 2.
				while (sDesc.length() > 0) {
					if (sDesc.length() > textWidth) {
						String part = sDesc.substring(0, textWidth);
						sDesc = sDesc.substring(textWidth);
						this.printer.printText(part);
						this.printer.feed(4);
					} else {
						this.printer.printText(sDesc);
						this.printer.feed(4);
						sDesc = "";
					}

				}

			}

			temp = repeat("=", textWidth);
			this.printer.printText(temp);
			this.printer.feed(4);

			temp = this.app.getResources().getString(
					R.string.text_receipt_totalquantity)
					+ ": ";
			// The label "Total Qty: " (11) with "12" leaves 48-11-2 = 35 spaces, so the quantity
			// ends at column 48.
			int len = textWidth - temp.length();

			String qty = this.app.getQuantityFormat().format(
					transfer.getTotalQuantity());
			len -= qty.length();
			temp += repeat(" ", len) + qty;
			this.printer.printText(temp);
			this.printer.feed(4);

			this.printer.feed(4);

			// Blank texts and feeds leave paper after the total.
			this.printer.printText(" ");
			this.printer.feed(4);
			this.printer.printText(" ");
			this.printer.feed(4);
			this.printer.printText(" ");
			this.printer.feed(4);

			this.printer.printText(" ");
			this.printer.feed(4);
			this.printer.printText(" ");
			this.printer.feed(4);
			this.printer.printText(" ");

		} catch (EposException e) {
			printFailed = true;
			e.printStackTrace();
		}
	}

	/**
	 * Appends s count times; a zero or negative count gives an empty string.
	 */
	public String repeat(String s, int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= count; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

}
