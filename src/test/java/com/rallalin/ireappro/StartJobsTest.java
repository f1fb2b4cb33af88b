/*
 * Tests of the launch path against the in-process server. The splash screen sends an unknown
 * device to registration, an unreachable server to the retry screen and a known device to login.
 * Further tests cover joining with a token, a new company's sign-up, login errors and the extend
 * notice, unregistering, and the main menu behind a paid login. Each step waits for the next
 * started screen or dialog with until(), because replies arrive on the main looper. A subscription
 * comes only from pay(), which sets a purchase on the application directly.
 */
package com.rallalin.ireappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.rallalin.ireappro.attendance.AttendanceActivity;
import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.registration.RegisterFirstpageActivity;
import com.rallalin.ireappro.registration.RegisterSecondpageActivity;
import com.rallalin.ireappro.registration.RegistrationActivity;
import com.rallalin.ireappro.registration.RegistrationInfoActivity;
import com.rallalin.ireappro.registration.RegistrationRetryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import app.ui.ApiUrls;

/** The start jobs from the launcher, against the server stand-in. */
public class StartJobsTest extends StandInTest {

    /** The login that activation opens, after its trial has been sent (the system runs the service it starts). */
    private LoginActivity login() throws Exception {
        // Activation's intent starts login; endTrial() then runs the trial service the login
        // started and waits until the subscription is inactive, so each caller begins unpaid.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, activate()).setup().get();
        endTrial(login);
        return login;
    }

    /**
     * Only fills in the fields and clicks login; callers wait for the outcome themselves.
     */
    private void logIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown; otherwise the message as a String.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** A paid subscription, set by the test alone (the stand-in grants none). */
    private static void pay() {
        // Only activeUntil is set: now plus 30 × 86,400,000 ms = 2,592,000,000 ms, which needs
        // long arithmetic.
        InAppPurchase paid = new InAppPurchase();
        paid.setActiveUntil(new Date(System.currentTimeMillis() + 30L * 86400000L));
        ((iReapApplication) RuntimeEnvironment.getApplication()).setInAppPurchase(paid);
    }

