/*
 * Builds an alert dialog whose buttons report the chosen way to subscribe to a SubscribeListener
 * as a fixed integer code. The in-app button exists only when billingReady is true, so otherwise
 * just the voucher and pending-payment buttons appear.
 */
package app.subscription;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.rallalin.ireappro.R;

/**
 * The ways to subscribe: in-app (only while billing is ready), a voucher, or a pending payment;
 * the choice goes to SubscribeListener.onOptionSelected as 1, 2 or 3.
 */
public class SubscribeDialog extends AlertDialog {

    public SubscribeDialog(Context context, boolean billingReady, final SubscribeListener listener) {
        super(context);
        setTitle(R.string.text_subscribe_title);
        // An AlertDialog shows no positive button unless one is set, so option 1 can never be
        // reported when billing is not ready.
        if (billingReady) {
            setButton(BUTTON_POSITIVE, context.getString(R.string.text_subscribe_inapp), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onOptionSelected(1);
                }
            });
        }
        // The voucher and pending buttons are always set, and each click passes only its own
        // constant code.
        setButton(BUTTON_NEUTRAL, context.getString(R.string.text_subscribe_voucher), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onOptionSelected(2);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.text_subscribe_pending), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onOptionSelected(3);
            }
        });
    }
}
