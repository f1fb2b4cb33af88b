package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

import bluetooth.BluetoothPrinter;

/**
 * Prints a hold order on a 48-column Bluetooth printer and ends with a cut command instead of
 * finishPrint. printHold() is single-use, because the printer field is nulled afterwards. It
 * returns 0 when the ticket went out, and 1 when the printer could not be reached or printing threw.
 */
public class HoldOrderPrinterCut {
	
	private final BluetoothDevice device;
	private final Hold hold;
	private BluetoothPrinter printer;
	private final iReapApplication app;
	private User staff;
	private final DecimalFormat qtyFormat = new DecimalFormat("##.##");

	/**
	 * This class is used to print an ad-hoc hold order. For printer with 48 characters width.
	 * @param device print device
	 * @param hold item bought
	 * @param a application bean
	 */
	public HoldOrderPrinterCut(BluetoothDevice device, Hold hold, iReapApplication a) {
		this.device = device;
		this.hold = hold;
		this.app = a;
		printer = new BluetoothPrinter();
	}
	
	public int printHold() {
		
		if (printer.connect(device)) {
			int result = 0;
			try {
				
				// The wrap width matches the 48-character separator lines.
				int maxLen = 48;
				
				printer.printText(app.getStoreName());
				printer.printBytes("================================================".getBytes());
				printer.printText(app.getResources().getString(R.string.text_printorder_date) + 
						": " + app.getDateTimeFormat().format(new Date()));
				printer.printText(app.getResources().getString(R.string.text_printorder_name) +
						": " + hold.getDocNum());
				// The staff line is printed only when the setting is on and setStaff was called
				// with a non-null user.
				if (app.getPrintUserLogin() && getStaff()!=null) {					
					printer.printText(app.getResources().getString(R.string.text_receipt_staff) + ": " + getStaff().getFullName());
				}
				printer.printBytes("================================================".getBytes());
				
				String ct = "";
				for (Hold.Line hl : hold.getLines()) {
					if (app.getPrintItemCode())
						printer.printText(hl.getArticle().getItemCode());
					
					
					// wrap the description at maxLen characters
					String itemLine = hl.getArticle().getDescription();
					
					String sdesc = "";
					// Splits the description into 48-character chunks, e.g. 100 characters become
					// 48, 48 and 4. Full-width chunks go through printBytes, and a shorter last
					// chunk goes through printText.
					while (itemLine.length()>0)
					{
						if (itemLine.length() > maxLen) {
							
							 sdesc = itemLine.substring(0, maxLen);
							 itemLine = itemLine.substring(maxLen);
							 printer.printBytes(sdesc.getBytes());
							
						} else if (itemLine.length() == maxLen) {
							
							 printer.printBytes(itemLine.getBytes());							 
							 itemLine = "";
							
						} else {
							
							printer.printText(itemLine);
							itemLine = "";
							
						}
					}
					
					itemLine = app.getResources().getString(R.string.text_printorder_qty) + 
							": "+
							app.getQuantityFormat().format(hl.getQuantity()) + " " +
							hl.getArticle().getUom();

					printer.printText(itemLine);
									
					if (app.getPrintNote() && hl.getNote() != null && !hl.getNote().isEmpty()) {
						
						// The "*) " marker is added before splitting, so only the first note line
						// carries it, and its 3 characters count toward the 48. Blank note lines
						// are skipped by the while test.
						String tn = "*) "+ hl.getNote();
						
						
						String [] notes = tn.split("\n");
						for (int i = 0, n = notes.length; i < n; i++)
						{
							ct="";
							String resit = notes[i];
							while (!resit.isEmpty()) {
								
								if (resit.length() > maxLen) {
									
									ct = resit.substring(0, maxLen);
									resit = resit.substring(maxLen);
									
								} else {
									
									ct = resit;
									resit = "";
									
								}
								
								printer.printText(
										ct
										);
							}
						}
					}
				} //for lines
				
				printer.printBytes("================================================".getBytes());
				String amm = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				int len = amm.length();
				String v = app.getQuantityFormat().format(hold.getTotalQuantity());
				amm += this.repeat(" ", 1) + v;

				printer.printText(
						amm
						);
				
				// One blank 48-column row goes out before the cut.
				printer.printBytes(repeat(" ", 48).getBytes());
				
				// A failed cut command is only logged, and the connection is still closed below.
				try {
					// feed and cut the paper
					byte[] codecut=new byte[]{0x1d,86,66,0x00};
					printer.sendCommand(codecut);
				} catch (Exception ef) {
					ef.printStackTrace();
				}
				
			} catch (Exception e) {
				// Any exception logs its message and abandons the rest of the ticket; the
				// disconnect below still runs, and 1 is returned.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
				result = 1;
			}
			
			
			printer.disconnect();
			printer = null;
			return result;
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
			return 1;
		}
	}
	
    public String repeat(String s, int n) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= n; i++) {
                    sb.append(s);
            }
           
            return sb.toString();
    }

    
	/**
	 * @return the staff
	 */
	public User getStaff() {
		return staff;
	}

	/**
	 * @param staff the staff to set
	 */
	public void setStaff(User staff) {
		this.staff = staff;
	}

}
