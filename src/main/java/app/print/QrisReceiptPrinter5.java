/*
 * Prints a QRIS payment bill over Bluetooth with a 48-character line: store header, date and
 * customer, a centered scan prompt, the QR image decoded from a base64 string, its caption, the
 * right-aligned total and closing lines. The caller sets the image and caption with setQrImage and
 * setQrCaption before print(), because both start as empty strings. print() connects, writes
 * everything in a fixed order, and then hands disconnection to a background thread that waits five
 * seconds and clears the printer field. Centering and right alignment come from space padding
 * built with repeatString.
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

public class QrisReceiptPrinter5 {

    /**
     * Not final because the thread started in print() sets it to null after disconnecting.
     */
    private BluetoothPrinter printer;
    private final BluetoothDevice device;
    private final Sales sales;
    private final iReapApplication app;
    /**
     * Both stay empty until their setters run. With an empty qrImage the decode yields no bitmap,
     * and the image block falls into its catch without printing the image or the caption.
     */
    private String qrCaption = "";
    private String qrImage = "";

    public QrisReceiptPrinter5(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    /**
     * Stretches the bitmap to exactly newWidth x newHeight and ignores the aspect ratio, so a
     * 300x200 source at 384x384 scales by 1.28 and 1.92. The source is recycled here unless it is
     * itself returned, so callers must use only the returned bitmap.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Calculate the scale
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;

        // Create a matrix for the manipulation
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // Create a new scaled bitmap
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        // createBitmap can return the source itself when the scale is 1:1, as with a 384x384
        // source scaled to 384x384. Recycling it then would destroy the bitmap being returned.
        if (scaledBitmap != bitmap) bitmap.recycle();  // Free the source bitmap

        return scaledBitmap;
    }

    public void print() {

        // Nothing is sent unless connect succeeds; otherwise one error is logged and the method
        // ends.
        if (printer.connect(device)) {
            try {

                printer.printText(app.getStoreName());
                // Address lines print only when the setting is on, and each part is skipped when
                // it is null or empty.
                if (app.getPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet()))
                        printer.printText(app.getStoreStreet());
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity()))
                        printer.printText(app.getStoreCity());
                    if (app.getStoreState() != null && !"".equals(app.getStoreState()))
                        printer.printText(app.getStoreState());
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry()))
                        printer.printText(app.getStoreCountry());
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone()))
                        printer.printText(app.getStorePhone());
                }
                // The separator is exactly 48 characters, the line width that every centering and
                // alignment calculation below assumes.
                printer.write("================================================".getBytes());

                if (app.getPrintStoreTax())
                    printer.printText(app.getResources().getString(R.string.text_receipt_tax_id)+": " + app.getStoreTax());
                printer.printText(app.getResources().getString(R.string.text_receipt_date)+": " + app.getDateFormat().format(sales.getDocDate()));
                if (sales.getPartner() != null)
                    printer.printText(app.getResources().getString(R.string.text_receipt_customer)+": " + sales.getPartner().getName());
                printer.write("================================================".getBytes());
                printer.printText(" ");
                String pleaseScan = app.getResources().getString(R.string.text_bill_qris_please_scan);
                // The margin is half the leftover width, rounded down by integer division: a
                // 30-character prompt gets (48-30)/2 = 9 spaces. Text longer than 48 gives a
                // negative margin, and repeatString then adds no padding.
                int marginScan = (48 - pleaseScan.length())/2;
                String procmargin = repeatString(" ", marginScan);
                printer.printText(procmargin + app.getResources().getString(R.string.text_bill_qris_please_scan));

                // Print QR Image

                Bitmap bitmap = null;
                try {
                    // Keeps only what follows the first comma, which strips a data-URI style
                    // prefix. With no comma, indexOf returns -1, so the substring starts at 0 and
                    // the whole string is decoded.
                    String base64Image = qrImage.substring(qrImage.indexOf(",") + 1);
                    byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
                    // decodeByteArray returns null for bytes it cannot decode. scaleBitmap then
                    // throws on the null bitmap, the catch below logs it, and the bill continues
                    // from the total.
                    bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                    // From here bitmap holds the scaled copy, so the finally block recycles that
                    // one. A decoded original that differs from it was already recycled inside scaleBitmap.
                    bitmap = scaleBitmap(bitmap, 384, 384);
                    printer.printImage(bitmap);

                    // The caption is centered with the same half-of-leftover rule as the prompt.
                    int marginQR = (48-qrCaption.length())/2;
                    printer.printText(repeatString(" ", marginQR) + qrCaption);

                } catch (Exception e) {
                    // A failure anywhere in the image block skips only the image and the caption;
                    // the rest of the bill still prints.
                    e.printStackTrace();
                } finally {
                    // Release the resources
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }

                printer.printText(" ");
                int maxLineLength = 48;
                String reg = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                // Right-aligns the total. The gap is 48 minus the label length minus the amount
                // length: a 14-character label and a 16-character amount leave 48-14-16 = 18
                // spaces.
                int marginReg = maxLineLength - reg.length();
                String strTotAmount = app.getCurrencyCode() + " "
                        + app.getAmountFormat().format(sales.getTotalAmount());
                String margin = repeatString(" ", marginReg - strTotAmount.length());
                reg = reg + margin + strTotAmount;
                printer.write(reg.getBytes());

                printer.printText("");
                printer.printText("");
                String notProof = app.getResources().getString(R.string.text_bill_qris_not_proof);
                int marginProof = (48 - notProof.length())/2;
                printer.printText(repeatString(" ", marginProof) + app.getResources().getString(R.string.text_bill_qris_not_proof));

                printer.printText("");
                // The padding is computed on the whole decorated string, stars included, so the
                // full line is centered.
                String poweredBy = "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
                int marginPowered = (48 - poweredBy.length())/2;
                String repeatedMarginPowered = repeatString(" ", marginPowered);
                // Line End
                printer.printText(repeatedMarginPowered + poweredBy);

                // A line of 48 spaces is sent before the command below.
                printer.write(repeatString(" ", 48).getBytes());

                try {
                    // Batas Potong
                    byte[] bytes = new byte[] { 29, 86, 66, 0};
                    // This command has its own try/catch, so a failure here is logged without
                    // reaching the outer handler.
                    printer.sendCommand(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Any failure ends output early, but control still reaches the delayed disconnect
                // below because it sits outside this try.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // print() returns without waiting. The connection stays open for five seconds after
            // the last write, and then this thread disconnects and clears the field.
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
     * Returns s repeated count times. A count of zero or less yields an empty string, which is why
     * oversized text simply gets no padding.
     */
    public String repeatString(String s, int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            result.append(s);
        }
        return result.toString();
    }

    /**
     * Expects base64 image data, optionally preceded by a prefix that ends in a comma. It must be
     * set before print().
     */
    public void setQrImage(String image) {
        qrImage = image;
    }

    /**
     * Printed centered under the QR image, and only if the image printed without error.
     */
    public void setQrCaption(String caption) {
        qrCaption = caption;
    }
}
