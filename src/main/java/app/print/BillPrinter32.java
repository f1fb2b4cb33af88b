/*
 * Prints a sales bill with a QR image to a Bluetooth printer, laid out for 32-character lines. The
 * caller constructs it with a device, a sale and the app, sets QR data and footer through the
 * setters, and then calls print(). print() connects and sends the store header, tax ID, date and
 * customer, a centered prompt, the QR image and footer, a right-aligned total and centered closing
 * lines. After flushing, it starts a thread that closes the connection five seconds later.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import bluetooth.BluetoothPrinter;

public class BillPrinter32 {

	private BluetoothPrinter printer;

	/**
	 * Base64 image data, optionally after a prefix ending in a comma. When it is left empty,
	 * decoding fails inside the QR try block, so only the QR image and footer are lost.
	 */
	private String qrData = "";

	/**
	 * Centered under the QR image; it is skipped if that image fails to print.
	 */
	private String footer = "";

	private final BluetoothDevice device;

	private final Sales sales;

	private final iReapApplication app;

	public BillPrinter32(BluetoothDevice device, Sales sales,
			iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.printer = new BluetoothPrinter();
	}

	/**
	 * Scales each axis on its own, so a non-square source loses its aspect ratio. The source is
	 * recycled here unless it is itself returned, so callers must use only the returned bitmap.
	 */
	public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
		int width = bitmapToScale.getWidth();
		int height = bitmapToScale.getHeight();

		Matrix scaleMatrix = new Matrix();
		// A 200 by 100 source scaled to 384 by 384 gets factors 1.92 and 3.84.
		scaleMatrix.postScale((float) newWidth / width,
				(float) newHeight / height);

		Bitmap scaledBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, width,
				height, scaleMatrix, false);
		if (scaledBitmap != bitmapToScale) {
			bitmapToScale.recycle();
		}

		return scaledBitmap;
	}

	public void print() {
		// On failure the method only logs; it neither throws nor schedules a close.
		if (printer.connect(device)) {
			try {
				this.printer.init();
				this.printer.printLine(app.getStoreName());
				if (app.getPrintStoreAddress()) {
					if (app.getStoreStreet() != null
							&& !"".equals(app.getStoreStreet())) {
						this.printer.printLine(app.getStoreStreet());
					}
					if (app.getStoreCity() != null
							&& !"".equals(app.getStoreCity())) {
						this.printer.printLine(app.getStoreCity());
					}
					if (app.getStoreState() != null
							&& !"".equals(app.getStoreState())) {
						this.printer.printLine(app.getStoreState());
					}
					if (app.getStoreCountry() != null
							&& !"".equals(app.getStoreCountry())) {
						this.printer.printLine(app.getStoreCountry());
					}
					if (app.getStorePhone() != null
							&& !"".equals(app.getStorePhone())) {
						this.printer.printLine(app.getStorePhone());
					}
				}
				// 32 '=' characters fill one line and are sent with write rather than printLine.
				this.printer.write("================================".getBytes());
				if (app.getPrintStoreTax()) {
					this.printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id)+": "
							+ app.getStoreTax());
				}
				this.printer.printLine(app.getResources().getString(R.string.text_receipt_date)+": "
						+ this.app.getDateFormat()
								.format(sales.getDocDate()));

				if (sales.getPartner() != null) {
					this.printer.printLine(app.getResources().getString(R.string.text_receipt_customer)+": "
							+ sales.getPartner().getName());
				}
				this.printer.write("================================".getBytes());
				this.printer.printLine(" ");
				// Centering uses (32 - length) / 2 with integer division: a 20-character prompt
				// gets 12 / 2 = 6 spaces. At 32 characters or more the count is zero or negative
				// and repeat adds nothing.
				String whitespace = repeat(" ", (32 - (app.getResources().getString(R.string.text_bill_qris_please_scan).length())) / 2);
				this.printer.printLine(whitespace+app.getResources().getString(R.string.text_bill_qris_please_scan));
				//qr code
				Bitmap bitmap = null;

				try {
					// The text after the first comma is decoded, so "prefix,payload" yields
					// "payload"; when indexOf finds no comma it returns -1 and the whole string is
					// decoded.
					byte[] decodedBytes = Base64.decode(qrData.substring(qrData.indexOf(",")+1), Base64.DEFAULT);
					// A null result for undecodable bytes makes scaleBitmap throw, and the catch
					// below handles it.
					bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
					// The decoded source is recycled inside scaleBitmap, so from here only the
					// scaled copy is live.
					bitmap = scaleBitmap(bitmap, 384, 384);
					this.printer.printImage(bitmap);
					whitespace = repeat(" ", (32 - (footer.length())) / 2);
					this.printer.printLine(whitespace+this.footer);
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					if(bitmap!=null) {
						bitmap.recycle();
					}
				}
				//end qr code

				this.printer.printLine(" ");
				String label = app.getResources().getString(R.string.text_receipt_totalamount)+": ";
				// The total is right-aligned. For a 7-character label and a 10-character price, 32
				// - 7 - 10 = 15 spaces pad the line to exactly 32. A negative count adds no
				// spaces, so the line is longer than 32.
				int spaceLength = 32 - label.length();
				String price = app.getCurrencyCode() + " "
						+ app.getAmountFormat().format(sales.getTotalAmount());
				spaceLength = spaceLength - price.length();
				String text = label+repeat(" ", spaceLength) + price;
				this.printer.write(text.getBytes());
				this.printer.printLine("");
				this.printer.printLine("");
				whitespace = repeat(" ", (32 - (app.getResources().getString(R.string.text_bill_qris_not_proof).length())) / 2);
				this.printer.printLine(whitespace+app.getResources().getString(R.string.text_bill_qris_not_proof));
				this.printer.printLine("");
				String s = "* * * "+this.app.getResources().getString(R.string.text_bill_powered_by_ireap)+" * * *";
				whitespace = repeat(" ", (32 - (s.length())) / 2);
				this.printer.printLine(whitespace+s);
				this.printer.printLine("");
				this.printer.printLine("");

				this.printer.flush();
			} catch (Exception e) {
				// Only the message is logged, and a null message prints as "null"; the close
				// thread still starts afterwards.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			// The connection closes five seconds later on another thread, whether or not printing
			// succeeded. Once it runs the field is null, so this instance must not print again.
			new Thread(new Runnable() {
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
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Appends text count times; zero or negative counts yield "".
	 */
	public String repeat(String text, int count) {
		StringBuilder builder = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			builder.append(text);
		}
		return builder.toString();
	}

	public void setQrData(String qrData) {
		this.qrData = qrData;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}
}
