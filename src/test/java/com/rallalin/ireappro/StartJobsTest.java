package com.rallalin.ireappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.rallalin.ireappro.registration.RegistrationActivity;
import com.rallalin.ireappro.registration.RegistrationRetryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import app.ui.ApiUrls;

/** The start jobs from the launcher, against the server stand-in. */
public class StartJobsTest extends StandInTest {

    private Intent nextScreen() throws Exception {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void unknownDeviceGoesToRegistrationAndServerDownToRetry() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(RegistrationActivity.class.getName(), nextScreen().getComponent().getClassName());

        server.stop();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(RegistrationRetryActivity.class.getName(), nextScreen().getComponent().getClassName());

        server.start(0);
        ApiUrls.setServer(server.url());
        Activity retry = Robolectric.buildActivity(RegistrationRetryActivity.class).setup().get();
        retry.findViewById(R.id.button_registration_retry).performClick();
        assertEquals(RegistrationActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void tokenActivatesDeviceAndLauncherThenFindsIt() throws Exception {
        JsonObject rc = company("Acme", "owner@acme.example", "secret");
        String code = server.token(rc.getAsJsonObject("store")).get("code").getAsString();
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) registration.findViewById(R.id.registration_token)).setText(code);
        registration.findViewById(R.id.button_join).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());

        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
    }
}
