/*
 * Prints the same QR payment slip as the wide version, but laid out on 32-column lines.
 * printReceipt connects and prints the store header, the optional address and tax lines, a
 * centered prompt, and the decoded QR image with its caption. It then adds the right-aligned total
 * and centered footer lines. Separators go out with write, since 32 characters fill a row. The QR
 * data and caption come from their setters before printing, and a background thread disconnects
 * after a delay.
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

public class SmallSalesReceiptPrinter {

	private final Sales sales;
	private final BluetoothDevice device;
	private BluetoothPrinter printer;
	private final iReapApplication app;
	private String qrCaption = "";
	private String qrImageData = "";

	
	
	public SmallSalesReceiptPrinter(BluetoothDevice device, Sales sales, iReapApplication app) {
			this.device = device;
			this.sales = sales;
			this.app = app;
			printer = new BluetoothPrinter();
	}

	
	/**
	 * Scales each axis on its own to the exact target size. A 300x150 image at 384x384 scales by
	 * 1.28 and 2.56. Recycles bm unless it is returned as is, so only the returned bitmap may be
	 * used.
	 */
	public Bitmap scaleBitmap(Bitmap bm, int width, int height) {
	    int wd = bm.getWidth();
	    int ht = bm.getHeight();
	        Matrix matrix = new Matrix();
	    float scaleWidth = ((float) width) / wd;
	    float scaleHeight = ((float) height) / ht;
	    matrix.postScale(scaleWidth, scaleHeight);
	    // false disables bilinear filtering, so scaled pixels stay unblended and the QR code keeps
	    // sharp edges.
	    Bitmap scaledBitmap = Bitmap.createBitmap(bm, 0, 0, wd, ht, matrix, false);
	    // When no new bitmap was needed, createBitmap returns bm itself, and recycling it would
	    // destroy the result.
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
					// Each store address part gets its own line and is left out when null or
					// empty.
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
							
				//Separator
				printer.write("================================".getBytes());
				if (app.getPrintStoreTax()) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax()); //Tax ID
				}
				printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate())); //Date							
				if (sales.getPartner() != null) {
					printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName()); //Customer
				}
				//Separator
				printer.write("================================".getBytes());
	
				
				
				printer.printLine(" ");
				
				// Centering below uses (32 - length) / 2 leading spaces, so a 20-character text
				// gets 6. Text longer than 32 gets no padding.
				int maxWidth = 32;
				String text = repeatString(" ", (maxWidth - this.app.getResources().getString(R.string.text_bill_qris_please_scan).length()) / 2) + this.app.getResources().getString(R.string.text_bill_qris_please_scan);
				printer.printLine(text);
				
				
				Bitmap bitmap = null;
                try {
					// Decodes only the part after the first comma, so a data-URI style prefix is
					// ignored. With no comma, indexOf returns -1 and the full string is decoded.
					byte[] decodedString = Base64.decode(qrImageData.substring(qrImageData.indexOf(",") + 1),
				            Base64.DEFAULT);
				    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				    
				    bitmap =  decodedByte;
				    
				    // Forced to 384 x 384 dots, the same size the wide receipt uses.
				    bitmap = scaleBitmap(bitmap,384,384);
				    
					printer.printBitmap(bitmap);
					text = repeatString(" ", (maxWidth - qrCaption.length()) / 2) + this.qrCaption;
					printer.printLine(text);
					
				} catch (Exception e) {
					// A failure in decoding or printing the image skips only the QR and caption;
					// the following lines still print.
					e.printStackTrace();
				} finally {
				    // This is the scaled bitmap, since scaleBitmap already recycled the decoded
				    // original whenever it made a copy.
				    if (bitmap != null) {
				        bitmap.recycle();
				    }
				}
				
				
				printer.printLine(" ");
				
				//Total amount
				String totalText =  this.app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				int totalTextLength = totalText.length();
				String amountText = this.app.getCurrencyCode() +  " " + this.app.getAmountFormat().format(this.sales.getTotalAmount());
				// Pads the amount so the row is exactly 32 characters and can be written without a
				// line break. A 7-character label and a 10-character amount get 15 spaces.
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
			    		// The caller is not blocked. This thread waits about five seconds, then
			    		// disconnects and clears printer, whether or not printing succeeded.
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
	 * Expected to be Base64 image data, with any prefix ending in a comma.
	 */
	public void setQrImageData(String qrImageData) {
		this.qrImageData = qrImageData;
	}

	public void setQrCaption(String qrCaption) {
		this.qrCaption = qrCaption;
	}
}
