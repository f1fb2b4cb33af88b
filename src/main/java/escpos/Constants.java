/*
 * Alignment's ordinal (0, 1 or 2) becomes the ESC a alignment byte.
 */
package escpos;

/**
 * Options of EscPosCommands.printBitmap.
 */
public final class Constants {
	public enum BitmapMode { Threshold }

	public enum Alignment {
		Left, Center, Right
	}
}
