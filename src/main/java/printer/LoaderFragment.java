package printer;

/**
 * Byte conversions of the raster encoder.
 */
public class LoaderFragment {

	/** The low two bytes of value, high byte first. */
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}
}
