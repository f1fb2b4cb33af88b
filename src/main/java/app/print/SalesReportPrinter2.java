/*
 * Prints a sales-by-product report for a date range to a Bluetooth printer as a text layout 32
 * characters wide. print writes the store name and the two dates, then one block per report row
 * with its wrapped description and a quantity row ending in the right-aligned gross amount. While
 * doing so it sums gross, net, discount, tax and total amount over all rows. After the rows it
 * prints the gross, discount and tax totals when they apply, then the grand total with the
 * currency code, and then disconnects.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SalesReportPrinter2 {
	private final iReapApplication application;
	private final List<ReportSalesByProductByTeamDTO> reports;
	private BluetoothPrinter printer;
	private final BluetoothDevice printerDevice;
	/**
	 * Both dates are only formatted into the header lines. The rows printed are exactly those in
	 * reports.
	 */
	private final Date startDate, endDate;
	
	public SalesReportPrinter2(BluetoothDevice printerDevice, 
			List<ReportSalesByProductByTeamDTO> reports,
			iReapApplication application,
			Date startDate, Date endDate){
		this.printerDevice = printerDevice;
		this.reports = reports;
		this.application = application;
		this.printer = new BluetoothPrinter();
		this.startDate = startDate;
		this.endDate = endDate;
	}
	
	public void print(){
		
		if(this.printer.connect(this.printerDevice)){
			try {
				this.printer.initialize();
				
				//-- Header Title
				if(!"".equals(this.application.getPrintHeaderTitle())) {
					this.printer.printLine(this.application.getPrintHeaderTitle());
				}
				
				//-- Store Name
				this.printer.printLine(application.getStoreName());
				
				// Rules here are 32 "=" characters, matching this report's width.
				this.printer.printBytes("================================".getBytes());
				
				//-- Start Date dan End Date
				this.printer.printLine(this.application.getResources().getString(R.string.text_receipt_start_date)
						+ ": "
						+ this.application.getDateFormat().format(startDate));
				this.printer.printLine(this.application.getResources().getString(R.string.text_receipt_end_date)
						+ ": "
						+ this.application.getDateFormat().format(endDate));
				
				this.printer.printBytes("================================".getBytes());
				
				Iterator<ReportSalesByProductByTeamDTO> iter = this.reports.iterator();
				// Running totals over every row. They are filled in the loop and printed after it.
				double subtotal = 0;
				double totalNet = 0;
				double totalTax = 0;
				double totalDisc = 0;
				double grandTotal = 0;
				
				//-- Per Produk
				while (iter.hasNext()) {
					ReportSalesByProductByTeamDTO line = iter.next();
					
					if(this.application.getPrintItemCode()){
						this.printer.printLine(line.getArticle().getItemCode());
					}
					String desc = line.getArticle().getDescription();
					// Same wrapping as the receipt, but at 32 characters. A 70-character
					// description sends 32 and 32 via printBytes, then the last 6 via printLine.
					while (desc.length() > 0){
                    	if(desc.length() > 32){
                    		String descSub = desc.substring(0, 32);
                    		desc = desc.substring(32);
                        	this.printer.printBytes(descSub.getBytes());
                    	}else{
                    		if(desc.length() == 32){
                    			this.printer.printBytes(desc.getBytes());
                        	}else{
                        		this.printer.printLine(desc);
                        	}
                        	desc = "";
                    	}
                    }
					
					String qty = "  " + this.application.getQuantityFormat().format(line.getTotalQtyTeam())
							+ " " + line.getArticle().getUom();
					
					// There is no fallback to a second line here. When the quantity text and the
					// amount together exceed 32, the gap is negative, repeatString adds no spaces,
					// and the two parts are joined directly.
					int spaceCount = 32 - qty.length();
					
					String value = this.application.getAmountFormat().format(line.getTotalGross());
					
					spaceCount = spaceCount - value.length();
					
					String text = qty + this.repeatString(" ", spaceCount) + value;
					this.printer.printBytes(text.getBytes());
					
					//-- Total Per Produk
					subtotal += line.getTotalGross();
					// The per-line discount is gross minus net. For example, gross 100 and net 90
					// add 10 to totalDisc.
					double discItem = line.getTotalGross() - line.getTotalNet();
					
					totalDisc += discItem;
					totalNet += line.getTotalNet();
					totalTax += line.getTotalTax();
					grandTotal += line.getTotalAmount();
				}
				
				this.printer.printBytes("================================".getBytes());
				
				//-- Gross Amount
				String text1 = this.application.getResources().getString(R.string.text_receipt_grossamount)
						+ ": ";
				int spaceCount = 32 - text1.length();
				String value1 = this.application.getAmountFormat().format(subtotal);
				spaceCount = spaceCount - value1.length();
				
				// Each summary row is built before its condition is tested, and only the printing
				// depends on the condition.
				String text = text1 + this.repeatString(" ", spaceCount) + value1;
				// The gross total is skipped when it equals the net total and there is no tax.
				if(!(Math.abs(subtotal-totalNet) < 0.0001 
						&& Math.abs(totalTax) < 0.0001)){
					this.printer.printBytes(text.getBytes());
				}
				
				//-- Discount Total
				String text3 = this.application.getResources().getString(R.string.text_receipt_total_discount)
						+ ": ";
				spaceCount = 32 - text3.length();
				String value3 = "(" + this.application.getAmountFormat().format(totalDisc) + ")";
				spaceCount = spaceCount - value3.length();
				text = text3 + this.repeatString(" ", spaceCount) + value3;
				// The discount and tax totals print only when nonzero within 0.0001.
				if(!(Math.abs(totalDisc) < 0.0001)){
					this.printer.printBytes(text.getBytes());
				}
				
				//-- Tax Total
				String text4 = this.application.getResources().getString(R.string.text_receipt_total_tax)
						+ ": ";
				spaceCount = 32 - text4.length();
				String value4 = this.application.getAmountFormat().format(totalTax);
				spaceCount = spaceCount - value4.length();
				text = text4 + this.repeatString(" ", spaceCount) + value4;
				if(!(Math.abs(totalTax) < 0.0001)){
					this.printer.printBytes(text.getBytes());
				}
				
				//-- Total Amount
				String text5 = this.application.getResources().getString(R.string.text_receipt_total_amount) + ": ";
				spaceCount = 32 - text5.length();
				String value5 = this.application.getCurrencyCode() + " "
						+ this.application.getAmountFormat().format(grandTotal);
				
				spaceCount = spaceCount - value5.length();
				text = text5 + this.repeatString(" ", spaceCount) + value5;
				// The grand total prints even for an empty report list, where every sum is zero.
				this.printer.printBytes(text.getBytes());
				
				
				//-- Footer
				this.printer.printLine("");
				this.printer.printLine("");
				
				this.printer.feed();
				
			}catch(Exception ex){
				// Any exception stops the report and is only logged. The disconnect still follows
				// and the printer reference is then cleared, so this instance cannot print again.
				Log.e(getClass().getName(), "" + ex.getMessage());
			}
			
			this.printer.disconnect();
			this.printer = null;
		}else{
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	
	/**
	 * Returns an empty string for a zero or negative count, as in the receipt printer.
	 */
	public String repeatString(String character, int repeat){
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= repeat; i++) {
			sb.append(character);
		}
		return sb.toString();
	}
}
