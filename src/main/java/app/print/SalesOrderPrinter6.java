/*
 * Prints a sales order receipt on a Bluetooth printer, laid out for a 32-character line. A caller
 * constructs it with the device, order and application, may call setLogoPath, setSalesman and
 * setShowPrices, and then calls print once. print connects and sends, in order, an optional logo,
 * the store header, the order date, number, salesman and customer, one block per order line, the
 * totals, and the receipt footer. Layout switches come from the application settings throughout.
 * Every section goes through the one BluetoothPrinter, and repeat supplies the space padding that
 * right-aligns amounts.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

import bluetooth.BluetoothPrinter;
import escpos.PrinterCommands;

public class SalesOrderPrinter6 {
	
	/**
	 * Created in the constructor and set to null once print disconnects, so each instance prints
	 * only one receipt; create a new instance for the next one.
	 */
	private BluetoothPrinter printer;
	/**
	 * Stays null unless setSalesman is called, and in that case the salesman line is skipped.
	 */
	private User salesman;
	/**
	 * Defaults to false, so prices, discounts, tax and money totals are left out unless
	 * setShowPrices(true) is called before print.
	 */
	private boolean showPrices;
	private String logoPath;
    private final iReapApplication app;
	private final SalesOrder order;
	private final BluetoothDevice device;

	public SalesOrderPrinter6(BluetoothDevice device, SalesOrder order, iReapApplication app) {
		this.device = device;
		this.order = order;
		this.app = app;
		printer = new BluetoothPrinter();
	}

	public void print() {
		// When the connection fails, the method only logs and returns: nothing is sent and the
		// printer object is kept.
		if (printer.connect(device) == false) {
			Log.e(getClass().getName(),"cannot connect to printer");
		}
		else {
			try {
				printer.initialize();
				
			    // The logo is gated on getPrintLogo(). A path never set through setLogoPath
			    // counts as no logo, like an empty one.
			    if(app.getPrintLogo() == true){
			    	if(logoPath != null && logoPath.equals("") == false){
			    		// A path equal to the text of the setting_summary_pathLogo string resource
			    		// is also treated as no logo.
			    		if(logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo)) == false){
							BitmapFactory.Options options = new BitmapFactory.Options();
				            // ARGB_4444 stores each pixel in 16 bits, half of ARGB_8888, which
				            // keeps the decoded logo smaller in memory.
				            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				            options.inPurgeable = true;
				            options.inInputShareable = true;
				            
						    File file = new File(logoPath);
						    
						    // A missing file skips the logo without a log entry. A read or decode
						    // error throws into the outer catch, which ends the whole receipt, not
						    // just the logo.
						    if(file.exists() == true){
						    	InputStream is = new FileInputStream(file);
					            Bitmap bmp = BitmapFactory.decodeStream(is, null, options);	
					            is.close();
					            						    
							    // The bitmap header command goes out before the image data.
							    printer.sendCommand(PrinterCommands.BITMAP_HEADER);
							    if (bmp != null) printer.printBitmap(bmp);
							    
							    //release bmp
							    if(bmp!=null && !bmp.isRecycled()){
					               bmp.recycle();
					            }
							    
							    // Alignment is switched to center and then to left, so the header
							    // text that follows starts left-aligned.
							    printer.sendCommand(PrinterCommands.ALIGN_CENTER);
							    printer.sendCommand(PrinterCommands.ALIGN_LEFT);
						    }
			    		}
			    	}
			    }
			    
				// header
				printer.printLine(app.getResources().getString(R.string.text_receipt_order));
				printer.printLine("");
				printer.printLine(app.getStoreName());
				// Each store address part prints on its own line only when the setting is on and
				// the part is non-null and non-empty.
				if (app.getPrintStoreAddress()) {
					if (app.getStoreStreet() != null
							&& !"".equals(app.getStoreStreet())) {
						printer.printLine(app.getStoreStreet());
					}
					if (app.getStoreCity() != null
							&& !"".equals(app.getStoreCity())) {
						printer.printLine(app.getStoreCity());
					}
					if (app.getStoreState() != null
							&& !"".equals(app.getStoreState())) {
						printer.printLine(app.getStoreState());
					}
					if (app.getStoreCountry() != null
							&& !"".equals(app.getStoreCountry())) {
						printer.printLine(app.getStoreCountry());
					}
					if (app.getStorePhone() != null
							&& !"".equals(app.getStorePhone())) {
						printer.printLine(app.getStorePhone());
					}
				}
				// Separator lines are 32 characters, the width every padding calculation below
				// assumes. They go out as raw bytes in the platform default charset.
				printer.printBytes("================================".getBytes());
				printer.printLine(app.getResources().getString(R.string.text_receipt_date)
						+ ": "	+ app.getDateFormat().format(order.getDocDate()));
				// This optional line stamps the time of printing, which is separate from the
				// order's document date above.
				if (app.getPrintedDate()) {
					printer.printLine(app.getResources()
							.getString(R.string.text_receipt_transaction)
							+ ": "
							+ app.getDateTimeFormat().format(new Date()));
				}
				printer.printLine(app.getResources().getString(
						R.string.text_receipt_sales_order_no)
						+ ": " + order.getDocNum());
				// Needs both the setting and a salesman set through setSalesman.
				if (app.getPrintUserLogin() && this.getSalesman() != null) {
					printer.printLine(app.getResources()
							.getString(R.string.text_receipt_salesman)
							+ ": " + getSalesman().getFullName());
				}

				// Without a partner, the whole customer block is omitted, including its address.
				if (order.getPartner() != null) {
					printer.printLine(app.getResources()
							.getString(R.string.text_receipt_customer)
							+ ": "
							+ order.getPartner().getName());
					// Customer address lines are gated on getPrintCustomerAddress(). Each part is
					// printed only when non-null and non-empty.
					if (app.getPrintCustomerAddress()) {
						if (order.getPartner().getAddress() != null
								&& !order.getPartner().getAddress().isEmpty()) {
							printer.printLine(order.getPartner().getAddress());
						}
						if (order.getPartner().getCity() != null
								&& !order.getPartner().getCity().isEmpty()) {
							printer.printLine(order.getPartner().getCity());
						}
						if (order.getPartner().getState() != null
								&& !order.getPartner().getState().isEmpty()) {
							printer.printLine(order.getPartner().getState());
						}
						if (order.getPartner().getCountry() != null
								&& !order.getPartner().getCountry().isEmpty()) {
							printer.printLine(order.getPartner().getCountry());
						}
						if (order.getPartner().getPostal() != null
								&& !order.getPartner().getPostal().isEmpty()) {
							printer.printLine(order.getPartner().getPostal());
						}
					}
				}
					
				printer.printBytes("================================".getBytes());
				
				// print line
				for (SalesOrderLine line : order.getLines()) {
					if(app.getPrintItemCode() == true){
						printer.printLine(line.getArticle().getItemCode());
					}
					String itemName = line.getArticle().getDescription();
					// Wraps the description into 32-character pieces. A piece of exactly 32 goes
					// out through printBytes without printLine's line ending, so it fills the full
					// width; a shorter tail uses printLine. A 70-character name sends 32, 32, then
					// 6 characters. An empty description prints nothing.
					while(itemName.length() > 0){
						 if(itemName.length() > 32){
							 String tmp = itemName.substring(0, 32);
							 itemName = itemName.substring(32);
							 printer.printBytes(tmp.getBytes());
						 }
						 else if(itemName.length() == 32){
								printer.printBytes(itemName.getBytes());
								itemName = ""; 
						 }
						 else{
							printer.printLine(itemName);
							itemName = ""; 
						 }
					}
					
					String qa;					
					
					// With prices hidden, the quantity text shows only the quantity and unit, and
					// the amount on the right is empty.
					if (getShowPrices()) {
						qa = "  "
								+ app.getQuantityFormat().format(
										line.getQuantity())
								+ " "
								+ line.getArticle().getUom() + " x "
								+ app.getAmountFormat()
										.format(line.getPrice());
					} else {
						qa = "  "
								+ app.getQuantityFormat().format(
										line.getQuantity())
								+ " "
								+ line.getArticle().getUom();
					}

					// The padding between the quantity text and the line amount makes the amount
					// end at column 32. For example, a qa of 15 characters and an amount of 5 give
					// fill 12 and a 32-character line.
					int fill = 32 - qa.length();
					String amount = getShowPrices() ? app.getAmountFormat().format(line.getGrossAmount()) : "";
					fill -= amount.length();
					String qaLine = qa + repeat(" ", fill) + amount;
					// When fill is positive, the line is exactly 32 long. When the two parts leave
					// no room (fill zero or less), qa goes on its own line and the amount is
					// right-aligned on the next.
					if (qaLine.length() <= 32 && fill > 0) {
						printer.printBytes(qaLine.getBytes());
					}
					else{
						// quantity and amount do not fit on one line
						printer.printLine(qa);
						// repeat returns an empty string for a count of zero or less, so an amount
						// wider than 32 is printed without padding.
						qaLine = repeat(" ", 32 - amount.length()) + amount;
						printer.printBytes(qaLine.getBytes());
					}

					if(getShowPrices()){
						// The discount is compared with exactly zero and is shown in parentheses.
						if (line.getDiscount() != 0) {
							String discount = app.getResources().getString(R.string.text_receipt_discount) +" ("+ app.getAmountFormat().format(line.getDiscount()) +")" ;
								printer.printLine(discount);
						}
					}
					
					if(getShowPrices()){
						if(app.getPrintTaxPerItem()){
							// Tax below 0.0001 in magnitude is treated as zero, so no tax line
							// appears for it.
							if(!(Math.abs(line.getTax()) < .0001)){
									String tax = app.getResources().getString(R.string.text_receipt_tax) +": "+ app.getAmountFormat().format(line.getTax()) ;
									printer.printLine(tax);
							}
						}
					}
					
					if (app.getPrintSalesTeam()) {
						if (line.getTeam1() != null) {
							// A blank full name falls back to the team member's email. getFullName
							// must be non-null here, because trim is called on it.
							if (!line.getTeam1().getFullName().trim().isEmpty())
								printer.printLine(app.getResources().getString(
										R.string.text_print_team1,
										line.getTeam1().getFullName()));
							else
								printer.printLine(app.getResources().getString(
										R.string.text_print_team1,
										line.getTeam1().getEmail()));
						}
						if (line.getTeam2() != null) {
							if (!line.getTeam2().getFullName().trim().isEmpty())
								printer.printLine(app.getResources().getString(
										R.string.text_print_team2,
										line.getTeam2().getFullName()));
							else
								printer.printLine(app.getResources().getString(
										R.string.text_print_team2,
										line.getTeam2().getEmail()));
						}
					}	
									
					if(app.getPrintNote()){
						if(line.getNote() != null){
							if(!line.getNote().isEmpty()){
								String printLine = "*) "+line.getNote();
								// The note is split on newlines, and each paragraph is wrapped at
								// 32 characters with printLine. The "*) " prefix lands only on the
								// first paragraph, and empty paragraphs print nothing, so blank
								// lines in a note disappear.
								for (String paragraph : printLine.split("\n")) {
									printLine = paragraph;		
									while(printLine.length() > 0){
										 if(printLine.length() > 32){
											 String tmp = printLine.substring(0, 32);
											 printLine = printLine.substring(32);
											 printer.printLine(tmp);
										 }
										 else{
											printer.printLine(printLine);
											printLine = "";
										 }
									}
								}
							}
						 }
					}
				}
				
				printer.printBytes("================================".getBytes());
								
				// footer
				if (getShowPrices()) {
					String qa;
					String amount;
					// The gross amount row appears only when gross differs from net, or when there
					// is tax or a service charge, using 0.0001 as the zero threshold.
					if (!(Math.abs(order.getGrossAmount()
							- order.getNetAmount()) < .0001)
							|| !(Math.abs(order.getTax()) < .0001) 
							|| !(Math.abs(order.getServiceCharge()) < .0001)) {
						qa = app.getResources().getString(
								R.string.text_receipt_grossamount)
								+ ": ";
						amount = app.getAmountFormat().format(order.getGrossAmount());
						qa += repeat(" ", 32 - qa.length() - amount.length())
								+ amount;
						printer.printBytes(qa.getBytes());
					}					

					if (!(Math.abs(order.getDiscountAllItem()) < .0001)) {
						qa = app.getResources().getString(
								R.string.text_receipt_discount)
								+ ": ";
						// Order-level discounts are shown in parentheses.
						amount = "(" + app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
						qa += repeat(" ", 32 - qa.length() - amount.length())
								+ amount;
						printer.printBytes(qa.getBytes());
					}					
					
					if (!(Math.abs(order.getDiscTotal()) < .0001)) {
						qa = app.getResources().getString(
								R.string.text_receipt_discount_total)
								+ ": ";
						amount = "(" + app.getAmountFormat().format(order.getDiscTotal()) + ")";
						qa += repeat(" ", 32 - qa.length() - amount.length())
								+ amount;
						printer.printBytes(qa.getBytes());
					}

					if (!(Math.abs(order.getServiceCharge()) < .0001)) {						
						// The service charge label comes from the order's warehouse, so getWhs
						// must be non-null whenever a service charge is present.
						qa = order.getWhs().getServiceChargeText()
								+ ": ";
						amount = app.getAmountFormat().format(order.getServiceCharge());
						qa += repeat(" ", 32 - qa.length() - amount.length())
								+ amount;
						printer.printBytes(qa.getBytes());	
					}	
									
					// The tax row adds the order tax and the service charge tax. It is skipped
					// when their sum is near zero, even if each part is not.
					if (!(Math.abs(order.getTax() + order.getServiceChargeTax()) < .0001)) {
						qa = app.getResources().getString(
								R.string.text_receipt_tax)
								+ ": ";
						amount = app.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
						qa += repeat(" ", 32 - qa.length() - amount.length())
								+ amount;
						printer.printBytes(qa.getBytes());
					}
					
					qa = app.getResources().getString(
							R.string.text_receipt_totalamount)
							+ ": ";
					// Whenever prices are shown, the total always prints, prefixed by the currency
					// code and a space.
					amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(order.getTotalAmount());
					qa += repeat(" ", 32 - qa.length() - amount.length())
							+ amount;
					printer.printBytes(qa.getBytes());
					
					String qty = app.getResources().getString(
							R.string.text_receipt_totalquantity)
							+ ": ";
					
					// Total quantity is not right-aligned; it follows the label after a single
					// space.
					qty += repeat(" ", 1)
							+ app.getQuantityFormat().format(
									order.getTotalQuantity());
					printer.printLine(qty);
				} else {
					String qty = app.getResources().getString(
							R.string.text_receipt_totalquantity)
							+ ": ";
					
					qty += repeat(" ", 1)
							+ app.getQuantityFormat().format(
									order.getTotalQuantity());
					printer.printLine(qty);
				}						
				
				// Lines of 32 spaces advance the paper: one before the footer text and three after
				// it.
				printer.printBytes(repeat(" ", 32).getBytes());
				if (app.getReceiptFooter() != null
						&& !app.getReceiptFooter().isEmpty()) {
					printer.printLine(app.getReceiptFooter());
				}
				printer.printBytes(repeat(" ", 32).getBytes());
				printer.printBytes(repeat(" ", 32).getBytes());
				printer.printBytes(repeat(" ", 32).getBytes());
				printer.finish();
			} catch (Exception ex) {
				Log.e(getClass().getName(),String.valueOf(ex.getMessage()));
			}
			// Disconnect runs after both success and a caught failure, and then the field is
			// cleared.
			printer.disconnect();
			printer = null;
		}
	}
	
    /**
     * Appends the pattern number times. A count of zero or less yields an empty string, which the
     * layout code relies on when text overflows the line.
     */
    public String repeat(String repeatPattern, int number) {
    	StringBuilder result = new StringBuilder();
		for (int i = 1; i <= number; i++) {
			result.append(repeatPattern);
		}
		
		return result.toString();
	}

    public User getSalesman() {
 		return salesman;
    }
	
    public boolean getShowPrices() {
 		return showPrices;
    }
   
    public void setLogoPath(String path) {
 		this.logoPath = path;
    }

	public void setSalesman(User sales) {
		this.salesman = sales;
    }
	
	public void setShowPrices(boolean showPrices) {
		this.showPrices = showPrices;
    }
}
