package com.rallalin.ireappro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
    public static void until(Callable<Boolean> condition) throws Exception {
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
}
