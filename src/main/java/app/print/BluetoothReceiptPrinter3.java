/*
 * Prints a team's sales-by-product report for a date range to a Bluetooth receipt printer through
 * the static PrinterConnection calls. The constructor only stores the device, the report rows, the
 * application object and the two dates. The application object supplies the store name, formats,
 * currency code and the item-code setting. printReceipt does all the work in one pass: it prints a
 * header, then each row's lines while keeping five running totals, then the totals that are not
 * near zero, and finally closes the connection. Every line is laid out for a 32-character paper
 * width.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.Date;
import java.util.List;

import bluetooth.PrinterConnection;

public class BluetoothReceiptPrinter3 {
	
	private BluetoothDevice device;
	private List<ReportSalesByProductByTeamDTO> salesItems;
	private iReapApplication app;
	private Date startDate;
	private Date endDate;
	
	public BluetoothReceiptPrinter3(BluetoothDevice printer, List<ReportSalesByProductByTeamDTO> items, iReapApplication ireapApp, Date start, Date end) {
		device = printer;
		salesItems = items;
		app = ireapApp;
		
		startDate = start;
		endDate = end;
	}

	public void printReceipt() {
		
		// Any earlier connection is stopped first so connect starts fresh; connect takes the
		// device's Bluetooth address, and the failure branch calls stop again.
		PrinterConnection.stop();
		if (PrinterConnection.connect(device.getAddress())) {
			if (!PrinterConnection.hasError()) {
				try {
					// initialize and reset both run before the first text line; the header then
					// formats both date bounds with the application's date format.
					PrinterConnection.initialize();
					PrinterConnection.reset();

					PrinterConnection.printLine(app.getStoreName());
					PrinterConnection.printLine("================================");
					PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_start_date) + ": " + 
							app.getDateFormat().format(startDate));
					PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_end_date) + ": " + 
							app.getDateFormat().format(endDate));
					PrinterConnection.printLine("================================");
					double totalGrossAmount = 0;
		    		double totalNetAmount = 0;
		    		double totalAmount = 0;
		    		double totalTax = 0;
		    		double totalDiscount = 0;
					// Rows print in list order. With an empty list all five totals stay zero, so
					// of the total lines only the total amount line appears.
					for (ReportSalesByProductByTeamDTO reportItem : salesItems) {
						if(app.getPrintItemCode()) {
			    			PrinterConnection.printLine(reportItem.getArticle().getItemCode());
			    		}

			    		// Cuts the description into 32-character chunks, one printed line each: a
			    		// 70-character text prints as 32, 32 and 6 characters, and an empty
			    		// description prints no line at all.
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
			    			PrinterConnection.printLine(line);		    			
			    		}

			    		// print the second line of the receipt, the quantity and total
			    		line2 = "  " + app.getQuantityFormat().format(reportItem.getTotalQtyTeam()) + " " + reportItem.getArticle().getUom();
			    		// Pads between the quantity text and the right-aligned gross amount to
			    		// fill 32 columns: "  2 pcs" (7 characters) and "15.00" (5) leave 20
			    		// spaces. When both parts together exceed 32 the count goes negative,
			    		// repeat adds nothing and the line runs longer.
			    		int spaceCount = 32 - line2.length();
			    		String amountStr = app.getAmountFormat().format(reportItem.getTotalGross());
			    		spaceCount = spaceCount - amountStr.length();
			    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
			    		PrinterConnection.printLine(line2);

			    		totalGrossAmount += reportItem.getTotalGross();
			    		// Discount is gross minus net for each item, summed with its sign.
			    		totalDiscount += reportItem.getTotalGross() - reportItem.getTotalNet();
			    		totalNetAmount += reportItem.getTotalNet();
			    		totalTax += reportItem.getTotalTax();
			    		totalAmount += reportItem.getTotalAmount();
					}
					
					PrinterConnection.printLine("================================");
					
					String line2 = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
					int spaceCount = 32 - line2.length();
		    		String amountStr = app.getAmountFormat().format(totalGrossAmount);
		    		spaceCount = spaceCount - amountStr.length();
		    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
		    		// The gross line is skipped only when gross and net agree within 0.0001 and
		    		// tax is also near zero; with gross 100, net 90 and tax 0 it is printed.
		    		if (!(Math.abs(totalGrossAmount - totalNetAmount) < 0.0001 && Math.abs(totalTax) < 0.0001)) {
		    			PrinterConnection.printLine(line2);
		    		}

		    		line2 = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
		    		spaceCount = 32 - line2.length();
		    		// The parentheses count toward the width, and the line appears only when the
		    		// summed discount is not within 0.0001 of zero.
		    		amountStr = "(" + app.getAmountFormat().format(totalDiscount) + ")";
		    		spaceCount = spaceCount - amountStr.length();
		    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
		    		if (!(Math.abs(totalDiscount) < 0.0001)) {
		    			PrinterConnection.printLine(line2);
		    		}

		    		line2 = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
		    		spaceCount = 32 - line2.length();
		    		amountStr = app.getAmountFormat().format(totalTax);
		    		spaceCount = spaceCount - amountStr.length();
		    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
		    		if (!(Math.abs(totalTax) < 0.0001)) {
		    			PrinterConnection.printLine(line2);
		    		}

		    		line2 = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
		    		spaceCount = 32 - line2.length();
		    		// The total amount line always prints, with the currency code placed before
		    		// the formatted amount.
		    		amountStr = app.getCurrencyCode() + " " + app.getAmountFormat().format(totalAmount);
		    		spaceCount = spaceCount - amountStr.length();
		    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
		    		PrinterConnection.printLine(line2);

		    		// Three blank full-width lines follow the total, then finish and stop end the
		    		// job.
		    		PrinterConnection.printLine(repeat(" ",32));
		    		PrinterConnection.printLine(repeat(" ",32));
		    		PrinterConnection.printLine(repeat(" ",32));
					PrinterConnection.finish();
					PrinterConnection.stop();
					
				} catch (Exception e) {
					// A failure while printing is only logged, String.valueOf turning a null
					// message into "null", and the method returns normally.
					Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
				}
			} else {
				// Reached when connect succeeded but PrinterConnection reports an error.
				Log.e(this.getClass().getName(), "cannot connect to printer");
			}
			
		} else {
			PrinterConnection.stop();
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
