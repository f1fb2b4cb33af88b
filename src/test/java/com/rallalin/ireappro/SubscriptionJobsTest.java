package com.rallalin.ireappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rallalin.billing.OneTimeXenditActivity;
import com.rallalin.ireappro.model.SubscriptionPrice;
import com.rallalin.ireappro.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.subscription.XenditOptionDialog;
import app.ui.AppDatabase;

/**
 * Extending the subscription from the login: a voucher and a Xendit invoice run to the stand-in's
 * refusal and add no time; without Play billing the in-app way is not offered.
 */
public class SubscriptionJobsTest extends StandInTest {

    private LoginActivity login() throws Exception {
        return Robolectric.buildActivity(LoginActivity.class, activate()).setup().get();
    }

    private Dialog subscribeOption(LoginActivity login, int button) {
        login.findViewById(R.id.button_subscribe).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestDialog();
    }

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
        java.util.Date activeUntil = AppDatabase.getInstance(login).srDao.findLatest().getActiveUntil();
        // no Play billing here: the in-app way is not offered
        login.findViewById(R.id.button_subscribe).performClick();
        assertNotEquals(View.VISIBLE, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        AlertDialog voucher = (AlertDialog) subscribeOption(login, DialogInterface.BUTTON_NEUTRAL);
        ((EditText) editText(voucher.getWindow().getDecorView())).setText("FREE-YEAR");
        voucher.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> login.getString(R.string.error_voucher_invalid).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(activeUntil, AppDatabase.getInstance(login).srDao.findLatest().getActiveUntil());
    }

    @Test
    public void aXenditInvoiceIsRefused() throws Exception {
        LoginActivity login = login();
        assertTrue(subscribeOption(login, DialogInterface.BUTTON_NEGATIVE) instanceof XenditOptionDialog);
        login.onMonthsSelected(3);
        Intent pay = shadowOf(login).getNextStartedActivity();
        assertEquals(OneTimeXenditActivity.class.getName(), pay.getComponent().getClassName());
        // what the sign-up and a Remote Config fetch leave on the device: the admin, the prices
        AppDatabase db = AppDatabase.getInstance(login);
        User admin = new User();
        admin.setEmail("owner@acme.example");
        admin.setAdmin(true);
        db.salesmanVisitDao.insertUser(admin);
        SubscriptionPrice price = new SubscriptionPrice();
        price.setCurrency("IDR");
        price.setMonth(3);
        price.setPrice(300000);
        db.actionDao.insert(price);
        Robolectric.buildActivity(OneTimeXenditActivity.class, pay).setup();
        until(() -> "no payment taken".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, server.list("purchase").size());
    }
}
