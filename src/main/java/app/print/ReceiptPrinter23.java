/*
 * Turns one sale into a 32-column text receipt and sends it to a Bluetooth printer, with an
 * optional logo image printed first. printReceipt opens the link, writes the raster logo right
 * away, then builds the whole text body in one StringBuilder. The body runs top to bottom: store
 * header, document details, customer, an optional copy banner, item lines, totals and payment
 * details (or only the total quantity when prices are hidden), points, and the footer. It then
 * writes the text and disconnects. Store settings come from app and totals come from sales, and
 * the setters must run before printReceipt.
 */
package app.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Builds a plain-text receipt for one Sales, 32 characters per row, and sends it with the logo
 * over the Bluetooth printer link. Call the setters first. payMethod is read whenever prices are
 * shown, and logoPath is read whenever getPrintLogo() is true.
 */
public class ReceiptPrinter23 {

	private iReapApplication app;
	private Sales sales;
	private PayMethod payMethod;
	private String logoPath;

	private User user;
	private Context context;

	float fontSize = (float) 24.0;

	/**
	 * When true, a centred banner built from the text_receipt_copy string is printed under the
	 * customer block.
	 */
	private boolean copy = false;
	/**
	 * Switches every price, discount, tax and payment row on; when false, item rows carry only
	 * quantity and unit, and the totals shrink to the total quantity.
	 */
	private boolean showPrices = false;
	private DecimalFormat amountFormat = new DecimalFormat("##.##");

	/**
	 * Stores the sale, the application (settings, formats, resources) and the context used for the
	 * Bluetooth link; nothing is printed until printReceipt is called.
	 */
	public ReceiptPrinter23(Context ctx, Sales sales, iReapApplication app) {
		this.sales = sales;
		this.app = app;
		this.context = ctx;
	}

