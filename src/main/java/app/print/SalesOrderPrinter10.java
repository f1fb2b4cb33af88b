/*
 * Prints one sales order as a 32-column text receipt through a PrinterInstance opened on a
 * Bluetooth device. The constructor opens the connection via connect, and the result of that call
 * decides whether printReceipt writes anything. printReceipt then writes the header, the store and
 * customer blocks, a block for each order line, the totals and the footer, and closes the
 * connection at the end. The detailed flag switches between a quantity-only receipt and one with
 * unit prices, line amounts, discounts, taxes and money totals. The application's print settings
 * decide which optional lines appear.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import app.printer.PrinterInstance;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * An instance covers one order. Since printReceipt clears printerConnection when it is done,
 * printing again needs connect to be called first, or a new instance.
 */
public class SalesOrderPrinter10 {

	private DecimalFormat decimalFormat = new DecimalFormat("##.##");
	/**
	 * False by default, which gives the quantity-only layout. Set it before printReceipt, because
	 * it is read for every order line and again for the totals.
	 */
	private boolean detailed;
	private boolean connected;
	private iReapApplication app;
	private SalesOrder salesOrder;
	private BluetoothDevice device;
	/**
	 * Printed only when the user-login print option is on and this is non-null. The constructor
	 * never fills it.
	 */
	private User salesman;
	/**
	 * Set by connect and set back to null at the end of printReceipt.
	 */
	public PrinterInstance printerConnection = null;

	/**
	 * Opens the connection during construction, so creating the object already contacts the
	 * device.
	 */
	public SalesOrderPrinter10(BluetoothDevice device, SalesOrder salesOrder, iReapApplication app) {
		super();
		this.device = device;
		this.salesOrder = salesOrder;
		this.app = app;
		connect(device);
	}

	/**
	 * Keeps the result of openConnection in connected. printReceipt prints nothing unless it is
	 * true.
	 */
	public void connect(BluetoothDevice device) {
		// getInstance gets null as its second argument. flush runs after openConnection whatever
		// openConnection returned.
		printerConnection = PrinterInstance.getInstance(device, null);
		new StringBuilder().append("Mulai Connect").append(new Date().toString());
		connected = printerConnection.openConnection();
		new StringBuilder().append("Sudah Connect").append(new Date().toString());
		printerConnection.flush();
	}

