/*
 * Drives the article list, add, edit and barcode-scan screens through the MasterDataTest helpers.
 * Each successful save is checked both in the local DAO and in onServer("article"), so a test
 * fails when the article is only stored or only sent. The add form stays open across saves, which
 * lets one form instance show several successful saves and then the refused ones. Filtering, the
 * deleted-articles box and the scanner result are checked on the list adapter and the form's
 * fields.
 */
package com.rallalin.ireappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Articles: add through the list's menu, list and filter, edit, scan a barcode into the form. */
public class ArticleScreensTest extends MasterDataTest {

    /**
     * Counts the server's articles before the click and waits until there is exactly one more and
     * the item code is stored locally, so a refused save makes this wait time out.
     */
    private void addArticle(ArticleAddActivity screen, String code, String name, String price) throws Exception {
        type(screen, R.id.form_article_barcode, code);
        type(screen, R.id.form_article_description, name);
        type(screen, R.id.form_article_price, price);
        int before = onServer("article").size();
        click(screen, R.id.button_save_article);
        until(() -> onServer("article").size() == before + 1 && db.articleDao.findByItemCode(code) != null);
    }

    @Test
    public void addListFilterAndEditArticles() throws Exception {
        category("Drinks");
        ArticleListActivity list = start(ArticleListActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_new_article);
        // The intent from the list's menu starts the form, so whatever it carries reaches the
        // form.
        Intent addIntent = shadowOf(list).getNextStartedActivity();
        ArticleAddActivity add = start(ArticleAddActivity.class, addIntent);

        addArticle(add, "A001", "Tea", "5000");
        addArticle(add, "A002", "Coffee", "12000");
        assertEquals(12000, db.articleDao.findByItemCode("A002").getNormalPrice(), 0.001);
        // Drinks is the only category, so the form's category defaults to it.
        assertEquals("Drinks", onServer("article").get(0).getAsJsonObject("category").get("name").getAsString());

        // A harmless mistake: the same item code again is refused, an empty description too.
        type(add, R.id.form_article_barcode, "A001");
        type(add, R.id.form_article_description, "Green tea");
        type(add, R.id.form_article_price, "7000");
        click(add, R.id.button_save_article);
        // The duplicate is refused asynchronously, hence the wait; the toast names the code.
        until(() -> String.valueOf(latestToast()).contains("A001"));
        type(add, R.id.form_article_description, "");
        click(add, R.id.button_save_article);
        // Read right after the click, so the empty description is refused before anything is sent.
        assertEquals(add.getString(R.string.error_empty_description), latestToast());
        // Neither refused save reached the server.
        assertEquals(2, onServer("article").size());

        list = start(ArticleListActivity.class);
        ListView rows = list.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        type(list, R.id.list_filter, "cof");
        // Moves the main looper's clock 200 ms on, so delayed filter work runs before the count is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, rows.getAdapter().getCount());

        // A row view freshly built by getView handles the click, so the listener is attached
        // inside getView.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.LinearLayout1).performClick();
        ArticleEditActivity edit = start(ArticleEditActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("Coffee", ((android.widget.TextView) edit.findViewById(R.id.form_article_description)).getText().toString());
        type(edit, R.id.form_article_price, "13000");
        click(edit, R.id.button_save_article);
        until(edit::isFinishing);
        assertEquals(13000, db.articleDao.findByItemCode("A002").getNormalPrice(), 0.001);
        // Index 1 is A002, the second article added.
        assertEquals(13000, onServer("article").get(1).get("normalPrice").getAsDouble(), 0.001);
    }

    @Test
    public void theCategoryChosenAfterAddingOneStaysWhenTheFormResumes() throws Exception {
        category("Drinks");
        ActivityController<ArticleAddActivity> controller = Robolectric.buildActivity(ArticleAddActivity.class).setup();
        ArticleAddActivity add = controller.get();
        click(add, R.id.button_category_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.category_name)).setText("Fruit");
        dialog.findViewById(R.id.button_category_add).performClick();
        // Waits for both the stored category and the dialog closing.
        until(() -> db.categoryDao.findByName("Fruit") != null && !dialog.isShowing());
        Spinner categories = add.findViewById(R.id.form_article_category);
        assertEquals("Fruit", categories.getSelectedItem());
        // Index 0 is Drinks, as the saved article's category below confirms.
        categories.setSelection(0);
        // back from the barcode scanner, say
        controller.pause().resume();
        addArticle(add, "A001", "Tea", "5000");
        assertEquals("Drinks", db.articleDao.findByItemCode("A001").getCategory().getName());
        // Built outside the helpers, so this test closes its own controller.
        controller.pause().stop().destroy();
    }

    @Test
    public void deletedArticlesShowOnlyWithTheDeletedBoxChecked() {
        Category drinks = category("Drinks");
        for (String code : new String[]{"A001", "A002"}) {
            Article article = new Article(code, "Tea " + code, "IDR", 5000);
            article.setCategory(drinks);
            // Only A002 is marked deleted.
            article.setDeleted("A002".equals(code));
            db.articleDao.insert(article);
        }
        ArticleListActivity list = start(ArticleListActivity.class);
        ListView rows = list.getListView();
        // By default deleted articles are hidden, leaving A001.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("A001", ((Article) rows.getAdapter().getItem(0)).getItemCode());
        click(list, R.id.check_deleted);
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void scannedBarcodeFillsTheForm() {
        category("Snacks");
        ArticleAddActivity add = start(ArticleAddActivity.class);
        click(add, R.id.button_article_scan);
        Intent scan = shadowOf(add).getNextStartedActivity();
        assertEquals(CustomScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The result carries the extras the form reads from the scanner.
        Intent result = new Intent().putExtra("SCAN_RESULT", "8991234567890").putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, result);
        // The scanned text fills the barcode field as it is.
        assertEquals("8991234567890", ((android.widget.TextView) add.findViewById(R.id.form_article_barcode)).getText().toString());
    }
}
