package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.rallalin.ireappro.iReapApplication;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialogs, dates, numbers and file helpers shared by the screens and printers.
 */
public class AppUtils {

    public static void showConfirm(Context context, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        showChoiceDialog(context, message, context.getString(android.R.string.yes), yesListener, context.getString(android.R.string.no), noListener);
    }

    public static void showConfirmation(Context context, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        showConfirm(context, message, yesListener, noListener);
    }

    public static void showChoiceDialog(Context context, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }

    public static void showMessage(Context context, String message) {
        showTitledMessageWithButton(context, null, message, null);
    }

    public static void showMessageWithButton(Context context, String message, DialogInterface.OnClickListener listener) {
        showTitledMessageWithButton(context, null, message, listener);
    }

    public static void showTitledMessage(Context context, String title, String message) {
        showTitledMessageWithButton(context, title, message, null);
    }

    public static void showTitledMessageWithButton(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).show();
    }

    public static BigDecimal toBigDecimal(double value) {
        return BigDecimal.valueOf(value);
    }

    /**
     * The given day at 00:00:00.000 in the device's time zone.
     */
    public static Calendar startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Calendar days from the first date to the second; negative when the second is earlier.
     */
    public static long daysBetween(Date from, Date to) {
        return Days.daysBetween(new LocalDate(from), new LocalDate(to)).getDays();
    }

    /**
     * Monday to Friday, 08:00 to 17:00 on the device's clock.
     */
    public static boolean isBusinessHours(iReapApplication app) {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        return day != Calendar.SATURDAY && day != Calendar.SUNDAY && hour >= 8 && hour < 17;
    }

    /**
     * Text for the receipt printers, which take GBK.
     */
    public static byte[] toGbkBytes(String text) {
        return text.getBytes(Charset.forName("GBK"));
    }

    /**
     * The extension of the file's name with its dot (".csv"); when the name has none, the MIME
     * type the content resolver gives.
     */
    public static String getFileExtension(Context context, Uri uri) {
        String path = uri.getLastPathSegment();
        if (path != null && path.lastIndexOf('.') >= 0) {
            return path.substring(path.lastIndexOf('.'));
        }
        return context.getContentResolver().getType(uri);
    }

    /**
     * The file system path behind the uri, or null when it has none.
     */
    public static String getFilePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String formatItemCode(String itemCode) {
        return itemCode == null ? "" : itemCode.trim();
    }

    /**
     * A long text cut to its first 20 characters followed by "...".
     */
    public static String abbreviateLong(String text) {
        if (text == null || text.length() <= 23) {
            return text;
        }
        return text.substring(0, 20) + "...";
    }

    /**
     * One CSV field: quoted, with its quotes doubled, only when it holds a comma, a quote or a
     * line break, so that it stays in its column.
     */
    public static String csvField(Object value) {
        String s = String.valueOf(value);
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /**
     * Great-circle distance between two points given in degrees.
     */
    public static double distanceInKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
