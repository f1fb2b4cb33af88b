/*
 * Prints the same image receipt through text and bitmap calls on a session-based printer, laid out
 * on 32-character rows. buildHeader and buildFooter return plain strings. print sends the header
 * text, then the decoded image as a bitmap, then the footer text, through a fresh PrinterControl.
 * It does all this only when P25Session reports a connection. The sale is fixed at construction,
 * and setImageData must be called before print for an image to appear.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import p25.P25Session;
import p25.PrinterControl;

public class QrReceiptPrinter2  {

    private final iReapApplication app;
    private final Sales sales;
    private String header = "";
    /**
     * Base64 image text, optionally preceded by a prefix ending in a comma. With the empty
     * default, no image is printed.
     */
    private String imageData = "";


    public QrReceiptPrinter2(final Sales sales, final iReapApplication app) {
        this.sales = sales;
        this.app = app;
    }

    /**
     * Builds the footer: the total amount right-aligned, two centered messages, then three
     * trailing newlines.
     */
    public String buildFooter() {

        StringBuffer receiptText = new StringBuffer();
        try {
            // nothing below throws EposException; this keeps the handler legal
            if (false) {
                throw (EposException) null;
            }
            receiptText.append("\n");
            int i = 32;
            String messageT = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
            String messageTA = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
            // A 14-character label and a 12-character value get 32 - 14 - 12 = 6 spaces. When they
            // exceed 32 together, no gap is added and the row runs past 32 characters.
            receiptText.append(messageT + repeat(" ", i - messageT.length() - messageTA.length()) + messageTA);
            receiptText.append("\n");
            receiptText.append("\n");
            receiptText.append("\n");
            String messageQ = app.getResources().getString(R.string.text_bill_qris_not_proof);
            // Centers in 32 columns: a 20-character message gets (32 - 20) / 2 = 6 spaces, and a
            // message longer than 32 gets none.
            receiptText.append(repeat(" ", (i - messageQ.length())/2) + messageQ);
            receiptText.append("\n");
            receiptText.append("\n");
            messageQ = "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
            receiptText.append(repeat(" ", (i - messageQ.length())/2) + messageQ);
            receiptText.append("\n");
            receiptText.append("\n");
            receiptText.append("\n");

        } catch (EposException e) {
            e.printStackTrace();
        }
        return receiptText.toString();
    }

    /**
     * Builds the header: store name, optional address parts, a separator, an optional tax id, the
     * sale date, an optional customer, a second separator and a centered message.
     */
    public String buildHeader() {

        StringBuffer receiptText = new StringBuffer();
        try {
            // nothing below throws EposException; this keeps the handler legal
            if (false) {
                throw (EposException) null;
            }

            receiptText.append(app.getStoreName());
            receiptText.append("\n");

            // Each address part is added only when it is non-null and non-empty.
            if (app.getPrintStoreAddress()) {
                if (app.getStoreStreet()!= null && !"".equals(app.getStoreStreet())) {
                    receiptText.append(app.getStoreStreet());
                    receiptText.append("\n");
                }
                if (app.getStoreCity()!= null && !"".equals(app.getStoreCity())) {
                    receiptText.append(app.getStoreCity());
                    receiptText.append("\n");
                }
                if (app.getStoreState()!= null && !"".equals(app.getStoreState())) {
                    receiptText.append(app.getStoreState());
                    receiptText.append("\n");
                }
                if (app.getStoreCountry()!= null && !"".equals(app.getStoreCountry())) {
                    receiptText.append(app.getStoreCountry());
                    receiptText.append("\n");
                }
                if (app.getStorePhone()!= null && !"".equals(app.getStorePhone())) {
                    receiptText.append(app.getStorePhone());
                    receiptText.append("\n");
                }
            }
            receiptText.append("===============================");
            receiptText.append("\n");
            if (app.getPrintStoreTax()) {
                receiptText.append(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                receiptText.append("\n");
            }
            // The date is the sale's document date, formatted with the app's date format.
            receiptText.append(app.getResources().getString(R.string.text_receipt_date)+ ": " + app.getDateFormat().format(sales.getDocDate()));
            receiptText.append("\n");
            if (sales.getPartner()!= null) {
                receiptText.append(app.getResources().getString(R.string.text_receipt_customer)+ ": " + sales.getPartner().getName());
                receiptText.append("\n");
            }
            receiptText.append("===============================");
            receiptText.append("\n");
            receiptText.append("\n");
            String messageQ = app.getResources().getString(R.string.text_bill_qris_please_scan);
            int i = 32;
            receiptText.append(repeat(" ", (i - messageQ.length())/2) + messageQ);
            receiptText.append("\n");
        } catch (EposException e) {
            e.printStackTrace();
        }
        return receiptText.toString();
    }

    /**
     * Stretches to exactly width by height without keeping the aspect ratio. It recycles bm unless
     * the result is bm itself, so callers must not use the source bitmap afterwards.
     */
    public Bitmap scaleBitmap(Bitmap bm, int width, int height) {
        int sourceWidth = bm.getWidth();
        int sourceHeight = bm.getHeight();
        Matrix matrix = new Matrix();
        // For example, a 100x200 source scaled to 384x384 gives factors 3.84 and 1.92.
        float scaleWidth = ((float) width / sourceWidth);
        float scaleHeight = ((float) height / sourceHeight);
        matrix.postScale(scaleWidth, scaleHeight);
        // The identity check matters because createBitmap can return bm itself, and recycling it
        // would destroy the result.
        Bitmap scaledBitmap = Bitmap.createBitmap(bm, 0, 0, sourceWidth, sourceHeight, matrix, false);
        if (scaledBitmap != bm) {
            bm.recycle();
        }
        return scaledBitmap;
    }

    public void print() {
        String imgdata;
        PrinterControl printerControl;

        // When there is no connection, print does nothing: no output and no log entry.
        if (P25Session.getInstance().isConnected()) {

            // A new PrinterControl is created for each print call and is not kept in a field.
            printerControl = new PrinterControl();

            printerControl.printData(buildHeader());

            Bitmap bitmap = null;
            try {
                // Without a comma, indexOf returns -1, so the whole string is decoded.
                imgdata = imageData.substring(imageData.indexOf(",") + 1);
                byte[] decodedString = Base64.decode(imgdata, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                // Stretched to a 384x384 square, ignoring aspect ratio, before being printed as a
                // bitmap.
                bitmap = scaleBitmap(bitmap, 384, 384);
                printerControl.printBitmap(bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // After a successful scale this is the scaled bitmap; the decoded one, if different,
                // was already recycled inside scaleBitmap.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            printerControl.printData(buildFooter());


        }
    }

    /**
     * Returns str repeated count times; a zero or negative count returns an empty string.
     */
    public String repeat (String str, int count) {
        StringBuilder result = new StringBuilder();
        for (int i=1; i <= count; i++) {
            result.append(str);
        }
        return result.toString();
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
