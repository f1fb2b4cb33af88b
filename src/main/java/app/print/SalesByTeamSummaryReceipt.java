/*
 * Prints the same team sales report as a 32-column layout on a device ReceiptPrinter, sending each
 * line at once through printText and feed instead of building a byte job. The constructor creates
 * the printer. print connects, writes the header, the date range, one block per row and the
 * totals, then closes the connection. An exception partway through is logged and the remaining
 * lines are skipped, but close still runs, so a failure leaves a partial printout and still
 * releases the connection.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;
import device.ReceiptPrinter;

import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class SalesByTeamSummaryReceipt{
	
	/**
	 * Supplied by the caller and iterated once per print call.
	 */
	private List<ReportSalesByProductByTeamDTO> items;
	private iReapApplication app;
	private Date startDate;
	private Date endDate;
	
	/**
	 * Set by the constructor; print() closes and nulls it, so each print() needs a freshly
	 * constructed instance.
	 */
	private ReceiptPrinter printer = null;

	public SalesByTeamSummaryReceipt(List<ReportSalesByProductByTeamDTO> items, iReapApplication app, Date startDate, Date endDate) {
		printer = new ReceiptPrinter();
		this.items = items;
		this.app = app;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public void print() {
		// Only a connect result of 0 leads to printing; any other value logs a message and returns
		// without calling close.
		if (printer.connect() == 0) {
			try {
				printer.printText(app.getStoreName(), 0, 0, 0);
				printer.feed(1);
				printer.printText("================================", 0, 0, 0);
				printer.feed(1);
				//print report date range
				printer.printText(app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(
								startDate),
						0, 0, 0);
				printer.feed(1);
				printer.printText(app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(
						endDate),
						0, 0, 0);
				printer.feed(1);
				printer.printText("================================", 0, 0, 0);
				printer.feed(1);

				// The totals are local to print, so they start at zero each time.
				double total_amt = 0;
				double total_tax = 0;
				double total_gross = 0;
				double total_discount = 0;
				double total_net = 0;
				for (ReportSalesByProductByTeamDTO item : items) {
					if(app.getPrintItemCode()) {
						printer.printText(item.getArticle().getItemCode(), 0, 0, 0);
						printer.feed(1);
					}
					String desc = item.getArticle().getDescription();
					//check article description length. 0-31 char = 1st line. 32-63 = 2nd line.
					String desc2 = "";
					// Chunks of 32 characters: a 70-character description prints as lines of 32,
					// 32 and 6, and an empty one prints nothing.
					while (desc.length() > 0) {
						if (desc.length() > 32) {
							desc2 = desc.substring(32);
							desc = desc.substring(0, 32);
						} else {
							desc2 = "";  //last line
						}
						printer.printText(desc, 0, 0, 0);
						printer.feed(1);

						desc = desc2;
					}

					//print the quantity and amt justified. Quantity on left. Amount on Right.
					String leftString ="  " + app.getQuantityFormat().format(item.getTotalQtyTeam()) + " " + item.getArticle().getUom();
					// Right-aligns the gross: a 12-character left part and an 8-character amount
					// get 12 spaces, totalling 32; when both exceed 32, repeat returns no padding.
					int len = (32 - leftString.length());
					String rightString = app.getAmountFormat().format(item.getTotalGross());
					int len2 = len - rightString.length();
					String line2 = repeat(" ", len2);
					printer.printText(leftString + line2 + rightString, 0, 0, 0);
					printer.feed(1);
					total_gross += item.getTotalGross();
					// Discount is accumulated as gross minus net and printed in parentheses.
					total_discount += item.getTotalGross() - item.getTotalNet();
					total_net += item.getTotalNet();
					total_tax += item.getTotalTax();
					total_amt += item.getTotalAmount();
				}
				printer.printText("================================", 0, 0, 0);
				printer.feed(1);
				String leftString = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
				int len = (32 - leftString.length());
				String rightString = app.getAmountFormat().format(total_gross);
				int len2 = len - rightString.length();
				String line2 = repeat(" ", len2);
				// Hidden when gross equals net and tax is zero, both within 0.0001, since then
				// there is neither discount nor tax to separate out.
				if(!(Math.abs(total_gross-total_net) < 0.0001 && Math.abs(total_tax) < 0.0001)) {
					printer.printText(leftString + line2 + rightString, 0, 0, 0);
					printer.feed(1);
				}

				leftString = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
				len = (32 - leftString.length());
				// Printed in parentheses, and only when the summed discount is nonzero.
				rightString = "(" + app.getAmountFormat().format(total_discount) + ")";
				len2 = len - rightString.length();
				line2 = repeat(" ", len2);
				if(!(Math.abs(total_discount) < 0.0001)) {
					printer.printText(leftString + line2 + rightString, 0, 0, 0);
					printer.feed(1);
				}

				leftString = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
				len = (32 - leftString.length());
				rightString = app.getAmountFormat().format(total_tax);
				len2 = len - rightString.length();
				line2 = repeat(" ", len2);
				if(!(Math.abs(total_tax) < 0.0001)) {
					printer.printText(leftString + line2 + rightString, 0, 0, 0);
					printer.feed(1);
				}

				leftString = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
				len = (32 - leftString.length());
				// The total line is always printed, with the currency code before the amount.
				rightString = app.getCurrencyCode() + " " + app.getAmountFormat().format(total_amt);
				len2 = len - rightString.length();
				line2 = repeat(" ", len2);
				printer.printText(leftString + line2 + rightString, 0, 0, 0);
				printer.feed(1);
				// A trailing space line and two feeds move the paper past the last total.
				printer.printText(" ", 0, 0, 0);
				printer.feed(2);
			} catch (Exception e) {
				// String.valueOf turns a null message into the text "null", so Log.e always
				// receives a string.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			printer.close();
			printer = null;
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * A loop of zero or less returns an empty string, which is how the padding collapses on full
	 * lines.
	 */
	public String repeat(String param, int loop) {
		StringBuffer buff = new StringBuffer();
		for(int i=1;i<=loop;i++){
			buff.append(param);
		}
		return buff.toString();
	}
}
