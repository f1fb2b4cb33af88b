/*
 * Lays out one sale as a receipt of 32-character lines and sends it to a Bluetooth printer. A
 * caller builds the object with the device, sale and application settings, sets the optional state
 * through the setters (logo path, payment method, cashier, copy flag, whether amounts show), then
 * calls print. print connects, then writes the logo, store header, sale and customer tags, each
 * item line, the totals and payment block, loyalty points and footer, in that order, and closes
 * the connection. Amounts are right-aligned by padding with spaces up to column 32, and
 * application settings decide which optional lines appear.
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

/**
 * Holds the connection and per-receipt options for a single run; print leaves the printer field
 * null when it ends, so each instance serves one call to print.
 */
public class ReceiptPrinter6 {

	/**
	 * Only stores the inputs and creates the printer object; no connection is opened until print
	 * runs.
	 */
	public ReceiptPrinter6(BluetoothDevice device, Sales sales, iReapApplication app){
		this.device = device;
		this.sales = sales;
		this.app = app;
		printer = new BluetoothPrinter();
	}
	
	/**
	 * Read only when amounts are shown, where its type code picks the payment block, so it must be
	 * set before print in that case.
	 */
	private PayMethod payMethod;
	private Sales sales;
	private iReapApplication app;
	/**
	 * Must be non-null before print whenever the print-logo setting is on, because print calls
	 * equals on it directly.
	 */
	private String logoPath;
	private BluetoothDevice device;
	private BluetoothPrinter printer;
	/**
	 * Optional; when null the cashier line is skipped even if the user-login setting is on.
	 */
	private User user;

	public User getUser() {
		return user;
	}

	private boolean copy = false;
	/**
	 * Defaults to false, which leaves out prices, line amounts, discounts, per-item tax, the money
	 * totals and the payment block.
	 */
	private boolean showAmounts;

	public boolean isShowAmounts() {
		return showAmounts;
	}

	private final DecimalFormat amountFormat = new DecimalFormat("##.##");

