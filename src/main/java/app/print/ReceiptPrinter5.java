/*
 * Builds plain-text receipts for the application's pending sale and hands them to an EposPrinter.
 * printReceipt gives the printer two anonymous objects: one passes print success or failure on to
 * the caller's PrintCallback, and one lays out the receipt at a fixed width of 48 characters when
 * the printer asks for job data. The text comes from store settings read through the application
 * and from the Sales captured at construction, with repeat supplying the padding that aligns
 * columns. Each copy is encoded as GBK bytes and framed by begin, end and cut commands.
 */
package app.print;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import escpos.EscPosCommands;
import bluetooth2.EposPrinter;
import bluetooth2.JobDataSupplier;
import bluetooth2.PrintCallbacks;
import app.ui.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ReceiptPrinter5 {
	private final Sales sales ;
    private final iReapApplication app;
	private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
	private PrintCallback callback ;
	private boolean copyMode = false;
	public ReceiptPrinter5(iReapApplication app, PrintCallback callback){
		// The pending sale is read once here, so every receipt printed by this instance uses this
		// same Sales object.
		this.sales = app.getPendingSales();
		this.app = app;
		this.callback = callback;
	}
	
	/**
	 * Returns an empty string when times is zero or negative because the loop never runs, so a
	 * label and amount longer than 48 characters simply get no padding instead of failing.
	 */
	public String repeat(String word, int times){
		StringBuilder bf = new StringBuilder();
		for(int i = 1; i <= times; i++){
			bf.append(word);
		}
		return bf.toString();
	}
	
	/**
	 * A copies value of zero or less produces an empty job list.
	 */
	public void printReceipt(EposPrinter printer, final int copies) {

		printer.print(new PrintCallbacks() {
			@Override
			public void onPrinted() {
				callback.onComplete();
			}

			@Override
			public void onPrintFailed() {
				callback.onFailure();
			}
		}, new JobDataSupplier() {

			@Override
			public List<byte[]> getJobData() {
				// Each copy adds four entries in a fixed order (begin, text, end, cut), so two
				// copies give eight entries.
				List<byte[]> data = new ArrayList<byte[]>();
				for(int i = 0; i< copies; i++){
					// A fresh buffer per copy means each copy repeats the whole receipt rather
					// than continuing the previous one.
					StringBuffer buffer = new StringBuffer();
					// An empty bill title is skipped, so no blank first line is printed.
					if (!"".equals(app.getBillTitle())) {
						buffer.append(app.getBillTitle());
						buffer.append("\n");
					}
					buffer.append(app.getStoreName());
					buffer.append("\n");
					// Store address parts appear only when the setting is on, and each null or
					// empty part is skipped without leaving a blank line.
					if(app.getPrintStoreAddress()) {
						if (app.getStoreStreet() != null&& !"".equals(app.getStoreStreet())) {
							buffer.append(app.getStoreStreet());
							buffer.append("\n");
						}
						if (app.getStoreCity()!= null && !"".equals(app.getStoreCity())) {
							buffer.append(app.getStoreCity());
							buffer.append("\n");
						}
						if (app.getStoreState()!=null && !"".equals(app.getStoreState())) {
							buffer.append(app.getStoreState());
							buffer.append("\n");
						}
						if (app.getStoreCountry()!=null && !"".equals(app.getStoreCountry())) {
							buffer.append(app.getStoreCountry());
							buffer.append("\n");
						}
						if (app.getStorePhone()!=null && !"".equals(app.getStorePhone())) {
							buffer.append(app.getStorePhone());
							buffer.append("\n");
						}
					}
					buffer.append("================================================");
					buffer.append("\n");
					if(app.getPrintStoreTax()){	
						buffer.append(app.getResources().getString(R.string.text_receipt_tax_id)+": "+app.getStoreTax());
						buffer.append("\n");
					}
					
					buffer.append(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
					buffer.append("\n");
					buffer.append(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
					buffer.append("\n");
					if (sales.getPartner() != null) {
						buffer.append(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
						buffer.append("\n");
						// The customer's address lines depend on the customer-address setting, not
						// on the store-address setting.
						if(app.getPrintCustomerAddress()){							
							if(sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()){
								buffer.append(sales.getPartner().getAddress());
								buffer.append("\n");
							}
							if(sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()){
								buffer.append(sales.getPartner().getCity());
								buffer.append("\n");
							}
							if(sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()){
								buffer.append(sales.getPartner().getState());
								buffer.append("\n");
							}
							if(sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()){
								buffer.append(sales.getPartner().getCountry());
								buffer.append("\n");
							}
							if(sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()){
								buffer.append(sales.getPartner().getPostal());
								buffer.append("\n");
							}
						}
					}
					buffer.append("================================================");
					buffer.append("\n");
					if(copyMode){
						// Centers the banner in 48 columns; for a label of "COPY" the banner "* *
						// * COPY * * *" is 16 characters, giving (48 - 16) / 2 = 16 leading
						// spaces.
						int spaces = ((48 - ("* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *").length())/2);
						buffer.append(repeat(" ", spaces) + "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
						buffer.append("\n");
						buffer.append("================================================");
						buffer.append("\n");
					}
					for (Sales.Line line : sales.getLines()) {
						if(app.getPrintItemCode()){
							buffer.append(line.getArticle().getItemCode());
							buffer.append("\n");
						}

						// wrap the description at 48 characters per line
						String description = line.getArticle().getDescription();
						// Emits the description in 48-character pieces; a 100-character
						// description prints as lines of 48, 48 and 4, and an empty one prints
						// nothing.
						while(description.length() > 0){
							String temp ="";
							if(description.length() > 48){
								temp = description.substring(48);
								description = description.substring(0,48);
							}
							buffer.append(description);
							buffer.append("\n");
							description = temp;
						}
						String row = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
						// The row is padded out to column 48 and the line's gross amount is
						// appended after that padding; for the row "  2 pcs x 5.00" (14
						// characters) that is 34 spaces.
						int spaces = 48 - row.length();
						buffer.append(row + repeat(" ", spaces) + app.getAmountFormat().format(line.getGrossAmount()));
						buffer.append("\n");
						// A line discount is printed only when it is not exactly zero.
						if(line.getDiscount() != 0D){
							buffer.append(app.getResources().getString(R.string.text_receipt_discount)+" ("+app.getAmountFormat().format(line.getDiscount())+")");
							buffer.append("\n");							
						}
						// Per-item tax is printed only when the setting is on and the tax is at
						// least 0.0001 away from zero.
						if(app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)){
							buffer.append(app.getResources().getString(R.string.text_receipt_tax)+": " + app.getAmountFormat().format(line.getTax()));
							buffer.append("\n");							
						}
						if(app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()){
							String note = "*) "+line.getNote();
							// The note gets a "*) " prefix on its first line only; each of its own
							// lines is then wrapped at 48 characters, and blank lines produce no
							// output.
							String[] notes = note.split("\n");
							for(String tnote: notes){
								while(!tnote.isEmpty()){
									String rest = "";
									if(tnote.length() > 48){
										rest = tnote.substring(48);
										tnote = tnote.substring(0,48);
									}
									buffer.append(tnote);
									buffer.append("\n");
									tnote = rest;
								}
							}
						}
					}

					buffer.append("================================================");
					buffer.append("\n");
					String right = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
					// Totals lines are right-aligned so that label, padding and amount fill
					// exactly 48 characters; for "Tax: " (5) and "1.50" (4) the padding is 39
					// spaces.
					int spaces = 48 - right.length();
					String left = app.getAmountFormat().format(sales.getGrossAmount());
					spaces = spaces - left.length();
					// Gross amount is shown only when it differs from net amount or when tax or
					// service charge is nonzero, since otherwise it would just repeat the total.
					if(!(Math.abs(sales.getGrossAmount()-sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001 && Math.abs(sales.getServiceCharge()) < 0.0001)){
						buffer.append(right + repeat(" ", spaces) + left);
						buffer.append("\n");
					}						
					
					right = app.getResources().getString(R.string.text_receipt_discount) + ": ";
					spaces = 48 - right.length();
					// This shows the part of gross minus net that getDiscTotal does not cover, and
					// it is printed only when that remainder is nonzero.
					left = "(" + app.getAmountFormat().format(sales.getGrossAmount()-sales.getNetAmount()-sales.getDiscTotal()) + ")";
					spaces = spaces - left.length();
					if(!(Math.abs(sales.getGrossAmount()-sales.getNetAmount()-sales.getDiscTotal()) < 0.0001)){
						buffer.append(right + repeat(" ", spaces) + left);
						buffer.append("\n");
					}						
					
					right = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
					spaces = 48 - right.length();
					left = "("+app.getAmountFormat().format(sales.getDiscTotal()) + ")";
					spaces = spaces - left.length();
					if(!(Math.abs(sales.getDiscTotal()) < 0.0001)){
						buffer.append(right + repeat(" ", spaces) + left);
						buffer.append("\n");
					}						
					
					right = app.getDeviceStore().getServiceChargeText() + ": ";
					spaces = 48 - right.length();
					left = app.getAmountFormat().format(sales.getServiceCharge());
					spaces = spaces - left.length();
					// The service charge label text comes from the device store rather than from
					// string resources.
					if(!(Math.abs(sales.getServiceCharge()) < 0.0001)){
						buffer.append(right + repeat(" ", spaces) + left);
						buffer.append("\n");
					}	
					
					right = app.getResources().getString(R.string.text_receipt_tax) + ": ";
					spaces = 48 - right.length();
					// The tax line adds service charge tax to sale tax and prints the sum.
					left = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
					spaces = spaces - left.length();
					if(!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)){
						buffer.append(right + repeat(" ", spaces) + left);
						buffer.append("\n");
					}

					right = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
					spaces = 48 - right.length();
					// The total amount is always printed, prefixed with the currency code.
					left = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
					spaces = spaces - left.length();
					buffer.append(right + repeat(" ", spaces) + left);
					buffer.append("\n");
					
					right = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					spaces = 48 - right.length();
					left = app.getQuantityFormat().format(sales.getTotalQuantity());
					// Total quantity follows its label after a single space, and no newline is
					// appended, so it ends the text sent for this copy.
					buffer.append(right + repeat(" ", 1) + left);
					// The copy's text is wrapped between begin and end commands, then a cut
					// command follows before the next copy starts.
					data.add(EscPosCommands.begin());
					data.add(AppUtils.toGbkBytes(buffer.toString()));
					data.add(EscPosCommands.end());
					data.add(EscPosCommands.cut(66, 1));
				}
				return data;
			}
		});
	}
}
