/*
 * Prints one sales receipt to a Bluetooth printer as a text layout 48 characters wide. The caller
 * passes the device, the sale and the application object to the constructor, uses the setters for
 * the cashier, copy flag, logo path, pay method and price visibility, and then calls print. print
 * connects and writes, in order, an optional logo, the store header, the sale details, one block
 * per sales line, the money totals and payment details when prices are shown, the point lines, the
 * footer and blank feed rows, and then disconnects. Labels come from string resources and numbers
 * from the application's formatters, and repeatString supplies the padding that right-aligns
 * values.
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

public class ReceiptPrinter21 {
	/**
	 * When true, print adds a centered copy banner and a rule after the customer block.
	 */
	private boolean copy = false;
	private final iReapApplication application;
	private User cashier;
	/**
	 * Created in the constructor and set to null at the end of any print that connected, so after
	 * that this instance cannot print again.
	 */
	private bluetooth.BluetoothPrinter printer;
	private final BluetoothDevice printerDevice;
	private final Sales sales;
	
	/**
	 * Must be set before print whenever showPrices is true, because the payment block reads its
	 * type and name directly.
	 */
	private PayMethod payMethod;
	
	private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
	
	/**
	 * Read only when the application's logo setting is on, and it must then be non-null because
	 * equals is called on it.
	 */
	private String logoPath;
	
	/**
	 * When false, the line amounts, discounts, taxes, money totals and payment lines are left out,
	 * and only quantities and the total quantity appear.
	 */
	private boolean showPrices;
	
	public ReceiptPrinter21(BluetoothDevice printerDevice, 
			Sales sales,
			iReapApplication application){
		this.printerDevice = printerDevice;
		this.sales = sales;
		this.application = application;
		this.printer = new bluetooth.BluetoothPrinter();
	}
	
	public void print(){
		
		// The whole layout runs only when the connection succeeds. Otherwise an error is logged
		// and nothing is sent.
		if(this.printer.connect(this.printerDevice)){
			
			try {
				
				this.printer.initialize();
				
				//-- Logo
				if(this.application.getPrintLogo()) {
					// The logo is skipped when the path is empty or equals the text of the
					// setting_summary_pathLogo resource, and below it is also skipped when no file
					// exists at that path.
					if(!this.logoPath.equals("") && !this.logoPath.equals(application.getResources().getString(R.string.setting_summary_pathLogo))) {
						
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// ARGB_4444 stores two bytes per pixel instead of four, which halves the
						// memory of the decoded logo.
						opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
						opt.inPurgeable = true;
						opt.inInputShareable = true;
						
						File pathLogoCustomer = new File(this.logoPath);
						if(pathLogoCustomer.exists()) {
							FileInputStream logoStream = new FileInputStream(pathLogoCustomer);
							Bitmap bitmapLogo = BitmapFactory.decodeStream(logoStream, null, opt);
							logoStream.close();
							
							// decodeStream returns null when the file cannot be decoded, and in
							// that case only the header, feed and end commands are sent, with no
							// image between them.
							this.printer.sendCommand(escpos.PrinterCommands.imageHeader);
							if (bitmapLogo != null) this.printer.printBitmap(bitmapLogo);
							
							// Recycling frees the bitmap's pixel memory right after it has been
							// sent, since it is not used again.
							if(bitmapLogo != null && !bitmapLogo.isRecycled()) {
					            bitmapLogo.recycle();
					        }
							
							this.printer.sendCommand(escpos.PrinterCommands.imageFeed);
							this.printer.sendCommand(escpos.PrinterCommands.imageEnd);
						}
					}
				}
				
				//-- Header Title
				if(!"".equals(this.application.getPrintHeaderTitle())) {
					this.printer.printLine(this.application.getPrintHeaderTitle());
				}
				
				//-- Store Name, Address
				this.printer.printLine(this.application.getStoreName());
				
				// Each address part prints on its own line and is skipped when it is null or
				// empty.
				if(this.application.getPrintStoreAddress()) {
					if(this.application.getStoreStreet() != null && !"".equals(this.application.getStoreStreet())) {
						this.printer.printLine(this.application.getStoreStreet());
					}
					if(this.application.getStoreCity() != null && !"".equals(this.application.getStoreCity())) {
						this.printer.printLine(this.application.getStoreCity());
					}
					if(this.application.getStoreState() != null && !"".equals(this.application.getStoreState())) {
						this.printer.printLine(this.application.getStoreState());
					}
					if(this.application.getStoreCountry() != null && !"".equals(this.application.getStoreCountry())) {
						this.printer.printLine(this.application.getStoreCountry());
					}
					if(this.application.getStorePhone() != null && !"".equals(this.application.getStorePhone())) {
						this.printer.printLine(this.application.getStorePhone());
					}
				}
				
				// Full-width rules and other rows that fill all 48 columns are sent with
				// printBytes, while shorter text goes through printLine.
				this.printer.printBytes("================================================".getBytes());
				
				//-- Store Tax
				if(this.application.getPrintStoreTax()) {
					this.printer.printLine(this.application.getResources().getString(R.string.text_receipt_tax_id)
							+ ": "
							+ this.application.getStoreTax());
				}
				
				//-- Tanggal Transaksi
				this.printer.printLine(this.application.getResources().getString(R.string.text_receipt_date)
						+ ": "
						+ this.application.getDateFormat().format(sales.getDocDate()));
				
				//-- Printed Date
				if(this.application.getPrintedDate()) {
					// Stamps the current time with the date-time format, unlike the document date
					// above, which uses the date-only format.
					this.printer.printLine(this.application.getResources().getString(R.string.text_receipt_transaction)
							+ ": "
							+ this.application.getDateTimeFormat().format(new Date()));
				}
				
				//-- Sales Number
				this.printer.printLine(this.application.getResources().getString(R.string.text_receipt_salesno)
						+ ": "
						+ sales.getDocNum());

				//-- Order Name
				if(!(sales.getHoldNo() == null || sales.getHoldNo().isEmpty())){
					// Printed only when the hold number is non-null and non-empty.
					this.printer.printLine(this.application.getResources().getString(R.string.text_printorder_name)
							+ ": "
							+ sales.getHoldNo());
				}
				
				//-- Kasir / Cashier
				if(this.application.getPrintUserLogin() && this.getCashier() != null){
					// Needs both the print-user setting and a cashier set through setCashier.
					// Otherwise the line is left out.
					this.printer.printLine(this.application.getResources().getString(R.string.text_receipt_cashier)
							+ ": "
							+ this.getCashier().getFullName());
				}
				
				//-- Customer
				if(sales.getPartner() != null){
					// The customer name prints whenever a partner is attached. The address lines
					// also need the customer-address setting, and each one is skipped when null or
					// empty.
					this.printer.printLine(this.application.getResources().getString(R.string.text_receipt_customer)
							+ ": "
							+ sales.getPartner().getName());
					if(this.application.getPrintCustomerAddress()){
						if(sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()){
							this.printer.printLine(sales.getPartner().getAddress());
						}
						if(sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()){
							this.printer.printLine(sales.getPartner().getCity());
						}
						if(sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()){
							this.printer.printLine(sales.getPartner().getState());
						}
						if(sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()){
							this.printer.printLine(sales.getPartner().getCountry());
						}
						if(sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()){
							this.printer.printLine(sales.getPartner().getPostal());
						}
					}
				}
				this.printer.printBytes("================================================".getBytes());
				
				//-- Copy
				if(this.copy){
					String copyText = "* * * " + this.application.getResources().getString(R.string.text_receipt_copy) + " * * *";
					// Centers the banner in 48 columns using integer division. A 20-character
					// banner gets (48 - 20) / 2 = 14 spaces. A banner longer than 48 gives a
					// negative count, and repeatString then adds no spaces.
					int padding = (48 - copyText.length()) / 2;
					this.printer.printLine(this.repeatString(" ", padding)+copyText);
					this.printer.printBytes("================================================".getBytes());
				}
				
				// Each sales line prints an optional item code, the wrapped description and a
				// quantity row, followed by optional discount, tax, team and note lines.
				for (Sales.Line line : sales.getLines()) {
					if(this.application.getPrintItemCode()){
						this.printer.printLine(line.getArticle().getItemCode());
					}
					String desc = line.getArticle().getDescription();
					// Wraps at 48 characters. Each full 48-character chunk goes out with
					// printBytes and a shorter last piece with printLine. A 100-character
					// description sends 48 and 48 via printBytes, then the last 4 via printLine. A
					// 96-character description ends in an exact 48 piece, which also takes
					// printBytes. An empty description prints nothing.
					while (desc.length() > 0){
						if(desc.length() > 48){
							String descSub = desc.substring(0, 48);
							desc = desc.substring(48);
							this.printer.printBytes(descSub.getBytes());
						}else{
							if(desc.length() == 48){
								this.printer.printBytes(desc.getBytes());
							}else{
								this.printer.printLine(desc);
							}
							desc = "";
						}
					}
					
					String qty = "";
					// With prices shown, the row reads quantity, unit, "x" and unit price. Without
					// prices, it stops after the unit.
					if(isShowPrices()) {
						qty = "  " + this.application.getQuantityFormat().format(line.getQuantity())
								+ " " + line.getArticle().getUom() 
								+ " x " + this.application.getAmountFormat().format(line.getPrice());
					}else {
						qty = "  " + this.application.getQuantityFormat().format(line.getQuantity())
						 		+ " " + line.getArticle().getUom();
					}
					
					// The gap is what remains of 48 after the left text and the amount. A
					// 14-character quantity text and a 5-character amount leave 48 - 14 - 5 = 29
					// spaces. With prices hidden the amount is empty, so the quantity text is
					// padded to the full width.
					int spaceCount = 48 - qty.length();
					
					String value = "";
					if(isShowPrices()) {
						value = this.application.getAmountFormat().format(line.getGrossAmount());
					}
					
					spaceCount = spaceCount - value.length();
					
					String text = qty + this.repeatString(" ", spaceCount) + value;
					
					// When the gap is zero or negative, the two parts would touch or overflow. The
					// quantity then goes on its own line and the amount is right-aligned on the
					// next line.
					if(text.length() <= 48 && spaceCount > 0) {
						this.printer.printBytes(text.getBytes());
					}else {
						this.printer.printLine(qty);
						
						spaceCount = 48 - value.length();
						text = this.repeatString(" ", spaceCount) + value;
						this.printer.printBytes(text.getBytes());
					}
					
					
					//-- Line Discount
					if(isShowPrices()) {
						// A line discount is shown only when it is nonzero, and it appears in
						// parentheses.
						if(line.getDiscount() != 0){
							text = this.application.getResources().getString(R.string.text_receipt_discount)
									+ " (" 
									+ this.application.getAmountFormat().format(line.getDiscount()) 
									+ ")";
							
							this.printer.printLine(text);
						}
						
						//-- Tax Per Item
						if(this.application.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)){
							text = this.application.getResources().getString(R.string.text_receipt_tax)
									+ ": " 
									+ this.application.getAmountFormat().format(line.getTax());
							
							this.printer.printLine(text);
						}
					}
					
					if(this.application.getPrintSalesTeam()){
						if(line.getTeam1() != null){
							// For each assigned team member, the full name is printed, or the
							// email when the trimmed full name is empty.
							if(!line.getTeam1().getFullName().trim().isEmpty()) {
								this.printer.printLine(this.application.getResources().getString(
										R.string.text_print_team1, line.getTeam1().getFullName()));
							}else {
								this.printer.printLine(this.application.getResources().getString(
										R.string.text_print_team1, line.getTeam1().getEmail()));
							}
						}
						if(line.getTeam2() != null){
							if(!line.getTeam2().getFullName().trim().isEmpty()) {
								this.printer.printLine(this.application.getResources().getString(
										R.string.text_print_team2, line.getTeam2().getFullName()));
							}else {
								this.printer.printLine(this.application.getResources().getString(
										R.string.text_print_team2, line.getTeam2().getEmail()));
							}
						}
					}
					
					//-- Notes
					if(this.application.getPrintNote()){
						if(line.getNote() != null && !line.getNote().isEmpty()) {
							// Only the first piece gets the "*) " prefix. The note is split at
							// newlines and each piece is cut into 48-character lines, and empty
							// pieces from consecutive newlines print nothing. A 60-character note
							// becomes 63 characters with the prefix, which prints as lines of 48
							// and 15.
							String[] note = ("*) "+line.getNote()).split("\n");
							for (String s : note) {
								while (!s.isEmpty()) {
									String noteLine = s;
									if(s.length() > 48) {
										noteLine = s.substring(0, 48);
										s = s.substring(48);
									}else {
										s = "";
									}
									this.printer.printLine(noteLine);
								}
							}
						}
					}
				}
				
				this.printer.printBytes("================================================".getBytes());
				
				// In this branch, each amount row puts the label on the left and the value
				// right-aligned to column 48. Most rows print only when their amount is nonzero
				// within 0.0001.
				if(isShowPrices()) {
					String text;
					
					//-- Gross Amount
					if(!(Math.abs(sales.getGrossAmount()-sales.getNetAmount()) < 0.0001 
							&& Math.abs(sales.getTax()) < 0.0001
							&& Math.abs(sales.getServiceCharge()) < 0.0001)){
						
						// The gross amount is left out only when it equals the net amount and both
						// tax and service charge are zero.
						String text1 = this.application.getResources().getString(R.string.text_receipt_grossamount) + ": ";
						int spaceCount = 48 - text1.length();
						
						String value1 = this.application.getAmountFormat().format(sales.getGrossAmount());
						spaceCount = spaceCount - value1.length();
						
						text = text1 + this.repeatString(" ", spaceCount) + value1;
						
						this.printer.printBytes(text.getBytes());
					}
					
					//-- Discount
					if(!(Math.abs(sales.getDiscountAllItem()) < 0.0001)){
						
						String text2 = this.application.getResources().getString(R.string.text_receipt_discount)
								+ ": ";
						int spaceCount = 48 - text2.length();
						// Discounts print in parentheses, and the parentheses count toward the
						// width when the padding is worked out.
						String value2 = "(" + this.application.getAmountFormat().format(sales.getDiscountAllItem()) + ")"; 
						spaceCount = spaceCount - value2.length();
						
						text = text2 + this.repeatString(" ", spaceCount) + value2;
						
						this.printer.printBytes(text.getBytes());
					}
					
					//-- Discount Total
					if(!(Math.abs(sales.getDiscTotal()) < 0.0001)){
						
						String text3 = this.application.getResources().getString(R.string.text_receipt_discount_total)
								+ ": ";
						
						int spaceCount = 48 - text3.length();
						
						String value3 = "(" + this.application.getAmountFormat().format(sales.getDiscTotal()) + ")";
						spaceCount = spaceCount - value3.length();
						text = text3 + this.repeatString(" ", spaceCount) + value3;
						
						this.printer.printBytes(text.getBytes());
					}
					
					//-- Discount Point
					if(!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)){
						
						String text4 = this.application.getResources().getString(R.string.text_receipt_discount_poin)
								+ ": ";
						
						int spaceCount = 48 - text4.length();
						
						String value4 = "(" + this.application.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
						spaceCount = spaceCount - value4.length();
						text = text4 + this.repeatString(" ", spaceCount) + value4;
						
						this.printer.printBytes(text.getBytes());
					}
					
					//-- Service Charge
					if(!(Math.abs(sales.getServiceCharge()) < 0.0001) ){
						
						// The service-charge label comes from the device store's text rather than
						// from a string resource.
						String text5 = this.application.getDeviceStore().getServiceChargeText()
								+ ": ";
						
						int spaceCount = 48 - text5.length();
						
						String value5 = this.application.getAmountFormat().format(sales.getServiceCharge());
						spaceCount = spaceCount - value5.length();
						text = text5 + this.repeatString(" ", spaceCount) + value5;
						
						this.printer.printBytes(text.getBytes());
					}
					
					//-- Tax
					if(!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)){
						
						String text6 = this.application.getResources().getString(R.string.text_receipt_tax)
								+ ": ";
						
						int spaceCount = 48 - text6.length();
						
						// Shows sales tax plus the tax on the service charge, and prints whenever
						// that sum is nonzero.
						String value6 = this.application.getAmountFormat().format(sales.getTax()+ sales.getServiceChargeTax());
						spaceCount = spaceCount - value6.length();
						text = text6 + this.repeatString(" ", spaceCount) + value6;
						
						this.printer.printBytes(text.getBytes());
					}
					
					//-- Total Amount
					String text7 = this.application.getResources().getString(R.string.text_receipt_totalamount)
							+ ": ";
					int spaceCount = 48 - text7.length();
					
					// The total prints on every receipt that shows prices and carries the currency
					// code. With code "USD" and amount "12.50" the value is the 9-character "USD
					// 12.50".
					String value7 = this.application.getCurrencyCode() + " " 
							+ this.application.getAmountFormat().format(sales.getTotalAmount());
					spaceCount = spaceCount - value7.length();
					
					text = text7 + this.repeatString(" ", spaceCount) + value7;
					
					this.printer.printBytes(text.getBytes());
					
					//-- Total Quantity
					String text8 = this.application.getResources().getString(R.string.text_receipt_totalquantity)
							+ ": ";
					
					String value8 = this.application.getQuantityFormat().format(sales.getTotalQuantity());
					
					// The total quantity follows its label after a single space and is not
					// right-aligned.
					text = text8 + this.repeatString(" ", 1) + value8;
					
					this.printer.printLine(text);
					
					//-- Payment Information
					Payment payment = sales.getPayment();
					
					// The pay method's type code selects the payment block. "T", "C", "E", "CR"
					// and "Q" each print one, and any other code prints no payment lines.
					if("T".equals(payMethod.getType())) {
						text7 = this.application.getResources().getString(R.string.text_receipt_payment, payMethod.getName())
								+ " : ";
						
						spaceCount = 48 - text7.length();
						
						value7 = this.application.getCurrencyCode() + " " 
								+ this.application.getAmountFormat().format(payment.getPaid());
						spaceCount = spaceCount - value7.length();
						
						text = text7 + this.repeatString(" ", spaceCount) + value7;
						
						// Label and amount share a row when they fit in 48 characters. Otherwise
						// the label takes one line and the amount is right-aligned on the next.
						// The length passes 48 only when the gap came out negative and
						// repeatString added nothing.
						if(text.length() <= 48) {
							this.printer.printBytes(text.getBytes());
						}else {
							this.printer.printLine(text7);
							
							spaceCount = 48 - value7.length();
							text = this.repeatString(" ", spaceCount) + value7;
							this.printer.printBytes(text.getBytes());
						}
						
						// Change is printed only for type "T", and only when it is nonzero.
						if(!(Math.abs(payment.getChanges()) < 0.0001)){
							text7 = this.application.getResources().getString(R.string.text_receipt_change) + ": ";
							
							spaceCount = 48 - text7.length();
							
							value7 = this.application.getCurrencyCode() + " " 
									+ this.application.getAmountFormat().format(payment.getChanges());
							spaceCount = spaceCount - value7.length();
							
							text = text7 + this.repeatString(" ", spaceCount) + value7;
							
							this.printer.printBytes(text.getBytes());
						}
					}else if("C".equals(payMethod.getType())){
						text7 = this.application.getResources().getString(R.string.text_receipt_payment, payMethod.getName())
								+ " : ";
						
						spaceCount = 48 - text7.length();
						
						value7 = this.application.getCurrencyCode() + " " 
								+ this.application.getAmountFormat().format(payment.getPaid());
						spaceCount = spaceCount - value7.length();
						
						text = text7 + this.repeatString(" ", spaceCount) + value7;
						
						if(text.length() <= 48) {
							this.printer.printBytes(text.getBytes());
						}else {
							this.printer.printLine(text7);
							
							spaceCount = 48 - value7.length();
							text = this.repeatString(" ", spaceCount) + value7;
							this.printer.printBytes(text.getBytes());
						}
						
						text7 = this.application.getResources().getString(R.string.text_receipt_cardholder) + ": ";
						spaceCount = 48 - text7.length();
						
						value7 = payment.getCardname();
						spaceCount = spaceCount - value7.length();
						
						text = text7 + this.repeatString(" ", spaceCount) + value7;
						this.printer.printBytes(text.getBytes());
						
						text7 = this.application.getResources().getString(R.string.text_receipt_cardno)
								+ ": ";
						spaceCount = 48 - text7.length();
						
						// Prints the first four characters of the card number, or the whole number
						// when it is shorter, followed by a fixed masked suffix. "1234567890"
						// gives "1234-xxxx-xxxx-xxxx" and "12" gives "12-xxxx-xxxx-xxxx".
						int l = 4;
						if (payment.getCardno().length() < 4) {
							l = payment.getCardno().length();
						}
						value7 = payment.getCardno().substring(0, l) + "-xxxx-xxxx-xxxx";
						spaceCount = spaceCount - value7.length();
						
						text = text7 + this.repeatString(" ", spaceCount) + value7;
						
						this.printer.printBytes(text.getBytes());
						
						
					}else if("E".equals(payMethod.getType())){
						text7 = this.application.getResources().getString(R.string.text_receipt_payment, payMethod.getName())
								+ " : ";
						
						spaceCount = 48 - text7.length();
						
						value7 = this.application.getCurrencyCode() + " " 
								+ this.application.getAmountFormat().format(payment.getPaid());
						spaceCount = spaceCount - value7.length();
						
						text = text7 + this.repeatString(" ", spaceCount) + value7;
						
						if(text.length() <= 48) {
							this.printer.printBytes(text.getBytes());
						}else {
							this.printer.printLine(text7);
							
							spaceCount = 48 - value7.length();
							text = this.repeatString(" ", spaceCount) + value7;
							this.printer.printBytes(text.getBytes());
						}
					}else if("CR".equals(payMethod.getType())){
						// For type "CR", a due-date row comes before the payment row.
						text7 = this.application.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
						spaceCount = 48 - text7.length();
						
						value7 = this.application.getDateFormat().format(payment.getDueDate());
						spaceCount = spaceCount - value7.length();
						
						
						text = text7 + this.repeatString(" ", spaceCount) + this.application.getDateFormat().format(payment.getDueDate());
						this.printer.printBytes(text.getBytes());
						
						text7 = this.application.getResources().getString(R.string.text_receipt_payment, payMethod.getName())
								+ " : ";
						spaceCount = 48 - text7.length();
						
						value7 = this.application.getCurrencyCode() + " " 
								+ this.application.getAmountFormat().format(payment.getPaid());
						spaceCount = spaceCount - value7.length();
						
						text = text7 + this.repeatString(" ", spaceCount) + value7;
						
						if(text.length() <= 48) {
							this.printer.printBytes(text.getBytes());
						}else {
							this.printer.printLine(text7);
							
							spaceCount = 48 - value7.length();
							text = this.repeatString(" ", spaceCount) + value7;
							this.printer.printBytes(text.getBytes());
						}
					}else if("Q".equals(payMethod.getType())){
						text7 = this.application.getResources().getString(R.string.text_receipt_payment, payMethod.getName())
								+ " : ";
						
						spaceCount = 48 - text7.length();
						
						value7 = this.application.getCurrencyCode() + " " 
								+ this.application.getAmountFormat().format(payment.getPaid());
						spaceCount = spaceCount - value7.length();
						
						text = text7 + this.repeatString(" ", spaceCount) + value7;
						
						if(text.length() <= 48) {
							this.printer.printBytes(text.getBytes());
						}else {
							this.printer.printLine(text7);
							
							spaceCount = 48 - value7.length();
							text = this.repeatString(" ", spaceCount) + value7;
							this.printer.printBytes(text.getBytes());
						}
					}
				} else {
					//-- Total Quantity
					String text8 = this.application.getResources().getString(R.string.text_receipt_totalquantity)
							+ ": ";
					
					// Without prices, the whole summary shrinks to the total quantity line.
					String value8 = this.application.getQuantityFormat().format(sales.getTotalQuantity());
					
					String text9 = text8 + this.repeatString(" ", 1) + value8;
					
					this.printer.printLine(text9);
				}
				
				//-- Earning Point
				if(this.sales.getEarningPoint() != 0){
					this.printer.printBytes(this.repeatString(" ", 48).getBytes());
					String text9 = this.application.getResources().getString(R.string.text_receipt_earn_poin)
							+ ": ";
					
					String value9 = String.valueOf(sales.getEarningPoint());
					
					String text10 = text9 + this.repeatString(" ", 1) + value9;
					this.printer.printLine(text10);
				}
				
				//-- Redeem Point
				if(this.sales.getDiscountPoint() != 0){
					this.printer.printBytes(this.repeatString(" ", 48).getBytes());
					
					String text11 = this.application.getResources().getString(R.string.text_receipt_redeem_poin)
							+ ": ";
					
					String value11 = String.valueOf(sales.getDiscountPoint());
					
					String text12 = text11 + this.repeatString(" ", 1) + value11;
					this.printer.printLine(text12);
				}
				
				//-- Footer
				this.printer.printBytes(this.repeatString(" ", 48).getBytes());
				
				// The footer prints only when it is non-null and non-empty.
				if(this.application.getReceiptFooter() != null && !this.application.getReceiptFooter().isEmpty()){
					this.printer.printLine(this.application.getReceiptFooter());
				}
				
				//-- Space
				this.printer.printBytes(this.repeatString(" ", 48).getBytes());
				this.printer.printBytes(this.repeatString(" ", 48).getBytes());
				this.printer.printBytes(this.repeatString(" ", 48).getBytes());
				this.printer.printBytes(this.repeatString(" ", 48).getBytes());
				this.printer.printBytes(this.repeatString(" ", 48).getBytes());
				
				this.printer.feed();
				
			}catch(Exception ex) {
				// Any exception stops the layout where it happened and is only logged, so a partly
				// printed receipt is possible. Joining with an empty string turns a null message
				// into the text "null".
				Log.e(getClass().getName(), "" + ex.getMessage());
			}
			
			// The disconnect runs after success and after a caught exception alike.
			this.printer.disconnect();
			this.printer = null;
		}else{
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	
	/**
	 * Returns repeat copies of character. For a zero or negative count the loop never runs and an
	 * empty string comes back, which is why overlong rows get no padding.
	 */
	public String repeatString(String character, int repeat){
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= repeat; i++) {
			sb.append(character);
		}
		return sb.toString();
	}

	public User getCashier() {
		return cashier;
	}

	public boolean isShowPrices() {
		return showPrices;
	}

	public void setCashier(User cashier) {
		this.cashier = cashier;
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

	public void setShowPrices(boolean showPrices) {
		this.showPrices = showPrices;
	}
}
