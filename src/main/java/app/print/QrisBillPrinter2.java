/*
 * Prints a QRIS payment bill on a 32-column Bluetooth printer. print() connects, writes the store
 * name and optional address, tax ID, date and customer, then a centered scan prompt. It decodes
 * the base64 image in qrCode, scales it to 384 by 384, prints it and the centered caption. After
 * that come the right-aligned total amount, a centered notice and a footer, and the paper is cut.
 * setQrCode and setCaption must be called before print() for the image and caption to appear.
 * After printing, a background thread waits five seconds before disconnecting and clearing the
 * printer field.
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

public class QrisBillPrinter2 {
    private final BluetoothDevice device;
    private final Sales sales;
    private final iReapApplication app;
    private BluetoothPrinter printer;
    /**
     * Printed under the QR image; set through setCaption. print() reads it through this.caption
     * because a local variable of the same name shadows it.
     */
    private String caption = "";
    /**
     * Expected to hold base64 image data, optionally after a comma; an empty value makes decoding
     * fail and the image step is skipped.
     */
    private String qrCode = "";

    public QrisBillPrinter2(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.printer = new BluetoothPrinter();
    }

    /**
     * Stretches to exactly width by height without keeping the aspect ratio. For example, 200x100
     * to 384x384 uses factors 1.92 and 3.84. It recycles bm unless bm itself is returned, so the
     * caller must not use bm afterwards.
     */
    public Bitmap scaleBitmap(Bitmap bm, int width, int height) {
        int imageWidth = bm.getWidth();
        int imageHeight = bm.getHeight();

        float scaleX = (float) width / imageWidth;
        float scaleY = (float) height / imageHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);

        Bitmap newBitmap = Bitmap.createBitmap(bm, 0, 0, imageWidth, imageHeight, matrix, false);
        if (newBitmap != bm) bm.recycle();

        return newBitmap;
    }

    public void print() {
        if (printer.connect(device)) {
            try {
                printer.initialize();
                printer.printLine(app.getStoreName());
                if (app.getPrintStoreAddress()) {
                    // Each address part prints only when it is neither null nor empty.
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) printer.printLine(app.getStoreStreet());
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) printer.printLine(app.getStoreCity());
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) printer.printLine(app.getStoreState());
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) printer.printLine(app.getStoreCountry());
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) printer.printLine(app.getStorePhone());
                }

                printer.printLine("================================");
                if (app.getPrintStoreTax()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                }
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));

                if (sales.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                }

                printer.printLine("================================");
                printer.printLine(" ");

                String caption = app.getResources().getString(R.string.text_bill_qris_please_scan);
                // Centers in 32 columns with (32 - length) / 2 leading spaces; a 20-character
                // caption gets 6. Text longer than 32 gives a negative count, so repeat adds no
                // padding.
                int numSpaces = 32 - caption.length();
                numSpaces = numSpaces/2;
                caption = repeat(" ", numSpaces) + caption;

                printer.printLine(caption);

                Bitmap bitmap = null;
                try {
                    // the QR code is a base64 data URI; decode the part after the comma
                    String base64Image = this.qrCode.substring(this.qrCode.indexOf(",") + 1);
                    // With no comma, indexOf gives -1 and the whole string is decoded.
                    byte[] imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
                    // decodeByteArray returns null for bytes it cannot decode; scaleBitmap then
                    // throws, the inner catch handles it, and the caption line is skipped.
                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                    // scaleBitmap recycles the decoded bitmap, so from here only the scaled one is
                    // used.
                    bitmap = scaleBitmap(bitmap, 384, 384);
                    printer.printBitmap(bitmap);

                    // Switches the local caption from the scan prompt to the caption field before
                    // centering it the same way.
                    caption = this.caption;
                    numSpaces = 32 - caption.length();
                    numSpaces = numSpaces/2;
                    caption = repeat(" ", numSpaces) + caption;

                    printer.printLine(caption);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Recycles whichever bitmap the variable holds at this point: the decoded one
                    // if scaling threw, otherwise the scaled one.
                    if (bitmap != null) bitmap.recycle();
                }

                printer.printLine(" ");

                String top = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                int len = 32;
                // Right-aligns the amount in 32 columns. With a 7-character label and a
                // 10-character amount, pad is 25 and 15 spaces are inserted, giving exactly 32
                // characters.
                int pad = len - top.length();
                String gross = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                String row = top + repeat(" ", pad - gross.length()) + gross;
                // Sent with write, not printLine; the empty printLine calls after it supply the
                // line breaks.
                printer.write(row.getBytes());

                printer.printLine("");
                printer.printLine("");

                String proof = app.getResources().getString(R.string.text_bill_qris_not_proof);
                numSpaces = 32 - proof.length();
                numSpaces = numSpaces/2;
                proof = repeat(" ", numSpaces) + proof;
                printer.printLine(proof);

                printer.printLine("");

                // The footer is centered with the same (32 - length) / 2 rule.
                String powered = "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
                numSpaces = 32 - powered.length();
                numSpaces = numSpaces/2;
                powered = repeat(" ", numSpaces) + powered;

                printer.printLine(powered);

                printer.printLine("");
                printer.printLine("");
                printer.cutPaper();
            } catch (Exception e) {
                // Logs any failure in the outer steps; the image step has its own catch, so a bad
                // QR code does not stop the rest of the bill.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Disconnecting is deferred by five seconds on a separate thread, so print() returns
            // before the connection closes. The thread also nulls printer, so the instance cannot
            // print again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5 * 1000);
                    }  catch (Exception e) {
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
     * Appends s n times; n of zero or less gives an empty string.
     */
    public String repeat(String s, int n) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            stringBuilder.append(s);
        }
        return stringBuilder.toString();
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
