package com.rallalin.ireappro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): the launcher under Robolectric with the server stand-in running;
 * prints the screen it reaches. Robolectric plays the device; nothing else is done for the app.
 * With START_ACTIVATED set, this device has been activated through the stand-in beforehand.
 */
public class StartApp {

    public static class Run extends StandInTest {
        @Test
        public void start() throws Exception {
            if (System.getenv("START_ACTIVATED") != null) {
                // this device activated through the stand-in with a store's token, as RegistrationActivity sends it
                String code = server.token(company("Demo", "owner@demo.example", "secret")
                        .getAsJsonObject("store")).get("code").getAsString();
                HttpURLConnection put = (HttpURLConnection) new URL(server.url() + "device?mobileid=" + DEVICE).openConnection();
                put.setRequestMethod("PUT");
                put.setDoOutput(true);
                put.getOutputStream().write(("{\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8));
                put.getResponseCode();
            }
            final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("started " + splash.getClass().getSimpleName() + ", reached "
                    + next.getComponent().getShortClassName());
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
