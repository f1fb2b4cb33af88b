/*
 * Prints a sales order receipt as plain text on a 32-column printer reached through the static
 * BluetoothConnection helper. printReceipt connects, optionally sends a centered logo bitmap,
 * builds the whole receipt in one StringBuilder and writes it as bytes. It then feeds four lines
 * and disconnects; any exception is logged and also leads to a disconnect. The receipt has a store
 * header, document details, one block per order line, totals and a footer. Price columns depend on
 * showPrices. The salesman line depends on salesman, and the logo on logoPath, so callers set
 * these through the setters before printing.
 */
package app.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

public class SalesOrderReceipt4 {
	/**
	 * Read inside printReceipt whenever the app's print-logo setting is on, so set it with
	 * setLogoPath before printing in that case.
	 */
	private String logoPath;
	private boolean showPrices;
	/**
	 * May stay null; the salesman line is then left out even when user-login printing is enabled.
	 */
	private User salesman;
	float fontScale = 24f;

	private SalesOrder order;
	private iReapApplication app;
	private Context context;

	public SalesOrderReceipt4(Context ctx, SalesOrder o, iReapApplication a) {
		this.order = o;
		this.app = a;
		this.context = ctx;
	}

	/**
	 * Does nothing if the Bluetooth connection fails. Otherwise the disconnect call is reached
	 * both on the normal path and from the catch block.
	 */
	public void printReceipt() {

		try {
			boolean connected = BluetoothConnection.connect(context, app);
			if (connected) {
				// The logo is skipped when the path is empty or still equals the settings summary
				// text used as the default value. It is also skipped when the file does not exist.
				if (app.getPrintLogo() && !logoPath.equals("")
						&& !logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))) {
					BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
					// RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888, which
					// halves the bitmap's memory.
					bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					bmpOptions.inPurgeable = true;
					bmpOptions.inInputShareable = true;

					// BITMAP FOR LOGO
					Bitmap logoImg;
					File imgFile = new File(logoPath);

					if (imgFile.exists()) {
						FileInputStream logoStream = new FileInputStream(imgFile);
						logoImg = BitmapFactory.decodeStream(logoStream, null, bmpOptions);
						// The stream is closed right after decoding because the decoded bitmap no
						// longer needs it.
						logoStream.close();

						BluetoothConnection.write(PrinterCommands.alignCenter());
						if (logoImg != null) BluetoothConnection.write(PrinterCommands.rasterImageCommand(logoImg));

						// Restores left alignment so the text that follows is not centered like
						// the logo.
						BluetoothConnection.write(PrinterCommands.alignLeft());

						if (logoImg != null && ! logoImg.isRecycled()) {
							// The raster command has already been written, so the pixel memory can
							// be freed here.
							logoImg.recycle();
						}
						BluetoothConnection.write(PrinterCommands.feedLines(2));
					}
				}

				StringBuilder sb = new StringBuilder();
				sb.append(app.getResources().getString(R.string.text_receipt_order));
				sb.append("\n");
				sb.append("\n");
				sb.append(app.getStoreName());
				sb.append("\n");
				if (app.getPrintStoreAddress()) {
					// Each store address part gets its own line and is skipped when null or empty.
					// This keeps blank lines out of the header.
					if (!(app.getStoreStreet() == null || "".equals(app.getStoreStreet()))) {
						sb.append(app.getStoreStreet());
						sb.append("\n");
					}
					if (!(app.getStoreCity() == null || "".equals(app.getStoreCity()))) {
						sb.append(app.getStoreCity());
						sb.append("\n");
					}
					if (!(app.getStoreState() == null || "".equals(app.getStoreState()))) {
						sb.append(app.getStoreState());
						sb.append("\n");
					}
					if (!(app.getStoreCountry() == null || "".equals(app.getStoreCountry()))) {
						sb.append(app.getStoreCountry());
						sb.append("\n");
					}
					if (!(app.getStorePhone() == null || "".equals(app.getStorePhone()))) {
						sb.append(app.getStorePhone());
						sb.append("\n");
					}
				}
				// 32 equals signs span the full paper width used by every layout calculation
				// below.
				sb.append("================================");
				sb.append("\n");
				sb.append(app.getResources().getString(R.string.text_receipt_date));
				sb.append(": ");
				sb.append(app.getDateFormat().format(order.getDocDate()));
				sb.append("\n");
				if (app.getPrintedDate()) {
					sb.append(app.getResources().getString(R.string.text_receipt_transaction));
					sb.append(": ");
					// Prints the current time of printing, unlike the document date above, which
					// comes from the order.
					sb.append(app.getDateTimeFormat().format(new Date()));
					sb.append("\n");
				}
				sb.append(app.getResources().getString(R.string.text_receipt_sales_order_no));
				sb.append(": ");
				sb.append(order.getDocNum());
				sb.append("\n");
				if (app.getPrintUserLogin()) {
					if (getSalesman() != null) {
						sb.append(app.getResources().getString(R.string.text_receipt_salesman));
						sb.append(": ");
						sb.append(getSalesman().getFullName());
						sb.append("\n");
					}
				}
				if (order.getPartner() != null) {
					sb.append(app.getResources().getString(R.string.text_receipt_customer));
					sb.append(": ");
					sb.append(order.getPartner().getName());
					sb.append("\n");
					if (app.getPrintCustomerAddress()) {
						if (order.getPartner().getAddress() != null && !order.getPartner().getAddress().isEmpty()) {
							sb.append(order.getPartner().getAddress());
							sb.append("\n");
						}
						if (order.getPartner().getCity() != null && !order.getPartner().getCity().isEmpty()) {
							sb.append(order.getPartner().getCity());
							sb.append("\n");
						}
						if (order.getPartner().getState() != null && !order.getPartner().getState().isEmpty()) {
							sb.append(order.getPartner().getState());
							sb.append("\n");
						}
						if (order.getPartner().getCountry() != null && !order.getPartner().getCountry().isEmpty()) {
							sb.append(order.getPartner().getCountry());
							sb.append("\n");
						}
						if (order.getPartner().getPostal() != null && !order.getPartner().getPostal().isEmpty()) {
							sb.append(order.getPartner().getPostal());
							sb.append("\n");
						}
					}
				}
				sb.append("================================");
				sb.append("\n");
				// Each order line prints its optional item code and its description, then a
				// quantity/amount row. Then come its optional discount, tax, sales team and note
				// lines.
				for (SalesOrderLine det : order.getLines()) {
					if (app.getPrintItemCode()) {
						sb.append(det.getArticle().getItemCode());
						sb.append("\n");
					}
					String desc = det.getArticle().getDescription();
					// Cuts the description into 32-character lines. For example, 70 characters
					// give lines of 32, 32 and 6. An empty description prints nothing.
					while (desc.length() > 0) {
						if (desc.length() > 32) {
							String t = desc.substring(0, 32);
							desc = desc.substring(32);
							sb.append(t);
							sb.append("\n");
						} else if (desc.length() == 32) {
							sb.append(desc);
							sb.append("\n");
							desc = "";
						} else {
							sb.append(desc);
							sb.append("\n");
							desc = "";
						}
					}
					String qtyPrice;
					if (isShowPrices()) {
						qtyPrice = "  " + app.getQuantityFormat().format(det.getQuantity()) + " " + det.getArticle().getUom()
								+ " x " + app.getAmountFormat().format(det.getPrice());
					} else {
						qtyPrice = "  " + app.getQuantityFormat().format(det.getQuantity()) + " " + det.getArticle().getUom();
					}
					// Free columns left after the quantity text and the amount. For example, "  2
					// pcs x 15.00" (15 chars) and "30.00" (5 chars) leave 12 spaces of padding.
					int digit = 32 - qtyPrice.length();
					String amtStr = "";
					if (isShowPrices()) {
						amtStr = app.getAmountFormat().format(det.getGrossAmount());
					}
					digit = digit - amtStr.length();
					String pad = repeat(" ", digit);
					String str = qtyPrice + pad + amtStr;
					// One line only when a gap of at least one space remains. A row that would
					// touch both edges with no gap also takes the two-line path.
					if (str.length() <= 32 && digit > 0) {
						sb.append(str);
						sb.append("\n");
					} else {
						sb.append(qtyPrice);
						sb.append("\n");
						// Fallback layout: the quantity goes on its own line and the amount is
						// right-aligned on the next line.
						pad = repeat(" ", 32 - amtStr.length());
						sb.append(pad);
						sb.append(amtStr);
						sb.append("\n");
					}
					if (isShowPrices()) {
						// The per-line discount is compared exactly with zero, while the tax below
						// uses a 0.0001 tolerance.
						if (det.getDiscount() != 0.0) {
							sb.append(app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(det.getDiscount())
									+ ")");
							sb.append("\n");
						}
						if (app.getPrintTaxPerItem()) {
							if (!(Math.abs(det.getTax()) < 0.0001)) {
								sb.append(app.getResources().getString(R.string.text_receipt_tax) + ": "
										+ app.getAmountFormat().format(det.getTax()));
								sb.append("\n");
							}
						}
					}
					if (app.getPrintSalesTeam()) {
						if (det.getTeam1() != null) {
							// Uses the team member's full name, or the email address when the name
							// is blank after trimming.
							if (!det.getTeam1().getFullName().trim().isEmpty()) {
								sb.append(app.getResources().getString(R.string.text_print_team1, det.getTeam1().getFullName()));
							} else {
								sb.append(app.getResources().getString(R.string.text_print_team1, det.getTeam1().getEmail()));
							}
						}
						if (det.getTeam2() != null) {
							if (!det.getTeam2().getFullName().trim().isEmpty()) {
								sb.append(app.getResources().getString(R.string.text_print_team2, det.getTeam2().getFullName()));
							} else {
								sb.append(app.getResources().getString(R.string.text_print_team2, det.getTeam2().getEmail()));
							}
						}
					}
					if (app.getPrintNote()) {
						if (det.getNote() != null && !det.getNote().isEmpty()) {
							String notes = "*) " + det.getNote();
							// Each note line is wrapped at 32 columns on its own. Empty lines
							// produced by consecutive newlines print nothing because the while
							// loop does not run.
							String[] lns = notes.split("\n");
							for (String noteLine : lns) {
								while (!noteLine.isEmpty()) {
									String head;
									String rest;
									if (noteLine.length() > 32) {
										head = noteLine.substring(0, 32);
										rest = noteLine.substring(32);
									} else {
										head = noteLine;
										rest = "";
									}
									sb.append(head);
									sb.append("\n");
									noteLine = rest;
								}
							}
						}
					}
				}
				sb.append("================================");
				sb.append("\n");
				if (isShowPrices()) {
					int digit;
					String str;
					String pad;
					// Gross amount is left out only when gross equals net and both tax and service
					// charge are zero, all within 0.0001.
					if (!(Math.abs(order.getGrossAmount() - order.getNetAmount()) < 0.0001 && Math.abs(order.getTax()) < 0.0001
							&& Math.abs(order.getServiceCharge()) < 0.0001)) {
						String ga = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
						digit = 32 - ga.length();
						str = app.getAmountFormat().format(order.getGrossAmount());
						// A negative count gives no padding, because repeat returns an empty
						// string, so over-long values simply run past the right edge.
						pad = repeat(" ", digit - str.length());
						sb.append(ga + pad + str);
						sb.append("\n");
					}
					if (!(Math.abs(order.getDiscountAllItem()) < 0.0001)) {
						String disc = app.getResources().getString(R.string.text_receipt_discount) + ": ";
						digit = 32 - disc.length();
						str = app.getAmountFormat().format(order.getDiscountAllItem());
						// Discounts are shown in parentheses to mark them as deductions.
						str = "(" + str + ")";
						pad = repeat(" ", digit - str.length());
						sb.append(disc + pad + str);
						sb.append("\n");
					}
					if (!(Math.abs(order.getDiscTotal()) < 0.0001)) {
						String disc = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
						digit = 32 - disc.length();
						str = app.getAmountFormat().format(order.getDiscTotal());
						str = "(" + str + ")";
						pad = repeat(" ", digit - str.length());
						sb.append(disc + pad + str);
						sb.append("\n");
					}

					if (!(Math.abs(order.getServiceCharge()) < 0.0001)) {
						String ga = order.getWhs().getServiceChargeText() + ": ";
						int dg = 32 - ga.length();
						String gas = app.getAmountFormat().format(order.getServiceCharge());
						String pd = repeat(" ", dg - gas.length());
						sb.append(ga);
						sb.append(pd);
						sb.append(gas);
						sb.append("\n");
					}
					// Order tax and service charge tax are printed as one combined tax line.
					if (!(Math.abs(order.getTax() + order.getServiceChargeTax()) < 0.0001)) {
						String gtax = app.getResources().getString(R.string.text_receipt_tax) + ": ";
						int dtax = 32 - gtax.length();
						String tax = app.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
						String ptax = repeat(" ", dtax - tax.length());
						sb.append(gtax + ptax + tax);
						sb.append("\n");
					}
					String tot = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
					digit = 32 - tot.length();
					// Only the grand total carries the currency code in front of the amount.
					str = app.getCurrencyCode() + " " + app.getAmountFormat().format(order.getTotalAmount());
					pad = repeat(" ", digit - str.length());
					sb.append(tot + pad + str);
					sb.append("\n");
					tot = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					str = app.getQuantityFormat().format(order.getTotalQuantity());
					// Total quantity follows its label after a single space instead of being
					// right-aligned.
					pad = repeat(" ", 1);
					sb.append(tot + pad + str);
					sb.append("\n");
				} else {
					String tot = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";

					String str = app.getQuantityFormat().format(order.getTotalQuantity());
					String pad = repeat(" ", 1);
					sb.append(tot + pad + str);
					sb.append("\n");
				}
				sb.append("\n");
				if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
					sb.append(app.getReceiptFooter());
					sb.append("\n");
				}
				// print data
				BluetoothConnection.write(sb.toString().getBytes());
				// Sent after the text so the last lines clear the print head before the connection
				// is closed.
				BluetoothConnection.write(PrinterCommands.feedLines(4));
				BluetoothConnection.disconnect(context);
			}
		} catch (Exception e) {
			// String.valueOf avoids a null message argument; disconnecting here keeps a failed
			// print from leaving the connection open.
			Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
			BluetoothConnection.disconnect(context);
		}
	}

	/**
	 * Returns an empty string when times is zero or negative. Padding code relies on this when
	 * content is wider than the line.
	 */
	public String repeat(String str, int times) {
		StringBuffer s = new StringBuffer();
		for (int i = 1; i <= times; i++)
			s.append(str);
		return s.toString();
	}

	public User getSalesman() {
		return salesman;
	}

	public boolean isShowPrices() {
		return showPrices;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public void setSalesman(User salesman) {
		this.salesman = salesman;
	}

	public void setShowPrices(boolean showPrices) {
		this.showPrices = showPrices;
	}
}
