package app.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.rallalin.ireappro.R;

import java.util.Calendar;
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
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        if (activity.isFinishing() || (activeUntil != null && !activeUntil.before(today.getTime()))) {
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
