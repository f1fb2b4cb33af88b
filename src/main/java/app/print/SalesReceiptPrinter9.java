/*
 * Prints a QR payment slip for a Sales document on a 48-column Bluetooth printer. printReceipt
 * connects, prints the store header with the optional address and tax lines, and then a centered
 * prompt. Next come the QR image decoded from qrImageData with its caption, the right-aligned
 * total amount and centered footer lines. The QR data and caption come from their setters, which
 * are called before printReceipt. The disconnect runs on a background thread after a delay, so
 * printReceipt returns before the printer is released.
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

public class SalesReceiptPrinter9 {

	private final Sales sales;
	private final BluetoothDevice device;
	private BluetoothPrinter printer;
	private final iReapApplication app;
	private String qrCaption = "";
	private String qrImageData = "";
	
	
	public SalesReceiptPrinter9(BluetoothDevice device, Sales sales, iReapApplication app) {
			this.device = device;
			this.sales = sales;
			this.app = app;
			printer = new BluetoothPrinter();
	}

	/**
	 * Stretches to exactly width x height without keeping the aspect ratio. For example, 200x100
	 * to 384x384 scales by 1.92 and 3.84. The input is recycled unless it is returned as is, so
	 * callers must not use bm afterwards.
	 */
	public Bitmap scaleBitmap(Bitmap bm, int width, int height) {
	    int wd = bm.getWidth();
	    int ht = bm.getHeight();
	        Matrix matrix = new Matrix();
	    float scaleWidth = ((float) width) / wd;
	    float scaleHeight = ((float) height) / ht;
	    matrix.postScale(scaleWidth, scaleHeight);
	    // Passing false turns off bilinear filtering, so pixels are copied without smoothing and
	    // the QR modules keep hard edges.
	    Bitmap scaledBitmap = Bitmap.createBitmap(bm, 0, 0, wd, ht, matrix, false);
	    // createBitmap can hand back bm itself, for example when the size already matches. In that
	    // case bm is the result and must not be recycled.
	    if (scaledBitmap != bm) {
	        bm.recycle();
	    }
	    return scaledBitmap;
	}
	
	public void printReceipt() {
		if (printer.connect(device)) {
			try {
				printer.init();
				printer.printLine(app.getStoreName());
				if (app.getPrintStoreAddress()) {
					// Each address part prints on its own line and is skipped when null or empty.
					if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
						printer.printLine(app.getStoreStreet()); //Street 
					}
					if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
						printer.printLine(app.getStoreCity()); //City 						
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

				
				
	
				printer.printLine("================================================");
				if (app.getPrintStoreTax()) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax()); //Tax ID
				}
				printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate())); //Date							
				if (sales.getPartner() != null) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName()); //Customer
				}
				printer.printLine("================================================");
				
				
				printer.printLine(" ");
				
				// Centered text below gets (48 - length) / 2 leading spaces, so a 20-character
				// text gets 14. Text wider than 48 gets none.
				int maxWidth = 48;
				String text = repeatString(" ", (maxWidth - this.app.getResources().getString(R.string.text_bill_qris_please_scan).length()) / 2) + this.app.getResources().getString(R.string.text_bill_qris_please_scan);
				printer.printLine(text);
				
				
				Bitmap bitmap = null;
                try {
					// Keeps only what follows the first comma, which drops a prefix such as
					// "data:image/png;base64,". With no comma, indexOf gives -1 and the whole
					// string is decoded.
					byte[] decodedString = Base64.decode(qrImageData.substring(qrImageData.indexOf(",") + 1),
				            Base64.DEFAULT);
				    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				    
				    bitmap =  decodedByte;
				    
				    // The image is stretched to 384 x 384 dots whatever its own size.
				    bitmap = scaleBitmap(bitmap,384,384);
				    
					printer.printBitmap(bitmap);
					text = repeatString(" ", (maxWidth - qrCaption.length()) / 2) + this.qrCaption;
					printer.printLine(text);
					
				} catch (Exception e) {
					// A decode or print failure here loses only the QR image and caption; the rest
					// of the receipt still prints.
					e.printStackTrace();
				} finally {
				    // At this point bitmap holds the scaled copy. The unscaled one was already
				    // recycled inside scaleBitmap whenever a new bitmap was made.
				    if (bitmap != null) {
				        bitmap.recycle();
				    }
				}
				
				printer.printLine(" ");
				
				//Total amount
				String totalText =  this.app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				int totalTextLength = totalText.length();
				String amountText = this.app.getCurrencyCode() +  " " + this.app.getAmountFormat().format(this.sales.getTotalAmount());
				// Right-aligns the amount to exactly 48 characters, which is why it is sent with
				// write and no line break. A 7-character label and a 10-character amount get 31
				// spaces.
				totalText += repeatString(" ", maxWidth - totalTextLength - amountText.length()) + amountText;
				printer.write(totalText.getBytes());
				//Total amount				
				
				printer.printLine("");
				printer.printLine("");
				
				text = repeatString(" ", (maxWidth - this.app.getResources().getString(R.string.text_bill_qris_not_proof).length()) / 2) + this.app.getResources().getString(R.string.text_bill_qris_not_proof);
				printer.printLine(text);
                
				printer.printLine("");

				String powered = "* * * " + this.app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
				text = repeatString(" ", (maxWidth - powered.length()) / 2) + powered;
				printer.printLine(text);

				printer.printLine("");
				printer.printLine("");
				
				printer.flush();

				
			} catch (Exception e) {
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			}
			
			// give the printer time to finish before disconnecting
			new Thread(new Runnable() {

			    @Override
			    public void run() {
			    	try {
			    		// printReceipt has already returned by now. About five seconds later this
			    		// thread disconnects and clears printer, even if printing failed.
			    		Thread.sleep(5000);
			    	} catch (Exception ex) {
			    		ex.printStackTrace();
			    	}
			    	printer.disconnect(); //disconnect
					printer = null;
			    }
			}).start();
			
		} else {
			Log.e(this.getClass().getName(), "cannot connect to printer");
			
		}

	}

	public String repeatString(String doThis, int times){
	    StringBuilder sb = new StringBuilder();
	    for (int i = 1; i <= times; i++)
	        sb.append(doThis);
	    return sb.toString();
	}

	/**
	 * Base64 image data, optionally preceded by a prefix that ends in a comma.
	 */
	public void setQrImageData(String qrImageData) {
		this.qrImageData = qrImageData;
	}

	public void setQrCaption(String qrCaption) {
		this.qrCaption = qrCaption;
	}
}
