package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import bluetooth.BluetoothPrinter;

/**
 * The Bixolon SPP-R Bluetooth printer: connect opens the paired printer whose name starts with
 * "SPP-R" and returns 0, or 1 when there is none or it can't be reached. printText sends text
 * with its alignment (0 left, 1 centre, 2 right), attribute (ESC ! bits) and size (GS ! value);
 * printBitmap sends a bitmap as a raster image; lineFeed prints and feeds lines.
 */
public class ReceiptPrinter {

	private static final String NAME_PREFIX = "SPP-R";

	private final BluetoothPrinter printer = new BluetoothPrinter();

	public int connect() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			return 1;
		}
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			String name = device.getName();
			if (name != null && name.startsWith(NAME_PREFIX) && printer.connect(device)) {
				printer.initialize();
				return 0;
			}
		}
		return 1;
	}

	public int getStatus() {
		return printer.isConnected() ? 0 : connect();
	}

	public void printText(String text, int alignment, int attribute, int size) {
		printer.write(new byte[] { 0x1B, 0x61, (byte) alignment, 0x1B, 0x21, (byte) attribute, 0x1D, 0x21, (byte) size });
		printer.write(text);
	}

	public void printBitmap(Bitmap bitmap) {
		printer.printImage(bitmap);
	}

	public void lineFeed(int lines) {
		printer.write(new byte[] { 0x1B, 0x64, (byte) lines });
	}

	public void close() {
		printer.flush();
		printer.close();
	}

	// the same calls under the other names the printers use
	public int open() { return connect(); }
	public void disconnect() { close(); }
	public void addText(String text, int alignment, int attribute, int size) { printText(text, alignment, attribute, size); }
	public void feed(int lines) { lineFeed(lines); }
	public void feedLine(int lines) { lineFeed(lines); }
	public void feedLines(int lines) { lineFeed(lines); }
	public void addFeedLines(int lines) { lineFeed(lines); }
}
