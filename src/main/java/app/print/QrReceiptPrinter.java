/*
 * Prints a payment-request slip for a sale on a 32-column Bluetooth printer. The slip has a store
 * header, the date and customer, a QR image built from caller-supplied base64 data with a caption,
 * the total, and closing lines. print() connects, writes everything and flushes, then disconnects
 * from a background thread after a delay, so it returns before the link is closed. Set the QR
 * image and caption before calling print(). A failure while decoding or printing the image skips
 * the rest of that block, but the slip continues.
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

public class QrReceiptPrinter {
	private final BluetoothDevice device;

	/**
	 * Not final because the disconnect thread sets it to null after disconnecting.
	 */
	private BluetoothPrinter printer;
	/**
	 * This holds base64 image text. Everything up to and including the first comma is dropped
	 * before decoding, so a data-URL style prefix may be included.
	 */
	private String qrImageData = "";
	private String caption = "";

	private final Sales sales;
	private final iReapApplication app;

	public QrReceiptPrinter(BluetoothDevice bd, Sales sales, iReapApplication app) {
		this.device = bd;
		this.sales = sales;
		this.app = app;

		printer = new BluetoothPrinter();
	}
	/**
	 * Each axis is scaled separately. For example, a 200 x 100 source asked for 384 x 384 gets
	 * factors 1.92 and 3.84, so the aspect ratio is not kept. filter false means no bilinear
	 * smoothing. The source is recycled whenever a new bitmap is produced, so callers must not use
	 * it afterwards.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix m = new Matrix();
		m.setScale((float) wantedWidth / width, (float) wantedHeight / height);

		Bitmap output = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, false);
		// createBitmap may hand back the source itself when no scaling is needed
		if (output != bitmap) {
			bitmap.recycle();
		}
		return output;
	}

	public void print() {
		// If connect fails, nothing is printed, only a log line is written, and no disconnect is
		// scheduled.
		if (printer.connect(device)) {
			try {
				printer.initPrinter();
				printer.printText(app.getStoreName());
				// Each address part goes on its own line. Parts that are null or empty are
				// skipped, and the whole block prints only when the store-address option is on.
				if (app.getPrintStoreAddress()) {
					if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
						printer.printText(app.getStoreStreet());
					}
					if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
						printer.printText(app.getStoreCity());
					}
					if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
						printer.printText(app.getStoreState());
					}
					if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
						printer.printText(app.getStoreCountry());
					}
					if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
						printer.printText(app.getStorePhone());
					}
				}
				// This rule is 32 characters wide, the same width used by every centering and
				// padding calculation below.
				printer.printText("================================");
				if (app.getPrintStoreTax()) {
					printer.printText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
				}
				printer.printText(app.getResources().getString(R.string.text_receipt_date) + ": "
						+ app.getDateFormat().format(sales.getDocDate()));
				// The customer line is left out when the sale has no partner.
				if (sales.getPartner() != null) {
					printer.printText(app.getResources().getString(R.string.text_receipt_customer) + ": "
							+ sales.getPartner().getName());
				}
				printer.printText("================================");
				String msg;

				printer.printText(" ");
				String haltxt;
				// Centering puts half the spare width, rounded down, in front as spaces. A
				// 20-character text gets (32 - 20) / 2 = 6 spaces. Text longer than 32 gives a
				// negative count, and repeat then adds nothing.
				int halign = (32 - app.getResources().getString(R.string.text_bill_qris_please_scan).length()) / 2;
				haltxt = repeat(" ", halign);
				msg = haltxt + app.getResources().getString(R.string.text_bill_qris_please_scan);
				printer.printText(msg);

				Bitmap myBitmap = null;
				try {
					// indexOf returns -1 when there is no comma, so adding 1 starts the substring
					// at 0 and the whole string is decoded.
					byte[] bytarray = Base64.decode(this.qrImageData.substring(this.qrImageData.indexOf(",") + 1), Base64.DEFAULT);
					// decodeByteArray returns null for bytes that are not an image. scaleBitmap
					// then fails on that null, and the catch below skips the image and its
					// caption.
					myBitmap = BitmapFactory.decodeByteArray(bytarray, 0, bytarray.length);
					myBitmap = scaleBitmap(myBitmap, 384, 384);
					printer.printImage(myBitmap);
					halign = (32 - this.caption.length()) / 2;
					haltxt = repeat(" ", halign);
					msg = haltxt + this.caption;
					printer.printText(msg);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Recycle the bitmap to free the memory
					if (myBitmap != null) {
						myBitmap.recycle();
					}
				}

				printer.printText(" ");
				String lead = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				int tot_len = 32;
				String trailer = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				// The total is right-aligned in 32 columns. With a 7-character label and a
				// 12-character amount, 32 - 7 - 12 = 13 spaces go between them. If the two
				// together exceed 32, the padding is empty and the line runs over.
				msg = lead + repeat(" ", tot_len - lead.length() - trailer.length()) + trailer;
				printer.printText(msg);

				printer.printText("");
				printer.printText("");
				halign = (32 - app.getResources().getString(R.string.text_bill_qris_not_proof).length()) / 2;
				haltxt = repeat(" ", halign);
				msg = haltxt + app.getResources().getString(R.string.text_bill_qris_not_proof);
				printer.printText(msg);

				printer.printText("");
				String poweredText = app.getResources().getString(R.string.text_bill_powered_by_ireap);
				// The six-character star markers on each side are counted in the width, so the
				// whole decorated line is centered, not just the text.
				halign = (32 - ("* * * " + poweredText + " * * *").length()) / 2;
				haltxt = repeat(" ", halign);
				msg = haltxt + "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
				printer.printText(msg);
				printer.printText("");
				printer.printText("");

				// The flush happens only when everything above succeeded. An earlier exception is
				// logged, and the disconnect below still runs.
				printer.flush();
			} catch (Exception ex) {
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()), ex);
			}

			// Disconnecting happens on its own thread after a 5 s sleep, so print() returns at
			// once. If the sleep is interrupted, the exception is printed and the disconnect still
			// happens.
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
	 * Returns n copies of s joined together. An n of zero or less gives an empty string.
	 */
	public String repeat(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			sb.append(s);
		}
		return sb.toString();
	}
	public void setQrImage(String qrImage) {
		this.qrImageData = qrImage;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
}
