package com.rallalin.ireappro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.Callable;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.SalesFilter;
import com.rallalin.ireappro.net.TrialPurchaseService;
import com.rallalin.ireappro.registration.RegistrationActivity;
import standin.ServerStandIn;

/** Base of the start tests: the server stand-in in-process, this device's id, waiting for replies. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class StandInTest {

    protected static final String DEVICE = "device-under-test";
    private static final String ADDRESS = "address:'Jl. Satu 1',city:'Jakarta',state:'DKI',country:'Indonesia',postal:'10110'";
    protected ServerStandIn server;

    @Before
    public void startServer() throws Exception {
        // the device starts the manifest's providers; Robolectric leaves that to the test
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.rallalin.ireappro.firebaseinitprovider");
        // a fresh install: the database singleton outlives the test's application
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).dropAllTables();
        server = new ServerStandIn().start(0);
        ApiUrls.setServer(server.url());
        SalesFilter.getInstance().setReference(DEVICE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (replies, delayed posts) until the condition holds; fails after 20 s. */
    /** The system runs the trial service the login started; the stand-in grants it no days. */
    protected static void endTrial(LoginActivity login) throws Exception {
        Intent[] trial = new Intent[1];
        until(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(TrialPurchaseService.class.getName())) trial[0] = started;
            return trial[0] != null;
        });
        Robolectric.buildService(TrialPurchaseService.class, trial[0]).create().startCommand(0, 1);
        until(() -> !login.isSubscriptionActive());
    }

    protected static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** A company registered on the stand-in from another device, its admin confirmed. */
    protected JsonObject company(String name, String email, String password) {
        JsonObject rc = JsonParser.parseString("{admin:{email:'" + email + "',password:'" + ApiUrls.hashPassword(password)
                + "'},company:{name:'" + name + "'," + ADDRESS + "},store:{name:'Main store'," + ADDRESS + "},configuration:{currency:'IDR',"
                + "amountDecimalNum:2,quantityDecimalNum:0,costingMethod:'FIFO'},device:{mobileId:'admin-device'}}").getAsJsonObject();
        server.register(rc, null, null);
        server.anyUser(email).addProperty("status", "CONFIRMED");
        return rc;
    }

    /** Registers on the stand-in a company with one store whose device is the given one. */
    protected static void registerDevice(ServerStandIn server, String admin, String company, String mobileId) {
        server.register(JsonParser.parseString("{admin:{email:'" + admin + "'},company:{name:'" + company + "'},store:{name:'Main store'},"
                + "configuration:{currency:'IDR'},device:{mobileId:'" + mobileId + "'}}").getAsJsonObject(), null, null);
    }

    /** The next screen the application was asked to start, once asked. */
    protected Intent nextScreen() throws Exception {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Joining a store: a company on the stand-in, this device activated with its token; the screen it opens. */
    protected Intent activate() throws Exception {
        JsonObject rc = company("Acme", "owner@acme.example", "secret");
        String code = server.token(rc.getAsJsonObject("store")).get("code").getAsString();
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) registration.findViewById(R.id.registration_token)).setText(code);
        registration.findViewById(R.id.button_join).performClick();
        return nextScreen();
    }
}
