/*
 * Prints a sales order receipt on a Bluetooth printer at 48 columns. The caller sets the logo
 * path, the salesman and the with-prices flag through setters before print(). print() connects and
 * may print a logo bitmap. It then writes the store header, order details, customer, each line
 * with quantity and optional prices and extras, the totals, the footer and a paper cut, with app
 * settings deciding which sections appear. Any exception in the body is logged and ends output.
 * The connection is then closed in the same thread and the printer set to null, so an instance
 * prints once.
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
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

public class SalesOrderReceiptPrinter2 {

	private final SalesOrder order;
	private final iReapApplication app;
	private final BluetoothDevice device;
	private BluetoothPrinter printer;
	/**
	 * Must be set with setLogoPath before print() when logo printing is on, because the logo check
	 * calls equals on it; when logo printing is off it is never read.
	 */
	private String logoPath;
	/**
	 * Defaults to false. Unless setWithPrices(true) is called, line rows show only quantity and
	 * unit, and the totals section shows only the total quantity.
	 */
	private boolean withPrices;

	/**
	 * Optional; when null the salesman line is skipped even if user-login printing is enabled.
	 */
	private User salesman;

    
	
	public SalesOrderReceiptPrinter2(BluetoothDevice device, SalesOrder order,
			iReapApplication app) {
		this.device = device;
		this.order = order;
		this.app=app;
		this.printer = new BluetoothPrinter();
	}



	public void print() {
		if (this.printer.connect(device)) {
	        try {
                int textWidth = 48;
	            // The logo is skipped when the path is empty or still equals the string resource
	            // used as the logo setting's summary.
	            if (app.getPrintLogo() && !this.logoPath.equals("") && !this.logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))) {

	                //Print w/Logo
	                byte[] center = PrinterCommands.ALIGN_CENTER;

	                BitmapFactory.Options bfo;
	                Bitmap bm = null;
                    bfo = new BitmapFactory.Options();
                    // ARGB_4444 stores two bytes per pixel instead of ARGB_8888's four, halving
                    // the bitmap's memory.
                    bfo.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    bfo.inPurgeable=true;
                    bfo.inInputShareable=true;

                    File f=new File(this.logoPath);
                    // A missing file prints no logo and sends no alignment commands. A file that
                    // fails to decode still sends the center, feed and left-align commands, but no
                    // image.
                    if(f.exists())
                    {
                        FileInputStream logoStream = new FileInputStream(f);
                        bm = BitmapFactory.decodeStream(logoStream,null,bfo);
                        logoStream.close();

                        this.printer.writeCommand(center);

	                    if (bm != null) this.printer.printImage(bm);
                        // The bitmap is recycled right after printing because nothing uses it
                        // again.
                        if (bm!=null && !bm.isRecycled()) {
                            bm.recycle();
                        }

	                    this.printer.writeCommand(PrinterCommands.FEED_LINE);
	                    this.printer.writeCommand(PrinterCommands.ALIGN_LEFT);
                    }

	            }
	            //Print Report Name
	            this.printer.printLine(app.getResources().getString(R.string.text_receipt_order));
	            this.printer.printLine("");
	            //Print Store Information
	            this.printer.printLine(app.getStoreName());
	            // Each address part prints only when it is non-null and non-empty, so missing
	            // parts leave no blank lines.
	            if (app.getPrintStoreAddress()) {
	                if (app.getStoreStreet() != null &&  !"".equals(app.getStoreStreet())) {
	                    this.printer.printLine(app.getStoreStreet());
	                }
	                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
	                    this.printer.printLine(app.getStoreCity());
	                }
	                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
	                    this.printer.printLine(app.getStoreState());
	                }
	                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
	                    this.printer.printLine(app.getStoreCountry());
	                }
	                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
	                    this.printer.printLine(app.getStorePhone());
	                }
	            }
	            //Print divider
	            this.printer.write("================================================".getBytes());

	            //Transaction		
	            this.printer.printLine(app.getResources().getString(R.string.text_receipt_date)+": "+ app.getDateFormat().format(order.getDocDate()));
                // This line shows the current time of printing, separate from the document date
                // above.
                if (app.getPrintedDate()) {
                    this.printer.printLine(app.getResources().getString(R.string.text_receipt_transaction)+": "+ app.getDateTimeFormat().format(new Date()));
                }
	            this.printer.printLine(app.getResources().getString(R.string.text_receipt_sales_order_no)+": "+ order.getDocNum());
	            if (app.getPrintUserLogin()) {
                    if (getSalesman() != null) {
                        this.printer.printLine(app.getResources().getString(R.string.text_receipt_salesman) + ": " + getSalesman().getFullName());
                    }
                }


	            //Partner
	            if (order.getPartner() != null) {
                    //if no customer, do not print any customer
                    this.printer.printLine(app.getResources().getString(R.string.text_receipt_customer)+": "+ order.getPartner().getName());
                    // Customer address parts follow the same non-null, non-empty rule as the store
                    // address.
                    if (app.getPrintCustomerAddress()) {
                        if (order.getPartner().getAddress() != null && !order.getPartner().getAddress().isEmpty()) {
                            this.printer.printLine(order.getPartner().getAddress());
                        }
                        if (order.getPartner().getCity() != null && !order.getPartner().getCity().isEmpty()) {
                            this.printer.printLine(order.getPartner().getCity());
                        }
                        if (order.getPartner().getState() != null && !order.getPartner().getState().isEmpty()) {
                            this.printer.printLine(order.getPartner().getState());
                        }
                        if (order.getPartner().getCountry() != null && !order.getPartner().getCountry().isEmpty()) {
                            this.printer.printLine(order.getPartner().getCountry());
                        }
                        if (order.getPartner().getPostal() != null && !order.getPartner().getPostal().isEmpty()) {
                            this.printer.printLine(order.getPartner().getPostal());
                        }
                    }
                }

	            //Print divider
	            this.printer.write("================================================".getBytes());

	            //Print lines
	            for (SalesOrderLine line : order.getLines()) {
	            	
	            	// The item code gets its own row above the description when enabled.
	            	if(app.getPrintItemCode()==true){

	            		this.printer.printLine(line.getArticle().getItemCode());

	            	}

	            	String sDesc = line.getArticle().getDescription();

	    			// Same 48-column wrapping as the transfer slips: pieces longer than the rest
	    			// go out with write, an exact 48 uses write, and the final shorter piece uses
	    			// printLine.
	    			while (sDesc.length() > 0) {
	    				if (sDesc.length() > textWidth) {
	    					String temp = sDesc.substring(0, textWidth);
	    					sDesc = sDesc.substring(textWidth);
                            this.printer.write(temp.getBytes());
                        } else if (sDesc.length() == textWidth) {
                            this.printer.write(sDesc.getBytes());
                            sDesc = "";
                        } else {
                            this.printer.printLine(sDesc);
                            sDesc = "";
                        }

	    			}

	            	String detail = null;
	            	if(getWithPrices()){
	            		// With prices the detail reads like "  2 pcs x 5.00"; without prices, the
	            		// " x price" part and the gross amount are both left out.
	            		detail = "  "+app.getQuantityFormat().format(line.getQuantity())+" "+line.getArticle().getUom()+" x "+app.getAmountFormat().format(line.getPrice());
	            	}else{
	            		detail = "  "+app.getQuantityFormat().format(line.getQuantity())+" "+line.getArticle().getUom();
	            	}
	            	// Detail "  2 pcs x 5.00" (14 chars) with gross "10.00" (5) leaves 48-14-5 =
	            	// 29 spaces, so the gross ends at column 48.
	            	int len = textWidth - detail.length();

	            	String gross = "";
	            	if(getWithPrices()){
	            		gross = app.getAmountFormat().format(line.getGrossAmount());
	            	}
	            	len-=gross.length();

	            	String price="";
	            	price = detail + repeat(" ", len) + gross;
	            	// When len is positive, price is exactly 48 characters, so the split happens
	            	// only when detail and gross leave no gap. The detail then gets its own line
	            	// and the gross is right-aligned on the next row.
	            	if (price.length()>textWidth || len<=0) {
                        //text terlalu panjang,, cetak dua baris... atas
                        this.printer.printLine(detail);
                        price = repeat(" ", textWidth - gross.length()) + gross;
                        this.printer.write(price.getBytes());
                    } else {
                        //text cukup,, cetak satu baris
                        this.printer.write(price.getBytes());
                    }

	            	//Sales taxes
	            	if(getWithPrices()){
			            //Line level discount
			            if(line.getDiscount()!=0){
			            	price=app.getResources().getString(R.string.text_receipt_discount)+" ("+app.getAmountFormat().format(line.getDiscount()) +")";
	                        this.printer.printLine(price);
			            }
		            	//Line level tax
				    	if(app.getPrintTaxPerItem()==true){
                            // Values within 0.0001 of zero count as zero, so floating-point
                            // residue doesn't print a tax line.
                            if(!(Math.abs(line.getTax())<0.0001)) {
                                price = app.getResources().getString(R.string.text_receipt_tax) + ": " +app.getAmountFormat().format(line.getTax());
                                this.printer.printLine(price);
                            }
						}
	            	}
	            	
	            	//Sales team
			        if(app.getPrintSalesTeam()==true){
	            		// A team member whose full name is blank is printed by email instead.
	            		if(line.getTeam1()!=null){
	            			if(!line.getTeam1().getFullName().trim().isEmpty()){
	            				this.printer.printLine(app.getResources().getString(R.string.text_print_team1,line.getTeam1().getFullName()));
	            			}else{
	            				this.printer.printLine(app.getResources().getString(R.string.text_print_team1,line.getTeam1().getEmail()));
	            			}
	            		}
	            		if(line.getTeam2()!=null){
	            			if(!line.getTeam2().getFullName().trim().isEmpty()){
	            				this.printer.printLine(app.getResources().getString(R.string.text_print_team2,line.getTeam2().getFullName()));
	            			}else{
	            				this.printer.printLine(app.getResources().getString(R.string.text_print_team2,line.getTeam2().getEmail()));
	            			}
	            		}
	            	}

	                // The note gets a "*) " prefix and is split on newlines, and each piece is cut
	                // into 48-character rows. Empty pieces from consecutive newlines print
	                // nothing.
	                if(app.getPrintNote()== true && line.getNote()!=null && !line.getNote().isEmpty()) {
	    				String note="*) "+line.getNote();
                        for (String noteLine : note.split("\n")) {

	    					while(!noteLine.isEmpty()){
								if (noteLine.length()>textWidth) {
	                                String term = noteLine.substring(0, textWidth);
	                                noteLine = noteLine.substring(textWidth);
	                                this.printer.printLine(term);
	                            } else {
	                                this.printer.printLine(noteLine);
									noteLine="";
								}
							}
	    				}
					}
	            }

	            //Print divider
                this.printer.write("================================================".getBytes());

	            //Totals
	            String total=null;
	            if(getWithPrices()){
					// The gross row appears only when something separates gross from total: a
					// gross/net difference, tax or a service charge. Otherwise the section goes
					// straight to discounts and the total.
					if(!(Math.abs(order.getGrossAmount()-order.getNetAmount())<0.0001) || !(Math.abs(order.getTax())<0.0001) || !(Math.abs(order.getServiceCharge())<0.0001)){
		            	total = app.getResources().getString(R.string.text_receipt_grossamount)+": ";
		            	int len = textWidth - total.length();
		            	String gross = app.getAmountFormat().format(order.getGrossAmount());
		            	len-=gross.length();
		            	total = total + repeat(" ", len) +gross;
	                    this.printer.write(total.getBytes());
		            }
					if(!(Math.abs(order.getDiscountAllItem())<0.0001)){
		            	total = app.getResources().getString(R.string.text_receipt_discount)+": ";
		            	int len = textWidth - total.length();
		            	// Discounts appear in parentheses, and the brackets count toward the width
		            	// used for right-aligning.
		            	String gross = "("+ app.getAmountFormat().format(order.getDiscountAllItem())+")";
		            	len-=gross.length();
		            	total = total + repeat(" ", len) +gross;
	                    this.printer.write(total.getBytes());
					}
	        		//Invoice discount
					if(!(Math.abs(order.getDiscTotal())<0.0001)){
						total = app.getResources().getString(R.string.text_receipt_discount_total)+": ";
		            	int len = textWidth - total.length();
		            	String gross = "("+app.getAmountFormat().format(order.getDiscTotal())+")";
		            	String price = repeat(" ", len - gross.length());
		            	total=total+price+gross;
                        this.printer.write(total.getBytes());
					}
	        		if(!(Math.abs(order.getServiceCharge())<0.0001)){
		            	// The service-charge label comes from the order's warehouse rather than
		            	// from string resources.
		            	total = order.getWhs().getServiceChargeText()+": ";
		            	int len = textWidth - total.length();
		            	String gross = app.getAmountFormat().format(order.getServiceCharge());
		            	String price = repeat(" ", len - gross.length());
		            	total=total+price+gross;
                        this.printer.write(total.getBytes());
	        		}
					// One tax row shows the order tax plus the service-charge tax.
					double grossTax=order.getTax()+order.getServiceChargeTax();
		        	if(!(Math.abs(grossTax)<0.0001)){
		            	total = app.getResources().getString(R.string.text_receipt_tax)+": ";
		            	int len = textWidth - total.length();
		            	String gross = app.getAmountFormat().format(grossTax);
		            	len-=gross.length();
		            	total = total + repeat(" ", len) +gross;
                        this.printer.write(total.getBytes());
		            }

		            //Total
		            total = app.getResources().getString(R.string.text_receipt_totalamount)+": ";
	            	int len = textWidth - total.length();
	            	// The currency code is prefixed, e.g. "USD 12.50", and its length is included
	            	// when right-aligning the total.
	            	String gross = app.getCurrencyCode()+" "+app.getAmountFormat().format(order.getTotalAmount());
	            	len-=gross.length();
	            	total = total + repeat(" ", len) +gross;
                    this.printer.write(total.getBytes());

	            	//Totals
		            total = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
                    gross = app.getQuantityFormat().format(order.getTotalQuantity());
	            	// The total quantity follows its label after one space rather than being
	            	// right-aligned.
	            	total = total + repeat(" ", 1) +gross;
                    this.printer.printLine(total);

	            }else{

	            	total = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
	            	String gross = app.getQuantityFormat().format(order.getTotalQuantity());
	            	total = total + repeat(" ", 1) +gross;
                    this.printer.printLine(total);

	            }

	    		//Print blank lines around the footer
                this.printer.write(repeat(" ",textWidth).getBytes());
                String footerText = app.getReceiptFooter();
                if (footerText != null && !footerText.isEmpty()) {
                    this.printer.printLine(footerText);
                }
                this.printer.write(repeat(" ",textWidth).getBytes());

				// The cut has its own try, so a failure here prints a stack trace instead of going
				// to the outer log handler.
				try { // cut kertas
					byte[] cutP = new byte[]{0x1d, 'V', 66, 0x00};
					this.printer.writeCommand(cutP);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }catch (Exception e) {
	            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
	        }
			
			// Closed right after output in the same thread, unlike the transfer printers. The
			// field is then null, so another print() on this instance throws at connect.
			this.printer.close();
			this.printer=null;
	     } else {
          	Log.e(getClass().getName(), "cannot connect to printer");
         }
	}
	
	/**
	 * Appends s count times; a zero or negative count gives an empty string.
	 */
	public String repeat(String s, int count){
		StringBuilder sb = new StringBuilder();
		for(int i = 1; i <= count; i++){
			sb.append(s);
		}
		return sb.toString();
	}

	public User getSalesman() {
		return salesman;
	}

	public boolean getWithPrices() {
		return withPrices;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public void setSalesman(User salesman) {
		this.salesman = salesman;
	}

	public void setWithPrices(boolean withPrices) {
		this.withPrices = withPrices;
	}
}
