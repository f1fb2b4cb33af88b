/*
 * Builds a plain-text sales receipt laid out for 32-character lines and sends it through the P25
 * printer session. buildReceipt reads the sale and the application's print settings and appends,
 * in order: the header and store block, document details, cashier and customer, an optional copy
 * banner, and each item with its optional discount, tax, team and note lines. It then adds totals
 * and payment lines when detailed output is set, or only the total quantity otherwise, followed by
 * point lines and the footer. setCashier, setCopy, setPayMethod and setDetailed configure the
 * output before buildReceipt or print is called; print builds and sends the text only while the
 * session reports a connection.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import p25.P25Session;
import p25.PrinterControl;

import java.text.DecimalFormat;
import java.util.Date;

public class ReceiptFormatter {
	private iReapApplication app;
	private Sales sales;
	private User cashier;
	private PayMethod payMethod;
	/**
	 * When set, a copy banner and an extra rule are printed right after the customer block.
	 */
	private boolean copy = false;
	/**
	 * Defaults to false, in which case item lines show only quantity and unit, and the totals
	 * section shows only the total quantity.
	 */
	private boolean detailed;
	private DecimalFormat amountFormat = new DecimalFormat("##.##");
    
	public ReceiptFormatter(Sales argSales, iReapApplication argApp) {
		sales = argSales;
		app = argApp;
	}
	
	public String buildReceipt() {
		// The whole receipt is accumulated here and returned even if an EposException stops the
		// build partway.
		StringBuffer sb = new StringBuffer();
		
		try {
				//Add newline command
				sb.append("\n");
				
				// The header title is skipped only when it equals the empty string.
				if (!"".equals(app.getPrintHeaderTitle())) {
					sb.append(app.getPrintHeaderTitle());
					sb.append("\n");
				}
				
				//SHOP NAME PRINT
				sb.append(app.getStoreName());
				sb.append("\n");
				
				//SHOP ADDRESS
				if (app.getPrintStoreAddress()) {
					if( app.getStoreStreet()!=null && !"".equals(app.getStoreStreet())){
						sb.append(app.getStoreStreet());
						sb.append("\n");
					}
					
					if( app.getStoreCity()!=null && !"".equals(app.getStoreCity())){
						sb.append(app.getStoreCity());
						sb.append("\n");
					}
					
					if( app.getStoreState()!=null && !"".equals(app.getStoreState())){
						sb.append(app.getStoreState());
						sb.append("\n");
					}
					
					if( app.getStoreCountry()!=null && !"".equals(app.getStoreCountry())){
						sb.append(app.getStoreCountry());
						sb.append("\n");
					}
					
					if( app.getStorePhone()!=null && !"".equals(app.getStorePhone())) {
						sb.append(app.getStorePhone());
						sb.append("\n");
					}
				}
				
				sb.append("===============================");
				
				sb.append("\n");
				
				//SHOP TAX PRINT
				if (app.getPrintStoreTax()) {
					sb.append(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
					sb.append("\n");
				}
				
				sb.append(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
				sb.append("\n");

				//TRANSAKSI DATE & TIME
				if (app.getPrintedDate()) {
					// This line uses the current time when the text is built, not the sale's
					// document date, so a reprint shows when it was printed.
					sb.append(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
					sb.append("\n");
				}
				
				sb.append(app.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum());
				sb.append("\n");

				//HOLD NO, TABLE NO, ORDER NAME
				if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
					sb.append(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
					sb.append("\n");
				}
				
				//CASHIER NAME
				if (app.getPrintUserLogin()) {
					// The cashier line needs both the print-user setting and a cashier passed to
					// setCashier.
					if (getCashier() != null) {
						sb.append(app.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName());
						sb.append("\n");
					}
				}

				//CUSTOMER PRINT
				if (sales.getPartner() != null) {
					sb.append(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
					sb.append("\n");
					
					// The customer's address lines depend on the customer-address setting, not the
					// store-address setting.
					if (app.getPrintCustomerAddress()) {
						if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
							sb.append(sales.getPartner().getAddress());
							sb.append("\n");
						}
						if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
							sb.append(sales.getPartner().getCity());
							sb.append("\n");
						}
						if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
							sb.append(sales.getPartner().getState());
							sb.append("\n");
						}
						if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
							sb.append(sales.getPartner().getCountry());
							sb.append("\n");
						}
						if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
							sb.append(sales.getPartner().getPostal());
							sb.append("\n");
						}
					}
				}
				
				sb.append("===============================");
				sb.append("\n");
				
				//COPY PRINT
				if (copy) {
					sb.append("* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
					sb.append("\n");
					sb.append("===============================");
					sb.append("\n");
				}
				
				//ITEMS PRINT
				for (Sales.Line line : sales.getLines()) {
					// With item codes enabled, the code takes its own line above the description.
					if (app.getPrintItemCode()) {
						sb.append(line.getArticle().getItemCode()); sb.append("\n");
					}
					String desc = line.getArticle().getDescription();
					String temp = "";
					
					// wrap the description into 32-character lines
					while (desc.length() > 0) {
						if (desc.length() > 32) {
							temp = desc.substring(0, 32);
							desc = desc.substring(32);
						} else {
							temp = desc;
							desc = "";
						}
						
						sb.append(temp);
						sb.append("\n");
					}
					
					//ITEM DETAIL
					String itemLeft, itemRight;
					// Detailed mode adds " x price" after quantity and unit, and the line amount
					// goes on the right.
					if (isDetailed()) {
						itemLeft = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
					} else {
						itemLeft = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
					}
					// Free columns are what remains after both parts. With a 12-character left
					// part and a 9-character amount, itemSpace is 32-12-9 = 11.
					int itemSpace = 32 - itemLeft.length();
					
					//AMOUNT PRINT
					if (isDetailed()) {
						itemRight = app.getAmountFormat().format(line.getGrossAmount());
					} else {
						itemRight = "";
					}
					itemSpace -= itemRight.length();
					String itemLine = itemLeft + repeat(" ", itemSpace) + itemRight;
					
					
					// If both parts do not fit on one line, the left part prints alone and the
					// amount is right-aligned on the next line.
					if (itemLine.length() > 32 || itemSpace <= 0) {
						sb.append(itemLeft); sb.append("\n");
						sb.append(repeat(" ", 32 - itemRight.length()) + itemRight); sb.append("\n");
					} else {
						sb.append(itemLine); sb.append("\n");
					}
					
					if (isDetailed()) {
						//DISCOUNT PRINT
						if (line.getDiscount() != 0) {
							sb.append(app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")");
							sb.append("\n");
						}
						
						//TAX PRINT
						if (app.getPrintTaxPerItem()) {
							// Values within 0.0001 of zero count as zero, so rounding residue on
							// double amounts prints no tax line.
							if (!(Math.abs(line.getTax()) < 0.0001)) {
								sb.append(app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax()));
								sb.append("\n");
							}
						}
					}

					//SALES TEAM PRINT
					if (app.getPrintSalesTeam()) {
						if (line.getTeam1() != null) {
							// The team member's full name is used when it has non-blank text after
							// trimming, otherwise the e-mail; either way it fills the localized
							// team1 format string.
							if( !line.getTeam1().getFullName().trim().isEmpty()) {
								sb.append(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
								sb.append("\n");
							} else {
								sb.append(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
								sb.append("\n");
							}
						}
						
						if (line.getTeam2() != null) {
							if( !line.getTeam2().getFullName().trim().isEmpty()) {
								sb.append(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
								sb.append("\n");
							} else {
								sb.append(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
								sb.append("\n");
							}
						}
					}
					
					//Note Print
					if( app.getPrintNote() ){
						if (line.getNote() != null && ! line.getNote().isEmpty()) {
							// The note gets a "*) " prefix and is split at line breaks, and each
							// piece is then wrapped at 32 characters. A 40-character single-line
							// note becomes 43 characters and prints as 32 plus 11.
							String[] notes = ("*) " + line.getNote()).split("\n");
							for (String note : notes) {
								String chunk = "";
								while (!note.isEmpty()) {
									if (note.length() > 32) {
										chunk = note.substring(0, 32);
										note = note.substring(32);
									} else {
										chunk = note;
										note = "";
									}
									
									sb.append(chunk);
									
									sb.append("\n");
								}
							}
						}
					}
				}

				sb.append("===============================");
				sb.append("\n");

				
				
				//AMOUNTS
				if (isDetailed()) {
					// The gross amount appears only when something stands between it and the
					// total: gross differing from net, or a non-zero tax or service charge.
					if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) 
							|| !(Math.abs(sales.getTax()) < 0.0001) 
							|| !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
						//GROSS AMOUNT
						String amountLeft = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
						int amountSpace = 32 - amountLeft.length();
						String amountRight = app.getAmountFormat().format(sales.getGrossAmount());
						amountLeft += repeat(" ", amountSpace - amountRight.length()) + amountRight;
						
						sb.append(amountLeft);
						sb.append("\n");
					}
					
					// Discounts are shown in parentheses to mark them as deductions; each kind
					// prints only when it is non-zero.
					if (!(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
						//DISCOUNT
						String amountLeft = app.getResources().getString(R.string.text_receipt_discount) + ": ";
						int amountSpace = 32 - amountLeft.length();
						String amountRight = "(" + app.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
						amountLeft += repeat(" ", amountSpace - amountRight.length()) + amountRight;
						
						sb.append(amountLeft);
						sb.append("\n");
					}
					
					if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
						//DISCOUNT
						String amountLeft = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
						int amountSpace = 32 - amountLeft.length();
						String amountRight = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
						amountLeft += repeat(" ", amountSpace - amountRight.length()) + amountRight;
						
						sb.append(amountLeft);
						sb.append("\n");
					}
					
					//DISCOUNT POINT
					if (!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
						//DISCOUNT
						String amountLeft = app.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
						int amountSpace = 32 - amountLeft.length();
						String amountRight = "(" + app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
						amountLeft += repeat(" ", amountSpace - amountRight.length()) + amountRight;
						
						sb.append(amountLeft);
						sb.append("\n");
					}

					//SERVICE CHARGE
					if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
						// The service charge label comes from the device store setting rather than
						// a string resource.
						String amountLeft = app.getDeviceStore().getServiceChargeText() + ": ";
						int amountSpace = 32 - amountLeft.length();
						String amountRight = app.getAmountFormat().format(sales.getServiceCharge());
						amountLeft += repeat(" ", amountSpace - amountRight.length()) + amountRight;
						
						sb.append(amountLeft);
						sb.append("\n");
					}

					//TAX PAJAK
					if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
						String amountLeft = app.getResources().getString(R.string.text_receipt_tax) + ": ";
						int amountSpace = 32 - amountLeft.length();
						String amountRight = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
						amountLeft += repeat(" ", amountSpace - amountRight.length()) + amountRight;
						
						sb.append(amountLeft);
						sb.append("\n");
					}
					
					// The currency code precedes the total, and the total is right-aligned to
					// column 32 in the same way as the other amount lines.
					String amountLeft = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
					int amountSpace = 32 - amountLeft.length();
					String amountRight = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
					amountLeft += repeat(" ", amountSpace - amountRight.length()) + amountRight;
					sb.append(amountLeft);
					sb.append("\n");
					
					//TOTAL ITEM QUANTITY
					amountLeft = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					amountSpace = 32 - amountLeft.length();
					amountRight = app.getQuantityFormat().format(sales.getTotalQuantity());
					// The quantity follows its label after a single space instead of being
					// right-aligned.
					sb.append(amountLeft + repeat(" ", 1) + amountRight);
					sb.append("\n");
					
					//PAYMENT
					Payment payment = sales.getPayment();
					
					// The payment section is chosen by the pay method's type code: T, C, E, CR or
					// Q. Any other code prints no payment lines. A pay method must be set through
					// setPayMethod whenever detailed output is on.
					if ("T".equals(payMethod.getType())) {
						//TUNAI
						amountLeft = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						amountSpace = 32 - amountLeft.length();
						amountRight = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						String medleft = amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight;
						
						// When label plus amount exceed 32 columns, the padding count is negative
						// and repeat adds nothing. For example, a 25-character label with a
						// 12-character amount gives 37 characters, so the label and the
						// right-aligned amount go on separate lines.
						if (medleft.length() <= 32) {
							sb.append(amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight);
							sb.append("\n");
						} else {
							sb.append(amountLeft);
							sb.append("\n");
							sb.append(repeat(" ", 32 - amountRight.length()) + amountRight);
							sb.append("\n");
						}
						
						//CHANGE
						if (!(Math.abs(payment.getChanges()) < 0.0001)) {
							amountLeft = app.getResources().getString(R.string.text_receipt_change) + ": ";
							amountSpace = 32 - amountLeft.length();
							amountRight = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges());
							sb.append(amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight);
							sb.append("\n");
						}
					} else if ("C".equals(payMethod.getType())) {
						//CREDIT CARD
						amountLeft = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						amountSpace = 32 - amountLeft.length();
						amountRight = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						String medleft = amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight;
						
						if (medleft.length() <= 32) {
							sb.append(amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight);
							sb.append("\n");
						} else {
							sb.append(amountLeft);
							sb.append("\n");
							sb.append(repeat(" ", 32 - amountRight.length()) + amountRight);
							sb.append("\n");
						}
						
						//CARDHOLDER
						amountLeft = app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
						amountSpace = 32 - amountLeft.length();
						amountRight = payment.getCardname();
						sb.append(amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight);
						sb.append("\n");
						
						//CARD NO
						amountLeft = app.getResources().getString(R.string.text_receipt_cardno) + ": ";
						amountSpace = 32 - amountLeft.length();
						
						// Only the first four characters of the card number are kept, or all of
						// them if there are fewer, followed by a fixed masked tail; "12" prints as
						// "12-xxxx-xxxx-xxxx".
						int sub = 4;
						if (payment.getCardno().length() < 4) {
							sub = payment.getCardno().length();
						}
						amountRight = payment.getCardno().substring(0,sub) + "-xxxx-xxxx-xxxx";
						sb.append(amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight);
						sb.append("\n");
					} else if ("E".equals(payMethod.getType())) {
						//EDC
						amountLeft = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						amountSpace = 32 - amountLeft.length();
						amountRight = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						String medleft = amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight;
						
						if (medleft.length() <= 32) {
							sb.append(amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight);
							sb.append("\n");
						} else {
							sb.append(amountLeft);
							sb.append("\n");
							sb.append(repeat(" ", 32 - amountRight.length()) + amountRight);
							sb.append("\n");
						}
					} else if ("CR".equals(payMethod.getType())) {
						//TOP
						amountLeft = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
						amountSpace = 32 - amountLeft.length();
						amountRight = app.getDateFormat().format(payment.getDueDate());
						sb.append(amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight);
						sb.append("\n");
						
						amountLeft = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						amountSpace = 32 - amountLeft.length();
						amountRight = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						String medleft = amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight;
						
						if (medleft.length() <= 32) {
							sb.append(amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight);
							sb.append("\n");
						} else {
							sb.append(amountLeft);
							sb.append("\n");
							sb.append(repeat(" ", 32 - amountRight.length()) + amountRight);
							sb.append("\n");
						}
					} else if ("Q".equals(payMethod.getType())) {
						//QRIS
						amountLeft = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						amountSpace = 32 - amountLeft.length();
						amountRight = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						String medleft = amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight;
						
						if (medleft.length() <= 32) {
							sb.append(amountLeft + repeat(" ", amountSpace - amountRight.length()) + amountRight);
							sb.append("\n");
						} else {
							sb.append(amountLeft);
							sb.append("\n");
							sb.append(repeat(" ", 32 - amountRight.length()) + amountRight);
							sb.append("\n");
						}
					}
					
				} else {
					// Without detail, the totals section is only the total item quantity.
					String amountLeft = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					String amountRight = app.getQuantityFormat().format(sales.getTotalQuantity());
					sb.append(amountLeft + repeat(" ", 1) + amountRight);
					sb.append("\n");
				}
				
				//ADD POINT
				if (sales.getEarningPoint() != 0) {
					sb.append("\n");
					
					String amountLeft = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
					String amountRight = String.valueOf(sales.getEarningPoint());
					sb.append(amountLeft + repeat(" ", 1) + amountRight);
					sb.append("\n");
				}
				
				//REDEEM POINT
				if (sales.getDiscountPoint() != 0) {
					sb.append("\n");
					
					String amountLeft = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
					String amountRight = String.valueOf(sales.getDiscountPoint());
					sb.append(amountLeft + repeat(" ", 1) + amountRight);
					sb.append("\n");
				}

				sb.append("\n");
				
				// The footer is appended only when it is non-null and non-empty; the trailing
				// newline is added in either case.
				if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
					sb.append(app.getReceiptFooter());
				}
				
				sb.append("\n");
		} catch (EposException e) {
			// Only the stack trace is printed, and whatever text was built before the exception is
			// still returned.
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	public void print() {
		// When the session is not connected, the receipt is never built and the call does nothing.
		if (P25Session.getInstance().isConnected()) {
			PrinterControl printerControl = new PrinterControl();
			String data = buildReceipt();
			printerControl.printData(data);
		}
	}
	
	/**
	 * A zero or negative count returns an empty string, so text that overflows a line gets no
	 * padding.
	 */
	public String repeat(String text, int count) {
        StringBuffer b = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            b.append(text);
        }
        
       return b.toString();   
	}

	public User getCashier() {
		return cashier;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setCashier(User cashier) {
		this.cashier = cashier;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	/**
	 * Its type code decides which payment lines buildReceipt prints in detailed mode.
	 */
	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}


	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}
}
