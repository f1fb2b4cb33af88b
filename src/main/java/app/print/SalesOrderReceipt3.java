/*
 * Prints a sales order receipt on a Bluetooth printer through BluetoothPrinter, laid out for 48
 * columns. The constructor only stores the device and the order. printReceipt connects, then
 * prints an optional logo, the store and order header, each order line, the totals and the footer,
 * and closes. printSalesman turns prices, discounts, taxes and money totals on or off; without it,
 * only item quantities and the total quantity appear. The printer field is set to null after
 * printing, so one instance serves a single printReceipt call.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import escpos.PrinterCommands;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class SalesOrderReceipt3 {
	
	private final DecimalFormat AMT_FORMATTER = new DecimalFormat("##.##");
	private final iReapApplication app;
	private BluetoothPrinter printer;
	private final BluetoothDevice device;
	private final SalesOrder order;
	
	private User salesman;
	private boolean printSalesman;
	private String logoPath;
	
	public SalesOrderReceipt3(BluetoothDevice device, SalesOrder order, iReapApplication app) {
		this.device = device;
		this.order = order;
		this.app = app;
		this.printer = new BluetoothPrinter();
	}

	/**
	 * The setters must be called before this. A failed connection is only logged. Any exception
	 * inside the try is logged and ends the receipt early, but printer.close() still runs.
	 */
	public void printReceipt() {
		// connect is the only step outside the try. Its false result is logged in the else branch,
		// and nothing is printed.
		boolean connect = printer.connect(device);
		if (connect) {
			try {
				printer.initialize();
				
				// The logo prints only when getPrintLogo is true and logoPath is
				// neither empty nor the default summary text. logoPath is read as is, so
				// setLogoPath has to come first.
				if (app.getPrintLogo() &&
						!logoPath.equals("") &&
						!logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))) {
					printer.write(PrinterCommands.ALIGN_CENTER);

					Options option = new Options();
					// ARGB_4444 uses 2 bytes per pixel, half of ARGB_8888, which keeps the decoded
					// logo small in memory.
					option.inPreferredConfig = Config.ARGB_4444;
					option.inPurgeable = true;
					option.inInputShareable = true;
					File file = new File(logoPath);
					if (file.exists()) {
						InputStream input = new FileInputStream(file);
						Bitmap image = BitmapFactory.decodeStream(input, null, option);
						input.close();
						// A file that does not decode gives null; the logo is then skipped.
						if (image != null) {
							printer.write(PrinterCommands.ALIGN_CENTER);
							printer.printImage(image);
							if (!image.isRecycled()) {
								image.recycle();
							}
							printer.write(PrinterCommands.ALIGN);
							printer.write(PrinterCommands.TEXT_FORMAT);
						}
					}
				}
				
				printer.printLine(app.getResources().getString(R.string.text_receipt_order));
				printer.printLine("");
				printer.printLine(app.getStoreName());
				if (app.getPrintStoreAddress()) {
					if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
						printer.printLine(app.getStoreStreet());
					}
					if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
						printer.printLine(app.getStoreCity());
					}
					if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
						printer.printLine(app.getStoreState());	
					}
					if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
						printer.printLine(app.getStoreCountry());
					}
					if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
						printer.printLine(app.getStorePhone());
					}
				}
				// The rule fills all 48 columns and goes out through write with no line feed
				// added, like every full-width row in this receipt.
				printer.write("================================================".getBytes());

				printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(order.getDocDate()));
				// The date above is the order's own date. This optional line is the current time
				// when the receipt is printed.
				if (app.getPrintedDate()) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
				}
				
				printer.printLine(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + order.getDocNum());
				if (app.getPrintUserLogin()) {
					// The salesman line needs both getPrintUserLogin and a non-null salesman from
					// setSalesman.
					if (getSalesman() != null) {
						printer.printLine(app.getResources().getString(R.string.text_receipt_salesman) + ": " + getSalesman().getFullName());
					}
				}
				if (order.getPartner() != null) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + order.getPartner().getName());
					// The customer's address lines follow the getPrintCustomerAddress setting. Each
					// null or empty part is skipped.
					if (app.getPrintCustomerAddress()) {
						if (order.getPartner().getAddress() != null && !order.getPartner().getAddress().isEmpty()) {
							printer.printLine(order.getPartner().getAddress());
						}
						if (order.getPartner().getCity() != null && !order.getPartner().getCity().isEmpty()) {
							printer.printLine(order.getPartner().getCity());
						}
						if (order.getPartner().getState() != null && !order.getPartner().getState().isEmpty()) {
							printer.printLine(order.getPartner().getState());
						}
						if (order.getPartner().getCountry() != null && !order.getPartner().getCountry().isEmpty()) {
							printer.printLine(order.getPartner().getCountry());
						}
						if (order.getPartner().getPostal() != null && !order.getPartner().getPostal().isEmpty()) {
							printer.printLine(order.getPartner().getPostal());
						}
					}
				}
				
				printer.write("================================================".getBytes());
				for (SalesOrderLine line : order.getLines()) {
					if (app.getPrintItemCode()) {
						printer.printLine(line.getArticle().getItemCode());
					}
					
					// wrap the description at 48 columns
					String desc = line.getArticle().getDescription();
					// Full 48-character chunks are written without a line feed, and a shorter
					// remainder goes through printLine. A 100-character description prints as 48 +
					// 48 + printLine(4). A description of exactly 96 characters ends with a
					// 48-character write and no printLine. An empty description prints nothing.
					while (desc.length() > 0) {
						if (desc.length() > 48) {
							String chunk = desc.substring(0, 48);
							desc = desc.substring(48);
							printer.write(chunk.getBytes());
						} else {
							if (desc.length() == 48) {
								printer.write(desc.getBytes());
							} else {
								printer.printLine(desc);
							}
							desc = "";
						}
					}
					
					String qty = "";
					if (isPrintSalesman()) {
						// With prices on, a line such as "  2 pcs x 10,000" (16 characters) leaves
						// 48 - 16 = 32 columns. The gross amount "20,000" (6) then gets 26 spaces,
						// filling exactly 48.
						qty = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
					} else {
						qty = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
					}
					int totalspaceprice = 48 - qty.length();
					String price = "";
					if (isPrintSalesman()) {
						price = app.getAmountFormat().format(line.getGrossAmount());
					}
					// When prices are off, price is empty, so the quantity is just padded with
					// spaces to 48 columns.
					int spacePrice = totalspaceprice - price.length();
					String line1 = qty + repeat(" ", spacePrice) + price;
					// price goes on its own right-aligned line when it does not fit
					if (line1.length() > 48 || spacePrice <= 0) {
						printer.printLine(qty);
						
						// Right-aligns the price on a row of its own. For "1,250,000" (9
						// characters) this gives 39 spaces. With prices off, the row is 48 spaces.
						String alignPrice = repeat(" ", 48 - price.length()) + price;
						printer.write(alignPrice.getBytes());
					} else {
						printer.write(line1.getBytes());
					}
					
					if (isPrintSalesman()) {
						if (line.getDiscount() != 0) {
							String s = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
							printer.printLine(s);
						}
						if (app.getPrintTaxPerItem()) {
							// Amounts within 0.0001 of zero count as zero, so rounding noise in a
							// double does not print a tax line.
							if (!(Math.abs(line.getTax()) < 0.0001)) {
								String s = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
								printer.printLine(s);
							}
						}
					}
					
					if (app.getPrintSalesTeam()) {
						if (line.getTeam1() != null) {
							// A team member whose full name is blank after trimming is shown by
							// email instead.
							if (!line.getTeam1().getFullName().trim().isEmpty()) {
								printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
							} else {
								printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
							}
						}
						if (line.getTeam2() != null) {
							if (!line.getTeam2().getFullName().trim().isEmpty()) {
								printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
							} else {
								printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
							}
						}
					}
					
					if (app.getPrintNote()) {
						if (line.getNote() != null && !line.getNote().isEmpty()) {
							String note = "*) ";
							note += line.getNote();
							// The note gets a "*) " prefix and is split on newlines. Each piece is
							// then cut into 48-character printLine calls, so a 60-character piece
							// prints as 48 + 12. Blank pieces print nothing.
							String[] lines = note.split("\n");
							for (String line_ : lines) {
								String chunk = "";
								while (!line_.isEmpty()) {
									chunk = "";
									if (line_.length() > 48) {
										chunk = line_.substring(0, 48);
										line_ = line_.substring(48);
									} else {
										chunk = line_;
										line_ = "";
									}
									printer.printLine(chunk);
								}
							}
						}
					}
				}

				printer.write("================================================".getBytes());
				if (isPrintSalesman()) {
					// The gross row appears only when it adds information: gross differs from net,
					// or there is tax or a service charge.
					if (!(Math.abs(order.getGrossAmount() - order.getNetAmount()) < 0.0001) ||
							!(Math.abs(order.getTax()) < 0.0001) ||
							!(Math.abs(order.getServiceCharge()) < 0.0001)) {
						String s = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
						int spc = 48 - s.length();
						String price = app.getAmountFormat().format(order.getGrossAmount());
						String row = s + repeat(" ", spc - price.length()) + price;
						printer.write(row.getBytes());
					}
					
					if (!(Math.abs(order.getDiscountAllItem()) < 0.0001)) {
						String s = app.getResources().getString(R.string.text_receipt_discount) + ": ";
						int spc = 48 - s.length();
						// Discounts print in parentheses, right-aligned in the same way as the
						// amounts.
						String discount = "(" + app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
						String row = s + repeat(" ", spc - discount.length()) + discount;
						printer.write(row.getBytes());
					}
					
					if (!(Math.abs(order.getDiscTotal()) < 0.0001)) {
						String s = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
						int spc = 48 - s.length();
						String price = "(" + app.getAmountFormat().format(order.getDiscTotal()) + ")";
						String spaces = repeat(" ", spc - price.length());
						printer.write((s + spaces + price).getBytes());
					}
					
					if (!(Math.abs(order.getServiceCharge()) < 0.0001)) {
						// The service charge label comes from the order's warehouse, not from the
						// app's string resources.
						String s = order.getWhs().getServiceChargeText() + ": ";
						int spc = 48 - s.length();
						String price = app.getAmountFormat().format(order.getServiceCharge());
						String spaces = repeat(" ", spc - price.length());
						printer.write((s + spaces + price).getBytes());
					}
					
					// Item tax and service charge tax are added together and shown as one tax row.
					if (!(Math.abs(order.getTax() + order.getServiceChargeTax()) < 0.0001)) {
						String s = app.getResources().getString(R.string.text_receipt_tax) + ": ";
						int spc = 48 - s.length();
						String price = app.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
						String row = s + repeat(" ", spc - price.length()) + price;
						printer.write(row.getBytes());
					}
					
					String s = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
					int spc = 48 - s.length();
					// The total includes the currency code: "Total: " (7) with "IDR 75,000" (10)
					// gets 48 - 7 - 10 = 31 spaces.
					String price = app.getCurrencyCode() + " " + app.getAmountFormat().format(order.getTotalAmount());
					String row = s + repeat(" ", spc - price.length()) + price;
					printer.write(row.getBytes());
					
					s = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					spc = 48 - s.length();
					price = app.getQuantityFormat().format(order.getTotalQuantity());
					// The total quantity follows its label after one space and is not
					// right-aligned.
					row = s + repeat(" ", 1) + price;
					printer.printLine(row);
				} else {
					String s = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					String price = app.getQuantityFormat().format(order.getTotalQuantity());
					String row = s + repeat(" ", 1) + price;
					printer.printLine(row);
				}
				// A row of 48 spaces stands as a blank line between the totals and the footer.
				printer.write(repeat(" ", 48).getBytes());
				if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
					printer.printLine(app.getReceiptFooter());
				}
				printer.printLine("");
				printer.printLine("");
				// Buffered output is flushed inside the try, before close runs.
				printer.flush();
			} catch (final Exception e) {
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			printer.close();
			printer = null;
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	
	/**
	 * Returns str repeated n times, or "" when n is zero or negative.
	 */
	public String repeat(String str, int n) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 1; i <= n; i++) {
			buffer.append(str);
		}
		return buffer.toString();
	}
	
	public User getSalesman() {
		return salesman;
	}

	public boolean isPrintSalesman() {
		return printSalesman;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}
	
	public void setSalesman(User salesman) {
		this.salesman = salesman;
	}

	public void setPrintSalesman(boolean printSalesman) {
		this.printSalesman = printSalesman;
	}
	
}
