/*
 * Builds a sales receipt laid out for 48 columns and sends it through an EposPrinter supplied by
 * the caller. print() opens the printer. If open() returns 0, buildReceipt() queues the text,
 * feeds and commands and send() transmits them; any other value returns 1 with nothing queued.
 * Every printed row is an addText followed by addFeed(4). The order of sections is title, store
 * details, tax id, date, order number, customer, copy marker, items, totals and trailing blank
 * lines.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;
import bluetooth2.EposPrinter;

import java.text.DecimalFormat;

/*
 * handles Sales text printing
 */
public class SalesReceiptPrinter17 {
	private  EposPrinter printer;
	private  Sales sales;
	private  iReapApplication app;
	private boolean copy=false;
	byte[] alignLeft = {0x1b,'a',0x00};
	byte[] alignCenter = {0x1b,'a',0x01};
    byte[] alignRight = {0x1b,'a',0x02};
	private DecimalFormat decimalFormat = new DecimalFormat("##.##");

	public SalesReceiptPrinter17(EposPrinter printer, Sales sales,iReapApplication app) {
		this.printer=printer;
		this.sales=sales;
		this.app= app;
		
	}
	/**
	 * Returns 0 after sending, or 1 when the printer does not open.
	 */
	public int print(){
		//connect to printer
		  if(printer.open()==0){
			  buildReceipt();
			  printer.send();
			  return 0;
			}else{
			return 1;
			}
	}

