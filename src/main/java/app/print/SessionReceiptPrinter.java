/*
 * Prints a team's sales-by-product report for a date range to a Bluetooth device through a
 * BluetoothPrinter instance that the constructor creates. printReceipt connects to the stored
 * device and initializes it. It then prints the header, each row's code, wrapped description and
 * padded gross amount, the totals that are not near zero, and two blank lines. After that it
 * finishes, closes the printer and clears the field. Because the field is cleared, each instance
 * serves a single printReceipt call. Lines are laid out for 32 columns.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class SessionReceiptPrinter {
	
	private final BluetoothDevice device;
	
	/**
	 * Not final because printReceipt sets it to null once the printer is closed.
	 */
	private BluetoothPrinter printer;
	private final List<ReportSalesByProductByTeamDTO> salesItems;
	private final iReapApplication app;
	private final Date startDate;
	private final Date endDate;
	
	private final DecimalFormat format = new DecimalFormat("##.##");
	
	public SessionReceiptPrinter(BluetoothDevice printer, List<ReportSalesByProductByTeamDTO> items, iReapApplication ireapApp, Date start, Date end) {
		device = printer;
		salesItems = items;
		app = ireapApp;
		this.printer = new BluetoothPrinter();
		
		startDate = start;
		endDate = end;
	}

	public void printReceipt() {
		
		// connect takes the BluetoothDevice itself; if it fails, only a message is logged and
		// nothing is printed.
		if (printer.connect(device)) {
			
			try {
				
				printer.initialize();

				printer.printLine(app.getStoreName());
				printer.printLine("================================");
				printer.printLine(app.getResources().getString(R.string.text_receipt_start_date) + ": " + 
						app.getDateFormat().format(startDate));
				printer.printLine(app.getResources().getString(R.string.text_receipt_end_date) + ": " + 
						app.getDateFormat().format(endDate));
				printer.printLine("================================");
				double totalGrossAmount = 0;
	    		double totalNetAmount = 0;
	    		double totalAmount = 0;
	    		double totalTax = 0;
	    		double totalDiscount = 0;
				// Rows print in list order. With an empty list every total stays zero and only the
				// total amount line follows the separator.
				for (ReportSalesByProductByTeamDTO reportItem : salesItems) {
					if(app.getPrintItemCode()) {
		    			printer.printLine(reportItem.getArticle().getItemCode());
		    		}

		    		// Cuts the description into 32-character chunks printed one per line: 70
		    		// characters print as 32, 32 and 6, and an empty description prints nothing.
		    		String line2 = reportItem.getArticle().getDescription();
		    		while (line2.length() > 0) {
		    			String line;
		    			if (line2.length() > 32) {		    				
		    				line = line2.substring(0, 32);
		    				line2 = line2.substring(32);
		    			} else {
		    				line = line2;
		    				line2 = "";
		    			}		    			
		    			printer.printLine(line);		    			
		    		}

		    		// print the second line of the receipt, the quantity and total
		    		line2 = "  " + app.getQuantityFormat().format(reportItem.getTotalQtyTeam()) + " " + reportItem.getArticle().getUom();
		    		// Right-aligns the gross amount in 32 columns: "  2 pcs" (7) and "15.00" (5)
		    		// leave 20 spaces. If both parts exceed 32, repeat adds nothing and the line
		    		// runs long.
		    		int spaceCount = 32 - line2.length();
		    		String amountStr = app.getAmountFormat().format(reportItem.getTotalGross());
		    		spaceCount = spaceCount - amountStr.length();
		    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
		    		printer.printLine(line2);

		    		totalGrossAmount += reportItem.getTotalGross();
		    		// Discount per item is gross minus net, keeping its sign.
		    		totalDiscount += reportItem.getTotalGross() - reportItem.getTotalNet();
		    		totalNetAmount += reportItem.getTotalNet();
		    		totalTax += reportItem.getTotalTax();
		    		totalAmount += reportItem.getTotalAmount();
				}
				
				printer.printLine("================================");
				
				String line2 = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
				int spaceCount = 32 - line2.length();
	    		String amountStr = app.getAmountFormat().format(totalGrossAmount);
	    		spaceCount = spaceCount - amountStr.length();
	    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
	    		// The gross line is skipped only when gross matches net within 0.0001 and tax is
	    		// near zero; gross 100 with net 90 prints it.
	    		if (!(Math.abs(totalGrossAmount - totalNetAmount) < 0.0001 && Math.abs(totalTax) < 0.0001)) {
	    			printer.printLine(line2);
	    		}

	    		line2 = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
	    		spaceCount = 32 - line2.length();
	    		// The parentheses count toward the width, and the line appears only when the
	    		// discount is not within 0.0001 of zero.
	    		amountStr = "(" + app.getAmountFormat().format(totalDiscount) + ")";
	    		spaceCount = spaceCount - amountStr.length();
	    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
	    		if (!(Math.abs(totalDiscount) < 0.0001)) {
	    			printer.printLine(line2);
	    		}

	    		line2 = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
	    		spaceCount = 32 - line2.length();
	    		amountStr = app.getAmountFormat().format(totalTax);
	    		spaceCount = spaceCount - amountStr.length();
	    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
	    		if (!(Math.abs(totalTax) < 0.0001)) {
	    			printer.printLine(line2);
	    		}

	    		line2 = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
	    		spaceCount = 32 - line2.length();
	    		// The total amount line is always printed, with the currency code in front of the
	    		// amount.
	    		amountStr = app.getCurrencyCode() + " " + app.getAmountFormat().format(totalAmount);
	    		spaceCount = spaceCount - amountStr.length();
	    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
	    		printer.printLine(line2);

	    		printer.printLine("");
	    		printer.printLine("");
				printer.finish();
				
			} catch (Exception e) {
				// Errors while printing are only logged, String.valueOf turning a null message
				// into "null".
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			}
			// close runs after both a normal finish and a caught exception. After it the field is
			// null, so this instance must not print again.
			printer.close();
			printer = null;
			
		} else {
			Log.e(this.getClass().getName(), "cannot connect to printer");
		}
		
	}

	/**
	 * Appends the string the given number of times; zero or a negative count returns an empty
	 * string.
	 */
	public String repeat(String string, int times) {
	    StringBuffer buff = new StringBuffer();   
	    for (int i = 1; i <= times; i++)
	        buff.append(string);
	    return buff.toString();
	}
}
