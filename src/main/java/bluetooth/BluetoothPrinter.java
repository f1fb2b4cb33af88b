/*
 * Wraps one RFCOMM socket to a printer. connect opens the socket and keeps its output stream, and
 * every print method funnels into write(byte[]). A non-null out is the whole connection state. A
 * failed connect or a failed write closes the socket, and after that every write does nothing
 * until connect succeeds again. The later methods are aliases that forward to these.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import escpos.PrinterCommands;

/**
 * ESC/POS printer on a Bluetooth serial (SPP) socket. connect opens the socket, the write and print
 * methods send bytes to it, close releases it.
 */
public class BluetoothPrinter {

	/**
	 * The Serial Port Profile service UUID, used to reach the device's serial channel.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private static final String TAG = "BluetoothPrinter";

	private BluetoothSocket socket;
	private OutputStream out;

	public boolean connect(BluetoothDevice device) {
		if (device == null) {
			return false;
		}
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// BluetoothSocket.connect blocks until the link is made or fails, so callers should
			// not run this on the UI thread.
			socket.connect();
			out = socket.getOutputStream();
			return true;
		} catch (IOException | SecurityException e) {
			Log.e(TAG, "connect failed: " + e.getMessage());
			close();
			return false;
		}
	}

	public boolean open(BluetoothDevice device) {
		return connect(device);
	}

	/**
	 * This opens nothing. It only sends the init command, which does nothing unless connect has
	 * already succeeded.
	 */
	public void open() {
		initialize();
	}

	public boolean isConnected() {
		return out != null;
	}

	public void write(byte[] data) {
		if (out == null || data == null) {
			return;
		}
		try {
			out.write(data);
		} catch (IOException e) {
			Log.e(TAG, "write failed: " + e.getMessage());
			// A failed write drops the connection, so later writes are skipped rather than
			// retried.
			close();
		}
	}

	public void write(String text) {
		// getBytes() uses the platform default charset, so non-ASCII text reaches the printer in
		// that encoding.
		write(text.getBytes());
	}

	public void printLine(String text) {
		write((text + "\n").getBytes());
	}

	public void initialize() {
		write(PrinterCommands.INIT);
	}

	public void printImage(Bitmap bitmap) {
		// The raster data is followed by a line feed, so later output starts on the line below the
		// image.
		write(PrinterCommands.rasterImageCommand(bitmap));
		write(PrinterCommands.LF);
	}

	public void cutPaper() {
		write(PrinterCommands.cutPaper());
	}

	public void cutPartialPaper() {
		write(PrinterCommands.CUT_PARTIAL);
	}

	public void feed() {
		write(PrinterCommands.LF);
	}

	public void feedAndCut() {
		write(PrinterCommands.feedLines(4));
		cutPaper();
	}

	public void flush() {
		if (out == null) {
			return;
		}
		try {
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "flush failed: " + e.getMessage());
		}
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close failed: " + e.getMessage());
		}
		// Both fields are cleared even if socket.close fails, so isConnected reports false
		// afterwards.
		socket = null;
		out = null;
	}

	// the same calls under the other names the printers use
	public void printBytes(byte[] data) { write(data); }
	public void printBytes(String text) { write(text); }
	public void writeBytes(byte[] data) { write(data); }
	public void sendBytes(byte[] data) { write(data); }
	public void sendCommand(byte[] command) { write(command); }
	public void writeCommand(byte[] command) { write(command); }
	public void writeFormat(byte[] format) { write(format); }
	public void printText(String text) { write(text); }
	public void println(String text) { printLine(text); }
	public void writeLine(String text) { printLine(text); }
	public void writeLine(byte[] data) { write(data); }
	public void printBitmap(Bitmap bitmap) { printImage(bitmap); }
	public void cut() { cutPaper(); }
	public void init() { initialize(); }
	public void initPrinter() { initialize(); }
	public void begin() { initialize(); }
	public void reset() { initialize(); }
	public void disconnect() { close(); }
	public void finish() { close(); }
	public void finishPrint() { close(); }
	public void endPrint() { close(); }
	public void end() { close(); }
}