	public void buildReceipt() {
      
		try{

 printer.addFeed(4);
 printer.configure(10,1);
 printer.addCommand(alignLeft);
 // The title is skipped only when it equals "". A null title is not equal to "", so it still goes
 // to addText.
 if(!"".equals(app.getBillTitle())){
	printer.addText(app.getBillTitle());
			printer.addFeed(4);}
 printer.addText(app.getStoreName());
 printer.addFeed(4);
 // Each store address part and the phone print on their own row when not null and not empty.
 if(app.getPrintStoreAddress()){
 if(app.getStoreStreet()!=null&&!"".equals(app.getStoreStreet())){
  
  printer.addText(app.getStoreStreet());
  printer.addFeed(4);
 }
 if(app.getStoreCity()!=null&&!"".equals(app.getStoreCity())){
  
  printer.addText(app.getStoreCity());
  printer.addFeed(4);
 }
 if(app.getStoreState()!=null&&!"".equals(app.getStoreState())){
  printer.addText(app.getStoreState());
  printer.addFeed(4);
 }
 if(app.getStoreCountry()!=null&&!"".equals(app.getStoreCountry())){
  
  printer.addText(app.getStoreCountry());
  printer.addFeed(4);
 }
 if(app.getStorePhone()!=null&&!"".equals(app.getStorePhone())){
  
  printer.addText(app.getStorePhone());
  printer.addFeed(4);
 }
}
 printer.addText("================================================");
 printer.addFeed(4);
// The tax id row prints whenever the setting is on, even if the store tax value is empty.
if(app.getPrintStoreTax()){
	printer.addText(app.getResources().getString(R.string.text_receipt_tax_id)+": "+app.getStoreTax());
	printer.addFeed(4);
}
 printer.addText(app.getResources().getString(R.string.text_receipt_date)+": "+app.getDateFormat()
   .format(sales.getDocDate()));
 printer.addFeed(4);

 // The order number row shows the sale's hold number.
 printer
   .addText(app.getResources().getString(R.string.text_printorder_name)+": "+sales.getHoldNo());
 printer.addFeed(4);
 if(sales.getPartner()!=null){
 printer.addText(app.getResources().getString(R.string.text_receipt_customer)
   + ": "
   + sales.getPartner().getName());
 printer.addFeed(4);
 // The partner's address parts print only when getPrintCustomerAddress() is true.
 if(app.getPrintCustomerAddress()){
 if(sales.getPartner().getAddress()!=null&&!sales.getPartner().getAddress().isEmpty()){
  printer.addText(sales.getPartner().getAddress());
  printer.addFeed(4);
 }
 if(sales.getPartner().getCity()!=null&&!sales.getPartner().getCity().isEmpty()){
  printer.addText(sales.getPartner().getCity());
  printer.addFeed(4);
 }
 if(sales.getPartner().getState()!=null&&!sales.getPartner().getState().isEmpty()){
  printer.addText(sales.getPartner().getState());
  printer.addFeed(4);
 }
 if(sales.getPartner().getCountry()!=null&&!sales.getPartner().getCountry().isEmpty()){
  printer.addText(sales.getPartner().getCountry());
  printer.addFeed(4);
 }
 if(sales.getPartner().getPostal()!=null&&!sales.getPartner().getPostal().isEmpty()){
  printer.addText(sales.getPartner().getPostal());
  printer.addFeed(4);
 }
}
 }
 printer.addText("================================================");
 printer.addFeed(4);

 // The copy banner and an extra separator appear only after setCopy(true).
 if(copy){
  printer.addText("* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *");
  printer.addFeed(4);
  printer.addText("================================================");
  printer.addFeed(4);
 }
 for (Sales.Line oi : sales.getLines()) {
  // The item code row is optional, but the description and amount rows always print.
  if(app.getPrintItemCode()){
  printer.addText(oi.getArticle().getItemCode());
  printer.addFeed(4);
}
  String desc=oi.getArticle().getDescription();
  // Wraps the description into 48-character rows; 100 characters print as 48, 48 and 4.
  while(desc.length()>0){
   String out="";
   if(desc.length()>48){
    out = desc.substring(0,48);
    desc=desc.substring(48);
   }else{
    out=desc;
    desc="";
   }
   
   printer.addText(out);
   printer.addFeed(4);
  }
  String amount = "  "+app.getQuantityFormat().format(oi.getQuantity())+
    " "+oi.getArticle().getUom()+" x "+app.getAmountFormat().format(oi.getPrice());
  // Right-aligns the gross amount against the quantity x price text. A 20-character amount and an
  // 8-character gross leave 20 spaces, filling exactly 48 columns. If the width is exceeded, the
  // count is negative and no space is added.
  int gasSpace=48-amount.length();
  String grossamt = app.getAmountFormat().format(oi
    .getGrossAmount());
  int spaces=gasSpace-grossamt.length();
  printer.addText(amount+repeat(" ",spaces)
    + grossamt);
  printer.addFeed(4);
  
  // The discount row is checked against exact zero, while the tax checks below use a 0.0001
  // tolerance.
  if(oi.getDiscount()!=0){
   String disc = app.getResources().getString(R.string.text_receipt_discount)+" ("+ (
   app.getAmountFormat().format(oi.getDiscount()))+")";
   printer.addText(disc);
   printer.addFeed(4);

  }
  
  if(app.getPrintTaxPerItem()&&!(Math.abs(oi.getTax())<0.0001)){
   String disc = app.getResources().getString(R.string.text_receipt_tax)+
   ": "+app.getAmountFormat().format(oi.getTax());
   printer.addText(disc);
   printer.addFeed(4);

  }
  if(app.getPrintNote()){
  if(oi.getNote()!=null&&!oi.getNote().isEmpty()){
   // The "*) " prefix is added before splitting, so only the first note line carries it. Each line
   // is then wrapped at 48 characters.
   for(String lineText:("*) "+oi.getNote()).split("\n")){
    while(!lineText.isEmpty()){
     String out="";
     if(lineText.length()>48){
      out = lineText.substring(0,48);
      lineText=lineText.substring(48);
     }else{
      out=lineText;
      lineText="";
     }
     printer.addText(out);
     printer.addFeed(4);

    }
   }   }
  }
 }
 printer.addText("================================================");
 printer.addFeed(4);

 String gross = "  "+app.getResources().getString(R.string.text_receipt_grossamount)+": ";
 int grossspace=48-gross.length();
 String grossamt = app.getAmountFormat().format(sales.getGrossAmount());
 int grospaces=grossspace-grossamt.length();
 // The gross row prints only when net differs from gross, or when tax or a service charge is
 // present.
 if(!(Math.abs(sales.getGrossAmount()-sales.getNetAmount())<0.0001)||!(Math.abs(sales.getTax())<0.0001)||
		 !(Math.abs(sales.getServiceCharge())<0.0001)){
 
 printer.addText(gross+repeat(" ",grospaces)+grossamt);
 printer.addFeed(4);
 }
 String disc = "  "+app.getResources().getString(R.string.text_receipt_discount)+": ";
 int discspace=48-disc.length();
 // The discount shown here is gross minus net minus the total discount. Gross 100, net 90 and
 // total discount 4 print "(6)" here, and the 4 goes on the total-discount row.
 String discamt = "("+app.getAmountFormat().format(sales.getGrossAmount()-sales.getNetAmount()
		 -sales.getDiscTotal())+")";
 
 int discspaces=discspace-discamt.length();
 if(!(Math.abs(sales.getGrossAmount()-sales.getNetAmount()-sales.getDiscTotal())<0.0001)){
 printer.addText(disc+repeat(" ",discspaces)+discamt);
 printer.addFeed(4);
 }

 // Unlike the rows around it, this label has no two-space indent.
 String discBal = app.getResources().getString(R.string.text_receipt_discount_total)+": ";
 int discBalspace=48-discBal.length();
 String discamtBal = "("+app.getAmountFormat().format(sales.getDiscTotal())+")";
 int discBalspaces=discBalspace-discamtBal.length();
 if(!(Math.abs(sales.getDiscTotal())<0.0001)){
 printer.addText(discBal+repeat(" ",discBalspaces)+discamtBal);
 printer.addFeed(4);
 }
 
 // The service-charge label text comes from the device store settings.
 String svc = app.getDeviceStore().getServiceChargeText()
   + ": ";
 int svcspace = 48- svc.length();
 String svcamt = app.getAmountFormat().format(sales
   .getServiceCharge());
 int svcspaces = svcspace - svcamt.length();
 if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
 printer.addText(svc + repeat(" ", svcspaces) + svcamt);
 printer.addFeed(4);
 }

 
 String tax = "  "+app.getResources().getString(R.string.text_receipt_tax)+": ";
 int taxspace=48-tax.length();
 // The tax row adds the service-charge tax to the sale's tax and is skipped when their sum is near
 // zero.
 String taxamt = app.getAmountFormat().format(
		 sales.getTax()+sales.getServiceChargeTax());
 int taxspaces=taxspace-taxamt.length();
 if(!(Math.abs(sales.getTax()+sales.getServiceChargeTax())<0.0001)){
 printer.addText(tax+repeat(" ",taxspaces)+taxamt);
 printer.addFeed(4);
 }
 String grandtot = "  "+app.getResources().getString(R.string.text_receipt_totalamount)+": ";
 int grandtotspace=48-grandtot.length();
 // The grand total always prints, prefixed with the currency code.
 String grandtotamt = app.getCurrencyCode() + " "
   + app.getAmountFormat().format(sales.getTotalAmount());
 int grandtotspaces=grandtotspace-grandtotamt.length();
 printer.addText(grandtot+repeat(" ",grandtotspaces)+grandtotamt);
 printer.addFeed(4);

 String heading = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
 int spcOne= heading.length();

 String totalQty = app.getQuantityFormat().format(
   sales.getTotalQuantity());
 // The total quantity follows its label after a single space instead of being right-aligned.
 int spcTwo= 1;
 printer.addText(heading+repeat(" ",spcTwo)+totalQty);
 printer.addFeed(4);


 // Feeds and single-space rows leave blank paper after the receipt; the last space is queued
 // without a feed after it.
 printer.addFeed(4);
 printer.addText(" ");
 printer.addFeed(4);
 printer.addText(" ");
 printer.addFeed(4);
 printer.addText(" ");
 printer.addFeed(4);
 printer.addText(" ");
 printer.addFeed(4);
 printer.addText(" ");
 printer.addFeed(4);
 printer.addText(" ");
		}catch (EposException e) {
			// The exception is only printed, so buildReceipt returns normally and print() still
			// sends whatever was queued and returns 0.
			e.printStackTrace();
		} 
	}

	
	 
	 /**
	  * Appends ch size times; a zero or negative size gives an empty string, which keeps overlong
	  * rows from failing.
	  */
	 public String repeat(String ch,int size){
		 StringBuffer buff = new StringBuffer();
		 for(int i=1;i<=size;i++){
			 buff.append(ch);}
		 return buff.toString();
	 }
	 
	 
	
	/**
	 * Must be set before print() so buildReceipt adds the copy banner.
	 */
	public void setCopy(boolean copy){
		this.copy=copy;
	}
	

}
