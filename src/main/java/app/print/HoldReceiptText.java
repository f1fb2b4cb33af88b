/*
 * Renders a held order as one newline-separated string and sends it to a P25 printer session.
 * buildReceiptText lays out the store name, date, document number, optional staff name, each
 * line's item code, description, quantity and note, then the total quantity and the receipt
 * footer. It wraps text at 32 characters between 31-character '=' rules. print() sends the text
 * only when the shared P25Session reports a connection, and otherwise does nothing.
 */
package app.print;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

import p25.P25Session;
import p25.PrinterControl;

public class HoldReceiptText {

	
	private iReapApplication app;
	private Hold hold;
	private User staff;
	private DecimalFormat quantityFormat=new DecimalFormat("##.##");
	public HoldReceiptText(Hold hold,iReapApplication app){
		this.hold=hold;
		this.app=app;
	}
	
	/**
	 * Appends filler len times. A len of zero or less gives an empty string.
	 */
	public String repeat(String filler,int len){
		StringBuffer sb=new StringBuffer();
		for(int i=1;i<=len;i++){
			sb.append(filler);
		}
		return sb.toString();
	}
	


	public String buildReceiptText(){
		StringBuffer sb=new StringBuffer();
			
		sb.append("\n");
		sb.append(app.getStoreName());
		sb.append("\n");
		
		sb.append("===============================");
		sb.append("\n");
		
		String tm = app.getResources().getString(R.string.text_printorder_date) + ": "+ app.getDateTimeFormat().format(new Date());					
		sb.append(tm);
		sb.append("\n");
		
		sb.append(app.getResources().getString(R.string.text_printorder_name) + ": "+ hold.getDocNum());
		sb.append("\n");

		if(app.getPrintUserLogin() && getStaff()!=null){
			sb.append(app.getResources().getString(R.string.text_receipt_staff ) + ": "+ this.getStaff().getFullName());
			sb.append("\n");
		}
		sb.append("===============================");
		sb.append("\n");
					
		for(Hold.Line hl:hold.getLines()){
							
			if(app.getPrintItemCode()){
				sb.append(hl.getArticle().getItemCode());
				sb.append("\n");
			}
							
			String desc=hl.getArticle().getDescription();
			// Emits 32-character chunks until the description is used up. For example, 40
			// characters give lines of 32 and 8, and an empty description adds nothing.
			while(desc.length()>0){
				String t;
				if(desc.length()>32){
					t=desc.substring(0, 32);
					desc=desc.substring(32);
					sb.append(t);
					sb.append("\n");
				}else{
					
					sb.append(desc);
					sb.append("\n");
					desc="";
				}
			}

								
			sb.append(app.getResources().getString(R.string.text_printorder_qty) + ": "+ app.getQuantityFormat().format(hl.getQuantity())+" "+hl.getArticle().getUom());
			sb.append("\n");
						
			
			if(app.getPrintNote() && hl.getNote()!=null && !hl.getNote().isEmpty()){
				
				// Prefixes the note with "*) " and wraps each newline-separated segment at 32
				// characters. Empty segments add no line.
				String txt="*) "+hl.getNote();
				String[] lines=txt.split("\n");
				for(String l : lines){
					while(!l.isEmpty()){
						String t;
						String n="";
						if(l.length()>32){
							t=l.substring(0,32);
							n=l.substring(32);
							l=t;
						}
						
						sb.append(l);
						sb.append("\n");
						
						l=n;

					}
				}
			}
							
		}
		
		sb.append("===============================");
		sb.append("\n");
		
		String fmt=app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
		String sTotalQuantity=app.getQuantityFormat().format(hold.getTotalQuantity());

		// One space separates the label from the formatted total.
		String spaceLine=repeat(" ",1);			
		sb.append(fmt+spaceLine+sTotalQuantity);

		sb.append("\n");

		sb.append("\n");
	
		// The footer is added only when it is non-null and non-empty, but the trailing newline is
		// always added.
		if(app.getReceiptFooter()!=null && !app.getReceiptFooter().isEmpty()){
			sb.append(app.getReceiptFooter());
		}
		sb.append("\n");
		
		return sb.toString();
		
	}
	
	public void print(){
		
		// The text is built only when the shared session is connected, so an unconnected call
		// neither builds nor prints anything.
		P25Session p25Session=P25Session.getInstance();
		if(p25Session.isConnected()){
			PrinterControl pc=new PrinterControl();
			pc.printData(buildReceiptText());
		}
		
		
	}

	

	

	public User getStaff() {
		return staff;
	}

	public void setStaff(User staff) {
		this.staff = staff;
	}

	

	

}
