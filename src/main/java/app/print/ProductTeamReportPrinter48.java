/*
 * Sends the sales-by-product-by-team report to a 48-column Bluetooth printer. printReport
 * connects, initializes, prints store name and date range, then one block per DTO: an optional
 * item code, the description cut into 48-character pieces, and quantity with unit beside a
 * right-aligned gross. While looping it sums gross, net, tax, amount and gross minus net. These
 * sums feed the closing gross, discount, tax and total lines, where all but the total may be
 * skipped. It then prints two blank lines, calls finish and disconnect, and leaves the printer
 * field null.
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

public class ProductTeamReportPrinter48{

	/**
	 * Cleared after disconnect, so a second printReport on the same instance has no printer.
	 */
	private BluetoothPrinter printer;
	private BluetoothDevice device;
	private List<ReportSalesByProductByTeamDTO> dtos;
	private iReapApplication app;
	private Date startDate;
	private Date endDate;
	
	public ProductTeamReportPrinter48(BluetoothDevice device, 
			List<ReportSalesByProductByTeamDTO> dtos, iReapApplication app, Date startDate, Date endDate) {
		this.device = device;
		this.dtos = dtos;
		this.app = app;
		printer = new BluetoothPrinter();
		this.startDate = startDate;
		this.endDate = endDate;
	}
	
	public void printReport() {
		boolean result = printer.connect(device);
		if(result) {
			
			try {
				printer.initialize();
				
				printer.printLine(app.getStoreName());
				// 48 characters, one full line, written raw.
				String separator = "================================================";
				printer.write(separator.getBytes());
				
				printer.printLine(app.getResources().getString(R.string.text_receipt_start_date) +
						": " + app.getDateFormat().format(startDate));
				printer.printLine(app.getResources().getString(R.string.text_receipt_end_date) +
						": " + app.getDateFormat().format(endDate));
				
				separator = "================================================";
				printer.write(separator.getBytes());
				
				double subtotal = 0;
				double totaldiscount = 0;
				double taxtotal = 0;
				double grandtotal = 0;
				double grosstotal = 0;
				
				// No DTOs means all sums stay zero and the summary shows just the total amount
				// line.
				for(ReportSalesByProductByTeamDTO dto : dtos) {
					if(app.getPrintItemCode()) {
						printer.printLine(dto.getArticle().getItemCode());
					}
					String description = dto.getArticle().getDescription();
					// full-width chunks are written raw, the printer wraps them itself
					while(description.length() > 0) {
						// A 100-character description goes out as 48 and 48 raw, then 4 through
						// printLine. Exactly 96 ends with a raw 48-character chunk.
						if(description.length() > 48) {
							String chunk = description.substring(0, 48);
							description = description.substring(48);
							printer.write(chunk.getBytes());
						}
						else {
							if(description.length() == 48) {
								printer.write(description.getBytes());
							}
							else {
								printer.printLine(description);
							}
							description = "";
						}
					}
					
					String fgt = "  " + app.getQuantityFormat().format(dto.getTotalQtyTeam()) +
							" " + dto.getArticle().getUom();
					// Right-aligned at 48: a 9-character left part leaves sp = 39, and a
					// 7-character gross gets 32 spaces.
					int sp = 48 - fgt.length();
					String sum =app.getAmountFormat().format(dto.getTotalGross());
					fgt += repeatText(" ", sp - sum.length()) + sum;
					printer.write(fgt.getBytes());
					
					// The totals hold: subtotal the gross, grosstotal gross minus net, taxtotal
					// the net, totaldiscount the tax, and grandtotal the amount.
					subtotal += dto.getTotalGross();
					grosstotal += dto.getTotalGross() - dto.getTotalNet();
					taxtotal += dto.getTotalNet();
					totaldiscount += dto.getTotalTax();
					grandtotal += dto.getTotalAmount();
				}
				
				separator = "================================================";
				printer.write(separator.getBytes());	
				
				String fgt = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
				int sp = 48 - fgt.length();
				String sum = app.getAmountFormat().format(subtotal);
				fgt += repeatText(" ", sp - sum.length()) + sum;
				// Omitted when the summed gross equals the summed net and the tax sum is zero,
				// within 0.0001.
				if(Math.abs(subtotal - taxtotal) < 0.0001 && Math.abs(totaldiscount) < 0.0001) {
				}
				else {
					printer.write(fgt.getBytes());
				}
				
				fgt = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
				sp = 48 - fgt.length();
				// This shows gross minus net in parentheses. The line is skipped when that value
				// is zero.
				sum = "("	+ app.getAmountFormat().format(grosstotal) + ")";
				fgt += repeatText(" ", sp - sum.length()) + sum;
				if(Math.abs(grosstotal) < 0.0001) {
				}
				else {
					printer.write(fgt.getBytes());
				}
				
				fgt = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
				sp = 48 - fgt.length();
				// Uses the tax sum kept in totaldiscount. The line is dropped when it is zero.
				sum = app.getAmountFormat().format(totaldiscount);
				fgt += repeatText(" ", sp - sum.length()) + sum;
				if(Math.abs(totaldiscount) < 0.0001) {
				}
				else {
					printer.write(fgt.getBytes());
				}
				
				fgt = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
				sp = 48 - fgt.length();
				// The grand total line prints every time, prefixed by the currency code.
				sum = app.getCurrencyCode() + " " + app.getAmountFormat().format(grandtotal);
				fgt += repeatText(" ", sp - sum.length()) + sum;
				printer.write(fgt.getBytes());
				
				printer.printLine("");
				printer.printLine("");
				
				printer.finish();
			}
			catch(Exception ex) {
				// Any exception ends the layout early and is logged by message. The disconnect
				// below still runs.
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
			}
			
			printer.disconnect();
			printer = null;
		}
		else {
			Log.e(this.getClass().getName(), "cannot connect to printer");
		}
	}
	
	/**
	 * Builds N copies of text. N of zero or less gives an empty string.
	 */
	public String repeatText(String text, int N) {
		StringBuffer buf = new StringBuffer();
		for (int i = 1; i <= N; i++) {
			buf.append(text);
		}
		return buf.toString();
	}
	
	
}
