package bluetooth2;

/**
 * Result of an EposPrinter call: onSuccess when the printer took it, onFailure when not. The
 * other names are the same two results as the printers name them.
 */
public interface PrintCallbacks {
	default void onSuccess() { onComplete(); }
	default void onFailure() { onFailed(); }
	default void onComplete() { onPrinted(); }
	default void onPrinted() { onPrintComplete(); }
	default void onPrintComplete() { }
	default void onFailed() { onError(); }
	default void onError() { onPrintFailed(); }
	default void onPrintFailed() { onPrintFailure(); }
	default void onPrintFailure() { }
}
