/*
 * Prints a payment receipt built around a QR image to a Bluetooth printer, through a
 * BluetoothPrinter created in the constructor. Callers set the QR data and caption with the two
 * setters, then call printQrReceipt. That method connects, writes the store header, the date and
 * customer, then the decoded and scaled QR image with its caption. It ends with the total and two
 * centred footer lines. Layout assumes a 32-character line: centring pads with (32 - length) / 2
 * spaces and the total is right-aligned to column 32. A background thread disconnects the printer
 * and clears the field five seconds after printing.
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

public class BluetoothQrReceiptPrinter {
    private final BluetoothDevice device;
    private final Sales sales;
    private final iReapApplication app;
    /**
     * Not final because the disconnect thread in printQrReceipt sets it to null once the print job
     * is over.
     */
    private BluetoothPrinter printer;

    /**
     * Holds a Base64 image, optionally after a header ending in a comma. With no comma, indexOf
     * gives -1, so substring(0) decodes the whole string. Left empty, no bitmap is decoded and the
     * image and caption are skipped through the catch block.
     */
    private String qrData = "";
    /**
     * Printed centred under the QR image, and only if decoding, scaling and printing the image
     * raise no exception first.
     */
    private String qrCaption = "";

    /**
     * Only stores its arguments and creates the printer object; no connection is opened until
     * printQrReceipt runs.
     */
    public BluetoothQrReceiptPrinter(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    /**
     * Scales to exactly the requested size and ignores aspect ratio. For example, a 128x128 image
     * asked for 384x384 is scaled by 3.0. Filtering is off, so pixels are copied without
     * smoothing. The input bitmap is recycled unless it is returned as is, so the caller must not
     * use bm afterwards.
     */
    public Bitmap scaleBitmap(Bitmap bm, int widthBitmap, int heightBitmap) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = ((float) widthBitmap) / width;
        float scaleHeight = ((float) heightBitmap) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, false);

        // createBitmap can hand back the same object as its source, for example when no scaling is
        // needed. Recycling it then would destroy the bitmap being returned.
        if (resizedBitmap != bm) {
            bm.recycle();
        }
        return resizedBitmap;
    }

    public void printQrReceipt() {
        // If connect fails, nothing is printed, only an error is logged, and no disconnect thread
        // is started.
        if (printer.connect(device)) {
            try {
                printer.reset();
                printer.printLine(app.getStoreName());
                if(app.getPrintStoreAddress()) {
                    // Each address part prints only when non-null and non-empty, so blank settings
                    // leave no empty lines on the receipt.
                    if(app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {printer.printLine(app.getStoreStreet());}
                    if(app.getStoreCity() != null && !"".equals(app.getStoreCity())) {printer.printLine(app.getStoreCity());}
                    if(app.getStoreState() != null && !"".equals(app.getStoreState())) {printer.printLine(app.getStoreState());}
                    if(app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {printer.printLine(app.getStoreCountry());}
                    if(app.getStorePhone() != null && !"".equals(app.getStorePhone())) {printer.printLine(app.getStorePhone());}
                }
                // Exactly 32 '=' characters, matching the line width that all the padding
                // arithmetic in this class assumes.
                printer.write("================================".getBytes());
                if(app.getPrintStoreTax()) {printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());}
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                if(sales.getPartner() != null) {printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());}
                printer.write("================================".getBytes());
                printer.printLine(" ");
                String str = app.getResources().getString(R.string.text_bill_qris_please_scan);
                int strLn = str.length();
                // Centres the prompt: a 20-character string gets (32 - 20) / 2 = 6 leading spaces.
                // A string longer than 32 gives a negative count, which repeat turns into no
                // padding.
                printer.printLine(repeat(" ", (32 - strLn)/2) + app.getResources().getString(R.string.text_bill_qris_please_scan));
                Bitmap bmp = null;

                try {
                    // the QR image arrives as a data URI, so skip everything up to the comma
                    byte[] decodedString = Base64.decode(qrData.substring(qrData.indexOf(",") + 1), Base64.DEFAULT);
                    // decodeByteArray returns null for bytes it cannot read as an image.
                    // scaleBitmap then fails on the null, and the catch below absorbs that, so the
                    // receipt goes on without image or caption.
                    bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    // Forces the image to 384x384 whatever its aspect ratio. scaleBitmap recycles
                    // the decoded bitmap, so from here bmp tracks only the scaled copy.
                    bmp = scaleBitmap(bmp, 384, 384);
                    printer.printBitmap(bmp);

                    str = qrCaption;
                    strLn = str.length();
                    printer.printLine(repeat(" ", (32 - strLn)/2) + qrCaption);
                } catch (Exception e) {
                    // Any failure in decoding, scaling or printing the image is only printed, so
                    // the rest of the receipt still prints.
                    e.printStackTrace();
                } finally {
                    // At this point bmp is the scaled result; the original, if different, was
                    // already recycled inside scaleBitmap.
                    if (bmp != null) {
                        bmp.recycle();
                    }
                }
                printer.printLine(" ");

                String unt = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                int Un = unt.length();
                String amt = app.getCurrencyCode()+ " " + app.getAmountFormat().format(sales.getTotalAmount());
                // Right-aligns the amount: with a 14-character label and a 12-character amount,
                // jml = 32 - 14 - 12 = 6 spaces. If both together exceed 32, jml is negative and
                // they are written with no gap.
                int jumlahChar = 32 - Un;
                int jml = jumlahChar - amt.length();
                printer.write((unt + repeat(" ", jml) + amt).getBytes());

                printer.printLine("");
                printer.printLine("");
                str = app.getResources().getString(R.string.text_bill_qris_not_proof);
                strLn = str.length();
                printer.printLine(repeat(" ", (32 - strLn)/2) + app.getResources().getString(R.string.text_bill_qris_not_proof));
                printer.printLine("");
                str = "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
                strLn = str.length();
                printer.printLine(repeat(" ", (32 - strLn)/2) + "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *");
                printer.write(repeat(" ", 32).getBytes());
                printer.printLine("");
                printer.finish();
            } catch (Exception ex) {
                // Errors from the print sequence are only logged. The disconnect thread below
                // still starts because it sits outside this try.
                Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // Disconnecting on a separate thread after a fixed five-second wait lets
            // printQrReceipt return at once while the connection stays open a little longer.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt ends the wait early and is only printed; the disconnect
                        // still runs afterwards.
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    printer.disconnect();
                    printer = null;
                }
            }).start();
        }
        else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Appends s jml times. A count of zero or less returns an empty string, which is what the
     * padding callers get when their text is wider than 32 characters.
     */
    public String repeat(String s, int jml) {
        StringBuilder sb = new StringBuilder();
        for(int i = 1; i<= jml; i++ ) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Read only while printQrReceipt runs, so it must be set before that call.
     */
    public void setQrData(String qrData) {
        this.qrData = qrData;
    }

    public void setQrCaption(String qrCaption) {
        this.qrCaption = qrCaption;
    }
}
