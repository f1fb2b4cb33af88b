/*
 * Prints a QRIS payment slip on a Bluetooth printer. The constructor opens the connection,
 * setQrData and setFooterText supply the QR image and its caption, and printReceipt writes the
 * store header, date and customer, then the centred QR bitmap, the total and the closing lines,
 * and closes the connection. Text is laid out for 32-column rows and centred with (32 - length) /
 * 2 leading spaces. The connected flag set by connect decides whether printReceipt prints at all.
 * printReceipt nulls printer when it finishes, so connect must run again before a second print.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import app.printer.PrinterConstants;
import app.printer.PrinterInstance;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.util.Date;

public class QrisReceiptPrinter {
    public PrinterInstance printer;
    private final Sales sales;
    private final iReapApplication app;
    /**
     * Defaults to empty. Without setQrData the decode yields no bitmap, so the QR block and its
     * footer caption are skipped by the inner catch.
     */
    private String qrData = "";
    private String footerText = "";
    /**
     * Set only by connect, from the result of openConnection. When it is false, printReceipt logs
     * an error instead of printing.
     */
    private boolean connected = false;

    public QrisReceiptPrinter(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.sales = sales;
        this.app = app;
        connect(device);
    }

    /**
     * Replaces printer with the instance from getInstance, opens it and flushes it. The flush runs
     * whether or not openConnection succeeded.
     */
    public void connect(BluetoothDevice device) {
        printer = PrinterInstance.getInstance(device, null);
        new StringBuilder().append("Mulai Connect").append(new Date().toString());
        connected = printer.openConnection();
        new StringBuilder().append("Sudah Connect").append(new Date().toString());
        printer.flush();
    }

    /**
     * Stretches to exactly width x height, so the aspect ratio is not kept: 200x100 to 384x384
     * scales x by 1.92 and y by 3.84. The input bitmap is recycled unless it is itself returned,
     * so the caller must use only the returned one.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale, int width, int height) {
        int w = bitmapToScale.getWidth();
        int h = bitmapToScale.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale((float) width / w, (float) height / h);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, w, h, matrix, false);

        if (scaledBitmap != bitmapToScale) {
            bitmapToScale.recycle();
        }

        return scaledBitmap;
    }

    public void printReceipt() {
        if (connected) {
            try {
                new StringBuilder().append("Dalam Print").append(new Date().toString());
                printer.sendEscape(13, 0);
                printer.printText(app.getStoreName());
                printer.printText("\n");
                // Each address part gets its own row only when it is non-null and non-empty, so
                // missing fields leave no blank rows.
                if (app.getPrintStoreAddress()) {
                    if ((app.getStoreStreet() != null) && (!"".equals(app.getStoreStreet()))) {
                        printer.printText(app.getStoreStreet());
                        printer.printText("\n");
                    }
                    if ((app.getStoreCity() != null) && (!"".equals(app.getStoreCity()))) {
                        printer.printText(app.getStoreCity());
                        printer.printText("\n");
                    }
                    if ((app.getStoreState() != null) && (!"".equals(app.getStoreState()))) {
                        printer.printText(app.getStoreState());
                        printer.printText("\n");
                    }
                    if ((app.getStoreCountry() != null) && (!"".equals(app.getStoreCountry()))) {
                        printer.printText(app.getStoreCountry());
                        printer.printText("\n");
                    }
                    if ((app.getStorePhone() != null) && (!"".equals(app.getStorePhone()))) {
                        printer.printText(app.getStorePhone());
                        printer.printText("\n");
                    }
                }
                printer.printText("================================");
                printer.printText("\n");


                if (app.getPrintStoreTax()) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                    printer.printText("\n");
                }
                // The document date uses the application's date format, not the time of printing.
                printer.printText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(this.sales.getDocDate()));
                printer.printText("\n");
                if (sales.getPartner() != null) {
                    printer.printText(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                    printer.printText("\n");
                }
                printer.printText("================================");
                printer.printText("\n");

               // bitmap center
                printer.printText("\n");
                // A 20-character caption gets (32 - 20) / 2 = 6 leading spaces. A caption longer
                // than 32 gives a negative count, for which repeat returns an empty string.
                String spasi = repeat(" ", (32 - app.getResources().getString(R.string.text_bill_qris_please_scan).length()) / 2);
                printer.printText(spasi+app.getResources().getString(R.string.text_bill_qris_please_scan));
                printer.printText("\n");

                Bitmap bmp = null;
                try{
                    // Everything after the first comma is decoded, so a prefix ending in a comma
                    // is dropped. With no comma, indexOf gives -1 and the whole string is decoded.
                    String strBase64=qrData.substring(qrData.indexOf(",") + 1);
                    byte[] decodedString = Base64.decode(strBase64, Base64.DEFAULT);
                    // decodeByteArray returns null for bytes that are not an image. scaleBitmap
                    // then throws, the inner catch takes it, and printing resumes after this block
                    // without the footer caption.
                    bmp = BitmapFactory.decodeByteArray(decodedString,0,decodedString.length);
                    // bmp must be reassigned because scaleBitmap recycles its input. The finally
                    // block recycles the scaled bitmap once printing is done or has failed.
                    bmp = scaleBitmap(bmp, 384, 384);
                    printer.printBitmap(bmp, PrinterConstants.Alignment.CENTER,0,false);
                    printer.printText("\n");

                    spasi = repeat(" ", (32 - footerText.length()) / 2);
                    printer.printText(spasi+footerText);
                    printer.printText("\n");
                } catch(Exception e) {
                    e.printStackTrace();
                } finally{
                    if (bmp != null) {
                        bmp.recycle();
                    }
                }

                printer.printText("\n");
                // printing footer

                String line1 = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                // Right-aligns the total. A 14-character label and a 12-character amount give gap
                // = 32 - 14 - 12 = 6 spaces. A negative gap adds nothing and the row runs past 32
                // columns.
                int gap = 32 - line1.length();
                String line2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                gap = gap - line2.length();

                line1 += repeat(" ", gap) + line2;
                printer.printText(line1);
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                spasi = repeat(" ", (32 - app.getResources().getString(R.string.text_bill_qris_not_proof).length()) / 2);
                printer.printText(spasi+app.getResources().getString(R.string.text_bill_qris_not_proof));
                printer.printText("\n");
                printer.printText("\n");
                spasi = repeat(" ", (32 - ("* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *").length()) / 2);
                printer.printText(spasi+"* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *");

                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
            } catch (Exception e) {
                // Any failure in the body is only logged, and the connection is still closed
                // below.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }
            printer.close();
            // With printer null, printReceipt can run only once per connect.
            printer = null;
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Appends item jumlah times. A zero or negative count gives an empty string, which the
     * centring and alignment code relies on for text wider than 32 columns.
     */
    public String repeat(String item, int jumlah) {
        StringBuilder line = new StringBuilder();
        for (int i = 1; i <= jumlah; i++) {
            line.append(item);
        }
        return line.toString();
    }

    public void setQrData(String qrData){
        this.qrData = qrData;
    }

    public void setFooterText(String text){
        this.footerText = text;
    }
}
