/*
 * Prints a QRIS payment bill on a Bluetooth printer in a 32-column layout. The bill has the store
 * header, date and customer, a centered prompt, a QR image decoded from a base64 data URI, its
 * caption, the total and a footer. Callers set the data URI and caption through the setters before
 * calling print(). print() connects, writes everything in order and then leaves disconnection to a
 * background thread that waits five seconds. That thread sets the printer field to null, so each
 * instance serves a single print() call.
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

public class QrisBillPrinter3 {
	private bluetooth.BluetoothPrinter printer;
	private final BluetoothDevice device;
	private final Sales sales;
	private final iReapApplication app;
	private String caption ="";
	private String qrDataUri ="";
	/**
	 * Only creates the printer object; no connection is opened until print().
	 */
	public QrisBillPrinter3(BluetoothDevice device, Sales sales,
			iReapApplication app) {		
		super();
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.printer = new BluetoothPrinter();
	}
	
	/**
	 * Recycles the input bitmap unless it is returned as is, so callers must use only the returned
	 * bitmap after this call. For example, 200x200
	 * to 384x384 scales both axes by 1.92.
	 */
	public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
	    int width = bitmapToScale.getWidth();
	    int height = bitmapToScale.getHeight();
	    
	    Matrix m = new Matrix();
	    // Both factors use float division, so scaling 200 to 384 gives 1.92 rather than the 1 that
	    // integer division would give. Each axis scales on its own, so a non-square source is
	    // stretched to the square target.
	    m.postScale((float) newWidth / width, (float) newHeight / height);
	    
	    Bitmap scaledBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, m, false);
	    // createBitmap can hand back the same instance when no scaling is needed, and recycling it
	    // then would spoil the returned bitmap.
	    if (scaledBitmap != bitmapToScale)
	        bitmapToScale.recycle(); // Memori dibersihkan
	    
	    return scaledBitmap;
	}
	
	public void print(){
		if(printer.connect(this.device)){
			try {				                
				printer.initialize();	
				printer.printLine(app.getStoreName());
				if(app.getPrintStoreAddress()){
					if(app.getStoreStreet()!=null && !"".equals(app.getStoreStreet())){
						printer.printLine(app.getStoreStreet());				
					}
					
					if(app.getStoreCity()!=null && !"".equals(app.getStoreCity())){
						printer.printLine(app.getStoreCity());				
					}
					
					if(app.getStoreState()!=null && !"".equals(app.getStoreState())){
						printer.printLine(app.getStoreState());				
					}
					
					if(app.getStoreCountry()!=null && !"".equals(app.getStoreCountry())){
						printer.printLine(app.getStoreCountry());				
					}
					if(app.getStorePhone()!=null && !"".equals(app.getStorePhone())){
						printer.printLine(app.getStorePhone());				
					}
				}
				printer.write("================================".getBytes());
				if(app.getPrintStoreTax()){
					printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id)+": "+app.getStoreTax());
				}
				printer.printLine(app.getResources().getString(R.string.text_receipt_date)+": "+app.getDateFormat().format(this.sales.getDocDate()));

				if(this.sales.getPartner() != null){
					
					printer.printLine(app.getResources().getString(R.string.text_receipt_customer)+": "+this.sales.getPartner().getName());
				}
				printer.write("================================".getBytes());
				printer.printLine(" ");	
				String sw = app.getResources().getString(R.string.text_bill_qris_please_scan);
				// Centers within 32 columns by padding with half the free space: a 12-character
				// prompt gets (32-12)/2 = 10 leading spaces. Text wider than 32 gives a negative
				// count, which repeat turns into no padding.
				int s = (32 - sw.length())/2;
				String fill = this.repeat(" ", s);
				printer.printLine(fill+app.getResources().getString(R.string.text_bill_qris_please_scan));
				
				//decode the base64 data URI into a bitmap
				Bitmap qrBitmap = null;
				// Failures while decoding or printing the image are caught here, so the bill still
				// goes on to the total and footer without a QR code.
				try {
					// Everything after the first comma is taken as the base64 payload; with no
					// comma, indexOf returns -1 and the whole string is decoded.
					String base64Image = qrDataUri.substring(qrDataUri.indexOf(",") + 1);
					byte[] imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
					qrBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
					// scaleBitmap recycles the decoded bitmap, so only the scaled one is kept, and
					// the finally block below recycles that one after printing.
					qrBitmap = this.scaleBitmap(qrBitmap, 384, 384);
					printer.printImage(qrBitmap);
					sw = this.caption;
					s = (32 - sw.length())/2;
					fill = this.repeat(" ", s);
					printer.printLine(fill+this.caption);
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
				    if (qrBitmap != null) 
				        qrBitmap.recycle();
				}
				
																				
				printer.printLine(" ");
				String	price = app.getResources().getString(R.string.text_receipt_totalamount)+": ";
				// Right-aligns the amount: a 7-character label leaves len 25, and a 10-character
				// amount gets 15 spaces, filling exactly 32 columns.
				int len = 32 - price.length();
				String dis = app.getCurrencyCode()+" "+app.getAmountFormat().format(this.sales.getTotalAmount());					
				price += this.repeat(" ", len-dis.length())+dis;
				printer.write(price.getBytes());
				printer.printLine("");
				printer.printLine("");
				sw = app.getResources().getString(R.string.text_bill_qris_not_proof);
				s = (32 - sw.length())/2;
				fill = this.repeat(" ", s);
				printer.printLine(fill+app.getResources().getString(R.string.text_bill_qris_not_proof));
				printer.printLine("");
				sw = "* * * "+app.getResources().getString(R.string.text_bill_powered_by_ireap)+" * * *";
				s = (32 - sw.length())/2;
				fill = this.repeat(" ", s);
				printer.printLine(fill+"* * * "+app.getResources().getString(R.string.text_bill_powered_by_ireap)+" * * *");
				// Five rows of 32 spaces feed blank paper past the footer before finishPrint.
				price= this.repeat(" ", 32);
				printer.write(price.getBytes());
				printer.write(price.getBytes());
				printer.write(price.getBytes());
				printer.write(price.getBytes());
				price= this.repeat(" ", 32);
				printer.write(price.getBytes());
				printer.finishPrint();
			} catch (Exception e) {
				// Any other failure stops the bill at that point and only its message is logged;
				// the delayed disconnect below still runs.
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			}
			// Disconnecting on a separate thread lets print() return at once instead of blocking
			// the caller for five seconds.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// wait before closing the connection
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
			Log.e(this.getClass().getName(), "cannot connect to printer");
		}
	}

	/**
	 * Returns s joined n times; n of zero or less gives an empty string, which turns a negative
	 * padding count into no padding.
	 */
	public String repeat(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for(int i = 1;i<= n;i++) {
			sb.append(s);
		}

		return sb.toString();
	}

	public void setQrDataUri(String qrDataUri) {
		this.qrDataUri = qrDataUri;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

}