	/**
	 * Any exception is logged and the link is disconnected; nothing is thrown to the caller, so a
	 * failed print is only visible in the log.
	 */
	public void printReceipt() {
		try {
			// If connect returns false, nothing is written and the method returns quietly.
			if (BluetoothConnection.connect(this.context, app)) {
				/** print image */
				if (app.getPrintLogo()
						&& !this.logoPath.equals("")
						&& !this.logoPath.equals(app.getResources().getString(
								R.string.setting_summary_pathLogo))) {

					// The logo prints only when the logo setting is on, logoPath is non-empty, and
					// logoPath differs from the setting_summary_pathLogo string. RGB_565 decodes
					// at two bytes per pixel, which keeps the bitmap small before it is turned
					// into raster bytes.
					BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
					bmfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					bmfOptions.inPurgeable = true;
					bmfOptions.inInputShareable = true;

					File file = new File(logoPath);
					// A path that points to no file skips the logo and its two-line gap, and
					// printing goes on with the text.
					if (file.exists()) {
						FileInputStream fis = new FileInputStream(file);
						Bitmap bmp = BitmapFactory.decodeStream(fis, null, bmfOptions);
						fis.close();

						// Centre alignment is sent before the image and left alignment after it,
						// so the text body that follows stays left-aligned. Both commands are
						// still sent when decoding fails and bmp is null.
						BluetoothConnection.write(PrinterCommands
								.alignCenter());
						if (bmp != null) BluetoothConnection.write(PrinterCommands
								.rasterImageCommand(bmp));
						BluetoothConnection
								.write(PrinterCommands.alignLeft());

						// The bitmap is recycled only after rasterImageCommand has turned it into
						// printer bytes, freeing its pixel memory before the text is built.
						if (bmp != null && !bmp.isRecycled()) {
							bmp.recycle();
						}

						BluetoothConnection.write(PrinterCommands
								.feedLines(2));
					}
				}

				// All text is collected here and sent in a single write at the end, so no text
				// reaches the printer if an exception is thrown while building it.
				StringBuilder printSb = new StringBuilder();

				// The header title and the store name are not wrapped, so a value longer than 32
				// characters is left to the printer to wrap or cut.
				if (!"".equals(app.getPrintHeaderTitle())) {
					printSb.append(app.getPrintHeaderTitle());
					printSb.append("\n");
				}
				printSb.append(app.getStoreName());
				printSb.append("\n");
				// Each address field gets its own row and is skipped when null or empty, so no
				// blank rows appear.
				if (app.getPrintStoreAddress()) {
					if (app.getStoreStreet() != null
							&& !"".equals(app.getStoreStreet())) {
						printSb.append(app.getStoreStreet());
						printSb.append("\n");
					}
					if (app.getStoreCity() != null
							&& !"".equals(app.getStoreCity())) {
						printSb.append(app.getStoreCity());
						printSb.append("\n");
					}
					if (app.getStoreState() != null
							&& !"".equals(app.getStoreState())) {
						printSb.append(app.getStoreState());
						printSb.append("\n");
					}
					if (app.getStoreCountry() != null
							&& !"".equals(app.getStoreCountry())) {
						printSb.append(app.getStoreCountry());
						printSb.append("\n");
					}
					if (app.getStorePhone() != null
							&& !"".equals(app.getStorePhone())) {
						printSb.append(app.getStorePhone());
						printSb.append("\n");
					}
				}
				// 32 equals signs fill exactly one row at the receipt width used throughout this
				// method.
				printSb.append("================================");
				printSb.append("\n");
				if (app.getPrintStoreTax()) {
					printSb.append(app.getResources().getString(
							R.string.text_receipt_tax_id));
					printSb.append(": ");
					printSb.append(app.getStoreTax());
					printSb.append("\n");
				}
				printSb.append(app.getResources().getString(
						R.string.text_receipt_date));
				printSb.append(": ");
				// The document date of the sale, formatted with the app's date pattern; the
				// optional transaction row below shows the current time of printing instead.
				printSb.append(app.getDateFormat().format(sales.getDocDate()));
				printSb.append("\n");
				if (app.getPrintedDate()) {
					printSb.append(app.getResources().getString(
							R.string.text_receipt_transaction));
					printSb.append(": ");
					printSb.append(app.getDateTimeFormat().format(new Date()));
					printSb.append("\n");
				}

				printSb.append(app.getResources().getString(
						R.string.text_receipt_salesno));
				printSb.append(": ");
				printSb.append(sales.getDocNum());
				printSb.append("\n");

				// The hold number row appears only for sales that carry a non-empty hold number.
				if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
					printSb.append(app.getResources().getString(
							R.string.text_printorder_name));
					printSb.append(": ");
					printSb.append(sales.getHoldNo());
					printSb.append("\n");
				}

				// The cashier row needs both the print-user setting and a user passed through
				// setUser.
				if (app.getPrintUserLogin()) {
					if (getUser() != null) {
						printSb.append(app.getResources().getString(
								R.string.text_receipt_cashier));
						printSb.append(": ");
						printSb.append(getUser().getFullName());
						printSb.append("\n");
					}
				}
				// Customer address rows follow the same skip-if-empty rule as the store address,
				// and only when the customer-address setting is on.
				if (sales.getPartner() != null) {
					printSb.append(app.getResources().getString(
							R.string.text_receipt_customer));
					printSb.append(": ");
					printSb.append(sales.getPartner().getName());
					printSb.append("\n");

					if (app.getPrintCustomerAddress()) {
						if (sales.getPartner().getAddress() != null
								&& !sales.getPartner().getAddress().isEmpty()) {
							printSb.append(sales.getPartner().getAddress());
							printSb.append("\n");
						}
						if (sales.getPartner().getCity() != null
								&& !sales.getPartner().getCity().isEmpty()) {
							printSb.append(sales.getPartner().getCity());
							printSb.append("\n");
						}
						if (sales.getPartner().getState() != null
								&& !sales.getPartner().getState().isEmpty()) {
							printSb.append(sales.getPartner().getState());
							printSb.append("\n");
						}
						if (sales.getPartner().getCountry() != null
								&& !sales.getPartner().getCountry().isEmpty()) {
							printSb.append(sales.getPartner().getCountry());
							printSb.append("\n");
						}
						if (sales.getPartner().getPostal() != null
								&& !sales.getPartner().getPostal().isEmpty()) {
							printSb.append(sales.getPartner().getPostal());
							printSb.append("\n");
						}
					}
				}

				printSb.append("================================");
				printSb.append("\n");

				if (copy) {
					String strCopy = app.getResources().getString(
							R.string.text_receipt_copy);
					String strLine = "* * * " + strCopy + " * * *";

					// Centres the banner with integer division. For example, if strCopy is "COPY",
					// strLine is 16 characters, (32 - 16) / 2 = 8 spaces are added, and the row is
					// 24 characters. If strLine is longer than 32, min is negative and
					// repeatString adds no padding.
					int min = (32 - strLine.length()) / 2;
					printSb.append(repeatString(" ", min));
					printSb.append("* * * ");
					printSb.append(app.getResources().getString(
							R.string.text_receipt_copy));
					printSb.append(" * * *");
					printSb.append("\n");

					printSb.append("================================");
					printSb.append("\n");
				}

				// Each sale line prints, in order: optional item code, wrapped description,
				// quantity/amount row, optional discount and tax rows, optional sales team text,
				// and optional wrapped note.
				for (Sales.Line line : sales.getLines()) {

					if (app.getPrintItemCode()) {
						printSb.append(line.getArticle().getItemCode());
						printSb.append("\n");
					}

					// Cuts the description into 32-character rows. For example, 70 characters give
					// rows of 32, 32 and 6. An empty description prints no row.
					String description = line.getArticle().getDescription();
					String temp = "";

					while (description.length() > 0) {
						if (description.length() > 32) {
							temp = description.substring(0, 32);
							description = description.substring(32);

							printSb.append(temp);
							printSb.append("\n");
						} else if (description.length() == 32) {
							temp = description;
							description = "";
							printSb.append(temp);
							printSb.append("\n");
						} else {
							temp = description;
							description = "";
							printSb.append(temp);
							printSb.append("\n");
						}
					}

					// Builds the left part: two spaces, the formatted quantity, the unit and, with
					// prices on, " x " and the unit price. For example, "  2 pcs x 5000" is 14
					// characters.
					String qty = "";
					int space = 0;
					if (getShowPrices()) {
						qty = "  "
								+ app.getQuantityFormat().format(
										line.getQuantity())
								+ " "
								+ line.getArticle().getUom()
								+ " x "
								+ app.getAmountFormat().format(line.getPrice());
					} else {
						qty = "  "
								+ app.getQuantityFormat().format(
										line.getQuantity()) + " "
								+ line.getArticle().getUom();
					}
					// Padding is 32 minus the left part, minus the right-aligned gross amount.
					// Continuing the example, gross "10000" leaves 32 - 14 - 5 = 13 spaces, for a
					// 32-character row.
					space = 32 - qty.length();
					String amount = "";
					if (getShowPrices()) {
						amount = app.getAmountFormat().format(
								line.getGrossAmount());
					}
					space -= amount.length();

					String strLine = qty + repeatString(" ", space) + amount;

					// The row is kept whole only if at least one space separates the two parts.
					// Otherwise the left part gets its own row and the amount goes right-aligned
					// on the next one.
					if (strLine.length() <= 32 && space > 0) {
						printSb.append(strLine);
						printSb.append("\n");
					} else {
						printSb.append(qty);
						printSb.append("\n");

						space = 32 - amount.length();
						printSb.append(repeatString(" ", space));
						printSb.append(amount);
						printSb.append("\n");
					}

					if (getShowPrices()) {
						// The line discount is shown as a plain row with the amount in parentheses
						// and is not aligned to the right edge.
						if (line.getDiscount() != 0) {
							String disc = "";
							disc = app.getResources().getString(
									R.string.text_receipt_discount)
									+ " ("
									+ app.getAmountFormat().format(
											line.getDiscount()) + ")";
							printSb.append(disc);
							printSb.append("\n");
						}
						// Per-item tax needs the per-item setting and an absolute tax of at least
						// 0.0001, so tiny floating-point remainders are treated as zero.
						if (app.getPrintTaxPerItem())
							if (!(Math.abs(line.getTax()) < 0.0001)) {
								String tax = "";
								tax = app.getResources().getString(
										R.string.text_receipt_tax)
										+ ": "
										+ app.getAmountFormat().format(
												line.getTax());
								printSb.append(tax);
								printSb.append("\n");
							}
					}

					// Each team member is shown by full name, or by email when the name is blank
					// after trimming. The text comes from the format strings text_print_team1 and
					// text_print_team2.
					if (app.getPrintSalesTeam()) {
						String team1 = "";
						String team2 = "";

						if (line.getTeam1() != null) {
							if (!line.getTeam1().getFullName().trim().isEmpty())
								team1 = app.getResources().getString(
										R.string.text_print_team1,
										line.getTeam1().getFullName());
							else
								team1 = app.getResources().getString(
										R.string.text_print_team1,
										line.getTeam1().getEmail());

							printSb.append(team1);
						}

						if (line.getTeam2() != null) {
							if (!line.getTeam2().getFullName().trim().isEmpty())
								team2 = app.getResources().getString(
										R.string.text_print_team2,
										line.getTeam2().getFullName());
							else
								team2 = app.getResources().getString(
										R.string.text_print_team2,
										line.getTeam2().getEmail());

							printSb.append(team2);
						}
					}

					// Print Sales Note Item if ini item true
					if (app.getPrintNote()) {
						if (line.getNote() != null && !line.getNote().isEmpty()) {
							// The "*) " prefix applies only to the first row. The note is split at
							// its own line breaks, and each piece is then cut into 32-character
							// rows: a 40-character single-line note prints as 32 and 11
							// characters.
							String note = "*) " + line.getNote();
							String s_notes[] = note.split("\n");
							for (String notes : s_notes) {
								String tmp = "";
								while (notes.length() > 0) {
									if (notes.length() > 32) {
										tmp = notes.substring(0, 32);
										notes = notes.substring(32);
									} else {
										tmp = notes;
										notes = "";
									}

									printSb.append(tmp);
									printSb.append("\n");
								}
							}
						}
					}
				}

				printSb.append("================================");
				printSb.append("\n");

				// A gross amount row appears only if gross differs from net, or tax or service
				// charge is non-zero. A sale with none of these goes straight to the total.
				if (getShowPrices()) {
					if (!(Math.abs(sales.getGrossAmount()
							- sales.getNetAmount()) < 0.0001)
							|| !(Math.abs(sales.getTax()) < 0.0001)
							|| !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
						String gross = "";
						int space = 0;
						gross = app.getResources().getString(
								R.string.text_receipt_grossamount)
								+ ": ";
						space = 32 - gross.length();
						String amount1 = app.getAmountFormat().format(
								sales.getGrossAmount());
						space -= amount1.length();
						printSb.append(gross + repeatString(" ", space)
								+ amount1);

						printSb.append("\n");
					}

					// Each discount total is right-aligned in parentheses. Padding is 32 minus the
					// label and amount; if the two overlap, repeatString adds nothing and the row
					// runs past 32.
					if (!(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
						String disc = "";
						int space = 0;
						disc = app.getResources().getString(
								R.string.text_receipt_discount)
								+ ": ";
						space = 32 - disc.length();
						String amount1 = "(" + app.getAmountFormat().format(
								sales.getDiscountAllItem()) + ")";
						space -= amount1.length();
						printSb.append(disc + repeatString(" ", space) + amount1);

						printSb.append("\n");
					}

					if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
						String disc = "";
						int space = 0;
						disc = app.getResources().getString(
								R.string.text_receipt_discount_total)
								+ ": ";
						space = 32 - disc.length();
						String amount1 = "(" + app.getAmountFormat().format(
								sales.getDiscTotal()) + ")";
						space -= amount1.length();
						printSb.append(disc + repeatString(" ", space) + amount1);

						printSb.append("\n");
					}

					// Print Discount Point
					if (!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
						String disc = "";
						int space = 0;
						disc = app.getResources().getString(
								R.string.text_receipt_discount_poin)
								+ ": ";
						space = 32 - disc.length();
						String amount1 = "(" + app.getAmountFormat().format(
								sales.getDiscountAmountPoint()) + ")";
						space -= amount1.length();
						printSb.append(disc);
						printSb.append(repeatString(" ", space));
						printSb.append(amount1);
						printSb.append("\n");
					}

					// print service charge
					if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
						String svc = "";
						int space = 0;
						// The service charge label comes from the device store setting, not from
						// string resources.
						svc = app.getDeviceStore().getServiceChargeText() + ": ";
						space = 32 - svc.length();
						String amount1 = app.getAmountFormat().format(
								sales.getServiceCharge());
						space -= amount1.length();
						printSb.append(svc);
						printSb.append(repeatString(" ", space));
						printSb.append(amount1);
						printSb.append("\n");
					}

					// One tax row shows the sales tax plus the service charge tax, and is skipped
					// when their sum is near zero.
					if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
						String tax = "";
						int space = 0;
						tax = app.getResources().getString(
								R.string.text_receipt_tax)
								+ ": ";
						space = 32 - tax.length();
						String amount1 = app.getAmountFormat().format(
								sales.getTax() + sales.getServiceChargeTax());
						space -= amount1.length();
						printSb.append(tax + repeatString(" ", space) + amount1);
						printSb.append("\n");
					}

					// The total row always appears when prices are shown, prefixed with the
					// currency code and right-aligned like the rows above.
					String ttl = "";
					int space = 0;
					ttl = app.getResources().getString(
							R.string.text_receipt_totalamount)
							+ ": ";
					space = 32 - ttl.length();
					String amount1 = app.getCurrencyCode() + " "
							+ app.getAmountFormat().format(
									sales.getTotalAmount());
					space -= amount1.length();
					printSb.append(ttl + repeatString(" ", space) + amount1);

					printSb.append("\n");

					// ****ItemQuantity
					String tql = "";
					tql = app.getResources().getString(
							R.string.text_receipt_totalquantity)
							+ ": ";
					space = 32 - tql.length();
					amount1 = app.getQuantityFormat().format(
							sales.getTotalQuantity());
					space -= amount1.length();

					// The total quantity follows its label after a single space and is not
					// right-aligned.
					printSb.append(tql + repeatString(" ", 1) + amount1);
					printSb.append("\n");

					// Payment rows depend on the method type code set through setPayMethod. Only
					// T, C, E, CR and Q print anything; any other code prints no payment rows.
					Payment p = sales.getPayment();

					if ("T".equals(payMethod.getType())) {
						String pmt = "";
						space = 0;
						pmt = app.getResources().getString(
								R.string.text_receipt_payment,
								payMethod.getName())
								+ " : ";
						space = 32 - pmt.length();
						amount1 = app.getCurrencyCode() + " "
								+ app.getAmountFormat().format(p.getPaid());
						space -= amount1.length();

						String strLine = pmt + repeatString(" ", space)
								+ amount1;

						// If the payment label and amount cannot fit on one 32-character row, the
						// label goes on one row and the amount right-aligned on the next.
						if (strLine.length() <= 32) {
							printSb.append(strLine);
							printSb.append("\n");
						} else {
							printSb.append(pmt);
							printSb.append("\n");

							space = 32 - amount1.length();
							printSb.append(repeatString(" ", space));
							printSb.append(amount1);
							printSb.append("\n");
						}

						// The change row appears only when the change is non-zero.
						if (!(Math.abs(p.getChanges()) < 0.0001)) {
							String chg = "";
							space = 0;
							chg = app.getResources().getString(
									R.string.text_receipt_change)
									+ ": ";
							space = 32 - chg.length();
							amount1 = app.getCurrencyCode()
									+ " "
									+ app.getAmountFormat().format(
											p.getChanges());
							space -= amount1.length();
							printSb.append(chg + repeatString(" ", space)
									+ amount1);
							printSb.append("\n");
						}
					} else if ("C".equals(payMethod.getType())) {
						String pmt = "";
						space = 0;
						pmt = app.getResources().getString(
								R.string.text_receipt_payment,
								payMethod.getName())
								+ " : ";
						space = 32 - pmt.length();
						amount1 = app.getCurrencyCode() + " "
								+ app.getAmountFormat().format(p.getPaid());
						space -= amount1.length();

						String strLine = pmt + repeatString(" ", space)
								+ amount1;

						if (strLine.length() <= 32) {
							printSb.append(strLine);
							printSb.append("\n");
						} else {
							printSb.append(pmt);
							printSb.append("\n");

							space = 32 - amount1.length();
							printSb.append(repeatString(" ", space));
							printSb.append(amount1);
							printSb.append("\n");
						}

						String chg = "";
						space = 0;
						chg = app.getResources().getString(
								R.string.text_receipt_cardholder)
								+ ": ";
						space = 32 - chg.length();
						// Right-aligns the card holder name against its label; a name too long for
						// the row is printed after the label with no padding.
						amount1 = p.getCardname();
						space -= amount1.length();
						printSb.append(chg + repeatString(" ", space) + amount1);
						printSb.append("\n");

						chg = "";
						space = 0;
						chg = app.getResources().getString(
								R.string.text_receipt_cardno)
								+ ": ";
						space = 32 - chg.length();

						// Prints only the first four card characters with a fixed masked suffix.
						// For example, "4111222233334444" becomes "4111-xxxx-xxxx-xxxx", and a
						// two-character "12" becomes "12-xxxx-xxxx-xxxx".
						int max = 4;
						if (p.getCardno().length() < 4)
							max = p.getCardno().length();
						amount1 = p.getCardno().substring(0, max)
								+ "-xxxx-xxxx-xxxx";
						space -= amount1.length();
						printSb.append(chg + repeatString(" ", space) + amount1);
						printSb.append("\n");

					} else if ("E".equals(payMethod.getType())) {
						String pmt = "";
						space = 0;
						pmt = app.getResources().getString(
								R.string.text_receipt_payment,
								payMethod.getName())
								+ " : ";
						space = 32 - pmt.length();
						amount1 = app.getCurrencyCode() + " "
								+ app.getAmountFormat().format(p.getPaid());
						space -= amount1.length();

						if ((pmt + repeatString(" ", space) + amount1).length() <= 32) {
							printSb.append(pmt);
							printSb.append(repeatString(" ", space));
							printSb.append(amount1);
							printSb.append("\n");
						} else {
							printSb.append(pmt);
							printSb.append("\n");

							space = 32 - amount1.length();
							printSb.append(repeatString(" ", space));
							printSb.append(amount1);
							printSb.append("\n");
						}
					} else if ("CR".equals(payMethod.getType())) {
						// For CR, the due date row comes before the payment row, using the app's
						// date format.
						String pmt = "";
						space = 0;
						pmt = app.getResources().getString(
								R.string.form_text_paycr_duedate)
								+ ": ";
						space = 32 - pmt.length();
						String due = app.getDateFormat().format(p.getDueDate());
						space -= due.length();
						printSb.append(pmt + repeatString(" ", space) + due);
						printSb.append("\n");

						pmt = "";
						space = 0;
						pmt = app.getResources().getString(
								R.string.text_receipt_payment,
								payMethod.getName())
								+ " : ";
						space = 32 - pmt.length();
						amount1 = app.getCurrencyCode() + " "
								+ app.getAmountFormat().format(p.getPaid());
						space -= amount1.length();

						String strLine = pmt + repeatString(" ", space)
								+ amount1;

						if (strLine.length() <= 32) {
							printSb.append(strLine);
							printSb.append("\n");
						} else {
							printSb.append(pmt);
							printSb.append("\n");

							space = 32 - amount1.length();
							printSb.append(repeatString(" ", space));
							printSb.append(amount1);
							printSb.append("\n");
						}
					} else if ("Q".equals(payMethod.getType())) {
						String pmt = "";
						space = 0;
						pmt = app.getResources().getString(
								R.string.text_receipt_payment,
								payMethod.getName())
								+ " : ";
						space = 32 - pmt.length();
						amount1 = app.getCurrencyCode() + " "
								+ app.getAmountFormat().format(p.getPaid());
						space -= amount1.length();
						if ((pmt + repeatString(" ", space) + amount1).length() <= 32) {
							printSb.append(pmt);
							printSb.append(repeatString(" ", space));
							printSb.append(amount1);
							printSb.append("\n");
						} else {
							printSb.append(pmt);
							printSb.append("\n");

							space = 32 - amount1.length();
							printSb.append(repeatString(" ", space));
							printSb.append(amount1);
							printSb.append("\n");
						}
					}

				} else {

					// With prices hidden, the totals shrink to this one quantity row.
					String tql = "";
					tql = app.getResources().getString(
							R.string.text_receipt_totalquantity)
							+ ": ";
					String amount1 = app.getQuantityFormat().format(
							sales.getTotalQuantity());
					printSb.append(tql + repeatString(" ", 1) + amount1);
					printSb.append("\n");

				}

