/*
 * Prints a sales-order receipt to a Bluetooth printer, building every text row to 32 characters.
 * The constructor takes the device, the order and the application settings. The setters supply the
 * logo path, salesman and amounts flag before print() runs. print() connects, then writes the
 * optional logo, the store header, the document details, the customer, one block per order line,
 * the totals and the footer in that order, checking settings to decide what appears. Long text is
 * split into 32-character pieces, and label/value rows are padded with repeat() so values end at
 * column 32.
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
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class OrderReceiptPrinter32 {
	/**
	 * Logo file path. print() compares it with an empty string and with the
	 * setting_summary_pathLogo resource string, so it has to be set through setLogoPath before
	 * print() when the logo setting is on.
	 */
	private String logoPath;
	/**
	 * Printed on the salesman row only when the user-login setting is on and this is not null.
	 */
	private User salesman;
	private final DecimalFormat amountFormat = new DecimalFormat("##.##");
	/**
	 * False drops unit prices, line gross amounts, per-item discount and tax, and all money
	 * totals, leaving only quantities.
	 */
	private boolean withAmounts;

	private final BluetoothDevice device;
	private final SalesOrder order;
	private final iReapApplication app;
	/**
	 * Built in the constructor and cleared at the end of print(), so each instance prints one
	 * receipt.
	 */
	private BluetoothPrinter printer;

	public OrderReceiptPrinter32(BluetoothDevice device, SalesOrder order, iReapApplication app) {
		super();
		this.device = device;
		this.order = order;
		this.app = app;
		this.printer = new BluetoothPrinter();
	}

	public void print() {
		int len;
		int padding;
		int count;
		String line;
		String payline;
		String qty;

		// A failed connection prints nothing and logs an error.
		if (this.printer.connect(device)) {
			try {
				this.printer.initialize();
				this.printer.println("");

				// The logo needs the setting on and a path that is neither empty nor equal to the
				// settings summary resource string.
				if (this.app.getPrintLogo() && !logoPath.equals("") && !logoPath.equals(this.app.getResources().getString(R.string.setting_summary_pathLogo))) {
					this.printer.write(PrinterCommands.INIT_PRINTER);

					BitmapFactory.Options options = new BitmapFactory.Options();
					// ARGB_4444 decodes at two bytes per pixel, half the memory of ARGB_8888.
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
					options.inPurgeable = true;
					options.inInputShareable = true;

					File file = new File(logoPath);
					// If the logo file does not exist, the image is skipped and the header
					// follows.
					if (file.exists()) {
						FileInputStream in = new FileInputStream(file);
						Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
						// The stream is closed right after decoding; the bitmap does not need it
						// afterwards.
						in.close();

						this.printer.write(PrinterCommands.INIT_PRINTER);
						// A null bitmap, returned for undecodable data, sends no image.
						if (bmp != null) this.printer.printImage(bmp);

						if (bmp != null && !bmp.isRecycled()) {
						    // The bitmap's pixel memory is released right after printing, since it
						    // is not used again.
						    bmp.recycle();
						}

						this.printer.write(PrinterCommands.ALIGN_CENTER);
						this.printer.write(PrinterCommands.LINE_FEED);
					}
				}

				this.printer.println(this.app.getResources().getString(R.string.text_receipt_order));
				this.printer.println("");
				this.printer.println(this.app.getStoreName());

				// Every store field is optional and gets its own row only when not null and not
				// empty.
				if (this.app.getPrintStoreAddress()) {
					if (this.app.getStoreStreet() != null && !"".equals(this.app.getStoreStreet())) {
						this.printer.println(this.app.getStoreStreet());
					}
					if (this.app.getStoreCity() != null && !"".equals(this.app.getStoreCity())) {
						this.printer.println(this.app.getStoreCity());
					}
					if (this.app.getStoreState() != null && !"".equals(this.app.getStoreState())) {
						this.printer.println(this.app.getStoreState());
					}
					if (this.app.getStoreCountry() != null && !"".equals(this.app.getStoreCountry())) {
						this.printer.println(this.app.getStoreCountry());
					}
					if (this.app.getStorePhone() != null && !"".equals(this.app.getStorePhone())) {
						this.printer.println(this.app.getStorePhone());
					}
				}

				// The separator is 32 characters, the full row width, and is sent with printBytes
				// like the other full-width rows.
				this.printer.printBytes("================================".getBytes());
				this.printer.println(this.app.getResources().getString(R.string.text_receipt_date) + ": " + this.app.getDateFormat().format(this.order.getDocDate()));
				// This row stamps the moment of printing, taken from new Date(), not from the
				// order.
				if (this.app.getPrintedDate()) {
					this.printer.println(this.app.getResources().getString(R.string.text_receipt_transaction) + ": " + this.app.getDateTimeFormat().format(new Date()));
				}
				this.printer.println(this.app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + this.order.getDocNum());

				if (this.app.getPrintUserLogin()) {
					if (this.getSalesman() != null) {
						this.printer.println(this.app.getResources().getString(R.string.text_receipt_salesman) + ": " + this.getSalesman().getFullName());
					}
				}

				// Without a partner, the customer name and address are skipped. With one, each
				// address field prints only when non-empty.
				if (this.order.getPartner() != null) {
					this.printer.println(this.app.getResources().getString(R.string.text_receipt_customer) + ": " + this.order.getPartner().getName());
					if (this.app.getPrintCustomerAddress()) {
						if (this.order.getPartner().getAddress() != null && !this.order.getPartner().getAddress().isEmpty()) {
							this.printer.println(this.order.getPartner().getAddress());
						}

						if (this.order.getPartner().getCity() != null && !this.order.getPartner().getCity().isEmpty()) {
							this.printer.println(this.order.getPartner().getCity());
						}

						if (this.order.getPartner().getState() != null && !this.order.getPartner().getState().isEmpty()) {
							this.printer.println(this.order.getPartner().getState());
						}

						if (this.order.getPartner().getCountry() != null && !this.order.getPartner().getCountry().isEmpty()) {
							this.printer.println(this.order.getPartner().getCountry());
						}

						if (this.order.getPartner().getPostal() != null && !this.order.getPartner().getPostal().isEmpty()) {
							this.printer.println(this.order.getPartner().getPostal());
						}
					}
				}

				this.printer.printBytes("================================".getBytes());
				// Per order line: an optional item code, the wrapped description, the quantity
				// row, amount details, the sales team and the note.
				for (SalesOrderLine orderLine : this.order.getLines()) {
					if (this.app.getPrintItemCode()) {
						this.printer.println(orderLine.getArticle().getItemCode());
					}

					// chunk item description
					line = orderLine.getArticle().getDescription();
					// The description is split into 32-character pieces; for example, 70
					// characters give 32, 32 and 6. Full pieces use printBytes, and only a shorter
					// final piece uses println.
					while (line.length() > 0) {
						if (line.length() > 32) {
							payline = line.substring(0, 32);
							line = line.substring(32);

							// do print job
							this.printer.printBytes(payline.getBytes());
						} else {
							if (line.length() == 32) {
								this.printer.printBytes(line.getBytes());
							} else {
								this.printer.println(line);
							}
							line = "";
						}
					}

					if (this.getWithAmounts()) {
						// Indent, quantity and unit, plus " x " and the unit price when amounts
						// are shown.
						qty = "  " + this.app.getQuantityFormat().format(orderLine.getQuantity()) + " " + orderLine.getArticle().getUom() +
							  " x " + this.app.getAmountFormat().format(orderLine.getPrice());
					} else {
						qty = "  " + this.app.getQuantityFormat().format(orderLine.getQuantity()) + " " + orderLine.getArticle().getUom();
					}
					// Room left on the 32-character row for the gross amount, which is aligned to
					// the right edge.
					len = 32 - qty.length();

					// add amount
					if (this.getWithAmounts()) {
						payline = this.app.getAmountFormat().format(orderLine.getGrossAmount());
					} else {
						payline = "";
					}
					// Example: "  2 pcs x 1,000" is 15 characters, so len is 17. A gross of
					// "2,000" (5 characters) leaves padding 12, giving a 32-character row.
					padding = len - payline.length();
					line = qty + this.repeat(" ", padding) + payline;

					// When the parts cannot be separated by at least one space, the left part
					// prints alone and the amount is right-aligned on the full-width row after it.
					// With no amounts, that second row is all spaces.
					if (line.length() > 32 || padding <= 0) {
						this.printer.println(qty);
						payline = this.repeat(" ", 32 - payline.length()) + payline;
						this.printer.printBytes(payline.getBytes());
					} else {
						// do print job
						this.printer.printBytes(line.getBytes());
					}

					if (this.getWithAmounts()) {
						// print discount
						if (orderLine.getDiscount() != 0) {
							payline = this.app.getResources().getString(R.string.text_receipt_discount) + " (" + this.app.getAmountFormat().format(orderLine.getDiscount()) + ")";
							this.printer.println(payline);
						}

						// print tax
						if (this.app.getPrintTaxPerItem()) {
						  if (!(Math.abs(orderLine.getTax()) < 0.0001)) {
							payline = this.app.getResources().getString(R.string.text_receipt_tax) + ": " + this.app.getAmountFormat().format(orderLine.getTax());
							this.printer.println(payline);
						  }
						}
					}

					// print sales active team
					if (this.app.getPrintSalesTeam()) {
						if (orderLine.getTeam1() != null) {
							// A blank full name, after trimming, falls back to the member's email.
							if(!orderLine.getTeam1().getFullName().trim().isEmpty()) {
							  this.printer.println(this.app.getResources().getString(R.string.text_print_team1, orderLine.getTeam1().getFullName()));
							} else {
							  this.printer.println(this.app.getResources().getString(R.string.text_print_team1, orderLine.getTeam1().getEmail()));
							}
						}
						if (orderLine.getTeam2() != null) {
							if(!orderLine.getTeam2().getFullName().trim().isEmpty()) {
							  this.printer.println(this.app.getResources().getString(R.string.text_print_team2, orderLine.getTeam2().getFullName()));
							} else {
							  this.printer.println(this.app.getResources().getString(R.string.text_print_team2, orderLine.getTeam2().getEmail()));
							}
						}
					}

					// print line note
					if (this.app.getPrintNote()) {
					  if (orderLine.getNote() != null && !orderLine.getNote().isEmpty()) {
					    // "*) " is prefixed once, before splitting on newlines. Every resulting
					    // line is cut into 32-character pieces sent with println, and empty lines
					    // print nothing.
					    String notes[] = ("*) " + orderLine.getNote()).split("\n");
					    for (String note : notes) {
  						  while (!note.isEmpty()) {
	  					    if (note.length() > 32) {
  							  payline = note.substring(0, 32);
							  note = note.substring(32);
						    } else {
							  payline = note;
							  note = "";
						    }

					        this.printer.println(payline);
     					  }
					    }
					  }
					}
				}

				this.printer.printBytes("================================".getBytes());
				if (this.getWithAmounts()) {
					// The gross row prints only if gross differs from net or there is tax or a
					// service charge, each within a 0.0001 tolerance.
					if (!(Math.abs(this.order.getGrossAmount() - this.order.getNetAmount()) < 0.0001) ||
						!(Math.abs(this.order.getTax()) < 0.0001) ||
						!(Math.abs(this.order.getServiceCharge()) < 0.0001) ) {
					    payline = this.app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
					    // The value is padded to end at column 32. If label and value exceed that
					    // together, repeat adds nothing and the row is longer than 32.
					    len = 32 - payline.length();
					    line = this.app.getAmountFormat().format(this.order.getGrossAmount());
						padding = len - line.length();
						payline = payline + this.repeat(" ", padding) + line;
						this.printer.printBytes(payline.getBytes());
					}

					if (!(Math.abs(this.order.getDiscountAllItem()) < 0.0001)) {
						payline = this.app.getResources().getString(R.string.text_receipt_discount) + ": ";
						len = 32 - payline.length();
						// Order-level discounts appear in parentheses.
						line = "(" + this.app.getAmountFormat().format(this.order.getDiscountAllItem()) + ")";
						padding = len - line.length();
						payline = payline + this.repeat(" ", padding) + line;
						this.printer.printBytes(payline.getBytes());
					}

					if (!(Math.abs(this.order.getDiscTotal()) < 0.0001)) {
						payline = this.app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
						len = 32 - payline.length();
						line = "(" + this.app.getAmountFormat().format(this.order.getDiscTotal()) + ")";
						padding = len - line.length();
						payline = payline + this.repeat(" ", padding) + line;
						this.printer.printBytes(payline.getBytes());
					}

					// print servicecharge
					if (!(Math.abs(this.order.getServiceCharge()) < 0.0001)) {
						// The service charge label comes from the order's warehouse, not from
						// string resources.
						payline = this.order.getWhs().getServiceChargeText() + ": ";
						len = 32 - payline.length();
						line = this.app.getAmountFormat().format(this.order.getServiceCharge());
						padding = len - line.length();
						payline = payline + this.repeat(" ", padding) + line;
						this.printer.printBytes(payline.getBytes());
					}

					// print tax
					if (!(Math.abs(this.order.getTax() + this.order.getServiceChargeTax()) < 0.0001)) {
						payline = this.app.getResources().getString(R.string.text_receipt_tax) + ": ";
						len = 32 - payline.length();
						line = this.app.getAmountFormat().format(this.order.getTax() + this.order.getServiceChargeTax());
						padding = len - line.length();
						payline = payline + this.repeat(" ", padding) + line;
						this.printer.printBytes(payline.getBytes());
					}

				    // print total amount
				    payline = this.app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				    len = 32 - payline.length();
				    // The total amount always prints when amounts are on, prefixed with the
				    // currency code.
				    line = this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(this.order.getTotalAmount());
					padding = len - line.length();
					payline = payline + this.repeat(" ", padding) + line;
					this.printer.printBytes(payline.getBytes());

				    // print total quantity
					payline = this.app.getResources().getString(R.string.text_receipt_totalquantity)  + ": ";
					count = payline.length();
					qty = this.app.getQuantityFormat().format(this.order.getTotalQuantity());
					// Total quantity follows the label after two spaces rather than being
					// right-aligned.
					payline = payline + repeat(" ", 1) + qty;
					this.printer.println(payline);
				} else {
					payline = this.app.getResources().getString(R.string.text_receipt_totalquantity)  + ": ";
					qty = this.app.getQuantityFormat().format(this.order.getTotalQuantity());
					payline = payline + repeat(" ", 1) + qty;
					this.printer.println(payline);
				}
				// A 32-space row separates the totals from the footer.
				this.printer.printBytes(this.repeat(" ", 32).getBytes());

				// The footer prints only when it is set and non-empty.
				if (this.app.getReceiptFooter() != null && !this.app.getReceiptFooter().isEmpty()) {
				  payline = this.app.getReceiptFooter();
				  this.printer.println(payline);
				}
				this.printer.println("");
				this.printer.println("");

				this.printer.feed();
			} catch (Exception e) {
				// An exception anywhere in the receipt ends it early and is logged. String.valueOf
				// keeps a null message loggable.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			// The connection is closed after both success and failure.
			this.printer.disconnect();
			this.printer = null;
		} else {
		  	Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Concatenates ch n times. A non-positive n yields an empty string, so a negative padding adds
	 * no spaces.
	 */
	public String repeat(String ch, int n) {
		StringBuilder sb = new StringBuilder();
		for (int x = 1; x <= n; x++) {
		  sb.append(ch);
		}
		return sb.toString();
	}

	public User getSalesman() {
		return salesman;
	}

	public boolean getWithAmounts() {
		return withAmounts;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public void setSalesman(User salesman) {
		this.salesman = salesman;
	}

	public void setWithAmounts(boolean withAmounts) {
		this.withAmounts = withAmounts;
	}

}
