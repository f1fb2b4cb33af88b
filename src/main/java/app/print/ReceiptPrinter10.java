/*
 * Prints one sale as a text receipt on a Bluetooth printer, laid out for 32-character lines. The
 * caller builds it with the device, sale and application, sets the cashier, copy flag, logo path,
 * pay method and price flag through the setters, and then calls printReceipt. printReceipt
 * connects and writes, in order, the logo, store header, sale details, item lines, totals,
 * payment, points and footer, and then disconnects. Store settings and number and date formats are
 * read from the application object at each use, while item and total values come from the sale.
 * Right alignment is done by padding with repeatString.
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

/**
 * Holds one sale and its print options; the Bluetooth connection object is created in the
 * constructor and released once printing ends.
 */
public class ReceiptPrinter10 {

	private bluetooth.BluetoothPrinter printer;
	private BluetoothDevice printerDevice;
	private Sales sales;
	private iReapApplication application;
	private String logoPath;
	private PayMethod payMethod;
	/**
	 * When false, which is the default, item lines show only quantity and unit, and the totals,
	 * discounts, tax and payment block is replaced by the total quantity alone.
	 */
	private boolean showPrices;
	/**
	 * Off unless setShowCopy(true) is called; when on, a centred copy banner is printed under the
	 * header.
	 */
	private boolean showCopy = false;
	private DecimalFormat decimalFormat = new DecimalFormat("##.##");
	/**
	 * Optional; when null, the cashier line is left out even if the user-login print setting is
	 * on.
	 */
	private User cashier;
	
	public ReceiptPrinter10(BluetoothDevice device, Sales sales, iReapApplication app){

		printerDevice = device;
		this.sales = sales;
		application = app;
		// Only the connection object is made here; nothing is sent to the device until
		// printReceipt connects.
		printer = new bluetooth.BluetoothPrinter();

	}
	
