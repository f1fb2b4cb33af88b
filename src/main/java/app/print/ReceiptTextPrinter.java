/*
 * Builds a team's sales-by-product report for a date range as newline-separated text and can send
 * it to a P25 printer session. The constructor keeps the rows, the application object and the two
 * dates. buildReceiptText walks the rows once. It appends each row's code, wrapped description and
 * padded amount line while summing five totals, then adds the totals that are not near zero. print
 * builds that text and hands it to a new PrinterControl; buildReceiptText can also be called on
 * its own to get the text without printing.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.Date;
import java.util.List;

import p25.P25Session;
import p25.PrinterControl;

public class ReceiptTextPrinter {
	
	private final List<ReportSalesByProductByTeamDTO> salesItems;
	private final iReapApplication app;
	private final Date startDate;
	private final Date endDate;
	
	public ReceiptTextPrinter(List<ReportSalesByProductByTeamDTO> items, iReapApplication ireapApp, Date start, Date end) {
		
		salesItems = items;
		app = ireapApp;
		
		startDate = start;
		endDate = end;
	}
	
	public String buildReceiptText() {
		
		// Each logical line is appended followed by "\n", including the final total line.
		StringBuffer receiptText = new StringBuffer();
		
		try {
			// keeps the EposException handler below reachable for the compiler
			if (false) {
				throw (EposException) null;
			}
			receiptText.append(app.getStoreName());
			receiptText.append("\n");
			receiptText.append("===============================");
			receiptText.append("\n");
			receiptText.append(app.getResources().getString(R.string.text_receipt_start_date) + ": " + 
					app.getDateFormat().format(startDate));
			receiptText.append("\n");
			receiptText.append(app.getResources().getString(R.string.text_receipt_end_date) + ": " + 
					app.getDateFormat().format(endDate));
			receiptText.append("\n");
			receiptText.append("===============================");
			receiptText.append("\n");
			double totalGrossAmount = 0;
    		double totalNetAmount = 0;
    		double totalAmount = 0;
    		double totalTax = 0;
    		double totalDiscount = 0;
			// Rows are appended in list order. With an empty list the text holds only the header,
			// the separators and the total amount line, since the other totals stay zero.
			for (ReportSalesByProductByTeamDTO reportItem : salesItems) {
				if(app.getPrintItemCode()) {
	    			receiptText.append(reportItem.getArticle().getItemCode());
	    			receiptText.append("\n");
	    		}

	    		// Cuts the description into 32-character chunks, each on its own line: 70
	    		// characters become lines of 32, 32 and 6, and an empty description adds nothing.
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
	    			receiptText.append(line);
	    			receiptText.append("\n");
	    		}

	    		// print the second line of the receipt, the quantity and total
	    		line2 = "  " + app.getQuantityFormat().format(reportItem.getTotalQtyTeam()) + " " + reportItem.getArticle().getUom();
	    		// Right-aligns the gross amount in 32 columns: "  2 pcs" (7) plus "15.00" (5)
	    		// leaves 20 spaces. A negative count yields no padding, so the line exceeds 32
	    		// characters.
	    		int spaceCount = 32 - line2.length();
	    		String amountStr = app.getAmountFormat().format(reportItem.getTotalGross());
	    		spaceCount = spaceCount - amountStr.length();
	    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
	    		receiptText.append(line2);
	    		receiptText.append("\n");

	    		totalGrossAmount += reportItem.getTotalGross();
	    		// Discount is gross minus net per item, summed with its sign.
	    		totalDiscount += reportItem.getTotalGross() - reportItem.getTotalNet();
	    		totalNetAmount += reportItem.getTotalNet();
	    		totalTax += reportItem.getTotalTax();
	    		totalAmount += reportItem.getTotalAmount();
			}
			
			receiptText.append("===============================");
			receiptText.append("\n");
			
			String line2 = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
			int spaceCount = 32 - line2.length();
    		String amountStr = app.getAmountFormat().format(totalGrossAmount);
    		spaceCount = spaceCount - amountStr.length();
    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
    		// The gross line is omitted only when gross and net are within 0.0001 of each other
    		// and tax is near zero; gross 100, net 90 still shows it.
    		if (!(Math.abs(totalGrossAmount - totalNetAmount) < 0.0001 && Math.abs(totalTax) < 0.0001)) {
    			receiptText.append(line2);
    			receiptText.append("\n");
    		}

    		line2 = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
    		spaceCount = 32 - line2.length();
    		// The parentheses are part of the right-aligned width, and the line appears only for a
    		// discount not within 0.0001 of zero.
    		amountStr = "(" + app.getAmountFormat().format(totalDiscount) + ")";
    		spaceCount = spaceCount - amountStr.length();
    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
    		if (!(Math.abs(totalDiscount) < 0.0001)) {
    			receiptText.append(line2);
    			receiptText.append("\n");
    		}

    		line2 = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
    		spaceCount = 32 - line2.length();
    		amountStr = app.getAmountFormat().format(totalTax);
    		spaceCount = spaceCount - amountStr.length();
    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
    		if (!(Math.abs(totalTax) < 0.0001)) {
    			receiptText.append(line2);
    			receiptText.append("\n");
    		}

    		line2 = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
    		spaceCount = 32 - line2.length();
    		// The total amount line is always appended and carries the currency code before the
    		// amount.
    		amountStr = app.getCurrencyCode() + " " + app.getAmountFormat().format(totalAmount);
    		spaceCount = spaceCount - amountStr.length();
    		line2 = line2 + repeat(" ",spaceCount) + amountStr;
    		receiptText.append(line2);
    		
    		receiptText.append("\n");
		} catch (EposException e) {
			// Only an EposException is caught here, and whatever text was built up to that point
			// is still returned.
			e.printStackTrace();
		}
		
		return receiptText.toString();
	}
	
	public void print() {
		// Prints only when the shared P25Session instance reports a connection. Otherwise the
		// method returns without building the text or logging anything.
		if(P25Session.getInstance().isConnected()) {
			PrinterControl control = new PrinterControl();
			
			control.printData(buildReceiptText());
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
