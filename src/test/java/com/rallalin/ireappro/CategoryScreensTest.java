package com.rallalin.ireappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Categories: added from the article form's dialog, renamed in the category edit screen. */
public class CategoryScreensTest extends MasterDataTest {

    private void addInDialog(ArticleAddActivity form, String name) {
        click(form, R.id.button_category_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.category_name)).setText(name);
        dialog.findViewById(R.id.button_category_add).performClick();
    }

    @Test
    public void addCategoriesFromTheArticleFormAndRenameOne() throws Exception {
        category("Drinks");
        ArticleAddActivity form = start(ArticleAddActivity.class);
        addInDialog(form, "Snacks");
        until(() -> db.paymentDao.findByName("Snacks") != null);
        addInDialog(form, "Frozen");
        until(() -> db.paymentDao.findByName("Frozen") != null);
        Spinner categories = (Spinner) form.findViewById(R.id.form_article_category);
        assertEquals(3, categories.getAdapter().getCount());
        assertEquals(2, onServer("category").size());

        addInDialog(form, "Snacks");
        assertEquals(form.getString(R.string.error_duplicate_category_name), latestToast());
        assertEquals(2, onServer("category").size());

        app.setSelectedCategory(db.paymentDao.findByName("Snacks"));
        CategoryEditActivity edit = start(CategoryEditActivity.class);
        type(edit, R.id.category_name, " ");
        click(edit, R.id.button_save_category);
        assertEquals(edit.getString(R.string.error_empty_category_name), latestToast());
        type(edit, R.id.category_name, "Chips");
        click(edit, R.id.button_save_category);
        until(edit::isFinishing);
        assertNotNull(db.paymentDao.findByName("Chips"));
        assertNull(db.paymentDao.findByName("Snacks"));
        assertEquals(1, onServer("category").stream().filter(c -> "Chips".equals(c.get("name").getAsString())).count());
        assertEquals(2, onServer("category").size());
    }
}
