/*
 * Builds the same 32-column QR bill as a StarPRNT command buffer and writes it to a Star port.
 * buildReceipt appends the bill's lines, each encoded as US-ASCII, then the QR bitmap, then a
 * partial cut with feed, and returns the command bytes. print builds the buffer, writes it to the
 * port given to the constructor, and always releases that port afterwards, so each instance prints
 * once.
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

import java.nio.charset.Charset;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import star.PrinterFactory;
import star.StarPrinter;

public class StarReceiptBuilder {
    private final iReapApplication app;
    /**
     * The open port supplied by the caller; print releases it and sets this field to null.
     */
    private StarIOPort printer;
    private final Sales sales;
    private String caption = "";
    private String qrDataUrl = "";

    public StarReceiptBuilder(Sales sale, iReapApplication app, StarIOPort connection) {
        this.sales = sale;
        this.app = app;
        this.printer = connection;
    }

    public byte[] buildReceipt() {
        // This local printer is the command builder and hides the port field of the same name
        // inside this method.
        final StarPrinter printer = PrinterFactory.createPrinter(PrinterFactory.PrinterModel.StarPRNT);
        printer.beginDocument();
        // With US-ASCII, getBytes replaces any character outside ASCII with '?'.
        Charset cs = Charset.forName("US-ASCII");

        // An EposException stops the remaining lines, yet getCommands below is still called and
        // returns the commands built so far.
        try {
            printer.appendLine(app.getStoreName().getBytes(cs));
            if (app.getPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    printer.appendLine(app.getStoreStreet().getBytes(cs));
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    printer.appendLine(app.getStoreCity().getBytes(cs));
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    printer.appendLine(app.getStoreState().getBytes(cs));
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    printer.appendLine(app.getStoreCountry().getBytes(cs));
                }
                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    printer.appendLine(app.getStorePhone().getBytes(cs));
                }
            }

            printer.appendLine("================================".getBytes(cs));
            if (app.getPrintStoreTax()) {
                printer.appendLine((app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax()).getBytes(cs));
            }
            printer.appendLine((app.getResources().getString(R.string.text_receipt_date) + ": " +
                    app.getDateFormat().format(
                            sales.getDocDate())).getBytes(cs));
            if (sales.getPartner() != null) {
                printer.appendLine((app.getResources().getString(R.string.text_receipt_customer) + ": " +
                        sales.getPartner().getName()).getBytes(cs));
            }
            printer.appendLine("================================".getBytes(cs));

            printer.appendLineFeed();

            // Centers with (32 - length) / 2 left spaces; text longer than 32 gets no padding.
            String ct = repeat(" ", (32-app.getResources().getString(R.string.text_bill_qris_please_scan).length())/2)+
                    app.getResources().getString(R.string.text_bill_qris_please_scan);
            printer.appendLine(ct.getBytes(cs));

            Bitmap decodedByte = null;
            try {
                // Only the part after the first comma is decoded. An undecodable image makes
                // scaleBitmap throw, and the catch then skips the image and caption.
                byte[] b = Base64.decode(qrDataUrl.substring(qrDataUrl.indexOf(",") + 1), Base64.DEFAULT);
                decodedByte = BitmapFactory.decodeByteArray(b, 0, b.length);
                // The result must replace decodedByte, since scaleBitmap recycles its input.
                decodedByte = scaleBitmap(decodedByte, 384, 384);
                printer.appendBitmap(decodedByte, true);

                ct = repeat(" ", (32-caption.length())/2)+caption;
                printer.appendLine(ct.getBytes(cs));
            } catch (Exception e){
                e.printStackTrace();
            }
            finally {
                if(decodedByte!=null)
                    decodedByte.recycle();
            }

            printer.appendLineFeed();

            // Label, padding and value total 32 columns. Example: a 7-character label and the
            // 9-character value "USD 12.50" get 16 spaces between them.
            String itemLine = app.getResources().getString(R.string.text_receipt_totalamount)+": ";
            int len = 32 - itemLine.length();
            String v = app.getCurrencyCode()+" "+
                    app.getAmountFormat().format(sales.getTotalAmount());
            itemLine += repeat(" ",len-v.length())+
                    v;

            printer.appendLine(itemLine.getBytes(cs));
            printer.appendLineFeed();
            printer.appendLineFeed();

            ct = repeat(" ", (32-app.getResources().getString(R.string.text_bill_qris_not_proof).length())/2)+
                    app.getResources().getString(R.string.text_bill_qris_not_proof);
            printer.appendLine(ct.getBytes(cs));
            printer.appendLineFeed();

            ct = "* * * "+app.getResources().getString(R.string.text_bill_powered_by_ireap)+" * * *";
            // The first assignment only measures the framed text; here the same text is rebuilt
            // behind its centering pad.
            ct = repeat(" ", (32-ct.length())/2)+"* * * "+app.getResources().getString(R.string.text_bill_powered_by_ireap)+" * * *";
            printer.appendLine(ct.getBytes(cs));
            printer.appendLineFeed();

            // A partial cut with feed ends the document, so no blank feed lines are added.
            printer.appendCutPaper(StarPrinter.CutType.PartialCutWithFeed);

        } catch (EposException e) { e.printStackTrace(); }

        return printer.getCommands();
    }

    /**
     * Stretches the bitmap to exactly the given size, ignoring aspect ratio, and recycles the
     * input unless it is returned as is; use only the return value.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Calculate the scale factor

        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);

        // Create a new scaled bitmap
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

        // Recycle the original bitmap, unless createBitmap returned it itself
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        return scaledBitmap;
    }

    /**
     * Only StarIOPortException is caught here, but the finally block releases the connection on any
     * exception, including ones thrown while building.
     */
    public void print() throws StarIOPortException {
        try {
            // The whole buffer is written in one call, from offset 0 to its full length.
            byte[] ticketData = buildReceipt();
            printer.writePort(ticketData, 0, ticketData.length);
        } catch (StarIOPortException e) {
            e.printStackTrace();
            // The failure is logged, then passed on to the caller after the finally block releases
            // the port.
            throw e;
        } finally {
            // Releasing the port and nulling the field happen on success and failure alike.
            if (printer != null) {
                try {
                    StarIOPort.releasePort(printer);
                    printer = null;
                } catch (StarIOPortException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns s repeated n times, or an empty string for n of zero or less.
     */
    public String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Expected to hold base64 image data, optionally behind a prefix that ends in a comma.
     */
    public void setQrDataUrl(String qrDataUrl) {
        this.qrDataUrl = qrDataUrl;
    }

    /**
     * Printed centered under the QR image, and left out if the image fails.
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }
}
