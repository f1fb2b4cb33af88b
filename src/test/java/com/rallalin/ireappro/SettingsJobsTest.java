/*
 * Tests of the settings screen. Values written to the default shared preferences must show up at
 * once in the application's getters and in the preference summaries, and a tax rate that is not a
 * number is shown as 0.0. A purchase that has ended makes the screen show the extend notice, and
 * its positive button finishes the screen.
 */
package com.rallalin.ireappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Settings as the main menu opens them: receipt and app values reach the application and the
 * summaries; the subscription expiry check closes the screen once the subscription has ended.
 */
public class SettingsJobsTest extends LoggedInTest {

    @Test
    public void changedSettingsReachTheAppAndTheSummaries() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // After setup(), the settings fragment is found in R.id.container.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        // Written straight to the preferences, not through the preference views; the asserts right
        // after apply() expect the app and the summaries to be updated already.
        PreferenceManager.getDefaultSharedPreferences(settings).edit()
                .putString("receiptTitle", "Thanks for shopping").putString("taxRate", "10")
                .putBoolean("printNote", true).apply();
        assertEquals("Thanks for shopping", app.getPrintHeaderTitle());
        assertEquals("Thanks for shopping", fragment.findPreference("receiptTitle").getSummary());
        // The summary is the taxRate text followed by the parsed value, so "10" shows as "
        // (10.0)".
        assertEquals(settings.getString(R.string.setting_summary_taxRate) + " (10.0)", fragment.findPreference("taxRate").getSummary());
        assertTrue(app.getPrintNote());

        // a tax rate that is no number counts as none
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("taxRate", "ten").apply();
        // "ten" does not parse and shows as (0.0).
        assertEquals(settings.getString(R.string.setting_summary_taxRate) + " (0.0)", fragment.findPreference("taxRate").getSummary());
    }

    @Test
    public void anEndedSubscriptionClosesTheScreen() {
        // The purchase from logIn is replaced by one whose active period ended long ago.
        db.documentCounterDao.database.execSQL("DELETE FROM INAPPPURCHASE");
        db.documentCounterDao.database.execSQL("INSERT INTO INAPPPURCHASE (code, purchasedate, applydate, activeuntil) VALUES ('token1month', '2020-01-01', '2020-01-01', '2020-02-01')");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Advances the paused main looper by 200 ms, for work the screen posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.text_extend_msg), shadowOf(notice).getMessage().toString());
        // The positive button, followed by idle(), finishes the screen.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
    }
}
