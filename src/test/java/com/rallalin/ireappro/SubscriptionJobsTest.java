/*
 * Drives the login screen's subscribe button through its options and checks that each way of
 * extending ends in a refusal that changes nothing. login builds an activated LoginActivity.
 * subscribeOption reopens the subscribe choice, presses one of its buttons and returns the dialog
 * that button opens. editText digs the input field out of that dialog. The third test ends the
 * trial and restarts the login, so that its notice leads to the in-app purchase screen.
 */
package com.rallalin.ireappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rallalin.billing.OneTimeXenditActivity;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.utils.SubscribeInAppActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.AppDatabase;

/**
 * Extending the subscription from the login: a voucher and a Xendit invoice run to the stand-in's
 * refusal and add no time; without Play billing the in-app way is not offered, and the expiry
 * notice's Play purchase is refused.
 */
public class SubscriptionJobsTest extends StandInTest {

    /**
     * The intent from activate() starts the activity, and setup takes it through creation to
     * resume.
     */
    private LoginActivity login() throws Exception {
        return Robolectric.buildActivity(LoginActivity.class, activate()).setup().get();
    }

    /**
     * Idling the main looper lets the chosen option's dialog show, so the dialog returned is that
     * one and not the choice. As the tests use them, the neutral button gives the voucher dialog
     * and the negative button gives the payment dialog.
     */
    private Dialog subscribeOption(LoginActivity login, int button) {
        login.findViewById(R.id.button_subscribe).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Searches depth-first for the first EditText under the given view and returns null when there
     * is none. The loop condition also stops at leaf views that are not groups. The field is found
     * by its type, not by an id.
     */
    private static View editText(View view) {
        if (view instanceof EditText) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aVoucherIsRefusedAndAddsNoTime() throws Exception {
        LoginActivity login = login();
        // The end date is read before the attempt so the last check can compare against it.
        java.util.Date activeUntil = AppDatabase.getInstance(login).srDao.findLatest().getActiveUntil();
        // no Play billing here: the in-app way is not offered
        login.findViewById(R.id.button_subscribe).performClick();
        // The positive button of the choice is the in-app way, and it must not be visible.
        assertNotEquals(View.VISIBLE, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // The choice opened above is replaced: subscribeOption clicks subscribe again and presses
        // the neutral button on the new choice.
        AlertDialog voucher = (AlertDialog) subscribeOption(login, DialogInterface.BUTTON_NEUTRAL);
        ((EditText) editText(voucher.getWindow().getDecorView())).setText("FREE-YEAR");
        voucher.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal comes as an alert whose message is the invalid-voucher text. It does not
        // appear at once, so the test polls for it.
        until(() -> login.getString(R.string.error_voucher_invalid).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(activeUntil, AppDatabase.getInstance(login).srDao.findLatest().getActiveUntil());
    }

    @Test
    public void aPendingPaymentIsRefusedAtItsXenditInvoice() throws Exception {
        LoginActivity login = login();
        // The payment dialog's OK button starts the invoice payment activity.
        subscribeOption(login, DialogInterface.BUTTON_NEGATIVE).findViewById(R.id.subscribe_button_ok).performClick();
        Intent pay = shadowOf(login).getNextStartedActivity();
        assertEquals(OneTimeXenditActivity.class.getName(), pay.getComponent().getClassName());
        // what the sign-up leaves on the device: the admin, who pays the invoice
        User admin = new User();
        admin.setEmail("owner@acme.example");
        admin.setAdmin(true);
        AppDatabase.getInstance(login).userDao.insertUser(admin);
        // Building the activity from the captured intent starts the invoice. Its refusal shows as
        // a toast and leaves no purchase on the server.
        Robolectric.buildActivity(OneTimeXenditActivity.class, pay).setup();
        until(() -> "no payment taken".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, server.list("purchase").size());
    }

    @Test
    public void theEndedSubscriptionsNoticeOpensThePlayPurchaseWhichIsRefused() throws Exception {
        LoginActivity login = login();
        // endTrial acts on the first login. A fresh LoginActivity, built without the activation
        // intent, then shows the ended-subscription notice.
        endTrial(login);
        // started again, the login shows the ended subscription's notice
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A one-element array lets the lambda hand back the button it finds. Every shown dialog is
        // searched for a positive_button view, because the notice is not known by its type.
        View[] subscribeButton = new View[1];
        until(() -> (subscribeButton[0] = ShadowDialog.getShownDialogs().stream().<View>map(d -> d.findViewById(R.id.positive_button))
                .filter(button -> button != null).findFirst().orElse(null)) != null);
        subscribeButton[0].performClick();
        // The notice's button started SubscribeInAppActivity, and the test builds it from that
        // intent.
        Activity subscribe = Robolectric.buildActivity(SubscribeInAppActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        subscribe.findViewById(R.id.button_subscribe_inapp).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.subscribe_button_ok).performClick();
        // Without Play billing, the confirmed purchase ends in an alert with the purchase error
        // text.
        until(() -> subscribe.getString(R.string.error_purchase).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
