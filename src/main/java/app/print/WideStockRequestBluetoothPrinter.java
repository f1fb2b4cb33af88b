/*
 * Prints a stock request to a Bluetooth printer laid out for 48 columns. It follows the same order
 * as the 32-column version: centered title, store name, date and number, then per line the code
 * with its quantity right-aligned, the description and any note wrapped at 48 characters, and
 * finally the total quantity. Every row, including wrapped pieces, ends with printLine. Errors
 * while printing are logged, and the connection closes on a separate thread five seconds later,
 * after print has returned.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

public class WideStockRequestBluetoothPrinter {
	private bluetooth.BluetoothPrinter printer;
	private BluetoothDevice device;
	private StockRequest stockRequest;
	private iReapApplication app;
		
	public WideStockRequestBluetoothPrinter(BluetoothDevice pDevice,StockRequest pStockRequest, iReapApplication pApp)
	{
		device = pDevice;
		stockRequest = pStockRequest;
		app = pApp;	
		printer = new bluetooth.BluetoothPrinter();
	}
	

	
	public void print()
	{
		if(printer.connect(device))
		{
			try
			{			
				// begin printer initialization
				printer.initialize();
			
				String s = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
				// A 20-character title gets (48 - 20) / 2 = 14 leading spaces.
				int paddingLeft = (48 - s.length()) / 2;
				String ps = repeat(" ", paddingLeft);
			
				// print header
				printer.printLine(ps + "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) +" * * *");
				printer.printLine("");
				printer.printLine(app.getStoreName());
				printer.printLine("================================================");
				printer.printLine(app.getResources().getString(R.string.text_printissue_date) + " : "+ app.getDateFormat().format(stockRequest.getDocDate()));				
				
				// Pads "No" to the date label's width so the two colons line up.
				s = repeat(" ", app.getResources().getString(R.string.text_printissue_date).length() - 2);
				printer.printLine("No" + s + " : " + stockRequest.getDocNum());
				printer.printLine("================================================");
				
				// print content
				for(StockRequest.Line line : stockRequest.getLines())
				{
					s = " x " + app.getQuantityFormat().format(line.getQuantity());				
					// Code "A1" with " x 3" leaves 48 - 2 - 4 = 42 spaces, which pushes the
					// quantity to the right edge.
					paddingLeft = 48 - line.getArticle().getItemCode().length() - s.length();
					ps = repeat(" ", paddingLeft);
					
					printer.printLine(line.getArticle().getItemCode() + ps + s);
					
					String b = "";				
					
					// A 100-character description prints as 48, 48 and 4 characters, and an empty
					// one prints nothing.
					s = line.getArticle().getDescription();
					
					// print the description in pieces of at most 48 characters
					while(s.length() > 0)
					{	
						if(s.length() > 48)
						{
							b = s.substring(48);				
							s = s.substring(0,48);
							printer.printLine(s);
							s = b;		
							
						}
						else if(s.length() == 48)
						{
							printer.printLine(s);
							s = "";
						}
						else if(s.length() < 48 && (s.length() > 0))
						{
											
							printer.printLine(s);
							s = "";
						}
						
					}
					
					if(line.getNote()!=null)
					{
						if(!line.getNote().isEmpty())
						{
							printer.printLine("note : ");
							// Each line-broken part of the note prints in lines of up to 48
							// characters, and empty parts print nothing.
							String[] pieces = line.getNote().split("\n");
							for(String piece : pieces)
							{
								String remains = piece;							
								while(!remains.isEmpty())
								{					
									String rest = "";
									if (remains.length()>48) {
										rest = remains.substring(48);
										remains = remains.substring(0,48);
									} 
									printer.printLine(remains);
									remains = rest;								
								}
							}
						}
					}
				}
				
				printer.printLine("================================================");
				
				s = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String t = app.getQuantityFormat().format(stockRequest.getTotalQuantity());
				// Right-aligns the total quantity after its label within 48 columns.
				paddingLeft = 48 - t.length() - s.length();
				ps = repeat(" ", paddingLeft);
				printer.printLine(s + ps + t);
				
				// Two blank rows feed paper after the total before flush.
				printer.printLine(" ");
				printer.printLine(" ");																
				printer.flush();
			}
			catch(Exception ex)
			{
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()));	
			}
			
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {			
					
					try
					{
						// If the sleep is interrupted, the stack trace is printed and the
						// disconnect goes ahead.
						Thread.sleep(5000);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					
					printer.disconnect();							
					printer = null;
				}
			});
			
			t.start();
				
		}
		else
		{
			Log.e(getClass().getName(), "cannot connect to printer");	
		}
	}
	
	/**
	 * Returns an empty string when n is zero or less, so negative padding widths produce no
	 * spaces.
	 */
	public String repeat(String s, int n) {
	    StringBuilder sb = new StringBuilder();
	    for(int i = 1; i <= n; i++) {
	        sb.append(s);
	    }
	    return sb.toString();
	}
}
