package app.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.rallalin.ireappro.R;

import app.ui.AppUtils;

import java.util.Date;

/**
 * Posted by a screen with the subscription's active-until date. Once that day has passed it shows
 * the extend notice, and closing the notice closes the screen.
 */
public class SubscriptionExpiryChecker implements Runnable {

    private final Date activeUntil;
    private final Activity activity;

    public SubscriptionExpiryChecker(Date activeUntil, Activity activity) {
        this.activeUntil = activeUntil;
        this.activity = activity;
    }

    @Override
    public void run() {
        Date today = AppUtils.startOfDay(new Date()).getTime();
        if (activity.isFinishing() || (activeUntil != null && !activeUntil.before(today))) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.text_extend_msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
