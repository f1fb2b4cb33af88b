/*
 * Shared setup for the master data screen tests. Before each test it registers this device with
 * the in-process server and empties the local database. It then writes a company, a store, this
 * device, an admin role holding a fixed list of action ids and a purchase that starts today and
 * runs 30 days, and sets user 1 as the logged-in user. Subclasses open screens with start(), which
 * also drains the main looper, and drive them with type() and click(). onServer() reads back what
 * the screens sent, under the company the server assigned to this device.
 */
package com.rallalin.ireappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.User;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.ui.AppDatabase;

/**
 * Master data screens as the main menu opens them, behind the state a login leaves: this device
 * registered on the stand-in and in the local database with its store, the logged-in user holding
 * every permission there, and a running subscription.
 */
public abstract class MasterDataTest extends StandInTest {

    /**
     * Read from the Robolectric application in logIn(); the cast expects the manifest's
     * application class to be iReapApplication.
     */
    protected iReapApplication app;
    /**
     * The database singleton for that application; its tables are dropped and refilled in logIn(),
     * so each test starts from exactly the rows written there.
     */
    protected AppDatabase db;

    @Before
    public void logIn() {
        registerDevice(server, "owner@example.com", "Shop", DEVICE);
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance(app);
        db.dropAllTables();
        // Raw SQL runs on the SQLiteDatabase reached through documentCounterDao; the INSERTs that
        // give no column list depend on each table's column order.
        SQLiteDatabase sql = db.documentCounterDao.database;
        sql.execSQL("INSERT INTO COMPANY VALUES (1, 'Shop', 'Street 1', 'Bogor', 'West Java', 'Indonesia', '16000', '1', '1', 'ACTIVE')");
        sql.execSQL("INSERT INTO STORE (id, company_id, name, address, city, state, country, postal, phone, fax, status) "
                + "VALUES (1, 1, 'Main store', 'Street 1', 'Bogor', 'West Java', 'Indonesia', '16000', '1', '1', 'ACTIVE')");
        // DEVICE is bound as an argument, the same mobile id registered on the server above, with
        // the other columns set to 1.
        sql.execSQL("INSERT INTO DEVICE VALUES (1, ?, 1, 1)", new Object[]{DEVICE});
        sql.execSQL("INSERT INTO ROLE VALUES (1, 'Admin')");
        sql.execSQL("INSERT INTO USERLISTING (user_id, store_id, role_id) VALUES (1, 1, 1)");
        // Each listed id becomes an ACTION row granted to role 1, so user 1 in store 1 holds all
        // of them; a test takes one away by deleting its ROLEACTION row.
        for (int id : new int[]{31, 311, 312, 313, 32, 321, 323, 33, 331, 332, 333, 34, 341, 342, 343, 801, 822}) {
            sql.execSQL("INSERT INTO ACTION VALUES (" + id + ", 'action')");
            sql.execSQL("INSERT INTO ROLEACTION (role_id, action_id) VALUES (1, " + id + ")");
        }
        // Dates are stored as yyyy-MM-dd text. The end date is 30 × 86,400,000 ms = 2,592,000,000
        // ms ahead, computed in long because that exceeds the int maximum of 2,147,483,647.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String until = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30L * 86400000));
        sql.execSQL("INSERT INTO INAPPPURCHASE (code, purchasedate, applydate, activeuntil) VALUES ('token1month', ?, ?, ?)",
                new Object[]{today, today, until});
        // Only the id and email are set; id 1 matches the USERLISTING row, which ties the user to
        // store 1 and role 1.
        User user = new User();
        user.setId(1);
        user.setEmail("owner@example.com");
        app.setLoggedInUser(user);
    }

    /** A category stored locally, as a sync leaves it. */
    protected Category category(String name) {
        Category category = new Category();
        category.setName(name);
        db.categoryDao.insert(category);
        return category;
    }

    /**
     * setup() creates, starts and resumes the screen. The looper is paused, so idle() then runs
     * what those steps posted, and the screen is ready when it is returned.
     */
    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Null when no toast has been shown yet.
     */
    protected String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The calling company's entities of one kind on the stand-in. */
    protected java.util.List<JsonObject> onServer(String entity) {
        // Finds this device's record by its mobileId, takes its company's id and lists the
        // collection keyed "<companyId>/<entity>"; for example, company 5 and "partner" give
        // "5/partner".
        return server.list(server.find("device", "mobileId", DEVICE, "").getAsJsonObject("company").get("id").getAsLong() + "/" + entity);
    }
}
