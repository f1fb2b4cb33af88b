package escpos;

/**
 * Raw ESC/POS byte sequences. In the three-byte commands the last byte is the parameter, fixed
 * here at the value shown.
 */
public final class PrinterCommands {
	public static final byte[] 		  TAB = {0x09};
	public static final byte[] 		  LF = {0x0A};
	public static final byte[] 		  FF = {0x0C};
	public static final byte[] 		  CR = {0x0D};		
	public static final byte[] 		  CHAR_SPACING  = new byte[] { 0x1B, 0x20, 0x00 };
	public static final byte[] 		  LINE_SPACING = new byte[] { 0x1B, 0x33, 0x00 };	
	public static final byte[] 		  INIT = new byte[]{0x1B, 0x40};
	public static final byte[] 		  ALIGN = new byte[]{0x1B, 0x61, 0x00};
	public static final byte[] 		  ALIGN_CENTER = new byte[]{0x1B, 0x61, 0x01};
	public static final byte[] 		  ALIGN_RIGHT = new byte[]{0x1B, 0x61, 0x02};
	public static final byte[] 		  TEXT_SIZE = new byte[] { 0x1D, 0x21, 0x00 };
	public static final byte[] 		  TEXT_SIZE_ALT = new byte[]{0x1D, 0x21, 0x01};
}
