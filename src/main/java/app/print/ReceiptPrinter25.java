/*
 * Builds a StarPRNT command buffer for one sales receipt, laid out for a 32-character line, and
 * sends it to a Star printer port. The caller creates the instance with the sale, the application
 * settings and an open port, then sets the cashier, copy flag, payment method and detail level
 * before calling print. buildReceipt reads every layout choice from the application settings:
 * header, store and customer blocks, then item lines, then totals and payment, then points and
 * footer. print builds the buffer, writes it in one call and then releases the port, so each
 * instance prints only once.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import star.PrinterFactory;
import star.PrinterFactory.PrinterModel;
import star.StarPrinter;
import star.StarPrinter.Alignment;
import star.StarPrinter.CutType;
import star.StarPrinter.PaperFeed;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Date;

public class ReceiptPrinter25 {
	/**
	 * Open port used by print; it is released and cleared after the first print.
	 */
	private StarIOPort printer;
	private iReapApplication app;
	private Sales sales;
	private User cashier;
	private PayMethod payMethod;
	/**
	 * When true, the initial paper feed is skipped and a marked copy banner follows the customer
	 * block.
	 */
	private boolean copy = false;
	/**
	 * Defaults to false, which prints only quantities per line and the total quantity, with no
	 * amounts or payment block.
	 */
	private boolean detailed;
	private DecimalFormat amountFormat = new DecimalFormat("##.##");
	
	/**
	 * Cashier, payment method, copy and detail flags are not set here. setPayMethod must be called
	 * before a detailed receipt is built, because the payment block reads payMethod without a null
	 * check.
	 */
	public ReceiptPrinter25(Sales sales, iReapApplication app, StarIOPort printer) {
		this.sales = sales;
		this.app = app;
		this.printer = printer;
	}
	
	/**
	 * Commands are appended in receipt order to a fresh StarPRNT builder, and the collected bytes
	 * are returned. Nothing is sent to the printer here.
	 */
	public byte[] buildReceipt() {
		StarPrinter p = PrinterFactory.create(PrinterModel.StarPRNT);
		p.initialize();
		if(!copy)
			p.appendPaperFeed(PaperFeed.No1);
		// Every text line is encoded as US-ASCII, and String.getBytes replaces characters outside
		// ASCII with '?'.
		Charset charset = Charset.forName("US-ASCII");
		try {
			p.appendLineFeed();
			if(app.getPrintLogo()) {
				
				p.appendAlignment(Alignment.Normal, 1);
			}
			p.appendLineFeed();
			// An empty header title prints no line.
			if(!"".equals(app.getPrintHeaderTitle()))
				p.appendLine(app.getPrintHeaderTitle().getBytes(charset));
			p.appendLine(app.getStoreName().getBytes(charset));
			// Each address field prints on its own line only when it is non-null and non-empty.
			if(app.getPrintStoreAddress()) {
				if(app.getStoreStreet()!=null && !"".equals(app.getStoreStreet()))
					p.appendLine(app.getStoreStreet().getBytes(charset));
				if(app.getStoreCity()!=null && !"".equals(app.getStoreCity()))
					p.appendLine(app.getStoreCity().getBytes(charset));
				if(app.getStoreState()!=null && !"".equals(app.getStoreState()))
					p.appendLine(app.getStoreState().getBytes(charset));
				if(app.getStoreCountry()!=null && !"".equals(app.getStoreCountry()))
					p.appendLine(app.getStoreCountry().getBytes(charset));
				if(app.getStorePhone()!=null && !"".equals(app.getStorePhone()))
					p.appendLine(app.getStorePhone().getBytes(charset));
			}
			p.appendLine("================================".getBytes(charset));
			if(app.getPrintStoreTax()) {
				String tax = app.getResources().getString(R.string.text_receipt_tax_id);
				p.appendLine((tax + ": " + app.getStoreTax()).getBytes(charset));
			}
			String date = app.getResources().getString(R.string.text_receipt_date);
			// The date line uses the sale's document date. The optional transaction line below
			// uses the time at which the receipt is built.
			p.appendLine((date + ": " + app.getDateFormat().format(sales.getDocDate())).getBytes(charset));
			if(app.getPrintedDate()) {
				date = app.getResources().getString(R.string.text_receipt_transaction);
				p.appendLine((date + ": " + app.getDateTimeFormat().format(new Date())).getBytes(charset));
			}
			String salesno = app.getResources().getString(R.string.text_receipt_salesno);
			p.appendLine((salesno + ": " + sales.getDocNum()).getBytes(charset));
			if(sales.getHoldNo()!=null && !sales.getHoldNo().isEmpty()) {
				salesno = app.getResources().getString(R.string.text_printorder_name);
				p.appendLine((salesno + ": " + sales.getHoldNo()).getBytes(charset));
			}
			// Printed only when the setting is on and setCashier was given a non-null user.
			if(app.getPrintUserLogin() && getCashier()!=null) {
				String cashier = app.getResources().getString(R.string.text_receipt_cashier);
				p.appendLine((cashier + ": " + getCashier().getFullName()).getBytes(charset));
			}
			if(sales.getPartner()!=null) {
				String customer = app.getResources().getString(R.string.text_receipt_customer);
				p.appendLine((customer + ": " + sales.getPartner().getName()).getBytes(charset));
				// Partner address lines depend on the customer-address setting, and blank fields
				// are skipped.
				if(app.getPrintCustomerAddress()) {
					if(sales.getPartner().getAddress()!=null && !sales.getPartner().getAddress().isEmpty())
						p.appendLine(sales.getPartner().getAddress().getBytes(charset));
					if(sales.getPartner().getCity()!=null && !sales.getPartner().getCity().isEmpty())
						p.appendLine(sales.getPartner().getCity().getBytes(charset));
					if(sales.getPartner().getState()!=null && !sales.getPartner().getState().isEmpty())
						p.appendLine(sales.getPartner().getState().getBytes(charset));
					if(sales.getPartner().getCountry()!=null && !sales.getPartner().getCountry().isEmpty())
						p.appendLine(sales.getPartner().getCountry().getBytes(charset));
					if(sales.getPartner().getPostal()!=null && !sales.getPartner().getPostal().isEmpty())
						p.appendLine(sales.getPartner().getPostal().getBytes(charset));
				}
			}
			p.appendLine("===============================".getBytes(charset));
			if(copy) {
				p.appendLine(("* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *").getBytes(charset));
				p.appendLine("===============================".getBytes(charset));
			}
			String line1;
			String line2;
			// For each sale line: optional item code, wrapped description, quantity and amount
			// row, then discount, tax, sales team and note lines.
			for(Sales.Line line: sales.getLines()) {
				if(app.getPrintItemCode())
					p.appendLine(line.getArticle().getItemCode().getBytes(charset));
				String desc = line.getArticle().getDescription();
				// Wraps the description into 32-character chunks. A 70-character description
				// prints as 32, 32 and 6 characters, and an empty description prints nothing.
				while(desc.length() > 0) {
					String desc1 = "";
					if(desc.length() > 32) {
						desc1 = desc.substring(0, 32);
						desc = desc.substring(32);
					} else {
						desc1 = desc;
						desc = "";
					}
					p.appendLine(desc1.getBytes(charset));
				}
				line1 = "";
				// A detailed line reads like "  2 pcs x 1.50". Otherwise line2 stays empty and
				// only the quantity and unit are shown.
				if(isDetailed())
					line1 = "  " + app.getQuantityFormat().format(line.getQuantity()) + " "
							+ line.getArticle().getUom() + " x "
							+ app.getAmountFormat().format(line.getPrice());
				else
					line1 = "  " + app.getQuantityFormat().format(line.getQuantity()) + " "
							+ line.getArticle().getUom();
					
				line2 = "";
				if(isDetailed())
					line2 = app.getAmountFormat().format(line.getGrossAmount());
				// When the two parts fill 32 characters or more, line1 prints alone and line2 goes
				// right-aligned on the next line. A 20-character line1 with an 8-character amount
				// fits on one line with 4 spaces between them.
				if((32-(line1.length()+line2.length()))<=0) {
					p.appendLine(line1.getBytes(charset));
					p.appendLine((repeat(" ", (32-line2.length())) + line2).getBytes(charset));
				} else
					p.appendLine((line1 + repeat(" ", 32 - (line1.length()+line2.length())) + line2).getBytes(charset));
				if(isDetailed()) {
					// A line discount is shown in parentheses. A line tax is shown only when the
					// per-item tax setting is also on.
					if(line.getDiscount()!=0.0) {
						String text = app.getResources().getString(R.string.text_receipt_discount);
						p.appendLine((text + " (" + app.getAmountFormat().format(line.getDiscount()) + ")").getBytes(charset));
					}
					if(line.getTax()!=0.0) {
						if(app.getPrintTaxPerItem()) {
							if(!(Math.abs(line.getTax()) < 0.0001)) {
								p.appendLine((app.getResources().getString(R.string.text_receipt_tax) + ": "
										+ app.getAmountFormat().format(line.getTax())).getBytes(charset));								
							}
						}
					}
				}
				// Each team member prints by full name, or by email when the name is blank after
				// trimming.
				if(app.getPrintSalesTeam()) {
					if(line.getTeam1()!=null) {
						if(!line.getTeam1().getFullName().trim().isEmpty())
							p.appendLine(app.getResources().getString(R.string.text_print_team1,
									line.getTeam1().getFullName()).getBytes(charset));
						else
							p.appendLine(app.getResources().getString(R.string.text_print_team1,
									line.getTeam1().getEmail()).getBytes(charset));
					}
					if(line.getTeam2()!=null) {
						if(!line.getTeam2().getFullName().trim().isEmpty())
							p.appendLine(app.getResources().getString(R.string.text_print_team2,
									line.getTeam2().getFullName()).getBytes(charset));
						else
							p.appendLine(app.getResources().getString(R.string.text_print_team2,
									line.getTeam2().getEmail()).getBytes(charset));
					}
				}
				if(app.getPrintNote()) {
					if(line.getNote()!=null && !line.getNote().isEmpty()) {
						// The note gets a "*) " prefix and is split on newlines. Each piece is
						// wrapped at 32 characters, and empty pieces print nothing.
						line1 = "*) " + line.getNote();
						String[] nlines = line1.split("\n");
						// each note line is wrapped into chunks of 32 characters
						for (String l:nlines) {
							while(!l.isEmpty()) {
								line2 = l;
								if(l.length() > 32) {
									line2 = l.substring(0, 32);
									l = l.substring(32);
								} else {
									l = "";
								}
								p.appendLine(line2.getBytes(charset));
							}
						}
					}
				}
			}
			p.appendLine("===============================".getBytes(charset));
			// Only detailed receipts get the amount summary and the payment block. Otherwise only
			// the total quantity is printed.
			if(isDetailed()) {
				// Gross amount is shown only when it differs from net, or when tax or service
				// charge is non-zero. Differences under 0.0001 count as zero.
				if((!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001)
						|| !(Math.abs(sales.getTax()) < 0.0001))
						|| !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
					line1 = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
					line2 = app.getAmountFormat().format(sales.getGrossAmount());
					// The label is left-aligned and the value right-aligned to 32 characters. If
					// the two together exceed 32, repeat adds no spaces and the line simply runs
					// longer.
					p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
				}
				if((sales.getDiscountAllItem()!=0.0) && !(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
					line1 = app.getResources().getString(R.string.text_receipt_discount) + ": ";
					line2 = "(" + app.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
					p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
				}
				if((sales.getDiscTotal()!=0.0) && !(Math.abs(sales.getDiscTotal()) < 0.0001)) {
					line1 = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
					line2 = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
					p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
				}
				if((sales.getDiscountAmountPoint()!=0.0) && !(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
					line1 = app.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
					line2 = "(" + app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
					p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
				}
				if(!(Math.abs(sales.getServiceCharge())<0.0001)) {
					line1 = app.getDeviceStore().getServiceChargeText() + ": ";
					line2 = app.getAmountFormat().format(sales.getServiceCharge());
					p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));				
				}
				// Item tax and service-charge tax are summed into one tax line.
				if(!(Math.abs((sales.getTax() + sales.getServiceChargeTax())) < 0.0001)) {
					line1 = app.getResources().getString(R.string.text_receipt_tax) + ": ";
					line2 = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
					p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
				}
				line1 = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				// The total carries the currency code before the formatted amount.
				line2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
				line1 = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				line2 = app.getQuantityFormat().format(sales.getTotalQuantity());
				// The quantity follows its label after a single space instead of being
				// right-aligned.
				p.appendLine((line1 + repeat(" ", 1) + line2).getBytes(charset));
				// payment
				Payment payment = sales.getPayment();
				// Payment lines depend on the method type code. Types other than T, C, E, CR and Q
				// print no payment lines.
				if("T".equals(payMethod.getType())) {
					line1 = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
					line2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
					// The paid amount shares the label's line when both fit in 32 characters.
					// Otherwise it moves to its own right-aligned line.
					if((line1.length()+line2.length())<=32)
						p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
					else {
						p.appendLine(line1.getBytes(charset));
						p.appendLine((repeat(" ", (32-line2.length())) + line2).getBytes(charset));
					}
					// Change is printed only when it is not effectively zero.
					if(!(Math.abs(payment.getChanges())<0.0001)) {
						line1 = app.getResources().getString(R.string.text_receipt_change) + ": ";
						line2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges());
						p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
					}
				} else if("C".equals(payMethod.getType())) {
					line1 = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
					line2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
					if((line1.length()+line2.length())<=32)
						p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
					else {
						p.appendLine(line1.getBytes(charset));
						p.appendLine((repeat(" ", (32-line2.length())) + line2).getBytes(charset));
					}
					// Card payments add the cardholder name and a masked card number.
					line1 = app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
					line2 = payment.getCardname();
					p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
					line1 = app.getResources().getString(R.string.text_receipt_cardno) + ": ";
					// Only the first four characters of the card number are kept, or all of them
					// if it is shorter. "1234567890" prints as "1234-xxxx-xxxx-xxxx" and "12" as
					// "12-xxxx-xxxx-xxxx".
					int pos = 4;
					if(payment.getCardno().length()<4) {
						pos = payment.getCardno().length();
					}
					line2 = payment.getCardno().substring(0, pos) + "-xxxx-xxxx-xxxx";
					p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
				} else if("E".equals(payMethod.getType())) {
					line1 = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
					line2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
					if((line1.length()+line2.length())<=32)
						p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
					else {
						p.appendLine(line1.getBytes(charset));
						p.appendLine((repeat(" ", (32-line2.length())) + line2).getBytes(charset));
					}
				} else if("CR".equals(payMethod.getType())) {
					// CR payments print the payment due date before the paid amount.
					line1 = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
					line2 = app.getDateFormat().format(payment.getDueDate());
					p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
					line1 = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
					line2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
					// When line1 and line2 together exceed 32 characters, repeat adds nothing, the
					// combined string is longer than 32, and the two-line form is used.
					String combined = line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2;
					if(combined.length()<=32)
						p.appendLine(combined.getBytes(charset));
					else {
						p.appendLine(line1.getBytes(charset));
						p.appendLine((repeat(" ", (32-line2.length())) + line2).getBytes(charset));
					}
				} else if("Q".equals(payMethod.getType())) {
					line1 = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
					line2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
					if((line1.length()+line2.length())<=32)
						p.appendLine((line1 + repeat(" ", 32-(line1.length()+line2.length())) + line2).getBytes(charset));
					else {
						p.appendLine(line1.getBytes(charset));
						p.appendLine((repeat(" ", (32-line2.length())) + line2).getBytes(charset));
					}
				}
			} else {
				line1 = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				line2 = app.getQuantityFormat().format(sales.getTotalQuantity());
				p.appendLine((line1 + repeat(" ", 1) + line2).getBytes(charset));
			}
			// Earned points and redeemed points each follow a blank line and appear on detailed
			// and short receipts alike.
			if(sales.getEarningPoint()!=0) {
				p.appendLineFeed();
				line1 = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
				line2 = String.valueOf(sales.getEarningPoint());
				p.appendLine((line1 + repeat(" ", 1) + line2).getBytes(charset));				
			}
			if(sales.getDiscountPoint()!=0) {
				p.appendLineFeed();
				line1 = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
				line2 = String.valueOf(sales.getDiscountPoint());
				p.appendLine((line1 + repeat(" ", 1) + line2).getBytes(charset));				
			}
			p.appendLineFeed();
			// The footer prints only when it is non-null and non-empty.
			if(app.getReceiptFooter()!=null && !app.getReceiptFooter().isEmpty()) {
				p.appendLine(app.getReceiptFooter().getBytes(charset));
			}
			// The receipt ends with a partial cut after a paper feed.
			p.appendCut(CutType.PartialCutWithFeed);
		} catch(EposException e) {
			e.printStackTrace();
		}
		return p.getCommands();
	}
	
	/**
	 * The connection is closed and set to null in finally, even when the write fails, so this
	 * instance holds no connection after its first call. A failed write reaches the caller.
	 */
	public void print() throws StarIOPortException {
		try {
			byte[] buffer = buildReceipt();
			// The whole buffer is written in a single writePort call starting at offset 0.
			printer.writePort(buffer, 0, buffer.length);
		} catch (StarIOPortException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if(printer!=null)
					StarIOPort.releasePort(printer);
				printer = null;
			} catch (StarIOPortException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Concatenates s the given number of times. Zero or negative counts return an empty string, so
	 * a negative padding width adds nothing. For example, repeat(" ", 3) gives three spaces.
	 */
	public String repeat(String s, int times) {
		StringBuffer buffer = new StringBuffer();
		for(int i=1;i<=times;i++)
			buffer.append(s);
		return buffer.toString();
	}
	
	/**
	 * Null unless setCashier was called, and a null cashier suppresses the cashier line.
	 */
	public User getCashier() {
		return cashier;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setCashier(User cashier) {
		this.cashier = cashier;
	}
	
	/**
	 * Call before print. It affects both the initial paper feed and the copy banner.
	 */
	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	/**
	 * Required before a detailed build, since the payment block reads its type and name.
	 */
	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}

	/**
	 * Chooses between the full receipt with amounts and payment and the quantity-only receipt.
	 */
	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}
}
