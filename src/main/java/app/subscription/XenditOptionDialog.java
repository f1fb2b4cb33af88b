/*
 * Reuses SubscriptionDialog's choice list and adapts its PositionListener callback to a
 * MonthsSelectionListener.
 */
package app.subscription;

import android.content.Context;

import com.rallalin.ireappro.iReapApplication;

import java.util.Date;

import app.ui.PositionListener;
import app.ui.SubscriptionDialog;

/** The 1/3/6/12-month choice of SubscriptionDialog for a payment outside the app store. */
public class XenditOptionDialog extends SubscriptionDialog {

    public XenditOptionDialog(Context context, iReapApplication app, Date expiryDate,
                              final MonthsSelectionListener listener, Date baseDate) {
        super(context, app, expiryDate, new PositionListener() {
            @Override
            public void onPosition(int months) {
                // The value given to onPosition is passed on unchanged as the month count, with no
                // conversion here.
                listener.onMonthsSelected(months);
            }
        }, baseDate);
    }
}
