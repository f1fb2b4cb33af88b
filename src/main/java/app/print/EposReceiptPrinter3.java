/*
 * Queues a held-order slip into an Epson ePOS2 Printer's command buffer, taking the order from the
 * application's held order at construction. The configured printer model sets the layout: the
 * EPSON P20 Bluetooth gets 42 columns with font 1, and every other model gets 40 columns with the
 * default font. printCopies adds the whole slip once per copy. It does not send the buffer, so
 * transmission has to happen after it returns.
 */
package app.print;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

public class EposReceiptPrinter3 {

	private iReapApplication app;
	private Printer printer;
	private Hold hold;
	private User staff;
	private int lineWidth=40;
	/**
	 * -1 means no font command is added.
	 */
	private int fontIndex=-1;
	private DecimalFormat quantityFormat=new DecimalFormat("##.##");
	public EposReceiptPrinter3(Printer printer,iReapApplication app){
		this.printer=printer;
		// The held order is read once here, so changes to it after construction are not printed.
		hold=app.getHeldOrder();
		this.app=app;
		String printerModel=app.getPrinterModel();
		if("EPSON P20 Bluetooth".equals(printerModel)){
			lineWidth=42;
			fontIndex=1;
		}
	}
	
	public String repeat(String filler,int len){
		StringBuffer sb=new StringBuffer();
		for(int i=1;i<=len;i++){
			sb.append(filler);
		}
		return sb.toString();
	}

	

	
	/**
	 * Stops at the first Epos2Exception and returns false, leaving later copies unqueued. Zero or
	 * negative copies queue nothing and return true.
	 */
	public boolean printCopies(int copies){
		for(int a=0;a<copies;a++){
			
			try {
				// The font is set again at the start of every copy.
				if(fontIndex!=-1){
					this.printer.addTextFont(fontIndex);
				}

				this.feedNewline();
				if(app.getPrintLogo()){
					this.printer.addLogo(32, 32);
				}
				this.printer.addText(app.getStoreName());
				this.feedNewline();
				this.printer.addText(repeat("=", lineWidth));
				this.feedNewline();
				
				String tm = app.getResources().getString(R.string.text_printorder_date) + ": "+ app.getDateTimeFormat().format(new Date());
				
				this.printer.addText(tm);
				this.feedNewline();
				this.printer.addText(app.getResources().getString(R.string.text_printorder_name) + ": "+ hold.getDocNum());
				this.feedNewline();


				if(app.getPrintUserLogin() && getStaff()!=null){
					this.printer.addText(app.getResources().getString(R.string.text_receipt_staff ) + ": "+ this.getStaff().getFullName());
					this.feedNewline();
				}
				
				this.printer.addText(repeat("=", lineWidth));
				this.feedNewline();
				
				for(Hold.Line hl:hold.getLines()){
					
					if(app.getPrintItemCode()){
						this.printer.addText(hl.getArticle().getItemCode());
						this.feedNewline();
					}
					
					String desc=hl.getArticle().getDescription();
					// Wraps the description at lineWidth. With 42 columns, a 100-character
					// description becomes lines of 42, 42 and 16 characters.
					while(desc.length()>0){
						String t;
						if(desc.length()> lineWidth){
							t=desc.substring(0, lineWidth);
							desc=desc.substring(lineWidth);
						}else{
							t=desc;
							desc="";
						}
						this.printer.addText(t);
						this.feedNewline();

					}
					
					String qty=app.getResources().getString(R.string.text_printorder_qty) + ": "+ app.getQuantityFormat().format(hl.getQuantity())+" "+hl.getArticle().getUom();
					this.printer.addText(qty);
					this.feedNewline();
					
					if(app.getPrintNote() && hl.getNote()!=null && !hl.getNote().isEmpty()){
						
						String txt="*) "+hl.getNote();
						String[] lines=txt.split("\n");
						for(String l : lines){
							// Each newline-separated note segment is cut into lineWidth pieces,
							// with n holding the remainder for the next pass.
							while(!l.isEmpty()){
								String n="";
								if(l.length()>lineWidth){
									n=l.substring(lineWidth);
									l=l.substring(0, lineWidth);
								}
								
								this.printer.addText(l);
								this.feedNewline();
								
								l=n;

							}
						}
					}
					
					
					
				}
				
				this.printer.addText(repeat("=", lineWidth));
				this.feedNewline();
				
				
				String fmt=app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String sTotalQuantity=app.getQuantityFormat().format(hold.getTotalQuantity());

				// repeatString behaves the same as repeat, so this inserts a single space before
				// the total.
				this.printer.addText( fmt+repeatString(" ",1)+sTotalQuantity);

				this.feedNewline();
				// The P20 model gets 4 feed lines after the total, and other models get 9.
				if("EPSON P20 Bluetooth".equals(app.getPrinterModel())){
					this.printer.addFeedLine(4);
				}else{
					this.printer.addFeedLine(9);
				}
				
			} catch (Epos2Exception e) {						
				return false;
			}
		}
		return true;
	}
	
	
	
	public String repeatString(String filler,int len){
		StringBuffer sb=new StringBuffer();
		for(int i=1;i<=len;i++){
			sb.append(filler);
		}
		return sb.toString();
	}
	
	/**
	 * A line break is queued as text. Any Epos2Exception it throws reaches the catch in
	 * printCopies.
	 */
	public void feedNewline() throws Epos2Exception {
		this.printer.addText("\n");
	}

	
	public User getStaff() {
		return staff;
	}

	public void setStaff(User staff) {
		this.staff = staff;
	}

	

	

}
