/*
 * Thin static wrappers over android.util.Log for error, info and verbose output. Each Deferred
 * variant calls its plain counterpart at once. logTrace goes to logSuppressed, whose body is
 * empty, so trace messages produce no output.
 */
package app.logger;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogUtil
{
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA);
    private static Boolean debugSuppressed = true;

    public static void logTrace(String TAG, String aMessage)
    {
        logSuppressed(TAG, aMessage);
    }

    /**
     * Discards both arguments; every call routed here is silent.
     */
    public static void logSuppressed(String TAG, String aMessage)
    {
        //Do nothing
    }
    public static void logErrorDeferred(String TAG, String aMessage)
    {
        logError(TAG, aMessage);
    }

    public static void logError(String TAG, String aMessage)
    {
        //Use the global log
        Log.e(TAG, aMessage);
    }

    public static void logInfoDeferred(String TAG, String aMessage)
    {
        logInfo(TAG, aMessage);
    }

    public static void logInfo(String TAG, String aMessage)
    {
        Log.i(TAG, aMessage);
    }

    public static void logVerboseDeferred(String TAG, String aMessage)
    {
        logVerbose(TAG, aMessage);
    }

    public static void logVerbose(String TAG, String aMessage)
    {

        Log.v(TAG, aMessage);
    }

}
