/*
 * Prints a sales-by-product report as plain 48-column text lines to a Bluetooth printer: store
 * name, the start and end dates, one block per sales record, then the totals. print() connects to
 * the device, sends every line in order, flushes, then closes the printer and clears its
 * reference. The gross, discount, net, tax and amount sums are kept in local doubles while the
 * records are read. Each summary line is built first and then printed or skipped by a check on
 * those sums.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import bluetooth.BluetoothPrinter;

public class BluetoothSalesReportPrinter {
	
	private final iReapApplication app;
	private BluetoothPrinter printer;
	private final BluetoothDevice device;
	private final List<ReportSalesByProductByTeamDTO> sales;
	private final DecimalFormat numberFormat = new DecimalFormat("##.##");
	
	private final Date startDate;
	private final Date endDate;
	
	
	public BluetoothSalesReportPrinter(
			BluetoothDevice device, 
			List<ReportSalesByProductByTeamDTO> sales, 
			iReapApplication app,
			Date startDate,
			Date endDate) {
		this.device = device;
		this.sales = sales;
		this.app = app;		
		// Only the printer object is created here; the connection to the device is opened later in
		// print().
		this.printer = new BluetoothPrinter();	
		this.startDate = startDate;
		this.endDate = endDate;
	}
		
	public void print() {		
		// If connect fails, nothing is printed and the failure is only logged.
		if (this.printer.connect(this.device)) {
			try {
					printer.initialize();		
					printer.printLine(this.app.getStoreName());		
					printer.printLine("================================================");
					printer.printLine((this.app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(startDate)));
					printer.printLine((this.app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(endDate)));
					printer.printLine("================================================");		
					Iterator<ReportSalesByProductByTeamDTO> it = this.sales.iterator();
					double subAmount = 0.0;
					double overallDiscount = 0.0;
					double totalAmount = 0.0;
					double totalTax = 0.0;
					double amountToPay = 0.0;
					
					while (it.hasNext()) {
						ReportSalesByProductByTeamDTO receiptItem = it.next();
						
						
						if (this.app.getPrintItemCode()) {
							printer.printLine(receiptItem.getArticle().getItemCode());
						}
						// The description is cut into 48-character chunks, so 100 characters print
						// as lines of 48, 48 and 4; an empty description prints no line.
						String desc = receiptItem.getArticle().getDescription();							
						while(desc.length() > 0) {
							String line;
							if (desc.length() > 48) {
								line = desc.substring(0, 48);
								desc = desc.substring(48);
							} else {
								line = desc;
								desc = "";
							}
							printer.printLine(line);
						}
						String quantitydesc = "  " + this.app.getQuantityFormat().format(receiptItem.getTotalQtyTeam()) + " " + receiptItem.getArticle().getUom();
						// The padding is 48 minus the left text minus the right text. For "  2
						// pcs" (7 characters) and "15.00" (5 characters) it is 36 spaces, making
						// exactly 48. A negative result pads nothing and lets the line run past
						// 48.
						int rightAlignedLength = 48 - quantitydesc.length();
						String sPrice = this.app.getAmountFormat().format(receiptItem.getTotalGross());
						String prodLine = quantitydesc + repeat(" ", rightAlignedLength - sPrice.length()) + sPrice; 
						printer.printLine(prodLine);
						subAmount += receiptItem.getTotalGross();
						// The discount accumulates as gross minus net and is positive when net is
						// lower.
						overallDiscount += (receiptItem.getTotalGross() - receiptItem.getTotalNet());
						totalAmount += receiptItem.getTotalNet();	
						totalTax += receiptItem.getTotalTax();
						amountToPay += receiptItem.getTotalAmount();
					}
					printer.printLine("================================================");
					String sSubTotal = this.app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
					int rightAlignedLength = 48 - sSubTotal.length();
					String sSubTotalAmount = this.app.getAmountFormat().format(subAmount);
					String subTotlLine = sSubTotal + repeat(" ", rightAlignedLength - sSubTotalAmount.length()) + sSubTotalAmount; 
					// The gross line is left out only when the gross and net sums agree within
					// 0.0001 and the tax sum is also within 0.0001 of zero.
					if (!(Math.abs(subAmount - totalAmount) < 1.E-4 && Math.abs(totalTax) < 1.E-4)) {
						this.printer.printLine(subTotlLine);
					}
					
					String sOverallDiscount = this.app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
					int discRightlength = 48 - sOverallDiscount.length();
					// The discount is printed in parentheses, for example "(3.50)".
					String strDisc = "(" + this.app.getAmountFormat().format(overallDiscount) + ")";
					String discLine = sOverallDiscount + repeat(" ", discRightlength - strDisc.length()) + strDisc;
					// A discount within 0.0001 of zero counts as none and its line is skipped.
					if (Math.abs(overallDiscount) < 1.E-4) {
						//Do nothing
					} else {
						printer.printLine(discLine);
					}
					
					String sTotalTax = this.app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
					int taxRightAlignedLength = 48 - sTotalTax.length();
					String sTotalTaxAmount = this.app.getAmountFormat().format(totalTax);
					String taxLine = sTotalTax + repeat(" ", taxRightAlignedLength - sTotalTaxAmount.length()) + sTotalTaxAmount; 
					if (Math.abs(totalTax) < 1.E-4) {
						//Do nothing
					} else {
						printer.printLine(taxLine);
					}
					
					String sAmountToPay = this.app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
					int rightAlignedLengthTotal = 48 - sAmountToPay.length();
					// The total line is always printed and is prefixed with the store's currency
					// code.
					String sAmountToPayStr = this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(amountToPay);
					String amountToPayLine = sAmountToPay + repeat(" ", rightAlignedLengthTotal - sAmountToPayStr.length()) + sAmountToPayStr;
					printer.printLine(amountToPayLine);
					
								
					// Two empty lines follow the total before the buffered output is flushed.
					printer.printLine("");
					printer.printLine("");
					printer.flush();
			} catch (Exception ex) {
				// Any failure while printing is only logged. Because close() comes after this
				// catch block, the connection is still closed.
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
			}		
			printer.close();
			printer = null;
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	
	/**
	 * Concatenates str n times. For n of zero or less the loop never runs and the result is an
	 * empty string.
	 */
	public String repeat(String str, int n) {
		 StringBuffer buffer = new StringBuffer();
		 for(int i=1; i <= n; i++) {
			 buffer.append(str);
		 }
		 return buffer.toString();
	 }

}
