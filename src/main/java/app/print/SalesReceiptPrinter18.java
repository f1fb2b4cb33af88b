/*
 * Prints a sales receipt 48 columns wide on a BluetoothPrinter bound to one BluetoothDevice.
 * print() connects and sends the header: bill title, store name and optional address, tax id,
 * date, hold number, and the customer with an optional address. An optional copy banner follows.
 * Each sale line then gets its code, wrapped description, a quantity-times-price row, discount,
 * tax and note. A totals block follows, most of whose rows appear only when their amounts are
 * non-zero. print() then writes blank rows, cuts the paper and hands disconnection to a background
 * thread that waits five seconds. setCopy must be called before print() for the banner to appear.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import bluetooth.BluetoothPrinter;

import java.text.DecimalFormat;

public class SalesReceiptPrinter18 {
	/**
	 * When true, print() adds a starred copy banner between the header and the item lines; it is
	 * false by default.
	 */
	private boolean copy = false;
	private final DecimalFormat amountFormat = new DecimalFormat("##.##");
	private final BluetoothDevice device;
	private final Sales sales;
	private final iReapApplication app;
	/**
	 * Created in the constructor and set to null by the disconnect thread, so an instance supports
	 * one print() once that thread has run; a later call would fail at connect.
	 */
	private BluetoothPrinter printer;

	public SalesReceiptPrinter18(BluetoothDevice dev, Sales rec, iReapApplication ireapApp) {
		this.device = dev;
		this.sales = rec;
		this.app = ireapApp;
		this.printer = new BluetoothPrinter();
	}

	public void print() {
		if (printer.connect(device)) {
			try {
				printer.initialize();
				// The bill title is skipped only when it equals the empty string; a null title is
				// still passed to printLine.
				if (!"".equals(app.getBillTitle())) {
					printer.printLine(app.getBillTitle());
				}
				printer.printLine(app.getStoreName());
				if (app.getPrintStoreAddress()) {
					if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) printer.printLine(app.getStoreStreet());
					if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) printer.printLine(app.getStoreCity());
					if (app.getStoreState() != null && !"".equals(app.getStoreState())) printer.printLine(app.getStoreState());
					if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) printer.printLine(app.getStoreCountry());
					if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) printer.printLine(app.getStorePhone());
				}

				// Separators are exactly 48 characters and are sent with write rather than
				// printLine, as are the other full-width rows below; text shorter than 48 columns
				// goes through printLine.
				printer.write("================================================".getBytes());

				if (app.getPrintStoreTax()) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) +
							": " + app.getStoreTax());
				}
				printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(this.sales.getDocDate()));
				printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + this.sales.getHoldNo());
				if (this.sales.getPartner() != null) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_customer) +
							": " + this.sales.getPartner().getName());
					// Partner address lines depend on getPrintCustomerAddress(), not on the
					// store-address setting. Each part is skipped when it is null or empty.
					if (app.getPrintCustomerAddress()) {
						if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty())
							printer.printLine(sales.getPartner().getAddress());
						if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty())
							printer.printLine(sales.getPartner().getCity());
						if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty())
							printer.printLine(sales.getPartner().getState());
						if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty())
							printer.printLine(sales.getPartner().getCountry());
						if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty())
							printer.printLine(sales.getPartner().getPostal());
					}
				}
				printer.write("================================================".getBytes());
				if (this.copy) {
					printer.printLine("* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *");
					printer.write("================================================".getBytes());
				}

				for (Sales.Line line : sales.getLines()) {
					if (app.getPrintItemCode()) {
						printer.printLine(line.getArticle().getItemCode());
					}
					String itemDesc = line.getArticle().getDescription();
					// Full 48-character description chunks are sent with write, and only a final
					// chunk shorter than 48 goes through printLine. A 100-character description
					// sends 48 and 48 via write, then 4 via printLine, and a 96-character one ends
					// in the length-48 branch with no printLine.
					while (itemDesc.length() > 0) {
						String chunk;
						if (itemDesc.length() > 48) {
							chunk = itemDesc.substring(0, 48);
							itemDesc = itemDesc.substring(48);
							printer.write(chunk.getBytes());
						} else if (itemDesc.length() == 48) {
							chunk = itemDesc;
							printer.write(chunk.getBytes());
							chunk = "";
							itemDesc = chunk;
						} else {
							chunk = itemDesc;
							printer.printLine(chunk);
							itemDesc = "";
						}
					}

					// Builds "  qty uom x price" and right-aligns the gross amount at column 48: "
					// 2 PCS x 5.00" is 14 characters, so p = 34, and with the amount "10.00" the
					// padding is 29, giving exactly 48; if the row already exceeds 48, no padding
					// is added.
					String qtyLine = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
					int p = 48 - qtyLine.length();
					String amount = app.getAmountFormat().format(line.getGrossAmount());
					qtyLine += repeat(" ", p - amount.length()) + amount;
					printer.write(qtyLine.getBytes());

					// The line discount uses an exact non-zero test, while the tax row below uses
					// a 0.0001 tolerance.
					if (line.getDiscount() != 0) {
						String discstr = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
						printer.printLine(discstr);
					}
					if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
						String taxstr = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
						printer.printLine(taxstr);
					}
					if (app.getPrintNote() && (line.getNote() != null && !line.getNote().isEmpty())) {
						// The "*) " prefix is added before splitting, so only the first note line
						// carries it; each line then wraps at 48, and blank lines print nothing.
						String note = "*) " + line.getNote();
						String[] arr = note.split("\n");
						String chunk,remaining;
						for (String noteLine : arr) {
							remaining = noteLine;
							while(!remaining.isEmpty()) {
								if (remaining.length() > 48) {
									chunk = remaining.substring(0, 48);
									remaining = remaining.substring(48);
								} else {
									chunk = remaining;
									remaining = "";
								}
								printer.printLine(chunk);
							}
						}
					}
				}

				printer.write("================================================".getBytes());

				String overtstr = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
				int p = 48 - overtstr.length();
				String value = app.getAmountFormat().format(sales.getGrossAmount());
				overtstr += repeat(" ", p - value.length()) + value;

				// Gross amount is shown only when net differs from gross, or when tax or service
				// charge is non-zero, with each compared to zero within 0.0001.
				if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001)
						|| !(Math.abs(sales.getTax()) < 0.0001)
						|| !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
					printer.write(overtstr.getBytes());
				}
				overtstr = app.getResources().getString(R.string.text_receipt_discount) + ": ";
				p = 48 - overtstr.length();
				// This discount row is the part of gross minus net not covered by discTotal: gross
				// 100, net 90 and discTotal 4 give a bracketed 6 in the amount format, and the row
				// is skipped when that remainder is within 0.0001 of zero.
				value = "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
				overtstr += repeat(" ", p - value.length()) + value;
				if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001)) {
					printer.write(overtstr.getBytes());
				}
				overtstr = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
				p = 48 - overtstr.length();
				value = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
				String s = repeat(" ", p - value.length());
				if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
					printer.write((overtstr + s + value).getBytes());
				}
				// The service-charge label comes from the device store settings rather than from
				// string resources, and the row prints only for a non-zero charge.
				overtstr = app.getDeviceStore().getServiceChargeText() + ": ";
				p = 48 - overtstr.length();
				value = app.getAmountFormat().format(sales.getServiceCharge());
				s = repeat(" ", p - value.length());
				if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
					printer.write((overtstr + s + value).getBytes());
				}
				overtstr = app.getResources().getString(R.string.text_receipt_tax) + ": ";
				p = 48 - overtstr.length();
				// The tax row combines sales tax and service-charge tax and is skipped when their
				// sum is within 0.0001 of zero.
				value = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
				overtstr += repeat(" ", p - value.length()) + value;
				if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
					printer.write(overtstr.getBytes());
				}
				overtstr = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				p = 48 - overtstr.length();


				// The total amount is always printed, prefixed with the currency code and
				// right-aligned to 48 columns.
				value = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				overtstr += repeat(" ", p - value.length()) + value;
				printer.write(overtstr.getBytes());
				overtstr = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				value = app.getQuantityFormat().format(sales.getTotalQuantity());
				// Total quantity follows its label after one space, with no column alignment, and
				// is sent with printLine.
				overtstr += repeat(" ", 1) + value;
				printer.printLine(overtstr);
				// Five blank full-width rows separate the totals from the paper cut.
				printer.write(repeat(" ", 48).getBytes());
				printer.write(repeat(" ", 48).getBytes());
				printer.write(repeat(" ", 48).getBytes());
				printer.write(repeat(" ", 48).getBytes());
				printer.write(repeat(" ", 48).getBytes());
				printer.cutPaper();
			} catch (Exception e) {
				// Only the message is logged, without the stack trace; the disconnect thread below
				// still starts after a failure.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			// Disconnection runs on a new thread after a 5000 ms sleep, so print() returns without
			// waiting; if the sleep throws, the stack trace is printed and disconnect still
			// follows.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						Thread.sleep(5000);
					} catch (final Exception e) {

						e.printStackTrace();
					}
					printer.disconnect();
					printer = null;
				}
			}).start();

		} else {
			// When connect fails, nothing is sent and no disconnect thread is started.
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Returns str concatenated the given number of times; zero or negative counts give an empty
	 * string, so overlong rows get no padding instead of an error.
	 */
	public String repeat(String str, int times)
	{
		StringBuilder ret = new StringBuilder();
		for (int i = 1; i <= times; ++i)
		{
			ret.append(str);
		}
		return ret.toString();
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}
}