	public void printReceipt(){

		// A failed connection is only logged in the else branch below, so nothing is printed and
		// no exception reaches the caller.
		boolean isConnected = printer.connect(printerDevice);

		if (isConnected) {
			try {
				printer.initialize();
				printer.printLine("");

				if (application.getPrintLogo()) {
					// The logo is printed only when the setting is on and the path is non-empty
					// and differs from the setting_summary_pathLogo string resource; a path whose
					// file does not exist is skipped without any message.
					if ((logoPath!=null) && !"".equals(logoPath) && !logoPath.equals(application.getResources().getString(R.string.setting_summary_pathLogo))) {		

						BitmapFactory.Options opts = new BitmapFactory.Options();
						// ARGB_4444 keeps each pixel in two bytes, half of what ARGB_8888 needs,
						// which lowers memory use while the logo is decoded.
						opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
						opts.inPurgeable = true;
						opts.inInputShareable = true;

						File f = new File(logoPath);					
						if (f.exists()) {
							FileInputStream image = new FileInputStream(f);
							// If decoding fails, logo is null: the image is skipped, but the
							// alignment commands and the line feed are still sent.
							Bitmap logo = BitmapFactory.decodeStream(image, null, opts);		
							image.close();
							printer.sendCommand(escpos.PrinterCommands.ALIGN_CENTER);
							if (logo != null) printer.printImage(logo);
							// Recycling frees the bitmap's pixel memory as soon as it has been
							// sent, because the bitmap is not used again.
							if (logo != null && !logo.isRecycled()) logo.recycle();
							// Resets alignment so the header text that follows is not centred.
							printer.sendCommand(escpos.PrinterCommands.ALIGN_LEFT);
							printer.sendCommand(escpos.PrinterCommands.LINE_FEED);
						}

					}
				}

				if (!"".equals(application.getPrintHeaderTitle())) printer.printLine(application.getPrintHeaderTitle());
				printer.printLine(application.getStoreName());
				if (application.getPrintStoreAddress()) {
					if ((application.getStoreStreet()!=null) && !"".equals(application.getStoreStreet()))  printer.printLine(application.getStoreStreet());
					if ((application.getStoreCity()!=null) && !"".equals(application.getStoreCity())) printer.printLine(application.getStoreCity());
					if ((application.getStoreState()!=null) && !"".equals(application.getStoreState())) printer.printLine(application.getStoreState());
					if ((application.getStoreCountry()!=null) && !"".equals(application.getStoreCountry()))  printer.printLine(application.getStoreCountry());
					if ((application.getStorePhone()!=null) && !"".equals(application.getStorePhone())) printer.printLine(application.getStorePhone());
				}
				printer.printLine("================================");
				if (application.getPrintStoreTax()) {
					printer.printLine(application.getResources().getString(R.string.text_receipt_tax_id)+": "+ application.getStoreTax());
				}
				// The date line uses the sale's document date, while the optional transaction line
				// below stamps the current time of printing.
				printer.printLine(application.getResources().getString(R.string.text_receipt_date)+": "+application.getDateFormat().format(sales.getDocDate()));
				if (application.getPrintedDate()) {
					printer.printLine(application.getResources().getString(R.string.text_receipt_transaction)+": "+application.getDateTimeFormat().format(new Date()));	
				}
				printer.printLine(application.getResources().getString(R.string.text_receipt_salesno)+": "+sales.getDocNum());
				// The hold number is printed only when it is neither null nor empty.
				if ((sales.getHoldNo()!=null) && !sales.getHoldNo().isEmpty()) {
					printer.printLine(application.getResources().getString(R.string.text_printorder_name)+": "+sales.getHoldNo());
				}
				if ((application.getPrintUserLogin()) && (getCashier()!=null)) printer.printLine(application.getResources().getString(R.string.text_receipt_cashier)+": "+getCashier().getFullName());
				if (sales.getPartner()!=null) {
					printer.printLine(application.getResources().getString(R.string.text_receipt_customer)+": "+sales.getPartner().getName());				
					if (application.getPrintCustomerAddress()) {
						if ((sales.getPartner().getAddress()!=null) && !sales.getPartner().getAddress().isEmpty())  printer.printLine(sales.getPartner().getAddress());
						if ((sales.getPartner().getCity()!=null) && !sales.getPartner().getCity().isEmpty())  printer.printLine(sales.getPartner().getCity());				
						if ((sales.getPartner().getState()!=null) && !sales.getPartner().getState().isEmpty())  printer.printLine(sales.getPartner().getState());				
						if ((sales.getPartner().getCountry()!=null) && !sales.getPartner().getCountry().isEmpty())  printer.printLine(sales.getPartner().getCountry());
						if ((sales.getPartner().getPostal()!=null) && !sales.getPartner().getPostal().isEmpty())  printer.printLine(sales.getPartner().getPostal());
					}
				}
				printer.printLine("================================");

				if (showCopy) {
					String line = "* * * "+application.getResources().getString(R.string.text_receipt_copy)+" * * *";					
					// The banner is centred by left padding: a 20-character banner gets (32 - 20)
					// / 2 = 6 spaces. A banner longer than 32 gives a negative count, and
					// repeatString then adds no padding.
					int jumSpace = (32 - line.length()) / 2;									
					printer.printLine(repeatString(" ", jumSpace)+line);
					printer.printLine("================================");
				}				

				// Each sale line prints, in order, the optional item code, the wrapped
				// description, the quantity and amount line, then the discount and tax, the sales
				// team and the note.
				for (Sales.Line sl:sales.getLines()){
					if (application.getPrintItemCode()) printer.printLine(sl.getArticle().getItemCode());
					String articleDesc = sl.getArticle().getDescription();
					// Wraps the description into 32-character pieces, so a 70-character
					// description prints as lines of 32, 32 and 6 characters; an empty description
					// prints nothing.
					while (articleDesc.length()>0) {						
						String articleText ="";
						if (articleDesc.length()>32) {
							articleText = articleDesc.substring(0, 32);
							articleDesc = articleDesc.substring(32);
						}else {
							articleText = articleDesc;
							articleDesc = "";
						}
						printer.printLine(articleText);
					}

					String buyDesc = null;			
					if (getShowPrices()) {
						buyDesc = "  "+application.getQuantityFormat().format(sl.getQuantity())+" "+sl.getArticle().getUom()+" x "+application.getAmountFormat().format(sl.getPrice());
					}else {
						buyDesc = "  "+application.getQuantityFormat().format(sl.getQuantity())+" "+sl.getArticle().getUom();
					}
					// The amount is right-aligned by filling the gap with spaces. For example, "
					// 2 pcs x 5.00" (14 characters) with amount "10.00" (5) gets 32 - 14 - 5 = 13
					// spaces, which fills exactly 32 columns.
					int buyDescLength = buyDesc.length();				
					int jumSpace = 32 - buyDescLength;
					String amount = "";
					if (getShowPrices()) amount = application.getAmountFormat().format(sl.getGrossAmount());
					int amtLength = amount.length();
					jumSpace = jumSpace - amtLength;
					String resLine = buyDesc + repeatString(" ", jumSpace) + amount;						
					// At least one space must separate the text and the amount. Otherwise the
					// description goes on its own line and the amount is right-aligned on the next
					// one; when prices are hidden the amount is empty, so that second line holds
					// only spaces.
					if ((resLine.length()<=32) && (jumSpace>0)) {
						printer.printLine(resLine);
					}else {
						printer.printLine(buyDesc);
						String jspc = repeatString(" ", 32-amount.length());
						printer.printLine(jspc+amount);
					}

					if (getShowPrices()) {
						// The item discount is shown in parentheses whenever it is non-zero. Tax
						// per item is compared with a 0.0001 tolerance, so rounding leftovers do
						// not print a zero-tax line.
						if (sl.getDiscount()!=0) {
							String line = application.getResources().getString(R.string.text_receipt_discount)+" ("+application.getAmountFormat().format(sl.getDiscount())+")";
							printer.printLine(line);
						}

						if ((application.getPrintTaxPerItem()) && !(Math.abs(sl.getTax())<0.0001)) {
							String line = application.getResources().getString(R.string.text_receipt_tax)+": "+application.getAmountFormat().format(sl.getTax());
							printer.printLine(line);
						}
					}
					if (application.getPrintSalesTeam()) {					

						if (sl.getTeam1()!=null) {							
							// Each team member is printed by full name, or by email when the full
							// name is blank after trimming; a null team slot prints nothing.
							if (!sl.getTeam1().getFullName().trim().isEmpty()) printer.printLine(application.getResources().getString(R.string.text_print_team1, sl.getTeam1().getFullName()));
							else printer.printLine(application.getResources().getString(R.string.text_print_team1, sl.getTeam1().getEmail()));
						}

						if (sl.getTeam2()!=null) {
							if (!sl.getTeam2().getFullName().trim().isEmpty()) printer.printLine(application.getResources().getString(R.string.text_print_team2, sl.getTeam2().getFullName()));
							else printer.printLine(application.getResources().getString(R.string.text_print_team2, sl.getTeam2().getEmail()));
						}

					}

					if (application.getPrintNote()) {
						if ((sl.getNote()!=null) && !sl.getNote().isEmpty()) {							
							// The note is prefixed with "*) ", split on newlines and each piece
							// wrapped at 32 characters, so "abc\ndef" prints "*) abc" and "def".
							// Empty pieces left by consecutive newlines print no line.
							for (String note:("*) "+sl.getNote()).split("\n")) {
								while (!note.isEmpty()) {
									String noteText = "";
									if (note.length()>32) {
										noteText = note.substring(0, 32);
										note = note.substring(32);
									}else {
										noteText = note;
										note = "";
									}
									printer.printLine(noteText);
								}
							}
						}
					}
				}

				printer.printLine("================================");
				if (getShowPrices()) {
					// The gross amount line is left out only when gross equals net and both tax
					// and service charge are zero, each within 0.0001; if any of these differs, it
					// is printed.
					if (!((Math.abs(sales.getGrossAmount()-sales.getNetAmount())<0.0001)&&
							(Math.abs(sales.getTax())<0.0001)&&
							(Math.abs(sales.getServiceCharge())<0.0001))) {
						String totalDesc = application.getResources().getString(R.string.text_receipt_grossamount)+": ";
						int totalDescLength = totalDesc.length();
						int jumSpace = 32 - totalDescLength;
						String total = application.getAmountFormat().format(sales.getGrossAmount());							
						int max_sp = jumSpace - total.length();
						printer.printLine(totalDesc+repeatString(" ", max_sp)+total);					
					}

					// The item, total and point discounts each print only when non-zero. Each is
					// shown in parentheses and right-aligned to 32 columns by the same label-width
					// arithmetic.
					if ((!(Math.abs(sales.getDiscountAllItem())<0.0001))) {
						String totalDesc = application.getResources().getString(R.string.text_receipt_discount)+": ";
						int totalDescLength = totalDesc.length();
						int jumSpace = 32 - totalDescLength;
						String total = "("+application.getAmountFormat().format(sales.getDiscountAllItem())+")";							
						int max_sp = jumSpace - total.length();
						printer.printLine(totalDesc+repeatString(" ", max_sp)+total);
					}

					if ((!(Math.abs(sales.getDiscTotal())<0.0001))) {
						String totalDesc = application.getResources().getString(R.string.text_receipt_discount_total)+": ";
						int totalDescLength = totalDesc.length();
						int jumSpace = 32 - totalDescLength;
						String total = "("+application.getAmountFormat().format(sales.getDiscTotal())+")";							
						int max_sp = jumSpace - total.length();
						printer.printLine(totalDesc+repeatString(" ", max_sp)+total);
					}

					if ((!(Math.abs(sales.getDiscountAmountPoint())<0.0001))) {
						String totalDesc = application.getResources().getString(R.string.text_receipt_discount_poin)+": ";
						int totalDescLength = totalDesc.length();
						int jumSpace = 32 - totalDescLength;
						String total = "("+application.getAmountFormat().format(sales.getDiscountAmountPoint())+")";							
						int max_sp = jumSpace - total.length();
						printer.printLine(totalDesc+repeatString(" ", max_sp)+total);
					}

					if (!(Math.abs(sales.getServiceCharge())<0.0001)) {
						// The service charge label comes from the device store settings rather
						// than a string resource.
						String totalDesc = application.getDeviceStore().getServiceChargeText()+": ";
						int totalDescLength = totalDesc.length();
						int jumSpace = 32 - totalDescLength;
						String total = application.getAmountFormat().format(sales.getServiceCharge());
						int nx = jumSpace - total.length();
						printer.printLine(totalDesc+repeatString(" ", nx)+total);
					}

					// The tax line shows the sale tax plus the tax on the service charge, and is
					// printed only when that sum is non-zero.
					if ((!(Math.abs(sales.getTax()+sales.getServiceChargeTax())<0.0001))) {
						String totalDesc = application.getResources().getString(R.string.text_receipt_tax)+": ";
						int totalDescLength = totalDesc.length();
						int jumSpace = 32 - totalDescLength;
						String total = application.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax());							
						int nx = jumSpace - total.length();
						printer.printLine(totalDesc+repeatString(" ", nx)+total);
					}

					String totalDesc = application.getResources().getString(R.string.text_receipt_totalamount)+": ";
					int totalDescLength = totalDesc.length();
					int jumSpace = 32 - totalDescLength;
					// The grand total is always printed and prefixed with the currency code, so
					// its padding is reduced by the code's length too.
					String total = application.getCurrencyCode()+" "+application.getAmountFormat().format(sales.getTotalAmount());
					int nx = jumSpace - total.length();
					printer.printLine(totalDesc+repeatString(" ", nx)+total);				

					String totaldesc = application.getResources().getString(R.string.text_receipt_totalquantity)+": ";
					jumSpace = 32 - totaldesc.length();
					String qty = application.getQuantityFormat().format(sales.getTotalQuantity());
					// The padding computed above is replaced by a fixed single space, so the
					// quantity follows the label directly instead of being right-aligned.
					jumSpace = 1;
					printer.printLine(totaldesc+repeatString(" ", jumSpace)+qty);

					// The payment block depends on the pay method type: "T" adds change, "C" adds
					// the card holder and a masked card number, "CR" starts with the due date, and
					// "E" and "Q" print only the paid amount. Any other type prints no payment
					// lines.
					Payment p = sales.getPayment();
					//=== transfer Method === //
					if ("T".equals(payMethod.getType())) {
						String descx =  application.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+ " : ";						
						jumSpace = 32 - descx.length();
						String totx = application.getCurrencyCode()+" "+application.getAmountFormat().format(p.getPaid());
						String payLine = descx + repeatString(" ", jumSpace-totx.length()) + totx;
						// If label and amount do not fit on one 32-character line, the label is
						// printed alone and the amount right-aligned on the next line.
						if (payLine.length()<=32) {
							printer.printLine(payLine);
						}else {
							printer.printLine(descx);
							String tmx = repeatString(" ", 32-totx.length());
							printer.printLine(tmx+totx);
						}

						// Change is printed only when it is non-zero within 0.0001.
						if (!(Math.abs(p.getChanges())<0.0001)) {
							String changeLabel = application.getResources().getString(R.string.text_receipt_change)+": ";
							jumSpace = 32 - changeLabel.length();
							totx = application.getCurrencyCode()+" "+application.getAmountFormat().format(p.getChanges());
							totx = changeLabel + repeatString(" ", jumSpace-totx.length()) + totx;
							printer.printLine(totx);
						}
					}else if ("C".equals(payMethod.getType())) {
						String descx =  application.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+ " : ";
						jumSpace = 32 - descx.length();
						String totx = application.getCurrencyCode()+" "+application.getAmountFormat().format(p.getPaid());
						String payLine = descx + repeatString(" ", jumSpace-totx.length()) + totx;
						if (payLine.length()<=32) {
							printer.printLine(payLine);
						}else {
							printer.printLine(descx);
							String tmx = repeatString(" ", 32-totx.length());
							printer.printLine(tmx+totx);
						}	

						//cardholder
						String x = application.getResources().getString(R.string.text_receipt_cardholder)+": ";
						// The card holder name is right-aligned after its label; a name too long
						// to fit gets no padding and the line runs past 32 characters.
						jumSpace = 32 - x.length();
						totx = p.getCardname();
						totx = x + repeatString(" ", jumSpace-totx.length()) + totx;
						printer.printLine(totx);

						//cardno
						x = application.getResources().getString(R.string.text_receipt_cardno)+": ";
						jumSpace = 32 - x.length();						
						int lenx = 4;
						// Only the first four characters of the card number are kept and the rest
						// are masked, so "4111222233334444" prints as "4111-xxxx-xxxx-xxxx"; a
						// number shorter than four, such as "12", is kept whole as
						// "12-xxxx-xxxx-xxxx".
						if (p.getCardno().length()<4) lenx = p.getCardno().length();
						totx = p.getCardno().substring(0, lenx)+"-xxxx-xxxx-xxxx";
						totx = x + repeatString(" ", jumSpace-totx.length()) + totx;
						printer.printLine(totx);

					}else if ("E".equals(payMethod.getType())) {
						String descx =  application.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+ " : ";
						jumSpace = 32 - descx.length();
						String totx = application.getCurrencyCode()+" "+application.getAmountFormat().format(p.getPaid());
						String payLine = descx + repeatString(" ", jumSpace-totx.length()) + totx;
						if (payLine.length()<=32) {
							printer.printLine(payLine);
						}else {
							printer.printLine(descx);
							String tmx = repeatString(" ", 32-totx.length());
							printer.printLine(tmx+totx);
						}					
					}else if ("CR".equals(payMethod.getType())) {

						// For credit sales, the due date is printed right-aligned before the paid
						// amount.
						String x = application.getResources().getString(R.string.form_text_paycr_duedate)+": ";
						jumSpace = 32-x.length();
						String totx = application.getDateFormat().format(p.getDueDate());
						jumSpace = jumSpace - totx.length();
						totx = (x + repeatString(" ", jumSpace)) + application.getDateFormat().format(p.getDueDate());
						printer.printLine(totx);

						String descx =  application.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+ " : ";
						jumSpace = 32 - descx.length();
						totx = application.getCurrencyCode()+" "+application.getAmountFormat().format(p.getPaid());
						String payLine = descx + repeatString(" ", jumSpace-totx.length()) + totx;
						if (payLine.length()<=32) {
							printer.printLine(payLine);
						}else {
							printer.printLine(descx);
							String tmx = repeatString(" ", 32-totx.length());
							printer.printLine(tmx+totx);
						}

					}else if ("Q".equals(payMethod.getType())) {
						String descx =  application.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+ " : ";
						jumSpace = 32 - descx.length();
						String totx = application.getCurrencyCode()+" "+application.getAmountFormat().format(p.getPaid());
						String totxx = descx + repeatString(" ", jumSpace-totx.length()) + totx;
						if (totxx.length()<=32) {
							printer.printLine(descx + repeatString(" ", jumSpace-totx.length()) + totx);
						}else {
							printer.printLine(descx);
							String tmx = repeatString(" ", 32-totx.length());
							printer.printLine(tmx+totx);
						}
					}

				}else {
					// Without prices, the totals block is reduced to the total quantity, separated
					// from its label by one space.
					String totaldesc = application.getResources().getString(R.string.text_receipt_totalquantity)+": ";
					int jumSpace = 32 - totaldesc.length();
					String qty = application.getQuantityFormat().format(sales.getTotalQuantity());
					jumSpace = 1;
					printer.printLine(totaldesc+repeatString(" ", jumSpace)+qty);
				}				

				// The earned and redeemed point lines appear only when their counts are non-zero;
				// each is preceded by 32 spaces sent through writeBytes rather than printLine.
				if (sales.getEarningPoint()!=0) {
					printer.writeBytes(repeatString(" ", 32).getBytes());
					String totaldesc = application.getResources().getString(R.string.text_receipt_earn_poin)+": ";
					String qty = String.valueOf(sales.getEarningPoint());
					int jumSpace = 1;
					printer.printLine(totaldesc+repeatString(" ", jumSpace)+qty);
				}

				if (sales.getDiscountPoint()!=0) {
					printer.writeBytes(repeatString(" ", 32).getBytes());
					String totaldesc = application.getResources().getString(R.string.text_receipt_redeem_poin)+": ";
					String qty = String.valueOf(sales.getDiscountPoint());
					int jumSpace = 1;
					printer.printLine(totaldesc+repeatString(" ", jumSpace)+qty);
				}

				// A line of 32 spaces separates the body from the footer.
				printer.printLine(repeatString(" ", 32));

				// The footer is printed as one string with no wrapping, and only when it is set
				// and non-empty.
				if ((application.getReceiptFooter()!=null) && !application.getReceiptFooter().isEmpty()) {
					printer.printLine(application.getReceiptFooter());
				}				

				printer.printLine("");			
				printer.printLine("");
				// The trailing blank lines feed paper past the printed text, and flush pushes any
				// buffered output to the printer before disconnecting.
				printer.flush();				
			}catch (Exception ex) {
				// Any failure while printing is logged by its message only; String.valueOf turns a
				// null message into "null" rather than failing again.
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
			}
			// Disconnect runs after a normal finish and after a caught exception, since it sits
			// outside the try block; the connection object is then dropped.
			printer.disconnect();
			printer = null;
		}else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}

	}

	/**
	 * Concatenates s n times; a zero or negative n leaves the loop unrun and returns an empty
	 * string, which is what keeps the padding steps from failing when text is wider than 32
	 * columns.
	 */
	public String repeatString(String s, int n) {  
		StringBuffer sb = new StringBuffer();  
		for (int i = 1; i <= n; i++) {  
			sb.append(s);  
		}  
		return sb.toString();  
	}  

	
	public User getCashier() {
		return cashier;
	}
	
	public boolean getShowPrices() {
		return showPrices;
	}

	public void setCashier(User cashier) {
		this.cashier = cashier;
	}

	public void setShowCopy(boolean showCopy) {
		this.showCopy = showCopy;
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
