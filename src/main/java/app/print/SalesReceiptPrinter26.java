/*
 * Connects through BluetoothConnection and builds the bill text in a StringBuilder, sending a
 * raster QR image between the header and the rest. The header runs from the store name and
 * optional address through tax id, date, customer and a centred scan prompt. The QR image and
 * caption follow, then the right-aligned total, a notice, the footer and four line feeds.
 * setQrImage and setQrCaption must be called before printReceipt. When connect returns false
 * nothing is sent.
 */
package app.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

/**
 * Prints the same QR bill layout at 32 columns over Bluetooth. The text is built first and sent
 * in one write, except that the text above the QR image goes out before the image.
 */
public class SalesReceiptPrinter26 {

	private final Sales sales;

	/**
	 * Passed to BluetoothConnection for connecting and disconnecting.
	 */
	private final Context context;

	private final iReapApplication app;
	

	
	/**
	 * The result is exactly newWidth by newHeight whatever the aspect ratio. The source bitmap is
	 * recycled unless it is returned as is, so only the returned one may be used.
	 */
	public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
	    int width = bitmapToScale.getWidth();
	    int height = bitmapToScale.getHeight();

	    Matrix matrix = new Matrix();

	    matrix.postScale((float) newWidth/width, (float) newHeight/height);

	    Bitmap scaledBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, matrix, false);

	    // createBitmap may return the source itself, which is then kept rather than recycled.
	    if (scaledBitmap != bitmapToScale) {
	        bitmapToScale.recycle();
	    }

	    return scaledBitmap;
	}
	
	public SalesReceiptPrinter26(Context cxt, Sales sales, iReapApplication app) {
		this.context = cxt;
		this.sales = sales;
		this.app = app;
		
	}

	/**
	 * Printed centred under the QR image, and only when the image was written.
	 */
	private String qrCaption = "";

	/**
	 * Base64 image data. Text up to and including the first comma is skipped before decoding.
	 */
	private String qrImage = "";
	
	public void printReceipt() {
		try {
			if(BluetoothConnection.connect(context, app)) {
				StringBuilder b = new StringBuilder();
				b.append(app.getStoreName());
				b.append("\n");
				
				if(app.getPrintStoreAddress()) {
					if(app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
						b.append(app.getStoreStreet());
						b.append("\n");
					}
					if(app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
						b.append(app.getStoreCity());
						b.append("\n");
					}
					if(app.getStoreState() != null && !"".equals(app.getStoreState())) {
						b.append(app.getStoreState());
						b.append("\n");
					}
					if(app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
						b.append(app.getStoreCountry());
						b.append("\n");
					}
					if(app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
						b.append(app.getStorePhone());
						b.append("\n");
					}
				}
				
				// 32 characters, one full line at this width.
				b.append("================================");
				b.append("\n");
				
				if(app.getPrintStoreTax()) {
					b.append(app.getResources().getString(R.string.text_receipt_tax_id));
					b.append(": ");
					b.append(app.getStoreTax());
					b.append("\n");	
				}
				
				b.append(app.getResources().getString(R.string.text_receipt_date));
				b.append(": ");
				b.append(app.getDateFormat().format(sales.getDocDate()));
				b.append("\n");
				if(sales.getPartner() != null) {
					b.append(app.getResources().getString(R.string.text_receipt_customer));
					b.append(": ");
					b.append(sales.getPartner().getName());
					b.append("\n");
				}
				b.append("================================");
				b.append("\n");
				
				
				b.append("\n");
				// Centres in 32 columns: a 20-character prompt gets (32 - 20) / 2 = 6 spaces. A
				// prompt over 32 characters gets none.
				String pad = repeatText(" ", (32 - app.getResources().getString(R.string.text_bill_qris_please_scan).length()) / 2);
				b.append(pad + app.getResources().getString(R.string.text_bill_qris_please_scan));
				b.append("\n");
				
				Bitmap bitmap = null;
					try {
						// With no comma, indexOf gives -1 and the whole string is decoded.
						String encImage = qrImage.substring(qrImage.indexOf(",")  + 1);
						byte[] decodedString = Base64.decode(encImage,Base64.DEFAULT);
						bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
						// Stretched to 384 by 384 whatever the source aspect ratio.
						bitmap = scaleBitmap(bitmap, 384, 384);
						// The text so far goes out first, so the QR prints below the scan prompt.
						BluetoothConnection.write(b.toString().getBytes());
						// Clears the text just sent so the header is not written again by the
						// final write.
						b.setLength(0);
						BluetoothConnection.write(PrinterCommands.rasterImageCommand(bitmap));
						
						pad = repeatText(" ", (32 - qrCaption.length()) / 2);
						b.append(pad + qrCaption);
						b.append("\n");
					
					} catch(Exception e) {
						// If decoding or scaling fails before the flush, the header stays in b and
						// goes out with the final write, with no QR image.
						e.printStackTrace();
					} finally {
						if(bitmap != null) bitmap.recycle();
					}
				
				
				b.append("\n");
				String fgt = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				int sp = 32 - fgt.length();
				String sum = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				// Right-aligns to column 32: a 7-character label leaves sp = 25, so a 10-character
				// amount gets 15 spaces. An overlong pair gets no spaces.
				fgt += repeatText(" ", sp - sum.length()) + sum;
				b.append(fgt);
				
				b.append("\n");
				b.append("\n");
				b.append("\n");
				pad = repeatText(" ", (32 - app.getResources().getString(R.string.text_bill_qris_not_proof).length()) / 2);
				b.append(pad + app.getResources().getString(R.string.text_bill_qris_not_proof));
				
				b.append("\n");
				b.append("\n");
				String powered = "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
				// Padding is computed on the whole starred string that the next line rebuilds.
				pad = repeatText(" ", (32 - powered.length()) / 2);
				b.append(pad + "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) +
						" * * *");
				b.append("\n");
				
				
				BluetoothConnection.write(b.toString().getBytes());
				
				// Four line feeds follow the footer text.
				BluetoothConnection.write(PrinterCommands.feedLines(4));
				
				// Disconnects on the success path. The catch below disconnects after a failure.
				BluetoothConnection.disconnect(context);
			}
		} catch(Exception e) {
			// A failed connect, write or text lookup lands here. It is logged with its stack trace
			// and the connection is closed.
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
			BluetoothConnection.disconnect(context);
		}
	}
	
	/**
	 * Returns N copies of text, or an empty string when N is zero or negative.
	 */
	public String repeatText(String text, int N) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= N; i++) {
			sb.append(text);
		}
		return sb.toString();
	}

	public void setQrImage(String qrImage) {
		this.qrImage = qrImage;
	}

	public void setQrCaption(String qrCaption) {
		this.qrCaption = qrCaption;
	}
}
