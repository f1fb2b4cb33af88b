/*
 * Formats a Sales document as a 32-column text receipt and sends it line by line over a Bluetooth
 * connection. The constructor stores the device, document and application and creates an
 * unconnected printer. printSales then connects and writes the optional logo, the store and
 * customer header, one block per sales line and the totals. It hands disconnection to a background
 * thread after a five-second wait. setCopy must be called before printSales to add the copy
 * banner, and repeat pads each label so its amount ends at column 32.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;
import java.util.Iterator;

import bluetooth.BluetoothPrinter;

/**
 * This takes care of all steps required to print a Receipt document. It creates
 * a connection to the printer and prepares the data to be sent.
 */
public class SalesReceiptPrinter16 {

	private BluetoothDevice device;
	private iReapApplication app;
	private Sales sales;
	private BluetoothPrinter printer;
	private DecimalFormat decimalFormat = new DecimalFormat("##.##");

	/**
	 * When true, printSales adds a banner between the header and the item lines marking the
	 * receipt as a copy; false by default.
	 */
	private boolean copy = false;
	
	/**
	 * Creates a new printer object which allows for printing a Receipt document
	 * to a BluetoothDevice.
	 * 
	 * @param device
	 *            The printer device
	 * @param sales
	 *            The document to print
	 */
	public SalesReceiptPrinter16(BluetoothDevice device, Sales sales,
			iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;

		// Created unconnected; printSales opens the link to device and the background thread
		// started there closes it again.
		this.printer = new BluetoothPrinter();
	}

