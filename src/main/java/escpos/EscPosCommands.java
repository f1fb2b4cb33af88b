package escpos;

import android.graphics.Bitmap;

/**
 * ESC/POS commands as byte blocks of a print job. The (m, n) forms are GS V m n: cut mode m
 * (66 = feed and partial cut) after n lines.
 */
public final class EscPosCommands {

	public static byte[] initialize() {
		return PrinterCommands.INIT;
	}

	public static byte[] printAndFeed() {
		return PrinterCommands.LF;
	}

	public static byte[] cut() {
		return PrinterCommands.cutPaper();
	}

	public static byte[] cut(int mode, int lines) {
		return new byte[] { 0x1D, 0x56, (byte) mode, (byte) lines };
	}

	/** ESC t n: character code table n. */
	public static byte[] build(int codePage) {
		return new byte[] { 0x1B, 0x74, (byte) codePage };
	}

	/** The bitmap scaled down to width dots when wider, aligned, as a raster image. */
	public static byte[] printBitmap(int mode, Bitmap bitmap, Constants.BitmapMode bitmapMode,
			Constants.Alignment alignment, int width) {
		if (bitmap.getWidth() > width) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), false);
		}
		byte[] image = PrinterCommands.rasterImageCommand(bitmap);
		byte[] data = new byte[3 + image.length];
		data[0] = 0x1B;
		data[1] = 0x61;
		data[2] = (byte) alignment.ordinal();
		System.arraycopy(image, 0, data, 3, image.length);
		return data;
	}

	// the same commands under the other names the printers use
	public static byte[] init() { return initialize(); }
	public static byte[] initializePrinter() { return initialize(); }
	public static byte[] reset() { return initialize(); }
	public static byte[] begin() { return initialize(); }
	public static byte[] start() { return initialize(); }
	public static byte[] prefix() { return initialize(); }
	public static byte[] feed() { return printAndFeed(); }
	public static byte[] end() { return printAndFeed(); }
	public static byte[] finish() { return printAndFeed(); }
	public static byte[] suffix() { return printAndFeed(); }
	public static byte[] cutPaper() { return cut(); }
	public static byte[] cutPaper(int mode, int lines) { return cut(mode, lines); }
	public static byte[] beep(int mode, int lines) { return cut(mode, lines); }
	public static byte[] buzzer(int mode, int lines) { return cut(mode, lines); }
	public static byte[] command(int mode, int lines) { return cut(mode, lines); }
	public static byte[] control(int mode, int lines) { return cut(mode, lines); }
	public static byte[] rasterBitmap(int mode, Bitmap bitmap, Constants.BitmapMode bitmapMode,
			Constants.Alignment alignment, int width) {
		return printBitmap(mode, bitmap, bitmapMode, alignment, width);
	}
}
