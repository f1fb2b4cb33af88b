/*
 * Prints a QRIS payment bill on a 48-character-wide Bluetooth printer. The bill holds the store
 * header, the date and customer, a scan prompt, the QR image decoded from a base64 data url with
 * its caption, the total amount and closing notes. The QR data url and the caption must be set
 * through their setters before print(). print() connects and writes everything in one pass, then a
 * background thread waits 5 s and disconnects. A failure while decoding or printing the image is
 * contained so that the rest of the bill still prints.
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

public class QrisReceiptPrinter3 {

    private final BluetoothDevice device;
    private final Sales sales;
    private final iReapApplication app;
    private String qrDataUrl="";
    private String qrCaption="";
    /**
     * The disconnect thread sets this to null once the connection is closed.
     */
    private BluetoothPrinter printer;

    public QrisReceiptPrinter3(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device=device;
        this.sales=sales;
        this.app=app;

        printer=new BluetoothPrinter();
    }

    /**
     * Stretches the bitmap to exactly newWidth x newHeight without keeping the aspect ratio. For
     * example, 200x100 to 384x384 scales by 1.92 and 3.84. The input bitmap is recycled unless it
     * is itself returned, so callers must not use it afterwards.
     */
    public Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight){

        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        if (resizedBitmap != bm)
            bm.recycle();
        return resizedBitmap;
    }

    public void print(){
        if (printer.connect(device)) {
            try {
                printer.initialize();
                printer.printLine(app.getStoreName());
                // Address parts print only when this setting is on, and each part only when it is
                // non-null and non-empty.
                if(app.getPrintStoreAddress()){
                    if(app.getStoreStreet()!=null && !"".equals(app.getStoreStreet()))
                        printer.printLine(app.getStoreStreet());

                    if(app.getStoreCity()!=null && !"".equals(app.getStoreCity()))
                        printer.printLine(app.getStoreCity());

                    if(app.getStoreState()!=null && !"".equals(app.getStoreState()))
                        printer.printLine(app.getStoreState());

                    if(app.getStoreCountry()!=null && !"".equals(app.getStoreCountry()))
                        printer.printLine(app.getStoreCountry());

                    if(app.getStorePhone()!=null && !"".equals(app.getStorePhone()))
                        printer.printLine(app.getStorePhone());
                }
                printer.printLine( "================================================");
                if(app.getPrintStoreTax())
                    printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id)+": "+app.getStoreTax());

                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                if(sales.getPartner()!=null)
                    printer.printLine( app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                printer.printLine("================================================");
                printer.printLine(" ");

                // Centers the prompt in 48 columns: a 20-character text gives (48 - 20) / 2 = 14
                // leading spaces, and a text longer than 48 gets none.
                String space=repeat(" ", (48 - app.getResources().getString(R.string.text_bill_qris_please_scan).length()) / 2);
                printer.printLine(space + app.getResources().getString(R.string.text_bill_qris_please_scan));

                // qris image from the base64 data url
                Bitmap bitmap = null;
                try {
                    // Only what follows the first comma is decoded, which drops a data-url prefix;
                    // with no comma, indexOf gives -1 and the whole string is decoded.
                    byte[] decodedString = android.util.Base64.decode(qrDataUrl.substring(qrDataUrl.indexOf(",") + 1), android.util.Base64.DEFAULT);
                    // decodeByteArray returns null for bytes it cannot decode; scaleBitmap then
                    // throws, and the catch below absorbs it, which skips both the image and its
                    // caption.
                    bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    // The decoded bitmap is recycled inside scaleBitmap, so from here on only the
                    // 384 by 384 copy is held.
                    bitmap=scaleBitmap(bitmap, 384, 384);

                    printer.printImage(bitmap);

                    space=repeat(" ", (48 - qrCaption.length()) / 2);
                    printer.printLine(space + qrCaption);
                }catch(Exception e){
                    e.printStackTrace();
                }finally {
                    // Recycles whichever bitmap is held: the scaled one after success, or the
                    // decoded one if scaling threw.
                    if(bitmap!=null)
                        bitmap.recycle();
                }

                printer.printLine(" ");

                String keyword = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                // A 14-character label leaves 34 columns, so an 11-character value gets 23 spaces
                // before it; a value wider than the remaining columns gets no padding.
                int rem = 48 - keyword.length();
                String val = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                String line = keyword + repeat(" ", rem - val.length()) + val;

                printer.printLine(line);

                printer.printLine("");
                printer.printLine("");

                space=repeat(" ", (48 - app.getResources().getString(R.string.text_bill_qris_not_proof).length()) / 2);
                printer.printLine(space + app.getResources().getString(R.string.text_bill_qris_not_proof));

                printer.printLine("");

                space=repeat(" ", (48 - ("* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *").length()) / 2);

                printer.printLine(space + "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *");

                printer.printLine("");
                printer.printLine("");

                printer.flush();
            } catch (Exception e) {
                // Any exception outside the image block ends output at that step; String.valueOf
                // turns a null message into the text "null".
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // This runs after the try/catch, so the connection closes 5 s later whether printing
            // finished or failed; the sleep is on its own thread, so the caller is not blocked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{ Thread.sleep(5000);}catch(Exception e){e.printStackTrace();}
                    printer.disconnect();

                    printer=null;
                }
            }).start();
        }else{
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Appends ch len times; a zero or negative len gives an empty string, which absorbs padding
     * counts that fall below zero.
     */
    public String repeat(String ch, int len){
        StringBuilder sb=new StringBuilder();
        for(int i=1; i<=len; i++)
            sb.append(ch);
        return sb.toString();
    }

    /**
     * Only the part after the first comma of this value is base64-decoded.
     */
    public void setQrDataUrl(String qrDataUrl) {
        this.qrDataUrl = qrDataUrl;
    }

    /**
     * Printed centered under the QR image, and only when none of the image steps threw.
     */
    public void setQrCaption(String qrCaption) {
        this.qrCaption = qrCaption;
    }
}
