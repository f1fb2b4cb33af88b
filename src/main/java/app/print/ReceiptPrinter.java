/*
 * Prints a sales payment slip over Bluetooth on a 32-character line. It writes the store header
 * and optional address, tax id, date and customer, then a centered prompt, a QR image, its
 * caption, the total amount and closing lines. The QR image and caption are set through the
 * setters before printReceipt. printReceipt connects, writes everything, then disconnects five
 * seconds later on a separate thread. scaleBitmap sizes the image and repeat builds the padding.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

public class ReceiptPrinter {

	private final BluetoothDevice device;
	private final Sales sales;
	private final iReapApplication app;
	/**
	 * Both default to empty. qrImage is expected as a data URI whose Base64 payload follows the
	 * first comma.
	 */
	private String qrCaption = "";
	private String qrImage = "";
	/**
	 * Not final because the disconnect thread sets it to null after printing, so call printReceipt
	 * only once per instance.
	 */
	private BluetoothPrinter printer;



	public ReceiptPrinter(BluetoothDevice device, Sales sales, iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		printer = new BluetoothPrinter();
	}

	/**
	 * Recycles bm unless it is returned as is, so the caller must not use it afterwards. The x and
	 * y scales are separate, so the aspect ratio is not kept.
	 */
	public Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) newWidth) / (float) width;
		float scaleHeight = ((float) newHeight) / (float) height;
		matrix.postScale(scaleWidth, scaleHeight);
		// createBitmap can return bm itself when no change is needed. That is why bm is recycled
		// only when a different bitmap comes back.
		Bitmap mBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		if (mBitmap != bm) {
			bm.recycle();
		}
		return mBitmap;
	}

	/**
	 * If connect fails, an error is logged and nothing prints. An exception while writing is
	 * logged, and the disconnect still runs.
	 */
	public void printReceipt() {
		if (printer.connect(device)) {
			try {
				printer.initialize();
				printer.printLine( app.getStoreName());
				if (app.getPrintStoreAddress()) {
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
				printer.write(("================================").getBytes());
				if (app.getPrintStoreTax()) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
				}
				printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": "
						+ app.getDateFormat().format(sales.getDocDate()));
				if (sales.getPartner() != null) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": "
							+ sales.getPartner().getName());
				}
				printer.write(("================================").getBytes());

				printer.printLine(" ");
				StringBuilder sb = new StringBuilder();
				int width = 32;
				String temp = app.getResources().getString(R.string.text_bill_qris_please_scan);
				// Centering: padding is (32 - length) / 2 with integer division, so a 20-character
				// text gets 6 spaces. A text longer than 32 gives a negative count and no padding.
				int len = width - temp.length();
				len = len / 2;
				sb.append(repeat(" ", len));

				printer.printLine( sb.toString() + app.getResources().getString(R.string.text_bill_qris_please_scan));

				Bitmap bitmapQris = null;
				try {
					// the image is a data URI; only the part after the comma is Base64
					byte[] imageAsBytes = Base64.decode(
							qrImage.substring(qrImage.indexOf(",") + 1), Base64.DEFAULT);

					bitmapQris = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
					// Scaled to 384 by 384 whatever the source size. scaleBitmap recycles the
					// decoded original.
					bitmapQris = scaleBitmap(bitmapQris, 384, 384);
					printer.printBitmap(bitmapQris);

					sb = new StringBuilder();
					len = width - qrCaption.length();
					len = len / 2;
					sb.append(repeat(" ", len));
					printer.printLine(sb.toString() + qrCaption);

				} catch (Exception e) {
					// An image that is missing or does not decode ends up here. The QR block and
					// its caption are skipped, but the rest of the receipt still prints.
					e.printStackTrace();
				} finally {
					// Frees the scaled bitmap once it has been printed or has failed.
					if (bitmapQris != null)
						bitmapQris.recycle();
				}

				printer.printLine(" ");

				String first = app.getResources().getString(R.string.text_receipt_totalamount)  + ": ";
				String second = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				width =  32;
				// Right-aligns the amount: spaces = 32 - first.length() - second.length(). A
				// 7-character label and a 9-character amount get 16 spaces. When together they
				// exceed 32, the count is negative and repeat adds none.
				len = width -  first.length();
				int spaceLen = len - second.length();
				String spaces = repeat(" ", spaceLen);

				temp = first + spaces + second;
				printer.write(temp.getBytes());

				printer.printLine( "");
				printer.printLine( "");

				sb = new StringBuilder();
				temp = app.getResources().getString(R.string.text_bill_qris_not_proof);
				len = width - temp.length();
				len = len / 2;
				sb.append(repeat(" ", len));

				printer.printLine(sb.toString() + app.getResources().getString(R.string.text_bill_qris_not_proof));

				printer.printLine( "");

				sb = new StringBuilder();
				temp = "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
				len = width - temp.length();
				len = len / 2;
				sb.append(repeat(" ", len));

				printer.printLine(sb.toString() + "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *");

				printer.printLine( "");
				printer.printLine( "");
				printer.printLine( "");

				printer.finishPrint();

			} catch (Exception e) {
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}

			// The 5000 ms wait runs on its own thread, so printReceipt returns without blocking
			// while the printer stays connected.
			new Thread(new Runnable() {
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
	 * Returns s repeated i times. Zero or a negative i gives an empty string.
	 */
	public String repeat(String s, int i) {
		StringBuilder stringbuilder = new StringBuilder();
		for (int j = 1; j <= i; j++)
			stringbuilder.append(s);

		return stringbuilder.toString();
	}


	public void setQrImage(String qrImageBase64) {
		this.qrImage = qrImageBase64;
	}

	public void setQrCaption(String qrCaption) {
		this.qrCaption = qrCaption;
	}

}
