/*
 * Prints a QR bill for a sale on a Bluetooth printer through the static PrinterConnection, on a
 * fixed 32-column layout. Because that connection is static and shared, print first disconnects
 * anything left open and then connects to the device's address. It writes the whole bill between
 * startTransaction and finishJob, and disconnects again on both success and failure. The QR image
 * comes from a data URI given through setQrData and its caption from setCaption, and both must be
 * set before print. Blank rows are 32 spaces, and centered or right-aligned rows are padded from
 * the same width.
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

import bluetooth.PrinterConnection;

public class SalesBillPrinter {
    private final BluetoothDevice device;
    private final iReapApplication app;
    private final Sales sales;
    /**
     * Both start empty, and an empty qrData means the QR image and caption are left out.
     */
    private String caption,qrData;

    public SalesBillPrinter(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        caption = "";
        qrData = "";
    }

    /**
     * The source bitmap is recycled unless it is returned as is, so callers must not reuse it.
     * Width and height scale independently.
     */
    public Bitmap resizeBitmap(Bitmap source, int newWidth, int newHeight) {
        int width = source.getWidth();
        int height = source.getHeight();
        // For example, a 300x150 source taken to 384x384 scales by 1.28 across and 2.56 down.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(source, 0, 0, width, height, matrix, false);
        // createBitmap can return the source itself, for example when both scales are 1, and that
        // bitmap must then stay unrecycled.
        if (resizedBitmap != source)
            source.recycle();
        return resizedBitmap;
    }

    public void print() {
        // Drops any connection an earlier print left open, since PrinterConnection keeps one
        // shared state.
        PrinterConnection.disconnect();

        // Connects by the device's hardware address. On failure the shared connection is reset and
        // print returns without printing or logging.
        boolean success = PrinterConnection.connect(device.getAddress());
        if (!success) {
            PrinterConnection.disconnect();
            return;
        }

        // Even after a successful connect, a reported error skips the whole bill and only logs.
        if (!PrinterConnection.hasError()) {
            try {
                // Every row is written between startTransaction and finishJob, and finishJob is
                // reached only if no row threw.
                PrinterConnection.startTransaction();
                PrinterConnection.setCenterAlign();

                PrinterConnection.printText(app.getStoreName());

                // Address parts and the phone number get their own rows only when address printing
                // is on, and null or empty ones are skipped.
                if (app.getPrintStoreAddress()){
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        PrinterConnection.printText(app.getStoreStreet());
                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        PrinterConnection.printText(app.getStoreCity());
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        PrinterConnection.printText(app.getStoreState());
                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        PrinterConnection.printText(app.getStoreCountry());
                    }
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        PrinterConnection.printText(app.getStorePhone());
                    }
                }

                PrinterConnection.printText("================================");

                if (app.getPrintStoreTax()) {
                    PrinterConnection.printText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                }
                PrinterConnection.printText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));

                if (sales.getPartner() != null) {
                    PrinterConnection.printText(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                }
                PrinterConnection.printText("================================");
                // A row of 32 spaces serves as a blank line.
                PrinterConnection.printText(repeat(" ", 32));

                // A 20-character message gets (32 - 20) / 2 = 6 leading spaces, and a message over
                // 32 characters gets none.
                PrinterConnection.printText(repeat(" ", ((32 - app.getResources().getString(R.string.text_bill_qris_please_scan).length()) / 2)) +
                        app.getResources().getString(R.string.text_bill_qris_please_scan));

                Bitmap qrBitmap = null;
                try {
                    // the QR image is a data URI; decode the base64 part after the comma
                    byte[] imageBytes = Base64.decode(qrData.substring(qrData.indexOf(",") + 1), Base64.DEFAULT);
                    qrBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    qrBitmap = resizeBitmap(qrBitmap, 384, 384);
                    PrinterConnection.printImage(qrBitmap);
                    PrinterConnection.printText(repeat(" ", ((32 - caption.length()) / 2)) + caption);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The bitmap is recycled on every path, after printImage or after the failure.
                    if (qrBitmap != null) {
                        qrBitmap.recycle();
                        qrBitmap = null;
                    }
                }

                PrinterConnection.printText(repeat(" ", 32));
                String strReceiptLine = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                // Right-aligns the total on 32 columns: a 14-character label and "USD 12.50" (9
                // characters) leave 18 and then 9 spaces. A total too long for the row gets no
                // padding, and the row then runs past 32 characters.
                int spacing = 32 - strReceiptLine.length();
                String total = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                int totalSpaces = spacing - total.length();
                strReceiptLine = strReceiptLine + repeat(" ", totalSpaces) + total;
                PrinterConnection.printText(strReceiptLine);

                PrinterConnection.printText(repeat(" ", 32));
                PrinterConnection.printText(repeat(" ", 32));

                PrinterConnection.printText(repeat(" ", ((32 - app.getResources().getString(R.string.text_bill_qris_not_proof).length()) / 2)) +
                        app.getResources().getString(R.string.text_bill_qris_not_proof));

                PrinterConnection.printText(repeat(" ", 32));

                strReceiptLine = "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
                PrinterConnection.printText(repeat(" ", ((32 - strReceiptLine.length()) / 2)) + strReceiptLine);


                PrinterConnection.printText(repeat(" ", 32));

                // Trailing blank rows feed the bill out past the footer.
                PrinterConnection.printText(repeat(" ", 32));
                PrinterConnection.printText(repeat(" ", 32));

                PrinterConnection.finishJob();

                // This is reached only when nothing threw. After an exception, the catch
                // disconnects.
                PrinterConnection.disconnect();
            } catch (Exception e) {
                // A failure after startTransaction is logged and the shared connection is dropped;
                // finishJob is not called in that case.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
                PrinterConnection.disconnect();
            }
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns pattern repeated size times, or an empty string for a size of zero or less.
     */
    public String repeat(String pattern, int size) {
        StringBuilder temp = new StringBuilder();
        for (int i = 1; i <= size; i++)
            temp.append(pattern);

        return temp.toString();
    }

    public void setQrData(String qrData) {
        this.qrData = qrData;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
