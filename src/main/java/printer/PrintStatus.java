package printer;

/**
 * Commands sent to the P25 printer and not yet answered.
 */
public class PrintStatus {
	public static boolean resetPending;
	public static boolean textPending;
	public static boolean imagePending;
	public static boolean alignPending;
	public static boolean closePending;
	public static boolean sendPending;
}
