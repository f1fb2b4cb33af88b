/*
 * Prints a sales receipt through a BluetoothPrinter using a 48-column text layout. The constructor
 * only stores the device, sales and application and creates the printer object. The setters for
 * user, copy, logo path, payment method and price display configure the receipt, and printReceipt
 * then connects, writes everything in one pass and closes. The receipt runs from an optional logo,
 * store header, document and customer details and an optional copy banner to the sales lines. It
 * then prints either the priced totals and payment block or only the total quantity, followed by
 * loyalty points and the footer. Two-column rows put a label on the left and pad with spaces so
 * the value ends at column 48; repeatString returns an empty string for a negative count, so an
 * overlong row simply gets no padding.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import escpos.PrinterCommands;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class ReceiptPrinter19 {
	private final Sales sales;
	private boolean copy;
	private User user;
	/**
	 * Defaults to false, which hides unit prices, amounts, discounts, tax and the whole totals and
	 * payment block.
	 */
	private boolean showPrices;
	/**
	 * Compared against an empty string and the default summary text from resources; either value
	 * disables the logo.
	 */
	private String logoPath;
	/**
	 * Read only inside the priced branch of printReceipt, where its type selects which payment
	 * rows are printed.
	 */
	private PayMethod payMethod;
	private final BluetoothDevice device;
	private final iReapApplication app;
	/**
	 * Created in the constructor but connected only by printReceipt, which sets it to null after
	 * closing.
	 */
	private BluetoothPrinter printer;
	private final DecimalFormat decimalFormat = new DecimalFormat("##.##");

	/**
	 * Leaves copy and showPrices false and user, logoPath and payMethod unset until the setters
	 * are called; no connection is made here.
	 */
	public ReceiptPrinter19(final BluetoothDevice device, final Sales sales, final iReapApplication app) {
		this.copy = false;
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.printer = new BluetoothPrinter();
	}

	/**
	 * Connects, writes the whole receipt, then closes. When the logo setting is on,
	 * setLogoPath must be called first because logoPath is dereferenced. When prices are shown,
	 * setPayMethod must be called first. An exception stops the rest of the receipt and is only
	 * logged, but the connection is still closed. If connecting fails, nothing is printed and only
	 * an error is logged.
	 */
	public void printReceipt() {
		if (this.printer.connect(this.device)) {
			try {
				this.printer.initialize();
				// If the logo file does not exist only imageInit is sent. If decoding returns
				// null, printBitmap is skipped but imageStart and imageEnd are still sent.
				if (this.app.getPrintLogo() && !this.logoPath.equals("")
						&& !this.logoPath.equals(this.app.getResources().getString(R.string.setting_summary_pathLogo))) {
					final byte[] order = PrinterCommands.imageInit;
					this.printer.sendBytes(order);
					final BitmapFactory.Options bopt = new BitmapFactory.Options();
					// ARGB_4444 uses two bytes per pixel instead of the four of ARGB_8888 while
					// decoding the logo.
					bopt.inPreferredConfig = Bitmap.Config.ARGB_4444;
					bopt.inPurgeable = true;
					bopt.inInputShareable = true;
					final File file = new File(this.logoPath);
					if (file.exists()) {
						final FileInputStream in = new FileInputStream(file);
						final Bitmap bitmap = BitmapFactory.decodeStream(in, null, bopt);
						in.close();
						this.printer.sendBytes(order);
						if (bitmap != null) this.printer.printBitmap(bitmap);
						// The bitmap is recycled right after printing because nothing else uses
						// it.
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
						this.printer.sendBytes(PrinterCommands.imageStart);
						this.printer.sendBytes(PrinterCommands.imageEnd);
					}
				}
				if (!"".equals(this.app.getPrintHeaderTitle())) {
					this.printer.printLine(this.app.getPrintHeaderTitle());
				}
				this.printer.printLine(this.app.getStoreName());
				// Each store address part prints on its own line and is skipped when null or
				// empty.
				if (this.app.getPrintStoreAddress()) {
					if (this.app.getStoreStreet() != null && !"".equals(this.app.getStoreStreet())) {
						this.printer.printLine(this.app.getStoreStreet());
					}
					if (this.app.getStoreCity() != null && !"".equals(this.app.getStoreCity())) {
						this.printer.printLine(this.app.getStoreCity());
					}
					if (this.app.getStoreState() != null && !"".equals(this.app.getStoreState())) {
						this.printer.printLine(this.app.getStoreState());
					}
					if (this.app.getStoreCountry() != null && !"".equals(this.app.getStoreCountry())) {
						this.printer.printLine(this.app.getStoreCountry());
					}
					if (this.app.getStorePhone() != null && !"".equals(this.app.getStorePhone())) {
						this.printer.printLine(this.app.getStorePhone());
					}
				}
				// A 48-character separator fills one row exactly and is sent with writeBytes
				// rather than printLine, the pattern used throughout for rows that are exactly 48
				// characters wide.
				this.printer.writeBytes("================================================".getBytes());
				if (this.app.getPrintStoreTax()) {
					this.printer.printLine(this.app.getResources().getString(R.string.text_receipt_tax_id) + ": "
							+ this.app.getStoreTax());
				}
				this.printer.printLine(this.app.getResources().getString(R.string.text_receipt_date) + ": "
						+ this.app.getDateFormat().format(this.sales.getDocDate()));
				if (this.app.getPrintedDate()) {
					this.printer.printLine(this.app.getResources().getString(R.string.text_receipt_transaction)
							+ ": " + this.app.getDateTimeFormat().format(new Date()));
				}
				this.printer
						.printLine(this.app.getResources().getString(R.string.text_receipt_salesno) + ": "
								+ this.sales.getDocNum());
				// The hold number line appears only when the sale carries a non-empty hold number.
				if (this.sales.getHoldNo() != null && !this.sales.getHoldNo().isEmpty()) {
					this.printer.printLine(this.app.getResources().getString(R.string.text_printorder_name) + ": "
							+ this.sales.getHoldNo());
				}
				if (this.app.getPrintUserLogin() && this.getUser() != null) {
					this.printer.printLine(this.app.getResources().getString(R.string.text_receipt_cashier) + ": "
							+ this.getUser().getFullName());
				}
				// Customer address parts print only when a partner is set and the customer-address
				// setting is on, and each is skipped if null or empty.
				if (this.sales.getPartner() != null) {
					this.printer.printLine(this.app.getResources().getString(R.string.text_receipt_customer) + ": "
							+ this.sales.getPartner().getName());
					if (this.app.getPrintCustomerAddress()) {
						if (this.sales.getPartner().getAddress() != null
								&& !this.sales.getPartner().getAddress().isEmpty()) {
							this.printer.printLine(this.sales.getPartner().getAddress());
						}
						if (this.sales.getPartner().getCity() != null
								&& !this.sales.getPartner().getCity().isEmpty()) {
							this.printer.printLine(this.sales.getPartner().getCity());
						}
						if (this.sales.getPartner().getState() != null
								&& !this.sales.getPartner().getState().isEmpty()) {
							this.printer.printLine(this.sales.getPartner().getState());
						}
						if (this.sales.getPartner().getCountry() != null
								&& !this.sales.getPartner().getCountry().isEmpty()) {
							this.printer.printLine(this.sales.getPartner().getCountry());
						}
						if (this.sales.getPartner().getPostal() != null
								&& !this.sales.getPartner().getPostal().isEmpty()) {
							this.printer.printLine(this.sales.getPartner().getPostal());
						}
					}
				}
				this.printer.writeBytes("================================================".getBytes());
				if (this.copy) {
					final String tmpcopy = "* * * " + this.app.getResources().getString(R.string.text_receipt_copy)
							+ " * * *";
					// Centers the banner: a 16-character banner gets (48 - 16) / 2 = 16 spaces of
					// padding, while a banner longer than 48 gives a negative count and therefore
					// no padding.
					final int spcopy = (48 - tmpcopy.length()) / 2;
					final String strspcopy = this.repeatString(" ", spcopy);
					this.printer.printLine(strspcopy + tmpcopy);
					this.printer.writeBytes("================================================".getBytes());
				}
				for (final Sales.Line line : this.sales.getLines()) {
					int rightWidth = 0;
					if (this.app.getPrintItemCode()) {
						this.printer.printLine(line.getArticle().getItemCode());
					}
					// Wraps the description at 48 characters. Rows cut from the middle and a final
					// piece of exactly 48 characters go out with writeBytes, and only a shorter
					// final piece uses printLine; an empty description prints nothing.
					for (String desc = line.getArticle().getDescription(); desc.length() > 0;) {
						if (desc.length() > 48) {
							final String print = desc.substring(0, 48);
							desc = desc.substring(48);
							this.printer.writeBytes(print.getBytes());
						} else {
							if (desc.length() == 48) {
								this.printer.writeBytes(desc.getBytes());
							} else {
								this.printer.printLine(desc);
							}
							desc = "";
						}
					}
					String tmp;
					// The left part is indented two spaces and reads quantity, unit, " x " and
					// unit price when prices are shown, otherwise only quantity and unit.
					if (this.getShowPrices()) {
						tmp = "  " + this.app.getQuantityFormat().format(line.getQuantity()) + " "
								+ line.getArticle().getUom() + " x "
								+ this.app.getAmountFormat().format(line.getPrice());
					} else {
						tmp = "  " + this.app.getQuantityFormat().format(line.getQuantity()) + " "
								+ line.getArticle().getUom();
					}
					final int leftWidth = 48 - tmp.length();
					String tmpright;
					if (this.getShowPrices()) {
						tmpright = this.app.getAmountFormat().format(line.getGrossAmount());
					} else {
						tmpright = "";
					}
					// rightWidth is the padding between the left part and the gross amount.
					// Example: a 15-character left part and a 6-character amount give leftWidth
					// 33, rightWidth 27 and a row of exactly 48 characters.
					rightWidth = leftWidth - tmpright.length();
					final String sprightsp = this.repeatString(" ", rightWidth);
					String piecePrice = tmp + sprightsp + tmpright;
					// When the padding would be zero or negative, the left part is printed alone
					// and the amount is right-aligned on a full 48-character row beneath it. With
					// prices hidden tmpright is empty, so the row is just the left part padded to
					// 48.
					if (piecePrice.length() > 48 || rightWidth <= 0) {
						this.printer.printLine(tmp);
						piecePrice = this.repeatString(" ", 48 - tmpright.length()) + tmpright;
						this.printer.writeBytes(piecePrice.getBytes());
					} else {
						this.printer.writeBytes(piecePrice.getBytes());
					}
					if (this.getShowPrices()) {
						// A line discount prints in parentheses whenever it is not exactly 0.0.
						if (line.getDiscount() != 0.0) {
							final String tmpdisc = this.app.getResources()
									.getString(R.string.text_receipt_discount) + " " + "("
									+ this.app.getAmountFormat().format(line.getDiscount()) + ")";
							this.printer.printLine(tmpdisc);
						}
						// Line tax prints only when getPrintTaxPerItem() is true and the tax is not
						// within 1.0E-4 of zero.
						if (this.app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 1.0E-4)) {
							final String tax = this.app.getResources().getString(R.string.text_receipt_tax) + ": "
									+ this.app.getAmountFormat().format(line.getTax());
							this.printer.printLine(tax);
						}
					}
					if (this.app.getPrintSalesTeam()) {
						// For each team member the full name is used unless it is blank after
						// trimming, in which case the email is printed instead.
						if (line.getTeam1() != null) {
							if (!line.getTeam1().getFullName().trim().isEmpty()) {
								this.printer.printLine(this.app.getResources().getString(R.string.text_print_team1,
										line.getTeam1().getFullName()));
							} else {
								this.printer.printLine(this.app.getResources().getString(R.string.text_print_team1,
										line.getTeam1().getEmail()));
							}
						}
						if (line.getTeam2() != null) {
							if (!line.getTeam2().getFullName().trim().isEmpty()) {
								this.printer.printLine(this.app.getResources().getString(R.string.text_print_team2,
										line.getTeam2().getFullName()));
							} else {
								this.printer.printLine(this.app.getResources().getString(R.string.text_print_team2,
										line.getTeam2().getEmail()));
							}
						}
					}
					// Same note handling as the slip printer but at 48 columns: the "*) " prefix
					// goes only on the first segment, each newline-split segment is cut into
					// 48-character rows, and empty segments print nothing.
					if (this.app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
						final String[] notelist = ("*) " + line.getNote()).split("\n");
						for (final String note : notelist) {
							String piece = note;
							while (!piece.isEmpty()) {
								String rest = "";
								if (piece.length() > 48) {
									final String head = piece.substring(0, 48);
									rest = piece.substring(48);
									piece = head;
								}
								this.printer.printLine(piece);
								piece = rest;
							}
						}
					}
				}
				this.printer.writeBytes("================================================".getBytes());
				// Every totals row treats values within 1.0E-4 of zero as zero and skips the row
				// in that case.
				if (this.getShowPrices()) {
					// Gross amount is shown only when it differs from net amount, or when tax or
					// service charge is non-zero.
					if (!(Math.abs(this.sales.getGrossAmount() - this.sales.getNetAmount()) < 1.0E-4)
							|| !(Math.abs(this.sales.getTax()) < 1.0E-4)
							|| !(Math.abs(this.sales.getServiceCharge()) < 1.0E-4)) {
						final String tmpright2 = this.app.getResources().getString(R.string.text_receipt_grossamount)
								+ ": ";
						final String tmpleft2 = this.app.getAmountFormat().format(this.sales.getGrossAmount());
						// Padding is 48 minus the label and value lengths; for example, a
						// 14-character label and a 10-character value give 24 spaces.
						final String sprightsp2 = this.repeatString(" ", 48 - tmpright2.length() - tmpleft2.length());
						final String piecePrice2 = tmpright2 + sprightsp2 + tmpleft2;
						this.printer.writeBytes(piecePrice2.getBytes());
					}
					if (!(Math.abs(this.sales.getDiscountAllItem()) < 1.0E-4)) {
						final String tmpright2 = this.app.getResources().getString(R.string.text_receipt_discount)
								+ ": ";
						final int leftWidth2 = 48 - tmpright2.length();
						// Discount values are wrapped in parentheses and right-aligned like the
						// other total rows.
						final String tmpleft3 = "(" + this.app.getAmountFormat().format(this.sales.getDiscountAllItem())
								+ ")";
						final String sprightsp3 = this.repeatString(" ", leftWidth2 - tmpleft3.length());
						final String piecePrice3 = tmpright2 + sprightsp3 + tmpleft3;
						this.printer.writeBytes(piecePrice3.getBytes());
					}
					if (!(Math.abs(this.sales.getDiscTotal()) < 1.0E-4)) {
						final String tmpright2 = this.app.getResources()
								.getString(R.string.text_receipt_discount_total) + ": ";
						final int leftWidth2 = 48 - tmpright2.length();
						final String tmpleft3 = "("
								+ this.app.getAmountFormat().format(this.sales.getDiscTotal()) + ")";
						final String sprightsp3 = this.repeatString(" ", leftWidth2 - tmpleft3.length());
						final String piecePrice3 = tmpright2 + sprightsp3 + tmpleft3;
						this.printer.writeBytes(piecePrice3.getBytes());
					}
					if (!(Math.abs(this.sales.getDiscountAmountPoint()) < 1.0E-4)) {
						final String tmpright2 = this.app.getResources()
								.getString(R.string.text_receipt_discount_poin) + ": ";
						final int leftWidth2 = 48 - tmpright2.length();
						final String tmpleft3 = "("
								+ this.app.getAmountFormat().format(this.sales.getDiscountAmountPoint()) + ")";
						final String sprightsp3 = this.repeatString(" ", leftWidth2 - tmpleft3.length());
						final String piecePrice3 = tmpright2 + sprightsp3 + tmpleft3;
						this.printer.writeBytes(piecePrice3.getBytes());
					}
					if (!(Math.abs(this.sales.getServiceCharge()) < 1.0E-4)) {
						// The service-charge label comes from the device store setting instead of
						// resources; the two-step padding still equals 48 minus the label and
						// value lengths.
						final String tmpright2 = this.app.getDeviceStore().getServiceChargeText() + ": ";
						final String sprightsp2 = this.repeatString(" ", 48 - tmpright2.length());
						final String tmpleft3 = this.app.getAmountFormat().format(this.sales.getServiceCharge());
						final String sprightsp3 = this.repeatString(" ", sprightsp2.length() - tmpleft3.length());
						final String piecePrice2 = tmpright2 + sprightsp3 + tmpleft3;
						this.printer.writeBytes(piecePrice2.getBytes());
					}
					// The tax row shows sales tax plus service-charge tax and is skipped when
					// their sum is within 1.0E-4 of zero.
					if (!(Math.abs(this.sales.getTax() + this.sales.getServiceChargeTax()) < 1.0E-4)) {
						final String tmpright2 = this.app.getResources().getString(R.string.text_receipt_tax)
								+ ": ";
						final int leftWidth2 = 48 - tmpright2.length();
						final String tmpleft3 = this.app.getAmountFormat()
								.format(this.sales.getTax() + this.sales.getServiceChargeTax());
						final String sprightsp3 = this.repeatString(" ", leftWidth2 - tmpleft3.length());
						final String piecePrice3 = tmpright2 + sprightsp3 + tmpleft3;
						this.printer.writeBytes(piecePrice3.getBytes());
					}
					// In the priced branch the total amount is always printed, prefixed with the
					// currency code.
					String tmpright2 = this.app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
					final int leftWidth2 = 48 - tmpright2.length();
					String tmpleft3 = this.app.getCurrencyCode() + " "
							+ this.app.getAmountFormat().format(this.sales.getTotalAmount());
					String sprightsp4 = this.repeatString(" ", leftWidth2 - tmpleft3.length());
					String piecePrice4 = tmpright2 + sprightsp4 + tmpleft3;
					this.printer.writeBytes(piecePrice4.getBytes());
					tmpright2 = this.app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					final int leftWidth3 = 48 - tmpright2.length();
					tmpleft3 = this.app.getQuantityFormat().format(this.sales.getTotalQuantity());
					// Total quantity is not right-aligned; one space separates label and value.
					sprightsp4 = this.repeatString(" ", 1);
					piecePrice4 = tmpright2 + sprightsp4 + tmpleft3;
					this.printer.printLine(piecePrice4);
					// The pay method type decides the payment rows: "T", "C", "E", "CR" and "Q"
					// each print a paid-amount row, and any other type prints no payment row.
					// payMethod must be set before this point.
					final Payment p = this.sales.getPayment();
					final String type = this.payMethod.getType();
					if ("T".equals(type)) {
						tmpright2 = this.app.getResources().getString(R.string.text_receipt_payment,
								this.payMethod.getName()) + " : ";
						final int leftWidth4 = 48 - tmpright2.length();
						tmpleft3 = this.app.getCurrencyCode() + " "
								+ this.app.getAmountFormat().format(p.getPaid());
						sprightsp4 = this.repeatString(" ", leftWidth4 - tmpleft3.length());
						String piecePrice5 = tmpright2 + sprightsp4 + tmpleft3;
						// When label and amount cannot fit in 48 columns the padding is empty and
						// the row exceeds 48, so the label goes on its own line and the amount is
						// right-aligned on the next row.
						if (piecePrice5.length() > 48) {
							this.printer.printLine(tmpright2);
							piecePrice5 = this.repeatString(" ", 48 - tmpleft3.length()) + tmpleft3;
							this.printer.writeBytes(piecePrice5.getBytes());
						} else {
							this.printer.writeBytes(piecePrice5.getBytes());
						}
						// Type "T" adds a change row only when the change is not within 1.0E-4 of
						// zero.
						if (!(Math.abs(p.getChanges()) < 1.0E-4)) {
							final String change = this.app.getResources().getString(R.string.text_receipt_change)
									+ ": ";
							final int leftChWidth = 48 - change.length();
							final String tmpleftch = this.app.getCurrencyCode() + " "
									+ this.app.getAmountFormat().format(p.getChanges());
							final String sprightch = this.repeatString(" ", leftChWidth - tmpleftch.length());
							final String piecePricech = change + sprightch + tmpleftch;
							this.printer.writeBytes(piecePricech.getBytes());
						}
					} else if ("C".equals(type)) {
						tmpright2 = this.app.getResources().getString(R.string.text_receipt_payment,
								this.payMethod.getName()) + " : ";
						final int leftWidth4 = 48 - tmpright2.length();
						tmpleft3 = this.app.getCurrencyCode() + " "
								+ this.app.getAmountFormat().format(p.getPaid());
						sprightsp4 = this.repeatString(" ", leftWidth4 - tmpleft3.length());
						String piecePrice5 = tmpright2 + sprightsp4 + tmpleft3;
						if (piecePrice5.length() > 48) {
							this.printer.printLine(tmpright2);
							piecePrice5 = this.repeatString(" ", 48 - tmpleft3.length()) + tmpleft3;
							this.printer.writeBytes(piecePrice5.getBytes());
						} else {
							this.printer.writeBytes(piecePrice5.getBytes());
						}
						// Type "C" adds the cardholder name and a masked card number, each
						// right-aligned.
						tmpright2 = this.app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
						final int leftWidth5 = 48 - tmpright2.length();
						tmpleft3 = p.getCardname();
						sprightsp4 = this.repeatString(" ", leftWidth5 - tmpleft3.length());
						piecePrice5 = tmpright2 + sprightsp4 + tmpleft3;
						this.printer.writeBytes(piecePrice5.getBytes());
						tmpright2 = this.app.getResources().getString(R.string.text_receipt_cardno) + ": ";
						final int leftWidth6 = 48 - tmpright2.length();
						// Keeps at most the first four characters of the card number:
						// "1234567812345678" prints as "1234-xxxx-xxxx-xxxx", and "12" as
						// "12-xxxx-xxxx-xxxx".
						int cn = 4;
						if (p.getCardno().length() < 4) {
							cn = p.getCardno().length();
						}
						tmpleft3 = p.getCardno().substring(0, cn) + "-xxxx-xxxx-xxxx";
						sprightsp4 = this.repeatString(" ", leftWidth6 - tmpleft3.length());
						piecePrice5 = tmpright2 + sprightsp4 + tmpleft3;
						this.printer.writeBytes(piecePrice5.getBytes());
					} else if ("E".equals(type)) {
						tmpright2 = this.app.getResources().getString(R.string.text_receipt_payment,
								this.payMethod.getName()) + " : ";
						final int leftWidth4 = 48 - tmpright2.length();
						tmpleft3 = this.app.getCurrencyCode() + " "
								+ this.app.getAmountFormat().format(p.getPaid());
						sprightsp4 = this.repeatString(" ", leftWidth4 - tmpleft3.length());
						String piecePrice5 = tmpright2 + sprightsp4 + tmpleft3;
						if (piecePrice5.length() > 48) {
							this.printer.printLine(tmpright2);
							piecePrice5 = this.repeatString(" ", 48 - tmpleft3.length()) + tmpleft3;
							this.printer.writeBytes(piecePrice5.getBytes());
						} else {
							this.printer.writeBytes(piecePrice5.getBytes());
						}
					} else if ("CR".equals(type)) {
						// Type "CR" prints the due date right-aligned before the paid-amount row;
						// the date is formatted once to measure the padding and again for the
						// text.
						tmpright2 = this.app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
						final int leftWidth4 = 48 - tmpright2.length()
								- this.app.getDateFormat().format(p.getDueDate()).length();
						sprightsp4 = this.repeatString(" ", leftWidth4);
						tmpleft3 = this.app.getDateFormat().format(p.getDueDate());
						String piecePrice5 = tmpright2 + sprightsp4 + tmpleft3;
						this.printer.writeBytes(piecePrice5.getBytes());
						tmpright2 = this.app.getResources().getString(R.string.text_receipt_payment,
								this.payMethod.getName()) + " : ";
						final int leftWidth6 = 48 - tmpright2.length();
						tmpleft3 = this.app.getCurrencyCode() + " "
								+ this.app.getAmountFormat().format(p.getPaid());
						sprightsp4 = this.repeatString(" ", leftWidth6 - tmpleft3.length());
						piecePrice5 = tmpright2 + sprightsp4 + tmpleft3;
						if (piecePrice5.length() > 48) {
							this.printer.printLine(tmpright2);
							piecePrice5 = this.repeatString(" ", 48 - tmpleft3.length()) + tmpleft3;
							this.printer.writeBytes(piecePrice5.getBytes());
						} else {
							this.printer.writeBytes(piecePrice5.getBytes());
						}
					} else if ("Q".equals(type)) {
						tmpright2 = this.app.getResources().getString(R.string.text_receipt_payment,
								this.payMethod.getName()) + " : ";
						final int leftWidth4 = 48 - tmpright2.length();
						tmpleft3 = this.app.getCurrencyCode() + " "
								+ this.app.getAmountFormat().format(p.getPaid());
						sprightsp4 = this.repeatString(" ", leftWidth4 - tmpleft3.length());
						final String piecePrice6 = tmpright2 + sprightsp4 + tmpleft3;
						if (piecePrice6.length() > 48) {
							this.printer.printLine(tmpright2);
							final String pricePrice2 = this.repeatString(" ", 48 - tmpleft3.length()) + tmpleft3;
							this.printer.writeBytes(pricePrice2.getBytes());
						} else {
							this.printer.writeBytes(piecePrice6.getBytes());
						}
					}
				} else {
					// Without prices, the whole totals and payment block is replaced by the total
					// quantity row.
					final String tmpright2 = this.app.getResources().getString(R.string.text_receipt_totalquantity)
							+ ": ";
					final String tmpleft4 = this.app.getQuantityFormat().format(this.sales.getTotalQuantity());
					final String sprightsp5 = this.repeatString(" ", 1);
					final String piecePrice7 = tmpright2 + sprightsp5 + tmpleft4;
					this.printer.printLine(piecePrice7);
				}
				// Earned and redeemed points each follow a 48-space blank row and print whenever
				// the count is non-zero, whether or not prices are shown.
				if (this.sales.getEarningPoint() != 0) {
					this.printer.writeBytes(this.repeatString(" ", 48).getBytes());
					final String tmpright3 = this.app.getResources().getString(R.string.text_receipt_earn_poin)
							+ ": ";
					final String tmpleft5 = String.valueOf(this.sales.getEarningPoint());
					final String sprightsp6 = this.repeatString(" ", 1);
					final String piecePrice8 = tmpright3 + sprightsp6 + tmpleft5;
					this.printer.printLine(piecePrice8);
				}
				if (this.sales.getDiscountPoint() != 0) {
					this.printer.writeBytes(this.repeatString(" ", 48).getBytes());
					final String poin = this.app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
					final String tmpPoin = String.valueOf(this.sales.getDiscountPoint());
					final String spPoin = this.repeatString(" ", 1);
					final String pricePoin = poin + spPoin + tmpPoin;
					this.printer.printLine(pricePoin);
				}
				// A blank full-width row separates the body from the optional footer; two empty
				// lines and a flush end the receipt.
				this.printer.writeBytes(this.repeatString(" ", 48).getBytes());
				if (this.app.getReceiptFooter() != null && !this.app.getReceiptFooter().isEmpty()) {
					this.printer.printLine(this.app.getReceiptFooter());
				}
				this.printer.printLine("");
				this.printer.printLine("");
				this.printer.flush();
			} catch (Exception e) {
				// An exception skips everything after the failing step; String.valueOf logs "null"
				// for an exception without a message.
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			}
			// Close runs whether printing finished or stopped on an exception.
			this.printer.close();
			this.printer = null;
			return;
		}
		Log.e(this.getClass().getName(), "cannot connect to printer");
	}

	/**
	 * Returns str repeated the given number of times; zero or a negative count returns an empty
	 * string, which the padding calculations above rely on when a row is too long.
	 */
	public String repeatString(final String str, final int times) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= times; ++i) {
			sb.append(str);
		}
		return sb.toString();
	}

	public User getUser() {
		return this.user;
	}

	public boolean getShowPrices() {
		return this.showPrices;
	}

	public void setUser(final User user) {
		this.user = user;
	}

	public void setCopy(final boolean copy) {
		this.copy = copy;
	}

	public void setLogoPath(final String logoPath) {
		this.logoPath = logoPath;
	}

	public void setPayMethod(final PayMethod payMethod) {
		this.payMethod = payMethod;
	}

	public void setShowPrices(final boolean showPrices) {
		this.showPrices = showPrices;
	}
}