    @Test
    public void unknownDeviceGoesToRegistrationAndServerDownToRetry() throws Exception {
        // Nothing is registered yet, so the splash screen goes to registration.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(RegistrationActivity.class.getName(), nextScreen().getComponent().getClassName());

        // With the server stopped, the splash screen lands on the retry screen.
        server.stop();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(RegistrationRetryActivity.class.getName(), nextScreen().getComponent().getClassName());

        // Port 0 takes any free port, which may differ from before, so the API address is set
        // again.
        server.start(0);
        ApiUrls.setServer(server.url());
        Activity retry = Robolectric.buildActivity(RegistrationRetryActivity.class).setup().get();
        retry.findViewById(R.id.button_registration_retry).performClick();
        assertEquals(RegistrationActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void tokenActivatesDeviceAndLauncherThenFindsIt() throws Exception {
        // activate() creates a company, issues a token for its store, joins with it and returns
        // the screen that opens.
        assertEquals(LoginActivity.class.getName(), activate().getComponent().getClassName());

        // A second launch finds the activated device and goes straight to login.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    /** This device registered on the stand-in in a company that has no configuration. */
    private void deviceOfACompanyWithoutConfiguration() {
        // Unlike registerDevice(), the registration carries no configuration object.
        server.register(JsonParser.parseString("{admin:{email:'owner@acme.example'},company:{name:'Acme'},store:{name:'Main store'},"
                + "device:{mobileId:'" + DEVICE + "'}}").getAsJsonObject(), null, null);
    }

    @Test
    public void launcherTakesTheDeviceOfACompanyWithoutConfigurationToLogin() throws Exception {
        deviceOfACompanyWithoutConfiguration();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void retryTakesTheDeviceOfACompanyWithoutConfigurationToLogin() throws Exception {
        deviceOfACompanyWithoutConfiguration();
        Activity retry = Robolectric.buildActivity(RegistrationRetryActivity.class).setup().get();
        retry.findViewById(R.id.button_registration_retry).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    /** The sign-up's first page on a device with an Indonesian SIM, filled in and sent on. */
    private RegisterFirstpageActivity firstPageFilledIn() {
        // The SIM country is set to "id" before the page is created.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("id");
        RegisterFirstpageActivity first = Robolectric.buildActivity(RegisterFirstpageActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.form_store_name)).setText("Toko Baru");
        ((EditText) first.findViewById(R.id.form_user_email)).setText("new@toko.example");
        ((EditText) first.findViewById(R.id.form_user_retypeemail)).setText("new@toko.example");
        ((EditText) first.findViewById(R.id.form_user_password)).setText("secret");
        first.findViewById(R.id.button_next).performClick();
        return first;
    }

    @Test
    public void newCompanyRegistersAndEndsAtRegistrationInfo() throws Exception {
        RegisterFirstpageActivity first = firstPageFilledIn();
        // the system's permission screen: the user declines the location, then confirms the e-mail address
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Both requested permissions are denied, answered with the request's own code.
        first.onRequestPermissionsResult(shadowOf(first).getLastRequestedPermission().requestCode,
                shadowOf(first).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The positive button confirms the e-mail address.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent second = nextScreen();
        assertEquals(RegisterSecondpageActivity.class.getName(), second.getComponent().getClassName());

        Robolectric.buildActivity(RegisterSecondpageActivity.class, second).setup().get().findViewById(R.id.button_register).performClick();
        Intent info = nextScreen();
        assertEquals(RegistrationInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("new@toko.example", info.getStringExtra("email"));
        // The server now holds a user with the new address.
        assertEquals("new@toko.example", server.anyUser("new@toko.example").get("email").getAsString());
    }

    @Test
    public void withOnlyTheApproximateLocationSignUpAsksNoMoreAndConfirmsOnce() throws Exception {
        // Only coarse location is granted, and the network provider is switched on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        RegisterFirstpageActivity first = firstPageFilledIn();
        shadowOf(Looper.getMainLooper()).idle();
        // No permission is requested, and exactly one dialog, the confirmation, is shown.
        assertNull(shadowOf(first).getLastRequestedPermission());
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void loginEndsAtExtendNoticeAndAnswersWrongFields() throws Exception {
        LoginActivity login = login();
        // With both fields empty, the click gives error_login_user_empty as a toast.
        login.findViewById(R.id.button_login).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.error_login_user_empty), ShadowToast.getTextOfLatestToast());

        logIn(login, "owner@acme.example", "secret");
        // Correct credentials without a subscription end at the extend notice.
        until(() -> login.getString(R.string.text_extend_msg).equals(alert()));

        // Once paid, a wrong password gives the incorrect-password toast.
        pay();
        logIn(login, "owner@acme.example", "wrong");
        until(() -> login.getString(R.string.error_login_password_incorrect).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unregisterRemovesDeviceFromServer() throws Exception {
        LoginActivity login = login();
        // Unregistering starts from the options menu and is confirmed in the dialog's button.
        shadowOf(login).clickMenuItem(R.id.action_unregister);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_unregister_unreg).performClick();
        until(() -> login.getString(R.string.text_unregister_complete).equals(alert()));
        // No device record with this mobileId remains on the server.
        assertTrue(server.list("device").stream().noneMatch(d -> DEVICE.equals(d.get("mobileId").getAsString())));
    }

    @Test
    public void mainMenuOpensBehindPaidLogin() throws Exception {
        LoginActivity login = login();
        // Paying before the login lets it go on to the main menu.
        pay();
        logIn(login, "owner@acme.example", "secret");
        Activity main = Robolectric.buildActivity(MainActivity.class, nextScreen()).setup().get();
        ListView menu = main.findViewById(R.id.main_menu);
        // Finds the attendance row by its text; the cast expects the menu adapter to be an
        // ArrayAdapter of strings.
        shadowOf(menu).performItemClick(((ArrayAdapter<String>) menu.getAdapter()).getPosition(main.getString(R.string.main_attendance)));
        assertEquals(AttendanceActivity.class.getName(), nextScreen().getComponent().getClassName());
    }
}
