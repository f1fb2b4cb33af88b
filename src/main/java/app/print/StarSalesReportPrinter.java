/*
 * Builds the same sales-by-product report for a 32-column Star printer as StarPRNT command bytes
 * and writes them to a port the caller has already opened. buildReceipt() encodes each piece of
 * text as US-ASCII and appends it to a StarPrinter document: the store name, the dates, the item
 * blocks, the totals, an optional footer and a partial paper cut. It then returns the command
 * bytes. print() builds those bytes and writes them in one call. It always releases the port in
 * its finally block, so each instance can print only once.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import star.PrinterFactory;
import star.PrinterFactory.PrinterModel;
import star.StarPrinter;
import star.StarPrinter.CutType;

public class StarSalesReportPrinter {
	
	private final iReapApplication app;
	/**
	 * The port is opened by the caller. print() releases it and sets this field to null.
	 */
	private StarIOPort connection;
	private final List<ReportSalesByProductByTeamDTO> sales;
	
	private Date startDate;
	private Date endDate;
	
	
	public StarSalesReportPrinter(List<ReportSalesByProductByTeamDTO> sales, 
			iReapApplication app,
			StarIOPort connection,
			Date startDate,
			Date endDate) {
		this.app = app;
		this.connection = connection;		
		this.sales = sales;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public byte[] buildReceipt() {
		StarPrinter printer = PrinterFactory.create(PrinterModel.StarPRNT);
		printer.beginDocument();
		
		// Text is encoded as US-ASCII, so String.getBytes replaces any character outside that
		// range with '?'.
		Charset charsetdg = StandardCharsets.US_ASCII;
		
		try {
			
			printer.append(app.getStoreName().getBytes(charsetdg));
			printer.append("================================".getBytes(charsetdg));
			printer.append((app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(startDate)).getBytes(charsetdg));
			printer.append((app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(endDate)).getBytes(charsetdg));
			printer.append("================================".getBytes(charsetdg));		
			
			
			double subAmount = 0.0;
			double overallDiscount = 0.0;
			double totalAmount = 0.0;
			double totalTax = 0.0;
			double amountToPay = 0.0;
			
			
			
			for (ReportSalesByProductByTeamDTO receiptItem: sales) {
								
				if (this.app.getPrintItemCode()) {
					printer.append(receiptItem.getArticle().getItemCode().getBytes(charsetdg));
				}
				String desc = receiptItem.getArticle().getDescription();							
				// Descriptions wrap at 32 characters, so 70 characters become chunks of 32, 32 and
				// 6.
				while(desc.length() > 0) {
					String line;
					if (desc.length() > 32) {
						line = desc.substring(0, 32);
						desc = desc.substring(32);
					} else {
						line = desc;
						desc = "";
					}
					printer.append(line.getBytes(charsetdg));
				}
				
				
				
				
				
				String quantitydesc = "  " + app.getQuantityFormat().format(receiptItem.getTotalQtyTeam()) + " " + receiptItem.getArticle().getUom();
				// Right-alignment to 32 columns: "  2 pcs" (7) with "15.00" (5) gets 20 spaces. If
				// the two texts are too long, the padding is empty and the line overflows.
				int rightAlignedLength = 32 - quantitydesc.length();
				String sPrice = app.getAmountFormat().format(receiptItem.getTotalGross());
				String prodLine = quantitydesc + repeat(" ", rightAlignedLength - sPrice.length()) + sPrice; 
				printer.append(prodLine.getBytes(charsetdg));
				subAmount += receiptItem.getTotalGross();
				// The discount is gross minus net, so it comes out positive when net is below
				// gross.
				overallDiscount += (receiptItem.getTotalGross() - receiptItem.getTotalNet());
				totalAmount += receiptItem.getTotalNet();	
				totalTax += receiptItem.getTotalTax();
				amountToPay += receiptItem.getTotalAmount();
				
			}
			printer.append("================================".getBytes(charsetdg));
			String sSubTotal = this.app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
			int rightAlignedLength = 32 - sSubTotal.length();
			String sSubTotalAmount = app.getAmountFormat().format(subAmount);
			String subTotlLine = sSubTotal + repeat(" ", rightAlignedLength - sSubTotalAmount.length()) + sSubTotalAmount; 
			// The gross line is skipped only when gross and net agree within 0.0001 and tax is
			// within 0.0001 of zero.
			if (!(Math.abs(subAmount - totalAmount) < 1.E-4 && Math.abs(totalTax) < 1.E-4)) {
			   printer.append(subTotlLine.getBytes(charsetdg));
			}
			
			String sOverallDiscount = this.app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
			int discRightlength = 32 - sOverallDiscount.length();
			String strDisc = "(" + app.getAmountFormat().format(overallDiscount) + ")";
			String discLine = sOverallDiscount + repeat(" ", discRightlength - strDisc.length()) + strDisc;
			// A discount within 0.0001 of zero is treated as none and its line is not appended.
			if (Math.abs(overallDiscount) < 1.E-4) {
				//Do nothing
			} else {
				printer.append(discLine.getBytes(charsetdg));
			}
			
			String sTotalTax = this.app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
			int taxRightAlignedLength = 32 - sTotalTax.length();
			String sTotalTaxAmount = app.getAmountFormat().format(totalTax);
			String taxLine = sTotalTax + repeat(" ", taxRightAlignedLength - sTotalTaxAmount.length()) + sTotalTaxAmount; 
			if (Math.abs(totalTax) < 1.E-4) {
				//Do nothing
			} else {
				printer.append(taxLine.getBytes(charsetdg));
			}
			
			String sAmountToPay = this.app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
			int rightAlignedLengthTotal = 32 - sAmountToPay.length();
			// The amount line is always appended, with the currency code before the formatted sum.
			String sAmountToPayStr = this.app.getCurrencyCode() + " " + app.getAmountFormat().format(amountToPay);
			String amountToPayLine = sAmountToPay + repeat(" ", rightAlignedLengthTotal - sAmountToPayStr.length()) + sAmountToPayStr;
			printer.append(amountToPayLine.getBytes(charsetdg));			
			
			
			// A line feed separates the totals from the footer and the cut.
			printer.appendLineFeed();
			
			//Receipt footer
			if (this.app.getReceiptFooter() != null && !this.app.getReceiptFooter().isEmpty()) {			
				printer.append(this.app.getReceiptFooter().getBytes(charsetdg));
			}
		
			//Cutter
			printer.appendCutPaper(CutType.PartialCutWithFeed);
			
		} catch (EposException er) {
			// On an EposException the stack trace is printed, but the commands appended so far are
			// still returned below.
			er.printStackTrace();
		}
		
		//Get a raw data of the print data
		return printer.getCommands();
	}
	
	public void print() throws StarIOPortException{		
		try {
			byte[] receiptData = buildReceipt();
			// The whole command array is written in one writePort call, from offset 0 to its full
			// length.
			connection.writePort(receiptData, 0, receiptData.length);
			
		} catch (StarIOPortException e) {
        	// A write failure is logged and rethrown to the caller. The finally block still
        	// releases the port.
        	e.printStackTrace();
        	throw e;
        }
		finally{
			if (connection!=null){
                try{
                	StarIOPort.releasePort(connection);
                	connection=null;
                }catch(StarIOPortException e){
                	// A failure to release the port is only logged, so the write's own exception
                	// is not replaced.
                	e.printStackTrace();
                }
            }
		}
		
	}
	
	/**
	 * Concatenates str n times. When n is zero or negative, it returns an empty string.
	 */
	public String repeat(String str, int n) {
		StringBuffer buffer = new StringBuffer();
		 for(int i=1; i <= n; i++) {
			 buffer.append(str);
		 }
		 return buffer.toString();
	 }

}
