package com.rallalin.ireappro;

import android.database.sqlite.SQLiteDatabase;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.SalesFilter;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;
import standin.ServerStandIn;

/**
 * The state a login leaves: this device registered in store 1, its user logged in with a role
 * that grants the given action ids, a subscription active for a year, every module date today.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LoggedInTest {

    protected AppDatabase db;
    protected iReapApplication app;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts the screen as an intent (null: as the menu does) starts it; it is closed after the test. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Screens leave their broadcast receivers registered until they pause. */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    protected static void until(Callable<Boolean> condition) throws Exception {
        StandInTest.until(condition);
    }

    /** The server stand-in started with this device's company registered (its admin the user), the app pointed at it; the caller stops it. */
    protected ServerStandIn standIn() throws Exception {
        ServerStandIn server = new ServerStandIn().start(0);
        ApiUrls.setServer(server.url());
        StandInTest.registerDevice(server, "sam@example.com", "Co", "field-device");
        return server;
    }

    /** An article of the category (stored when new), saved by the app's DAO; as stored. */
    protected Article article(String code, String categoryName, double price, double cost, double quantity) {
        if (db.categoryDao.findByName(categoryName) == null) {
            Category category = new Category();
            category.setName(categoryName);
            db.categoryDao.insert(category);
        }
        Article article = new Article();
        article.setItemCode(code);
        article.setDescription("Item " + code);
        article.setCategory(db.categoryDao.findByName(categoryName));
        article.setNormalPrice(price);
        article.setCost(cost);
        article.setQuantity(quantity);
        article.setCurrency("IDR");
        db.articleDao.insert(article);
        return db.articleDao.findByItemCode(code);
    }

    /** Action ids the logged-in user's role grants. */
    protected int[] granted() {
        return new int[]{9, 61, 611};
    }

    @Before
    public void logIn() throws Exception {
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        // the file provider keeps the file roots of the first test that shared a file; each test has its own directories
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        db = AppDatabase.getInstance(app);
        db.dropAllTables();
        SQLiteDatabase sql = db.documentCounterDao.database;
        sql.execSQL("INSERT INTO COMPANY (id, name, address, city, state, country, postal, phone, fax, status) VALUES (1, 'Co', 'a', 'c', 's', 'ID', '1', '1', '1', 'ACTIVE')");
        sql.execSQL("INSERT INTO STORE (id, company_id, name, address, city, state, country, postal, phone, fax, status) VALUES (1, 1, 'Main store', 'a', 'c', 's', 'ID', '1', '1', '1', 'ACTIVE')");
        sql.execSQL("INSERT INTO DEVICE (id, mobileid, store_id, company_id) VALUES (1, 'field-device', 1, 1)");
        sql.execSQL("INSERT INTO USER (id, store_id, firstname, email, password, status) VALUES (7, 1, 'Sam', 'sam@example.com', ?, 'CONFIRMED')",
                new Object[]{ApiUrls.hashPassword("secret")});
        sql.execSQL("INSERT INTO ROLE (id, name) VALUES (3, 'Staff')");
        sql.execSQL("INSERT INTO USERLISTING (user_id, store_id, role_id) VALUES (7, 1, 3)");
        for (int action : granted()) {
            sql.execSQL("INSERT INTO ACTION (id, name) VALUES (" + action + ", 'a" + action + "')");
            sql.execSQL("INSERT INTO ROLEACTION (role_id, action_id) VALUES (3, " + action + ")");
        }
        sql.execSQL("INSERT INTO INAPPPURCHASE (code, purchasedate, applydate, activeuntil) VALUES ('token12month', '2020-01-01', '2020-01-01', '2099-12-31')");
        SalesFilter.getInstance().setReference("field-device");
        app.setDevice(null);
        app.setLoggedInUser(db.userDao.getUserById(7, true));
        app.setDefaultStore(db.storeDao.findById(1));
        Date today = new Date();
        app.setStartDate(today);
        app.setShipDate(today);
        app.setOrderDate(today);
        app.setTransactionDate(today);
    }

    /** Waits until the fused location client has answered the screens' earlier requests (without Play services: failed). */
    protected void locationAnswered() throws Exception {
        Task<Location> after = LocationServices.getFusedLocationProviderClient(app).getLastLocation();
        until(after::isComplete);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
