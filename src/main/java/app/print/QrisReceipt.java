/*
 * Prints a QRIS payment slip on a Bluetooth printer through PrinterInstance, laid out for 32
 * columns. The constructor opens the connection at once and stores the outcome in connected.
 * setQrImage and setQrCaption have to be called before printReceipt, which prints the store
 * header, date and customer, the decoded QR bitmap with its caption, the total and the footer
 * lines. printReceipt closes the printer and sets the field to null, so printing again on the same
 * instance needs connectPrinter first.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import app.printer.PrinterConstants.Alignment;
import app.printer.PrinterInstance;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.util.Date;

public class QrisReceipt {
	
	private final iReapApplication app;
	private final Sales sales;
	public PrinterInstance printer;
	
	/**
	 * Base64 image text, with or without a data URI prefix; stays empty until setQrImage is
	 * called.
	 */
	private String qrImage = "";
	private String qrCaption = "";
	
	/**
	 * Set only by connectPrinter; printReceipt prints nothing and only logs when this is false.
	 */
	private boolean connected;
	
	public QrisReceipt(BluetoothDevice device, Sales sales, iReapApplication app) {
		this.sales = sales;
		this.app = app;
		connectPrinter(device);
	}
	
	/**
	 * Replaces the printer field on each call and records whether openConnection succeeded, which
	 * is the only thing printReceipt checks before printing.
	 */
	public void connectPrinter(BluetoothDevice printerDevice) {
        printer = PrinterInstance.getInstance(printerDevice, null);
        new StringBuilder().append("Mulai Connect").append(new Date().toString());
		connected = printer.openConnection();
        new StringBuilder().append("Sudah Connect").append(new Date().toString());
		printer.flush();
	}
	
	/**
	 * Scales width and height independently, so aspect ratio is not kept. For example, 300x200 to
	 * 384x384 scales by 1.28 and 1.92. The source bitmap is recycled unless it is the one returned,
	 * so callers must not use it afterwards.
	 */
	public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
		int width = bitmapToScale.getWidth();
		int height = bitmapToScale.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap bitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, matrix, false);
		if (bitmap != bitmapToScale) {
			bitmapToScale.recycle();
		}
		return bitmap;
	}
	
	public void printReceipt() {
		if (connected) {
			try {
                new StringBuilder().append("Dalam Print").append(new Date().toString());
				printer.sendEscape(0xD, 0);

				// The store name and each address part end with an explicit "\n", because
				// printText adds no line feed of its own.
				printer.printText(app.getStoreName());
				printer.printText("\n");
				if (app.getPrintStoreAddress()) {
					if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
						printer.printText(app.getStoreStreet());
						printer.printText("\n");
					}
					if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
						printer.printText(app.getStoreCity());
						printer.printText("\n");
					}
					if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
						printer.printText(app.getStoreState());
						printer.printText("\n");
					}
					if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
						printer.printText(app.getStoreCountry());
						printer.printText("\n");
					}
					if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
						printer.printText(app.getStorePhone());
						printer.printText("\n");
					}	
				}
				printer.printText("================================");
				printer.printText("\n");
				
				if (app.getPrintStoreTax()) {
					printer.printText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
					printer.printText("\n");
				}
				
				printer.printText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
				printer.printText("\n");
				
				if (sales.getPartner() != null) {
					printer.printText(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
					printer.printText("\n");
				}

				printer.printText("================================");
				printer.printText("\n");
				printer.printText("\n");
				
				String captext = app.getResources().getString(R.string.text_bill_qris_please_scan);
				// Centers by padding half the free columns on the left, using integer division: a
				// 21-character caption gets (32 - 21) / 2 = 5 spaces. A caption longer than 32
				// gives a negative count, and repeat then returns an empty string, so the text
				// starts at the left edge.
				String captionFS = repeat(" ", (32 - captext.length()) / 2);
				printer.printText(captionFS + app.getResources().getString(R.string.text_bill_qris_please_scan));
				printer.printText("\n");
				
				Bitmap bitmap = null;
				try {
					// the image is a data URI; decode the part after the comma
					byte[] img = Base64.decode(qrImage.substring(qrImage.indexOf(",") + 1), Base64.DEFAULT);
					bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
					// The decoded image is stretched to 384x384 whatever its shape. scaleBitmap
					// recycles the decoded original, and the finally block recycles the scaled
					// copy after printing.
					bitmap = scaleBitmap(bitmap, 384, 384);
					printer.printBitmap(bitmap, Alignment.CENTER, 0, false);
					printer.printText("\n");
					
					String qrcaption = qrCaption;
					captionFS = repeat(" ", (32 - qrcaption.length()) / 2);
					printer.printText(captionFS + qrcaption);
					printer.printText("\n");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
				printer.printText("\n");
				String grandtotal = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				int spc = 32 - grandtotal.length();
				String price = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				// Right-aligns the amount in 32 columns: "Total: " (7) leaves 25, and "IDR
				// 150,000" (11) gets 14 spaces, so 7 + 14 + 11 = 32. An amount wider than 25 gets
				// no padding.
				String amtDue = grandtotal + repeat(" ", spc - price.length()) + price;
				printer.printText(amtDue);
				printer.printText("\n");
				printer.printText("\n");
				printer.printText("\n");
				String receiptlike = app.getResources().getString(R.string.text_bill_qris_not_proof);
				String csfs = repeat(" ", (32 - receiptlike.length()) / 2);
				printer.printText(csfs + app.getResources().getString(R.string.text_bill_qris_not_proof));
				printer.printText("\n");
				String csfsPowered = repeat(" ", (32 - ("* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *").length()) / 2);
				printer.printText(csfsPowered + "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *");
				printer.printText("\n");
				printer.printText("\n");
				printer.printText("\n");
				printer.printText("\n");
				printer.printText("\n");
				printer.printText("\n");
				printer.printText("\n");
			} catch (Exception e) {
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			// The printer is closed and dropped after every attempt, whether or not the slip
			// finished.
			printer.close();
			printer = null;
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	
	/**
	 * Returns str repeated n times. If n is zero or negative, the loop does not run and the result
	 * is "".
	 */
	public String repeat(String str, int n) {
		StringBuilder builder = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			builder.append(str);
		}
		return builder.toString();
	}

	public void setQrImage(String qrImage) {
		this.qrImage = qrImage;
	}

	public void setQrCaption(String qrCaption) {
		this.qrCaption = qrCaption;
	}
	
}
