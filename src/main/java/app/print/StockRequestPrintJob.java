/*
 * Formats a stock request as 32-column text and prints it through the static BluetoothConnection
 * helper. print() builds the whole receipt in one StringBuilder, sends it in a single write,
 * follows it with a four-line feed from PrinterCommands, and disconnects. If connecting fails,
 * nothing is printed or logged. An exception while building or writing is logged, and the
 * connection is still closed.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

public class StockRequestPrintJob {
	private iReapApplication app;
	private StockRequest stockRequest;
	private Context context;
	
	public StockRequestPrintJob(Context context, StockRequest stockRequest, iReapApplication app) {		
		this.stockRequest = stockRequest;	
		this.app = app;	
		this.context = context;
	}

	public void print() {
		try
		{
			//Connect to blueetooth
			if (BluetoothConnection.connect(context, app))
			{
				StringBuilder sb = new StringBuilder();
				String header = "* * * "+app.getResources().getString(R.string.text_printstockrequest_name)+" * * *";
				// Centres the header by putting half the free columns before it. Example: a
				// 20-character header leaves 12 free, so 6 spaces; a header longer than 32 gets no
				// padding.
				int headerLenght = 32 - header.length();
				int start = headerLenght / 2;
				String repeatString = repeat(" ", start);
				
				header = repeatString + header;
				sb.append(header).append("\n");
				sb.append("\n");
				sb.append(app.getStoreName()).append("\n");
				sb.append("================================").append("\n");
				sb.append(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(stockRequest.getDocDate())).append("\n");
				// Pads "No" to the date label's length so both " : " separators line up; a
				// 4-character label gives "No" plus 2 spaces.
				int leading = app.getResources().getString(R.string.text_printissue_date).length() - 2;
				String space = leading > 0 ? repeat(" ", leading) : "";
				sb.append("No").append(space).append(" : ").append(stockRequest.getDocNum()).append("\n");
				sb.append("================================").append("\n");
				
				String receiptLine = "";			
				for (StockRequest.Line lin : stockRequest.getLines())
				{						
					String uomQty = " x " + app.getQuantityFormat().format(lin.getQuantity());
					receiptLine = lin.getArticle().getItemCode();
					// Item code on the left and " x quantity" on the right make 32 columns;
					// example: "A01" and " x 5" leave 25 spaces between them.
					int space2 = 32 - lin.getArticle().getItemCode().length() - uomQty.length();
					String tmpDesc = lin.getArticle().getDescription();
					
					receiptLine += repeat(" ", space2) + uomQty;
					sb.append(receiptLine).append("\n");
					// Each description piece longer than 32 is cut to 32 and ends with a newline.
					// A final piece of exactly 32 gets no newline, as a full line, and an empty
					// description adds nothing.
					while (tmpDesc.length() > 0)
					{						
						receiptLine = "";	
						if (tmpDesc.length() > 32)
						{
							receiptLine = tmpDesc.substring(0, 32);
							tmpDesc = tmpDesc.substring(32);
							sb.append(receiptLine).append("\n");
						}
						else
						{
							receiptLine = tmpDesc;	
							tmpDesc = "";							
							if (receiptLine.length() == 32)
								sb.append(receiptLine);
							else
								sb.append(receiptLine).append("\n");
						}							
					}
					
					if (lin.getNote() != null && !lin.getNote().isEmpty())
					{
						sb.append("note : ").append("\n");
						
						String[] splitNote = lin.getNote().split("\n");
						for (String publishNote : splitNote)
						{
							while (!publishNote.isEmpty())			
							{			
								String message = "";
								
								if (publishNote.length() > 32)
								{
									message = publishNote.substring(0, 32);
									publishNote = publishNote.substring(32);							
								}
								else
								{
									message = publishNote;
									publishNote = "";
								}	
								
								sb.append(message).append("\n");
							}	
						}
					}
				}			
				
				// The 32-character divider gets no newline, as a full line; the total row follows
				// with the quantity right-aligned.
				sb.append("================================");
				String label = app.getResources().getString(R.string.text_receipt_totalquantity) +": ";
				sb.append(label).append(repeat(" ", 32 - app.getQuantityFormat().format(stockRequest.getTotalQuantity()).length()
                        - label.length())).append(app.getQuantityFormat().format(stockRequest.getTotalQuantity())).append("\n");
				
				byte[] printBytes = sb.toString().getBytes();
				
		        BluetoothConnection.write(printBytes);
		        
		        byte[] cutPrinter = PrinterCommands.feedLines(4);
		        		        
		        BluetoothConnection.write(cutPrinter);		 
        
		        BluetoothConnection.disconnect(context);
			}
		}
		catch (Exception e)
		{
			// Passing the exception as well logs its stack trace, not just the message.
			Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);	
			BluetoothConnection.disconnect(context);
		}
	}

	public String repeat(String s, int n) {
		StringBuffer sb = new StringBuffer();

		for (int i = 1; i <= n; i++) {
			sb.append(s);
		}

		return sb.toString();
	}
}