				// Earned and redeemed points are printed whether or not prices are shown, each
				// after a blank line, with the count following a single space.
				if (sales.getEarningPoint() != 0) {
					printSb.append("\n");
					String pointEarn = app.getResources().getString(
							R.string.text_receipt_earn_poin)
							+ ": ";
					String pointEarnCount = String.valueOf(sales
							.getEarningPoint());
					printSb.append(pointEarn + repeatString(" ", 1)
							+ pointEarnCount);
					printSb.append("\n");
				}
				if (sales.getDiscountPoint() != 0) {
					printSb.append("\n");
					String pointUsed = app.getResources().getString(
							R.string.text_receipt_redeem_poin)
							+ ": ";
					String pointUsedCount = String.valueOf(sales
							.getDiscountPoint());
					printSb.append(pointUsed + repeatString(" ", 1)
							+ pointUsedCount);
					printSb.append("\n");
				}

				// A blank line always separates the body from the optional footer.
				printSb.append("\n");
				if (app.getReceiptFooter() != null
						&& !app.getReceiptFooter().isEmpty()) {
					printSb.append(app.getReceiptFooter());
					printSb.append("\n");
				}

				// The text is encoded with the platform default charset before sending, then four
				// line feeds follow it.
				BluetoothConnection.write(printSb.toString().getBytes());
				BluetoothConnection.write(PrinterCommands.feedLines(4));

				// Disconnects after a successful write; the catch block below also disconnects
				// after a failure.
				BluetoothConnection.disconnect(this.context);
			}

		} catch (Exception ex) {
			// String.valueOf keeps the log call working when the exception message is null.
			Log.e(getClass().getName(), String.valueOf(ex.getMessage()), ex);
			BluetoothConnection.disconnect(this.context);
		}
	}

	/**
	 * Concatenates str qty times. Zero or a negative qty returns an empty string, which is why the
	 * negative padding values computed above add no spaces.
	 */
	public String repeatString(String str, int qty) {
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= qty; i++) {
			sb.append(str);
		}
		return sb.toString();
	}

	public User getUser() {
		return user;
	}

	/**
	 * Read for every item line and for the totals block, so it must be set before printReceipt is
	 * called.
	 */
	public boolean getShowPrices() {
		return showPrices;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}

	/**
	 * Sets showPrices; see that field for what it controls.
	 */
	public void setShowPrices(boolean priceAt) {
		this.showPrices = priceAt;
	}
}
