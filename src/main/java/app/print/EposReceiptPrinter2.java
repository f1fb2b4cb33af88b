/*
 * Prints a bill for a sale on a 48-column ReceiptPrinter, including an image the customer is asked
 * to scan. printReceipt first checks that the status is 0. It then queues the store header with an
 * optional address and tax id, the date and customer, a centered scan prompt, the image decoded
 * from imageData with a centered caption, a right-aligned total amount, a notice and a footer.
 * setImageData and setCaption supply the image and its caption and are read when printReceipt
 * runs. The printer is closed five seconds later on a separate thread.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import device.ReceiptPrinter;

public class EposReceiptPrinter2 {
    private final Sales sales;

    private final iReapApplication app;

    private String caption = "";
    /**
     * Holds Base64 text, optionally preceded by a prefix that ends in a comma. Only the part after
     * the first comma is decoded.
     */
    private String imageData = "";

    /**
     * Static, so every new instance replaces it. The delayed close in printReceipt closes only the
     * printer that print used.
     */
    static ReceiptPrinter printer;

    public EposReceiptPrinter2(Sales salesParam, iReapApplication appParam) {
        this.sales = salesParam;
        this.app = appParam;
        printer = new ReceiptPrinter();
    }

    /**
     * Scales to exactly the given size without keeping the aspect ratio, then recycles p_image
     * unless it is returned as is, so the caller may use only the returned bitmap. 200x100 to
     * 384x384 scales by 1.92 and 3.84.
     */
    public Bitmap scaleBitmap(Bitmap p_image, int p_newWidth, int p_newHeight)
    {
        int nWidth = p_image.getWidth();
        int nHeight = p_image.getHeight();

        Matrix matrix = new Matrix();
        float fScaleWidth = ((float) p_newWidth) / nWidth;
        float fScaleHeight = ((float) p_newHeight) / nHeight;
        matrix.postScale(fScaleWidth, fScaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(p_image, 0, 0, nWidth, nHeight, matrix, false);

        if (resizedBitmap != p_image) {
            p_image.recycle();
        }

        return resizedBitmap;
    }

    public void printReceipt() {
        // Any status other than 0 only logs. An exception in the main layout is logged and skips
        // the remaining lines, but the delayed close is still scheduled.
        if (printer.getStatus() == 0) {
            try {
                printer.addText("", 0, 0, 0);
                printer.addFeedLines(1);

                printer.addText(app.getStoreName(), 0, 0, 0);
                printer.addFeedLines(1);

                // Each store address part prints only when the setting is on and that part is
                // non-null and non-empty.
                if (app.getPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        printer.addText(app.getStoreStreet(), 0, 0, 0);
                        printer.addFeedLines(1);
                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        printer.addText(app.getStoreCity(), 0, 0, 0);
                        printer.addFeedLines(1);
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        printer.addText(app.getStoreState(), 0, 0, 0);
                        printer.addFeedLines(1);
                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        printer.addText(app.getStoreCountry(), 0, 0, 0);
                        printer.addFeedLines(1);
                    }
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        printer.addText(app.getStorePhone(), 0, 0, 0);
                        printer.addFeedLines(1);
                    }
                }
                printer.addText("================================================", 0, 0, 0);
                printer.addFeedLines(1);

                if (app.getPrintStoreTax()) {
                    printer.addText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax(), 0, 0, 0);
                    printer.addFeedLines(1);
                }
                printer.addText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()), 0, 0, 0);
                printer.addFeedLines(1);
                if (sales.getPartner() != null) {
                    printer.addText(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName(), 0, 0, 0);
                    printer.addFeedLines(1);
                }

                printer.addText("================================================", 0, 0, 0);
                printer.addFeedLines(1);

                // Centers the prompt in 48 columns. A 30-character prompt gets (48 - 30) / 2 = 9
                // leading spaces, and a longer-than-48 prompt gets none.
                int scanMargin = (48 - app.getResources().getString(R.string.text_bill_qris_please_scan).length()) / 2;
                printer.addFeedLines(1);
                printer.addText(repeat(" ", scanMargin) + app.getResources().getString(R.string.text_bill_qris_please_scan), 0, 0, 0);
                printer.addFeedLines(1);

                Bitmap bitmap = null;
                try {
                    // indexOf returns -1 when there is no comma, so the whole string is decoded.
                    final String encodedString = imageData.substring(imageData.indexOf(",") + 1);
                    final byte[] decodedBytes = android.util.Base64.decode(encodedString, android.util.Base64.DEFAULT);
                    // When the bytes are not a decodable image, decodeByteArray returns null and
                    // scaleBitmap then throws. The catch below skips the image and caption, and
                    // the rest of the bill still prints.
                    bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                    // scaleBitmap recycles its input unless it returns that same bitmap.
                    // Reassigning bitmap to the result means only the scaled bitmap is left for
                    // finally to recycle.
                    bitmap = scaleBitmap(bitmap,  384, 384);
                    printer.printBitmap(bitmap);

                    // Centered the same way as the prompt, with no feed of its own. The feed after
                    // this block ends the caption's line.
                    int captionMargin = (48 - caption.length()) / 2;
                    printer.addText(repeat(" ", captionMargin) + caption, 0, 0, 0);

                } catch(Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Runs whether or not the image was printed. It is skipped when decoding
                    // produced no bitmap.
                    if(bitmap != null) {
                        bitmap.recycle();
                    }
                }


                printer.addFeedLines(1);


                String total = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                // Right-aligns the amount in 48 columns. Label "Total: " (7) gives i = 41, and
                // "USD 12.50" (9) then leaves n = 32 spaces, so 7 + 32 + 9 = 48.
                int i = 48 - total.length();
                String tot = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                int n = (i - tot.length());
                String strSpaces = repeat(" ", n);
                printer.addText(total + strSpaces + tot, 0, 0, 0);


                printer.addFeedLines(3);

                int noticeMargin = (48 - app.getResources().getString(R.string.text_bill_qris_not_proof).length()) / 2;
                printer.addText(repeat(" ", noticeMargin) + app.getResources().getString(R.string.text_bill_qris_not_proof), 0, 0, 0);
                printer.addFeedLines(2);

                String footer = "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
                // Centers the footer. A 36-character footer gets (48 - 36) / 2 = 6 spaces.
                int footerMargin = (48 - footer.length()) / 2;
                printer.addText(repeat(" ", footerMargin) + footer, 0, 0, 0);
                printer.addFeedLines(1);

                printer.addFeedLines(1);
                printer.addFeedLines(2);

            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // Closing waits 5 seconds on a separate thread, so printReceipt returns at once. Only
            // the printer used here is closed.
            final ReceiptPrinter printerToClose = printer;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printerToClose.close();
                }
            }).start();
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns ulang repeated count times. A zero or negative count, such as a margin for over-long
     * text, returns an empty string.
     */
    public String repeat(String ulang, int count) {
        StringBuilder sb = new StringBuilder();
        for(int i = 1; i <= count; i++) {
            sb.append(ulang);
        }
        return sb.toString();
    }

    /**
     * Expects Base64 image data. It is read only when printReceipt runs, so it must be set before
     * that call.
     */
    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
