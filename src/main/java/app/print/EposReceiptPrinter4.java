/*
 * Lays out a 48-column QR payment bill on an Epson ePOS printer and prints it. printReceipt opens
 * the printer and calls buildReceipt, which queues the store header, tax id, date and customer, a
 * centred scan prompt, the QR image with its caption, the right-aligned total, a notice and a
 * footer. printReceipt then calls print. The image and caption come from setQrImage and
 * setQrCaption, so those must be called before printReceipt. Every line is queued as addText
 * followed by addFeed(4).
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import bluetooth2.EposPrinter;
import escpos.PrinterCommands;

public class EposReceiptPrinter4 {

	private final EposPrinter printer;

	private final Sales sales;

	private final iReapApplication app;

	/**
	 * Printed centred under the QR image, and only when the image was queued without an error.
	 */
	private String qrCaption = "";

	/**
	 * Base64 image data. Any text up to and including the first comma is dropped before decoding.
	 */
	private String qrImage = "";

	// ESC a n: left, center and right justification
	byte[] alignLeft = { 0x1b, 'a', 0x00 };
	byte[] alignCenter = { 0x1b, 'a', 0x01 };
	byte[] alignRight = { 0x1b, 'a', 0x02 };
	
	
	/**
	 * The result is exactly newWidth by newHeight, so the aspect ratio is not kept. The source
	 * bitmap is recycled here unless it is returned as is, so callers may use only the returned
	 * one.
	 */
	public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
	    int width = bitmapToScale.getWidth();
	    int height = bitmapToScale.getHeight();

	    Matrix matrix = new Matrix();

	    // The x and y factors are independent: a 200 by 100 source going to 384 by 384 gets 1.92
	    // and 3.84.
	    matrix.postScale((float) newWidth/width, (float) newHeight/height);

	    Bitmap scaledBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, matrix, false);

	    // createBitmap can hand back the source itself, which is kept in that case.
	    if (scaledBitmap != bitmapToScale) {
	        bitmapToScale.recycle();
	    }

	    return scaledBitmap;
	}
	
	public EposReceiptPrinter4(EposPrinter printer, Sales sales, iReapApplication app) {
		this.printer = printer;
		this.sales = sales;
		this.app = app;
	}
	
	/**
	 * Returns 1 and builds nothing when open does not return 0. Otherwise it builds, prints and
	 * returns 0.
	 */
	public int printReceipt() {
		int result = this.printer.open();
		if(result == 0) {
			buildReceipt();
			this.printer.print();
		}
		else return 1;
		return 0;
	}
	
	/**
	 * Only queues content on an already open printer. An EposException from any call stops the
	 * layout at that point and is only printed to the stack trace.
	 */
	public void buildReceipt() {
		try {
			this.printer.addFeed(4);

			this.printer.setTextStyle(10, 1);
			this.printer.addCommand(alignLeft);
			this.printer.addText(this.app.getStoreName());
			this.printer.addFeed(4);

			if(this.app.getPrintStoreAddress()) {
				if(this.app.getStoreStreet() != null && !"".equals(this.app.getStoreStreet())) {
					this.printer.addText(this.app.getStoreStreet());
					this.printer.addFeed(4);
				}
				if(this.app.getStoreCity() != null && !"".equals(this.app.getStoreCity())) {
					this.printer.addText(this.app.getStoreCity());
					this.printer.addFeed(4);
				}
				if(this.app.getStoreState() != null && !"".equals(this.app.getStoreState())) {
					this.printer.addText(this.app.getStoreState());
					this.printer.addFeed(4);
				}
				if(this.app.getStoreCountry() != null && !"".equals(this.app.getStoreCountry())) {
					this.printer.addText(this.app.getStoreCountry());
					this.printer.addFeed(4);
				}
				if(this.app.getStorePhone() != null && !"".equals(this.app.getStorePhone())) {
					this.printer.addText(this.app.getStorePhone());
					this.printer.addFeed(4);
				}
			}
			// 48 characters, one full line at this width.
			this.printer.addText("================================================");
			this.printer.addFeed(4);
			if(this.app.getPrintStoreTax()) {
				this.printer.addText(this.app.getResources().getString(R.string.text_receipt_tax_id) + ": " + this.app.getStoreTax());
				this.printer.addFeed(4);
			}
			
			this.printer.addText(this.app.getResources().getString(R.string.text_receipt_date) + ": " + this.app.getDateFormat().format(this.sales.getDocDate()));
			this.printer.addFeed(4);
			if(this.sales.getPartner() != null) {
				this.printer.addText(this.app.getResources().getString(R.string.text_receipt_customer) + ": " + this.sales.getPartner().getName());
				this.printer.addFeed(4);
			}
			this.printer.addText("================================================");
			this.printer.addFeed(4);
			 
			 this.printer.addText(" ");
			 this.printer.addFeed(4);
			 // Centres in 48 columns: a 20-character prompt gets (48 - 20) / 2 = 14 leading
			 // spaces. A text longer than 48 gives a negative count, and repeatText then adds no
			 // spaces.
			 String pad = repeatText(" ", (48 - this.app.getResources().getString(R.string.text_bill_qris_please_scan).length()) / 2);
			 this.printer.addText(pad + this.app.getResources().getString(R.string.text_bill_qris_please_scan));
			 this.printer.addFeed(4);
			
			 Bitmap bitmap = null;
				try {
					// With no comma, indexOf gives -1, so the whole string is decoded.
					String encImage = this.qrImage.substring(this.qrImage.indexOf(",")  + 1);
					byte[] decodedString = Base64.decode(encImage,Base64.DEFAULT);
					bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					// Stretched to 384 by 384 whatever the source shape.
					bitmap = scaleBitmap(bitmap, 384, 384);
					this.printer.addCommand(PrinterCommands.rasterImageCommand(bitmap));
					
					// This sits inside the try, so a failed decode also drops the caption. The
					// error is printed and the rest of the bill still builds.
					pad = repeatText(" ", (48 - this.qrCaption.length()) / 2);
					this.printer.addText(pad + this.qrCaption);
					this.printer.addFeed(4);
				
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					// Recycles the scaled bitmap. scaleBitmap already recycled the source unless
					// it returned the source itself.
					if(bitmap != null) bitmap.recycle();
				}
			 
			this.printer.addText(" ");
			this.printer.addFeed(4);
			
			String fgt = this.app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
			int sp = 48 - fgt.length();
			String sum = this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(this.sales.getTotalAmount());
			// Right-aligns the amount to column 48. A 7-character label leaves sp = 41, so a
			// 10-character amount gets 31 spaces before it. When label and amount together exceed
			// 48, no spaces are added.
			fgt += repeatText(" ", sp - sum.length()) + sum;
			this.printer.addText(fgt);
			this.printer.addFeed(4);
			
			this.printer.addText(" ");
			this.printer.addFeed(4);
			this.printer.addText(" ");
			this.printer.addFeed(4);
			
			pad = repeatText(" ", (48 - this.app.getResources().getString(R.string.text_bill_qris_not_proof).length()) / 2);
			this.printer.addText(pad + this.app.getResources().getString(R.string.text_bill_qris_not_proof));
			this.printer.addFeed(4);
			
			this.printer.addText(" ");
			this.printer.addFeed(4);
			
			String powered = "* * * " + this.app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
			 // The padding is worked out on the whole starred string, which the next line rebuilds
			 // with the same text.
			 pad = repeatText(" ", (48 - powered.length()) / 2);
			
			this.printer.addText(pad + "* * * " + this.app.getResources().getString(R.string.text_bill_powered_by_ireap) +
					" * * *");
			this.printer.addFeed(4);
			
			// Blank lines after the footer feed the paper on past the last printed line.
			this.printer.addFeed(4);
			this.printer.addText(" ");
			this.printer.addFeed(4);
			this.printer.addText(" ");
			this.printer.addFeed(4);
			this.printer.addText(" ");
			this.printer.addFeed(4);
			this.printer.addText(" ");
			this.printer.addFeed(4);
			this.printer.addText(" ");
			this.printer.addFeed(4);
			this.printer.addText(" ");
		} catch (EposException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Concatenates N copies of text. A zero or negative N yields an empty string.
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
