/*
 * Prints a sales receipt for one sale on a Bluetooth receipt printer, laying out every row as up
 * to 48 characters of text. A caller builds the printer object with the device, sale and
 * application settings, sets cashier, copy flag, logo path, payment method and price display
 * through the setters, then calls print. print connects, then emits in order an optional logo, a
 * cash drawer kick for non-copies, store and sale header, one block per sale line, totals and
 * payment details when prices are shown, loyalty points, footer and a paper cut, then closes the
 * connection. Amounts are right-aligned by padding with spaces from repeat.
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
 * Holds one receipt's inputs and options; the configuration fields are read only by print, so the
 * setters must run before it.
 */
public class ReceiptPrinter28 {
	/**
	 * Target printer passed to BluetoothPrinter.connect at the start of print.
	 */
	private final BluetoothDevice device;
	/**
	 * Sale whose header, lines, totals, payment and points fill the receipt.
	 */
	private final Sales sales;
	/**
	 * Supplies the print switches, store details, formats, currency code and localized labels used
	 * throughout print.
	 */
	private final iReapApplication app;
	/**
	 * When true, print skips the drawer kick and adds a centered copy banner; defaults to false.
	 */
	private boolean copy = false;
	/**
	 * Must be set before print when prices are shown, since its type selects the payment block.
	 */
	private PayMethod payMethod;
	private User cashier;
	/**
	 * Created in the constructor and set to null after print closes it, so each instance serves a
	 * single print run.
	 */
	private BluetoothPrinter printer;
	private boolean showPrices;
	/**
	 * Read by print only when the application's print-logo switch is on; it must be set before
	 * print in that case.
	 */
	private String logoPath;
	private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
	
