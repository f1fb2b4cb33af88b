package app.printing;

import android.graphics.Bitmap;

import app.printer.PrinterConstants;
import escpos.PrinterCommands;

/**
 * A bitmap as ESC/POS commands: the alignment, then the raster image scaled to the height given
 * (0 keeps it).
 */
public class ImageEncoder {

	public static byte[] encode(Bitmap bitmap, PrinterConstants.Alignment align, int imageHeight) {
		if (imageHeight > 0 && imageHeight != bitmap.getHeight()) {
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * imageHeight / bitmap.getHeight(), imageHeight, false);
		}
		int position = align == PrinterConstants.Alignment.CENTER ? 1 : align == PrinterConstants.Alignment.END ? 2 : 0;
		byte[] image = PrinterCommands.rasterImageCommand(bitmap);
		byte[] data = new byte[3 + image.length];
		data[0] = 0x1B;
		data[1] = 0x61;
		data[2] = (byte) position;
		System.arraycopy(image, 0, data, 3, image.length);
		return data;
	}

	/** The same image for printers that take it in one block. */
	public static byte[] encodeSdo(Bitmap bitmap, PrinterConstants.Alignment align, int imageHeight) {
		return encode(bitmap, align, imageHeight);
	}
}
