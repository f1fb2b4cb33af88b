package com.rallalin.ireappro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): the launcher under Robolectric with the server stand-in running;
 * prints the screen it reaches. Robolectric plays the device; nothing else is done for the app.
 */
public class StartApp {

    public static class Run extends StandInTest {
        @Test
        public void start() throws Exception {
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
