/*
 * Drives a Bluetooth printer through one shared Port. getInstance creates the singleton and its
 * Bluetooth port, openConnection opens it, and the print methods encode text, bitmaps or short
 * commands into bytes that all go out through sendBytes. close shuts the port and clears the
 * singleton; a failed open also clears it, so the next getInstance builds a fresh instance and
 * port.
 */
package app.printer;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;

import app.bluetooth.BluetoothPort;
import app.printing.ImageEncoder;
import app.printing.Logger;

import java.io.UnsupportedEncodingException;

public class PrinterInstance {
	/**
	 * PrinterInstance对象实例
	 */
	public static PrinterInstance instance = null;
	/**
	 * BluetoothPort对象实例
	 */
	private static Port port;
	/**
	 * 打印横方向像素点数量
	 */
	int printWidth;
	/**
	 * 打印左边距，即开始打印前跳过的像素点
	 */
	int leftMargin;
	/**
	 * 打印纵方向像素点数量
	 */
	int pageHeight;
	int timeout;
	/**
	 * 指定字符串中 每个字符使用的字符集
	 */
	private String charset = "";

	private PrinterInstance(BluetoothDevice device, Handler handler) {
		Logger.setLevel(Logger.level);
		this.printWidth = 576;
		this.leftMargin = 0;
		this.pageHeight = 440;
		this.timeout = 1500;
		port = new BluetoothPort(device, handler);
	}



	/**
	 * The arguments are used only on the first call. Later calls return the existing instance,
	 * whatever device is passed, until close or a failed open resets it.
	 */
	public static synchronized PrinterInstance getInstance(BluetoothDevice persistentDBHelper,Handler handler) {
		if (instance == null)
			instance = new PrinterInstance(persistentDBHelper, handler);
		return instance;
	}

	public void close() {
		if (port == null)
			Logger.error("printer", "close failed! myPrinterPort is null");
		else
			port.close();
		instance = null;
	}

	public void flush() {
		byte[] data = new byte[0];
		sendBytes(data);
	}

	public void flushSelected(boolean cut, boolean pulse) {
		byte[] data = new byte[0];
		if (cut)
			sendBytes(data);
		if (pulse) {
			sendBytes(data);
		}
	}

	/** 
	 * 打开连接
	 */
	public boolean openConnection() {
		Logger.info("PrinterInstance", "jdoe at PrinterInstance.java openConnection()  ----begin");

		if (port == null) {
			Logger.error("PrinterInstance", "jdoe at PrinterInstance.java openConnection() no init the printer and myPrinterPort is null");
			return false;
		}

		boolean connected = port.open();
		if (!connected) {
			instance = null;
		}

		Logger.error("PrinterInstance", "jdoe at PrinterInstance.java openConnection() ----end");
		return connected;
	}

	/**
	 * sdo selects which encoder builds the image bytes; both results go through sendBytes.
	 */
	public void printBitmap(Bitmap bitmap, PrinterConstants.Alignment align, int imageHeight, boolean sdo) {
		byte[] data;
		if (sdo) {
			data = ImageEncoder.encodeSdo(bitmap, align, imageHeight);
			sendBytes(data);
		} else {
			data = ImageEncoder.encode(bitmap, align, imageHeight);
			sendBytes(data);
		}
	}

	public int printText(String text) {
		byte[] data = null;
		try {
			if (charset != "")
				data = text.getBytes(charset);
			else
				data = text.getBytes("");
		} catch (UnsupportedEncodingException e) {
			// fall back to the platform default charset
			e.printStackTrace();
			data = text.getBytes();
		}
		return sendBytes(data);
	}

	/**
	 * 发数据
	 */
	public int sendBytes(byte[] data) {
		// Returns -1 with no port, -2 for null or empty data, and -3 when the port reports a
		// negative write. Otherwise it returns the length of the array passed in, such as 5 for a
		// 5-byte command, rather than a count reported by the port.
		Logger.info("PrinterInstance", "jdoe at PrinterInstance.java sendBytesData() -------begin");

		if (port == null) {
			Logger.error("PrinterInstance", "jdoe at PrinterInstance.java sendBytesData() sendBytesData failed! myPrinterPort is null");
			return -1;
		}
		if ((data == null) || (data.length == 0)) {
			Logger.error("PrinterInstance", "jdoe at PrinterInstance.java sendBytesData() sendBytesData failed! srcData is null or srcData has no srcData!");
			return -2;
		}


		int i = port.write(data);
		if (i >= 0) {
			Logger.info("PrinterInstance", "jdoe at PrinterInstance.java sendBytesData() sendBytesData success!");
		} else {
			Logger.error("PrinterInstance", "jdoe at PrinterInstance.java sendBytesData() sendBytesData failed! BluetoothPort|WifiPort发送失败");
			return -3;
		}
		Logger.info("PrinterInstance", "jdoe at PrinterInstance.java sendBytesData() -------end");

		return data.length;
	}

	/**
	 * Builds a three-byte command whose first two bytes depend on value and whose third byte is
	 * position. For any value not listed, both leading bytes stay zero.
	 */
	public void sendEscape(int value, int position) {
		byte[] command = new byte[3];
		switch (value) {
			case 11:
				command[0] = 27;
				command[1] = 32;
				break;
			case 1:
				command[0] = 27;
				command[1] = 100;
				break;
			case 4:
				command[0] = 27;
				command[1] = 86;
				break;
			case 0:
				command[0] = 27;
				command[1] = 74;
				break;
			case 13:
				command[0] = 27;
				command[1] = 97;
				// For value 13, a position outside 0 to 2 is replaced by 0 before being sent.
				if ((position > 2) || (position < 0))
					position = 0;
				break;
		}
		// The cast keeps only the low 8 bits of position, so 300 becomes 44.
		command[2] = (byte) position;
		sendBytes(command);
	}
}
