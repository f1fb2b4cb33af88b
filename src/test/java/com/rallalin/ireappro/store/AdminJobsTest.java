/*
 * Exercises the store and user admin screens against a server object that is started before and
 * stopped after each test. The store test adds a store through the form, first with a missing
 * address and then complete, and checks it locally and on the server. It then checks that the
 * server search refuses a second store with the same name, and asks for a 6-character activation
 * token from the store list. The user tests add a user whose password is kept as
 * ApiUrls.hashPassword of the input and who gets the Staff role in the device's store, then edit
 * that user, once also recreating the add screen mid-save. next() follows an intent a screen
 * started into a fully set-up activity of the expected class.
 */
package com.rallalin.ireappro.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.user.UserActivity;
import com.rallalin.ireappro.user.UserAddActivity;
import com.rallalin.ireappro.user.UserEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.ui.ApiUrls;
import standin.ServerStandIn;

/**
 * Stores and users as the main menu opens them, against the server stand-in: adding a store and
 * an activation token for it, adding and editing a user with a role in this store.
 */
public class AdminJobsTest extends LoggedInTest {

    /**
     * Holds the server for one test only, replaced in startServer and stopped in stopServer.
     */
    private ServerStandIn server;

    @Override
    protected int[] granted() {
        // Overrides the base test's granted() with these seven codes for this class.
        return new int[]{211, 212, 213, 214, 221, 222, 223};
    }

