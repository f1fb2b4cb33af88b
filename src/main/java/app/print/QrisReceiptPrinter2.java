/*
 * Prints a QRIS payment slip on a Bluetooth receipt printer, using the sale and store settings it
 * was built with plus an image payload and caption set before printing. printQrReceipt connects to
 * the device and prints, in order, the store header, the date and customer lines, a centered
 * prompt, the decoded QR image, its caption, the right-aligned total and the closing lines, then
 * flushes. All text is laid out for 32-character lines, and repeat supplies the padding for
 * centering and right alignment. The connection closes five seconds after printing on a background
 * thread, which also clears the printer field.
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

public class QrisReceiptPrinter2 {
	private final iReapApplication app;
	private final Sales sales;
	private BluetoothPrinter printer;
	private final BluetoothDevice device;
	/**
	 * Base64 image text, optionally preceded by a header that ends in a comma; stays empty unless
	 * setQrData is called.
	 */
	private String qrData = "";
	private String qrCaption = "";
	
	public QrisReceiptPrinter2(BluetoothDevice currentDevice, Sales argSales, iReapApplication argApp) {
		device = currentDevice;
		sales = argSales;
		app = argApp;
		
		// Only the printer object is created here; no connection is opened until printQrReceipt
		// runs.
		printer = new BluetoothPrinter();
	}

	/**
	 * Each axis gets its own scale factor, so the aspect ratio can change: a 256x128 source scaled
	 * to 384x384 uses factors 1.5 and 3.0. The source is recycled unless createBitmap returned it
	 * unchanged, so callers must use only the returned bitmap afterwards.
	 */
	public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
		int width = bitmapToScale.getWidth();
		int height = bitmapToScale.getHeight();

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.postScale((float) newWidth/width, (float) newHeight/height);

		Bitmap scaledBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, scaleMatrix, false);
		// createBitmap may return the source itself when no scaling is needed
		if (scaledBitmap != bitmapToScale) {
			bitmapToScale.recycle();
		}
		return scaledBitmap;
	}
	
	public void printQrReceipt() {
		// If connect fails, nothing is printed and only an error is logged.
		if( printer.connect(device) ) {
		
			try {
				// The printer is initialised before any text is sent.
				printer.initPrinter();
			
				printer.printText(app.getStoreName());
				// Each address line is printed only when it is non-null and non-empty, so blank
				// parts leave no empty line.
				if (app.getPrintStoreAddress()) {
					if( app.getStoreStreet()!=null && !"".equals(app.getStoreStreet())){
						printer.printText(app.getStoreStreet());
					}
					
					if( app.getStoreCity()!=null && !"".equals(app.getStoreCity())){
						printer.printText(app.getStoreCity());
					}
					
					if( app.getStoreState()!=null && !"".equals(app.getStoreState())){
						printer.printText(app.getStoreState());
					}
					
					if( app.getStoreCountry()!=null && !"".equals(app.getStoreCountry())){
						printer.printText(app.getStoreCountry());
					}
					
					if( app.getStorePhone()!=null && !"".equals(app.getStorePhone())) {
						printer.printText(app.getStorePhone());
					}
				}
				// Thirty-two '=' characters fill exactly one line at the layout width used
				// throughout.
				printer.write("================================".getBytes());
				
				if (app.getPrintStoreTax()) {
					printer.printText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
				}
				
				printer.printText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
				
				if (sales.getPartner() != null) {
					printer.printText(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
				}
				
				
				printer.write("================================".getBytes());
				
				printer.printText(" ");
				
				
				// Centering pads with half the unused width, e.g. a 20-character prompt gets
				// (32-20)/2 = 6 spaces. Text longer than 32 gives a negative count, and repeat
				// then returns "", so the text starts at the left edge.
				int space = (32 - app.getResources().getString(R.string.text_bill_qris_please_scan).length()) / 2;
				printer.printText(repeat(" ", space) + app.getResources().getString(R.string.text_bill_qris_please_scan));
				
				
				Bitmap bitmap = null;
				try {
					// Everything after the first comma is kept. With no comma, indexOf returns -1,
					// so +1 gives 0 and the whole string is decoded.
					String imgData = qrData.substring(qrData.indexOf(",") + 1);
					
					byte[] decodedString = Base64.decode(imgData, Base64.DEFAULT);
					bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					
					// The image is forced to 384x384 whatever its decoded size; scaleBitmap
					// recycles the unscaled bitmap.
					bitmap = scaleBitmap(bitmap, 384, 384);
					printer.printImage(bitmap);
					
					space = (32 - qrCaption.length()) / 2;
					printer.printText(repeat(" ", space) + qrCaption);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Here bitmap holds the scaled copy, so it is the only bitmap left to recycle.
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
			
				printer.printText(" ");

				String amountLeft = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				// The amount is right-aligned to column 32. A 7-character label leaves 25 columns,
				// and a 10-character amount then gets 25-10 = 15 spaces, so the line is 7+15+10 =
				// 32.
				int amountSpace = 32 - amountLeft.length();
				String amountRight = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				amountLeft += repeat(" ", amountSpace - amountRight.length()) + amountRight;
				printer.write(amountLeft.getBytes());
				
				printer.printText("");
				printer.printText("");
				
				space = (32 - app.getResources().getString(R.string.text_bill_qris_not_proof).length()) / 2;
				printer.printText(repeat(" ", space) + app.getResources().getString(R.string.text_bill_qris_not_proof));
				printer.printText("");
				
				space = (32 - ("* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap)  + " * * *").length()) / 2;
				printer.printText(repeat(" ", space) + "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap)  + " * * *");

				// Three lines of 32 spaces are written after the footer to feed blank paper.
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());
				printer.write(repeat(" ", 32).getBytes());

				printer.flush();
			} catch(Exception e) {
				// String.valueOf turns a null exception message into the text "null" before
				// logging.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			
			// The disconnect waits five seconds on its own thread, so printQrReceipt returns
			// without waiting.
			new Thread(new Runnable() {
				@Override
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
	 * Appends text count times; a zero or negative count returns an empty string, which the
	 * centering and alignment code above depends on.
	 */
	public String repeat(String text, int count) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            b.append(text);
        }
        
       return b.toString();   
	}

	/**
	 * Must be called before printQrReceipt for the QR image to appear.
	 */
	public void setQrData(String qrData) {
		this.qrData = qrData;
	}

	/**
	 * Printed centered under the QR image, and only when the image printed without error.
	 */
	public void setCaption(String caption) {
		this.qrCaption = caption;
	}
}