	public ReceiptPrinter28(BluetoothDevice device,Sales sales,iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		
		printer = new BluetoothPrinter();
	}
	/**
	 * Every step writes straight to the open connection; any exception in the main body skips the
	 * remaining rows, logs the message and still reaches close.
	 */
	public void print() {
		// When the connection fails nothing is printed and only an error is logged.
		if( printer.connect(device) ){
			try{
				// The logo is skipped when logoPath is empty or equals the
				// setting_summary_pathLogo string, and also when the file does not exist.
				if ( app.getPrintLogo() && !logoPath.equals("") && !( logoPath.equals(this.app.getResources().getString(R.string.setting_summary_pathLogo)) ) ){		                
            					                			
		            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		            // ARGB_4444 stores two bytes per pixel instead of four, halving the decoded
		            // logo's memory.
		            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
		            bitmapOptions.inPurgeable = true;
		            bitmapOptions.inInputShareable = true;
		            
		            File image = new File(logoPath);
		           
		            if(image.exists()){
		            	FileInputStream imageStream = new FileInputStream(image);
		            	Bitmap bmImage = BitmapFactory.decodeStream(imageStream, null, bitmapOptions);
		            	imageStream.close();
		            	// Center alignment applies to the image only; left alignment is restored
		            	// right after so the text rows below start at the left edge.
		            	printer.sendCommand(PrinterCommands.ALIGN_CENTER);
		            	if (bmImage != null) printer.printImage(bmImage);
		            	// The bitmap is recycled once sent, releasing its pixel memory as the
		            	// image is not needed again.
		            	if(bmImage!=null && bmImage.isRecycled()==false){
		            		bmImage.recycle();
		            	}
		            	printer.sendCommand(PrinterCommands.ALIGN_LEFT);
		            	printer.sendCommand(PrinterCommands.FEED_LINE);
		            }	 	              
				}
				
				// Each drawer command has its own try, so a failure on one is logged and the
				// receipt still prints.
				if ( copy==false) {
					// kick both cash drawer pins (ESC p)
					byte[] cmdDrawer1 = new byte[]{ 27,112,0,50,50};
					try { printer.sendCommand(cmdDrawer1); } catch(Exception e) {e.printStackTrace();}
					byte[] cmdDrawer2 = new byte[]{ 27,112,1,50,50};
					try { printer.sendCommand(cmdDrawer2); } catch(Exception e) {e.printStackTrace();}
				}
				
				// The title is tested after trimming, so a title of only spaces prints nothing,
				// but a non-blank title prints untrimmed.
				if ( !"".equals(app.getPrintHeaderTitle().trim())) {
					printer.printLine(app.getPrintHeaderTitle());	
				}
				printer.printLine(app.getStoreName());
				// Each address part prints on its own row and only when it is non-null and
				// non-empty.
				if ( app.getPrintStoreAddress() ) {
					if ( null!=app.getStoreStreet() && !"".equals(app.getStoreStreet()) ) {
						printer.printLine(app.getStoreStreet());
					}
					if ( null!=app.getStoreCity() && !"".equals(app.getStoreCity()) ) {
						printer.printLine(app.getStoreCity());
					}
					if ( null!=app.getStoreState() && !"".equals(app.getStoreState()) ) {
						printer.printLine(app.getStoreState());
					}	
					if ( null!=app.getStoreCountry() && !"".equals(app.getStoreCountry()) ) {
						printer.printLine(app.getStoreCountry());
					}
					if ( null!=app.getStorePhone() && !"".equals(app.getStorePhone()) ) {
						printer.printLine(app.getStorePhone());
					}
				}
				// A 48-character rule goes out through write; text that already fills a row is
				// sent with write while shorter text uses printLine, a split kept across the
				// method.
				printer.write("================================================".getBytes());
				
				if ( app.getPrintStoreTax() ) {
					printer.printLine( app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());	
				}	
				// The document date uses the date format; the optional transaction row uses the
				// current time at printing.
				printer.printLine( app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));		
				if ( app.getPrintedDate()) {
					printer.printLine( app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));								
				}
				printer.printLine( app.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum());	
				// The hold number row appears only when present and non-empty.
				if ( null!=sales.getHoldNo() && !sales.getHoldNo().isEmpty()) {
					printer.printLine( app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
				}
				// The cashier row needs both the print-user switch and a cashier set through
				// setCashier.
				if ( app.getPrintUserLogin() && getCashier()!=null) {
					printer.printLine( app.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName());	
				}
				if ( sales.getPartner()!=null ) {
					printer.printLine( app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
					// Customer address parts print only when the customer-address switch is on,
					// each part only when non-null and non-empty.
					if ( app.getPrintCustomerAddress() ) {
						if ( sales.getPartner().getAddress()!=null && !sales.getPartner().getAddress().isEmpty() ) {
							printer.printLine(sales.getPartner().getAddress());
						}
						if ( sales.getPartner().getCity()!=null && !sales.getPartner().getCity().isEmpty() ) {
							printer.printLine(sales.getPartner().getCity());
						}
						if ( sales.getPartner().getState()!=null && !sales.getPartner().getState().isEmpty() ) {
							printer.printLine(sales.getPartner().getState());
						}
						if ( sales.getPartner().getCountry()!=null && !sales.getPartner().getCountry().isEmpty() ) {
							printer.printLine(sales.getPartner().getCountry());
						}					
						if ( sales.getPartner().getPostal()!=null && !sales.getPartner().getPostal().isEmpty() ) {
							printer.printLine(sales.getPartner().getPostal());
						}
					}
				}
				printer.write("================================================".getBytes());
				
				if ( copy==true ) {
					String copy = "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *";
					// Half the leftover width becomes left padding; for a 16-character banner,
					// space is 32 and 16 spaces precede it. A banner longer than 48 gets no
					// padding because repeat returns an empty string for a negative count.
					int space = 48 - copy.length();
					printer.printLine(repeat(" ", space/2) + copy);
					printer.write("================================================".getBytes());
				}
				
				
				for(Sales.Line line: sales.getLines()) {
					if ( app.getPrintItemCode() ) {
						printer.printLine(line.getArticle().getItemCode());
					}					
					String des = line.getArticle().getDescription();
					// Descriptions are cut into 48-character chunks; full chunks go through write
					// and the remainder through printLine. For 100 characters this sends 48, 48
					// and a 4-character printLine; for exactly 96 the second chunk hits the
					// equal-length branch and is written.
					while(des.length() > 0) {
						if (des.length() > 48){
							String temp = des.substring(0, 48);
							des = des.substring(48);	
							printer.write(temp.getBytes());
						} else {
							if (des.length()==48) {
								printer.write(des.getBytes());
							}else{
								printer.printLine(des);
							}
							
							des = "";
						}
					}
					
					String strLine1 = "";
					
					// With prices hidden the row shows only quantity and unit, and strLine2 stays
					// empty, so no amount is printed.
					if ( showPrices()==true ) {
						strLine1 +=  "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom()+ " x " + app.getAmountFormat().format(line.getPrice());	
					} else {
						strLine1 += "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
					}				
					
					String strLine2 = "";
					int space1 = 48;
					int space2 = space1 - strLine1.length();
					if (showPrices() == true) {
						strLine2 = app.getAmountFormat().format(line.getGrossAmount());
					}
					// space3 is the padding between the quantity text and the amount; for a
					// 14-character left part and a 5-character amount it is 29, filling exactly
					// 48.
					int space3 = space2 - strLine2.length();
					String fullLine = strLine1 + repeat(" ", space3) + strLine2;
					// The single-row form needs at least one space of padding, so a left part of
					// 43 plus a 5-character amount gives space3 of 0 and falls to the two-row
					// form.
					if( fullLine.length() <= 48 && space3 > 0)
					{
						printer.write(fullLine.getBytes());
					}else{
						// too long for one row: amount goes right-aligned on the next row
						printer.printLine(strLine1);
						
						// The amount alone is padded to end at column 48; with prices hidden
						// strLine2 is empty and this sends a row of 48 spaces.
						strLine1 = repeat(" ", (48 - strLine2.length())) + strLine2;
						printer.write(strLine1.getBytes());
					}
					
					if ( showPrices() ) {
						// Line discount and per-item tax rows print only with prices shown, and
						// tax only when its absolute value is at least 0.0001.
						if ( line.getDiscount()!=0 ) {						
							String disc = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount())+ ")";	
							printer.printLine(disc);
						}
						
						if ( app.getPrintTaxPerItem() ) {
							if ( !(Math.abs(line.getTax()) < 0.0001) ) {	
								String tax = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
								printer.printLine(tax);	
							}
						}							
					}	
					
					// For each sales team member the full name is shown, falling back to the email
					// when the name is blank after trimming.
					if ( app.getPrintSalesTeam() ) {
						if ( line.getTeam1()!=null ) {
							if ( !line.getTeam1().getFullName().trim().isEmpty() ) {
								printer.printLine( app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()) );
							} else {
								printer.printLine( app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()) );
							}	
						}
						if ( line.getTeam2()!=null ) {
							if ( !line.getTeam2().getFullName().trim().isEmpty() ) {
								printer.printLine( app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()) );
							} else {
								printer.printLine( app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()) );
							}	
						}	
					}
					
					// Notes get a "*) " prefix, are split on newlines, and each piece is cut into
					// 48-character rows all sent with printLine; a 100-character piece prints as
					// 48, 48 and 4.
					if ( app.getPrintNote() && line.getNote()!=null && !line.getNote().isEmpty() ) {
						String note = "*) " + line.getNote();
						for(String str: note.split("\n")) {
							String temp = str;
							while(!temp.isEmpty()) {
								String part = "";
								if ( temp.length()>48 ) {
									part = temp.substring(0, 48);
									temp = temp.substring(48);
								}else{
									part = temp;
									temp = "";
								}
								printer.printLine(part);
							}
							
						}
					}
				}
				printer.write("================================================".getBytes());
				
				if ( showPrices()==true ) {
					// The gross row is skipped only when gross equals net within 0.0001 and both
					// tax and service charge are zero within that tolerance; any difference prints
					// it.
					if ( !( Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001 &&
						  Math.abs(sales.getTax()) < 0.0001 &&
						  Math.abs(sales.getServiceCharge()) < 0.0001)
						 ){
						String gross = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
						int space1 = 48;
						// The label stays left and the formatted amount is padded to end at column
						// 48; the same pattern repeats for each total row below.
						int space2 = space1 - gross.length();
						String gross2 = app.getAmountFormat().format(sales.getGrossAmount());
						int space3 = space2 - gross2.length();
	
						gross += repeat(" ", space3) + gross2;
						printer.write(gross.getBytes());
					}
					
					// Discount rows wrap their amounts in parentheses and print only when the
					// amount is nonzero beyond 0.0001.
					if ( !(Math.abs(sales.getDiscountAllItem()) < 0.0001) ){
						String discItem = app.getResources().getString(R.string.text_receipt_discount) + ": ";
						int space1 = 48;
						int space2 = space1 - discItem.length();
						String discItem2 = "(" + app.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
						int space3 = space2 - discItem2.length();
	
						discItem += repeat(" ", space3) + discItem2;
						printer.write(discItem.getBytes());
					}
					
					if ( !(Math.abs(sales.getDiscTotal()) < 0.0001) )
					{
						String discTotal = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
						int space1 = 48;
						int space2 = space1 - discTotal.length();
						String discTotal2 = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
						int space3 = space2 - discTotal2.length();
	
						discTotal += repeat(" ", space3) + discTotal2;
						printer.write(discTotal.getBytes());
					}
					
					if ( !(Math.abs(sales.getDiscountAmountPoint()) < 0.0001) )
					{
						String discPoint = app.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
						int space1 = 48;
						int space2 = space1 - discPoint.length();
						String discPoint2 = "(" + app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
						int space3 = space2 - discPoint2.length();
	
						discPoint += repeat(" ", space3) + discPoint2;
						printer.write(discPoint.getBytes());
					}
					
					if ( !(Math.abs(sales.getServiceCharge()) < 0.0001) )
					{
						String scLabel = app.getDeviceStore().getServiceChargeText() + ": ";
						int space1 = 48;
						int space2 = space1 - scLabel.length();
						String scAmount = app.getAmountFormat().format(sales.getServiceCharge());
						int space3 = space2 - scAmount.length();
	
						scLabel += repeat(" ", space3) + scAmount;
						printer.write(scLabel.getBytes());
					}
					
					// Tax and service charge tax are summed into one row, printed only when that
					// sum is nonzero beyond 0.0001.
					if ( !(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001) )
					{
						String tax = app.getResources().getString(R.string.text_receipt_tax) + ": ";
						int space1 = 48;
						int space2 = space1 - tax.length();
						String tax2 = app.getAmountFormat().format(sales.getTax()+ sales.getServiceChargeTax());
						int space3 = space2 - tax2.length();
	
						tax += repeat(" ", space3) + tax2;
						printer.write(tax.getBytes());						
					}
					
					String totalAmount = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
					int space1 = 48;
					int space2 = space1 - totalAmount.length();
					// The grand total carries the currency code before the amount and always
					// prints when prices are shown.
					String totalAmount2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
					int space3 = space2 - totalAmount2.length();
					
					totalAmount += repeat(" ", space3) + totalAmount2;					
					printer.write(totalAmount.getBytes());
					
					
					// Total quantity follows its label after a single space instead of being
					// right-aligned.
					String totalQuantity = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					int space5 = 1;
					String totalQuantity2 = app.getQuantityFormat().format(sales.getTotalQuantity());
					
					totalQuantity += repeat(" ", space5) + totalQuantity2;
					printer.printLine(totalQuantity);
					
					Payment payment = sales.getPayment();
					// The payment block depends on the method type: T, C, E, CR and Q each print a
					// payment row, any other type prints none.
					if ( "T".equals(payMethod.getType()) ) {			
						String paymentText = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						int space10 = 48;
						int space20 = space10 - paymentText.length();
						String paymentText2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						int space30 = space20 - paymentText2.length();
	
						String paymentLine = paymentText + repeat(" ", space30) + paymentText2;
						
						
						// If label and amount cannot share 48 characters the label takes its own
						// row and the amount is right-aligned on the next; the other payment types
						// repeat this.
						if ( paymentLine.length() > 48 ) {
							printer.printLine(paymentText);
							paymentLine = repeat(" ", 48 - paymentText2.length()) + paymentText2;
							printer.write(paymentLine.getBytes());
						}else{
							printer.write(paymentLine.getBytes());
						}
						
						
						// Only type T prints change, and only when it is nonzero beyond 0.0001.
						if ( !(Math.abs(payment.getChanges()) < 0.0001) )
						{
							String changeText = app.getResources().getString(R.string.text_receipt_change) + ": ";
							int space11 = 48;
							int space21 = space11 - changeText.length();
							String changeText2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges());
							int space31 = space21 - changeText2.length();
		
							changeText += repeat(" ", space31) + changeText2;
							printer.write(changeText.getBytes());
						}
					} else if ( "C".equals(payMethod.getType()) ) {
						// Type C adds cardholder name and card number rows after the payment row.
						String paymentText = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						int space10 = 48;
						int space20 = space10 - paymentText.length();
						String paymentText2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						int space30 = space20 - paymentText2.length();
	
						String paymentLine = paymentText + repeat(" ", space30) + paymentText2;
						
						
						if ( paymentLine.length() > 48 ) {
							printer.printLine(paymentText);
							paymentLine = repeat(" ", 48 - paymentText2.length()) + paymentText2;
							printer.write(paymentLine.getBytes());
						}else{
							printer.write(paymentLine.getBytes());
						}
						
						String cName = app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
						int space11 = 48;
						int space21 = space11 - cName.length();
						String name2 = payment.getCardname();
						int space31 = space21 - name2.length();
	
						cName += repeat(" ", space31) + name2;
						printer.write(cName.getBytes());
						
						// only the first four digits of the card number are printed
						String cardNo = app.getResources().getString(R.string.text_receipt_cardno) + ": ";
						int space13 = 48;
						int space23 = space13 - cardNo.length();
						int extraSpace;
						// extraSpace caps the shown prefix at the card number's length, so "12"
						// prints "12-xxxx-xxxx-xxxx" and "1234567890" prints
						// "1234-xxxx-xxxx-xxxx".
						if( payment.getCardno().length() < 4 ) {
							extraSpace = payment.getCardno().length();
						} else {
							extraSpace = 4;
						}
						String cardNo2 = payment.getCardno().substring(0, extraSpace) + "-xxxx-xxxx-xxxx";
						int space33 = space23 - cardNo2.length();
	
						cardNo += repeat(" ", space33) + cardNo2;
						printer.write(cardNo.getBytes());
					} else if ( "E".equals(payMethod.getType()) ) {
						// Type E prints only the payment row.
						String paymentText = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						int space10 = 48;
						int space20 = space10 - paymentText.length();
						String paymentText2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						int space30 = space20 - paymentText2.length();
	
						String paymentLine = paymentText + repeat(" ", space30) + paymentText2;
						
						
						if ( paymentLine.length() > 48 ) {
							printer.printLine(paymentText);
							paymentLine = repeat(" ", 48 - paymentText2.length()) + paymentText2;
							printer.write(paymentLine.getBytes());
						}else{
							printer.write(paymentLine.getBytes());
						}
					} else if ( "CR".equals(payMethod.getType()) ) {
						// Type CR prints the due date before the payment row.
						String duedate = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
						int spaceDue = 48;
						int space21 = spaceDue - duedate.length();
						String duedate2 = app.getDateFormat().format(payment.getDueDate());
						int space31 = space21 - duedate2.length();
	
						duedate += repeat(" ", space31) + duedate2;
						printer.write(duedate.getBytes());
						
						String paymentText = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						int space10 = 48;
						int space20 = space10 - paymentText.length();
						String paymentText2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						int space30 = space20 - paymentText2.length();
	
						String paymentLine = paymentText + repeat(" ", space30) + paymentText2;
						
						
						if ( paymentLine.length() > 48 ) {
							printer.printLine(paymentText);
							paymentLine = repeat(" ", 48 - paymentText2.length()) + paymentText2;
							printer.write(paymentLine.getBytes());
						}else{
							printer.write(paymentLine.getBytes());
						}
					} else if ( "Q".equals(payMethod.getType()) ) {
						// Type Q prints only the payment row, in the same layout as E.
						String paymentText = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
						int space10 = 48;
						int space20 = space10 - paymentText.length();
						String paymentText2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
						int space30 = space20 - paymentText2.length();
	
						String paymentLine = paymentText + repeat(" ", space30) + paymentText2;
						
						
						if ( paymentLine.length() > 48 ) {
							printer.printLine(paymentText);
							paymentLine = repeat(" ", 48 - paymentText2.length()) + paymentText2;
							printer.write(paymentLine.getBytes());
						}else{
							printer.write(paymentLine.getBytes());
						}
					}								
				} else {	
					// With prices hidden the whole totals and payment section reduces to the total
					// quantity row.
					String totalQuantity = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					int space5 = 1;
					String totalQuantity2 = app.getQuantityFormat().format(sales.getTotalQuantity());
					
					totalQuantity += repeat(" ", space5) + totalQuantity2;
					printer.printLine(totalQuantity);
				}
				
				// Earned and redeemed points print whether or not prices are shown, each preceded
				// by a blank 48-space row and only when nonzero.
				if ( sales.getEarningPoint()!= 0){
					printer.write(repeat(" ", 48).getBytes());
					String earn = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
					int spaceEarn = 1;
					String earn2 = String.valueOf(sales.getEarningPoint());

					earn += repeat(" ", spaceEarn) + earn2;
					printer.printLine(earn);					
				}
				
				if ( sales.getDiscountPoint() != 0){
					printer.write(repeat(" ", 48).getBytes());
					String dis = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
					int spaceDis = 1;
					String dis2 = String.valueOf(sales.getDiscountPoint());

					dis += repeat(" ", spaceDis) + dis2;
					printer.printLine(dis);					
				}
				
				printer.write(repeat(" ", 48).getBytes());
				// The footer prints only when set and non-empty, followed by one more blank row
				// before the cut.
				if ( app.getReceiptFooter()!=null && !app.getReceiptFooter().isEmpty() ) {
					printer.printLine(app.getReceiptFooter());
				}
				
				printer.write(repeat(" ", 48).getBytes());

				// paper cut (GS V)
				try{
					// The cut has its own try so a failure there is only logged to the stack
					// trace.
					byte[] format = { 29, 86, 66, 0 };
					printer.sendCommand(format);
				}catch(Exception e) { e.printStackTrace(); }
			} catch(Exception e) {
				// String.valueOf keeps a null exception message loggable as the text "null".
				Log.e(getClass().getName(),String.valueOf(e.getMessage()));
			}
			// Closing runs after both success and a caught failure, then the printer reference is
			// dropped.
			printer.close();
			printer=null;
		}else {
			Log.e(getClass().getName(),"cannot connect to printer");
		}
	}
	
	/**
	 * Returns var concatenated length times; zero or negative lengths yield an empty string, which
	 * the padding code relies on when text overflows 48 characters.
	 */
	public String repeat(String var, int length) {
		StringBuilder test = new StringBuilder();
		for(int i=1;i<=length;i++){
			test.append(var);
		}
		return test.toString();
	}
	
	public User getCashier() {
		return cashier;
	}

	/**
	 * Controls whether prices, discounts, taxes, totals and payment rows are printed.
	 */
	public boolean showPrices() {
		return showPrices;
	}

	public void setCashier(User cashier) {
		this.cashier = cashier;
	}

	/**
	 * Selects between original receipt with drawer kick and copy with banner.
	 */
	public void setCopy(boolean copy) {
		this.copy = copy;
	}
	/**
	 * Compared with equals in print when logo printing is on.
	 */
	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	/**
	 * Its type chooses which payment block print writes.
	 */
	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}
	/**
	 * Read through showPrices at each price-dependent step of print.
	 */
	public void setShowPrices(boolean showPrices) {
		this.showPrices = showPrices;
	}
	
	
}
