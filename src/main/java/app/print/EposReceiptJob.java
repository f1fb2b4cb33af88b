/*
 * Builds the byte data for a receipt that carries an image between a text header and a text
 * footer, laid out on 48-character rows, and submits it to an EposPrinter as one job. The sale is
 * the app's pending sale, captured when the job is constructed. The image comes from setImageData
 * as Base64 text, optionally after a comma-ended prefix. printCopies registers callbacks that
 * forward the outcome to the PrintCallback, plus a supplier that builds every copy into a single
 * list. Text is converted with AppUtils.toGbkBytes and framed with EscPosCommands.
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

import java.util.ArrayList;
import java.util.List;

import bluetooth2.EposPrinter;
import bluetooth2.JobDataSupplier;
import bluetooth2.PrintCallbacks;
import escpos.Constants.Alignment;
import escpos.Constants.BitmapMode;
import escpos.EscPosCommands;
import app.ui.AppUtils;

public class EposReceiptJob {
    private final iReapApplication app;
    private final Sales sales;
    private String header = "";
    /**
     * Read inside buildData, so the value present when the supplier runs is the one used. With the
     * empty default, no bitmap is decoded, the exception is caught, and copies print without an
     * image.
     */
    private String imageData = "";
    /**
     * Receives onComplete or onFailure from the callbacks that printCopies registers.
     */
    private PrintCallback callback;


    public EposReceiptJob(final iReapApplication app, final PrintCallback callback) {
        // The reference is taken once here, so each copy uses whatever this Sales object holds
        // when the data is built.
        this.sales = app.getPendingSales();
        this.app = app;
        this.callback = callback;
    }

    /**
     * Stretches to exactly width by height, ignoring aspect ratio, and recycles bm unless bm itself is returned.
     */
    public Bitmap scaleBitmap(Bitmap bm, int width, int height) {
        int sourceWidth = bm.getWidth();
        int sourceHeight = bm.getHeight();
        Matrix matrix = new Matrix();
        // For example, a 200x100 source scaled to 384x384 gives factors 1.92 and 3.84, so the
        // image is stretched more vertically.
        float scaleWidth = ((float) width / sourceWidth);
        float scaleHeight = ((float) height / sourceHeight);
        matrix.postScale(scaleWidth, scaleHeight);
        // createBitmap can hand back bm itself, for example when the matrix leaves the size
        // unchanged; the identity check stops the returned bitmap from being recycled.
        Bitmap scaledBitmap = Bitmap.createBitmap(bm, 0, 0, sourceWidth, sourceHeight, matrix, false);
        if (scaledBitmap != bm) {
            bm.recycle();
        }
        return scaledBitmap;
    }


    public String repeat (String str, int count) {
        StringBuilder result = new StringBuilder();
        for (int i=1; i <= count; i++) {
            result.append(str);
        }
        return result.toString();
    }

    /**
     * Each copy adds a complete receipt to one list; copies of zero or less hand the printer an
     * empty list.
     */
    public void printCopies(EposPrinter printer, int copies) {

        // The success and failure callbacks only forward to the PrintCallback; no retry or cleanup
        // happens here.
        printer.print(new PrintCallbacks() {
            @Override
            public void onSuccess() {
                callback.onComplete();
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        }, new JobDataSupplier() {
            @Override
            public List<byte[]> buildData() {
                List<byte[]> list = new ArrayList<>();
                for (int c = 0; c < copies; c++) {
                    // The header is rebuilt for every copy, so each copy reads the current app
                    // settings and sale values.
                    StringBuffer receiptHeader = new StringBuffer();
                    try {
                        // nothing below throws EposException; this keeps the handler legal
                        if (false) {
                            throw (EposException) null;
                        }


                        receiptHeader.append(app.getStoreName());
                        receiptHeader.append("\n");

                        // Each address part is added only when it is non-null and non-empty, so
                        // missing parts leave no blank line.
                        if (app.getPrintStoreAddress()) {
                            if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                                receiptHeader.append(app.getStoreStreet());
                                receiptHeader.append("\n");
                            }
                            if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                                receiptHeader.append(app.getStoreCity());
                                receiptHeader.append("\n");
                            }
                            if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                                receiptHeader.append(app.getStoreState());
                                receiptHeader.append("\n");
                            }
                            if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                                receiptHeader.append(app.getStoreCountry());
                                receiptHeader.append("\n");
                            }
                            if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                                receiptHeader.append(app.getStorePhone());
                                receiptHeader.append("\n");
                            }
                        }
                        receiptHeader.append("===============================");
                        receiptHeader.append("\n");
                        if (app.getPrintStoreTax()) {
                            receiptHeader.append(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                            receiptHeader.append("\n");
                        }
                        // The date is the sale's document date, not the time of printing.
                        receiptHeader.append(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                        receiptHeader.append("\n");
                        if (sales.getPartner() != null) {
                            receiptHeader.append(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                            receiptHeader.append("\n");
                        }
                        receiptHeader.append("===============================");
                        receiptHeader.append("\n");
                        receiptHeader.append("\n");
                        String messageQ = app.getResources().getString(R.string.text_bill_qris_please_scan);
                        int i = 48;
                        // Centers the message in 48 columns. A 20-character message gets (48 - 20)
                        // / 2 = 14 spaces. A message longer than 48 gets no padding, because
                        // repeat returns an empty string for a negative count.
                        receiptHeader.append(repeat(" ", (i - messageQ.length()) / 2) + messageQ);
                        receiptHeader.append("\n");
                    } catch (EposException e) {
                        e.printStackTrace();
                    }





                    StringBuffer footer = new StringBuffer();
                    try {
                        // nothing below throws EposException; this keeps the handler legal
                        if (false) {
                            throw (EposException) null;
                        }
                        footer.append("\n");
                        int i = 48;
                        String messageT = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                        String messageTA = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                        // Right-aligns the amount in 48 columns. A 14-character label and a
                        // 12-character value get 48 - 14 - 12 = 22 spaces. If the two together
                        // exceed 48, no gap is added.
                        footer.append(messageT + repeat(" ", i - messageT.length() - messageTA.length()) + messageTA);
                        footer.append("\n");
                        footer.append("\n");
                        footer.append("\n");
                        String messageQ = app.getResources().getString(R.string.text_bill_qris_not_proof);
                        footer.append(repeat(" ", (i - messageQ.length()) / 2) + messageQ);
                        footer.append("\n");
                        footer.append("\n");
                        messageQ = "* * * " + app.getResources().getString(R.string.text_bill_powered_by_ireap) + " * * *";
                        footer.append(repeat(" ", (i - messageQ.length()) / 2) + messageQ);
                    } catch (EposException e) {
                        e.printStackTrace();
                    }
                    // Each copy is assembled in this order: initialize, header text, image raster,
                    // footer text, print-and-feed, cut.
                    list.add(EscPosCommands.initialize());
                    list.add(AppUtils.toGbkBytes(receiptHeader.toString()));

                    Bitmap bitmap = null;
                    try {
                        // Keeps the text after the first comma. Without a comma, indexOf returns
                        // -1, so the start index is 0 and the whole string is decoded.
                        String imgdata = imageData.substring(imageData.indexOf(",") + 1);
                        byte[] decodedString = Base64.decode(imgdata, Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        // Stretched to a 384x384 square regardless of aspect ratio, then
                        // rasterized with threshold mode, center alignment and a width of 576.
                        bitmap = scaleBitmap(bitmap, 384, 384);
                        list.add(EscPosCommands.rasterBitmap(0, bitmap, BitmapMode.Threshold, Alignment.Center, 576));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // The raster bytes are already in the list, so the bitmap is recycled on
                        // both the success and the failure paths.
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }

                    list.add(AppUtils.toGbkBytes(footer.toString()));
                    list.add(EscPosCommands.printAndFeed());
                    list.add(EscPosCommands.cutPaper(0x42,1));
                }
                return list;
            }

        });
    }


    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
