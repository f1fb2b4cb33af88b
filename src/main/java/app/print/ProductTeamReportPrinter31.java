/*
 * Prints a sales-by-product-by-team report at 31 columns on a Bluetooth printer. printReport
 * connects to the device, initializes it, and prints the store name and the date range. For each
 * DTO it then prints the optional item code, the wrapped description and a quantity line with the
 * gross on the right, summing five totals as it goes. It ends with gross, discount, tax and total
 * lines, some skipped when zero, then calls finish and disconnect. After a connected run the
 * printer field is null, so an instance prints once.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.Date;
import java.util.List;

public class ProductTeamReportPrinter31 {

	/**
	 * Not final because printReport clears it after disconnecting.
	 */
	private BluetoothPrinter printer;

	private final BluetoothDevice device;

	private final List<ReportSalesByProductByTeamDTO> dtos;

	private final iReapApplication app;

	private final Date startDate;

	private final Date endDate;

	public ProductTeamReportPrinter31(BluetoothDevice device,
			List<ReportSalesByProductByTeamDTO> dtos, iReapApplication app,
			Date startDate, Date endDate) {
		this.device = device;
		this.dtos = dtos;
		this.app = app;
		this.printer = new BluetoothPrinter();
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public void printReport() {
		boolean result = this.printer.connect(this.device);
		if (result) {

			try {
				this.printer.initialize();

				this.printer.printLine(this.app.getStoreName());

				// Exactly 31 characters, sent with write rather than printLine, so it fills one
				// line and the printer wraps after it.
				String separator = "===============================";
				this.printer.write(separator.getBytes());

				this.printer.printLine(this.app.getResources().getString(
						R.string.text_receipt_start_date)
						+ ": " + this.app.getDateFormat().format(this.startDate));
				this.printer.printLine(this.app.getResources().getString(
						R.string.text_receipt_end_date)
						+ ": " + this.app.getDateFormat().format(this.endDate));

				separator = "===============================";
				this.printer.write(separator.getBytes());

				double subtotal = 0;
				double totaldiscount = 0;
				double taxtotal = 0;
				double grandtotal = 0;
				double grosstotal = 0;

				// With an empty list no items print and every total stays zero, so the total
				// amount is the only summary line that appears.
				for (ReportSalesByProductByTeamDTO dto : this.dtos) {
					if (this.app.getPrintItemCode()) {
						this.printer.printLine(dto.getArticle().getItemCode());
					}

					String description = dto.getArticle().getDescription();

					// full-width chunks are written raw, the printer wraps them itself
					while (description.length() > 0) {
						// A 70-character description goes out as a raw 31-character chunk, another
						// raw 31-character chunk, then 8 characters with printLine. A description
						// of exactly 62 characters ends on a raw chunk, and an empty one prints
						// nothing.
						if (description.length() > 31) {
							String chunk = description.substring(0, 31);
							description = description.substring(31);
							this.printer.write(chunk.getBytes());
						} else {
							if (description.length() == 31) {
								this.printer.write(description.getBytes());
							} else {
								this.printer.printLine(description);
							}
							description = "";
						}
					}

					String fgt = "  "
							+ this.app.getQuantityFormat().format(
									dto.getTotalQtyTeam()) + " "
							+ dto.getArticle().getUom();
					// Right-aligns the gross to column 31. For example, "  2 pcs" is 7 characters,
					// so sp = 24, and a 6-character gross gets 18 spaces, making 31 in all.
					int sp = 31 - fgt.length();
					String sum = this.app.getAmountFormat().format(
							dto.getTotalGross());
					fgt += repeatText(" ", sp - sum.length()) + sum;
					this.printer.write(fgt.getBytes());

					// The totals hold: subtotal the gross, grosstotal gross minus net, taxtotal
					// the net, totaldiscount the tax, and grandtotal the amount. The summary lines
					// below use them in that sense.
					subtotal += dto.getTotalGross();
					grosstotal += dto.getTotalGross() - dto.getTotalNet();
					taxtotal += dto.getTotalNet();
					totaldiscount += dto.getTotalTax();
					grandtotal += dto.getTotalAmount();
				}

				separator = "===============================";
				this.printer.write(separator.getBytes());

				String fgt = this.app.getResources().getString(
						R.string.text_receipt_grossamount)
						+ ": ";
				int sp = 31 - fgt.length();
				String sum = this.app.getAmountFormat().format(subtotal);
				fgt += repeatText(" ", sp - sum.length()) + sum;
				// The gross line is left out when gross equals net and the tax is zero. The 0.0001
				// tolerance absorbs rounding in the double sums.
				if(Math.abs(subtotal - taxtotal) < 0.0001 && Math.abs(totaldiscount) < 0.0001) {
				}
				else {
					this.printer.write(fgt.getBytes());
				}

				fgt = this.app.getResources().getString(
						R.string.text_receipt_total_discount)
						+ ": ";
				sp = 31 - fgt.length();
				// This shows gross minus net in parentheses. The line is skipped when that value
				// is zero.
				sum = "("	+ this.app.getAmountFormat().format(grosstotal) + ")";
				fgt += repeatText(" ", sp - sum.length()) + sum;
				if(Math.abs(grosstotal) < 0.0001) {

				}
				else {
					this.printer.write(fgt.getBytes());
				}

				fgt = this.app.getResources().getString(
						R.string.text_receipt_total_tax)
						+ ": ";
				sp = 31 - fgt.length();
				// Prints the summed tax held in totaldiscount. The line is skipped when that sum
				// is zero.
				sum = this.app.getAmountFormat().format(totaldiscount);
				fgt += repeatText(" ", sp - sum.length()) + sum;
				if(Math.abs(totaldiscount) < 0.0001) {

				}
				else {
					this.printer.write(fgt.getBytes());
				}

				fgt = this.app.getResources().getString(
						R.string.text_receipt_total_amount)
						+ ": ";
				// The total line always prints, with the currency code before the amount.
				sp = 31 - fgt.length();
				sum = this.app.getCurrencyCode() + " "
						+ this.app.getAmountFormat().format(grandtotal);
				fgt += repeatText(" ", sp - sum.length()) + sum;
				this.printer.write(fgt.getBytes());

				// Four blank lines feed the paper past the last total before finish.
				this.printer.printLine("");
				this.printer.printLine("");
				this.printer.printLine("");
				this.printer.printLine("");
				this.printer.finish();
			} catch (Exception ex) {
				Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
			}

			this.printer.disconnect();

			this.printer = null;
		} else {
			Log.e(this.getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Returns N copies of text, or an empty string when N is zero or negative.
	 */
	public String repeatText(String text, int N) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= N; i++) {
			sb.append(text);
		}
		return sb.toString();
	}
}
