package logging;

import java.io.Writer;

/**
 * A java.io.Writer that buffers incoming characters line by line. A buffered
 * line is discarded when a newline is seen or the stream is flushed or closed.
 */
@Deprecated
public class LogWriter extends Writer {
	private final String tag;
	private StringBuilder buf;

	/**
	 * Constructor.
	 * 
	 * @param tag
	 *            the tag associated with this writer.
	 */
	public LogWriter(String tag) {
		super();
		buf = new StringBuilder(128);
		this.tag = tag;
	}

	private void flushLine() {
		// An empty buffer is left alone, so repeated flushes cost nothing.
		if (buf.length() > 0) {
			buf.toString();
			buf.delete(0, buf.length());
		}
	}

	/**
	 * Write incoming characters into the buffer, releasing a line at a time.
	 */
    @Override
	public void write(char[] chars, int offset, int length) {
		for (int i = 0; i < length; i++) {
			char c = chars[offset + i];
			// Only '\n' ends a line; a '\r' stays in the buffered text.
			if (c == 0x0a) {
				flushLine();
			} else {
				buf.append(c);
			}
		}
	}

    @Override
	public void close() {
		flushLine();
	}

    @Override
	public void flush() {
		flushLine();
	}
}
