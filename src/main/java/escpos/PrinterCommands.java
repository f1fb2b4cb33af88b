/*
 * Holds ESC/POS byte sequences for receipt printing as shared static arrays, many under several
 * alias names, plus helpers that build feed, cut and raster image commands. Aliases point at the
 * same array object, so writing into one changes it under every name; callers should copy an array
 * before editing it.
 */
package escpos;

public final class PrinterCommands {
	public static final byte[] 		  TAB = {0x09};
	public static final byte[] 		  LF = {0x0A};
	public static final byte[] 		  FF = {0x0C};
	public static final byte[] 		  CR = {0x0D};		
	/**
	 * ESC SP 0 and ESC 3 0 set character spacing and line spacing to zero dots.
	 */
	public static final byte[] 		  CHAR_SPACING  = new byte[] { 0x1B, 0x20, 0x00 };
	public static final byte[] 		  LINE_SPACING = new byte[] { 0x1B, 0x33, 0x00 };	
	public static final byte[] 		  INIT = new byte[]{0x1B, 0x40};
	public static final byte[] 		  ALIGN = new byte[]{0x1B, 0x61, 0x00};
	public static final byte[] 		  ALIGN_CENTER = new byte[]{0x1B, 0x61, 0x01};
	public static final byte[] 		  ALIGN_RIGHT = new byte[]{0x1B, 0x61, 0x02};
	/**
	 * GS ! n sets character size: 0 is normal and 1 doubles the height.
	 */
	public static final byte[] 		  TEXT_SIZE = new byte[] { 0x1D, 0x21, 0x00 };
	public static final byte[] 		  TEXT_SIZE_ALT = new byte[]{0x1D, 0x21, 0x01};

	// the same sequences under the names the printers use
	public static final byte[] 		  INIT_PRINTER = INIT;
	public static final byte[] 		  ALIGN_LEFT = ALIGN;
	public static final byte[] 		  ESC_ALIGN_LEFT = ALIGN;
	public static final byte[] 		  ESC_ALIGN_CENTER = ALIGN_CENTER;
	public static final byte[] 		  alignCenter = ALIGN_CENTER;
	public static final byte[] 		  LINE_FEED = LF;
	public static final byte[] 		  FEED_LINE = LF;
	public static final byte[] 		  feedLine = LF;
	public static final byte[] 		  imageFeed = LF;
	/**
	 * ESC 2 restores the printer's default line spacing; unlike most aliases it is a new array.
	 */
	public static final byte[] 		  LINE_SPACING_DEFAULT = new byte[]{0x1B, 0x32};
	public static final byte[] 		  TEXT_FORMAT = new byte[]{0x1B, 0x21, 0x00};
	public static final byte[] 		  resetStyle = TEXT_FORMAT;
	/**
	 * GS V 1 is a partial cut, while cutPaper sends GS V 0 for a full cut.
	 */
	public static final byte[] 		  CUT_PARTIAL = new byte[]{0x1D, 0x56, 0x01};
	// a logo is printed centred, then the alignment and the text format go back to normal
	public static final byte[] 		  LOGO_PREFIX = ALIGN_CENTER;
	public static final byte[] 		  LOGO_START = ALIGN_CENTER;
	public static final byte[] 		  LOGO_FORMAT = ALIGN_CENTER;
	public static final byte[] 		  BITMAP_HEADER = ALIGN_CENTER;
	public static final byte[] 		  imageInit = INIT;
	public static final byte[] 		  imageHeader = ALIGN_CENTER;
	public static final byte[] 		  imageStart = ALIGN_CENTER;
	public static final byte[] 		  LOGO_SUFFIX = ALIGN;
	public static final byte[] 		  LOGO_END = ALIGN;
	public static final byte[] 		  IMAGE_END = ALIGN;
	public static final byte[] 		  imageEnd = ALIGN;
	public static final byte[] 		  LOGO_TRAILER = TEXT_FORMAT;
	public static final byte[] 		  LOGO_CLOSE = TEXT_FORMAT;
	public static final byte[] 		  LOGO_RESET = TEXT_FORMAT;

	public static byte[] feedLines(int lines) {
		// lines is cast to one byte, so only 0-255 feed as asked.
		return new byte[]{0x1B, 0x64, (byte) lines};
	}

	public static byte[] cutPaper() {
		return new byte[]{0x1D, 0x56, 0x00};
	}

	public static byte[] alignLeft() {
		// Returns the shared constant itself, not a copy.
		return ALIGN;
	}

	public static byte[] alignCenter() {
		return ALIGN_CENTER;
	}

	/**
	 * GS v 0 raster image: a dot is printed where the pixel is darker than mid grey.
	 */
	public static byte[] rasterImageCommand(android.graphics.Bitmap bitmap) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int bytesPerRow = (width + 7) / 8;
		// Header is GS v 0 with mode 0, then width in bytes and height in dots, each low byte
		// first. Example: a 10 x 3 bitmap gives bytesPerRow (10 + 7) / 8 = 2, header bytes 02 00
		// 03 00, and a 14-byte array (8 + 2 * 3).
		byte[] data = new byte[8 + bytesPerRow * height];
		data[0] = 0x1D; data[1] = 0x76; data[2] = 0x30; data[3] = 0x00;
		data[4] = (byte) (bytesPerRow & 0xFF); data[5] = (byte) (bytesPerRow >> 8);
		data[6] = (byte) (height & 0xFF); data[7] = (byte) (height >> 8);
		// Bits are packed most significant first: pixel x lands in byte x / 8 with mask 0x80 >> (x
		// % 8), so x = 9 sets 0x40 in the row's second byte. Padding bits past the width stay
		// zero.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = bitmap.getPixel(x, y);
				// Pixels are ARGB, and grey is the plain mean of red, green and blue; (200, 100,
				// 30) gives 110, which prints. The alpha test leaves transparent pixels blank even
				// when their colour is black.
				int grey = (((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) / 3;
				if ((pixel >>> 24) > 0x7F && grey < 128) {
					data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}
}