    @Before
    public void startServer() throws Exception {
        server = standIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private <T extends Activity> T next(Activity from, Class<T> target) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test if the screen that was started is not the expected class.
        assertEquals(target.getName(), intent.getComponent().getClassName());
        // Builds the target with the same intent and takes it through the whole setup lifecycle.
        return Robolectric.buildActivity(target, intent).setup().get();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void storeIsAddedOnTheServerAndGetsAnActivationToken() throws Exception {
        StoreActivity stores = Robolectric.buildActivity(StoreActivity.class).setup().get();
        stores.findViewById(R.id.button_store_add).performClick();
        StoreAddActivity add = next(stores, StoreAddActivity.class);
        type(add, R.id.form_store_name, "Branch");
        // A save with only a name filled in must stop at the address check and show its toast.
        add.findViewById(R.id.button_store_save).performClick();
        assertEquals(add.getString(R.string.error_store_address_empty), ShadowToast.getTextOfLatestToast());
        type(add, R.id.form_store_address, "Jl. Dua");
        type(add, R.id.form_store_city, "Bandung");
        type(add, R.id.form_store_state, "Jabar");
        type(add, R.id.form_store_postal, "40111");
        add.findViewById(R.id.button_store_save).performClick();
        // Saving goes through the server, so the test polls until the form finishes instead of
        // checking at once.
        until(add::isFinishing);
        Store branch = db.storeDao.findByName("Branch");
        assertEquals("Bandung", branch.getCity());
        // The server must hold the same store under the name, with the city that was typed.
        assertEquals("Bandung", server.find("1/store", "name", "Branch", "").get("city").getAsString());

        // the same name again is refused by the server search
        StoreAddActivity again = Robolectric.buildActivity(StoreAddActivity.class).setup().get();
        // Every other field gets "x" so that only the name lookup can refuse this save.
        for (int id : new int[]{R.id.form_store_address, R.id.form_store_city, R.id.form_store_state, R.id.form_store_postal}) type(again, id, "x");
        type(again, R.id.form_store_name, "Branch");
        again.findViewById(R.id.button_store_save).performClick();
        // The refusal toast is formatted with the rejected name.
        until(() -> again.getString(R.string.error_store_exist, "Branch").equals(ShadowToast.getTextOfLatestToast()));

        // A fresh list screen is needed so it reads the newly added store.
        stores = Robolectric.buildActivity(StoreActivity.class).setup().get();
        ListView list = stores.findViewById(R.id.listView);
        // Two rows: the store the device already had, and the new one. Row 1 is taken to be the
        // new store below.
        assertEquals(2, list.getAdapter().getCount());
        // Builds row 1's view directly from the adapter and presses its token button.
        list.getAdapter().getView(1, null, list).findViewById(R.id.button_token).performClick();
        // The token is fetched from the server in the background, so the test waits for it to
        // appear in local storage.
        until(() -> !db.tokenDao.getTokensForStore(branch).isEmpty());
        String code = db.tokenDao.getTokensForStore(branch).get(0).getCode();
        assertEquals(6, code.length());
        // The same token code must exist on the server too.
        assertNotNull(server.find("token", "code", code, ""));
    }

    @Test
    public void userIsAddedWithARoleAndEdited() throws Exception {
        UserActivity users = Robolectric.buildActivity(UserActivity.class).setup().get();
        users.findViewById(R.id.button_user_add).performClick();
        UserAddActivity add = next(users, UserAddActivity.class);
        add.findViewById(R.id.button_user_save).performClick();
        // An empty form is refused with an error set on the email field.
        assertNotNull(((EditText) add.findViewById(R.id.form_user_email)).getError());
        type(add, R.id.form_user_first, "Ann");
        type(add, R.id.form_user_email, "ann@example.com");
        type(add, R.id.form_user_password, "pw");
        add.findViewById(R.id.button_user_save).performClick();
        until(add::isFinishing);
        User ann = db.userDao.getUserByEmail("ann@example.com", true);
        // Only the hash from ApiUrls.hashPassword is stored, never the typed text.
        assertEquals(ApiUrls.hashPassword("pw"), ann.getPassword());
        // The new user gets the Staff role in the device's store.
        assertEquals("Staff", ann.getRole(app.getDevice().getStore()).getName());

        users = Robolectric.buildActivity(UserActivity.class).setup().get();
        ListView list = users.findViewById(R.id.listView);
        // Two users: the logged-in owner and the one just added.
        assertEquals(2, list.getAdapter().getCount());
        // The row order is not fixed, so the row is chosen by its email.
        int row = ((User) list.getAdapter().getItem(0)).getEmail().equals("ann@example.com") ? 0 : 1;
        shadowOf(list).performItemClick(row);
        UserEditActivity edit = next(users, UserEditActivity.class);
        assertEquals("Ann", ((EditText) edit.findViewById(R.id.form_user_first)).getText().toString());
        type(edit, R.id.form_user_first, "Anna");
        edit.findViewById(R.id.button_user_save).performClick();
        until(edit::isFinishing);
        User edited = db.userDao.getUserByEmail("ann@example.com", true);
        assertEquals("Anna", edited.getFirstName());
        // Editing only the first name leaves the stored hash as it was, without hashing it a
        // second time.
        assertEquals(ApiUrls.hashPassword("pw"), edited.getPassword());
        JsonObject onServer = server.anyUser("ann@example.com");
        // The edit must also reach the server copy of the user.
        assertEquals("Anna", onServer.get("firstName").getAsString());
    }

    @Test
    public void userIsAddedWhenTheScreenTurnsWhileItsEmailIsLookedUp() throws Exception {
        ActivityController<UserAddActivity> screen = Robolectric.buildActivity(UserAddActivity.class).setup();
        UserAddActivity add = screen.get();
        type(add, R.id.form_user_first, "Ben");
        type(add, R.id.form_user_email, "ben@example.com");
        type(add, R.id.form_user_password, "pw");
        add.findViewById(R.id.button_user_save).performClick();
        // Recreates the screen right after the save press, while the email lookup is still
        // running. The new instance must still finish and store the user.
        UserAddActivity turned = screen.recreate().get();
        until(turned::isFinishing);
        assertEquals(ApiUrls.hashPassword("pw"), db.userDao.getUserByEmail("ben@example.com", true).getPassword());
    }
}
