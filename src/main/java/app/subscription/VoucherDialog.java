/*
 * Puts one text field inside an alert dialog and, on OK, passes the trimmed text to a
 * VoucherListener.
 */
package app.subscription;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.rallalin.ireappro.R;

/** Asks for a voucher code and hands it to VoucherListener.onVoucherSubmitted. */
public class VoucherDialog extends AlertDialog {

    public VoucherDialog(Context context, final VoucherListener listener) {
        super(context);
        final EditText codeInput = new EditText(context);
        setTitle(R.string.text_subscribe_voucher);
        setView(codeInput);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming removes whitespace at both ends. A blank entry still reaches the
                // listener as an empty string.
                listener.onVoucherSubmitted(codeInput.getText().toString().trim());
            }
        });
        // With a null click listener, Cancel only closes the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }
}
