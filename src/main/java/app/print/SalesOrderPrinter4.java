/*
 * Prints a sales order receipt to a Bluetooth printer on a 32-column layout. The receipt has an
 * optional logo, the store and order header, a block for each order line, then totals and a
 * footer. The constructor fixes the device, the order and the application settings. Call
 * setLogoPath, setSalesman and setDetailed before print(), which connects, streams everything
 * through one BluetoothPrinter and closes it. The detailed flag picks between a priced receipt
 * (amounts, discounts, tax and money totals) and one that shows only quantities, while most
 * optional sections follow the application's print settings.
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

import bluetooth.BluetoothPrinter;
import escpos.PrinterCommands;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

public class SalesOrderPrinter4 {

	/**
	 * Created in the constructor and set to null once print() closes it, so each instance prints
	 * only once.
	 */
	private BluetoothPrinter printer;
	private final BluetoothDevice device;
	private final SalesOrder order;
	private final iReapApplication app;
	
	/**
	 * Read by print() only when getPrintUserLogin() is on; a null value skips the salesman line.
	 */
	private User salesman;
	/**
	 * False until setDetailed(true) is called; it switches each order line block and the totals
	 * block between the priced and quantity-only forms.
	 */
	private boolean detailed;
	
	private String logoPath;

	public SalesOrderPrinter4(BluetoothDevice device, SalesOrder order,
			iReapApplication app) {
		this.device = device;
		this.order = order;
		this.app = app;
		printer = new BluetoothPrinter();

	}

	/**
	 * Everything from init to flush runs in one try block. Any exception, such as a null logo
	 * path, logs its message and skips the rest of the receipt, and the printer is still closed
	 * afterwards. A failed connection only logs.
	 */
	public void print() {
		if (printer.connect(device)) {
			try {
										
				printer.init();
				printer.printLine("");
				
				// setLogoPath must be called before print() whenever getPrintLogo() is
				// true. Otherwise a null path throws here, and the rest of the receipt is skipped.
				// The logo prints only if the path is non-empty, differs from the
				// setting_summary_pathLogo text and the file exists.
				if (app.getPrintLogo() && !logoPath.equals("") && !logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo)))
				{
					BitmapFactory.Options options = new BitmapFactory.Options(); 
					// ARGB_4444 uses two bytes per pixel instead of four for ARGB_8888, which
					// keeps a large logo's decoded bitmap smaller.
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				    options.inPurgeable = true;
				    options.inInputShareable = true;
				    
				    File file = new File(logoPath);
				    if (file.exists())
				    {
				    	FileInputStream logoStream = new FileInputStream(file);
				    	Bitmap bitmap = BitmapFactory.decodeStream(logoStream, null, options);
				    	logoStream.close();
				    	// decodeStream returns null for a file it can't decode; then no image is
				    	// sent, but the feed and the switch back to left alignment below still
				    	// run.
				    	if (bitmap != null)
				    	{
						    printer.sendCommand(PrinterCommands.ALIGN_CENTER);
				            printer.printImage(bitmap);
				            // Recycled as soon as it has been sent, to free its pixel memory
				            // without waiting for garbage collection.
				            if (!bitmap.isRecycled()) {
				                bitmap.recycle();
				            }
				    	}
			              
			            printer.sendCommand(PrinterCommands.FEED_LINE);
			            printer.sendCommand(PrinterCommands.ALIGN_LEFT);
				    }
				}

				
				printer.printLine(app.getResources().getString(R.string.text_receipt_order));
				printer.printLine("");
				printer.printLine(app.getStoreName());
				
				if (app.getPrintStoreAddress())
				{
					if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) printer.printLine(app.getStoreStreet());
					if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) printer.printLine(app.getStoreCity());
					if (app.getStoreState() != null && !"".equals(app.getStoreState())) printer.printLine(app.getStoreState());
					if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) printer.printLine(app.getStoreCountry());
					if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) printer.printLine(app.getStorePhone());
				}

		        // The divider is exactly 32 characters, the line width, so it goes out with write
		        // and no line ending; the rest of this method treats any 32-character string as a
		        // full line in the same way.
		        printer.write("================================".getBytes());
                
				printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + 
						app.getDateFormat().format(order.getDocDate()));
            	
				// The order's document date is printed above; this optional line instead shows the
				// moment of printing, taken from new Date().
				if (app.getPrintedDate())            	
					printer.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + 
							app.getDateTimeFormat().format(new Date()));
				
				printer.printLine((app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " +
						order.getDocNum()));
				
				if (app.getPrintUserLogin() && getSalesman()!=null)						
					printer.printLine(app.getResources().getString(R.string.text_receipt_salesman) + ": " + getSalesman().getFullName());
				
				if (order.getPartner() != null)
				{
					printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + order.getPartner().getName());
					
					// Partner address lines depend on getPrintCustomerAddress(). Each is printed
					// only when non-null and non-empty.
					if (app.getPrintCustomerAddress())
					{
						if (order.getPartner().getAddress()!=null && !order.getPartner().getAddress().isEmpty())
							printer.printLine(order.getPartner().getAddress());
						
						if (order.getPartner().getCity()!=null && !order.getPartner().getCity().isEmpty())
							printer.printLine(order.getPartner().getCity());
						
						if (order.getPartner().getState()!=null && !order.getPartner().getState().isEmpty())
							printer.printLine(order.getPartner().getState());
						
						if (order.getPartner().getCountry()!=null && !order.getPartner().getCountry().isEmpty())
							printer.printLine(order.getPartner().getCountry());
						
						if (order.getPartner().getPostal()!=null && !order.getPartner().getPostal().isEmpty())
							printer.printLine(order.getPartner().getPostal());
					}
				}
						
				printer.write("================================".getBytes());

		        for (SalesOrderLine lines : order.getLines())
		        {
		        	if (app.getPrintItemCode()) printer.printLine(lines.getArticle().getItemCode());
		        	
		        	String description = lines.getArticle().getDescription();
		        	// Cuts the description into 32-character pieces. Example: 70 characters give
		        	// two 32-character pieces sent with write, then 6 sent with printLine. A final
		        	// piece of exactly 32 also goes out with write as a full line, and an empty
		        	// description prints nothing.
		        	while (description.length() > 0)
					{
						if (description.length() > 32)
						{
							String descHolder = description.substring(0, 32);
							description = description.substring(32);
							
							printer.write(descHolder.getBytes());
						}
						else
						{
							if (description.length() == 32)
							{
								printer.write(description.getBytes());
							}
							else
							{
								printer.printLine(description);
							}
							description = "";
						}
					}
				      	
		        	String quantityPrice = "";
		        	if (isDetailed())
		        	{
		        		quantityPrice = "  " + app.getQuantityFormat().format(lines.getQuantity()) + " " + lines.getArticle().getUom() + " x " + 
		        				app.getAmountFormat().format(lines.getPrice());
		        	}
		        	else
		        	{
		        		quantityPrice = "  " + app.getQuantityFormat().format(lines.getQuantity()) + " " + lines.getArticle().getUom();
		        	}
		        	
		        	// Right-aligns the amount within 32 columns. Example: quantityPrice "  2 pcs x
		        	// 10.00" is 15 long, so space is 17; an amount "20.00" leaves space2 at 12,
		        	// and combined is exactly 32. When not detailed, the amount is empty and
		        	// quantityPrice is just padded to 32.
		        	int space = 32 - quantityPrice.length();
		        	String line = isDetailed() ? app.getAmountFormat().format(lines.getGrossAmount()) : "";
		        	int space2 = space - line.length();
		        	
		        	String combined = quantityPrice + repeat(" ", space2) + line;
		        	
		        	// When the two parts don't fit, quantityPrice gets its own line and the amount
		        	// is right-aligned on a second 32-column line. repeat gives an empty string
		        	// for a negative count, so an amount wider than 32 is written unpadded.
		        	if (combined.length() > 32 || space2 <= 0)
		        	{
		        		printer.printLine(quantityPrice);
		        		
		        		line = repeat(" ", 32 - line.length()) + line;
			        	printer.write(line.getBytes());
		        	}
		        	else
		        	{
		        		printer.write(combined.getBytes());
		        	}	
		        	
		        	if (isDetailed())
		        	{
		        		// The line discount is shown in brackets. Tax is compared against a 0.0001
		        		// tolerance rather than zero, so tiny remainders don't print a tax line.
		        		if (lines.getDiscount() != 0)
						{
							line = app.getResources().getString(R.string.text_receipt_discount) + " (" +app.getAmountFormat().format(lines.getDiscount())+ ")";
				        	printer.printLine(line);
						}
				        
				        if (app.getPrintTaxPerItem() && !(Math.abs(lines.getTax()) < 0.0001))
				        {				        							
							line = app.getResources().getString(R.string.text_receipt_tax) + ": "
									+ app.getAmountFormat().format(lines.getTax());
							
							printer.printLine(line);
						}
		        	}
		        	
		        	if (app.getPrintSalesTeam())
		        	{
		        		// For each team member, the full name is used when it has non-blank text,
		        		// otherwise the email; a null member prints nothing. Each else binds to
		        		// the inner if.
		        		if (lines.getTeam1() != null)
			        		if (!lines.getTeam1().getFullName().trim().isEmpty())
								printer.printLine(app.getResources().getString(R.string.text_print_team1, lines.getTeam1().getFullName()));
			        		else
			        			printer.printLine(app.getResources().getString(R.string.text_print_team1, lines.getTeam1().getEmail()));	        			

			        	if (lines.getTeam2() != null)
			        		if (!lines.getTeam2().getFullName().trim().isEmpty())					        			
					        	printer.printLine(app.getResources().getString(R.string.text_print_team2, lines.getTeam2().getFullName()));
					        else
					        	printer.printLine(app.getResources().getString(R.string.text_print_team2, lines.getTeam2().getEmail()));
		        	}
			        
			        if (app.getPrintNote() && lines.getNote()!=null && !lines.getNote().isEmpty())
			        {        	
			        	// The "*) " marker is added before splitting, so only the first note line
			        	// carries it. Each line is then cut into 32-character pieces, each sent
			        	// with printLine, and empty lines between breaks print nothing.
			        	String[] splitNote = ("*) " + lines.getNote()).split("\n");
			        	for (String publishNote : splitNote)
						{
							while (!publishNote.isEmpty())			
							{			
								String message = "";
								
								if (publishNote.length() > 32)
								{
									message = publishNote.substring(0, 32);
									publishNote = publishNote.substring(32);							
								}
								else
								{
									message = publishNote;
									publishNote = "";
								}	
								
								printer.printLine(message);
							}	
						}			        	
			        }			        
		        }
		        
		        printer.write("================================".getBytes());
				if (isDetailed())
				{
					// The gross amount is shown only when something separates it from the total:
					// gross differing from net, tax, or a service charge, each beyond 0.0001.
					if (!(Math.abs(order.getGrossAmount() - order.getNetAmount())<0.0001) 
							|| !(Math.abs(order.getTax())<0.0001)
							|| !(Math.abs(order.getServiceCharge()) <0.0001))
					{
						// Each totals row puts the label on the left and the value on the right,
						// padded to 32 columns. Example: "Gross: " (7) and "100.00" (6) leave 19
						// spaces. If the two together exceed 32, no padding is added and the row
						// runs longer.
						String subTotal = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
						int space = 32 - subTotal.length();
						String value = app.getAmountFormat().format(order.getGrossAmount());
						int space2 = space - value.length();
						String data = subTotal + repeat(" ", space2) + value;
						printer.write(data.getBytes());
					}
					
					if (!(Math.abs(order.getDiscountAllItem())<0.0001))
					{
						String subTotal = app.getResources().getString(R.string.text_receipt_discount) + ": ";
						int space = 32 - subTotal.length();
						String value = "(" + app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
						int space2 = space - value.length();
						String data = subTotal + repeat(" ", space2) + value;
						printer.write(data.getBytes());
					}
					
					if (!(Math.abs(order.getDiscTotal())<0.0001))
					{
						String subTotal = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
						int space = 32 - subTotal.length();
						String value = "(" + app.getAmountFormat().format(order.getDiscTotal()) + ")";
						int space2 = space - value.length();
						String data = subTotal + repeat(" ", space2) + value;
						printer.write(data.getBytes());
					}
					
					if (!(Math.abs(order.getServiceCharge()) < 0.0001))
					{
						// This label comes from the order's warehouse object, not from the app
						// resources.
						String subTotal = order.getWhs().getServiceChargeText() + ": ";
						int space = 32 - subTotal.length();
						String value = app.getAmountFormat().format(order.getServiceCharge());
						int space2 = space - value.length();
						String data = subTotal + repeat(" ", space2) + value;
						printer.write(data.getBytes());
					}
					
					// The tax row adds the service charge tax to the order tax, so it shows when
					// either is non-zero.
					if (!(Math.abs(order.getTax() + order.getServiceChargeTax()) <0.0001))
					{
						String subTax = app.getResources().getString(R.string.text_receipt_tax) + ": ";
						int space = 32 - subTax.length();
						String value = app.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
						int space2 = space - value.length();
						String data = subTax + repeat(" ", space2) + value;
						printer.write(data.getBytes());
					}
					
					String totalAmnt = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
					int space = 32 - totalAmnt.length();
					String value = app.getCurrencyCode() + " " + app.getAmountFormat().format(order.getTotalAmount());
					int space2 = space - value.length();
					String total = totalAmnt + repeat(" ", space2) + value;
					printer.write(total.getBytes());
					
					String totalQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					int space4 = 32 - totalQty.length();
					String value4 = app.getQuantityFormat().format(order.getTotalQuantity());
					// The total quantity is not right-aligned: one space follows the label and
					// printLine ends the row.
					int space3 = 1;
					String totalQuantity = totalQty + repeat(" ", space3) + value4;
					printer.printLine(totalQuantity);
				}
				else
				{				
					String totalQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";					
					String value4 = app.getQuantityFormat().format(order.getTotalQuantity());
					int space3 = 1;
					String totalQuantity = totalQty + repeat(" ", space3) + value4;
					printer.printLine(totalQuantity);
				}
				
				// 32 spaces form one blank full-width line, written like the other full lines with
				// no line ending.
				printer.write(repeat(" ", 32).getBytes());				
								
				if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty())
					printer.printLine(app.getReceiptFooter());
									
				printer.printLine("");					
				printer.flush();
			} catch (Exception e) {                

				Log.e(getClass().getName(),String.valueOf(e.getMessage()));	
			}
			
			// Runs after success and after a caught exception alike.
			printer.close();
			printer = null;
        }
		else
		{
			Log.e(getClass().getName(),"cannot connect to printer");	
		}
	}
	
	/**
	 * Returns s repeated n times; n of zero or less gives an empty string, which the padding code
	 * relies on when the text is wider than the line.
	 */
	public String repeat(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			sb.append(s);
		}
		return (sb.toString());
	}

	public User getSalesman() {
		return salesman;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public void setSalesman(User salesman) {
		this.salesman = salesman;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}
}
