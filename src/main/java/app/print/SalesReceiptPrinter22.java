/*
 * Prints a QR payment bill for a sale through the static BluetoothConnection helper, which it
 * opens with the context and application and closes at the end. Header text is gathered in a
 * StringBuilder and written as bytes before the QR bitmap. The bitmap is decoded from the Base64
 * qrImage, scaled to 384 x 384 and sent as a raster image command. The builder is then reused for
 * the caption, total and footer, which go out in one final write followed by a four-line feed. An
 * exception outside the image block is logged and still leads to a disconnect.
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

import bluetooth.PrinterConnection;

/**
 * Builds the QRIS bill as one string and sends it in a single Bluetooth write, except that the
 * text above the QR image goes out before the image. It uses the same 32-column padding rules as
 * the receipt printer.
 */
public class SalesReceiptPrinter22 {

    private final Context context;
    private final Sales sales;
    private final iReapApplication app;

    private String caption = "";
    private String qrImage = "";

    public SalesReceiptPrinter22(Context context, Sales sales, iReapApplication app) {
        this.context = context;
        this.sales = sales;
        this.app = app;
    }

    /**
     * Stretches the bitmap to exactly newWidth x newHeight, ignoring aspect ratio, and recycles
     * the input when a new bitmap is made, so callers use only the returned one. Example: 300x150
     * to 384x384 scales by 1.28 and 2.56.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) { //TODO: remove duplicate

        int currentWidth = bitmap.getWidth();
        int currentHeight = bitmap.getHeight();

        // Calculate scale
        float scaleX = (float) newWidth / currentWidth;
        float scaleY = (float) newHeight / currentHeight;

        // Create a scale matrix
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);

        // Create new bitmap object
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, currentWidth, currentHeight, matrix, false);
        // createBitmap may hand back the source unchanged, and recycling that would destroy the
        // returned bitmap.
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        return scaledBitmap;
    }

    public void printReceipt() {

        try {
            // When connect returns false, nothing is written and nothing is logged.
            if (BluetoothConnection.connect(context, app)) {

                StringBuilder builder = new StringBuilder();

                builder.append(app.getStoreName()).append("\n");

                if (app.getPrintStoreAddress()) {

                    // Each address part is appended only when it is non-null and non-empty.
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        builder.append(app.getStoreStreet()).append("\n");
                    }

                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        builder.append(app.getStoreCity()).append("\n");
                    }

                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        builder.append(app.getStoreState()).append("\n");
                    }

                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        builder.append(app.getStoreCountry()).append("\n");
                    }

                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        builder.append(app.getStorePhone()).append("\n");
                    }

                }

                builder.append("================================").append("\n");

                if (app.getPrintStoreTax()) {
                    builder.append(app.getResources().getString(R.string.text_receipt_tax_id)).append(": ").append(app.getStoreTax()).append("\n");
                }

                builder.append(app.getResources().getString(R.string.text_receipt_date)).append(": ").append(app.getDateFormat().format(sales.getDocDate())).append("\n");

                if (sales.getPartner() != null) {
                    builder.append(app.getResources().getString(R.string.text_receipt_customer)).append(": ").append(sales.getPartner().getName()).append("\n");
                }

                builder.append("================================").append("\n");

                builder.append("\n");

                // Centres the prompt with (32 - length) / 2 spaces, rounded down. Example: an
                // 18-character prompt gets 7 spaces.
                String text = app.getResources().getString(R.string.text_bill_qris_please_scan);
                int textLength = text.length();
                int remainingSpaces = 32 - textLength;
                int halfSpaces = remainingSpaces / 2;
                String requiredSpaces = repeat(" ", halfSpaces);
                builder.append(requiredSpaces).append(app.getResources().getString(R.string.text_bill_qris_please_scan)).append("\n");

                Bitmap bitmap = null;

                try {

                    // Only the text after the first comma is decoded. With no comma, the whole
                    // string is used.
                    byte[] imageBytes = Base64.decode(qrImage.substring(qrImage.indexOf(",") + 1), Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    bitmap = scaleBitmap(bitmap, 384, 384);
                    // The text so far goes out first, so the QR prints below the scan prompt.
                    BluetoothConnection.write(builder.toString().getBytes());
                    // The builder is cleared only after that write. If decoding or scaling throws
                    // first, the header stays in the builder and goes out with the final write.
                    builder.setLength(0);
                    BluetoothConnection.write(PrinterCommands.rasterImageCommand(bitmap));

                    PrinterConnection.prepare();

                    // The caption is added only when the image was sent without an exception.
                    String captionSpaces = repeat(" ", (32 - caption.length()) / 2);
                    builder.append(captionSpaces).append(caption).append("\n");

                } catch (Exception ex) {

                    ex.printStackTrace();

                } finally {
                    if (bitmap != null) {
                        // Recycles the scaled copy; scaleBitmap already recycled the decoded
                        // original when it made a new one.
                        bitmap.recycle();
                    }
                }

                builder.append("\n");

                String totalAmount = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                int totalAmountLength = totalAmount.length();
                int maxLength = 32;
                int spacesNeeded1 = maxLength - totalAmountLength;
                // The value includes the currency code and a space, and spaces = 32 - label length
                // - value length, so the total ends at column 32.
                String receiptTotal = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                int spacesNeeded2 = spacesNeeded1 - receiptTotal.length();
                String spaces = repeat(" ", spacesNeeded2);

                String lineTotal = totalAmount + spaces + receiptTotal;

                builder.append(lineTotal).append("\n");

                builder.append("\n");
                builder.append("\n");

                String notProofText = app.getResources().getString(R.string.text_bill_qris_not_proof);
                builder.append(repeat(" ", (32 - notProofText.length()) / 2)).append(app.getResources().getString(R.string.text_bill_qris_not_proof)).append("\n");

                builder.append("\n");

                String poweredByReceiptText = "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
                // The padding comes from the same star-framed text appended after it, so the full
                // line is centred.
                builder.append(repeat(" ", (32 - poweredByReceiptText.length()) / 2)).append("* * * ").append(app.getResources().getString(R.string.text_bill_powered_by_ireap)).append(" * * *").append("\n");

                String query = builder.toString();

                byte[] commands = query.getBytes();
                // Everything after the image, or the whole bill if the image failed early, goes
                // out in this single write.
                BluetoothConnection.write(commands);

                BluetoothConnection.write(PrinterCommands.feedLines(4));

                // Disconnects on the normal path. The outer catch disconnects when an exception
                // escapes.
                BluetoothConnection.disconnect(context);
            }

        } catch (Exception ex) {
            Log.e(getClass().getName(), String.valueOf(ex.getMessage()), ex);
            BluetoothConnection.disconnect(context);
        }

    }

    /**
     * Concatenates value the given number of times. Zero or a negative count returns an empty
     * string.
     */
    public String repeat(String value, int times) {

        StringBuilder builder = new StringBuilder();

        for (int i = 1; i <= times; i++) {

            builder.append(value);
        }

        return builder.toString();
    }

    /**
     * Stores Base64 image data, optionally after a comma-terminated header, for printReceipt to
     * decode.
     */
    public void setQrImage(String image) {

        this.qrImage = image;
    }

    public void setCaption(String caption) {

        this.caption = caption;
    }

}
