/*
 * Builds a StarPRNT command buffer for a sales receipt laid out in 32 columns and writes it to a
 * StarIOPort supplied by the caller. buildReceipt appends the store header, document details,
 * customer, each line with wrapped description, quantity, price and amount, then a block of
 * totals, and ends with a partial cut. print calls buildReceipt, writes the bytes and releases the
 * port. setCopyMode must be called before print to mark the receipt as a copy.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.starioextension.ICommandBuilder;
import star.PrinterFactory;
import star.StarPrinter;

import java.nio.charset.Charset;
import java.text.DecimalFormat;

public class ReceiptPrinter17
{
	/**
	 * When true, a copy banner is printed below the customer block.
	 */
	private boolean copyMode = false;
	private Sales sales;
	private iReapApplication app;	
	private StarIOPort printCallback;	
	private DecimalFormat amountFormat = new DecimalFormat("##.##");
	
	public ReceiptPrinter17(Sales sales,  iReapApplication app,  StarIOPort callback)
	{
		this.sales = sales;
		this.app = app;		
		this.printCallback = callback;		
	}
	
	public byte[] buildReceipt()
	{
		StarPrinter printer = PrinterFactory.create(PrinterFactory.PrinterModel.StarPRNT);
		
		printer.beginDocument();
		
		// Only the original receipt sends the channel 1 peripheral command; a copy leaves it out.
		if (!copyMode)
		{
			printer.appendPeripheral(ICommandBuilder.PeripheralChannel.No1);
		}
		
		// All text is encoded as US-ASCII, so any character outside ASCII is written as a question
		// mark.
		Charset  charset = Charset.forName("US-ASCII");
		
		try
		{
			// none of the builder calls declares EposException; this keeps the handler below reachable
			if (false)
			{
				throw (EposException) null;
			}
			
			printer.appendLineFeed();			
			
			// The logo is printed only when the print-logo setting is on.
			if (app.getPrintLogo())
			{
				printer.appendLogo(ICommandBuilder.LogoSize.Normal, 1);				
			}
			
			printer.appendLineFeed();
			
			// The bill title line is skipped when it is empty; the store name below is printed on
			// every receipt.
			if (!"".equals(app.getBillTitle()))
			{
				printer.appendLine(app.getBillTitle().getBytes(charset));	
			}
			
			printer.appendLine(app.getStoreName().getBytes(charset));
			
			// Each address part prints on its own line only when it is non-null and non-empty.
			if (app.getPrintStoreAddress())
			{
				if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet()))
				{
					printer.appendLine(app.getStoreStreet().getBytes(charset));
				}
				
				if (app.getStoreCity() != null && !"".equals(app.getStoreCity()))
				{
					printer.appendLine(app.getStoreCity().getBytes(charset));
				}
				
				if (app.getStoreState() != null && !"".equals(app.getStoreState()))
				{
					printer.appendLine(app.getStoreState().getBytes(charset));
				}
				
				if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry()))
				{
					printer.appendLine(app.getStoreCountry().getBytes(charset));
				}
				
				if (app.getStorePhone() != null && !"".equals(app.getStorePhone()))
				{
					printer.appendLine(app.getStorePhone().getBytes(charset));
				}
			}
		
			
			// The separator is 32 characters wide, matching the width used for wrapping and
			// padding.
			printer.appendLine("================================".getBytes(charset));
			
			if (app.getPrintStoreTax())
			{
				printer.appendLine((app.getResources().getString(R.string.text_receipt_tax_id)+": "+app.getStoreTax()).getBytes(charset));
			}
		
			printer.appendLine((app.getResources().getString(R.string.text_receipt_date)+": "+app.getDateFormat().format(sales.getDocDate())).getBytes(charset));
			
			printer.appendLine((app.getResources().getString(R.string.text_printorder_name)+": "+sales.getHoldNo()).getBytes(charset));
			
			// Without a partner no customer lines are printed; the partner address parts also need
			// the customer address setting.
			if (sales.getPartner() != null)
			{
				printer.appendLine((app.getResources().getString(R.string.text_receipt_customer)+": "+sales.getPartner().getName()).getBytes(charset));
				
				if (app.getPrintCustomerAddress())
				{
					if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty())
					{
						printer.appendLine(sales.getPartner().getAddress().getBytes(charset));
					}
					
					if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty())
					{
						printer.appendLine(sales.getPartner().getCity().getBytes(charset));
					}
					
					if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty())
					{
						printer.appendLine(sales.getPartner().getState().getBytes(charset));
					}
					
					if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty())
					{
						printer.appendLine(sales.getPartner().getCountry().getBytes(charset));
					}
					
					if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty())
					{
						printer.appendLine(sales.getPartner().getPostal().getBytes(charset));
					}
				}
			}
			
		
			
			
			printer.appendLine("================================".getBytes(charset));

			if (copyMode)
			{	
				printer.appendLine(("* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *").getBytes(charset));
				printer.appendLine("================================".getBytes(charset));
			}
			
			for (Sales.Line salesLine : sales.getLines())
			{
				if (app.getPrintItemCode())
				{
					printer.appendLine(salesLine.getArticle().getItemCode().getBytes(charset));	
				}
				
				// Descriptions are cut into 32-character lines, e.g. 70 characters print as 32, 32
				// and 6; an empty description prints nothing.
				String description = salesLine.getArticle().getDescription();
				
				while (description.length() > 0)
				{
					String current = description;
					String remaining = "";
					
					if (description.length() > 32)
					{
						current = description.substring(0, 32);
						remaining = description.substring(32);
					}
					
					description = remaining;
					
					printer.appendLine(current.getBytes(charset));
				}
				
				// Quantity, unit and price sit on the left and the gross amount is right-aligned
				// to column 32. E.g. a left part of 11 characters and an amount of 2 leave 19
				// spaces; when the two exceed 32 the offset is negative, repeat adds no spaces and
				// the line runs past 32 columns.
				String qtyAndPriceText = "  " + app.getQuantityFormat().format(salesLine.getQuantity()) + " "+salesLine.getArticle().getUom()+" x " + app.getAmountFormat().format(salesLine.getPrice());
				int maxlen = 32;
				int offset = maxlen - qtyAndPriceText.length();

				String grossAmountText = app.getAmountFormat().format(salesLine.getGrossAmount());
				offset = offset - grossAmountText.length();
				qtyAndPriceText = qtyAndPriceText + repeat(" ", offset) + grossAmountText;
				
				printer.appendLine(qtyAndPriceText.getBytes(charset));
				
				if (salesLine.getDiscount() != 0)
				{
					printer.appendLine((app.getResources().getString(R.string.text_receipt_discount)+" ("+app.getAmountFormat().format(salesLine.getDiscount())+")").getBytes(charset));
				}
				
				// Amounts within 0.0001 of zero count as zero here and in the totals, so rounding
				// noise doesn't print a tax line.
				if (app.getPrintTaxPerItem() && !(Math.abs(salesLine.getTax()) < 0.0001))
				{			
					printer.appendLine((app.getResources().getString(R.string.text_receipt_tax)+": "+app.getAmountFormat().format(salesLine.getTax())).getBytes(charset));	
				}
				
				if (app.getPrintNote() && salesLine.getNote() != null && !salesLine.getNote().isEmpty())
				{
					// The note gets a "*) " prefix, is split on newlines and each part is wrapped
					// at 32 characters; blank lines between parts are dropped because an empty
					// string never enters the loop.
					String[] lines = ("*) " + salesLine.getNote()).split("\n");
					
			 		for (String currentLine : lines)
					{
						String cur = currentLine;
												
						while (!cur.isEmpty())
						{
							String current = cur;
							String rem = "";
							
							if (cur.length() > 32)
							{
								current = cur.substring(0, 32);
								rem = cur.substring(32);
							}
							
							cur = rem;
							
							printer.appendLine(current.getBytes(charset));
						}
					}
				}
				
			}
			
			printer.appendLine("================================".getBytes(charset));
			
			// Each total row puts its label on the left and the value right-aligned to 32 columns,
			// using the same padding as the item lines.
			String grossAmount = app.getResources().getString(R.string.text_receipt_grossamount)+ ": ";
			int gaMax = 32 - grossAmount.length();
			String grossAmountText = app.getAmountFormat().format(sales.getGrossAmount());
			int gaoffset = gaMax - grossAmountText.length();
			String pad = repeat(" ", gaoffset);
			
			// The gross amount is shown only when gross differs from net, or tax or service charge
			// is non-zero.
			if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001))
				printer.appendLine((grossAmount + pad + grossAmountText).getBytes(charset));
						
			String discount = app.getResources().getString(R.string.text_receipt_discount)+ ": ";
			int dMax = 32 - discount.length();
			// This row shows gross minus net minus the discount total, e.g. gross 100, net 85 and
			// discount total 10 print (5); it is skipped when that is zero.
			String discountText = "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
			int dOffset = dMax - discountText.length();
			String dPad = repeat(" ", dOffset);
			
			if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001))
				printer.appendLine((discount + dPad + discountText).getBytes(charset));
			
			String discountTotal = app.getResources().getString(R.string.text_receipt_discount_total)+ ": ";
			int dTref = 32 - discountTotal.length();
			String discountTotalText = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
			int dTpad = dTref - discountTotalText.length();
			String dTextpad = repeat(" ", dTpad);
			
			if (!(Math.abs(sales.getDiscTotal()) < 0.0001))
				printer.appendLine((discountTotal + dTextpad + discountTotalText).getBytes(charset));
			
			String serviceCharge = app.getDeviceStore().getServiceChargeText() + ": ";
			int scref = 32 - serviceCharge.length();
			String serviceChargeText = app.getAmountFormat().format(sales.getServiceCharge());
			int scpad = scref - serviceChargeText.length();
			String textpad = repeat(" ", scpad);			
			
			if (!(Math.abs(sales.getServiceCharge()) < 0.0001))
				printer.appendLine((serviceCharge + textpad + serviceChargeText).getBytes(charset));
			
			String taxLabel = app.getResources().getString(R.string.text_receipt_tax)+ ": ";
			int taxMax = 32 - taxLabel.length();
			// Item tax and service charge tax are added into one tax row, printed only when their
			// sum is non-zero.
			String taxText = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
			int txOffset = taxMax - taxText.length();
			String txPad = repeat(" ", txOffset);
			
			if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001))
				printer.appendLine((taxLabel + txPad + taxText).getBytes(charset));
			
			String totalLabel = app.getResources().getString(R.string.text_receipt_totalamount)+ ": ";
			int totalMax = 32 - totalLabel.length();
			// The total row is printed on every receipt and is prefixed with the currency code.
			String totalAmountText = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
			int tOffset = totalMax - totalAmountText.length();
			String tPad = repeat(" ", tOffset);			

			printer.appendLine((totalLabel+tPad+totalAmountText).getBytes(charset));
			
			String quantityLabel = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
			int quantityMax = 32 - quantityLabel.length();
			String totalQuantity = app.getQuantityFormat().format(sales.getTotalQuantity());
			// Total quantity follows its label after a single space instead of being
			// right-aligned.
			String qPad = repeat(" ", 1);
			printer.appendLine((quantityLabel+qPad+totalQuantity).getBytes(charset));						
			printer.appendLineFeed();			
			printer.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);			
		}
		catch (EposException e)
		{
			e.printStackTrace();
		}
		// Reached even if an EposException was caught, so the commands appended up to that point
		// are returned.
		return printer.getCommands();
	}
	
	/**
	 * Sends the receipt once and releases the port whether or not the write succeeded. Afterwards
	 * printCallback is null, so an instance prints only once. A write failure is logged and
	 * rethrown.
	 */
	public void print() throws StarIOPortException
	{
		try
		{
			byte[] pCodeBuffer = buildReceipt();			
			printCallback.writePort(pCodeBuffer, 0, pCodeBuffer.length);
	    }
	    catch (StarIOPortException e)
	    {
	    	e.printStackTrace();
	    	throw e;
	    }
		finally
		{
			// Release is skipped when the port reference is already null; a failure to release is
			// only printed, so it does not replace an exception from the write.
			if (printCallback != null)
			{
				try
				{
					StarIOPort.releasePort(printCallback);
					printCallback = null;
				}
				catch (StarIOPortException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Concatenates str the given number of times; zero or a negative count gives an empty string,
	 * which is how overlong rows end up unpadded.
	 */
	public String repeat( String str, int times ) 
	{
	    final StringBuffer buffer = new StringBuffer();
	    
	    for ( int i = 1; i <= times; i++ ) 
	    {
	        buffer.append( str );
	    }
	    
	    return buffer.toString();
	}

	public void setCopyMode(boolean copyMode)
	{
		this.copyMode = copyMode;
	}
}
