/*
 * Wraps a StarIO Extension ICommandBuilder and forwards each call to it, turning this class's
 * small enums into the builder's LogoSize, CutPaperAction and PeripheralChannel values. Instances
 * come from PrinterFactory, which passes a builder for the chosen emulation. Callers begin the
 * document, append text, logos, bitmaps, cuts and peripheral pulses in print order, then read the
 * bytes with getCommands, which ends the document first. The nested classes and the closing
 * aliases expose the same constants and calls under the names the printer code uses.
 */
package star;

import android.graphics.Bitmap;

import com.starmicronics.starioextension.ICommandBuilder;

/**
 * A StarIO Extension command builder with the calls the Star printers use: append adds bytes,
 * appendLine adds bytes and a line feed, getCommands returns the document.
 */
public class StarPrinter {

	/** The logo size (the printers pass it as the alignment of the logo). */
	public enum Alignment {
		Normal(ICommandBuilder.LogoSize.Normal);

		final ICommandBuilder.LogoSize size;

		Alignment(ICommandBuilder.LogoSize size) {
			this.size = size;
		}
	}

	public enum CutType {
		PartialCutWithFeed(ICommandBuilder.CutPaperAction.PartialCutWithFeed);

		final ICommandBuilder.CutPaperAction action;

		CutType(ICommandBuilder.CutPaperAction action) {
			this.action = action;
		}
	}

	public enum PaperFeed {
		No1(ICommandBuilder.PeripheralChannel.No1);

		final ICommandBuilder.PeripheralChannel channel;

		PaperFeed(ICommandBuilder.PeripheralChannel channel) {
			this.channel = channel;
		}
	}

	/**
	 * CutAction and CutPaperAction both point at the same CutType constant, as Style.Normal points
	 * at Alignment.Normal.
	 */
	public static final class CutAction {
		public static final CutType PartialCutWithFeed = CutType.PartialCutWithFeed;
	}

	public static final class Style {
		public static final Alignment Normal = Alignment.Normal;
	}

	public static final class CutPaperAction {
		public static final CutType PartialCutWithFeed = CutType.PartialCutWithFeed;
	}

	private final ICommandBuilder builder;

	/**
	 * Package-private, so only code in this package, such as PrinterFactory, builds instances,
	 * each around the builder it is given.
	 */
	StarPrinter(ICommandBuilder builder) {
		this.builder = builder;
	}

	public void beginDocument() {
		builder.beginDocument();
	}

	public void append(byte[] data) {
		builder.append(data);
	}

	/**
	 * appendLineFeed(data) adds the bytes followed by a line feed, unlike append.
	 */
	public void appendLine(byte[] data) {
		builder.appendLineFeed(data);
	}

	public void appendLineFeed() {
		builder.appendLineFeed();
	}

	public void appendLogo(Alignment size, int number) {
		builder.appendLogo(size.size, number);
	}

	public void appendBitmap(Bitmap bitmap, boolean diffusion) {
		builder.appendBitmap(bitmap, diffusion);
	}

	public void appendCutPaper(CutType type) {
		builder.appendCutPaper(type.action);
	}

	public void appendLogo(ICommandBuilder.LogoSize size, int number) {
		builder.appendLogo(size, number);
	}

	public void appendCutPaper(ICommandBuilder.CutPaperAction action) {
		builder.appendCutPaper(action);
	}

	public void appendPeripheral(ICommandBuilder.PeripheralChannel channel) {
		builder.appendPeripheral(channel);
	}

	/**
	 * PaperFeed maps to a peripheral channel, so this issues the same command as appendPeripheral
	 * with No1.
	 */
	public void appendPaperFeed(PaperFeed feed) {
		builder.appendPeripheral(feed.channel);
	}

	/**
	 * endDocument is called before reading, so the returned bytes include the document end;
	 * finish, getData and getBytes all end up here too.
	 */
	public byte[] getCommands() {
		builder.endDocument();
		return builder.getCommands();
	}

	// the same calls under the other names the printers use
	public void begin() { beginDocument(); }
	public void open() { beginDocument(); }
	public void startDocument() { beginDocument(); }
	public void initialize() { beginDocument(); }
	public void write(byte[] data) { append(data); }
	public void appendText(byte[] data) { append(data); }
	public void writeLine(byte[] data) { appendLine(data); }
	public void writeLineRaw(byte[] data) { appendLine(data); }
	public void newLine() { appendLineFeed(); }
	public void feed() { appendLineFeed(); }
	public void setAlignment(Alignment size, int number) { appendLogo(size, number); }
	public void appendAlignment(Alignment size, int number) { appendLogo(size, number); }
	public void setStyle(Alignment size, int number) { appendLogo(size, number); }
	public void appendStyle(Alignment size, int number) { appendLogo(size, number); }
	public void cut(CutType type) { appendCutPaper(type); }
	public void appendCut(CutType type) { appendCutPaper(type); }
	public byte[] finish() { return getCommands(); }
	public byte[] getData() { return getCommands(); }
	public byte[] getBytes() { return getCommands(); }
}
