/*
 * Mirrors sync status broadcasts into an attached ProgressDialog: each intent may carry a status,
 * message, max and progress, and every one of these that is present is applied to the dialog.
 * Every status other than STATUS_SHOW is handled the same way, except that a message equal,
 * ignoring case, to the sync-complete text is re-sent locally as notification_sync_complete.
 * Intents that arrive while no dialog is attached are dropped, and so is that local notice.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rallalin.ireappro.R;

public class SyncProgressReceiver extends BroadcastReceiver {
    /**
     * Set and cleared by the owner; while it is null, every broadcast is ignored.
     */
    private ProgressDialog dialog;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        // An intent that has no KEY_STATUS is ignored even when a dialog is attached.
        if (dialog != null && bundle.containsKey("KEY_STATUS")) {
            String status = bundle.getString("KEY_STATUS");

            if (status.equals("STATUS_SHOW")) {
                if (bundle.containsKey("KEY_MESSAGE")) {
                    String msg = bundle.getString("KEY_MESSAGE");
                    dialog.setMessage(msg);
                }
                if (bundle.containsKey("KEY_MAX")) {
                    int max = bundle.getInt("KEY_MAX");
                    dialog.setMax(max);
                }
                if (bundle.containsKey("KEY_PROGRESS")) {
                    int progress = bundle.getInt("KEY_PROGRESS");
                    dialog.setProgress(progress);
                }
            } else {
                // Closing statuses still update the dialog rather than dismissing it.
                if (bundle.containsKey("KEY_MESSAGE")) {
                    String msg = bundle.getString("KEY_MESSAGE");
                    dialog.setMessage(msg);
                    // Only the exact completion text matches, so error messages such as the
                    // network-error text never send the local notice.
                    if (msg.equalsIgnoreCase(context.getResources().getString(R.string.text_sync_complete))) {
                        // tell local listeners that the sync has finished
                        Intent broadcastIntent = new Intent("notification_sync_complete");
                        // Listeners registered with LocalBroadcastManager for
                        // notification_sync_complete hear about completion from here.
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                    }
                }
                if (bundle.containsKey("KEY_MAX")) {
                    int max = bundle.getInt("KEY_MAX");
                    dialog.setMax(max);
                }
                if (bundle.containsKey("KEY_PROGRESS")) {
                    int progress = bundle.getInt("KEY_PROGRESS");
                    dialog.setProgress(progress);
                }
            }
        }
    }

    public void setDialog(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * After this call, progress keeps arriving but is dropped until setDialog is called again.
     */
    public void detachDialog() {
        dialog = null;
    }
}
