/*
 * Prints a sales receipt on a Bluetooth printer as 32-column text. The constructor keeps the
 * device, sales document and application and creates the printer object; setCopy may be called
 * first to add a copy banner. print() connects and writes the header with optional store, tax and
 * customer details, then one block per sale line and a totals section whose rows appear only when
 * their amounts are non-zero, and flushes. Padding comes from repeat(), and a background thread
 * disconnects the printer five seconds after the job, after which the printer field is null.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

public class SalesReceiptPrinter10 {
	
	private final BluetoothDevice device;
	private final Sales sales;
	private final iReapApplication app;
	/**
	 * Read only inside print(), so it must be set through setCopy before printing.
	 */
	private boolean copy = false;
	private BluetoothPrinter printer;
		
	private final java.text.DecimalFormat numberFormat = new java.text.DecimalFormat(
		"##.##");
	
	public SalesReceiptPrinter10 (BluetoothDevice device, Sales sales, iReapApplication application) {
		this.device = device;
		this.sales = sales;
		this.app = application;
		printer = new BluetoothPrinter();
	}
	
	public void print() {
		if (printer.connect(device)) {
			try {
				printer.initialize();
				// An empty bill title prints no row.
				if(!"".equals(app.getBillTitle())){
					printer.printLine(app.getBillTitle());
				}
				
				printer.printLine(app.getStoreName());				
				
				// Each part prints only when it is non-null and non-empty, in the order street,
				// city, state, country, phone.
				if (app.getPrintStoreAddress()) {
					// print store address
					if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
						printer.printLine(app.getStoreStreet());
					}

					if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
						printer.printLine(app.getStoreCity());
					}

					if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
						printer.printLine(app.getStoreState());
					}

					if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
						printer.printLine(app.getStoreCountry());
					}

					if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
						printer.printLine(app.getStorePhone());
					}
				}
				
				// Full-width 32-character rules and padded rows are passed to write, while shorter
				// text goes through printLine.
				printer.write("================================".getBytes());
				
				if (app.getPrintStoreTax()) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
				}
								
				printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
				
				printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
				
				if (sales.getPartner() != null) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": "
							+ sales.getPartner().getName());
				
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

				printer.write("================================".getBytes());

				if (copy) {
					String sCaption = "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *";
					// Centres the banner: with a 12-character copy label the caption is 24 long
					// and gets (32 - 24) / 2 = 4 leading spaces.
					String sGap = repeat(" ", (32 - sCaption.length()) / 2);
					printer.printLine(sGap + sCaption);
					printer.write("================================".getBytes());
				}

				for (Sales.Line line : sales.getLines()) {
					
					if (app.getPrintItemCode()) {
						printer.printLine(line.getArticle().getItemCode());
					}
					
					String article = line.getArticle().getDescription();
					
					// A 70-character description goes out as two 32-character chunks through write
					// and a 6-character tail through printLine; a chunk of exactly 32 also goes
					// through write.
					while (article.length() > 0) {
						String sTemp;
						if (article.length() > 32) {
							sTemp = article.substring(0, 32);
							article = article.substring(32);
							printer.write(sTemp.getBytes());
						} else if (article.length() == 32) {
							printer.write(article.getBytes());
							article = "";
						} else {
							printer.printLine(article);
							article = "";
						}
					}

					// If quantity formats as 2, unit is "pcs" and price formats as 5.00, the
					// caption "  2 pcs x 5.00" is 14 characters, so a gross of 10.00 gets a gap of
					// 32 - 14 - 5 = 13.
					String sCaption = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x "
							+ app.getAmountFormat().format(line.getPrice());
					String sGap = repeat(" ", 32 - sCaption.length()
						- app.getAmountFormat().format(line.getGrossAmount()).length());
					String sAmount = app.getAmountFormat().format(line.getGrossAmount());
					printer.write((sCaption + sGap + sAmount).getBytes());

					// The discount row appears only for a non-zero discount, with the amount in
					// brackets after the label.
					if (line.getDiscount() != 0) {
						String sLabel = app.getResources().getString(R.string.text_receipt_discount)
								+ " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
						printer.printLine(sLabel);
					}

					if(app.getPrintTaxPerItem()) {
						// The per-item tax row is skipped when the tax is within 0.0001 of zero.
						if(!(Math.abs(line.getTax()) < 0.0001)) {
							String sText = app.getResources().getString(R.string.text_receipt_tax)
									+ ": " + app.getAmountFormat().format(line.getTax());
							printer.printLine(sText);
						}

					}

					if (app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
						// The "*) " marker is prepended before splitting, so only the first note
						// line carries it, and each line wraps at 32 characters.
						for (String text : ("*) " + line.getNote()).split("\n")) {
							while (!text.isEmpty()) {
								String textTemp;
								if (text.length() > 32) {
									textTemp = text.substring(0, 32);
									text = text.substring(32);
								} else {
									textTemp = text;
									text = "";
								}
								printer.printLine(textTemp);
							}
						}
					}
					
				}

				// totals
				printer.write("================================".getBytes());
				String sCaption = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
				String sGap = repeat(" ", 32 - sCaption.length()
						- app.getAmountFormat().format(sales.getGrossAmount()).length());
				String sAmount = app.getAmountFormat().format(sales.getGrossAmount());
				// The gross row prints only when gross differs from net, or tax or the service
				// charge is non-zero, each tested against a 0.0001 tolerance.
				if(!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001)
				|| !(Math.abs(sales.getTax()) < 0.0001)
				|| !(Math.abs(sales.getServiceCharge()) < 0.0001)){
					printer.write((sCaption + sGap + sAmount).getBytes());
				}

				sCaption = app.getResources().getString(R.string.text_receipt_discount)
				+ ": ";
				// The shown discount is gross minus net minus discount total, and the 2 subtracted
				// reserves room for the brackets; with a 10-character caption and 10.00, the gap
				// is 32 - 10 - 5 - 2 = 15, filling 32 with "(10.00)".
				String discGap = repeat(" ", 32 - sCaption.length()
						- app.getAmountFormat().format((sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal())).length()-2);
				sAmount = "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) + ")";
				if(!(Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001)){
					String disc = sCaption + discGap + sAmount;
					printer.write(disc.getBytes());
				}

				sCaption = app.getResources()
				.getString(R.string.text_receipt_discount_total)
						+ ": ";
				// Same bracketed layout for the document-level discount total, printed only when
				// non-zero.
				discGap = repeat(" ", 32 - sCaption.length()
				- app.getAmountFormat().format(sales.getDiscTotal()).length()-2);
				sAmount = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
				if(!(Math.abs(sales.getDiscTotal()) < 0.0001)){
					String disc = sCaption + discGap + sAmount;
					printer.write(disc.getBytes());
				}

				// The service charge label comes from the device store settings instead of a
				// string resource.
				sCaption = app.getDeviceStore().getServiceChargeText() + ": ";
				discGap = repeat(" ", 32 - sCaption.length() - app.getAmountFormat().format(sales.getServiceCharge()).length());
				sAmount = app.getAmountFormat().format(sales.getServiceCharge());
				if(!(Math.abs(sales.getServiceCharge()) < 0.0001)){
					String disc = sCaption + discGap + sAmount;
					printer.write(disc.getBytes());
				}

				
				
				sCaption = app.getResources()
						.getString(R.string.text_receipt_tax) + ": ";
				// The tax row combines item tax and service-charge tax into one figure.
				sGap = repeat(" ", 32 - sCaption.length()
						- app.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax()).length());
				sAmount = app.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax());
				if(!(Math.abs(sales.getTax()+sales.getServiceChargeTax()) < 0.0001)){
					printer.write((sCaption + sGap + sAmount).getBytes());
				}

				sCaption = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				// The total row always prints, and the currency code plus its space counts toward
				// the gap so the amount stays right-aligned.
				sGap = repeat(" ", 32 - sCaption.length()
						- (app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount())).length());
				String sCurrency = app.getCurrencyCode() + " ";
				sAmount = sCurrency + app.getAmountFormat().format(sales.getTotalAmount());
				printer.write((sCaption + sGap + sAmount).getBytes());

				sCaption = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				// Total quantity follows its caption after a single space instead of being
				// right-aligned.
				sGap = repeat(" ", 1);
				sAmount = app.getQuantityFormat().format(sales.getTotalQuantity());
				printer.printLine(sCaption + sGap + sAmount);
				// Three rows of 32 spaces follow the totals before the final flush.
				printer.write(repeat(" ", 32).getBytes());

				printer.write(repeat(" ", 32).getBytes());

				printer.write(repeat(" ", 32).getBytes());

				printer.flush();

				

			} catch (Exception e) {
				// Failures are only logged, and the disconnect below is still scheduled because it
				// follows the catch.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			// release the printer after giving it time to finish
			new Thread(new Runnable(){
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						e.printStackTrace();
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
	 * Appends s the given number of times, so zero or a negative count yields an empty string and
	 * an over-long row gets no padding.
	 */
	public String repeat(String s, int times) {
		int n;
		StringBuilder sb = new StringBuilder();
		for (n = 1; n <= times; n++) {
			sb.append(s);
		}
		return sb.toString();
	}

	public void setCopy(boolean copy){
		this.copy = copy;
	}

}