	/**
	 * A failed connect only logs and sends nothing; after a successful connect any exception is
	 * caught and logged, and the connection is closed either way.
	 */
	public void print(){
		boolean connected = printer.connect(device);
		if (connected){
			try {
				printer.initialize();
				printer.printLine("");
				// logo
				if (app.getPrintLogo()){
					// The logo is skipped when the path is empty, equals the text of the
					// setting_summary_pathLogo resource, or names a file that does not exist.
					if ((!logoPath.equals("")) && (! logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo)))){
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// ARGB_4444 stores two bytes per pixel, half of the default ARGB_8888,
						// keeping the decoded logo smaller in memory.
						opts.inPreferredConfig=Bitmap.Config.ARGB_4444;
						opts.inPurgeable = true;
						opts.inInputShareable = true;
						File file = new File(logoPath);
						if(file.exists()){
							FileInputStream in = new FileInputStream(file);
							Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
							// The stream is closed right after decoding; if decodeStream throws,
							// close is not reached and the exception goes to the outer catch.
							in.close();
							printer.sendCommand(PrinterCommands.ALIGN_CENTER);
							// decodeStream returns null for a file it cannot decode; then no image
							// is sent, but the alignment and line-feed commands still are.
							if (bitmap != null) printer.printBitmap(bitmap);
							if (bitmap != null && !bitmap.isRecycled()){
								bitmap.recycle();
							}
							// Alignment goes back to left so the following text lines are not
							// centred.
							printer.sendCommand(PrinterCommands.ALIGN_LEFT);
							printer.sendCommand(PrinterCommands.LINE_FEED);
						}
					}
				}
				if (!"".equals(app.getPrintHeaderTitle()))
					printer.printLine(app.getPrintHeaderTitle());
				printer.printLine(app.getStoreName());
				if (app.getPrintStoreAddress()){
					if (app.getStoreStreet()!=null && !"".equals(app.getStoreStreet())){
						printer.printLine(app.getStoreStreet());
					}
					if (app.getStoreCity()!=null && !"".equals(app.getStoreCity())){
						printer.printLine(app.getStoreCity());
					}
					if (app.getStoreState()!=null && !"".equals(app.getStoreState())){
						printer.printLine(app.getStoreState());
					}
					if (app.getStoreCountry()!=null && !"".equals(app.getStoreCountry())){
						printer.printLine(app.getStoreCountry());
					}
					if (app.getStorePhone()!=null && !"".equals(app.getStorePhone())){
						printer.printLine(app.getStorePhone());
					}
				}
				// The separator is exactly 32 characters, the width that all the padding
				// arithmetic below assumes.
				printer.printBytes("================================".getBytes());
				// print tax id if any
				if (app.getPrintStoreTax()){
					printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
				}
				// print some tags
				printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
				// print the current date/time
				if (app.getPrintedDate()) {
					// Stamps the moment of printing, unlike the line above, which uses the sale's
					// own document date.
					printer.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
				}
				printer.printLine(app.getResources().getString(R.string.text_receipt_salesno)+": "+sales.getDocNum());
				if (sales.getHoldNo()!=null && !sales.getHoldNo().isEmpty()){
					printer.printLine(app.getResources().getString(R.string.text_printorder_name) +": "+sales.getHoldNo());
				}				
				if (app.getPrintUserLogin() && getUser()!=null){
					printer.printLine(app.getResources().getString(R.string.text_receipt_cashier)+": "+getUser().getFullName());
				}
				// print cust name
				if (sales.getPartner()!=null){
					printer.printLine(app.getResources().getString(R.string.text_receipt_customer) +": "+sales.getPartner().getName());
					if (app.getPrintCustomerAddress()){
						if (sales.getPartner().getAddress()!=null && !sales.getPartner().getAddress().isEmpty()){
							printer.printLine(sales.getPartner().getAddress());
						}
						if (sales.getPartner().getCity()!=null && !sales.getPartner().getCity().isEmpty()){
							printer.printLine(sales.getPartner().getCity());
						}
						if (sales.getPartner().getState()!=null && !sales.getPartner().getState().isEmpty()){
							printer.printLine(sales.getPartner().getState());
						}
						if (sales.getPartner().getCountry()!=null && !sales.getPartner().getCountry().isEmpty()){
							printer.printLine(sales.getPartner().getCountry());
						}
						if (sales.getPartner().getPostal()!=null && !sales.getPartner().getPostal().isEmpty()){
							printer.printLine(sales.getPartner().getPostal());
						}
					}
				}
				// print horizontal line
				printer.printBytes("================================".getBytes());
				// print copy text
				if (copy) {
					String copy = app.getResources().getString(R.string.text_receipt_copy);
					// Centres the banner by halving the free space; a 4-character copy text makes
					// a 16-character banner, so (32 - 16) / 2 = 8 leading spaces. Integer division
					// drops an odd leftover space, and a banner over 32 characters gives a
					// negative count, which padding turns into no spaces.
					String pad = padding(" ", (32 - ("* * * "+copy+" * * *").length()) / 2);
					printer.printLine(pad+"* * * "+copy+" * * *");
					printer.printBytes("================================".getBytes());
				}
				//print transaction details
				for (Sales.Line line : sales.getLines()){
					if (app.getPrintItemCode())
						printer.printLine(line.getArticle().getItemCode());
					String itemDescription = line.getArticle().getDescription();
					int distance = 32;
					// Cuts the description into 32-character chunks: full chunks go through
					// printBytes, a shorter final chunk through printLine, so 70 characters print
					// as 32, 32 and 6. An empty description prints nothing.
					while (itemDescription.length() > 0){
						if (itemDescription.length() > distance){
							String desc = itemDescription.substring(0, distance);
							itemDescription = itemDescription.substring(distance, itemDescription.length());
							printer.printBytes(desc.getBytes());
						} else {
							if (itemDescription.length()==distance)
								printer.printBytes(itemDescription.getBytes());
							else
								printer.printLine(itemDescription);
							itemDescription = "";
						}						
					}
					// print qty and uom
					String line1 = "";
					if (isShowAmounts()){
						// With amounts shown this reads like "  2 pcs x 10"; without them only the
						// indented quantity and unit remain.
						line1 = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x "+app.getAmountFormat().format(line.getPrice());
					} else {
						line1 = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
					}
					int size1 = line1.length();
					String line2 = "";
					if (isShowAmounts()){
						line2 = app.getAmountFormat().format(line.getGrossAmount());
					}
					int size2 = line2.length();
					// Fills the gap so the line amount ends at column 32; a 12-character left part
					// and a 2-character amount leave 18 spaces. With amounts hidden line2 is empty
					// and the padding just runs to the line end.
					int spaces = 32 - size1 - size2;
					String fullLine = line1 + padding(" ", spaces) + line2;
					// When both parts do not fit with at least one space between them, the
					// quantity part goes on its own line and the amount is right-aligned on the
					// next.
					if (fullLine.length() > 32 || (spaces<=0)){
						printer.printLine(line1);
						String line3 = padding(" ", 32 - size2) + line2;
						printer.printBytes(line3.getBytes());
					} else {
						printer.printBytes(fullLine.getBytes());
					}
					// print discount
					if (isShowAmounts()){
						if (line.getDiscount()!=0)
							printer.printLine(app.getResources().getString(R.string.text_receipt_discount) + " ("+app.getAmountFormat().format(line.getDiscount())+")");
						if (app.getPrintTaxPerItem()){
							// Values within 0.0001 of zero count as zero here and in the totals
							// below, so rounding remnants print no line.
							if (Math.abs(line.getTax()) < .0001){
								// skip
							} else {
								printer.printLine(app.getResources().getString(R.string.text_receipt_tax) +": "+ app.getAmountFormat().format(line.getTax()));								
							}
						}
					}
					// salesteam
					if (app.getPrintSalesTeam()){
						// Uses the full name, falling back to the email when the name is blank
						// after trimming; getFullName must not return null here.
						if (line.getTeam1()!=null){
							if (!line.getTeam1().getFullName().trim().isEmpty()){
								printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
							} else {
								printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
							}
						}
						if (line.getTeam2()!=null){
							if (!line.getTeam2().getFullName().trim().isEmpty()){
								printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
							} else {
								printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
							}
						}
					}
					// print note
					if (app.getPrintNote() && line.getNote()!=null && !line.getNote().isEmpty()){
						// The "*) " marker goes only on the note's first line; each
						// newline-separated piece is then cut into 32-character lines, and empty
						// pieces from consecutive newlines print nothing.
						String[] notes = ("*) "+line.getNote()).split("\n");
						for (String text : notes){
							String left = "";
							while (!text.isEmpty()){
								if (text.length()>32){
									left = text.substring(32, text.length());
									text = text.substring(0,32);
								}
								else {
									left = "";
								}
								printer.printLine(text);
								text = left;
							}
						}
					}
				}
				// print horizontal line				
				printer.printBytes("================================".getBytes());
				// print totals
				if (isShowAmounts()){
					// The gross line is left out only when gross equals net and there is neither
					// tax nor service charge.
					if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < .0001 &&
						Math.abs(sales.getTax()) < .0001 &&
						Math.abs(sales.getServiceCharge()) < .0001){
						//skip printing gross amount
					} else {
						String tag = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
						int space = 32 - tag.length();
						String amount = app.getAmountFormat().format(sales.getGrossAmount());
						// Padding to 32 minus the amount's length right-aligns it; when label and
						// amount together exceed 32 the negative count adds no spaces and the line
						// runs past 32 characters.
						String line = tag+padding(" ", space - amount.length())+amount;
						printer.printBytes(line.getBytes());						
					}
					// discounts if any
					if (Math.abs(sales.getDiscountAllItem()) < .0001){
						//skip
					} else {
						String line1 = app.getResources().getString(R.string.text_receipt_discount) + ": ";
						int size1 = 32 - line1.length();
						// Discounts appear in parentheses, right-aligned the same way as the gross
						// amount.
						String line2 = "("+app.getAmountFormat().format(sales.getDiscountAllItem())+")";
						int size2 = size1 - line2.length();
						String line = line1 + padding(" ", size2) + line2;
						printer.printBytes(line.getBytes());						
					}
					// print disc total if any
					if (Math.abs(sales.getDiscTotal()) < .0001){
						// skip
					} else {
						String line1 = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
						int size1 = 32 - line1.length();
						String line2 = "("+app.getAmountFormat().format(sales.getDiscTotal())+")";
						int size2 = size1 - line2.length();
						line1 = line1 + padding(" ", size2) + line2;
						printer.printBytes(line1.getBytes());
					}
					// print redeem amount if any
					if (Math.abs(sales.getDiscountAmountPoint()) < .0001){
						// skip
					} else {
						String line1 = app.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
						int size1 = 32 - line1.length();
						String line2 = "("+app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")" ;
						int size2 = size1 - line2.length();
						line1 = line1 + padding(" ", size2) + line2;
						printer.printBytes(line1.getBytes());						
					}
					// print service charge
					if (Math.abs(sales.getServiceCharge()) < .0001){
						// skip 
					} else {
						// This label comes from the device store's service-charge text instead of
						// a string resource.
						String tag = app.getDeviceStore().getServiceChargeText() + ": ";
						int space = 32 - tag.length();
						String amount = app.getAmountFormat().format(sales.getServiceCharge());
						String label = tag+padding(" ", space - amount.length())+amount;
						printer.printBytes(label.getBytes());
					}
					// tax
					if (Math.abs(sales.getTax() + sales.getServiceChargeTax()) < .0001){
						// skip printing tax
					} else {
						// Tax here is the sales tax plus the tax on the service charge, and is
						// skipped only when that sum is near zero.
						String tag = app.getResources().getString(R.string.text_receipt_tax) + ": ";
						int space = 32 - tag.length();
						String amount = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
						String label = tag+padding(" ", space - amount.length())+amount;
						printer.printBytes(label.getBytes());
					}
					// total
					String totAmount = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
					int space = 32 - totAmount.length();
					// The currency code and one space precede the formatted total, and the pair is
					// right-aligned to column 32.
					String amount = app.getCurrencyCode() +" "+ app.getAmountFormat().format(sales.getTotalAmount());
					String line = totAmount+padding(" ", space - amount.length())+amount;
					printer.printBytes(line.getBytes());
					// total qty
					String totQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					int space2 = 32 - totQty.length();
					String qty = app.getQuantityFormat().format(sales.getTotalQuantity());
					// Total quantity follows its label after one space instead of being
					// right-aligned.
					line = totQty + padding(" ", 1) + qty;
					printer.printLine(line);

					Payment payment = sales.getPayment();

					// Type codes T, C, E, CR and Q each print a payment line, and any other type
					// prints no payment block; T adds the change, C the card details, CR a due
					// date before the payment line.
					if ("T".equals(payMethod.getType())){
						String tag2 = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						int space3 = 32 - tag2.length();
						String amount2 = app.getCurrencyCode() +" "+ app.getAmountFormat().format(payment.getPaid());
						String line2 = tag2 + padding(" ", space3 - amount2.length()) + amount2;
						// A payment line over 32 characters is split: label on one line, amount
						// right-aligned on the next.
						if (line2.length()>32){
							printer.printLine(tag2);
							line2 = padding(" ", 32 - amount2.length()) + amount2;
							printer.printBytes(line2.getBytes());
						} else {
							printer.printBytes(line2.getBytes());
						}	
						// print changes
						if (Math.abs(payment.getChanges()) < .0001){
							//skip
						} else {
							String tag = app.getResources().getString(R.string.text_receipt_change) + ": ";
							int space1 = 32 - tag.length();
							String amount1 = app.getCurrencyCode() +" "+ app.getAmountFormat().format(payment.getChanges());
							String line3 = tag + padding(" ", space1 - amount1.length()) + amount1;
							printer.printBytes(line3.getBytes());	
						}
					} else if ("C".equals(payMethod.getType())){
						String tag2 = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						int space3 = 32 - tag2.length();
						String amount2 = app.getCurrencyCode() +" "+ app.getAmountFormat().format(payment.getPaid());
						String line2 = tag2 + padding(" ", space3 - amount2.length()) + amount2;
						if (line2.length()>32){
							printer.printLine(tag2);
							line2 = padding(" ", 32 - amount2.length()) + amount2;
							printer.printBytes(line2.getBytes());
						} else {
							printer.printBytes(line2.getBytes());
						}	
						// cardholder name
						String line3 = app.getResources().getString(R.string.text_receipt_cardholder)+": ";
						int space5 = 32 - line3.length();
						// The card name must be non-null, since its length feeds the padding.
						String cardname = payment.getCardname();
						line3 = line3 + padding(" ", space5 - cardname.length()) + cardname;
						printer.printBytes(line3.getBytes());
						// cardno
						String line4 = app.getResources().getString(R.string.text_receipt_cardno)+": ";
						int space6 = 32 - line4.length();
						int prefixLength = 0;
						// Keeps at most the first four characters and masks the rest with a fixed
						// pattern; a 16-digit number keeps its first four digits, and a
						// 2-character value yields those 2 characters followed by
						// "-xxxx-xxxx-xxxx".
						if (payment.getCardno().length() < 4)
							prefixLength = payment.getCardno().length();
						else
							prefixLength = 4;
						String cardno = payment.getCardno().substring(0, prefixLength) + "-xxxx-xxxx-xxxx";
						line4 = line4 + padding(" ", space6 - cardno.length()) + cardno;
						printer.printBytes(line4.getBytes());
					} else if ("E".equals(payMethod.getType())) {
						String tag2 = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						int space3 = 32 - tag2.length();
						String amount2 = app.getCurrencyCode() +" "+ app.getAmountFormat().format(payment.getPaid());
						String line2 = tag2 + padding(" ", space3 - amount2.length()) + amount2;
						if (line2.length()>32){
							printer.printLine(tag2);
							line2 = padding(" ", 32 - amount2.length()) + amount2;
							printer.printBytes(line2.getBytes());
						} else {
							printer.printBytes(line2.getBytes());
						}
					} else if ("CR".equals(payMethod.getType())){
						// print due date
						String duedate = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
						// The due date is formatted twice, once to measure its length for the
						// padding and once to print it right-aligned.
						duedate = duedate + padding(" ", 32 - duedate.length() - app.getDateFormat().format(payment.getDueDate()).length()) + app.getDateFormat().format(payment.getDueDate());
						printer.printBytes(duedate.getBytes());
						String tag2 = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						int space3 = 32 - tag2.length();
						String amount2 = app.getCurrencyCode() +" "+ app.getAmountFormat().format(payment.getPaid());
						String line2 = tag2 + padding(" ", space3 - amount2.length()) + amount2;
						if (line2.length()>32){
							printer.printLine(tag2);
							line2 = padding(" ", 32 - amount2.length()) + amount2;
							printer.printBytes(line2.getBytes());
						} else {
							printer.printBytes(line2.getBytes());
						}
					}
					else if ("Q".equals(payMethod.getType())) {
						String tag2 = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						int space3 = 32 - tag2.length();
						String amount2 = app.getCurrencyCode() +" "+ app.getAmountFormat().format(payment.getPaid());
						String line2 = tag2 + padding(" ", space3 - amount2.length()) + amount2;
						if (line2.length()>32){
							printer.printLine(tag2);
							line2 = padding(" ", 32 - amount2.length()) + amount2;
							printer.printBytes(line2.getBytes());
						} else {
							printer.printBytes(line2.getBytes());
						}	
					}
				} else {
					// print total qty
					String totQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					int space2 = 32 - totQty.length();
					String qty = app.getQuantityFormat().format(sales.getTotalQuantity());
					// With amounts hidden only the total quantity stands in for the money totals
					// and payment block.
					String line = totQty + padding(" ", 1) + qty;
					printer.printLine(line);
				}
				// print earning point if any
				if (sales.getEarningPoint()!=0){
					// A line of 32 spaces serves as a blank spacer before each points line and
					// before the footer; points print whether or not amounts are shown.
					printer.printBytes(padding(" ", 32).getBytes());
					String line1 = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
					String line2 = String.valueOf(sales.getEarningPoint());
					String line = line1 + padding(" ", 1) + line2;
					printer.printLine(line);
				}
				if (sales.getDiscountPoint()!=0){
					printer.printBytes(padding(" ", 32).getBytes());
					String line1 = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
					String line2 = String.valueOf(sales.getDiscountPoint());
					String line = line1 + padding(" ", 1) + line2;
					printer.printLine(line);
				}
				printer.printBytes(padding(" ", 32).getBytes());
				if ((app.getReceiptFooter()!=null) && (!app.getReceiptFooter().isEmpty()))
					printer.printLine(app.getReceiptFooter());
				printer.printLine("");
				printer.printLine("");
				printer.printLine("");
				printer.printLine("");
				printer.finishPrint();
			} catch (Exception ex) {
				// String.valueOf keeps logging from failing when the exception has no message,
				// logging "null" instead.
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
			}
			// Reached whether or not an exception was caught; nulling the field afterwards means
			// this object cannot print again.
			printer.close();
			printer = null;
		} else {
			Log.e(getClass().getName(),"cannot connect to printer");
		}
	}

	/**
	 * Repeats text the given number of times.
	 * @param text text to repeat
	 * @param length number of repetitions
	 * @return the repeated text, empty if length is not positive
	 */
	public String padding(String text, int length){
		// The right-alignment code above passes gaps that turn negative when labels are long; the
		// loop then never runs, so such lines simply get no spaces.
		StringBuilder sb = new StringBuilder();
		for (int i=1;i<=length;i++)
			sb.append(text);
		return sb.toString();
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}

	public void setShowAmounts(boolean showAmounts) {
		this.showAmounts = showAmounts;
	}

}
