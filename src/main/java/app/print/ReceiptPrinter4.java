/*
 * Builds one sales receipt as plain text 32 characters wide from a Sales object and the
 * application's store and print settings, then sends it over the static BluetoothConnection. The
 * text runs in this order: a header with store details, tax id, date, hold number and customer; an
 * optional copy banner; one block per sale line; and the totals. All of it goes into one
 * StringBuilder joined with "\n". It is written in one call, then a feed of four lines, then a
 * disconnect. setCopyMode must be called before printReceipt for the banner to appear.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

import java.text.DecimalFormat;

public class ReceiptPrinter4 {
	
	private Context context = null;
	private Sales sales = null;
	private DecimalFormat amountFormat = new DecimalFormat("##.##");
	private iReapApplication app = null;
	/**
	 * When true, a centered copy banner and an extra separator come after the header.
	 */
	private boolean copyMode = false;
	
	public ReceiptPrinter4(Context context, Sales sales, iReapApplication app){
		this.context = context;
		this.sales = sales; 
		this.app = app;
	}

	/**
	 * The whole receipt is assembled in memory and sent in one write call. If connect returns
	 * false, nothing is sent and nothing is disconnected. Any exception is logged and the
	 * connection is closed.
	 */
	public void printReceipt(){
		try {
			if(BluetoothConnection.connect(context, app)){
				StringBuilder content = new StringBuilder();;
				StringBuilder item = null;
				int space =0;
				
				// The title line is left out only when the title equals the empty string.
				if(!"".equals(app.getBillTitle())){
					content.append(app.getBillTitle());
					content.append("\n");
				}
				content.append(app.getStoreName());
				content.append("\n");
				// When store addresses are on, each address part prints on its own line, but only
				// when it is non-null and non-empty.
				if(app.getPrintStoreAddress()==true){
					if(app.getStoreStreet() != null && !"".equals(app.getStoreStreet())){
						content.append(app.getStoreStreet());
						content.append("\n");
					}
					if(app.getStoreCity() != null && !"".equals(app.getStoreCity())){
						content.append(app.getStoreCity());
						content.append("\n");
					}if(app.getStoreState() != null && !"".equals(app.getStoreState())){
						content.append(app.getStoreState());
						content.append("\n");
					}if(app.getStoreCountry() != null && !"".equals(app.getStoreCountry())){
						content.append(app.getStoreCountry());
						content.append("\n");
					}if(app.getStorePhone() != null && !"".equals(app.getStorePhone())){
						content.append(app.getStorePhone());
						content.append("\n");
					}
				}
				// The separator is 32 characters long, the same width every padding calculation
				// below assumes.
				content.append( "================================");
				content.append("\n");
				if(app.getPrintStoreTax()==true){
					content.append(app.getResources().getString(R.string.text_receipt_tax_id)+": "+ app.getStoreTax());
					content.append("\n");
				}
				
				content.append(app.getResources().getString(R.string.text_receipt_date)+": "+app.getDateFormat().format(sales.getDocDate()));
				content.append("\n");
				
				content.append(app.getResources().getString(R.string.text_printorder_name)+": "+sales.getHoldNo());
				content.append("\n");
				//check whether it has customer or not
				if(sales.getPartner()!=null){
					content.append(app.getResources().getString(R.string.text_receipt_customer)+": "+sales.getPartner().getName());
					content.append("\n");
					
					if(app.getPrintCustomerAddress()==true){
						if(sales.getPartner().getAddress()!=null && !sales.getPartner().getAddress().isEmpty()){
							content.append(sales.getPartner().getAddress());
							content.append("\n");
						}if(sales.getPartner().getCity()!=null && !sales.getPartner().getCity().isEmpty()){
							content.append(sales.getPartner().getCity());
							content.append("\n");
						}if(sales.getPartner().getState()!=null && !sales.getPartner().getState().isEmpty()){
							content.append(sales.getPartner().getState());
							content.append("\n");
						}if(sales.getPartner().getCountry()!=null && !sales.getPartner().getCountry().isEmpty()){
							content.append(sales.getPartner().getCountry());
							content.append("\n");
						}if(sales.getPartner().getPostal()!=null && !sales.getPartner().getPostal().isEmpty()){
							content.append(sales.getPartner().getPostal());
							content.append("\n");
						}
					}
				}
				
				content.append( "================================");
				content.append("\n");
				if(this.copyMode){
					item = new StringBuilder();
					// Centers the banner. For a copy text of "COPY" the banner is 16 characters,
					// so padLen = (32-16)/2 = 8. Integer division drops half a space when the
					// remainder is odd, and a banner longer than 32 gives a negative padLen, which
					// repeat turns into no padding.
					int padLen = (32 - (("* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *").length()))/2;
					item.append(repeat(" ", padLen)+"* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *");
					content.append(item.toString());
					content.append("\n");
					
					content.append( "================================");
					content.append("\n");
				}
				Sales.Line line = null;
				for(int i=0; i< sales.getLines().size(); i++){
					line = sales.getLines().get(i);
					if(app.getPrintItemCode()==true){
						content.append(line.getArticle().getItemCode());
						content.append("\n");
					}
					String itemName = line.getArticle().getDescription();
					// Cuts the description into 32-character lines; a 70-character name prints as
					// 32, 32 and 6 characters. The ==32 and else branches act the same, and an
					// empty description prints no line.
					while(itemName.length() >0){
						if(itemName.length()>32){
							item = new StringBuilder();
							String nm = itemName.substring(0, 32);
							itemName = itemName.substring(32);
							item.append(nm);
							content.append(item.toString());
							content.append("\n");
						}else if(itemName.length()==32){
							item = new StringBuilder();
							item.append(itemName);
							content.append(item.toString());
							content.append("\n");
							itemName ="";
						}else{
							item = new StringBuilder();
							item.append(itemName);
							content.append(item.toString());
							content.append("\n");
							itemName ="";
						}
					}
					item = new StringBuilder();
					item.append("  "+app.getQuantityFormat().format(line.getQuantity())+" "+line.getArticle().getUom()+" x "+app.getAmountFormat().format(line.getPrice()));
					//add amount
					StringBuilder qtyt = new StringBuilder();
					// Right-aligns the line amount: space = 32 - left length - amount length. For
					// "  2 pcs x 5.00" (14 chars) and "10.00" (5 chars) that gives 13 spaces. When
					// the sum is over 32, space is negative, no padding is added, and the line
					// runs past the width.
					space = (32 - item.length());
					qtyt.append(app.getAmountFormat().format(line.getGrossAmount()));
					space = space - qtyt.length();
					item.append(repeat(" ", space)+qtyt.toString());
					content.append(item.toString());
					content.append("\n");					
					// Compares the discount against exact zero, while the tax check below uses a
					// 0.0001 tolerance.
					if(line.getDiscount()!=0){
						item = new StringBuilder();
						item.append(app.getResources().getString(R.string.text_receipt_discount)+" (" + app.getAmountFormat().format(line.getDiscount())+")");
						content.append(item.toString());	
						content.append("\n");
					}//add discount		
					if(app.getPrintTaxPerItem() && !(Math.abs(line.getTax())<0.0001)){
						item = new StringBuilder();
						item.append(app.getResources().getString(R.string.text_receipt_tax)+": " + app.getAmountFormat().format(line.getTax()));
						content.append(item.toString());	
						content.append("\n");
					}
					if(app.getPrintNote()==true){
						if(line.getNote()!=null && !line.getNote().isEmpty()){
							// Puts "*) " in front of the note, splits it on newlines, and wraps
							// each piece at 32 characters; empty pieces from consecutive newlines
							// print nothing because the while loop skips empty strings.
							String[] detailArr = ("*) "+line.getNote()).split("\n");
							for(String str: detailArr){
								String rem = "";
								String buf = str;
								while(!buf.isEmpty()){
									if(buf.length()>32){
										rem = buf.substring(32);
										buf = buf.substring(0, 32);
									}else{
										rem = "";
									}
									item = new StringBuilder();
									item.append(buf);
									content.append(item.toString());	
									content.append("\n");
									buf = rem;
								}
							}
						}
					}
				}
				content.append("================================");
				content.append("\n");
				
				StringBuilder left = new StringBuilder(app.getResources().getString(R.string.text_receipt_grossamount)+": ");						
				StringBuilder right = new StringBuilder(app.getAmountFormat().format(sales.getGrossAmount()));
				space = (32 - left.length());
				space = space - right.length();
				StringBuilder sb = new StringBuilder(left+repeat(" ", space)+right);
				// The gross line is hidden only when gross equals net and both tax and service
				// charge are zero, each within 0.0001.
				if(!(Math.abs(sales.getGrossAmount()-sales.getNetAmount())<0.0001 && Math.abs(sales.getTax())<0.0001 && Math.abs(sales.getServiceCharge())<0.0001)){
					content.append(sb.toString());
					content.append("\n");
				}
				
				left = new StringBuilder(app.getResources().getString(R.string.text_receipt_discount)+": ");	
				// Shows the line-level discount as the part of gross - net not covered by
				// discTotal. With gross 100, net 85 and discTotal 10, the amount is 5, shown in
				// parentheses.
				right = new StringBuilder("("+app.getAmountFormat().format(sales.getGrossAmount()-sales.getNetAmount()-sales.getDiscTotal())+")"); 
				space = (32 - left.length());
				space = space - right.length();
				sb = new StringBuilder(left+repeat(" ", space)+right);
				if(!(Math.abs(sales.getGrossAmount()-sales.getNetAmount()-sales.getDiscTotal())<0.0001)){
					content.append(sb.toString());
					content.append("\n");
				}
				
				//disc total
				left = new StringBuilder(app.getResources().getString(R.string.text_receipt_discount_total)+": ");	
				right = new StringBuilder("(" + app.getAmountFormat().format(sales.getDiscTotal())+")");
				space = (32 - left.length());
				space = space - right.length();
				sb = new StringBuilder(left+repeat(" ", space)+right);
				if(!(Math.abs(sales.getDiscTotal())<0.0001)){
					content.append(sb.toString());
					content.append("\n");
				}
				//service charge in store
				left = new StringBuilder(app.getDeviceStore().getServiceChargeText()+": ");						
				right = new StringBuilder(app.getAmountFormat().format(sales.getServiceCharge())); 
				space = (32 - left.length());
				space = space - right.length();
				// The label is added when appending rather than inside sb, but the resulting line
				// matches the other totals.
				sb = new StringBuilder(repeat(" ", space)+right);
				if(!(Math.abs(sales.getServiceCharge())<0.0001)){
					content.append(left+sb.toString());
					content.append("\n");
				}	
				//tax
				left = new StringBuilder(app.getResources().getString(R.string.text_receipt_tax)+": ");	
				// The tax line includes the service-charge tax.
				right = new StringBuilder(app.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax())); 
				space = (32 - left.length());
				space = space - right.length();
				sb = new StringBuilder(left+repeat(" ", space)+right);
				if(!(Math.abs(sales.getTax()+sales.getServiceChargeTax())<0.0001)){
					content.append(sb.toString());
					content.append("\n");
				}			
				//total amount
				left = new StringBuilder(app.getResources().getString(R.string.text_receipt_totalamount)+": ");	
				// The total line always prints and puts the currency code before the amount.
				right = new StringBuilder(app.getCurrencyCode()+" "+app.getAmountFormat().format(sales.getTotalAmount()));  
				space = (32 - left.length());
				space = space - right.length();
				sb = new StringBuilder(left+repeat(" ", space)+right);
				content.append(""+sb.toString());
				content.append("\n");
				//totalquantity
				left = new StringBuilder(app.getResources().getString(R.string.text_receipt_totalquantity)+": ");	
				right = new StringBuilder(app.getQuantityFormat().format(sales.getTotalQuantity())); 
				// Total quantity follows its label after a single space, is not right-aligned, and
				// has no trailing newline; the feed command that follows moves the paper on.
				sb = new StringBuilder(left+repeat(" ", 1)+right);
				content.append(""+sb.toString());
				
				// getBytes() encodes with the platform default charset.
				BluetoothConnection.write(content.toString().getBytes());
				BluetoothConnection.write(PrinterCommands.feedLines(4));
				BluetoothConnection.disconnect(context);
			}
			
		}catch(Exception ex){
			Log.e(getClass().getName(), String.valueOf(ex.getMessage()), ex);				
			// This also runs when the exception came before or during connect.
			BluetoothConnection.disconnect(context);
		}
	}

	/**
	 * Returns an empty string for times of zero or less.
	 */
	public String repeat(String str, int times) {
	    StringBuffer result = new StringBuffer();
	    for(int i=1; i<=times; i++) result.append(str);
	    return result.toString();
	}
	
	public void setCopyMode(boolean flag){
		this.copyMode = flag;
	}
	
	
}
