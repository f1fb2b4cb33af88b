/*
 * Prints a sales receipt on a Bluetooth printer in a 48-column layout. Setters supply the copy
 * flag, logo path, payment method, price visibility and cashier before print() is called. print()
 * connects and writes an optional logo, the store and customer header, each sale line with wrapped
 * text, the totals, a payment block chosen by the payment method type, loyalty points and the
 * footer. It then disconnects on the calling thread. payMethod is read whenever prices are shown,
 * and imagePath whenever logo printing is enabled, so both must be set in those cases.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import escpos.PrinterCommands;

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

public class ReceiptPrinter26 {
	private bluetooth.BluetoothPrinter printer;
	private BluetoothDevice device;
	private Sales sales;
	/**
	 * When true, a centered copy banner is printed under the header.
	 */
	private boolean copy = false;
	private iReapApplication app;
	private String imagePath;
	private PayMethod payMethod;
	/**
	 * When false, unit prices, line amounts, discounts, per-item tax, money totals and the payment
	 * block are left out; only quantities and the total quantity print.
	 */
	private boolean showPrices;
	private DecimalFormat quantityFormat = new DecimalFormat("##.##");
	private User user;
	public User getUser() {
		return user;
	}

	public boolean showPrices() {
		return showPrices;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}

	public void setShowPrices(boolean showPrices) {
		this.showPrices = showPrices;
	}

	public ReceiptPrinter26(BluetoothDevice device,
			Sales sales, iReapApplication app) {
		super();
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.printer = new BluetoothPrinter();
	}

	public void print(){
		if(printer.connect(this.device)){
			try {
				printer.initialize();
				// The logo prints only when enabled, with a non-empty path that differs from the
				// app's setting summary string. If no file exists at the path, the logo is skipped
				// without any message.
				if(app.getPrintLogo() && !imagePath.equals("") && !imagePath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))){
					byte[] imagePrefix = PrinterCommands.LOGO_PREFIX;

					BitmapFactory.Options options = new BitmapFactory.Options();
					// ARGB_4444 uses two bytes per pixel, half of ARGB_8888, which keeps the
					// decoded logo smaller in memory.
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
					options.inPurgeable = true;
					options.inInputShareable = true;
					File f = new File(imagePath);
					if(f.exists()){
						//get logo 
						FileInputStream in = new FileInputStream(f);
						Bitmap b = BitmapFactory.decodeStream(in, null, options);
						in.close();

						// The prefix, suffix and trailer commands are sent even when decoding
						// returns null, so only the image itself is skipped.
						printer.sendCommand(imagePrefix);
						if (b != null) printer.printImage(b);

						//Reclaim the bitmap memory explicitly.
						if (b != null && !b.isRecycled()) {
							b.recycle();
						}
						printer.sendCommand(PrinterCommands.LOGO_SUFFIX);
						printer.sendCommand(PrinterCommands.LOGO_TRAILER);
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

				printer.printLine("================================================");
				if(app.getPrintStoreTax()){
					printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id)+": "+app.getStoreTax());
				}
				printer.printLine(app.getResources().getString(R.string.text_receipt_date)+": "+app.getDateFormat().format(this.sales.getDocDate()));

				// The transaction line uses the time of printing, unlike the date above, which
				// comes from the sale document.
				if(app.getPrintedDate()){
					Date now = new Date();
					printer.printLine(app.getResources().getString(R.string.text_receipt_transaction)+": "+app.getDateTimeFormat().format(now));
				}
				printer.printLine(app.getResources().getString(R.string.text_receipt_salesno)+": "+this.sales.getDocNum());
				if(this.sales.getHoldNo()!=null && !this.sales.getHoldNo().isEmpty()){
					printer.printLine(app.getResources().getString(R.string.text_printorder_name)+": "+this.sales.getHoldNo());
				}
				// The cashier line needs both the app setting and a user set through setUser.
				if(app.getPrintUserLogin() && this.getUser()!=null){
					printer.printLine(app.getResources().getString(R.string.text_receipt_cashier)+": "+this.getUser().getFullName());
				}
				if(this.sales.getPartner() != null){

					printer.printLine(app.getResources().getString(R.string.text_receipt_customer)+": "+this.sales.getPartner().getName());
					// Each customer address part gets its own line, and null or empty parts are
					// skipped.
					if(app.getPrintCustomerAddress()){
						if(this.sales.getPartner().getAddress()!=null && !this.sales.getPartner().getAddress().isEmpty())
							printer.printLine(this.sales.getPartner().getAddress());
						if(this.sales.getPartner().getCity()!=null && !this.sales.getPartner().getCity().isEmpty()){
							printer.printLine(this.sales.getPartner().getCity());
						}
						if(this.sales.getPartner().getState()!=null && !this.sales.getPartner().getState().isEmpty())
							printer.printLine(this.sales.getPartner().getState());
						if(this.sales.getPartner().getCountry()!=null && !this.sales.getPartner().getCountry().isEmpty()){
							printer.printLine(this.sales.getPartner().getCountry());
						}
						if(this.sales.getPartner().getPostal()!=null && !this.sales.getPartner().getPostal().isEmpty()){
							printer.printLine(this.sales.getPartner().getPostal());
						}
					}
				}


				printer.printLine("================================================");
				if(copy){
					String hd = "* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *";
					// Centers the banner: a 20-character banner gets (48-20)/2 = 14 leading
					// spaces.
					String fill = this.repeat(" ", (48-hd.length())/2);
					printer.printLine(fill+"* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *");
					printer.printLine("================================================");
				}

				for (Sales.Line line : this.sales.getLines()) {
					if(app.getPrintItemCode()){
						printer.printLine(line.getArticle().getItemCode());
					}
					String itemGroup = "";
					String name= line.getArticle().getDescription();
					String remainText="";
					// Splits the description into 48-character rows, so 100 characters print as
					// 48, 48 and 4. An empty description prints no row.
					while(!name.isEmpty()){
						if(name.length()>48){
							itemGroup = name.substring(0, 48);
							remainText = name.substring(48);
							name=remainText;
						}
						else{
							itemGroup=name;
							remainText="";
							name="";
						}
						printer.printLine(itemGroup);
					}

					String price ="";
					if(this.showPrices()){
						price = "  "+app.getQuantityFormat().format(line.getQuantity())+ " "+line.getArticle().getUom()+" x "+ app.getAmountFormat().format(line.getPrice());
					}else{
						price = "  "+app.getQuantityFormat().format(line.getQuantity())+ " "+line.getArticle().getUom();
					}
					// The quantity and unit, plus the unit price when shown, sit on the left, and
					// the line amount is right-aligned. For example, a 30-character left part and
					// a 10-character amount leave len 8, giving exactly 48 columns.
					int len = 48 -price.length();
					String amount="";
					if(this.showPrices()){
						amount= app.getAmountFormat().format(line.getGrossAmount());
					}
					len = len - amount.length();
					String repeat =this.repeat(" ",len);
					String full = price+repeat+amount;
					// When both parts do not fit, the left part gets its own row and the amount is
					// right-aligned on the next. Without prices the amount is empty, so this only
					// happens once the left part alone reaches 48 characters.
					if(full.length()>48 || len<=0){
						printer.printLine(price);
						price = this.repeat(" ",(48 -(amount.length())))+amount;				
						printer.printLine(price);
					}else{
						printer.printLine(full);
					}
					if(this.showPrices()){
						if(line.getDiscount() !=0){
							price = app.getResources().getString(R.string.text_receipt_discount)+ " ("+app.getAmountFormat().format(line.getDiscount())+")";
							printer.printLine(price);
						}
						if(app.getPrintTaxPerItem()){
							// Values within 0.0001 of zero count as zero, here and in the totals
							// below, so floating-point leftovers do not print a row.
							if(!(Math.abs(line.getTax()) < .0001)){
								price = app.getResources().getString(R.string.text_receipt_tax)+ ": "+app.getAmountFormat().format(line.getTax());
								printer.printLine(price);
							}
						}
					}
					if(app.getPrintSalesTeam()){
						if(line.getTeam1()!=null){
							// Falls back to the member's email when the full name is blank; the
							// same rule applies to the second team member.
							if(!line.getTeam1().getFullName().trim().isEmpty())
								printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
							else
								printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
						}
						if(line.getTeam2()!=null){
							if(!line.getTeam2().getFullName().trim().isEmpty())
								printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
							else
								printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
						}
					}
					if(app.getPrintNote()){
						if(line.getNote() !=null && !line.getNote().isEmpty()){
							// The note gets a "*) " marker and is split at newlines. Each piece is
							// wrapped at 48 columns like the description, and empty pieces from
							// blank lines print nothing.
							String note = "*) "+ line.getNote();
							for (String str: note.split("\n")) {
								itemGroup = str;
								while(!itemGroup.isEmpty()){
									if(itemGroup.length()>48){
										name = itemGroup.substring(0, 48);
										remainText = itemGroup.substring(48);
										itemGroup=remainText;
									}
									else{
										name=itemGroup;
										remainText="";
										itemGroup="";
									}
									printer.printLine(name);
								}
							}
						}
					}
				}
				printer.printLine("================================================");
				String price;
				if(this.showPrices()){
					// The gross amount is shown only when it differs from the net amount, or when
					// tax or the service charge is nonzero.
					if(!(Math.abs(this.sales.getGrossAmount()-this.sales.getNetAmount()) < .0001)  || !(Math.abs(this.sales.getTax()) < .0001) || !(Math.abs(this.sales.getServiceCharge()) < .0001)){
						price = app.getResources().getString(R.string.text_receipt_grossamount)+": ";
						int len = 48 - price.length();
						String dis = app.getAmountFormat().format(this.sales.getGrossAmount());
						price += this.repeat(" ", len-dis.length())+dis;
						printer.printLine(price);
					}

					if(!(Math.abs(this.sales.getDiscountAllItem()) < .0001)){
						price = app.getResources().getString(R.string.text_receipt_discount)+": ";
						int len = 48 - price.length();
						// Discounts print in parentheses, right-aligned after their label.
						String dis = "("+app.getAmountFormat().format(this.sales.getDiscountAllItem())+")";					
						price += this.repeat(" ", len-dis.length())+dis;
						printer.printLine(price);
					}

					if(!(Math.abs(this.sales.getDiscTotal()) < .0001)){
						price = app.getResources().getString(R.string.text_receipt_discount_total)+": ";
						int len = 48 - price.length();
						String dis = "("+app.getAmountFormat().format(this.sales.getDiscTotal())+")";	
						String total = price + this.repeat(" ", len-dis.length())+dis;
						printer.printLine(total);
					}
					if(!(Math.abs(this.sales.getDiscountAmountPoint()) < .0001)){
						price = app.getResources().getString(R.string.text_receipt_discount_poin)+": ";
						int len = 48 - price.length();
						String dis = "("+app.getAmountFormat().format(this.sales.getDiscountAmountPoint())+")";	
						String total = price + this.repeat(" ", len-dis.length())+dis;
						printer.printLine(total);
					}
					if(!(Math.abs(this.sales.getServiceCharge()) < .0001)){
						price = app.getDeviceStore().getServiceChargeText()+": ";
						int len = 48 - price.length();
						String dis = app.getAmountFormat().format(this.sales.getServiceCharge());					
						price += this.repeat(" ", len-dis.length())+dis;
						printer.printLine(price);
					}
					// The tax row sums the sale tax and the service charge tax, and prints only
					// when that sum is nonzero.
					if(!(Math.abs(this.sales.getTax()+this.sales.getServiceChargeTax()) < .0001)){
						price = app.getResources().getString(R.string.text_receipt_tax)+": ";
						int len = 48 - price.length();
						String dis = app.getAmountFormat().format(this.sales.getTax()+this.sales.getServiceChargeTax());					
						price += this.repeat(" ", len-dis.length())+dis;
						printer.printLine(price);
					}

					price = app.getResources().getString(R.string.text_receipt_totalamount)+": ";
					int len = 48 - price.length();
					String dis = app.getCurrencyCode()+" "+app.getAmountFormat().format(this.sales.getTotalAmount());					
					price += this.repeat(" ", len-dis.length())+dis;
					printer.printLine(price);

					price = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
					dis = app.getQuantityFormat().format(this.sales.getTotalQuantity());					
					// The total quantity follows its label after a single space, not
					// right-aligned.
					price += this.repeat(" ", 1)+dis;
					printer.printLine(price);
					//payment
					Payment pay = this.sales.getPayment();
					// The payment block depends on the type. "T" prints the paid amount and
					// change; "C" adds the cardholder and a masked card number. "E" and "Q" print
					// the paid amount only, and "CR" prints the due date first. Any other type
					// prints no payment lines.
					if("T".equals(this.payMethod.getType())){
						String payment ="";
						price = app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName())+ " : ";
						len = 48 - price.length();
						dis = app.getCurrencyCode()+" "+app.getAmountFormat().format(pay.getPaid());					
						payment += price + this.repeat(" ", len-dis.length())+dis;
						// A long label overflows: a 40-character label and a 14-character amount
						// give padding -6, which repeat turns into nothing, making 54 characters.
						// The label then prints alone and the amount follows with 34 leading
						// spaces.
						if(payment.length()>48)							
						{
							printer.printLine(price);
							len =  48- dis.length();
							payment = this.repeat(" ", len)+dis;
							printer.printLine(payment);
						}
						else{
							printer.printLine(payment);
						}


						if(!(Math.abs(pay.getChanges()) < .0001)){
							price = app.getResources().getString(R.string.text_receipt_change)+": ";
							len = 48 - price.length();
							dis = app.getCurrencyCode()+" "+app.getAmountFormat().format(pay.getChanges());					
							price += this.repeat(" ", len-dis.length())+dis;
							printer.printLine(price);
						}
					}else if("C".equals(this.payMethod.getType())){
						price = app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName())+ " : ";
						len = 48 - price.length();
						dis = app.getCurrencyCode()+" "+app.getAmountFormat().format(pay.getPaid());					
						String payment = price + this.repeat(" ", len-dis.length())+dis;
						if(payment.length()>48)							
						{
							printer.printLine(price);
							len =  48- dis.length();
							payment = this.repeat(" ", len)+dis;
							printer.printLine(payment);
						}
						else{
							printer.printLine(payment);
						}

						price = app.getResources().getString(R.string.text_receipt_cardholder)+ ": ";
						len = 48 - price.length();
						dis = pay.getCardname();					
						price += this.repeat(" ", len-dis.length())+dis;
						printer.printLine(price);

						price = app.getResources().getString(R.string.text_receipt_cardno)+ ": ";
						len = 48 - price.length();
						// Keeps at most the first four characters, so "1234567890123456" prints as
						// "1234-xxxx-xxxx-xxxx", and a two-character number keeps both characters.
						int s = pay.getCardno().length() < 4 ? pay.getCardno().length() : 4;
						dis = pay.getCardno().substring(0,s)+"-xxxx-xxxx-xxxx";					
						price += this.repeat(" ", len-dis.length())+dis;
						printer.printLine(price);
					}else if("E".equals(this.payMethod.getType())){
						price = app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName())+ " : ";
						len = 48 - price.length();
						dis = app.getCurrencyCode()+" "+app.getAmountFormat().format(pay.getPaid());					
						String payment = price + this.repeat(" ", len-dis.length())+dis;
						if(payment.length()>48)							
						{
							printer.printLine(price);
							len =  48- dis.length();
							payment = this.repeat(" ", len)+dis;
							printer.printLine(payment);
						}
						else{
							printer.printLine(payment);
						}						
					}else if("CR".equals(this.payMethod.getType())){

						// For the "CR" type, the due date is right-aligned before the paid amount.
						price = app.getResources().getString(R.string.form_text_paycr_duedate)+ ": ";
						len = 48 - price.length();
						String date = app.getDateFormat().format(pay.getDueDate());	
						price += this.repeat(" ", len-date.length())+date;
						printer.printLine(price);

						price = app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName())+ " : ";
						len = 48 - price.length();
						dis = app.getCurrencyCode()+" "+app.getAmountFormat().format(pay.getPaid());					
						String payment = price + this.repeat(" ", len-dis.length())+dis;
						if(payment.length()>48)							
						{
							printer.printLine(price);
							len =  48- dis.length();
							payment = this.repeat(" ", len)+dis;
							printer.printLine(payment);
						}
						else{
							printer.printLine(payment);
						}												
					}else if("Q".equals(this.payMethod.getType())){
						price = app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName())+ " : ";
						len = 48 - price.length();
						dis = app.getCurrencyCode()+" "+app.getAmountFormat().format(pay.getPaid());					
						String payment = price + this.repeat(" ", len-dis.length())+dis;
						if(payment.length()>48)							
						{
							printer.printLine(price);
							len =  48- dis.length();
							payment = this.repeat(" ", len)+dis;
							printer.printLine(payment);
						}
						else{
							printer.printLine(payment);
						}						
					}
				}
				else{
					// Without prices, only the total quantity is printed here.
					price = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
					String dis = app.getQuantityFormat().format(this.sales.getTotalQuantity());					
					price += this.repeat(" ", 1)+dis;
					printer.printLine(price);
				}
				if(this.sales.getEarningPoint() !=0){
					// Each points line is preceded by a 48-space row that separates it from the
					// block above.
					printer.write(this.repeat(" ", 48).getBytes());
					price = app.getResources().getString(R.string.text_receipt_earn_poin)+": ";
					String dis = String.valueOf(this.sales.getEarningPoint());					
					price += this.repeat(" ", 1)+dis;
					printer.printLine(price);
				}
				if(this.sales.getDiscountPoint() !=0){
					printer.write(this.repeat(" ", 48).getBytes());
					price = app.getResources().getString(R.string.text_receipt_redeem_poin)+": ";
					String dis = String.valueOf(this.sales.getDiscountPoint());					
					price += this.repeat(" ", 1)+dis;
					printer.printLine(price);
				}
				// A blank row separates the body from the footer.
				price= this.repeat(" ", 48);
				printer.printLine(price);
				if(this.app.getReceiptFooter()!=null && !this.app.getReceiptFooter().isEmpty()){
					printer.printLine(this.app.getReceiptFooter());
				}

				printer.printLine("");
				printer.printLine("");
				printer.finishPrint();
			} catch (Exception e) {
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			}        
			// Disconnects on the calling thread right after printing, even after a logged failure.
			// The field is then null, so each instance serves one print() call.
			printer.disconnect();
			printer = null;
		} 
		else {
			Log.e(this.getClass().getName(), "cannot connect to printer");
		}
	}


	/**
	 * Returns s joined n times; n of zero or less gives an empty string, which turns a negative
	 * padding count into no padding.
	 */
	public String repeat(String s, int n) {
		StringBuffer sb = new StringBuffer();
		for(int i = 1;i<= n;i++) {
			sb.append(s);
		}

		return sb.toString();
	}

}
