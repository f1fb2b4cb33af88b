/*
 * Prints a sales receipt on a 32-column Bluetooth printer. print() connects, then sends in order
 * the bill title, store name and optional address, tax ID, date and hold number. Next come the
 * optional customer block, an optional copy banner, and each line item with its price row,
 * discount, tax and note. The summary amounts follow, then a flush and a disconnect on a
 * background thread after 5 s. Summary amount rows are padded so the values end at column 32, and
 * they go out with write().
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

public class SalesReceiptPrinter4 {
	
	private BluetoothPrinter printer;
	
	private final BluetoothDevice device;
	private final Sales sales;
	private final iReapApplication app;
	private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
	/**
	 * Set through setCopy; when true, a centered copy banner follows the customer block.
	 */
	private boolean copy = false;
	
	public SalesReceiptPrinter4(BluetoothDevice d,Sales s,iReapApplication a){
		this.device = d;	
		this.sales = s;
		this.app = a;
		printer = new BluetoothPrinter();
	}
	
	
	public void print(){
		if (printer.connect(device)){
			try {
				printer.initialize();
				// The bill title row is skipped when the title is empty.
				if (!"".equals(app.getBillTitle())){
					printer.printLine(app.getBillTitle());				
				}
				printer.printLine(app.getStoreName());
				if( app.getPrintStoreAddress() ){
					if( app.getStoreStreet() != null && !"".equals(app.getStoreStreet()) )
						printer.printLine( app.getStoreStreet() );
					if( app.getStoreCity() != null && !"".equals(app.getStoreCity()) )
						printer.printLine( app.getStoreCity() );
					if( app.getStoreState() != null && !"".equals(app.getStoreState()) )
						printer.printLine( app.getStoreState() );
					if( app.getStoreCountry() != null && !"".equals(app.getStoreCountry()) )
						printer.printLine( app.getStoreCountry() );
					// The postal code comes from the device store object, unlike the other address
					// fields.
					if( app.getDeviceStore().getPostal() != null && !"".equals(app.getDeviceStore().getPostal()) )
						printer.printLine( app.getDeviceStore().getPostal() );
				}
				
				printer.write( "================================".getBytes() );

				if (app.getPrintStoreTax()){
					printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
				}					
				printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
				printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
				
				if (sales.getPartner()!=null){
					printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
					if (app.getPrintCustomerAddress()){
						if ((sales.getPartner().getAddress()!=null)&&(!sales.getPartner().getAddress().isEmpty()))
							printer.printLine(sales.getPartner().getAddress());
						if ((sales.getPartner().getCity()!=null)&&(!sales.getPartner().getCity().isEmpty()))
							printer.printLine(sales.getPartner().getCity() );
						if ((sales.getPartner().getState()!=null)&&(!sales.getPartner().getState().isEmpty()))
							printer.printLine(sales.getPartner().getState());
						if ((sales.getPartner().getCountry()!=null)&&(!sales.getPartner().getCountry().isEmpty()))
							printer.printLine(sales.getPartner().getCountry());
						if ((sales.getPartner().getPostal()!=null)&&(!sales.getPartner().getPostal().isEmpty()))
							printer.printLine(sales.getPartner().getPostal());						
					}
				}
				
				printer.write( "================================".getBytes() );

				if (copy){
					String test = "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *" ;
					// Integer division centers the banner: a 4-character label gives a
					// 16-character banner and s = 8.
					int s = (32-test.length())/2;
					printer.printLine(repeat(" ",s) + "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
					printer.write( "================================".getBytes() );
				}
				
				for (Sales.Line l :sales.getLines()){
					// The item code gets its own row only when getPrintItemCode() is true.
					if (app.getPrintItemCode()){
						printer.printLine(l.getArticle().getItemCode());
					}
					String tempd = l.getArticle().getDescription();
					// Wraps the description at 32: full 32-character chunks go out with write(),
					// and only a shorter last chunk ends with printLine().
					while(tempd.length()>0){
						if(tempd.length()>32){
							String chunk = tempd.substring(0, 32);
							tempd = tempd.substring(32);
							printer.write(chunk.getBytes());
						}else{
							if(tempd.length()==32)
								printer.write(tempd.getBytes());
							else
								printer.printLine(tempd);
							
							tempd = "";
						}
					}					
					// Builds the price row, for example "  2 pcs x 1500", then pads it so the
					// gross amount ends at column 32.
					String temp = "  " + app.getQuantityFormat().format(l.getQuantity()) + " " + l.getArticle().getUom() + " x " + app.getAmountFormat().format(l.getPrice());
					String spc = repeat(" ",32 - temp.length() - app.getAmountFormat().format(l.getGrossAmount()).length());
					temp = temp +  spc + app.getAmountFormat().format(l.getGrossAmount());
					printer.write(temp.getBytes());
					
					if (!(l.getDiscount()==0)){
						String disc = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(l.getDiscount()) + ")";
						printer.printLine(disc);
					}
					
					// Tax per item is shown only when enabled and when its absolute value is at
					// least 0.0001, which treats floating-point residue as zero.
					if ((app.getPrintTaxPerItem())&&(!(Math.abs(l.getTax())<0.0001))){
						String tax = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(l.getTax());				
						printer.printLine(tax);
					}
					
					if ((app.getPrintNote())&&(l.getNote()!=null)&&(!l.getNote().isEmpty())){						
						// The "*) " marker lands only on the note's first line, because it is
						// added before splitting on newlines.
						String test = "*) " + l.getNote();
						
						for (String noteLine : test.split("\n")){
							String tempDesc = noteLine;
							while(!tempDesc.isEmpty()){
								if (tempDesc.length()>32){
									String tempD = tempDesc.substring(0, 32);
									tempDesc = tempDesc.substring(32);
									printer.printLine(tempD);							
								}else{
									printer.printLine(tempDesc);
									tempDesc = "";
								}								
							}

						}
					}
				}
				
				printer.write( "================================".getBytes() );
				
				String gross = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
				String spc = repeat(" ",32 - gross.length() - app.getAmountFormat().format(sales.getGrossAmount()).length());
				gross = gross + spc + app.getAmountFormat().format(sales.getGrossAmount());
				// The gross row is left out when gross equals net and both tax and service charge
				// are zero, all within 0.0001.
				if (!((Math.abs((sales.getGrossAmount() - sales.getNetAmount()))<0.0001) && (Math.abs((sales.getTax()))<0.0001) && (Math.abs((sales.getServiceCharge()))<0.0001))){
					printer.write(gross.getBytes());
				}
				
				gross = app.getResources().getString(R.string.text_receipt_discount) + ": ";
				// This discount is the part of gross minus net that the discount total does not
				// cover: gross 100, net 90 and discount total 4 print "(6)" here and "(4)" on the
				// next row.
				spc = repeat(" ",32 - gross.length() - ( "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")").length());
				gross = gross + spc + "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
				if (!(Math.abs((sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()))<0.0001)){
					printer.write(gross.getBytes());
				}
				
				gross = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
				spc = repeat(" ",32 - gross.length() - ( "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")").length());
				gross = gross + spc + "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
				if (!(Math.abs(sales.getDiscTotal())<0.0001))
					printer.write(gross.getBytes());
				
				// The service charge label comes from the device store rather than from string
				// resources.
				gross = app.getDeviceStore().getServiceChargeText() + ": ";
				spc = repeat(" ",32 - gross.length() - app.getAmountFormat().format(sales.getServiceCharge()).length());
				gross = gross + spc + app.getAmountFormat().format(sales.getServiceCharge());
				if (!(Math.abs(sales.getServiceCharge())<0.0001))
					printer.write(gross.getBytes());
				
				gross = app.getResources().getString(R.string.text_receipt_tax) + ": ";
				// The tax shown combines item tax and service charge tax; the row is skipped when
				// the sum is within 0.0001 of zero.
				spc = repeat(" ",32 - gross.length() - app.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax()).length());
				gross = gross + spc + app.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax());
				if (!(Math.abs(sales.getTax()+sales.getServiceChargeTax())<0.0001))
					printer.write(gross.getBytes());
				
				gross = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				// The total row is always printed, with the currency code and a space before the
				// amount, both counted in the padding.
				spc = repeat(" ",32 - gross.length() - (app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount())).length());
				gross = gross + spc + app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				printer.write(gross.getBytes());
				
				gross = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
			    // The total quantity uses one fixed space instead of right alignment and ends with
			    // printLine().
			    spc = repeat(" " ,1);
				
				gross = gross + spc + app.getQuantityFormat().format(sales.getTotalQuantity());
				printer.printLine(gross);
				// A full row of 32 spaces and an empty line end the receipt.
				printer.write(repeat(" ", 32).getBytes());
				printer.printLine("");
				printer.flush();								
				
			} catch (Exception e) {
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			}
	        
	        // The disconnect runs 5 s later on a separate thread, even after a formatting error,
	        // then clears printer, so each instance prints once.
	        Thread t = new Thread(new Runnable() {					
					@Override
					public void run() {
						try{Thread.sleep(5000);}catch(Exception e){e.printStackTrace();}
						printer.disconnect();
						printer = null;
					}
			});
	        t.start();			
		}else{
			Log.e(this.getClass().getName(), "cannot connect to printer");
		}		
	}
	
	/**
	 * Repeats str the given number of times; a count of zero or less gives an empty string, which
	 * leaves overlong rows unpadded.
	 */
	public String repeat(String str , int repeat) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 1; i <= repeat; i++) {
			buffer.append(str);
		}
		return buffer.toString();
	}


	/**
	 * This only affects output when called before print().
	 */
	public void setCopy(boolean copy) {
		this.copy = copy;
		
	}
}
