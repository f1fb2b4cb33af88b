/*
 * Prints a goods-issue slip as 32-column text through static PrinterConnection calls, so the
 * connection is shared rather than held by the instance. print disconnects any earlier connection,
 * connects to the device's address and checks for a connection error. It then writes the slip
 * between beginPrint and endPrint: centred title, store, date and number, an optional partner
 * block, item rows with wrapped descriptions and notes, a right-aligned total and three padding
 * lines. A finally block disconnects, so the whole job runs and ends on the calling thread.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import bluetooth.PrinterConnection;

public class GoodIssuePrinter5 {
	
	private BluetoothDevice device;
	private GoodIssue issue;
	private iReapApplication app;
	
	public GoodIssuePrinter5 (BluetoothDevice device, GoodIssue issue, iReapApplication application) {
		this.device = device;
		this.issue = issue;
		this.app = application;
	}
	
	public void print() {
		// drop any previous connection before connecting to the selected device
		PrinterConnection.disconnect();
		// A failed connect is disconnected and returns without a log entry.
		if (!PrinterConnection.connect(device.getAddress())) {
			PrinterConnection.disconnect();
			return;
		}
		
		// When a connection error is reported after a successful connect, printing is skipped and
		// the failure is logged instead.
		if (!PrinterConnection.hasConnectionError()) {
			try {
				PrinterConnection.beginPrint();
				PrinterConnection.initialize();
				app.getPrintCustomerAddress();
				// Centres the title: a 20-character title leaves 32 - 20 = 12 columns, halved to 6
				// spaces.
				PrinterConnection.printLine(repeat(" ", 
						(32 - ("* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *").length()) / 2) 
						+ "* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *");
				PrinterConnection.printLine("");
				PrinterConnection.printLine(app.getStoreName());				
				PrinterConnection.printLine("================================");
				PrinterConnection.printLine(app.getResources().getString(R.string.text_printissue_date) + " : " 
				+ app.getDateFormat().format(issue.getDocDate()));
				// "No" plus (label length minus two) spaces matches the date label's width, so the
				// colons line up.
				PrinterConnection.printLine("No" + repeat(" ", app.getResources().getString(R.string.text_printissue_date).length()-2) 
				+ " : " + issue.getDocNum());
				if(issue.getPartner() != null) {
					PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_supplier) + ": " + issue.getPartner().getName());
					// Partner address parts print only when the customer-address setting is on.
					// Each part is skipped when it is null or empty.
					if(app.getPrintCustomerAddress()){
						if (issue.getPartner().getAddress() != null && !issue.getPartner().getAddress().isEmpty())
							PrinterConnection.printLine(issue.getPartner().getAddress());
						if (issue.getPartner().getCity() != null && !issue.getPartner().getCity().isEmpty())
							PrinterConnection.printLine(issue.getPartner().getCity());
						if (issue.getPartner().getState() != null && !issue.getPartner().getState().isEmpty())
							PrinterConnection.printLine(issue.getPartner().getState());
						if (issue.getPartner().getCountry() != null && !issue.getPartner().getCountry().isEmpty())
							PrinterConnection.printLine(issue.getPartner().getCountry());
						if (issue.getPartner().getPostal() != null && !issue.getPartner().getPostal().isEmpty())
							PrinterConnection.printLine(issue.getPartner().getPostal());
					}
				}
				PrinterConnection.printLine("================================");

								
				for (GoodIssue.Line line : issue.getLines()) {

					String sQty = "";
					String zQty = "";
					
					if(!line.getArticle().getUom().isEmpty()) {
						zQty = " (" +line.getArticle().getUom() + ") ";
					} ;
					sQty = zQty + app.getQuantityFormat().format(line.getQuantity());
					
					// Right-aligns the quantity: code "A12" and " (pcs) 5" give 32 - 3 - 8 = 21
					// spaces; a negative count adds none.
					String padding = repeat(" ", 32 
							- line.getArticle().getItemCode().length() - sQty.length());
										
					PrinterConnection.printLine(line.getArticle().getItemCode() + padding + sQty);

					String article = line.getArticle().getDescription();
					
						// Prints the description in 32-character lines. A remainder of 32 or fewer
						// ends the loop after one more printLine, so 70 characters give 32, 32 and
						// 6.
						while (article.length() > 0) {
							String sTemp;
							if (article.length() > 32) {
								sTemp = article.substring(0, 32);
								article = article.substring(32);
								PrinterConnection.printLine(sTemp);
							} else if (article.length() == 32) {
								PrinterConnection.printLine(article);
								article = "";
							} else {
								PrinterConnection.printLine(article);
								article = "";
							}
						}
						
						if(line.getNote() != null && !line.getNote().isEmpty()) {
							PrinterConnection.printLine("note : ");
							// Each note line is wrapped at 32; empty lines between newlines print
							// nothing.
							for(String text : line.getNote().split("\n")) {
								while(!text.isEmpty()){
									String textTemp;
									if(text.length() > 32) {
										textTemp = text.substring(0,32);
										text = text.substring(32);
									} else {
										textTemp = text;
										text = "";
									}
									PrinterConnection.printLine(textTemp);
								}
							}
						}
					}

				PrinterConnection.printLine("================================"); 

				String sCaption = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String sAmount = app.getQuantityFormat().format(issue.getTotalQuantity());
				String sGap = repeat(" ", 32 - sAmount.length()
						- sCaption.length());
				PrinterConnection.printLine(sCaption + sGap + sAmount);
				
				// Three lines of 32 spaces follow the total before endPrint.
				PrinterConnection.printLine(repeat(" ", 32));				
				
				PrinterConnection.printLine(repeat(" ", 32));	
				
				PrinterConnection.printLine(repeat(" ", 32));	
				
				PrinterConnection.endPrint();
			} catch (Exception e) {
				Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
			} finally {
				// Runs after success or after a logged exception, so the shared connection is
				// released before print returns.
				PrinterConnection.disconnect();
			}
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	
	/**
	 * Appends s the given number of times; counts below one give an empty string.
	 */
	public String repeat(String s, int times) {
		int n;
		StringBuffer sb = new StringBuffer();
		for (n = 1; n <= times; n++) {
			sb.append(s);
		}
		return sb.toString();
	}

}
