/*
 * Prints a sales order receipt on a Bluetooth printer as 32-column text rows: an optional logo,
 * store and customer details, one block per order line, a totals summary and a footer. The caller
 * creates the printer with a device, order and application, sets detailed mode, logo path and
 * salesman through the setters, and then calls print. print connects, sends every section in a
 * fixed order, flushes, and then closes and drops the printer. Application settings decide which
 * optional sections appear, and detailed mode adds prices, amounts, discounts and taxes.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class SalesOrderPrinter9 {
	private bluetooth.BluetoothPrinter printer;
	private final SalesOrder order;
	private final BluetoothDevice device;
	private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
	private final iReapApplication application;
	/**
	 * Set through setDetailed; when true, the receipt shows line prices, gross amounts, per-item
	 * discount and tax, and the money summary, otherwise only quantities.
	 */
	private boolean detailed;
	private User salesman;
	/**
	 * Read only when logo printing is enabled, and then it must already be set because print calls
	 * equals on it.
	 */
	private String logoPath;
	
	/**
	 * Only stores its inputs and creates the printer object; no connection is opened until print
	 * runs.
	 */
	public SalesOrderPrinter9(final BluetoothDevice device, final SalesOrder order, iReapApplication application) {
		this.device = device;
		this.order = order;
		this.application = application;
		printer = new bluetooth.BluetoothPrinter();
	}
	
	public void print() {
		// When connect fails, nothing is sent and only an error is logged.
		if (printer.connect(device)) {
			try {
				printer.init();
				
				// print logo if enabled and not empty
				if (application.getPrintLogo() && !logoPath.equals("") && !logoPath.equals(application.getResources().getString(R.string.setting_summary_pathLogo))) {
					// An empty path skips the logo, and so does a path equal to the logo setting's
					// summary string. ARGB_4444 uses two bytes per pixel instead of the four of
					// ARGB_8888, which keeps the decoded logo small.
					BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
					bmfOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
					bmfOptions.inPurgeable = true;
					bmfOptions.inInputShareable = true;
					
					File file = new File(logoPath);
					if (file.exists()) {
						FileInputStream fis = new FileInputStream(file);
						Bitmap bm = BitmapFactory.decodeStream(fis, null, bmfOptions);
						fis.close();
						
						printer.sendCommand(escpos.PrinterCommands.ESC_ALIGN_CENTER);
						// A file that exists but cannot be decoded gives a null bitmap, so the
						// alignment and feed commands are still sent but no image is printed; the
						// bitmap is recycled right after use to release its pixels.
						if (bm != null) printer.printImage(bm);
						if (bm != null && !bm.isRecycled()) bm.recycle();
						
						printer.sendCommand(escpos.PrinterCommands.ESC_ALIGN_LEFT);
						printer.sendCommand(escpos.PrinterCommands.FEED_LINE);
					}
				}
				
				printer.printLine(application.getResources().getString(R.string.text_receipt_order));
				printer.printLine("");
				printer.printLine(application.getStoreName());
				if (application.getPrintStoreAddress()) {
					if (application.getStoreStreet() != null && !"".equals(application.getStoreStreet()))
						printer.printLine(application.getStoreStreet());
					
					if (application.getStoreCity() != null && !"".equals(application.getStoreCity()))
						printer.printLine(application.getStoreCity());
					
					if (application.getStoreState() != null && !"".equals(application.getStoreState()))
						printer.printLine(application.getStoreState());
					
					if (application.getStoreCountry() != null && !"".equals(application.getStoreCountry()))
						printer.printLine(application.getStoreCountry());
					
					if (application.getStorePhone() != null && !"".equals(application.getStorePhone()))
						printer.printLine(application.getStorePhone());
				}
                // The separator is exactly 32 '=' characters, the row width that every padding
                // calculation below assumes, and it is sent with write rather than printLine.
                printer.write("================================".getBytes());                
				printer.printLine(application.getResources().getString(R.string.text_receipt_date) + ": " + application.getDateFormat().format(order.getDocDate()));
				
				// The date line above shows the order's document date, and this optional line
				// shows the time of printing.
				if (application.getPrintedDate())
					printer.printLine(application.getResources().getString(R.string.text_receipt_transaction) + ": " + application.getDateTimeFormat().format(new Date()));
				
				printer.printLine(application.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + order.getDocNum());
				
				// The salesman line is skipped when no salesman was set, even if user-login
				// printing is enabled.
				if (application.getPrintUserLogin() && getSalesman() != null)
					printer.printLine(application.getResources().getString(R.string.text_receipt_salesman) + ": " + getSalesman().getFullName());
				
				if (order.getPartner() != null) {
					printer.printLine(application.getResources().getString(R.string.text_receipt_customer) + ": " + order.getPartner().getName());
					
					if (application.getPrintCustomerAddress()) {
						if (order.getPartner().getAddress() != null && !order.getPartner().getAddress().isEmpty())
							printer.printLine(order.getPartner().getAddress());
						
						if (order.getPartner().getCity() != null && !order.getPartner().getCity().isEmpty())
							printer.printLine(order.getPartner().getCity());
						
						if (order.getPartner().getState() != null && !order.getPartner().getState().isEmpty())
							printer.printLine(order.getPartner().getState());
						
						if (order.getPartner().getCountry() != null && !order.getPartner().getCountry().isEmpty())
							printer.printLine(order.getPartner().getCountry());
						
						if (order.getPartner().getPostal() != null && !order.getPartner().getPostal().isEmpty())
							printer.printLine(order.getPartner().getPostal());
					}
				}
				printer.write("================================".getBytes());
				
				// print transaction lines
				for (SalesOrderLine line : order.getLines()) {
					// Each order line prints an optional item code, a wrapped description, a
					// quantity row, optional discount and tax, team members and a wrapped note.
					if (application.getPrintItemCode())
						printer.printLine(line.getArticle().getItemCode());
					
					String desc = line.getArticle().getDescription();
					// Descriptions are cut into 32-character pieces: full pieces go through write,
					// and only a shorter final piece goes through printLine. A 70-character
					// description gives two 32-character writes and one 6-character printLine,
					// while one of exactly 32 or 64 characters ends on a write.
					while (desc.length() > 0) {
						if (desc.length() > 32) {
							String chunk = desc.substring(0, 32);
							desc = desc.substring(32);
							printer.write(chunk.getBytes());
						} else if(desc.length() == 32) {
							printer.write(desc.getBytes());
							desc = "";
						} else {
							printer.printLine(desc);
							desc = "";
						}
					}
					
					// The left part of the quantity row is the quantity and unit, plus ' x price'
					// in detailed mode.
					String lineTotal;
					if (isDetailed()) {
						lineTotal = "  " + application.getQuantityFormat().format(line.getQuantity()) +
								" " + line.getArticle().getUom() + " x " + application.getAmountFormat().format(line.getPrice());
					} else {
						lineTotal = "  " + application.getQuantityFormat().format(line.getQuantity()) +
								" " + line.getArticle().getUom();
					}
					
					// Spaces go between the left part and the right-aligned gross amount so that
					// the row totals 32. For example, '  2 pcs x 15.000' is 16 characters and
					// '30.000' is 6, which leaves 10 spaces. In summary mode the amount is empty,
					// so the quantity is padded to a full row.
					int spaceCount = 32 - lineTotal.length();
					String strAmount = "";
					if (isDetailed()) strAmount = application.getAmountFormat().format(line.getGrossAmount());
					spaceCount = spaceCount - strAmount.length();
					lineTotal += repeat(" ", spaceCount) + strAmount;
					
					// When the two parts leave no room for a space, the left part is printed on
					// its own line and the amount goes right-aligned on a second padded row;
					// repeat returns empty for the negative count this case produces.
					if (lineTotal.length() <= 32 && spaceCount > 0) {
						printer.write(lineTotal.getBytes());
					} else {
						printer.printLine(lineTotal.substring(0, lineTotal.length() - strAmount.length()));
						lineTotal = repeat(" ", 32 - strAmount.length()) + strAmount;
						printer.write(lineTotal.getBytes());
					}
					
					if (isDetailed()) {
						// Per-item discount and tax are printed only in detailed mode and only
						// when they are non-zero. Tax is compared against 0.0001 because the
						// amounts are doubles.
						if (line.getDiscount() != 0) {
							String discount = application.getResources().getString(R.string.text_receipt_discount) + " (" + application.getAmountFormat().format(line.getDiscount()) + ")";
							printer.printLine(discount);
						}
						
						// print tax per item if enabled
						if (application.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
							String tax = application.getResources().getString(R.string.text_receipt_tax) + ": " + application.getAmountFormat().format(line.getTax());
							printer.printLine(tax);
						}
					}
					
					if (application.getPrintSalesTeam()) {
						// Team members are printed by full name, falling back to email when the
						// name is blank after trimming.
						if (line.getTeam1() != null) {
							if(!line.getTeam1().getFullName().trim().isEmpty())
								printer.printLine(application.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
							else
								printer.printLine(application.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
						}
						
						if (line.getTeam2() != null) {
							if(!line.getTeam2().getFullName().trim().isEmpty())
								printer.printLine(application.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
							else
								printer.printLine(application.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
						}
					}
					
					if (application.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
						// The '*) ' marker goes only before the first note line. Every line split
						// at a newline is then wrapped into 32-character printLine pieces, and an
						// empty line produces nothing.
						String[] note = ("*) " + line.getNote()).split("\n");
						for (String noteLine : note) {
							String remaining = noteLine;
							while (!remaining.isEmpty()) {
								if (remaining.length() > 32) {
									String chunk = remaining.substring(0, 32);
									remaining = remaining.substring(32);
									printer.printLine(chunk);
								} else {
									printer.printLine(remaining);
									remaining = "";
								}
							}
						}
					}
				}
				
				// transaction summary
				printer.write("================================".getBytes());
				// Each money row in the detailed summary puts the label on the left and the value
				// right-aligned within 32 columns. Every row is printed only when its value is
				// non-zero, except the total, which always prints.
				if (isDetailed()) {
					// The gross amount row is printed unless gross equals net and both tax and
					// service charge are zero, so an order with no adjustments goes straight to
					// the total.
					if (!(Math.abs(order.getGrossAmount() - order.getNetAmount()) < 0.0001 && Math.abs(order.getTax()) < 0.0001 && Math.abs(order.getServiceCharge()) < 0.0001)) {
						String grossAmount = application.getResources().getString(R.string.text_receipt_grossamount) + ": ";
						int spaceCount = 32 - grossAmount.length();
						String strAmount = application.getAmountFormat().format(order.getGrossAmount());
						spaceCount = spaceCount - strAmount.length();
						grossAmount += repeat(" ", spaceCount) + strAmount;
						printer.write(grossAmount.getBytes());
					}
					
					// The discount for all items and the total discount are separate rows, each
					// shown in parentheses.
					if (!(Math.abs(order.getDiscountAllItem()) < 0.0001)) {
						String discount = application.getResources().getString(R.string.text_receipt_discount) + ": ";
						int spaceCount = 32 - discount.length();
						String strAmount = "(" + application.getAmountFormat().format(order.getDiscountAllItem()) + ")";
						spaceCount = spaceCount - strAmount.length();
						discount += repeat(" ", spaceCount) + strAmount;
						printer.write(discount.getBytes());
					}
					
					if (!(Math.abs(order.getDiscTotal()) < 0.0001)) {
						String discount = application.getResources().getString(R.string.text_receipt_discount_total) + ": ";
						int spaceCount = 32 - discount.length();
						String strAmount = "(" + application.getAmountFormat().format(order.getDiscTotal()) + ")";
						spaceCount = spaceCount - strAmount.length();
						discount += repeat(" ", spaceCount) + strAmount;
						printer.write(discount.getBytes());
					}

					if (!(Math.abs(order.getServiceCharge()) < 0.0001)) {
						// The service charge label comes from the order's warehouse rather than
						// from string resources.
						String charge = order.getWhs().getServiceChargeText() + ": ";
						int spaceCount = 32 - charge.length();
						String strAmount = application.getAmountFormat().format(order.getServiceCharge());
						spaceCount = spaceCount - strAmount.length();
						charge += repeat(" ", spaceCount) + strAmount;
						printer.write(charge.getBytes());
					}
					
					// The tax row is the order tax plus the tax on the service charge, so it
					// appears whenever their sum is non-zero.
					if (!(Math.abs(order.getTax() + order.getServiceChargeTax()) < 0.0001)) {
						String tax = application.getResources().getString(R.string.text_receipt_tax) + ": ";
						int spaceCount = 32 - tax.length();
						String strAmount = application.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
						spaceCount = spaceCount - strAmount.length();
						tax += repeat(" ", spaceCount) + strAmount;
						printer.write(tax.getBytes());
					}
					
					String total = application.getResources().getString(R.string.text_receipt_totalamount) + ": ";
					int spaceCount = 32 - total.length();
					// The total carries the currency code before the formatted amount.
					String strAmount = application.getCurrencyCode() + " " + application.getAmountFormat().format(order.getTotalAmount());
					spaceCount = spaceCount - strAmount.length();
					total += repeat(" ", spaceCount) + strAmount;
					printer.write(total.getBytes());
					
					String totalQty = application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					int qtySpaceCount = 32 - totalQty.length();
					String strQuantity = application.getQuantityFormat().format(order.getTotalQuantity());
					qtySpaceCount = 1;
					// The total quantity follows its label after a single space instead of being
					// right-aligned.
					totalQty += repeat(" ", qtySpaceCount) + strQuantity;
					printer.printLine(totalQty);
				} else {
					String totalQty = application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					String strQuantity = application.getQuantityFormat().format(order.getTotalQuantity());
					int qtySpaceCount = 1;
					totalQty += repeat(" ", qtySpaceCount) + strQuantity;
					printer.printLine(totalQty);
				}

				// Blank 32-space rows separate the summary from the footer and leave empty space
				// after it.
				printer.write(repeat(" ", 32).getBytes());
				if (application.getReceiptFooter() != null && !application.getReceiptFooter().isEmpty())
					printer.printLine(application.getReceiptFooter());
				
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				
				printer.flush();
			} catch(final Exception ex) {
				// Any failure while printing is only logged by its message; execution still
				// continues to close the printer below.
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
			}
			
			// After every connected attempt the printer is closed and cleared, so a second print
			// on the same instance has no printer object to use.
			printer.close();
			printer = null;
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	
	/**
	 * Returns a repeated count times. A zero or negative count returns an empty string, and the
	 * padding code relies on this when text fills more than 32 columns.
	 */
	public String repeat(String a, int count) {
		StringBuilder sb = new StringBuilder();
		for(int i=1;i<=count;i++)
			sb.append(a);
		return sb.toString();
	}
	
	public User getSalesman() {
		return salesman;
	}
	
	public boolean isDetailed() {
		return detailed;
	}
	
	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}
	
	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}
	
	public void setSalesman(User salesman) {
		this.salesman = salesman;
	}
}
