/*
 * Builds a plain-text slip for the application's held order and hands it to an EposPrinter as raw
 * byte blocks, then reports the result to the caller's PrintCallback. The constructor takes the
 * held order from the application, and setUser can be called before printing so that a staff name
 * appears. printHoldOrder passes the printer two objects: a callback pair that turns printer
 * success and error into onComplete and onFailure, and a supplier that renders one slip per copy
 * on request. Every text line is laid out against a 48-column separator.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import escpos.EscPosCommands;
import bluetooth2.EposPrinter;
import bluetooth2.JobDataSupplier;
import bluetooth2.PrintCallbacks;
import app.ui.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HoldReceiptPrinter {

    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    /**
     * The order reference is fetched once, in the constructor, and every later printHoldOrder call
     * prints that same order.
     */
    private final Hold hold;
    private final iReapApplication app;
    private User user;
    /**
     * Receives onComplete or onFailure once the printer reports back through the callbacks passed
     * in printHoldOrder.
     */
    private PrintCallback callbacks;
    
	public HoldReceiptPrinter(iReapApplication app, PrintCallback callbacks) {
		this.hold = app.getHeldOrder();
		this.app = app;
		this.callbacks = callbacks;
	}
	
	/**
	 * Appends s the requested number of times, so zero or a negative count returns an empty
	 * string; the centring step below relies on this when the notice is wider than 48 columns.
	 */
	public String repeat(String s, int times) {
		StringBuffer sb = new StringBuffer();
		for (int x=1; x<=times;x++) {
			sb.append(s);
		}
		return sb.toString();
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	/**
	 * The slip text is built only when the printer calls getJobData, so the date line shows the
	 * time of that call; copies of zero or less yield an empty job list.
	 */
	public void printHoldOrder(EposPrinter printer, final int copies ) {
		
		printer.print(new PrintCallbacks() {

			@Override
			public void onSuccess() {
				callbacks.onComplete();
			}

			@Override
			public void onError() {
				callbacks.onFailure();
			}
			
		}, new JobDataSupplier() {

			@Override
			public List<byte[]> getJobData() {
				List<byte[]> dataSet = new ArrayList<>();
				
				// Each copy is rebuilt from scratch in its own buffer and adds four byte arrays in
				// order (prefix, text, suffix, then the command built from 0x42 and 1), so three
				// copies give twelve entries.
				for (int x = 0;x < copies; x++) {
					StringBuffer sb = new StringBuffer(512);
			        String tmp = "";
			        
					try {

						sb.append(app.getStoreName()).append("\n");
				        sb.append("================================================").append("\n");
						
						tmp = app.getResources().getString(R.string.text_printorder_date);
			            sb.append(tmp).append(": ").append(app.getDateTimeFormat().format(new Date())).append("\n");
						
						tmp = app.getResources().getString(R.string.text_printorder_name);
			            sb.append(tmp).append(": ").append(hold.getDocNum()).append("\n");
						
						// The staff line needs both the print-user setting and a user set through
						// setUser; if either is missing the line is left out.
						if (app.getPrintUserLogin() && getUser() != null) {
							tmp = app.getResources().getString(R.string.text_receipt_staff);
				            sb.append(tmp).append(": ").append(getUser().getFullName()).append("\n");
			            }
						sb.append("================================================").append("\n");
	
				        for (Hold.Line l : hold.getLines()) {
				            if (app.getPrintItemCode()) {
				                sb.append(l.getArticle().getItemCode()).append("\n");
				            }
				            
				            String desc = l.getArticle().getDescription();
				            // Splits the description into 48-character lines, so a 100-character
				            // text prints as 48, 48 and 4 characters; an empty description prints
				            // no line.
				            while (desc.length() > 0) {    	
				                String piece = "";
				                String rest = "";
				                if (desc.length() > 48 ) {
				                    piece = desc.substring(0, 48);
				                    rest = desc.substring(48);
				                    desc = piece;
				                }

				                sb.append(desc).append("\n");
				                desc = rest;
				            }
	
				            String qtyLine = app.getResources().getString(R.string.text_printorder_qty);
				            
				            qtyLine = qtyLine + ": " + app.getQuantityFormat().format(l.getQuantity()) + " " + l.getArticle().getUom();
				            sb.append(qtyLine).append("\n");
	
				            if (app.getPrintNote()) {
			                    if (l.getNote() != null && !l.getNote().isEmpty()) {
					            	// The note gets a "*) " prefix and is split at line breaks,
					            	// and each part is wrapped at 48 characters; an empty part
					            	// between two line breaks prints nothing, because the inner
					            	// loop stops on empty text.
					            	tmp = "*) " + l.getNote();
					            	String[] noteVals = tmp.split("\n");
						            int noteCount = noteVals.length;
						            for (int i=0; i < noteCount; i++) {
					                    tmp = noteVals[i];
						                while (!tmp.isEmpty()) {
						                    String piece = "";
						                    String rest = "";
						                    if (tmp.length()>48) {
							                    piece = tmp.substring(0, 48);
							                    rest = tmp.substring(48);
						                    }
						                    else piece = tmp;
						                    
						                    sb.append(piece).append("\n");		                    
						                    tmp = rest;
						                }
						            }
					            }
				            }
				        }
	
						String separator = "================================================";
						sb.append(separator).append("\n");
						String totalLabel = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
	
						String occ = repeat(" ",1);
	
				        tmp = app.getQuantityFormat().format(hold.getTotalQuantity());
						sb.append(totalLabel+occ+tmp);
			            sb.append("\n");
				        sb.append("\n");
	
						// centre the notice on the 48-column line
						String result = app.getResources().getString(R.string.text_bill_qris_not_proof);
						// Example: a 28-character notice leaves 20 free columns, so it gets 10
						// leading spaces; a notice longer than 48 gives a negative count, and
						// repeat then adds no padding.
						int space = separator.length() - result.length();
						int left = (space / 2);
						tmp = repeat(" ",left);
						sb.append(tmp).append(app.getResources().getString(R.string.text_bill_qris_not_proof));
	
					} catch (EposException e) {
						e.printStackTrace();
					}
					
					byte[] rawBytes;
		            dataSet.add(EscPosCommands.prefix());
					rawBytes = AppUtils.toGbkBytes(sb.toString());
					dataSet.add(rawBytes);
		            dataSet.add(EscPosCommands.suffix());
		            dataSet.add(EscPosCommands.command(0x42, 1));

	            }
				
	            return dataSet;
			}
			
		});
		
	}

}
