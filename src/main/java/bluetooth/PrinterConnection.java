/*
 * Holds a single static BluetoothPrinter that all callers share. The synchronized methods lock on
 * the class, so connect, writes and disconnect coming from different threads do not interleave.
 * connect always tears down the previous connection first, then resolves the address on the
 * default adapter. It keeps the new printer only if the socket opened. Every print call does
 * nothing while no printer is held.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

import escpos.PrinterCommands;

/**
 * The one Bluetooth printer connection of the static print helpers: connect opens it by device
 * address, the print calls write lines to it, disconnect closes it. hasError tells whether the
 * last connect failed.
 */
public class PrinterConnection {

	private static BluetoothPrinter printer;
	private static boolean error;

	public static synchronized boolean connect(String address) {
		disconnect();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothPrinter connection = new BluetoothPrinter();
		// The checks short-circuit in order: no adapter, then a null or malformed address, then a
		// failed socket connect. checkBluetoothAddress requires uppercase hex, so an address
		// written in lowercase makes error true before getRemoteDevice is ever called.
		error = adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)
				|| !connection.connect(adapter.getRemoteDevice(address));
		printer = error ? null : connection;
		return !error;
	}

	public static synchronized boolean hasError() {
		// This is also true before the first connect and after disconnect, because printer is null
		// then.
		return error || printer == null;
	}

	public static synchronized void printLine(String text) {
		if (printer != null) {
			printer.printLine(text);
		}
	}

	public static synchronized void printImage(Bitmap bitmap) {
		if (printer != null && bitmap != null) {
			printer.printImage(bitmap);
		}
	}

	public static synchronized void write(byte[] data) {
		if (printer != null) {
			printer.write(data);
		}
	}

	public static void initialize() {
		write(PrinterCommands.INIT);
	}

	public static void setCenterAlign() {
		write(PrinterCommands.ALIGN_CENTER);
	}

	public static void feedPaper() {
		write(PrinterCommands.feedLines(4));
	}

	public static synchronized void flush() {
		if (printer != null) {
			printer.flush();
		}
	}

	public static synchronized void disconnect() {
		// Flushing before close lets buffered bytes go out before the socket is released.
		if (printer != null) {
			printer.flush();
			printer.close();
			printer = null;
		}
	}

	// the same calls under the other names the printers use
	public static boolean hasConnectionError() { return hasError(); }
	/**
	 * isBusy reports exactly the hasError value.
	 */
	public static boolean isBusy() { return hasError(); }
	public static void addLine(String text) { printLine(text); }
	public static void printText(String text) { printLine(text); }
	public static void init() { initialize(); }
	public static void initPrinter() { initialize(); }
	public static void reset() { initialize(); }
	public static void prepare() { initialize(); }
	public static void begin() { initialize(); }
	public static void beginPrint() { initialize(); }
	public static void beginTransaction() { initialize(); }
	public static void startTransaction() { initialize(); }
	public static void startJob() { initialize(); }
	public static void end() { flush(); }
	public static void endPrint() { flush(); }
	public static void endTransaction() { flush(); }
	public static void finish() { flush(); }
	public static void finishJob() { flush(); }
	public static void stop() { flush(); }
	public static void close() { disconnect(); }
}
