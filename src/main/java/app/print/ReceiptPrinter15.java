/*
 * Prints a sales receipt as text on a 48-column Bluetooth printer. print() connects and writes the
 * bill title, the store header with optional address and tax ID, the date, the hold number, an
 * optional customer block and an optional copy banner. For each line it writes the description,
 * quantity times price with a right-aligned gross amount, and the discount, tax and note when
 * present. Summary rows follow, most of them only when nonzero, then the total amount and
 * quantity. Errors are logged, and a separate thread closes the connection five seconds later and
 * sets the printer field to null.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import bluetooth.BluetoothPrinter;

import java.text.DecimalFormat;

public class ReceiptPrinter15 {

	private final DecimalFormat format = new DecimalFormat("##.##");
	/**
	 * When set through setCopy before print(), a centred copy banner is printed after the customer
	 * block.
	 */
	private boolean copy = false; 
	
	private final iReapApplication app;
	private final BluetoothDevice device;
	private BluetoothPrinter printer;
	private final Sales sales;

	public ReceiptPrinter15(final BluetoothDevice device, final Sales sales, final iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		
		printer = new BluetoothPrinter();
	}
	
	public void print() {
		if (printer.connect(device)) {
			try {
				printer.initialize();
	
				if (!"".equals(app.getBillTitle()))
					printer.printLine(app.getBillTitle());
				
				printer.printLine(app.getStoreName());
				// Each address part prints on its own line, and only when it is non-null and
				// non-empty.
				if (app.getPrintStoreAddress()) {
					if (app.getStoreStreet() != null && 
						!"".equals(app.getStoreStreet()))
						printer.printLine(app.getStoreStreet());
					
					if (app.getStoreCity() != null && 
						!"".equals(app.getStoreCity()))
						printer.printLine(app.getStoreCity());
					
					if (app.getStoreState() != null && 
						!"".equals(app.getStoreState()))
						printer.printLine(app.getStoreState());
					
					if (app.getStoreCountry() != null && 
						!"".equals(app.getStoreCountry()))
						printer.printLine(app.getStoreCountry());
					
					if (app.getStorePhone() != null && 
						!"".equals(app.getStorePhone()))
						printer.printLine(app.getStorePhone());
				}
				
				printer.write("================================================".getBytes());
				if (app.getPrintStoreTax()) {
					String d = app.getResources().getString(R.string.text_receipt_tax_id) + ": "
									+ app.getStoreTax();
					printer.printLine(d);
				}
				
				String d = app.getResources().getString(R.string.text_receipt_date) + ": "+ app.getDateFormat().format(sales.getDocDate());
				printer.printLine(d);

				d = app.getResources().getString(R.string.text_printorder_name) + ": "+ sales.getHoldNo();
				printer.printLine(d);					

				if (sales.getPartner() != null) {

					d = app.getResources().getString(R.string.text_receipt_customer) + ": "
							+ sales.getPartner().getName();
					printer.printLine(d);

					// Partner address lines print only when getPrintCustomerAddress() is on.
					if (app.getPrintCustomerAddress()) {
						if (sales.getPartner().getAddress() != null
								&& !sales.getPartner().getAddress().isEmpty()) {
							printer.printLine(sales.getPartner().getAddress());
						}
						if (sales.getPartner().getCity() != null
								&& !sales.getPartner().getCity().isEmpty()) {
							printer.printLine(sales.getPartner().getCity());
						}
						if (sales.getPartner().getState() != null
								&& !sales.getPartner().getState().isEmpty()) {
							printer.printLine(sales.getPartner().getState());
						}
						if (sales.getPartner().getCountry() != null
								&& !sales.getPartner().getCountry().isEmpty()) {
							printer.printLine(sales.getPartner().getCountry());
						}
						if (sales.getPartner().getPostal()!= null
								&& !sales.getPartner().getPostal().isEmpty()) {
							printer.printLine(sales.getPartner().getPostal());
						}
					}

				}

				printer.write("================================================".getBytes());

				if (copy) {
					d = "* * * "+ app.getResources().getString(R.string.text_receipt_copy) + " * * *";
					// Centres the banner in 48 columns: a 20-char banner gets (48-20)/2 = 14
					// spaces.
					String h = repeat(" ",((48 - (d.length())) / 2));
					printer.printLine(h + d);

					printer.write("================================================".getBytes());
				}

				d = "";

				for (Sales.Line line : sales.getLines()) {

					d = line.getArticle().getDescription();
					// When enabled, the item code goes on its own line above the description.
					if (app.getPrintItemCode())
						printer.printLine(line.getArticle().getItemCode());
					// Wraps the description at 48 chars: full 48-char rows go through write, and a
					// shorter last row goes through printLine.
					while (d.length() > 0) {
						if (d.length() > 48) {
							String chunk = d.substring(0, 48);
							d = d.substring(48);
							printer.write(chunk.getBytes());
						} else {
							if (d.length() == 48) {
								printer.write(d.getBytes());
							} else {
								printer.printLine(d);
							}
							d = "";
						}
					}

					// Builds a line such as "  2 pcs x 5.00" (14 chars), then pads so the gross
					// amount ends at column 48. With "10.00" that is 48-14-5 = 29 spaces, and the
					// full-width line is sent with write.
					d = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom()	+ " x " + app.getAmountFormat().format(line.getPrice());
					int s = 48 - d.length();

					String a = app.getAmountFormat().format(line.getGrossAmount());
					d += repeat(" ", s - a.length()) + a;

					printer.write(d.getBytes());
					if (line.getDiscount() != 0) {
						d = app.getResources().getString(R.string.text_receipt_discount) + " ("+app.getAmountFormat().format(line.getDiscount()) + ")";
						printer.printLine(d);
					}
					
					// Tax per item prints only when enabled and the tax is not within 0.0001 of
					// zero. The same tolerance decides every optional total row below.
					if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < .0001d)) {
						d = app.getResources().getString(R.string.text_receipt_tax) + ": "
								+ app.getAmountFormat().format(line.getTax());
						printer.printLine(d);
					}

					// The "*) " prefix is added before splitting, so only the first note line
					// carries it; each line then wraps at 48 chars through printLine.
					if (app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
						d = "*) "+line.getNote();
						String[] data = d.split("\n");
						for (String noteLine : data) {
							while (!noteLine.isEmpty()) {
								if (noteLine.length() > 48) {
									String chunk = noteLine.substring(0, 48);
									noteLine = noteLine.substring(48);
									printer.printLine(chunk);
								} else {
									printer.printLine(noteLine);
									noteLine = "";
								}
							}
						}
					}
				}

				printer.write("================================================".getBytes());
				d = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
				int sp = 48 - (d.length());
				String a = app.getAmountFormat().format(sales.getGrossAmount());
				d += repeat(" ", sp - (a.length())) + a;
				// Gross amount shows only when something lies between it and the total: a
				// gross-to-net gap, tax or a service charge.
				if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < .0001d)
						|| !(Math.abs(sales.getTax()) < .0001d)
						|| !(Math.abs(sales.getServiceCharge()) < .0001d))
					
					printer.write(d.getBytes());
				
				d = app.getResources().getString(R.string.text_receipt_discount) + ": ";
				sp = 48 - (d.length());
				// Shows the part of the gross-to-net gap not covered by the discount total. With
				// gross 100, net 85 and discount total 10, it prints (5).
				a = "(" + app.getAmountFormat().format(sales.getGrossAmount()- sales.getNetAmount() - sales.getDiscTotal())
						+ ")";
				d += repeat(" ", sp - (a.length())) + a;
				if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < .0001d))
					printer.write(d.getBytes());

				d = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
				sp = 48 - (d.length());
				a = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
				d += repeat(" ", sp - (a.length())) + a;
				if (!(Math.abs(sales.getDiscTotal()) < .0001d))
					printer.write(d.getBytes());

				// The service charge label comes from the device store settings, not from string
				// resources.
				d = app.getDeviceStore().getServiceChargeText()+ ": ";
				sp = 48 - (d.length());
				a = app.getAmountFormat().format(sales.getServiceCharge());
				d += repeat(" ", sp - (a.length())) + a;
				if (!(Math.abs(sales.getServiceCharge()) < .0001d))
					printer.write(d.getBytes());

				d = app.getResources().getString(R.string.text_receipt_tax) + ": ";
				sp = 48 - (d.length());

				// The tax row combines sales tax and service charge tax.
				a = app.getAmountFormat().format(sales.getTax()+ sales.getServiceChargeTax());
				d += repeat(" ", sp - (a.length())) + a;
				if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < .0001d))
					printer.write(d.getBytes());

				d = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				sp = 48 - (d.length());
				// Total amount always prints, with the currency code in front.
				a = app.getCurrencyCode() + " "+ app.getAmountFormat().format(sales.getTotalAmount());
				d += repeat(" ", sp - (a.length())) + a;
				printer.write(d.getBytes());

				d = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				sp = 48 - (d.length());
				a = app.getQuantityFormat().format(sales.getTotalQuantity());
				// Unlike the rows above, the quantity is not right-aligned; it follows its label
				// after one space.
				d += repeat(" ", 1) + a;
				printer.printLine(d);

				// A 48-space row and an empty line finish the receipt before flush.
				printer.write(repeat(" ", 48).getBytes());
				
				printer.printLine("");
				printer.flush();
			} catch (Exception ex) {
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
			}
			// close the printer connection after a short delay
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					printer.close();
					printer = null;
				}

			}).start();
		} else 
			Log.e(getClass().getName(), "cannot connect to printer");
	}

	/**
	 * Appends chr length times; a length of 0 or less gives an empty string.
	 */
	public String repeat(String chr, int length) {
		StringBuffer x = new StringBuffer();
		for (int i = 1; i <= length; i++) {
			x.append(chr);
		}
		return x.toString();
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}
}
