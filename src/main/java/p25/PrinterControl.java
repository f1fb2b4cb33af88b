/*
 * Turns text or a bitmap into one printer command and sends it over the shared P25Session. The
 * public fields inverse, doubleWide, doubleHigh, size and align are read each time printData runs
 * and mapped to the byte codes passed to TextPrintCommand.encodeText. printBitmap flattens the
 * bitmap to gray, inverts each pixel and hands the pixels to RasterImageEncoder. Both wrap their
 * payload with PacketCodec.pack using type byte 68. When sendCommand succeeds, each sets a
 * PrintStatus pending flag that the session's handler clears when the printer replies.
 */
package p25;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import java.util.Vector;

import printer.PrintStatus;
import printer.RasterImageEncoder;
import printer.TextPrintCommand;
import protocol.PacketCodec;

/**
 * <p>PrinterControl class must be used to operate with printer.</p>
 *
 */
public class PrinterControl {

    /**
     * Set printer alignment mode (default value is LEFT)<br>
     *
     */
    public enum Alignment {
        LEFT,
        CENTER,
        RIGHT
    }
    /**
     * Set print data fontsize (default value is NORMAL)<br>
     */
    public enum PrintSize {
        BIG,
        NORMAL
    }

    /**
     * indicator to enable and disable inverse print mode
     */
    public boolean inverse = false;
    /**
     * indicator to enable and disable double wide print mode
     */
    public boolean doubleWide = false;
    /**
     * indicator to enable and disable double high print mode
     */
    public boolean doubleHigh = false;
    /**
     * Set print data fontsize (default value is NORMAL)<br>
     */
    public PrintSize size = PrintSize.NORMAL;
    /**
     * Set printer alignment mode (default value is LEFT)<br>
     *
     */
    public Alignment align = Alignment.LEFT;

    /**
     * The singleton session; openSession must have succeeded on it before any print call, or
     * sendCommand returns false.
     */
    P25Session session = P25Session.getInstance();


    /**
     * this function changes input bitmap to grayscale image.
     * @param src source bitmap
     * @return grayscale copy of the source drawn on a black background
     */
    public static Bitmap grayscale(Bitmap src) {
        int height = src.getHeight();
        int width = src.getWidth();
        Bitmap bitmapGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                // Fills every pixel with opaque black (0xff << 24), so areas where the source is
                // transparent stay black after drawing.
                bitmapGrayscale.setPixel(w, h, 0xff << 24);
            }
        }
        Canvas canvas = new Canvas(bitmapGrayscale);
        Paint paint = new Paint();
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 makes the filter map each drawn color to gray, keeping brightness but
        // dropping color.
        matrix.setSaturation(0.0f);
        ColorFilter filter = new ColorMatrixColorFilter(matrix);
        paint.setColorFilter(filter);
        canvas.drawBitmap(src, 0, 0, paint);
        return bitmapGrayscale;
    }


    /**
     * send command to print text.
     * @param printData text to print
     * @return
     *      true - command send success,
     *      false - command send failure,
     */
    public boolean printData(String printData) {
        if (printData == null) {
            Log.e("P25Library", "ControlPrint.printData(..):parameter printData must not be null");
            return false;
        }

        // Picked from four settings, with one code for each combination of inverse, doubleWide,
        // doubleHigh and size. For example inverse off, doubleWide on, doubleHigh off and size
        // NORMAL gives 33, and all four at their defaults gives 1. Every code fits in a signed
        // byte for the cast below.
        int fontSize = 0;
        if (this.inverse) {
            if (this.doubleWide) {
                if (this.doubleHigh) {
                    if (size == PrintSize.BIG) {
                        fontSize = -80;
                    } else {
                        fontSize = -79;
                    }
                } else {
                    if (size == PrintSize.BIG) {
                        fontSize = -96;
                    } else {
                        fontSize = -95;
                    }
                }
            } else {
                if (this.doubleHigh) {
                    if (size == PrintSize.BIG) {
                        fontSize = -112;
                    } else {
                        fontSize = -109;
                    }
                } else {
                    if (size == PrintSize.BIG) {
                        fontSize = -128;
                    } else {
                        fontSize = -127;
                    }
                }
            }
        } else {
            if (this.doubleWide) {
                if (this.doubleHigh) {
                    if (size == PrintSize.BIG) {
                        fontSize = 48;
                    } else {
                        fontSize = 49;
                    }
                } else {
                    if (size == PrintSize.BIG) {
                        fontSize = 32;
                    } else {
                        fontSize = 33;
                    }
                }
            } else {
                if (this.doubleHigh) {
                    if (size == PrintSize.BIG) {
                        fontSize = 16;
                    } else {
                        fontSize = 19;
                    }
                } else {
                    if (size == PrintSize.BIG) {
                        fontSize = 0;
                    } else {
                        fontSize = 1;
                    }
                }
            }
        }

        // This local shadows the align field; the switch reads the field through this.align. LEFT
        // maps to 48, CENTER to 49, and RIGHT falls to the default 50.
        int align = 0;

        switch (this.align) {
            case LEFT:
                align = 48;
                Log.i("jsmith", "align=" + align);
                break;
            case CENTER:
                align = 49;
                break;
            default:
                align = 50;
                break;
        }

        int font = 26;

        // The fields are read at call time, so changing them affects only later calls.
        byte[] content = TextPrintCommand.encodeText(printData, (byte) fontSize, (byte) align, (byte) font, (byte) 48);
        byte[] message = PacketCodec.pack((byte) 68, content, 0, content.length);
        boolean commandSent = session.sendCommand(message);
        // textPending is set only after a successful write and is cleared by the session handler
        // on a reply starting with 3 or 21.
        if (commandSent) {
            PrintStatus.textPending = true;
        }
        return commandSent;
    }


    /**
     * send command to print image
     * @param src bitmap to print
     * @return
     *      true - command send success,
     *      false - command send failure,
     */
    public boolean printBitmap(Bitmap src) {
        Bitmap imageGray = grayscale(src);
        if (imageGray != null) {
            int width = imageGray.getWidth();
            int height = imageGray.getHeight();

            Vector dataVector = new Vector();
            // Pixels are taken row by row, so pixel (j, i) lands at index i * width + j.
            for (int i = 0; i < height; ++i) {
                for (int j = 0; j < width; ++j) {
                    int pixelColor = imageGray.getPixel(j, i);
                    // Alpha is dropped and the color inverted, so white 0xFFFFFF becomes 0, black
                    // becomes 0xFFFFFF and gray 0x808080 becomes 0x7F7F7F; darker pixels give
                    // larger values.
                    pixelColor = pixelColor & 0xFFFFFF;
                    dataVector.add(~pixelColor & 0xFFFFFF);
                }
            }
            // The boxed values are copied into a plain int array for RasterImageEncoder.
            int[] singleDataArray = new int[dataVector.size()];
            int count = dataVector.size();
            for (int i = 0; i < count; ++i) {
                int pixelColor = (int) dataVector.get(i);
                singleDataArray[i] = pixelColor;
            }

            byte[] commandOrigin = RasterImageEncoder.encodeRaster(singleDataArray, width, height);
            // A null or empty encoding sends nothing and returns false.
            if (commandOrigin != null && commandOrigin.length > 0) {
                byte[] command = PacketCodec.pack((byte) 68, commandOrigin, 0, commandOrigin.length);
                boolean commandSent = session.sendCommand(command);
                if (commandSent) {
                    // imagePending is cleared by the session handler on a reply starting with 3 or
                    // 21.
                    PrintStatus.imagePending = true;
                }
                return commandSent;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