	/**
	 * Connects to the printer and prints the Receipt document.
	 */
	public void printSales() {
		// If the connection fails, nothing is printed and only an error is logged; the caller gets
		// no result either way.
		if (printer.connect(device)) {
			try {
				printer.begin();
				printer.printLine("");

				// The logo bytes are framed by two alignment changes, so only the logo is centred
				// and the header text after it starts at the left again.
				if (app.getPrintLogo()) {
					byte[] center = new byte[] { 0x1B, 0x61, 0x1 }; // 0 - left, 1 - center, 2 - right
					printer.writeBytes(center);

					byte[] logo = new byte[] { 0x1C, 0x70, 0x00, 0x30 }; // LOGO
					printer.writeBytes(logo);
					byte[] leftAlign = new byte[] { 0x1B, 0x61, 0 }; // 0 - left, 1 - center, 2 - right
					
					printer.writeBytes(leftAlign);
	
				}

				
				
				if (!"".equals(app.getBillTitle())) {
					printer.printLine(app.getBillTitle());
				}
				

				
				// print store
				printer.printLine(app.getStoreName());

				if (app.getPrintStoreAddress()) {

					// Each address part is printed only when it is neither null nor empty, so
					// missing parts leave no blank lines.
					if (app.getStoreStreet() != null
							&& !"".equals(app.getStoreStreet())) {
						printer.printLine(app.getStoreStreet());
					}

					if (app.getStoreCity() != null
							&& !"".equals(app.getStoreCity())) {
						printer.printLine(app.getStoreCity());
					}

					if (app.getStoreState() != null
							&& !"".equals(app.getStoreState())) {
						printer.printLine(app.getStoreState());
					}

					if (app.getStoreCountry() != null
							&& !"".equals(app.getStoreCountry())) {
						printer.printLine(app.getStoreCountry());
					}

					if (app.getStorePhone() != null
							&& !"".equals(app.getStorePhone())) {
						printer.printLine(app.getStorePhone());
					}

				}

				printer.printLine("================================");

				
				if (app.getPrintStoreTax())
					printer.printLine(app.getResources().getString(
							R.string.text_receipt_tax_id)
							+ ": "
							+ app.getStoreTax());
				printer.printLine(app.getResources().getString(
						R.string.text_receipt_date)
						+ ": " + app.getDateFormat().format(sales.getDocDate()));

				printer.printLine(app.getResources().getString(
						R.string.text_printorder_name)
						+ ": " + sales.getHoldNo());
				if (sales.getPartner() != null) {
					printer.printLine(app.getResources().getString(
							R.string.text_receipt_customer)
							+ ": " + sales.getPartner().getName());
					if (app.getPrintCustomerAddress()) {
						
							if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty())
								printer.printLine(sales.getPartner().getAddress());
							if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty())
								printer.printLine(sales.getPartner().getCity());
							if (sales.getPartner().getState() != null	&& !sales.getPartner().getState().isEmpty())
								printer.printLine(sales.getPartner().getState());
							if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty())
								printer.printLine(sales.getPartner().getCountry());
							if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty())
								printer.printLine(sales.getPartner().getPostal());							
						}
	
				}
				printer.printLine("================================");

				if (copy) {
					printer.printLine("* * * "+app.getResources().getString(
							R.string.text_receipt_copy)+" * * *");
					printer.printLine("================================");
				} 

				Iterator<Sales.Line> it = sales.getLines().iterator();
				while (it.hasNext()) {
					Sales.Line line = it.next();

					if (app.getPrintItemCode())
						printer.printLine(line.getArticle().getItemCode());

					String align;

					String description = line.getArticle().getDescription();
					// Descriptions are cut into 32-character pieces, the paper width used
					// throughout; a 70-character name prints as lines of 32, 32 and 6, and an
					// empty one prints nothing.
					while (description.length() > 0) {
						if (description.length() > 32) {
							String desc = description.substring(0, 32);
							description = description.substring(32);
							printer.printLine(desc);
						} else {
							printer.printLine(description);
							description = "";
						}
					}

					String qua = "  "
							+ app.getQuantityFormat().format(line.getQuantity())
							+ " " + line.getArticle().getUom() + " x "
							+ app.getAmountFormat().format(line.getPrice());

					// Padding puts the gross amount at the right edge: for "  2 pcs x 5.00" (14
					// characters) and "10.00" (5), 13 spaces are added. If the text is already
					// wider than 32, repeat gets a negative count and adds none.
					align = repeat(" ",
							32 - qua.length()
									- app.getAmountFormat().format(
											line.getGrossAmount()).length());

					printer.printLine(qua
							+ align
							+ app.getAmountFormat()
									.format(line.getGrossAmount()));

					if (line.getDiscount() != 0) {
						qua = app.getResources().getString(
								R.string.text_receipt_discount)
								+ " ("
								+ app.getAmountFormat().format(
										line.getDiscount()) + ")";

						printer.printLine(qua);
					}


					if (app.getPrintTaxPerItem()) {
						// Amounts are doubles, so zero is tested with a 0.0001 tolerance instead
						// of equality; the same tolerance decides each optional total below.
						if (!(Math.abs(line.getTax()) < 0.0001)) {
							qua = app.getResources().getString(
									R.string.text_receipt_tax)
									+ ": "
									+ app.getAmountFormat().format(
											line.getTax());

							printer.printLine(qua);
						}
					}
					
					if (app.getPrintNote()){
						if (line.getNote() != null && !line.getNote().isEmpty()) {

							// The note gets a "*) " prefix on its first line only, then each of
							// its lines is wrapped at 32 characters like the description; blank
							// note lines print nothing.
							String[] strParts = ("*) "+line.getNote()).split("\n");
							for (String part : strParts){
								
								while (!part.isEmpty()) {
									if (part.length() > 32) {
										String desc = part.substring(0, 32);
										part = part.substring(32);
										printer.printLine(desc);
									} else {
										printer.printLine(part);
										part = "";
									}
								}
							}
							
						}
					}
				}

				printer.printLine("================================");

				String sum = app.getResources().getString(
						R.string.text_receipt_grossamount)
						+ ": ";

				String sumTimes = "";
				String amount = app.getAmountFormat().format(
						sales.getGrossAmount());

				int iAlign = 32 - sum.length() - amount.length();
				String align = repeat(" ", iAlign);

				// The gross line is skipped only when gross equals net and both tax and service
				// charge are zero, so a plain sale goes straight to the later lines.
				if ((Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001)
						&& (Math.abs(sales.getTax()) < 0.0001)
						&& (Math.abs(sales.getServiceCharge()) < 0.0001)) {
				} else {

					printer.printLine(sum + align + sumTimes + amount);
				}

				sum = app.getResources().getString(R.string.text_receipt_discount)
						+ ": ";

				sumTimes = "";
				// The discount shown here is whatever separates gross from net beyond the discount
				// total: gross 100, net 85 and discount total 10 print 5 in parentheses, in the
				// amount format.
				amount = "("
						+ app.getAmountFormat().format(
								sales.getGrossAmount() - sales.getNetAmount()
										- sales.getDiscTotal()) + ")";

				iAlign = 32 - sum.length() - amount.length();
				align = repeat(" ", iAlign);

				if ((Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales
						.getDiscTotal()) < 0.0001)) {
				} else {

					printer.printLine(sum + align + sumTimes + amount);
				}

				sum = app.getResources().getString(
						R.string.text_receipt_discount_total)
						+ ": ";

				sumTimes = "";
				amount = "(" + app.getAmountFormat().format(sales.getDiscTotal())
						+ ")";

				iAlign = 32 - sum.length() - amount.length();
				align = repeat(" ", iAlign);

				if ((Math.abs(sales.getDiscTotal()) < 0.0001)) {
				} else {

					printer.printLine(sum + align + sumTimes + amount);
				}

				// The service charge label comes from the device store rather than from the string
				// resources, so its length, and with it the padding, varies by store.
				String serviceLabel = app.getDeviceStore()
						.getServiceChargeText();

				sum = serviceLabel + ": ";

				sumTimes = "";
				amount = app.getAmountFormat().format(sales.getServiceCharge());

				iAlign = 32 - sum.length() - amount.length();
				align = repeat(" ", iAlign);

				if ((Math.abs(sales.getServiceCharge()) < 0.0001)) {
				} else {

					printer.printLine(sum + align + sumTimes + amount);
				}

				sum = app.getResources().getString(R.string.text_receipt_tax)
						+ ": ";

				sumTimes = "";
				// Sales tax and the tax on the service charge are added and shown as one tax line,
				// printed only when the sum is not zero.
				amount = app.getAmountFormat().format(
						sales.getTax() + sales.getServiceChargeTax());

				iAlign = 32 - sum.length() - amount.length();
				align = repeat(" ", iAlign);

				if ((Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
				} else {

					printer.printLine(sum + align + sumTimes + amount);
				}

				sum = app.getResources().getString(
						R.string.text_receipt_totalamount)
						+ ": ";

				// The total is printed unconditionally, prefixed with the currency code, whose
				// length counts toward the padding width.
				amount = app.getCurrencyCode()
						+ " "
						+ app.getAmountFormat()
								.format(sales.getTotalAmount());

				iAlign = 32 - sum.length() - amount.length();
				align = repeat(" ", iAlign);

				printer.printLine(sum + align + sumTimes + amount);

				sum = app.getResources().getString(
						R.string.text_receipt_totalquantity)
						+ ": ";

				amount = ""
						+ app.getQuantityFormat().format(
								sales.getTotalQuantity());

				iAlign = 32 - sum.length() - amount.length();
				align = repeat(" ", 1);

				printer.printLine(sum + align + amount);
				printer.printLine("");
				printer.printLine("");

				// Any exception up to here is only logged, so a failed print still falls through
				// to the disconnect thread below.
				printer.finish();
			} catch (Exception e) {
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));

			}

			/*
			 * create a new thread to disconnect the printer after printing is
			 * done
			 */
			new Thread(new Runnable() {
				// Closes the link five seconds after printing ends, whether or not it succeeded,
				// without blocking the thread that called printSales.
				public void run() {

					try {
						Thread.sleep(5000);
					} catch (Exception e) {
					}
					printer.disconnect();
					printer = null;

				}
			}).start();
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Returns str concatenated times times; zero or a negative count yields an empty string, which
	 * is how overlong lines end up with no padding.
	 */
	public String repeat(String str, int times) {
		StringBuffer ret = new StringBuffer();
		for (int i = 1; i <= times; ++i)
			ret.append(str);
		return ret.toString();
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}

}
