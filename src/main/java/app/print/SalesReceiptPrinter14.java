/*
 * Prints a QR payment bill for a sale on a ReceiptPrinter using 32-column text. The bill has the
 * store name with optional address and tax ID, the sale date and customer, a centred scan prompt,
 * the QR image decoded from the Base64 qrImage string with a centred caption, the total amount and
 * two centred footer lines. setQrImage and setCaption are read by printReceipt, so they are set
 * before it. printReceipt checks the printer status, writes each piece with printText and
 * lineFeed, and leaves closing to a background thread.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import device.ReceiptPrinter;

public class SalesReceiptPrinter14 {

    /**
     * Static, so all instances share one printer. Each constructor replaces it, and the delayed
     * thread in printReceipt closes the printer that print used.
     */
    static ReceiptPrinter printer;
    private final Sales sales;
    private final iReapApplication app;

    private String caption = "";
    private String qrImage = "";

    public SalesReceiptPrinter14(Sales sales, iReapApplication app) {
        this.sales = sales;
        this.app = app;
        // The assignment goes to the shared static field, not to a per-instance one.
        this.printer = new ReceiptPrinter();
    }

    /**
     * Stretches the bitmap to exactly newWidth x newHeight without keeping the aspect ratio, then
     * recycles the input unless it is returned as is, so callers must not touch the passed bitmap
     * again. Example: 200x100 to 384x384 scales by 1.92 and 3.84.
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
        // createBitmap can return the source itself when nothing changes, and recycling it then
        // would destroy the result.
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        return scaledBitmap;
    }

    public void printReceipt() {

        // Prints only when getStatus returns 0. Any other value logs an error and starts no
        // closing thread.
        if (printer.getStatus() == 0) {

            try {

                printer.printText(app.getStoreName(), 0, 0, 0);
                printer.lineFeed(1);

                // Each address part is printed only when it is non-null and non-empty.
                if (app.getPrintStoreAddress()) {

                    if (app.getStoreStreet()!=null && !"".equals(app.getStoreStreet())) {
                        printer.printText(app.getStoreStreet(), 0, 0, 0);
                        printer.lineFeed(1);
                    }

                    if (app.getStoreCity()!=null && !"".equals(app.getStoreCity())) {
                        printer.printText(app.getStoreCity(), 0, 0, 0);
                        printer.lineFeed(1);
                    }

                    if (app.getStoreState()!=null && !"".equals(app.getStoreState())) {
                        printer.printText(app.getStoreState(), 0, 0, 0);
                        printer.lineFeed(1);
                    }

                    if (app.getStoreCountry()!=null && !"".equals(app.getStoreCountry())) {
                        printer.printText(app.getStoreCountry(), 0, 0, 0);
                        printer.lineFeed(1);
                    }

                    if (app.getStorePhone()!=null && !"".equals(app.getStorePhone())) {
                        printer.printText(app.getStorePhone(), 0, 0, 0);
                        printer.lineFeed(1);
                    }

                }

                printer.printText("================================", 0, 0, 0);
                printer.lineFeed(1);

                if (app.getPrintStoreTax()) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax(), 0, 0, 0);
                    printer.lineFeed(1);
                }

                printer.printText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()), 0, 0, 0);
                printer.lineFeed(1);

                if (sales.getPartner()!=null) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName(), 0, 0, 0);
                    printer.lineFeed(1);
                }

                printer.printText("================================", 0, 0, 0);
                printer.lineFeed(2);

                // Centres the prompt with (32 - length) / 2 spaces, rounded down. Example: a
                // 19-character prompt gets 6 spaces, and text over 32 characters gets none.
                String text = app.getResources().getString(R.string.text_bill_qris_please_scan);
                int textLength = text.length();
                int remainingSpaces = 32 - textLength;
                int halfSpaces = remainingSpaces / 2;
                String requiredSpaces = repeat(" ", halfSpaces);
                printer.printText(requiredSpaces + app.getResources().getString(R.string.text_bill_qris_please_scan), 0, 0, 0);
                printer.lineFeed(1);

                Bitmap bitmap = null;

                try {

                    // Keeps only the text after the first comma, so a data URI header is dropped.
                    // With no comma, indexOf gives -1 and the whole string is decoded.
                    byte[] imageBytes = Base64.decode(qrImage.substring(qrImage.indexOf(",") + 1), Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    // The image is stretched to 384 x 384 pixels whatever its source size.
                    bitmap = scaleBitmap(bitmap, 384, 384);
                    printer.printBitmap(bitmap);

                    // The caption is centred the same way as the prompt and prints only when the
                    // image step did not throw.
                    String captionSpaces = repeat(" ", (32 - caption.length()) / 2);
                    printer.printText(captionSpaces + caption, 0, 0, 0);
                    printer.lineFeed(1);

                } catch(Exception e) {

                    // A decode, scale or print failure here skips the image and caption, but the
                    // rest of the bill still prints.
                    e.printStackTrace();

                } finally {
                    if (bitmap != null) {
                        // Recycles the scaled copy; scaleBitmap already recycled the decoded
                        // original when it made a new bitmap.
                        bitmap.recycle();
                    }
                }

                printer.lineFeed(1);

                String totalAmount = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                int totalAmountLength = totalAmount.length();
                int maxLength = 32;
                int spacesNeeded1 = maxLength - totalAmountLength;
                // The currency code and a space count toward the right-aligned value, and spaces =
                // 32 - label length - value length.
                String receiptTotal = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                int spacesNeeded2 = spacesNeeded1 - receiptTotal.length();
                String spaces = repeat(" ", spacesNeeded2);

                String lineTotal = totalAmount + spaces + receiptTotal;
                printer.printText(lineTotal, 0, 0, 0);
                printer.lineFeed(3);

                String notProofText = app.getResources().getString(R.string.text_bill_qris_not_proof);
                printer.printText(repeat(" ", (32-notProofText.length())/2) + app.getResources().getString(R.string.text_bill_qris_not_proof), 0, 0, 0);
                printer.lineFeed(2);

                String poweredByReceiptText = "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
                // The padding is computed from the same star-framed text that follows, so the
                // whole line is centred.
                printer.printText(repeat(" ", (32-poweredByReceiptText.length())/2) + "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *", 0, 0, 0);

                printer.lineFeed(1);

                printer.lineFeed(2);

            } catch (Exception ex) {

                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // Delay for a while before closing
            final ReceiptPrinter used = printer;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        // printReceipt returns at once. The printer used here is closed about
                        // 5 s later, even if the sleep is interrupted.
                        Thread.sleep(5000);

                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }

                    used.close();
                }
            });
            thread.start();

        } else {

            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates value the given number of times. Zero or a negative count gives an empty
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
     * Expects Base64 image data, optionally after a header that ends in a comma.
     */
    public void setQrImage(String image) {

        this.qrImage = image;
    }

    public void setCaption(String caption) {

        this.caption = caption;
    }

}
