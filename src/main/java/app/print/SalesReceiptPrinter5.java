/*
 * Prints a sales receipt through a ReceiptPrinter in rows 32 characters wide. print() writes a
 * header from the application's store settings, then the date, the value of getHoldNo() and an
 * optional customer block. It then writes one block per sale line and a totals section, where most
 * rows appear only when their amount is not within 0.0001 of zero. Calling setCopy(true) before
 * print() adds a copy banner. The printer field is static and each constructor replaces it, so
 * print() must follow its own constructor before any other instance is built. A separate thread
 * closes the printer five seconds after printing.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;
import device.ReceiptPrinter;

public class SalesReceiptPrinter5 {
	static ReceiptPrinter printer;
	private Sales sales;
	private iReapApplication app;
	/**
	 * When true, print() adds a copy banner and a separator after the customer block.
	 */
	private boolean copy = false;

	public SalesReceiptPrinter5(Sales rc, iReapApplication app) {
		this.sales = rc;
		this.app = app;
		printer = new ReceiptPrinter();
	}
    
	public void print() {
		// Printing happens only when open() returns 0.
		if (printer.open() == 0) {
            
			try {
				String s, spc;
				printer.printText("",0,0,0);
				printer.lineFeed(1);
				// The header title is skipped only when it equals the empty string.
				if (! ("".equals(app.getPrintHeaderTitle()))) {
					printer.printText(app.getPrintHeaderTitle(), 0, 0, 0);
					printer.lineFeed(1);
				}
				printer.printText(app.getStoreName(),0,0,0);
				printer.lineFeed(1);
				// Store address fields print only when getPrintStoreAddress() is on, and each one
				// is skipped when null or empty.
				if ( app.getPrintStoreAddress() ) {
					if (app.getStoreStreet()!=null && !( "".equals(app.getStoreStreet()) )) {
						printer.printText(app.getStoreStreet(),0,0,0);
						printer.lineFeed(1);
					}
					if (app.getStoreCity()!=null && !( "".equals(app.getStoreCity()) )) {
						printer.printText(app.getStoreCity(),0,0,0);
						printer.lineFeed(1);
					}
					if (app.getStoreState()!=null && !( "".equals(app.getStoreState()) )) {
						printer.printText(app.getStoreState(),0,0,0);
						printer.lineFeed(1);
					}
					if (app.getStoreCountry()!=null && !( "".equals(app.getStoreCountry()) )) {
						printer.printText(app.getStoreCountry(),0,0,0);
						printer.lineFeed(1);
					}
					if (app.getStorePhone()!=null && !( "".equals(app.getStorePhone()) )) {
						printer.printText(app.getStorePhone(),0,0,0);
						printer.lineFeed(1);
					}
				}
				printer.printText("================================",0,0,0);
				printer.lineFeed(1);                
				// The tax ID row depends on getPrintStoreTax() alone.
				if ( app.getPrintStoreTax() ) {
					printer.printText(app.getResources().getString(R.string.text_receipt_tax_id)+": "+
							  app.getStoreTax(),0,0,0);
					printer.lineFeed(1);
				}
				printer.printText(app.getResources().getString(R.string.text_receipt_date)+
						  ": "+app.getDateFormat().format(sales.getDocDate()),0,0,0);
				printer.lineFeed(1);
				printer.printText(app.getResources().getString(R.string.text_printorder_name)+
						  ": "+sales.getHoldNo(),0,0,0);
				printer.lineFeed(1);
				if (sales.getPartner() != null) { 
					printer.printText(app.getResources().getString(R.string.text_receipt_customer)+": "+
							  sales.getPartner().getName(),0,0,0);
					printer.lineFeed(1);
					// Customer address lines depend on getPrintCustomerAddress(), not on the store
					// address setting.
					if (app.getPrintCustomerAddress()) {
						if ( sales.getPartner().getAddress() != null && 
							 ! ( sales.getPartner().getAddress().isEmpty() ) ) {
							printer.printText(sales.getPartner().getAddress(),0,0,0);
							printer.lineFeed(1);
						}
						if ( sales.getPartner().getCity() != null && 
							 ! ( sales.getPartner().getCity().isEmpty() ) ) {
							printer.printText(sales.getPartner().getCity(),0,0,0);
							printer.lineFeed(1);
						}
						if ( sales.getPartner().getState() != null && 
							 ! ( sales.getPartner().getState().isEmpty() ) ) {							
							printer.printText(sales.getPartner().getState(),0,0,0);
							printer.lineFeed(1);
						}
						if ( sales.getPartner().getCountry() != null && 
							 ! ( sales.getPartner().getCountry().isEmpty() ) ) {
							printer.printText(sales.getPartner().getCountry(),0,0,0);
							printer.lineFeed(1);
						}
						if ( sales.getPartner().getPostal() != null && 
							 ! ( sales.getPartner().getPostal().isEmpty() ) ) {
							printer.printText(sales.getPartner().getPostal(),0,0,0);
							printer.lineFeed(1);
						}
					}
				}
				printer.printText("================================",0,0,0);
				printer.lineFeed(1);
				if (copy) {
					printer.printText("* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *",0,0,0);
					printer.lineFeed(1);                
					printer.printText("================================",0,0,0);
					printer.lineFeed(1);                
				}
                for (Sales.Line line : sales.getLines()) {
					// The item code gets its own row only when getPrintItemCode() is on.
					if (app.getPrintItemCode()) {
						printer.printText(line.getArticle().getItemCode(),0,0,0);
						printer.lineFeed(1);
					}
					String desc = line.getArticle().getDescription();
		        
					// Descriptions are cut into 32-character rows, each ended by a line feed.
					while (desc.length()>0) {
						if (desc.length()>32) {
							String chunk = desc.substring(0,32);
							desc = desc.substring(32);
							printer.printText(chunk,0,0,0);
						} else {
							printer.printText(desc,0,0,0);
							desc = "";
						}
						printer.lineFeed(1);
					} 
					// price line
					s = "  "+app.getQuantityFormat().format(line.getQuantity())+" "+
						line.getArticle().getUom()+" x "+app.getAmountFormat().format(line.getPrice());
					// Right-aligns the gross amount. "  2 pcs x 5.00" (14 characters) with "10.00"
					// (5) gets 13 spaces to fill 32. A row already wider than 32 characters gets
					// no padding.
					spc = pad(" ",32-(s.length()+
										  app.getAmountFormat().format(line.getGrossAmount()).length())); 
					printer.printText(s+spc+app.getAmountFormat().format(line.getGrossAmount()),0,0,0);
					printer.lineFeed(1);
					
					// line discount
					if (line.getDiscount()!=0D) {
						s = app.getResources().getString(R.string.text_receipt_discount)+
							" ("+app.getAmountFormat().format(line.getDiscount())+")"; 
						printer.printText(s,0,0,0);
						printer.lineFeed(1);
					}
					
					if (app.getPrintTaxPerItem()) {
						// Per-item tax prints only when getPrintTaxPerItem() is on and the tax is
						// at least 0.0001 in size.
						if (!(Math.abs(line.getTax()) < 0.0001)) {
							s = app.getResources().getString(R.string.text_receipt_tax)+
								": "+app.getAmountFormat().format(line.getTax()); 
							printer.printText(s,0,0,0);
							printer.lineFeed(1);                
						}
					}

					
					if (app.getPrintNote()) {
						// note
						if (line.getNote()!=null && !(line.getNote().isEmpty())) {
							// The "*) " marker is added before splitting, so only the first note
							// piece carries it, and it counts toward that piece's first
							// 32-character row.
							s="*) "+line.getNote();
							String nt[] = s.split("\n");
							for(String n : nt) {
								while (!n.isEmpty()) {
									String chunk="";
									if (n.length() > 32) {
										chunk = n.substring(0,32);
										n = n.substring(32);
									} else {
										chunk = n;
										n = "";
									}
									printer.printText(chunk,0,0,0);
									printer.lineFeed(1);
								}
							}
						}
					}						
				}
				printer.printText("================================",0,0,0);
				printer.lineFeed(1);

				s = app.getResources().getString(R.string.text_receipt_grossamount)+
					": "; 
				// Padding is done in two steps. The first leaves 32 minus the label length, and
				// the second subtracts the amount's length. A 7-character label and "120.00" give
				// 25 and then 19 spaces, and 7 + 19 + 6 = 32. If the label alone exceeds 32
				// characters, both steps give no spaces.
				spc = pad(" ",32-s.length());
				spc = pad(" ",spc.length()-
						  app.getAmountFormat().format(sales.getGrossAmount()).length());
				// The gross amount is shown unless gross equals net and both tax and service
				// charge are zero, all within 0.0001.
				if (!(Math.abs(sales.getGrossAmount()-sales.getNetAmount())<0.0001 &&
					  Math.abs(sales.getTax())<0.0001 &&
					  Math.abs(sales.getServiceCharge())<0.0001)) {
					printer.printText(s+spc+app.getAmountFormat().format(sales.getGrossAmount()),0,0,0);
					printer.lineFeed(1);
				}
				
				s = app.getResources().getString(R.string.text_receipt_discount)+
					": ";
				spc = pad(" ",32 - s.length());
				// This row shows, in parentheses, the part of the gross-to-net difference not
				// covered by the discount total. The parentheses count toward the padding.
				spc = pad(" ",spc.length() - ("("+
											app.getAmountFormat().format(
																		 sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal())+")").length());
				if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal())<0.0001)) {
					printer.printText(s+spc+"("+app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal())+")",0,0,0);
					printer.lineFeed(1);
				}
				
				s = app.getResources().getString(R.string.text_receipt_discount_total)+
					": ";
				spc = pad(" ",32 - s.length());
				spc = pad(" ",spc.length() - ("("+
											app.getAmountFormat().format(sales.getDiscTotal())+")").length());
				// The discount total prints only when it is not within 0.0001 of zero.
				if (!(Math.abs(sales.getDiscTotal())<0.0001)) {
					printer.printText(s+spc+"("+app.getAmountFormat().format(sales.getDiscTotal())+")",0,0,0);
					printer.lineFeed(1);
				}
		    
				// The service charge label comes from the device store, not from the string
				// resources.
				s = app.getDeviceStore().getServiceChargeText() +
					": ";
				
				spc = pad(" ",32 - s.length());
				spc = pad(" ",spc.length() - (app.getAmountFormat().format(sales.getServiceCharge())).length());
				if (!(Math.abs(sales.getServiceCharge())<0.0001)) { 
					printer.printText(s+spc+app.getAmountFormat().format(sales.getServiceCharge()),0,0,0);
					printer.lineFeed(1);                
				}
				
				s = app.getResources().getString(R.string.text_receipt_tax)+
					": ";
				spc = pad(" ",32 - s.length());
				// The tax row combines the sales tax with the tax on the service charge, both for
				// the padding and for the check.
				spc = pad(" ",spc.length() - (app.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax())).length());
				if (!(Math.abs(sales.getTax()+sales.getServiceChargeTax()) < 0.0001)) {
					printer.printText(s+spc+app.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax()),0,0,0);
					printer.lineFeed(1);                
				}
		    
				s = app.getResources().getString(R.string.text_receipt_totalamount)+
					": ";
				spc = pad(" ",32 - s.length());
				// The total amount always prints, with the currency code and a space in front.
				// Both count toward the padding.
				spc = pad(" ",spc.length() - (app.getCurrencyCode() +" "+ 
											app.getAmountFormat().format(sales.getTotalAmount())).length());
				printer.printText(s+spc+app.getCurrencyCode() +" "+ 
						  app.getAmountFormat().format(sales.getTotalAmount()),0,0,0);
				printer.lineFeed(1);
				
				s = app.getResources().getString(R.string.text_receipt_totalquantity)+
					": ";
				// The total quantity is not right-aligned; it follows the label after one space.
				spc = pad(" ",1);
				printer.printText(s+spc+app.getQuantityFormat().format(sales.getTotalQuantity()),0,0,0);
				printer.lineFeed(1);
				
				// A blank row and two more line feeds end the receipt.
				printer.printText("",0,0,0);
				printer.lineFeed(1);
				
				printer.lineFeed(2);
			} catch(Exception ex) {
				// Failures are only logged, and the delayed close below still runs.
				Log.e(getClass().getName(), String.valueOf(ex.getMessage())); 
			}
			// The close waits 5 seconds on another thread and closes the printer used here.
			// print() returns at once.
			final ReceiptPrinter used = printer;
			new Thread(new Runnable() {
					@Override
					public void run() {
						try { 
							Thread.sleep(5000); 
						} catch(Exception ex) {}
						used.close();
					}
			}).start(); 
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Repeats s rpt times. A zero or negative count returns an empty string, so overlong rows get
	 * no padding.
	 */
	public String pad(String s, int rpt) {
		StringBuffer spc = new StringBuffer();
		for (int i=1; i<=rpt; i++) {
			spc.append(s);
		}
		return spc.toString();
	}

	/**
	 * Affects a receipt only when called before that print().
	 */
	public void setCopy(boolean b) {
		this.copy = b;
	}
}
