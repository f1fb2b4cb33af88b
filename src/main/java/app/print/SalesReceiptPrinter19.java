/*
 * Prints a sales receipt on a 32-column Bluetooth printer through a BluetoothPrinter wrapper.
 * print connects and resets the printer, then writes the header: an optional bill title, the store
 * name, an optional store address, an optional tax id, the date, the order number and the customer
 * block. An optional copy banner follows, then one block per sale line. The summary section
 * right-aligns each amount to column 32 and skips rows whose amount is near zero, then prints the
 * total quantity. The printer is closed on a separate thread five seconds after printing or
 * failing, so print returns while the connection is still open. setCopy has to be called before
 * print for the copy banner to appear.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import bluetooth.BluetoothPrinter;

import java.text.DecimalFormat;

public class SalesReceiptPrinter19 {

	private final BluetoothDevice device;
	private BluetoothPrinter printer;
	private final iReapApplication app;

	private final Sales sales;
	/**
	 * When true, print adds a copy banner between the header and the item lines.
	 */
	private boolean copy = false;
	private final DecimalFormat amountFormat = new DecimalFormat("##.##");

	public SalesReceiptPrinter19(BluetoothDevice device, Sales sales, iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;

		printer = new BluetoothPrinter();
	}

	public void print() {
		
		if(printer.connect(device)) {

				try {
					printer.reset();

					// The bill title row is skipped when the title equals the empty string.
					if(!"".equals(app.getBillTitle())) {
						printer.printLine(app.getBillTitle());
					}

					// print store name
					printer.printLine(app.getStoreName());

					// The store address rows need the store-address setting, and each field is
					// skipped when it is null or empty.
					if (app.getPrintStoreAddress()) {

						if(app.getStoreStreet()!=null && !"".equals(app.getStoreStreet())) {
							printer.printLine(app.getStoreStreet());
						}

						if(app.getStoreCity()!=null && !"".equals(app.getStoreCity())) {
							printer.printLine(app.getStoreCity());
						}

						if(app.getStoreState()!=null && !"".equals(app.getStoreState())) {
							printer.printLine(app.getStoreState());
						}

						if(app.getStoreCountry()!=null && !"".equals(app.getStoreCountry())) {
							printer.printLine(app.getStoreCountry());
						}
						if(app.getStorePhone()!=null && !"".equals(app.getStorePhone())) {
							printer.printLine(app.getStorePhone());
						}
					}

					printer.printBytes("================================".getBytes());

					// store tax
					if(app.getPrintStoreTax()) {
						printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id)+": "+app.getStoreTax());
					}

					// print date
					printer.printLine(app.getResources().getString(R.string.text_receipt_date)+": "+app.getDateFormat().format(sales.getDocDate()));

					// print order name
					printer.printLine(app.getResources().getString(R.string.text_printorder_name)+": "+sales.getHoldNo());

					// print order customer name
					if (sales.getPartner() != null) {
						printer.printLine(app.getResources().getString(R.string.text_receipt_customer)+": "+sales.getPartner().getName());

						// Customer address lines depend on the customer-address setting, not on an
						// address setting. Each field is skipped when null or empty.
						if(app.getPrintCustomerAddress()) {
							if(sales.getPartner().getAddress()!=null && !sales.getPartner().getAddress().isEmpty()) {
								printer.printLine(sales.getPartner().getAddress());
							}
							if(sales.getPartner().getCity()!=null && !sales.getPartner().getCity().isEmpty()) {
								printer.printLine(sales.getPartner().getCity());
							}
							
							if(sales.getPartner().getState()!=null && !sales.getPartner().getState().isEmpty()) {
								printer.printLine(sales.getPartner().getState());
							}
							
							if(sales.getPartner().getCountry()!=null && !sales.getPartner().getCountry().isEmpty()) {
								printer.printLine(sales.getPartner().getCountry());
							}

							if(sales.getPartner().getPostal()!=null && !sales.getPartner().getPostal().isEmpty()) {
								printer.printLine(sales.getPartner().getPostal());
							}
						}
					}

					printer.printBytes("================================".getBytes());

					// The copy banner is followed by its own divider, so a copy receipt has two
					// dividers in a row before the items.
					if(copy) {
						printer.printLine("* * * "+app.getResources().getString(R.string.text_receipt_copy)+" * * *");
						printer.printBytes("================================".getBytes());
					}

					for(Sales.Line line: sales.getLines()) {

						if (app.getPrintItemCode()) {
							printer.printLine(line.getArticle().getItemCode() );
						}

						String itemName = line.getArticle().getDescription();

						// Wraps the description at 32. Full 32-character chunks use printBytes,
						// and only a shorter last chunk uses printLine. A 40-character name gives
						// one 32-character chunk and then 8 characters.
						while(itemName.length() > 0) {

							if (itemName.length() > 32) {
								String itemLine = itemName.substring(0,32);
								itemName = itemName.substring(32);
								printer.printBytes(itemLine.getBytes());
							} else {

								if (itemName.length() == 32) {
									printer.printBytes(itemName.getBytes());
								} else {
									printer.printLine(itemName);
								}

								itemName = "";
							}
						}

						// The price row has a two-space indent and the text "qty unit x price" on
						// the left, with the gross amount right-aligned. "  2 pcs x 1.50" is 14
						// characters, so spaceCount is 18. With a total of "3.00", 18 - 4 = 14
						// spaces fill the row to exactly 32.
						String itemLine = "  "+app.getQuantityFormat().format(line.getQuantity())+ " "+line.getArticle().getUom()+ " x "+app.getAmountFormat().format(line.getPrice());
						int spaceCount = 32 - itemLine.length();

						String totalValue = app.getAmountFormat().format(line.getGrossAmount());
						itemLine += repeat(" ",spaceCount - totalValue.length()) + totalValue;

						printer.printBytes(itemLine.getBytes());

						// The discount row appears for any nonzero discount, tested without a
						// tolerance. Its amount is shown in parentheses and is not aligned.
						if(line.getDiscount()!=0) {

							itemLine = app.getResources().getString(R.string.text_receipt_discount)+" ("+ app.getAmountFormat().format(line.getDiscount())+")";

							printer.printLine(itemLine);
						}


						if(app.getPrintTaxPerItem()) {
							// Per-item tax is printed only when the setting is on and the tax is
							// at least 0.0001 in absolute value.
							if(!(Math.abs(line.getTax())<0.0001)) {
								itemLine = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());

								printer.printLine(itemLine);
							}
						}

						if(app.getPrintNote()) {
							if(line.getNote()!=null && !line.getNote().isEmpty()) {
								itemName = "*) "+line.getNote();
								String[] itemNames = itemName.split("\n");

								for(String subItemName:itemNames) {
									while(!subItemName.isEmpty()) {
										if (subItemName.length() > 32) {
											itemLine = subItemName.substring(0,32);
											subItemName = subItemName.substring(32);
										} else {
											itemLine = subItemName;
											subItemName = "";
										}
										printer.printLine(itemLine);
									}
								}
							}
						}

					}

					printer.printBytes("================================".getBytes());

					// total line
					String itemLine = app.getResources().getString(R.string.text_receipt_grossamount)+": ";
					// Every summary row uses this layout: the spaces equal 32 minus the label
					// length minus the value length. A label "Gross: " (7 characters) and a value
					// "100.00" (6 characters) leave 19 spaces. A negative result adds no spaces.
					int spaceCount = 32 - itemLine.length();

					String totalValue = app.getAmountFormat().format(sales.getGrossAmount());
					spaceCount = spaceCount - totalValue.length();

					itemLine += repeat(" ",spaceCount)+totalValue;
					// The gross row is printed only when gross differs from net or when tax or a
					// service charge is present. Each of these is compared against a tolerance of
					// 0.0001.
					if(Math.abs(sales.getGrossAmount() - sales.getNetAmount())<0.0001 // gross amount == net amount
							&& Math.abs(sales.getTax())<0.0001  // no tax
							&& Math.abs(sales.getServiceCharge())<0.0001) {  // no sc
						// do nothing
					} else {
						printer.printBytes(itemLine.getBytes());
					}

					// discount
					itemLine = app.getResources().getString(R.string.text_receipt_discount) + ": ";
					spaceCount = 32 - itemLine.length();

					// This discount is the part of gross minus net that the discount total does
					// not cover. With gross 100, net 90 and discount total 4, the row shows (6) in
					// the amount format.
					totalValue = "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
					spaceCount = spaceCount - totalValue.length();

					itemLine += repeat(" ", spaceCount) + totalValue;

					if (Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal())<0.0001) {  // no discount
						// do nothing
					} else {
						printer.printBytes(itemLine.getBytes());
					}

					// discount total
					itemLine = app.getResources().getString(R.string.text_receipt_discount_total)+": ";
					spaceCount = 32 - itemLine.length();

					totalValue = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
					spaceCount = spaceCount - totalValue.length();

					itemLine += repeat(" ",spaceCount)+totalValue;
					// The discount-total row is left out when that total is within 0.0001 of zero.
					if(Math.abs(sales.getDiscTotal())<0.0001) { // no discount total
						// do nothing
					} else {
						printer.printBytes(itemLine.getBytes());
					}

					// service charge
					itemLine = app.getDeviceStore().getServiceChargeText()+": ";
					spaceCount = 32 - itemLine.length();

					totalValue = app.getAmountFormat().format(sales.getServiceCharge());
					spaceCount = spaceCount - totalValue.length();

					itemLine += repeat(" ",spaceCount)+totalValue;
					if(Math.abs(sales.getServiceCharge())<0.0001) { // no service charge
						// do nothing
					} else {
						printer.printBytes(itemLine.getBytes());
					}

					// tax
					itemLine = app.getResources().getString(R.string.text_receipt_tax)+": ";
					spaceCount = 32 - itemLine.length();

					// The tax row adds the sale tax and the service charge tax together. The row
					// is printed only when that sum is not near zero.
					totalValue = app.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax());
					spaceCount = spaceCount - totalValue.length();

					itemLine += repeat(" ",spaceCount)+totalValue;

					if(Math.abs(sales.getTax()+sales.getServiceChargeTax())<0.0001) { // no tax
						// do nothing
					} else {
						printer.printBytes(itemLine.getBytes());
					}

					// total amount
					itemLine = app.getResources().getString(R.string.text_receipt_totalamount)+": ";
					spaceCount = 32 - itemLine.length();

					// The total amount row is always printed, with the currency code and a space
					// before the amount. The code "USD" and "25.00" make a 9-character value.
					totalValue = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
					spaceCount = spaceCount - totalValue.length();

					itemLine += repeat(" ",spaceCount)+totalValue;
					printer.printBytes(itemLine.getBytes());

					// total quantity
					itemLine = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";

					totalValue = app.getQuantityFormat().format(sales.getTotalQuantity());

					// The total quantity follows its label after one space and is not
					// right-aligned.
					itemLine += repeat(" ",1)+totalValue;
					printer.printLine(itemLine);
					
					// Five full-width rows of spaces are sent with printBytes before the final
					// feed.
					printer.printBytes(repeat(" ", 32).getBytes());
					printer.printBytes(repeat(" ", 32).getBytes());
					printer.printBytes(repeat(" ", 32).getBytes());
					printer.printBytes(repeat(" ", 32).getBytes());
					printer.printBytes(repeat(" ", 32).getBytes());
					printer.feed();

				} catch (Exception ex) {
					Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
				}

			// close the connection after a delay, on a separate thread
			Thread currentThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					printer.close();
					printer = null;
				}
			});
			currentThread.start();
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}

	}

	/**
	 * Returns pad repeated count times; a count of zero or less returns an empty string, which
	 * leaves rows that are too long unpadded.
	 */
	public String repeat(String pad, int count) {
	    StringBuilder buf = new StringBuilder();
	    for (int i = 1; i <= count; i++) {
	        buf.append(pad);
	    }
	    return buf.toString();
	}

	/**
	 * Takes effect only if it is called before print, which reads the flag when it writes the
	 * header.
	 */
	public void setCopy(boolean copy) {
		this.copy = copy;
	}

}
