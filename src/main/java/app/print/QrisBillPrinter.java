/*
 * Lays out a bill for the application's pending sale, with a QR image in the middle, on the ePOS2
 * Printer passed in. print only adds text, image and feed commands to that Printer's buffer; no
 * connecting or sending happens in this class. The sale is read from the application once, in the
 * constructor. The QR data and caption must be set through setQrData and setQrCaption before
 * print. Line width and font depend on the configured printer model, and every centered or
 * right-aligned row is padded with spaces computed from that width.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

public class QrisBillPrinter {
    private final Printer printer;
    private final iReapApplication app;
    private final Sales sales;
    /**
     * Characters per line: 40 by default, or 42 for the one model checked in the constructor. All
     * padding is computed from it.
     */
    private int paperWidth;
    /**
     * -1 keeps the printer's current font; any other value is passed to addTextFont at the start
     * of print.
     */
    private int fontIndex;
    /**
     * Both default to an empty string, and an empty qrData means no QR image or caption is
     * printed.
     */
    private String caption,qrData;

    public QrisBillPrinter(Printer printer, iReapApplication app) {
        this.printer = printer;
        this.sales = app.getPendingSales();
        this.app = app;
        this.paperWidth = 40;
        this.fontIndex = -1;
        this.caption = "";
        this.qrData = "";

        // Only an exact match on this model name switches to the 42-column layout and font 1.
        if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
            paperWidth = 42;
            fontIndex = 1;
        }
    }

    public String repeat(String pattern, int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; i++)
            sb.append(pattern);

        return sb.toString();
    }

    /**
     * The source bitmap is recycled unless it is returned as is, so callers must not use it
     * afterwards. Width and height scale independently, so the aspect ratio is not kept.
     */
    public Bitmap resizeBitmap(Bitmap source, int newWidth, int newHeight) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Each axis scales on its own: a 200x100 source taken to 384x384 scales by 1.92 across and
        // 3.84 down.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // With filter false, pixels are sampled without bilinear smoothing.
        Bitmap resizedBitmap = Bitmap.createBitmap(source, 0, 0, width, height, matrix, false);
        // createBitmap can hand back the source itself, for example when both scales are 1, and
        // that bitmap must not be recycled.
        if (resizedBitmap != source)
            source.recycle();
        return resizedBitmap;
    }

    public boolean print() {
        try {
            if (fontIndex != -1)
                printer.addTextFont(fontIndex);

            addNewLine();

            printer.addText(app.getStoreName());
            addNewLine();

            // Each address part and the phone number get their own row, and null or empty parts
            // are skipped.
            if (app.getPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    printer.addText(app.getStoreStreet());
                    addNewLine();
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    printer.addText(app.getStoreCity());
                    addNewLine();
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    printer.addText(app.getStoreState());
                    addNewLine();
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    printer.addText(app.getStoreCountry());
                    addNewLine();
                }
                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    printer.addText(app.getStorePhone());
                    addNewLine();
                }
            }

            printer.addText(repeat("=", paperWidth));
            addNewLine();

            if (app.getPrintStoreTax()) {
                printer.addText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                addNewLine();
            }

            printer.addText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
            addNewLine();
            if (sales.getPartner() != null) {
                printer.addText(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                addNewLine();
            }

            printer.addText(repeat("=", paperWidth));
            addNewLine();

            addNewLine();

            // Centering pads with half the leftover width, rounded down, so a 25-character message
            // on 40 columns gets 7 spaces. Text wider than the line gets no padding because repeat
            // returns an empty string for negative sizes.
            String leadingSpaces = repeat(" ", ((paperWidth - app.getResources().getString(R.string.text_bill_qris_please_scan).length()) / 2));

            printer.addText(leadingSpaces +
                    app.getResources().getString(R.string.text_bill_qris_please_scan));
            addNewLine();

            Bitmap qrBitmap = null;
            try {
                // the QR image is a data URI; decode the base64 part after the comma
                byte[] imageBytes = Base64.decode(qrData.substring(qrData.indexOf(",") + 1), Base64.DEFAULT);
                qrBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                qrBitmap = resizeBitmap(qrBitmap, 384, 384);
                printer.addImage(qrBitmap, 0, 0, 384, 384, 1, 1, -2, -2.0, 0);
                leadingSpaces = repeat(" ", ((paperWidth - caption.length()) / 2));
                printer.addText(leadingSpaces + caption);
                addNewLine();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The bitmap is recycled on every path, whether the image command was added or the
                // block failed.
                if (qrBitmap != null) {
                    qrBitmap.recycle();
                    qrBitmap = null;
                }
            }
            addNewLine();

            String gross = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
            // Right-aligns the total. With width 40, a 7-character label and "USD 12.50" (9
            // characters) leave 33 and then 24 spaces, which gives exactly 40 characters. A total
            // too long for the line gets no spaces.
            int spacing = paperWidth - gross.length();
            String total = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
            int totalSpaces = spacing - total.length();
            String strReceiptLine = gross + repeat(" ", totalSpaces) + total;
            printer.addText(strReceiptLine);
            addNewLine();

            addNewLine();

            leadingSpaces = repeat(" ", ((paperWidth - app.getResources().getString(R.string.text_bill_qris_not_proof).length()) / 2));

            printer.addText(leadingSpaces +
                    app.getResources().getString(R.string.text_bill_qris_not_proof));
            addNewLine();

            strReceiptLine = "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
            leadingSpaces = repeat(" ", ((paperWidth - strReceiptLine.length()) / 2));
            printer.addText(leadingSpaces + strReceiptLine);
            addNewLine();

            addNewLine();

				// The final feed is 4 lines for the model checked in the constructor and 9 for any
				// other.
				if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
					printer.addFeedLine(4);
				}
				else {
					printer.addFeedLine(9);
				}
            // true means every add call went through, and false means one failed partway.
            return true;
        } catch (Epos2Exception ex) {
            return false;
        }
    }

    /**
     * Each newline goes through addText, so it can throw the same Epos2Exception that print
     * catches.
     */
    public void addNewLine() throws Epos2Exception {
        printer.addText("\n");
    }

    public void setQrData(String qrData) {
        this.qrData = qrData;
    }

    public void setQrCaption(String caption) {
        this.caption = caption;
    }
}
