package app.printing;

import android.util.Log;

/**
 * Log output of the printer classes; messages below the level set are dropped.
 */
public class Logger {
	public static int level = Log.DEBUG;
	private static int minimum = Log.DEBUG;

	public static void setLevel(int level) {
		minimum = level;
	}

	public static void debug(String tag, String message) {
		if (minimum <= Log.DEBUG) {
			Log.d(tag, message);
		}
	}

	public static void info(String tag, String message) {
		if (minimum <= Log.INFO) {
			Log.i(tag, message);
		}
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
