/*
 * Prints a transfer-out document to a Bluetooth printer on a 48-column layout. The output is an
 * optional logo, a centred title, the store name, the date, number and destination store, then
 * each line's item code with unit and quantity and its wrapped description, and a right-aligned
 * total quantity. print() connects, writes every row with printLine and flushes. A background
 * thread then waits five seconds before closing the printer and clearing the field.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import bluetooth.BluetoothPrinter;

public class TransferOutPrinter4 {
	private iReapApplication app;
	/**
	 * Created in the constructor; the delayed close sets it to null, so each instance prints once.
	 */
	private BluetoothPrinter printer;
	private TransferOut transferOut;
	private BluetoothDevice device;

	public TransferOutPrinter4(BluetoothDevice device, TransferOut transferOut, iReapApplication app)
	{
		this.device = device;
		this.transferOut = transferOut;
		this.app = app;		
		printer = new BluetoothPrinter();
	}

	public void print() {
        if (printer.connect(device)) {
            try {
            	printer.init();
            	printer.printLine("");
				
            	// Only when getPrintLogo() is true, the bytes below are sent between
            	// the centre and left alignment commands, so alignment is back to left afterwards.
            	if (app.getPrintLogo())
				{					
					byte [] cc = new byte[]{0x1B, 0x61, 0x01}; //CENTER 
			        printer.write(cc);
			        
			        byte[] logo = { 28, 112, 0, 48 };
			        printer.write(logo);

			        cc = new byte[]{0x1B, 0x61, 0x00}; //LEFT
			        printer.write(cc);		        				
				}
            	
                String header = "* * * " + app.getResources().getString(R.string.transfer_out_print_name)
                        + " * * *";
                
                // Uses 48 columns, not 32; a 20-character title leaves 28 free, so 14 leading
                // spaces.
                int headerLenght = 48 - header.length();
                int start = headerLenght / 2;
                String repeatString = repeat(" ", start);
                
                header = repeatString + header;
                
                printer.printLine(header);
                printer.printLine("");

                printer.printLine(app.getStoreName());

                printer.printLine("================================================");             
                
                String divider = app.getResources().getString(R.string.transfer_out_print_store_dest);
                // Date and "No" are padded to the destination label's length so all three " : "
                // separators line up. Example: "Destination" (11) and "Date" (4) give 7 spaces
                // after the date label and 9 after "No". A negative count adds nothing.
                int space = divider.length() - app.getResources().getString(R.string.text_printissue_date).length();
                String repeatSpace = repeat(" ", space);
                printer.printLine(app.getResources().getString(R.string.text_printissue_date) + repeatSpace + " : "
                        + app.getDateFormat().format(transferOut.getDocDate()));
                
                space = divider.length() - 2;
                repeatSpace = repeat(" ", space);
                printer.printLine("No" + repeatSpace + " : " + transferOut.getDocNum());
                
                printer.printLine(app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + transferOut.getDestinationStore().getName());                
                printer.printLine("================================================");

                String receiptLine = "";
                int space2;
               
                for (TransferOutLine lin : transferOut.getLines())
                {
                    // The unit appears in brackets before the quantity when it is non-empty, as in
                    // " (pcs) 5"; otherwise only the quantity is shown.
                    String uomQty = (!lin.getArticle().getUom().isEmpty() ? " (" + lin.getArticle().getUom() + ") " : "")
                            + app.getQuantityFormat().format(lin.getQuantity());
                    receiptLine = lin.getArticle().getItemCode();
                    // Item code on the left, unit and quantity right-aligned at column 48; if they
                    // are wider together, no padding is added.
                    space2 = 48 - lin.getArticle().getItemCode().length() - uomQty.length();

                    String tmpDesc = lin.getArticle().getDescription();

                    receiptLine += repeat(" ", space2) + uomQty;                   
                    printer.printLine(receiptLine);

                    // Description cut into 48-character pieces, each sent as its own printLine;
                    // example: 100 characters print as 48, 48 and 4.
                    while (tmpDesc.length() > 0)
                    {						
                        if (tmpDesc.length() > 48)
                        {
                            receiptLine = tmpDesc.substring(0, 48);
                            tmpDesc = tmpDesc.substring(48);
                        }
                        else
                        {
                            receiptLine = tmpDesc;	
                            tmpDesc = "";		
                        }	
                        
                        printer.printLine(receiptLine);
                    }
                }
                
                printer.printLine("================================================");
                
                String label = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String value = app.getQuantityFormat().format(transferOut.getTotalQuantity());
                space = 48 - value.length() - label.length();
                
                printer.printLine(label + repeat(" ", space) + value);

                // Four blank lines push the last row clear of the printer before flush.
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");
                printer.flush();
            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Closing waits five seconds on a new thread, so print() returns at once. An
            // interrupted sleep is swallowed and close still runs. The thread reads the printer
            // field when it wakes.
            Thread t = new java.lang.Thread(new Runnable() {
                public void run() {
                    try {
                        java.lang.Thread.sleep(5000);
                    } catch (java.lang.Exception e) {
                    }
                    printer.close();
                    printer = null;
                }
            });
            t.start();
        }
        else
        {
            Log.e(getClass().getName(),"cannot connect to printer");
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