	/**
	 * Runs only when connect succeeded; otherwise it logs an error. Any exception while writing
	 * stops the receipt at that point and is logged, and the connection is still closed and
	 * cleared afterwards.
	 */
	public void printReceipt() {

		if (connected) {
			try {
				printerConnection.flushSelected(true, true);
				app.getPrintCustomerAddress();

				printerConnection.printText(app.getResources().getString(R.string.text_receipt_order));
				printerConnection.printText("\n");
				printerConnection.printText("\n");

				printerConnection.sendEscape(13, 0);
				printerConnection.printText(app.getStoreName());
				printerConnection.printText("\n");

				// The store address lines depend on getPrintStoreAddress(). Null or empty fields
				// are skipped.
				if (app.getPrintStoreAddress() == true) {		
					if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
						printerConnection.printText(app.getStoreStreet());
						printerConnection.printText("\n");
					}
					if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
						printerConnection.printText(app.getStoreCity());
						printerConnection.printText("\n");
					}
					if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
						printerConnection.printText(app.getStoreState());
						printerConnection.printText("\n");
					}
					if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
						printerConnection.printText(app.getStoreCountry());
						printerConnection.printText("\n");
					}
					if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
						printerConnection.printText(app.getStorePhone());
						printerConnection.printText("\n");
					}
				}
				
				printerConnection.printText("================================");

				printerConnection.printText("\n");
				// The document date comes from the order and is formatted with the app's date
				// format.
				printerConnection.printText(app.getResources().getString(R.string.text_receipt_date) + ": "
						+ app.getDateFormat().format(salesOrder.getDocDate()));
				printerConnection.printText("\n");

				// The transaction line stamps the time of printing, taken from new Date(), and not
				// a time stored on the order.
				if (app.getPrintedDate() == true) {
					printerConnection.printText(app.getResources().getString(R.string.text_receipt_transaction)
							+ ": "
							+ app.getDateTimeFormat().format(new Date()));
					printerConnection.printText("\n");
				}

				printerConnection
						.printText(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": "
								+ salesOrder.getDocNum());
				printerConnection.printText("\n");

				if (app.getPrintUserLogin() == true) {
					// The salesman line needs both the option and a salesman set through
					// setSalesman.
					if (getSalesman() != null) {
						printerConnection.printText(app.getResources().getString(R.string.text_receipt_salesman)
								+ ": "
								+ getSalesman().getFullName());
						printerConnection.printText("\n");
					}
				}

				// Without a partner the whole customer block is skipped, address included. Each
				// address part prints on its own line, and only when it is non-null and non-empty.
				if (salesOrder.getPartner() != null) {
					printerConnection.printText(app.getResources().getString(R.string.text_receipt_customer)
							+ ": "
							+ salesOrder.getPartner().getName());
					printerConnection.printText("\n");
					if (app.getPrintCustomerAddress() == true) {
						if (salesOrder.getPartner().getAddress() != null && !salesOrder.getPartner().getAddress().isEmpty()) {
							printerConnection.printText(salesOrder.getPartner().getAddress());
							printerConnection.printText("\n");
						}
						if (salesOrder.getPartner().getCity() != null && !salesOrder.getPartner().getCity().isEmpty()) {
							printerConnection.printText(salesOrder.getPartner().getCity());
							printerConnection.printText("\n");
						}
						if (salesOrder.getPartner().getState() != null && !salesOrder.getPartner().getState().isEmpty()) {
							printerConnection.printText(salesOrder.getPartner().getState());
							printerConnection.printText("\n");
						}
						if (salesOrder.getPartner().getCountry() != null && !salesOrder.getPartner().getCountry().isEmpty()) {
							printerConnection.printText(salesOrder.getPartner().getCountry());
							printerConnection.printText("\n");
						}
						if (salesOrder.getPartner().getPostal() != null && !salesOrder.getPartner().getPostal().isEmpty()) {
							printerConnection.printText(salesOrder.getPartner().getPostal());
							printerConnection.printText("\n");
						}
					}
				}
				
				printerConnection.printText("================================");

				printerConnection.printText("\n");

				// Each order line prints, in this order: the item code if enabled, the wrapped
				// description, the quantity row, the discount and tax lines when detailed, the
				// team lines, and the note.
				for (SalesOrderLine rl : salesOrder.getLines()) {
					if (app.getPrintItemCode() == true) {
						printerConnection.printText(rl.getArticle().getItemCode());						
						printerConnection.printText("\n");
					}

					String wrap = rl.getArticle().getDescription();
					String text = "";

					// Cuts the description into 32-char pieces, one per printed line. A 70-char
					// description gives lines of 32, 32 and 6, and an empty one prints nothing.
					while (wrap.length() > 0) {
						if (wrap.length() > 32) {
							text = wrap.substring(0, 32);
							wrap = wrap.substring(32);
						} else {
							text = wrap;
							wrap = "";
						}

						printerConnection.printText(text);
						printerConnection.printText("\n");
					}

					String qty = "";
					String amount = "";

					// Detailed rows hold the quantity, the unit, " x " and the unit price; the
					// other mode shows only quantity and unit. The two leading spaces indent the
					// row under the description.
					if (isDetailed() == true) {
						String unit = " " + rl.getArticle().getUom() + " x ";
						qty += "  " + app.getQuantityFormat().format(rl.getQuantity()) + unit + app.getAmountFormat().format(rl.getPrice());
					} else {
						qty += "  " + app.getQuantityFormat().format(rl.getQuantity()) + " " + rl.getArticle().getUom();
					}

					// gap is the space left between qty and amount. For example, a qty of 18 chars
					// and an amount of 6 leave 32 - 18 - 6 = 8 spaces.
					int gap = 32 - qty.length();
					if (isDetailed() == true) {
						// The line amount is added only in detailed mode. In the other mode amount
						// stays empty, and a row that fits is padded with spaces out to 32 chars.
						amount += app.getAmountFormat().format(rl.getGrossAmount());
					}

					gap = gap - amount.length();
					// fill returns an empty string for a gap of zero or less, and such a gap then
					// fails the gap > 0 test below.
					String q = fill(" ", gap);

					// When gap > 0 the row is exactly 32 chars. Otherwise qty goes on its own line
					// and the amount is right-aligned on the next.
					if ((qty + q + amount).length() <= 32 && gap > 0) {
						printerConnection.printText(qty + q + amount);
						printerConnection.printText("\n");
					} else {
						printerConnection.printText(qty);
						printerConnection.printText("\n");

						q = fill(" ", 32 - amount.length());
						printerConnection.printText(q + amount);
						printerConnection.printText("\n");
					}

					if (isDetailed() == true) {
						// The discount is tested with exact inequality against zero. The tax below
						// is treated as zero when its absolute value is under 0.0001.
						if (rl.getDiscount() != 0d) {
							qty = app.getResources().getString(R.string.text_receipt_discount) + " ("
									+ app.getAmountFormat().format(rl.getDiscount()) + ")";

							printerConnection.printText(qty);
							printerConnection.printText("\n");
						}

						if (app.getPrintTaxPerItem() == true) {
							if (!(Math.abs(rl.getTax()) < 0.0001)) {
								qty = app.getResources().getString(R.string.text_receipt_tax) + ": "
										+ app.getAmountFormat().format(rl.getTax());
								printerConnection.printText(qty);
								printerConnection.printText("\n");
							}
						}
					}

					if (app.getPrintSalesTeam() == true) {
						// Each team member is printed by full name, or by email when the full name
						// is blank after trimming. A null team entry prints nothing.
						if (rl.getTeam1() != null) {
							if (!rl.getTeam1().getFullName().trim().isEmpty())
							{
								qty = app.getResources().getString(R.string.text_print_team1, rl.getTeam1().getFullName());
								printerConnection.printText(qty);
								printerConnection.printText("\n");
							}
							else
							{
								qty = app.getResources().getString(R.string.text_print_team1, rl.getTeam1().getEmail());
								printerConnection.printText(qty);
								printerConnection.printText("\n");
							}
						}
						if (rl.getTeam2() != null) {
							if (!rl.getTeam2().getFullName().trim().isEmpty())
							{
								qty = app.getResources().getString(R.string.text_print_team2, rl.getTeam2().getFullName());
								printerConnection.printText(qty);
								printerConnection.printText("\n");
							}
							else
							{
								qty = app.getResources().getString(R.string.text_print_team2, rl.getTeam2().getEmail());
								printerConnection.printText(qty);
								printerConnection.printText("\n");
							}
						}
					}

					// The note is prefixed with "*) ", split at newlines, and each part is wrapped
					// at 32 chars. Empty parts print nothing, so blank lines inside the note are
					// dropped.
					if ((app.getPrintNote()) && (rl.getNote() != null) && !rl.getNote().isEmpty()) {
						wrap = "*) " + rl.getNote();
						text = "";
						String[] separated = wrap.split("\n");
						for (String txt : separated) {
							while (txt.isEmpty() == false) {
								if (txt.length() > 32) {
									text = txt.substring(0, 32);
									txt = txt.substring(32);
								} else {
									text = txt;
									txt = "";
								}
	
								printerConnection.printText(text);
								printerConnection.printText("\n");
							}
						}
					}
				}

				printerConnection.printText("================================");

				printerConnection.printText("\n");

				if (isDetailed() == true) {
					// The gross amount line appears only when something sits between gross and
					// total: gross differs from net, or tax or service charge is non-zero. Each
					// test uses a 0.0001 tolerance.
					if (!(Math.abs(salesOrder.getGrossAmount() - salesOrder.getNetAmount()) < 0.0001)
							|| !(Math.abs(salesOrder.getTax()) < 0.0001)
							|| !(Math.abs(salesOrder.getServiceCharge()) < 0.0001)) {
						String caption = app.getResources()
								.getString(R.string.text_receipt_grossamount) + ": ";
						// Each total row right-aligns its value in 32 chars. A 7-char caption and
						// an 11-char value leave 32 - 7 - 11 = 14 spaces. When caption and value
						// together exceed 32, fill adds no padding and the row runs longer.
						int space = 32 - caption.length();

						String totalItemAmount = app.getAmountFormat()
								.format(salesOrder.getGrossAmount());
						String totalSpace = fill(" ", space - totalItemAmount.length());

						printerConnection.printText(caption + totalSpace + totalItemAmount);
						printerConnection.printText("\n");
					}

					// Discounts are printed inside parentheses, which adds two chars to the value
					// width used for padding.
					if (!(Math.abs(salesOrder.getDiscountAllItem()) < 0.0001)) {
						String caption = app.getResources().getString(R.string.text_receipt_discount) + ": ";
						int space = 32 - caption.length();

						String totalItemAmount = "(" + app.getAmountFormat().format(salesOrder.getDiscountAllItem()) + ")";
						String totalSpace = fill(" ", space - totalItemAmount.length());

						printerConnection.printText(caption + totalSpace + totalItemAmount);
						printerConnection.printText("\n");
					}

					if (!(Math.abs(salesOrder.getDiscTotal()) < 0.0001)) {
						String caption = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
						int space = 32 - caption.length();

						String totalItemAmount = "(" + app.getAmountFormat().format(salesOrder.getDiscTotal()) + ")";
						String totalSpace = fill(" ", space - totalItemAmount.length());

						printerConnection.printText(caption + totalSpace + totalItemAmount);
						printerConnection.printText("\n");
					}

					if (!(Math.abs(salesOrder.getServiceCharge()) < 0.0001)) {
						// The service charge caption comes from the order's warehouse, not from
						// the string resources.
						String caption = salesOrder.getWhs().getServiceChargeText() + ": ";
						int space = 32 - caption.length();

						String totalItemAmount = app.getAmountFormat()
								.format(salesOrder.getServiceCharge());
						String totalSpace = fill(" ", space - totalItemAmount.length());

						printerConnection.printText(caption + totalSpace + totalItemAmount);
						printerConnection.printText("\n");
					}

					// A single tax line shows the order tax and the service charge tax added
					// together.
					if (!(Math.abs(salesOrder.getTax() + salesOrder.getServiceChargeTax()) < 0.0001)) {
						String caption = app.getResources().getString(R.string.text_receipt_tax) + ": ";
						int space = 32 - caption.length();

						String totalItemAmount = app.getAmountFormat().format(salesOrder.getTax() + salesOrder.getServiceChargeTax());
						String totalSpace = fill(" ", space - totalItemAmount.length());

						printerConnection.printText(caption + totalSpace + totalItemAmount);
						printerConnection.printText("\n");
					}

					String caption = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
					int space = 32 - caption.length();

					// The grand total puts the app's currency code before the amount, and in
					// detailed mode it is printed unconditionally.
					String totalItemAmount = app.getCurrencyCode() + " "
								+ app.getAmountFormat().format(salesOrder.getTotalAmount());
					String totalSpace = fill(" ", space - totalItemAmount.length());

					printerConnection.printText(caption + totalSpace + totalItemAmount);
					printerConnection.printText("\n");

					String totalItemCaption = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					String totalQty = app.getQuantityFormat().format(salesOrder.getTotalQuantity());
					
					// Total quantity is not right-aligned. In both modes it follows the caption
					// after a single space.
					totalSpace = fill(" ", 1);
					printerConnection.printText(totalItemCaption+totalSpace+totalQty);
					printerConnection.printText("\n");

				} else {
					String totalItemCaption = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					String totalItemAmount = app.getQuantityFormat().format(salesOrder.getTotalQuantity());					
					String totalSpace = fill(" ", 1);
					printerConnection.printText(totalItemCaption+totalSpace+totalItemAmount);
					printerConnection.printText("\n");
				}

				printerConnection.printText("\n");
				printerConnection.printText("\n");

				// The footer is printed only when non-null and non-empty, and it gets no line
				// ending of its own. The blank lines after it end that line and feed paper.
				if ((app.getReceiptFooter() != null) && !app.getReceiptFooter().isEmpty()) {
					printerConnection.printText(app.getReceiptFooter());
				}
				
				printerConnection.printText("\n");
				printerConnection.printText("\n");
				printerConnection.printText("\n");

				printerConnection.printText("\n");
				printerConnection.printText("\n");
				printerConnection.printText("\n");

			} catch (Exception e) {
				// String.valueOf keeps a null exception message from breaking the log call.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			// Runs after normal completion and after a caught exception alike, and leaves
			// printerConnection null.
			printerConnection.close();
			printerConnection = null;
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Returns str repeated l times. For l of zero or below the loop never runs and the result is
	 * empty, which absorbs negative padding widths.
	 */
	public String fill(String str, int l) {
		StringBuffer s = new StringBuffer();
		for (int i = 1; i <= l; i++) {
			s.append(str);
		}
		return s.toString();
	}

	public User getSalesman() {
		return salesman;
	}

	/**
	 * Must be called before printReceipt for the salesman line to appear.
	 */
	public void setSalesman(User salesman) {
		this.salesman = salesman;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

}
