package app.printer;

public interface Port {
	int write(byte[] data);

	boolean open2();

	void close();
}
