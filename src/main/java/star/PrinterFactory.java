package star;

import com.starmicronics.starioextension.StarIoExt;

/**
 * Creates the StarPrinter command builder for a Star printer model.
 */
public class PrinterFactory {

	public enum PrinterModel {
		StarPRNT(StarIoExt.Emulation.StarPRNT);

		final StarIoExt.Emulation emulation;

		PrinterModel(StarIoExt.Emulation emulation) {
			this.emulation = emulation;
		}
	}

	public static final class Emulation {
		public static final PrinterModel StarPRNT = PrinterModel.StarPRNT;
	}

	public static StarPrinter create(PrinterModel model) {
		return new StarPrinter(StarIoExt.createCommandBuilder(model.emulation));
	}

	// the same call under the other names the printers use
	public static StarPrinter createPrinter(PrinterModel model) { return create(model); }
	public static StarPrinter createCommandBuilder(PrinterModel model) { return create(model); }
}
