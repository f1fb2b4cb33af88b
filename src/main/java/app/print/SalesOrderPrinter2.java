/*
 * Formats one sales order as a 32-column text receipt and sends it line by line to a
 * ReceiptPrinter. The caller builds an instance with the order and the application object, may set
 * the salesman and showPrices, and then calls print. print connects, then writes the store header,
 * the document details, the customer block, one block per order line and the totals, and ends with
 * the footer. print closes the printer and sets the shared static printer to null, so each print
 * needs a freshly constructed instance.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import device.ReceiptPrinter;

import java.util.Date;

public class SalesOrderPrinter2 {
	
	/**
	 * Defaults to false; when false the receipt shows quantities and units only, and omits prices,
	 * line amounts, discounts, taxes and money totals.
	 */
	private boolean showPrices;
	/**
	 * Printed only when the app's print-user-login setting is on and this is non-null; it stays
	 * null unless setSalesman is called.
	 */
	private User salesman;
	private SalesOrder salesOrder;
	private iReapApplication app;
	/**
	 * Static, so it is shared by every instance of this class rather than owned by one.
	 */
	static ReceiptPrinter printer;
	
	public SalesOrderPrinter2(SalesOrder salesOrder, iReapApplication app){
		this.salesOrder = salesOrder;
		this.app = app;
		// Each construction creates a new printer and replaces whatever printer an earlier
		// instance left in the shared field.
		printer = new ReceiptPrinter();
	}
	
	public void print(){
		
		//a non-zero result means the printer is not ready
		if (printer.connect() != 0){
			
			// Returning here skips close, since no connection was made.
			Log.e(this.getClass().getName(), "cannot connect to printer");
			return;
		}
		
		// Any exception in the body is logged and stops the rest of the receipt, but control still
		// reaches the close after the catch.
		try{
			// An empty text followed by one line feed gives a blank line; the same pair is used as
			// a spacer throughout.
			printer.printText("",0,0,0);
			printer.lineFeed(1);
			printer.printText("" + this.app.getResources().getString(R.string.text_receipt_order),0,0,0);
			printer.lineFeed(1);
			printer.printText("",0,0,0);
			printer.lineFeed(1);
			printer.printText(app.getStoreName(),0,0,0);
			printer.lineFeed(1);
			// Each address part gets its own line and is skipped when null or empty, so missing
			// parts leave no blank lines.
			if (app.getPrintStoreAddress()){ 
				if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())){
					printer.printText(app.getStoreStreet(), 0,0,0);
					printer.lineFeed(1);
				}
				
				if (app.getStoreCity() != null && !"".equals(app.getStoreCity())){
					printer.printText(app.getStoreCity(), 0,0,0);
					printer.lineFeed(1);
				}
				
				if (app.getStoreState() != null && !"".equals(app.getStoreState())){
					printer.printText(app.getStoreState(), 0,0,0);
					printer.lineFeed(1);
				}
				
				if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())){
					printer.printText(app.getStoreCountry(), 0,0,0);
					printer.lineFeed(1);
				}
				
				
				if (app.getStorePhone() != null && !"".equals(app.getStorePhone())){
					printer.printText(app.getStorePhone(), 0,0,0);
					printer.lineFeed(1);
				}
			}
			
			// The separator is 32 characters wide, matching maxlen below.
			printer.printText("================================", 0,0,0);
			printer.lineFeed(1);
			
			printer.printText(app.getResources().getString(R.string.text_receipt_date) + ": " + 
					app.getDateFormat().format(this.salesOrder.getDocDate()),0,0,0);
			printer.lineFeed(1);
			
			// The document date above comes from the order, while this line stamps the current
			// time at printing.
			if (app.getPrintedDate()) {
				printer.printText(app.getResources().getString(R.string.text_receipt_transaction) + ": " + 
						app.getDateTimeFormat().format(new Date()),0,0,0);
				printer.lineFeed(1);
			}
			
			printer.printText(this.app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + 
					this.salesOrder.getDocNum(),0,0,0);
			printer.lineFeed(1);
			
			//check salesman
			if (app.getPrintUserLogin() && this.getSalesman() != null){
				printer.printText(this.app.getResources().getString(R.string.text_receipt_salesman) + ": " + 
						this.getSalesman().getFullName(),0,0, 0);
				printer.lineFeed(1);
			}
			
			//check customer
			if (this.salesOrder.getPartner() != null){
				printer.printText(this.app.getResources().getString(R.string.text_receipt_customer) + ": " + 
						this.salesOrder.getPartner().getName(),0,0,0);
				printer.lineFeed(1);
				
				// Customer address lines depend on getPrintCustomerAddress(), not on
				// getPrintStoreAddress().
				if (app.getPrintCustomerAddress()){
					if ((this.salesOrder.getPartner().getAddress() != null) && 
							!this.salesOrder.getPartner().getAddress().isEmpty()){
						printer.printText(this.salesOrder.getPartner().getAddress(),0,0,0);
						printer.lineFeed(1);
					}
					
					if ((this.salesOrder.getPartner().getCity() != null) && 
							!this.salesOrder.getPartner().getCity().isEmpty()){
						printer.printText(this.salesOrder.getPartner().getCity(),0,0,0);
						printer.lineFeed(1);
					}
					
					if ((this.salesOrder.getPartner().getState() != null) && 
							!this.salesOrder.getPartner().getState().isEmpty()){
						printer.printText(this.salesOrder.getPartner().getState(),0,0,0);
						printer.lineFeed(1);
					}
					
					if ((this.salesOrder.getPartner().getCountry() != null) && 
							!this.salesOrder.getPartner().getCountry().isEmpty()){
						printer.printText(this.salesOrder.getPartner().getCountry(),0,0,0);
						printer.lineFeed(1);
					}
					
					if ((this.salesOrder.getPartner().getPostal() != null) && 
							!this.salesOrder.getPartner().getPostal().isEmpty()){
						printer.printText(this.salesOrder.getPartner().getPostal(),0,0,0);
						printer.lineFeed(1);
					}
				}
			} 
			
			printer.printText("================================", 0,0,0);
			printer.lineFeed(1);
			
			
			// Receipt width in characters; every wrap and right alignment below measures against
			// it.
			int maxlen = 32;
			for (SalesOrderLine lines : this.salesOrder.getLines()){
				
				//print item code
				if (app.getPrintItemCode()){
					printer.printText(lines.getArticle().getItemCode(),0,0,0);
					printer.lineFeed(1);
				}
				
				//print description
				String desc = lines.getArticle().getDescription();
				// Cuts the description into 32-character pieces, one per line; a 70-character
				// description prints as 32, 32 and 6 characters, and an empty one prints nothing.
				while (desc.length() > 0){
					String desc2 = "";
					if (desc.length() > maxlen){
						desc2 = desc.substring(0, maxlen);
						desc = desc.substring(maxlen);							
					} else {
						desc2 = desc;
						desc = "";
					}
					printer.printText(desc2,0,0,0);
					printer.lineFeed(1);
				}				
				
				//print qty, uom, price, gross amount
				String amtStr;
				// The left part, for example "  2 PCS x 1,500", starts with two spaces so quantity
				// lines sit indented under the description.
				if (this.getShowPrices()){
					amtStr = "  " + app.getQuantityFormat().format(lines.getQuantity()) + " " + 
				lines.getArticle().getUom() + " x " + app.getAmountFormat().format(lines.getPrice());
				} else {
					amtStr = "  " + app.getQuantityFormat().format(lines.getQuantity()) + " " + 
							lines.getArticle().getUom();
				}
				// Spaces needed to push the gross amount to the right edge; with a 15-character
				// left part and "3,000" this is 32 - 15 - 5 = 12, giving exactly 32 characters.
				int lengap = maxlen - amtStr.length();
				
				String rightStr;
				if (this.getShowPrices()){
					rightStr = app.getAmountFormat().format(lines.getGrossAmount());
				} else {
					rightStr = "";
				}
				
				lengap -= rightStr.length();
				String gap = this.repeat(" ",lengap);
				amtStr = amtStr + gap + rightStr;

				// When lengap is zero or less, repeat adds no spaces; a 30-character left part
				// with "3,000" gives lengap -3, so the left part prints alone and the amount goes
				// right-aligned on the next line.
				if (amtStr.length() > maxlen || lengap <= 0){
					// Cutting off the trailing rightStr leaves only the left part, since the gap
					// is empty in this branch.
					printer.printText(amtStr.substring(0, amtStr.length() - rightStr.length()),0,0,0);
					printer.lineFeed(1);
					String gap2 = this.repeat(" ", maxlen - rightStr.length());
					printer.printText(gap2 + rightStr,0,0,0);
					printer.lineFeed(1);
				} else {
					printer.printText(amtStr,0,0,0);
					printer.lineFeed(1);
				}

				//print discount
				if (this.getShowPrices()){
					// Line discounts use an exact nonzero check, while tax below uses a 0.0001
					// tolerance.
					if (lines.getDiscount() != 0){
						String discStr = app.getResources().getString(R.string.text_receipt_discount) + 
								" (" + app.getAmountFormat().format(lines.getDiscount()) + ")";
						printer.printText(discStr,0,0,0);
						printer.lineFeed(1);
					}
				}
				
				//print tax
				if (this.getShowPrices()){
					if (app.getPrintTaxPerItem()){
						if (Math.abs(lines.getTax()) < 0.0001){
							//tax is zero, don't print
						} else {
							String taxStr = app.getResources().getString(R.string.text_receipt_tax) + 
									": " + app.getAmountFormat().format(lines.getTax());
							printer.printText(taxStr,0,0,0);
							printer.lineFeed(1);
						}
					}
				}
				
				//print sales team
				if (app.getPrintSalesTeam()) {
					if (lines.getTeam1() != null){
						if (!lines.getTeam1().getFullName().trim().isEmpty()){
							String team1Str = app.getResources().getString(R.string.text_print_team1,
									lines.getTeam1().getFullName());
							printer.printText(team1Str,0,0,0);
							printer.lineFeed(1);
						} else {
							String team1Str = app.getResources().getString(R.string.text_print_team1,
									lines.getTeam1().getEmail());
							printer.printText(team1Str,0,0,0);
							printer.lineFeed(1);
						}
					}
					if (lines.getTeam2() != null){
						if (!lines.getTeam2().getFullName().trim().isEmpty()){
							String team2Str = app.getResources().getString(R.string.text_print_team2,
									lines.getTeam2().getFullName());
							printer.printText(team2Str,0,0,0);
							printer.lineFeed(1);
						} else {
							String team2Str = app.getResources().getString(R.string.text_print_team2, 
									lines.getTeam2().getEmail());
							printer.printText(team2Str,0,0,0);
							printer.lineFeed(1);
						}
					}
				}
				
				//print note
				if (app.getPrintNote() && lines.getNote() != null && !lines.getNote().isEmpty()){
					String note = lines.getNote();
					note = "*) " + note;
					String[] noteStrs = note.split("\n");
					for (String notelns : noteStrs){
						while (!notelns.isEmpty()){
							if (notelns.length() > maxlen){
								String line2print = notelns.substring(0, maxlen);
								printer.printText(line2print,0,0,0);
								printer.lineFeed(1);
								notelns = notelns.substring(maxlen);
							} else {
								printer.printText(notelns,0,0,0);
								printer.lineFeed(1);
								notelns = "";
							}
						}
					}
				}

				
			}
			
			printer.printText("================================",0,0,0);
			printer.lineFeed(1);
			
			// Money totals print only with showPrices; each amount line is label plus spaces plus
			// value, filled to 32 characters.
			if (this.getShowPrices()){
				// The gross line is omitted when it would add nothing: gross within 0.0001 of net,
				// and tax and service charge both near zero.
				if (Math.abs(this.salesOrder.getGrossAmount() - this.salesOrder.getNetAmount()) < 0.0001 && 
						Math.abs(this.salesOrder.getTax()) < 0.0001 && 
						Math.abs(this.salesOrder.getServiceCharge()) < 0.0001) {
					//don't print when gross amount equals net, and tax and service charge are zero
				} else {
					String amountStr = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
					// If the label and value together exceed 32 characters, repeat gets a negative
					// count, returns no spaces and the line runs past the width.
					int lengap = maxlen - amountStr.length();
					String rightStr = app.getAmountFormat().format(this.salesOrder.getGrossAmount());
					String gap = this.repeat(" ",lengap - rightStr.length());
					
					amountStr = amountStr + gap + rightStr;
					printer.printText(amountStr,0,0,0);
					printer.lineFeed(1);
				}
				
				//print discount
				if (Math.abs(this.salesOrder.getDiscountAllItem()) < 0.0001) {
					//don't print
				} else {
					String amountStr = app.getResources().getString(R.string.text_receipt_discount) + ": ";
					int lengap = maxlen - amountStr.length();
					// Discount amounts are wrapped in parentheses.
					String rightStr = "(" + app.getAmountFormat().format(this.salesOrder.getDiscountAllItem()) + ")";
					String gap = this.repeat(" ",lengap - rightStr.length());
					
					amountStr = amountStr + gap + rightStr;
					printer.printText(amountStr,0,0,0);
					printer.lineFeed(1);
				}
				
				if (Math.abs(this.salesOrder.getDiscTotal()) < 0.0001) {
					//don't print
				} else {
					String amountStr = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
					int lengap = maxlen - amountStr.length();
					String rightStr = "(" + app.getAmountFormat().format(this.salesOrder.getDiscTotal()) + ")";
					String gap = this.repeat(" ",lengap - rightStr.length());
					
					amountStr = amountStr + gap + rightStr;
					printer.printText(amountStr,0,0,0);
					printer.lineFeed(1);
				}
				
				//print service charge
				if (Math.abs(this.salesOrder.getServiceCharge()) < 0.0001){
					//service charge is zero, dont print
				} else {
					// The service charge label is read from the order's warehouse, not from the
					// app's string resources.
					String amountStr = this.salesOrder.getWhs().getServiceChargeText() + ": ";
					int lengap = maxlen - amountStr.length();
					String rightStr = app.getAmountFormat().format(this.salesOrder.getServiceCharge());
					String gap = this.repeat(" ",lengap - rightStr.length());
					
					amountStr = amountStr + gap + rightStr;
					printer.printText(amountStr,0,0,0);
					printer.lineFeed(1);
				}
				//print tax
				if (Math.abs(this.salesOrder.getTax() + this.salesOrder.getServiceChargeTax()) < 0.0001){
					//tax is zero, don't print
				} else {
					String amountStr = app.getResources().getString(R.string.text_receipt_tax) + ": ";
					int lengap = maxlen - amountStr.length();
					String rightStr = app.getAmountFormat().format(this.salesOrder.getTax() + 
							this.salesOrder.getServiceChargeTax());
					String gap = this.repeat(" ",lengap - rightStr.length());
					
					amountStr = amountStr + gap + rightStr;
					printer.printText(amountStr,0,0,0);
					printer.lineFeed(1);
				}
				

				//print total amount
				String amountStr = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				int lengap = maxlen - amountStr.length();
				String rightStr = app.getCurrencyCode() + " " + app.getAmountFormat().format(
						this.salesOrder.getTotalAmount());
				String gap = this.repeat(" ",lengap - rightStr.length());
				
				amountStr = amountStr + gap + rightStr;
				printer.printText(amountStr,0,0,0);
				printer.lineFeed(1);
				
				//print total quantity
				String qtyStr = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				lengap = qtyStr.length();
				rightStr = app.getQuantityFormat().format(this.salesOrder.getTotalQuantity());
				gap = this.repeat(" ",1);
				qtyStr = qtyStr + gap + rightStr;
				printer.printText(qtyStr,0,0,0);
				printer.lineFeed(1);
			} else {
				//show quantity only
				//print total quantity
				String qtyStr = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String rightStr = app.getQuantityFormat().format(this.salesOrder.getTotalQuantity());
				String gap = this.repeat(" ",1);
				qtyStr = qtyStr + gap + rightStr;
				printer.printText(qtyStr,0,0,0);
				printer.lineFeed(1);
			}

			printer.printText("",0,0,0);
			printer.lineFeed(1);
			// The footer prints only when the app has a non-empty one set.
			if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()){
				printer.printText(app.getReceiptFooter(),0,0,0);
				printer.lineFeed(1);
			}
			
			// A final space and two feeds add room after the last line before closing.
			printer.printText(" ",0,0,0);
			printer.lineFeed(2);

		} catch (Exception ex){
			// String.valueOf turns a null exception message into the text "null" before logging.
			Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
		}
        

		// Reached both after a full receipt and after a caught exception; clearing the shared
		// field afterwards means this instance cannot print again.
		printer.close();
		printer = null;
		  
	}
	
	/**
	 * Joins n copies of c; any n of zero or less gives an empty string, which the alignment code
	 * above relies on.
	 */
	public String repeat(String c, int n){
		StringBuffer buffer = new StringBuffer();
		
		for(int i = 1; i <= n; ++i) {
			buffer.append(c);
		}
		
		return buffer.toString();
	}

	public User getSalesman() {
		return salesman;
	}

	public boolean getShowPrices() {
		return showPrices;
	}	

	public void setSalesman(User salesman) {
		this.salesman = salesman;
	}

	/**
	 * Must be set before print, since print reads it for every line and for the totals.
	 */
	public void setShowPrices(boolean showPrices) {
		this.showPrices = showPrices;
	}

}
