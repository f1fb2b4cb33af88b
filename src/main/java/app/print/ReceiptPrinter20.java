/*
 * Prints a 32-column bill with a QR image on a Bluetooth printer. It prints the store name,
 * optional address lines and tax id, the document date and optional customer, then a centered scan
 * prompt. Next come the QR image, decoded from qrDataUrl and stretched to 384x384, and the
 * centered caption. The bill ends with the right-aligned total amount, a centered notice and a
 * powered-by line. Callers set the data URL and caption, then call print once; if the image step
 * fails, the image and caption are skipped and the rest still prints.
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

public class ReceiptPrinter20 {
    private final BluetoothDevice device;
    private final Sales sales;
    private BluetoothPrinter printer;
    private final iReapApplication app;
    private String caption = "";
    private String qrDataUrl = "";

    public ReceiptPrinter20(BluetoothDevice device, Sales sale, iReapApplication app) {
        this.device = device;
        this.sales = sale;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    /**
     * Stretches the bitmap to exactly newWidth x newHeight without keeping its aspect ratio, and
     * recycles the input unless it is returned as is, so callers must use only the returned
     * bitmap. For example, a 200x100
     * image scaled to 384x384 uses factors 1.92 and 3.84.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Calculate the scale factor

        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);

        // Create a new scaled bitmap
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

        // Recycle the original bitmap
        if (scaledBitmap != bitmap)
            bitmap.recycle();

        return scaledBitmap;
    }

    public void print(){
        if(printer.connect(device)){
            try {
                printer.init();
                printer.printText(app.getStoreName());
                // Each address part prints only when the address setting is on and that part is
                // non-null and non-empty.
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

                printer.printBytes("================================".getBytes());
                if (app.getPrintStoreTax()) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                }
                printer.printText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                if (sales.getPartner() != null) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                }
                printer.printBytes("================================".getBytes());
                printer.printText(" ");

                // Centers text by padding the left with (32 - length) / 2 spaces, using integer
                // division. Example: a 21-character prompt gets 5 spaces. Text longer than 32
                // gives a negative count, so repeat adds no padding.
                String ct = repeat(" ", (32-app.getResources().getString(R.string.text_bill_qris_please_scan).length())/2)+
                        app.getResources().getString(R.string.text_bill_qris_please_scan);
                printer.printText(ct);

                Bitmap decodedByte = null;
                try {
                    // Decodes only what follows the first comma of a data URL. With no comma,
                    // indexOf gives -1, so decoding starts at index 0 and uses the whole string.
                    byte[] b = Base64.decode(qrDataUrl.substring(qrDataUrl.indexOf(",") + 1), Base64.DEFAULT);
                    decodedByte = BitmapFactory.decodeByteArray(b, 0, b.length);
                    // If the bytes are not an image, decodeByteArray gives null and scaleBitmap
                    // throws; the catch below then skips the image and caption. The variable must
                    // take the returned bitmap, because scaleBitmap recycles its input.
                    decodedByte = scaleBitmap(decodedByte, 384, 384);
                    printer.printImage(decodedByte);

                    ct = repeat(" ", (32-caption.length())/2)+caption;
                    printer.printText(ct);
                } catch (Exception e){
                    e.printStackTrace();
                }
                finally {
                    // The bitmap is recycled whether or not the image printed.
                    if(decodedByte!=null)
                        decodedByte.recycle();
                }

                printer.printText(" ");

                // Right-aligns the total so label, padding and value fill 32 columns. Example: a
                // 7-character label leaves len 25; the 9-character value "USD 12.50" gets 16
                // spaces, so 7 + 16 + 9 = 32. A value longer than len gets no padding and runs
                // past 32.
                String itemLine = app.getResources().getString(R.string.text_receipt_totalamount)+": ";
                int len = 32 - itemLine.length();
                String v = app.getCurrencyCode()+" "+
                        app.getAmountFormat().format(sales.getTotalAmount());
                itemLine += repeat(" ",len-v.length())+
                        v;

                // This full-width line goes out with printBytes rather than printText.
                printer.printBytes(itemLine.getBytes());
                printer.printText("");
                printer.printText("");

                ct = repeat(" ", (32-app.getResources().getString(R.string.text_bill_qris_not_proof).length())/2)+
                        app.getResources().getString(R.string.text_bill_qris_not_proof);
                printer.printText(ct);
                printer.printText("");

                ct = "* * * "+app.getResources().getString(R.string.text_bill_powered_by_ireap)+" * * *";
                // The first assignment only measures the framed text; this line rebuilds the same
                // text behind its centering pad.
                ct = repeat(" ", (32-ct.length())/2)+"* * * "+app.getResources().getString(R.string.text_bill_powered_by_ireap)+" * * *";
                printer.printText(ct);

                // Five 32-space lines feed blank paper before finishPrint.
                printer.printBytes(repeat(" ", 32).getBytes());
                printer.printBytes(repeat(" ", 32).getBytes());
                printer.printBytes(repeat(" ", 32).getBytes());
                printer.printBytes(repeat(" ", 32).getBytes());
                printer.printBytes(repeat(" ", 32).getBytes());
                printer.finishPrint();

            } catch (Exception e){
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // The disconnect runs on a new thread after a 5-second sleep, so print returns with
            // the connection still open. That thread nulls the printer field, which makes this
            // object single-use.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    ReceiptPrinter20.this.printer.disconnect();
                    ReceiptPrinter20.this.printer = null;
                }
            }).start();

        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns s repeated n times, or an empty string for n of zero or less.
     */
    public String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Holds base64 image data, optionally after a prefix that ends in a comma.
     */
    public void setQrDataUrl(String qrDataUrl) {
        this.qrDataUrl = qrDataUrl;
    }

    /**
     * Centered under the QR image; it is skipped if the image fails.
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }
}
