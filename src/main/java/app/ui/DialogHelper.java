/*
 * Every public method ends in showMessage(title, message, context). It builds an AlertDialog, sets
 * the title only when one is given, and adds an OK button. The other names differ only in whether
 * they pass a title.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Plain message dialogs with one OK button. Every form shows the text it is given, with the title
 * when one is passed.
 */
public class DialogHelper {

    public static void showMessage(String message, Context context) {
        showMessage(null, message, context);
    }

    public static void showMessage(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Forms that take no title pass null here, so their dialog has no title set.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // With a null listener the button only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        // show() creates and displays the dialog at once, so the context must be one that can host
        // a window, such as an Activity.
        builder.show();
    }

    public static void show(String message, Context context) {
        showMessage(null, message, context);
    }

    public static void showError(String message, Context context) {
        showMessage(null, message, context);
    }

    public static void showError(String title, String message, Context context) {
        showMessage(title, message, context);
    }

    public static void showAlert(String title, String message, Context context) {
        showMessage(title, message, context);
    }

    public static void showDialog(String title, String message, Context context) {
        showMessage(title, message, context);
    }

    public static void showPermissionError(String title, String message, Context context) {
        showMessage(title, message, context);
    }

    public static void showTitledError(String title, String message, Context context) {
        showMessage(title, message, context);
    }

    public static void showInfo(String title, String message, Context context) {
        showMessage(title, message, context);
    }
}
