/*
 * Byte channel for printer output, which is opened, written to with byte arrays, and then closed.
 */
package app.printer;

public interface Port {
	int write(byte[] data);

	boolean open();

	void close();
}
