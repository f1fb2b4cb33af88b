/*
 * Builds a sales receipt from a Sales record and the app's settings and sends it line by line to a
 * Bluetooth printer laid out for 32 columns. The caller creates the object, sets the logo path,
 * payment method, price visibility, cashier and copy flag through the setters, and then calls
 * printReceipt once. printReceipt reads those fields together with many app settings and prints,
 * in order: the header, the item lines, the totals and payment, the points, and the footer.
 * Afterwards it closes the printer and drops its reference to it.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Date;

import bluetooth.BluetoothPrinter;
import escpos.PrinterCommands;

public class SalesReceiptPrinter12 {
	private BluetoothPrinter printer;
	/**
	 * When true, a centred copy banner and an extra separator row are printed below the customer
	 * block.
	 */
	private boolean copy = false;
	private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
	private final BluetoothDevice device;
	private final Sales sales;
	private final iReapApplication app;
	/**
	 * The type string of this method picks which payment block is printed. It must be set before
	 * printReceipt whenever prices are shown, because its getType is called without a null check.
	 */
	private PayMethod payMethod;
	/**
	 * When false, unit prices, line amounts, discounts, taxes, totals and payment are all left
	 * out, and only the total quantity is printed in the summary.
	 */
	private boolean showPrices;
	/**
	 * Must be non-null before printReceipt whenever logo printing is on, because equals is called
	 * on it directly.
	 */
	private String logoPath;
	private User cashier;

	public SalesReceiptPrinter12(BluetoothDevice device, Sales sales, iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		// The printer object is only created here. printReceipt connects it and later sets the
		// reference to null, so each instance supports a single printReceipt call.
		printer = new BluetoothPrinter();
	}
	
	/**
	 * All output goes through one connection. The sections print in a fixed order, and almost
	 * every row is either padded to exactly 32 characters or passed to printLine.
	 */
	public void printReceipt(){
		// If the connection fails, nothing is printed and only a log entry is written.
		if(printer.connect(device)){
			try {
				printer.initPrinter();
				printer.printLine("");
				if(app.getPrintLogo()){
					// The logo is skipped when the path is empty or equals the
					// setting_summary_pathLogo string, and also, below, when no file exists at
					// that path.
					if(!logoPath.equals("") && !logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// ARGB_4444 stores two bytes per pixel instead of the four used by
						// ARGB_8888, which halves the memory used by the decoded logo.
						options.inPreferredConfig = Bitmap.Config.ARGB_4444;
						options.inPurgeable= true;
						options.inInputShareable=true;
						File f= new File(logoPath);
						if(f.exists()) {

							// If opening or decoding throws, the catch at the end abandons the
							// rest of the receipt, not just the logo.
							FileInputStream logoStream = new FileInputStream(f);
							Bitmap bmp = BitmapFactory.decodeStream(logoStream, null, options);
							logoStream.close();
							// The start, end and close commands are sent even when the file could
							// not be decoded into an image, so they always go out as a group once
							// the file exists.
							printer.sendCommand(PrinterCommands.LOGO_START);
							if (bmp != null) printer.printImage(bmp);
							// The bitmap is recycled right after printing because it is needed
							// only for this one image. decodeStream returns null for a file it
							// cannot decode.
							if (bmp != null && !bmp.isRecycled()) {
								bmp.recycle();
							}
							printer.sendCommand(PrinterCommands.LOGO_END);
							printer.sendCommand(PrinterCommands.LOGO_CLOSE);
						}
					}
				}
		        if(!"".equals(app.getPrintHeaderTitle()))
		        	printer.printLine(app.getPrintHeaderTitle());
				printer.printLine(app.getStoreName());
				if(app.getPrintStoreAddress()){
					if(app.getStoreStreet()!=null && !"".equals(app.getStoreStreet())){
						printer.printLine(app.getStoreStreet());
					}
					if(app.getStoreCity()!=null && !"".equals(app.getStoreCity())){
						printer.printLine(app.getStoreCity());
					}
					if(app.getStoreState()!=null && !"".equals(app.getStoreState())){
						printer.printLine(app.getStoreState());
					}
					if(app.getStoreCountry()!=null && !"".equals(app.getStoreCountry())){
						printer.printLine(app.getStoreCountry());
					}
					if(app.getStorePhone()!=null && !"".equals(app.getStorePhone())){
						printer.printLine(app.getStorePhone());
					}
				}
				// The 32 equals signs match the column width assumed by every layout calculation
				// in this method.
				printer.printBytes("================================".getBytes());
				if(app.getPrintStoreTax()) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
				}
				// The document date comes from the sale. The optional transaction line below uses
				// the current time at printing.
				printer.printLine(app.getResources().getString(R.string.text_receipt_date)+": "+app.getDateFormat().format(sales.getDocDate()));
				if(app.getPrintedDate()) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_transaction)+": "+ app.getDateTimeFormat().format(new Date()));
				}
				printer.printLine(app.getResources().getString(R.string.text_receipt_salesno)+": "+sales.getDocNum());
				// The hold number is printed under the text_printorder_name label, and only when
				// it is present and non-empty.
				if(sales.getHoldNo()!=null && !sales.getHoldNo().isEmpty()) {
					printer.printLine(app.getResources().getString(R.string.text_printorder_name)+": "+sales.getHoldNo());
				}
				// The cashier line needs both the setting and a non-null user from setCashier.
				if(app.getPrintUserLogin() && getCashier() != null) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName());
				}
				if(sales.getPartner()!=null) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_customer)+": "+sales.getPartner().getName());
				    if(app.getPrintCustomerAddress()){
						if(sales.getPartner().getAddress()!=null && !sales.getPartner().getAddress().isEmpty()) {
							printer.printLine(sales.getPartner().getAddress());
						}
						if(sales.getPartner().getCity()!=null && !sales.getPartner().getCity().isEmpty()) {
							printer.printLine(sales.getPartner().getCity());
						}
						if(sales.getPartner().getState()!=null && !sales.getPartner().getState().isEmpty()) {
							printer.printLine(sales.getPartner().getState());
						}
						if(sales.getPartner().getCountry()!=null && !sales.getPartner().getCountry().isEmpty()) {
							printer.printLine(sales.getPartner().getCountry());
						}
						if(sales.getPartner().getPostal()!=null && !sales.getPartner().getPostal().isEmpty()) {
							printer.printLine(sales.getPartner().getPostal());
						}
				    }
				}
				printer.printBytes("================================".getBytes());
				if(copy){
					// This centres the banner. For example, if the copy text is "COPY", the banner
					// "* * * COPY * * *" is 16 characters, so (32 - 16) / 2 = 8 spaces are put in
					// front of it. A banner longer than 32 gives a negative count, and repeat then
					// adds nothing.
					String repeat = repeat(" ",(32 - ("* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *").length()) / 2);
					printer.printLine(repeat+"* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *");
					printer.printBytes("================================".getBytes());
				}
				for (Sales.Line line : sales.getLines()) {

					if(app.getPrintItemCode()) {
						printer.printLine(line.getArticle().getItemCode());
					}

					String itemName = line.getArticle().getDescription();
					// The description is cut into 32-character pieces. A 70-character name prints
					// as 32, 32 and 6 characters. Full pieces, and a last piece of exactly 32, go
					// through printBytes, while a shorter last piece goes through printLine. An
					// empty description prints nothing.
					while (itemName.length()>0) {

						if (itemName.length()>( 32)) {

							String desc = itemName.substring(0, 32);
							itemName = itemName.substring( 32);
							printer.printBytes(desc.getBytes());
						} else {

							if (itemName.length() == ( 32)){
								printer.printBytes(itemName.getBytes());
							}
							else {
								printer.printLine(itemName);
							}
							itemName = "";
						}
					}

					// For example, quantity 2, unit "pcs" and price 5,000 give "  2 pcs x 5,000",
					// which is 15 characters. A gross amount of "10,000" (6 characters) leaves 11
					// spaces, which makes a 32-character row.
					String qtyText = "";
					if(getShowPrices()) {
						qtyText = "  "+ app.getQuantityFormat().format(line.getQuantity())+" "+line.getArticle().getUom()+ " x "+ app.getAmountFormat().format(line.getPrice());
					} else {
						qtyText = "  "+ app.getQuantityFormat().format(line.getQuantity())+" "+line.getArticle().getUom();
					}

					int spaceSize = 32 - qtyText.length();
					String amountText = "";
					if(getShowPrices()) {
						amountText = app.getAmountFormat().format(line.getGrossAmount());
					}
					spaceSize -= amountText.length();

					String line_text = qtyText + repeat(" ", spaceSize) + amountText;
					// If the row would be longer than 32, or there is no space left between
					// quantity and amount, the quantity text prints on its own line and the amount
					// is right-aligned on the next row.
					if(line_text.length()> ( 32) || spaceSize <= 0){
						printer.printLine(qtyText);
						line_text = repeat(" ", ( 32) - amountText.length()) + amountText;
						printer.printBytes(line_text.getBytes());
					}
					else{
						printer.printBytes(line_text.getBytes());
					}

					if(getShowPrices()) {
						// The line discount is shown whenever it is non-zero, in brackets and
						// formatted as an amount.
						if (line.getDiscount() != 0) {
							String discText = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
							printer.printLine(discText);
						}
						// The 0.0001 tolerance treats tiny floating-point leftovers as zero. The
						// same test decides every optional amount row below.
						if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
							String taxText = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
							printer.printLine(taxText);
						}
					}
					// For each assigned team member, the full name is printed. If the name is
					// blank after trimming, the email is printed instead.
					if(app.getPrintSalesTeam()) {
						if (line.getTeam1()!=null) {
							if(!line.getTeam1().getFullName().trim().isEmpty())
								printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
							else
								printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
						}
						if (line.getTeam2()!=null) {
							if(!line.getTeam2().getFullName().trim().isEmpty())
								printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
							else
								printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
						}
					}
					// The note is split at line breaks, and each piece is wrapped at 32 characters
					// with one printLine per chunk. The "*) " prefix only appears on the first
					// piece.
					if(app.getPrintNote() && line.getNote()!=null && !line.getNote().isEmpty()) {
						String note = "*) "+line.getNote();
						for (String item : note.split("\n")) {
							String desc = item;
							while (!desc.isEmpty()) {
								String printText = "";
								if (desc.length()>( 32)) {
									printText = desc.substring(0, 32);
									desc = desc.substring( 32);
								} else {
									printText = desc;
									desc = "";
								}
								printer.printLine(printText);
							}
						}
					}
				}
				printer.printBytes("================================".getBytes());

				if(getShowPrices()) {
					// The gross row is printed only when something sits between gross and total: a
					// gross/net difference, tax or a service charge.
					if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
						String text = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
						int spaceSize = 32 - text.length();
						String amount = app.getAmountFormat().format(sales.getGrossAmount());
						spaceSize -= amount.length();
						text += repeat(" ", spaceSize) + amount;
						printer.printBytes(text.getBytes());
					}
					// This discount is the part of gross minus net that is not in discTotal. For
					// example, gross 100, net 85 and discTotal 10 print (5) here and (10) on the
					// discount total row.
					if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001)) {
						String discText = app.getResources().getString(R.string.text_receipt_discount) + ": ";
						int spaceSize = 32 - discText.length();
						String discAmount = "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
						spaceSize -= discAmount.length();
						discText += repeat(" ", spaceSize) + discAmount;
						printer.printBytes(discText.getBytes());
					}
					if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
						String totalDiscountText = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
						int spaceSize = 32 - totalDiscountText.length();
						String discTotalAmount = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
						spaceSize -= discTotalAmount.length();
						totalDiscountText += repeat(" ", spaceSize) + discTotalAmount;
						printer.printBytes(totalDiscountText.getBytes());
					}
					if (!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
						String totalDiscountPoinText = app.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
						int spaceSize = 32 - totalDiscountPoinText.length();
						String discPoinTotalAmount = "(" + app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
						spaceSize -= discPoinTotalAmount.length();
						totalDiscountPoinText += repeat(" ", spaceSize) + discPoinTotalAmount;
						printer.printBytes(totalDiscountPoinText.getBytes());
					}
					if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
						// The label comes from the device store's service charge text, not from a
						// string resource.
						String serviceChargeText = app.getDeviceStore().getServiceChargeText() + ": ";
						int spaceSize = 32 - serviceChargeText.length();
						String serviceChargeAmount = app.getAmountFormat().format(sales.getServiceCharge());
						spaceSize -= serviceChargeAmount.length();
						serviceChargeText += repeat(" ", spaceSize) + serviceChargeAmount;
						printer.printBytes(serviceChargeText.getBytes());
					}
					// Item tax and service-charge tax are added together into one tax row, which
					// is skipped when the sum is zero.
					if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
						String taxText = app.getResources().getString(R.string.text_receipt_tax) + ": ";
						int spaceSize = 32 - taxText.length();
						String taxAmount = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
						spaceSize -= taxAmount.length();
						taxText += repeat(" ", spaceSize) + taxAmount;
						printer.printBytes(taxText.getBytes());
					}

					// The total always prints when prices are shown. If label plus amount exceed
					// 32 characters, the space count goes negative, and the two are joined with no
					// gap and no second-row fallback.
					String text = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
					int spaceSize = 32 - text.length();
					String amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
					spaceSize -= amount.length();
					text += repeat(" ", spaceSize) + amount;
					printer.printBytes(text.getBytes());

					// Total quantity is not right-aligned: it follows the label after a single
					// space.
					String qtyText = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					amount = app.getQuantityFormat().format(sales.getTotalQuantity());
					qtyText += repeat(" ", 1) + amount;
					printer.printLine(qtyText);


					// The payment is read once and shared by every branch below. Each branch
					// except the due-date part prints the paid amount with the same two-row
					// fallback as the item rows.
					Payment payment = sales.getPayment();
					if ("T".equals(payMethod.getType())) {

						String payText = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";


						spaceSize = 32 - payText.length();
						amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						spaceSize -= amount.length();
						payText += repeat(" ", spaceSize) + amount;
						if (payText.length() > (32)) {
							// too long for one line: the label alone, then the amount right-aligned below
							printer.printLine(payText.substring(0, payText.length() - amount.length()));
							payText = repeat(" ", (32) - amount.length()) + amount;
							printer.printBytes(payText.getBytes());
						} else {
							printer.printBytes(payText.getBytes());
						}

						// The change row appears only when the change is non-zero.
						if (!(Math.abs(payment.getChanges()) < 0.0001)) {
							String change = app.getResources().getString(R.string.text_receipt_change) + ": ";

							spaceSize = 32 - change.length();
							String changeAmount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges());
							spaceSize -= changeAmount.length();
							change += repeat(" ", spaceSize) + changeAmount;
							printer.printBytes(change.getBytes());
						}
					} else if ("C".equals(payMethod.getType())) {

						String payText = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";

						spaceSize = 32 - payText.length();
						amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						spaceSize -= amount.length();
						payText += repeat(" ", spaceSize) + amount;
						if (payText.length() > (32)) {
							printer.printLine(payText.substring(0, payText.length() - amount.length()));
							payText = repeat(" ", (32) - amount.length()) + amount;
							printer.printBytes(payText.getBytes());
						} else {
							printer.printBytes(payText.getBytes());
						}

						// The card holder name is right-aligned in the remaining space. A null
						// card name would end the receipt through the catch.
						String holdername = app.getResources().getString(R.string.text_receipt_cardholder) + ": ";

						spaceSize = 32 - holdername.length();
						String cardName = payment.getCardname();
						spaceSize -= cardName.length();
						holdername += repeat(" ", spaceSize) + cardName;
						printer.printBytes(holdername.getBytes());

						String cardnot = app.getResources().getString(R.string.text_receipt_cardno) + ": ";

						spaceSize = 32 - cardnot.length();
						// Only the first four characters of the card number are kept, or fewer if
						// it is shorter, followed by a fixed mask. For example, "12345678" becomes
						// "1234-xxxx-xxxx-xxxx" and "12" becomes "12-xxxx-xxxx-xxxx".
						int prefixLength = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4;
						String maskedCardNo = payment.getCardno().substring(0, prefixLength);
						maskedCardNo = maskedCardNo + "-xxxx-xxxx-xxxx";
						spaceSize -= maskedCardNo.length();
						cardnot += repeat(" ", spaceSize) + maskedCardNo;
						printer.printBytes(cardnot.getBytes());
					} else if ("E".equals(payMethod.getType())) {
						String payText = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";

						spaceSize = 32 - payText.length();
						amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						spaceSize -= amount.length();
						payText += repeat(" ", spaceSize) + amount;
						if (payText.length() > (32)) {
							printer.printLine(payText.substring(0, payText.length() - amount.length()));
							payText = repeat(" ", (32) - amount.length()) + amount;
							printer.printBytes(payText.getBytes());
						} else {
							printer.printBytes(payText.getBytes());
						}
					} else if ("CR".equals(payMethod.getType())) {

						// In this branch the due date row comes before the paid amount. The date
						// is formatted once to measure its width and again to build the row.
						String payText = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";


						spaceSize = 32 - payText.length();
						amount = app.getDateFormat().format(payment.getDueDate());
						spaceSize -= amount.length();
						amount = repeat(" ", spaceSize) + app.getDateFormat().format(payment.getDueDate());
						printer.printBytes((payText + amount).getBytes());

						payText = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";

						spaceSize = 32 - payText.length();
						amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						spaceSize -= amount.length();
						payText += repeat(" ", spaceSize) + amount;
						if (payText.length() > (32)) {
							printer.printLine(payText.substring(0, payText.length() - amount.length()));
							payText = repeat(" ", (32) - amount.length()) + amount;
							printer.printBytes(payText.getBytes());
						} else {
							printer.printBytes(payText.getBytes());
						}
					} else if ("Q".equals(payMethod.getType())) {

						String payText = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";


						spaceSize = 32 - payText.length();
						amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						spaceSize -= amount.length();
						payText += repeat(" ", spaceSize) + amount;
						if (payText.length() > (32)) {
							printer.printLine(payText.substring(0, payText.length() - amount.length()));
							payText = repeat(" ", (32) - amount.length()) + amount;
							printer.printBytes(payText.getBytes());
						} else {
							printer.printBytes(payText.getBytes());
						}
					}
				} else {

					String qtyText = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					String amount = app.getQuantityFormat().format(sales.getTotalQuantity());
					qtyText += repeat(" ", 1) + amount;
					printer.printLine(qtyText);

				}

				// Earned and redeemed points each get a blank 32-space row above them, and each is
				// printed only when its value is non-zero.
				if (sales.getEarningPoint()!=0) {
					printer.printBytes(repeat(" ", 32 ).getBytes());
					String qtyText = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
					String amount = String.valueOf(sales.getEarningPoint());
					qtyText += repeat(" ", 1) + amount;
					printer.printLine(qtyText);
				}

				if (sales.getDiscountPoint()!=0) {
					printer.printBytes(repeat(" ", 32 ).getBytes());
					String qtyText = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
					String amount = String.valueOf(sales.getDiscountPoint());
					qtyText += repeat(" ", 1) + amount;
					printer.printLine(qtyText);
				}

				// A blank row always separates the body from the optional footer.
				printer.printBytes(repeat(" ", 32 ).getBytes());
				if(app.getReceiptFooter()!=null && !app.getReceiptFooter().isEmpty()) {
					printer.printLine(app.getReceiptFooter());
				}
				// Two empty lines follow the footer, and flush sends any buffered output before
				// closing.
				printer.printLine("");
				printer.printLine("");
				printer.flush();
				
			} catch (Exception ex) {
				// Any exception ends the receipt where it happened and logs only its message.
				// String.valueOf turns a null message into "null". Closing below still runs.
				Log.e(getClass().getName(),String.valueOf(ex.getMessage()));
			}
			// The printer is closed and set to null whether printing succeeded or failed.
			printer.close();
			printer =null;
		} else {
			Log.e(getClass().getName(),"cannot connect to printer");
		}
	}
	
	/**
	 * Concatenates str the given number of times and returns an empty string when times is zero or
	 * negative. The padding code relies on this when the text already fills or overflows the row.
	 */
	public String repeat(String str, int times) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 1 ; i<=times ; i++) {
			buffer.append(str);
		}
		return buffer.toString();
	}
	
	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	/**
	 * Read several times during printReceipt, so changing it while printing would mix layouts.
	 */
	public boolean getShowPrices() {
		return this.showPrices;
	}

	public void setShowPrices(boolean showPrices) {
		this.showPrices = showPrices;
	}

	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public void setCashier(User cashier) {
		this.cashier = cashier;
	}

	/**
	 * printReceipt reads the cashier through this getter, so a null here just leaves out the
	 * cashier line.
	 */
	public User getCashier() {
		return cashier;
	}

}
