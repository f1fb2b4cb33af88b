/*
 * Drives category creation from the category list screen and from the article form's dialog,
 * renaming, a refusal by the server and importing the shipped categories. Drinks is seeded locally
 * through category(), while Snacks, Frozen and Fruit go through the screens; the counts show four
 * local categories against three on the server. Duplicate and blank names are rejected with
 * toasts. When the server answers 404 the dialog stays open and nothing is stored.
 */
package com.rallalin.ireappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Categories: listed, added in their screen and from the article form's dialog, renamed. */
public class CategoryScreensTest extends MasterDataTest {

    /**
     * Does not wait; each caller waits or asserts on its own.
     */
    private void addInDialog(ArticleAddActivity form, String name) {
        click(form, R.id.button_category_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.category_name)).setText(name);
        dialog.findViewById(R.id.button_category_add).performClick();
    }

    /**
     * Waits until the name is stored locally, so a refused save makes the wait time out.
     */
    private void addInScreen(CategoryAddActivity add, String name) throws Exception {
        type(add, R.id.category_name, name);
        click(add, R.id.button_save_category);
        until(() -> db.categoryDao.findByName(name) != null);
    }

    @Test
    public void addCategoriesInTheListAndTheArticleFormAndRenameOne() throws Exception {
        category("Drinks");
        CategoryListActivity list = start(CategoryListActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_new_category);
        CategoryAddActivity add = start(CategoryAddActivity.class, shadowOf(list).getNextStartedActivity());
        addInScreen(add, "Snacks");
        addInScreen(add, "Frozen");
        type(add, R.id.category_name, "Snacks");
        click(add, R.id.button_save_category);
        // The duplicate check finishes asynchronously, so the toast is waited for.
        until(() -> add.getString(R.string.error_duplicate_category_name).equals(latestToast()));

        ArticleAddActivity form = start(ArticleAddActivity.class);
        addInDialog(form, "Fruit");
        until(() -> db.categoryDao.findByName("Fruit") != null);
        addInDialog(form, "Fruit");
        // The second Fruit is refused right after the click, with no wait.
        assertEquals(form.getString(R.string.error_duplicate_category_name), latestToast());
        // Drinks, Snacks, Frozen and Fruit.
        assertEquals(4, ((Spinner) form.findViewById(R.id.form_article_category)).getAdapter().getCount());
        // Drinks was seeded locally only, so the server holds just the three added through the
        // screens.
        assertEquals(3, onServer("category").size());

        list = start(CategoryListActivity.class);
        ListView rows = list.getListView();
        assertEquals(4, rows.getAdapter().getCount());
        // Position 3 holds Snacks, which matches ordering by name: Drinks, Frozen, Fruit, Snacks.
        shadowOf(rows).performItemClick(3);
        CategoryEditActivity edit = start(CategoryEditActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("Snacks", ((EditText) edit.findViewById(R.id.category_name)).getText().toString());
        // A single space is refused as an empty name, so the name is trimmed before the check.
        type(edit, R.id.category_name, " ");
        click(edit, R.id.button_save_category);
        assertEquals(edit.getString(R.string.error_empty_category_name), latestToast());
        type(edit, R.id.category_name, "Chips");
        click(edit, R.id.button_save_category);
        until(edit::isFinishing);
        assertNotNull(db.categoryDao.findByName("Chips"));
        assertNull(db.categoryDao.findByName("Snacks"));
        // The rename updates the server's record rather than adding one: one Chips, three in all.
        assertEquals(1, onServer("category").stream().filter(c -> "Chips".equals(c.get("name").getAsString())).count());
        assertEquals(3, onServer("category").size());
    }

    @Test
    public void aCategoryTheServerRefusesInTheDialogEndsInAServerError() throws Exception {
        category("Drinks");
        ArticleAddActivity form = start(ArticleAddActivity.class);
        // the device was unregistered on the server meanwhile: the name search and the POST answer 404
        server.list("device").clear();
        addInDialog(form, "Fruit");
        until(() -> form.getString(R.string.error_server).equals(latestToast()));
        // After the server error the dialog is still open, so the user can try again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(db.categoryDao.findByName("Fruit"));
    }

    @Test
    public void importTheShippedCategoriesFromTheListsMenu() {
        CategoryListActivity list = start(CategoryListActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_import_category);
        // No category was seeded in this test, so all three listed rows come from the import.
        assertEquals("3 category(s) successfully inserted", latestToast());
        assertEquals(3, list.getListView().getAdapter().getCount());
        assertNotNull(db.categoryDao.findByName("Drinks"));
    }
}
