/*
 * Prints one sales order on a 48-column device ReceiptPrinter: a title and store header, order
 * date, number, salesman and customer, then one block per order line and a totals section. Setters
 * shape the output. setShowPrices decides whether prices, per-line discount and tax, and money
 * totals appear, and setSalesman supplies the optional salesman line; both take effect only if
 * called before print. Application settings switch store and customer addresses, item codes, print
 * time, sales team, notes and per-item tax on or off. The printer is a static field shared by all
 * instances: the constructor creates it, and print closes it and sets it to null.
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

public class SalesOrderReceipt {
	
	private SalesOrder order;
	/**
	 * False until setShowPrices(true), so by default only quantities print.
	 */
	private boolean showPrices;
	private iReapApplication app;
    private String headerText;
	/**
	 * Null unless setSalesman is called; while it is null the salesman line is skipped.
	 */
	private User salesman;

	/**
	 * Because it is static, constructing any other receipt replaces the printer for every
	 * instance, and after print() it is null until the next construction.
	 */
	static ReceiptPrinter printer = null;

	public SalesOrderReceipt(SalesOrder order, iReapApplication app) {
		this.order = order;
		this.app = app;
		printer = new ReceiptPrinter();
	}

	public void print() {
		// Only a connect result of 0 proceeds; otherwise the failure is logged and nothing is
		// printed or closed.
		if (printer.connect() == 0) {
			try {
				// Two empty lines give blank space above the title.
				printer.printText("", 0, 0, 0);
				printer.feed(1);
				printer.printText("", 0, 0, 0);
				printer.feed(1);
				printer.printText(app.getResources().getString(R.string.text_receipt_order), 0, 0, 0);
				printer.feed(2);
				printer.printText(app.getStoreName(), 0, 0, 0);
				printer.feed(1);
				if (app.getPrintStoreAddress()) {
					// Each store address part prints only when non-null and non-empty, in the
					// order street, city, state, country, phone.
					if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
						printer.printText(app.getStoreStreet(), 0, 0, 0);
						printer.feed(1);
					}
					if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
						printer.printText(app.getStoreCity(), 0, 0, 0);
						printer.feed(1);
					}
					if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
						printer.printText(app.getStoreState(), 0, 0, 0);
						printer.feed(1);
					}
					if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
						printer.printText(app.getStoreCountry(), 0, 0, 0);
						printer.feed(1);
					}
					if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
						printer.printText(app.getStorePhone(), 0, 0, 0);
						printer.feed(1);
					}
				}
				printer.printText("================================================", 0, 0, 0);
				printer.feed(1);
				printer.printText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(order.getDocDate()),
 					   0, 0, 0);
				printer.feed(1);
				if (app.getPrintedDate()) {
					// Uses the current time at printing, not the order's document date.
					printer.printText(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()),
							0, 0, 0);
					printer.feed(1);
				}
				printer.printText(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + order.getDocNum(),
						0, 0, 0);
				printer.feed(1);

				// Requires both the setting and a salesman set through setSalesman.
				if(app.getPrintUserLogin() && getSalesman()!=null){
					printer.printText(app.getResources().getString(R.string.text_receipt_salesman)+ ": " + getSalesman().getFullName(),
							0, 0, 0);
					printer.feed(1);
				}


				if (order.getPartner() != null) {
					printer.printText(app.getResources().getString(R.string.text_receipt_customer) + ": " + order.getPartner().getName(),
							0, 0, 0);
					printer.feed(1);
					//print customer address if the option is enabled.
					if (app.getPrintCustomerAddress()) {
						// The same null-or-empty skip applies to each customer address field, with
						// postal last.
						if (!(order.getPartner().getAddress() == null || order.getPartner().getAddress().isEmpty())) {
							printer.printText(order.getPartner().getAddress(),
									0, 0, 0);
							printer.feed(1);
						}
						if (!(order.getPartner().getCity() == null || order.getPartner().getCity().isEmpty())) {
							printer.printText(order.getPartner().getCity(),
									0, 0, 0);
							printer.feed(1);
						}
						if (!(order.getPartner().getState() == null || order.getPartner().getState().isEmpty())) {
							printer.printText(order.getPartner().getState(),
									0, 0, 0);
							printer.feed(1);
						}
						if (!(order.getPartner().getCountry() == null || order.getPartner().getCountry().isEmpty())) {
							printer.printText(order.getPartner().getCountry(),
									0, 0, 0);
							printer.feed(1);
						}
						if (!(order.getPartner().getPostal() == null || order.getPartner().getPostal().isEmpty())) {
							printer.printText(order.getPartner().getPostal(),
									0, 0, 0);
							printer.feed(1);
						}
					}
				}
				printer.printText("================================================", 0, 0, 0);
				printer.feed(1);
				for (SalesOrderLine line : order.getLines()) {
					if(app.getPrintItemCode()) {
						printer.printText(line.getArticle().getItemCode(), 0, 0, 0);
						printer.feed(1);
					}

					String desc = line.getArticle().getDescription();
					//check article description length. 0-47 char = 1st line. 48-95 = 2nd line.
					String desc2 = "";
					// Wraps at 48 characters: a 100-character description prints as lines of 48,
					// 48 and 4.
					while (desc.length() > 0) {
						if (desc.length() > 48) {
							desc2 = desc.substring(48);
							desc = desc.substring(0, 48);
						} else {
							desc2 = "";  //last line
						}
						printer.printText(desc, 0, 0, 0);
						printer.feed(1);

						desc = desc2;
					}

					String leftString;
					if (isShowPrices()) {
						// With prices the left part reads like "  2 pcs x 10.00" and the line
						// gross goes on the right; without prices the right side is empty.
						leftString = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
					} else {
						leftString = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
					}
					int len = (48 - leftString.length());
					String rightString = "";
					if (isShowPrices()) {
						rightString = app.getAmountFormat().format(line.getGrossAmount());
					}
					int len2 = len - rightString.length();
					String line2 = repeat(" ", len2);
					// Splits when the pair won't fit: a 30-character left part and a 20-character
					// amount give len2 = -2, so the left part prints alone, followed by the amount
					// padded with 28 spaces. Without prices, a left part of 48 or more characters
					// prints alone, followed by a line of 48 spaces.
					if ((leftString + line2 + rightString).length() > 48 || len2 <= 0) {
						printer.printText(leftString, 0, 0, 0);
						printer.feed(1);
						line2 = repeat(" ", (48 - rightString.length()));
						printer.printText(line2 + rightString, 0, 0, 0);
						printer.feed(1);
					} else {
						printer.printText(leftString + line2 + rightString, 0, 0, 0);
						printer.feed(1);
					}
					if (isShowPrices()) {
						// Printed whenever the line discount is not exactly zero.
						if (line.getDiscount()!=0) {
							String str = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
							printer.printText(str, 0, 0, 0);
							printer.feed(1);
						}
						// Per-item tax needs prices shown, the per-item tax setting, and a tax
						// beyond 0.0001.
						if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
							String str = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
							printer.printText(str, 0, 0, 0);
							printer.feed(1);
						}
					}

					// print sales team & notes
					if (app.getPrintSalesTeam()) {

						if (line.getTeam1() != null) {
							// A full name that is blank after trimming falls back to the member's
							// email.
							if (!line.getTeam1().getFullName().trim().isEmpty()) {
								printer.printText(
										app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()),
										0, 0, 0);
								printer.feed(1);
							} else {
								printer.printText(
										app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()),
										0, 0, 0);
								printer.feed(1);
							}
						}

						if (line.getTeam2() != null) {
							if (!line.getTeam2().getFullName().trim().isEmpty()) {
								printer.printText(
										app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()),
										0, 0, 0);
								printer.feed(1);
							} else {
								printer.printText(
										app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()),
										0, 0, 0);
								printer.feed(1);
							}
						}

					}

					// The note gets a "*) " prefix and is split on newlines, and each piece is
					// wrapped at 48 characters. Empty pieces print nothing because the while loop
					// skips them, so "a\n\nb" prints "*) a" and then "b". desc2 is reused here as
					// the remainder holder.
					if (app.getPrintNote() && (line.getNote()!=null && !line.getNote().isEmpty())) {
						String note = "";
						note = "*) " + line.getNote();
						String lines [] = null;
						lines = note.split("\n");

						for (String string : lines) {
							while (!string.isEmpty()) {
								if (string.length() > 48) {
									desc2 = string.substring(48);
									string = string.substring(0, 48);
								} else {
									desc2 = "";  //last line
								}
								printer.printText(string, 0, 0, 0);
								printer.feed(1);
								string = desc2;
							}
						}
					}
				}
				printer.printText("================================================", 0, 0, 0);
				printer.feed(1);
				if (isShowPrices()) {
					// Gross is shown unless gross equals net and tax and service charge are both
					// zero, all within 0.0001.
					if (!(Math.abs(order.getGrossAmount()-order.getNetAmount()) < 0.0001 && Math.abs(order.getTax()) < 0.0001 && Math.abs(order.getServiceCharge()) < 0.0001)) {
						String leftString = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
						int len = (48 - leftString.length());
						String rightString = app.getAmountFormat().format(order.getGrossAmount());
						int len2 = len - rightString.length();
						String line2 = repeat(" ", len2);
						printer.printText(leftString + line2 + rightString, 0, 0, 0);
						printer.feed(1);
					}
					// The item-wide discount and the total discount each print in parentheses, and
					// only when nonzero.
					if (!(Math.abs(order.getDiscountAllItem()) < 0.0001)) {
						String leftString = app.getResources().getString(R.string.text_receipt_discount) + ": ";
						int len = (48 - leftString.length());
						String rightString = "(" + app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
						int len2 = len - rightString.length();
						String line2 = repeat(" ", len2);
						printer.printText(leftString + line2 + rightString, 0, 0, 0);
						printer.feed(1);
					}

					if (!(Math.abs(order.getDiscTotal()) < 0.0001)) {
						String leftString = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
						int len = (48 - leftString.length());
						String rightString = "(" + app.getAmountFormat().format(order.getDiscTotal()) + ")";
						int len2 = len - rightString.length();
						String line2 = repeat(" ", len2);
						printer.printText(leftString + line2 + rightString, 0, 0, 0);
						printer.feed(1);
					}
					if (!(Math.abs(order.getServiceCharge()) < 0.0001)) {
						// The label text comes from the order's getWhs() service charge setting.
						String leftString = order.getWhs().getServiceChargeText() + ": ";
						int len = (48 - leftString.length());
						String rightString = app.getAmountFormat().format(order.getServiceCharge());
						int len2 = len - rightString.length();
						String line2 = repeat(" ", len2);
						printer.printText(leftString + line2 + rightString, 0, 0, 0);
						printer.feed(1);
					}
					// Combines order tax and service-charge tax, e.g. 5.00 + 0.50 prints 5.50 in
					// the amount format; hidden when the sum is within 0.0001 of zero.
					if (!(Math.abs(order.getTax() + order.getServiceChargeTax()) < 0.0001)) {
						String leftString = app.getResources().getString(R.string.text_receipt_tax) + ": ";
						int len = (48 - leftString.length());
						String rightString = app.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
						int len2 = len - rightString.length();
						String line2 = repeat(" ", len2);
						printer.printText(leftString + line2 + rightString, 0, 0, 0);
						printer.feed(1);
					}
					String leftString = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
					int len = (48 - leftString.length());
					// With prices shown, the total amount line always prints, with the currency
					// code before the amount.
					String rightString = app.getCurrencyCode() + " " + app.getAmountFormat().format(order.getTotalAmount());
					int len2 = len - rightString.length();
					String line2 = repeat(" ", len2);
					printer.printText(leftString + line2 + rightString, 0, 0, 0);
					printer.feed(1);
					leftString = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					len = (48 - leftString.length());
					rightString =  app.getQuantityFormat().format(order.getTotalQuantity());
					// The total quantity sits one space after its label rather than being
					// right-aligned.
					len2 = 1;
					line2 = repeat(" ", len2);
					printer.printText(leftString + line2 + rightString, 0, 0, 0);
					printer.feed(1);
				}else{
					// Without prices, the totals section is only the quantity line.
					String leftString = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					int len = (48 - leftString.length());
					String rightString =  app.getQuantityFormat().format(order.getTotalQuantity());
					int len2 = 1;
					String line2 = repeat(" ", len2);
					printer.printText(leftString + line2 + rightString, 0, 0, 0);
					printer.feed(1);
				}
				printer.printText("", 0, 0, 0);
				printer.feed(1);
				// The footer prints only when non-null and non-empty; the feed after it runs
				// either way.
				if (app.getReceiptFooter()!=null && !app.getReceiptFooter().isEmpty()) {
					printer.printText(app.getReceiptFooter(), 0, 0, 0);
				}
				printer.feed(1);
				printer.printText(" ", 0, 0, 0);
				printer.feed(2);
			} catch (Exception e) {
				// Any exception from the printer calls is logged with a null-safe message and
				// skips the rest, but close below still runs.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			printer.close();
			printer = null;
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Zero or negative loop counts return an empty string, leaving a line unpadded.
	 */
	public String repeat(String param, int loop) {
		StringBuffer buff = new StringBuffer();
		for(int i=1;i<=loop;i++){
			buff.append(param);
		}
		return buff.toString();
	}

	public User getSalesman() {
		return salesman;
	}

	public boolean isShowPrices() {
		return showPrices;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public void setSalesman(User salesman) {
		this.salesman = salesman;
	}

	public void setShowPrices(boolean showPrices) {
		this.showPrices = showPrices;
	}
}
