package com.rallalin.ireappro;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;

/**
 * The start command (README): the launcher under Robolectric with the server stand-in running;
 * prints each screen it reaches. Robolectric plays the device and its user: on this fresh device
 * the user joins a store with the activation token its company's admin issued on the stand-in,
 * then starts the app again.
 */
public class StartApp {

    public static class Run extends StandInTest {
        @Test
        public void start() throws Exception {
            Robolectric.buildActivity(SplashActivity.class).setup();
            System.out.println("started SplashActivity, reached " + nextScreen().getComponent().getShortClassName());
            Intent login = activate();
            System.out.println("joined a store with its token, reached " + login.getComponent().getShortClassName());
            Robolectric.buildActivity(SplashActivity.class).setup();
            login = nextScreen();
            Robolectric.buildActivity(LoginActivity.class, login).setup();
            System.out.println("started SplashActivity again, reached " + login.getComponent().getShortClassName());
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
