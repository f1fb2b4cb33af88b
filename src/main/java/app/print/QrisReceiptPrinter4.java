/*
 * Prints a QRIS payment bill on a 48-column Bluetooth printer. The bill has the store header, date
 * and customer, a centred prompt, a QR image decoded from Base64 text with its caption, a
 * right-aligned total and centred footer lines. The image data and caption start empty, so callers
 * set them before calling printQrisBill. printQrisBill connects, writes every row and flushes. It
 * then closes the connection on a background thread after five seconds and sets the printer field
 * to null. Errors in the image section have their own catch, so the total and footer still print
 * when the image cannot be decoded.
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

public class QrisReceiptPrinter4 {

    private final BluetoothDevice device;
    private final Sales sales;

    /**
     * Created in the constructor. The delayed closing thread in printQrisBill closes it and then
     * sets it to null.
     */
    private BluetoothPrinter printer;

    /**
     * Printed centred under the QR image. With the default empty text, the padding works out to
     * (48 - 0) / 2 = 24 spaces.
     */
    private String caption = "";

    /**
     * Base64 image text, which may carry a prefix that ends in a comma, such as
     * "data:image/png;base64,". Only the part after the first comma is decoded, and it must be set
     * before printing for a QR image to appear.
     */
    private String imageData = "";

    private final iReapApplication application;

    public QrisReceiptPrinter4(BluetoothDevice device, Sales sales, iReapApplication application) {
        this.device = device;
        this.sales = sales;
        this.application = application;
        this.printer = new BluetoothPrinter();
    }

    /**
     * Stretches the bitmap to exactly newWidth x newHeight, so the aspect ratio is not kept. For
     * example, a 200 x 250 source scales by 1.92 and 1.536 to reach 384 x 384. The input bitmap is
     * recycled here unless it is itself returned, so callers must use only the returned one.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        if (resizedBitmap != bitmap) {
            bitmap.recycle(); // Recycle the original bitmap to free up memory.
        }

        return resizedBitmap;
    }

    public void printQrisBill() {

        // When the connection fails, nothing is printed and only an error is logged.
        if (printer.connect(device)) {

            try {
                printer.initialize();

                printer.printLine(application.getStoreName());

                // Each address line is printed only when it is neither null nor empty, so a
                // missing field leaves no blank row.
                if (application.getPrintStoreAddress()) {
                    if (application.getStoreStreet() != null && !"".equals(application.getStoreStreet())) {
                        printer.printLine(application.getStoreStreet());
                    }
                    if (application.getStoreCity() != null && !"".equals(application.getStoreCity())) {
                        printer.printLine(application.getStoreCity());
                    }
                    if (application.getStoreState() != null && !"".equals(application.getStoreState())) {
                        printer.printLine(application.getStoreState());
                    }
                    if (application.getStoreCountry() != null && !"".equals(application.getStoreCountry())) {
                        printer.printLine(application.getStoreCountry());
                    }
                    if (application.getStorePhone() != null && !"".equals(application.getStorePhone())) {
                        printer.printLine(application.getStorePhone());
                    }
                }

                // The separator is exactly 48 characters, the same width used for all the centring
                // and right-alignment below.
                printer.write("================================================".getBytes());

                if (application.getPrintStoreTax()) {
                    printer.printLine(application.getResources().getString(R.string.text_receipt_tax_id) + ": " + application.getStoreTax());
                }
                printer.printLine(application.getResources().getString(R.string.text_receipt_date) + ": " + application.getDateFormat().format(sales.getDocDate()));

                if (sales.getPartner() != null) {
                    printer.printLine(application.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                }

                printer.write("================================================".getBytes());
                printer.printLine(" ");

                // centre the text on the 48-column line
                int padding = 48 - application.getResources().getString(R.string.text_bill_qris_please_scan).length();
                // Integer halving: a 21-character prompt gives (48 - 21) / 2 = 13 spaces. Text
                // longer than 48 gives a negative count, which repeatString turns into no padding.
                padding = padding / 2;

                String filler = "";
                filler = repeatString(" ", padding);
                printer.printLine(filler + application.getResources().getString(R.string.text_bill_qris_please_scan));

                Bitmap bitmap = null;
                try {
                    // indexOf returns -1 when there is no comma, so the substring starts at 0 and
                    // the whole string is decoded.
                    String base64Image = imageData.substring(imageData.indexOf(",") + 1);
                    byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
                    // decodeByteArray returns null for bytes it cannot decode. scaleBitmap then
                    // throws, and the catch below skips both the image and the caption.
                    bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    int newWidth = 384;
                    int newHeight = 384;
                    // bitmap now refers to the scaled copy. scaleBitmap has already recycled the
                    // decoded original unless both are the same object, so the finally block
                    // recycles only the bitmap that was printed.
                    bitmap = scaleBitmap(bitmap, newWidth, newHeight);
                    printer.printImage(bitmap);

                    padding = 48 - caption.length();
                    padding = padding / 2;
                    filler = repeatString(" ", padding);
                    printer.printLine(filler + caption);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }

                printer.printLine(" ");

                String printed = application.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                // Right-aligns the amount so that label, filler and amount fill 48 columns. For
                // example, a 7-character label and a 15-character amount leave 48 - 7 - 15 = 26
                // spaces.
                padding = 48 - printed.length();
                String amount = application.getCurrencyCode() + " " + application.getAmountFormat().format(sales.getTotalAmount());
                filler = repeatString(" ", padding - amount.length());

                printed += (filler + amount);
                printer.write(printed.getBytes());

                printer.printLine("");
                printer.printLine("");

                padding = 48 - application.getResources().getString(R.string.text_bill_qris_not_proof).length();
                padding = padding / 2;

                filler = "";
                filler = repeatString(" ", padding);
                printer.printLine(filler + application.getResources().getString(R.string.text_bill_qris_not_proof));

                printer.printLine("");

                printed = "* * * " + application.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
                // The banner is measured with its star decorations so that the whole line, not
                // just the text, is centred.
                padding = 48 - printed.length();
                padding = padding / 2;

                filler = "";
                filler = repeatString(" ", padding);
                printer.printLine(filler + "* * * " + application.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *");

                filler = "";
                // Pads the end of the receipt with five full-width rows of spaces before the
                // flush.
                filler = repeatString(" ", 48);
                printer.write(filler.getBytes());
                printer.write(filler.getBytes());
                printer.write(filler.getBytes());
                printer.write(filler.getBytes());
                printer.write(filler.getBytes());

                printer.flush();

            } catch (Exception ex) {
                Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // Closing runs on a separate thread after a five-second sleep, so printQrisBill
            // returns without waiting. The field is set to null only after close.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    printer.close();
                    printer = null;
                }
            }).start();

        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }

    }

    public String repeatString(String s, int num) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= num; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

}
