/*
 * Tests of the master hub and the CSV imports. Each hub button starts its list or import screen
 * unless the admin role lacks the action the test removes. Article and customer imports go from
 * the import screen through a preview screen to a result screen. A file is picked by answering the
 * chooser's request, either with a file URI in a temporary folder or with a content URI served by
 * the shadow content resolver. Import steps finish later, so each step waits with until() before
 * reading the next started activity.
 */
package com.rallalin.ireappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.partner.CustomerActivity;
import com.rallalin.ireappro.partner.SupplierActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The master hub as the main menu opens it, and the CSV imports of articles and customers. */
public class MasterHubTest extends MasterDataTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so CSV files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The screen that the main menu's entry with this title starts. */
    private Intent fromMainMenu(int title) {
        // The real main menu is started with the permissions written in logIn(), and every row
        // whose text equals the title string is clicked.
        MainActivity main = start(MainActivity.class);
        ListView menu = (ListView) main.findViewById(R.id.main_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Compares the string with each adapter item, so the menu adapter must hold plain
            // strings. If no row matches, nothing is clicked and null comes back.
            if (app.getString(title).equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Returns the class name of the screen the click started, or null when none was started, as
     * when permission is refused.
     */
    private String opened(Activity screen, int button) {
        click(screen, button);
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void hubOpensMasterScreensByPermission() {
        // Takes action 34 away from the admin role; the test then expects only the supplier button
        // to be refused.
        db.documentCounterDao.database.execSQL("DELETE FROM ROLEACTION WHERE action_id = 34");
        MasterActivity hub = start(MasterActivity.class, fromMainMenu(R.string.title_activity_master));
        assertEquals(ArticleListActivity.class.getName(), opened(hub, R.id.button_article));
        assertEquals(CategoryListActivity.class.getName(), opened(hub, R.id.button_category));
        assertEquals(CustomerActivity.class.getName(), opened(hub, R.id.button_customer));
        assertEquals(ImportActivity.class.getName(), opened(hub, R.id.button_import_moved));
        assertNull(opened(hub, R.id.button_supplier));
        // Instead of starting a screen, the refused button shows error_permission in an alert.
        assertEquals(hub.getString(R.string.error_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Picks the file in the screen's chooser and starts the import. */
    private void importFile(Activity screen, String... lines) throws Exception {
        // newFile() gives a unique name without an extension; Files.write creates a new file in
        // the same folder under that path with .csv appended.
        File csv = folder.newFile();
        csv = new File(csv.getPath() + ".csv");
        Files.write(csv.toPath(), java.util.Arrays.asList(lines));
        pick(screen, Uri.fromFile(csv));
    }

    /** Picks the CSV through a document provider, which hands back a content address that names no file. */
    private void importDocument(Activity screen, String... lines) {
        // The content URI carries no file path. The registered supplier serves the lines, joined
        // by newlines and encoded as UTF-8, whenever the URI is opened.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fimport.csv");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(document,
                () -> new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
        pick(screen, document);
    }

    /**
     * Clicking choose file starts a picker. Answering that request with RESULT_OK and the URI
     * takes the place of the user's choice, and the import button then starts the import.
     */
    private void pick(Activity screen, Uri picked) {
        click(screen, R.id.button_choose_file);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        click(screen, R.id.button_import_file);
    }

    /** Saves the previewed rows; the result screen's new count. */
    private String saveAndShowResult(Activity preview) throws Exception {
        // Waits until the preview is finishing, then starts the result screen from the intent the
        // preview left.
        click(preview, R.id.button_import);
        until(preview::isFinishing);
        ImportResultActivity result = start(ImportResultActivity.class, shadowOf(preview).getNextStartedActivity());
        // The text is label_new, a space and the count, for example "<label_new> 2".
        return ((TextView) result.findViewById(R.id.newcount)).getText().toString();
    }

    @Test
    public void importArticlesFromCsv() throws Exception {
        category("Drinks");
        MasterActivity hub = start(MasterActivity.class);
        click(hub, R.id.button_import_moved);
        ImportActivity screen = start(ImportActivity.class, shadowOf(hub).getNextStartedActivity());
        // Nine comma-separated columns; the first import breaks the last one, Cost, with an x.
        String header = "Category,ItemCode,Description,Unit,NormalPrice,PromoPrice,WholesalePrice,WholesalePromoPrice,Cost";
        // A bad cost is reported and nothing is handed on.
        importFile(screen, header, "Drinks,A001,Tea,pcs,5000,0,0,0,x");
        until(() -> ShadowDialog.getLatestDialog() instanceof app.ui.InfoListDialog);
        // The bad row only shows an InfoListDialog; no preview screen is started.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The second row uses semicolons, and both rows reach the preview, so one file may mix the
        // two separators.
        importFile(screen, header, "Drinks,A001,Tea,pcs,5000,0,0,0,3000", "Drinks;A002;Coffee;pcs;12000;0;0;0;8000");
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        ImportPreviewActivity preview = start(ImportPreviewActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals(2, ((ListView) preview.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(app.getString(R.string.label_new) + " 2", saveAndShowResult(preview));
        // A002's cost, 8000, came from the semicolon row; it is compared within 0.001.
        assertEquals(8000, db.articleDao.findByItemCode("A002").getCost(), 0.001);
    }

    @Test
    public void importArticlesFromADocumentProvider() throws Exception {
        // The category named in the CSV is stored locally first, as in the file import.
        category("Drinks");
        ImportActivity screen = start(ImportActivity.class);
        importDocument(screen, "Category,ItemCode,Description,Unit,NormalPrice,PromoPrice,WholesalePrice,WholesalePromoPrice,Cost",
                "Drinks,A001,Tea,pcs,5000,0,0,0,3000");
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        ImportPreviewActivity preview = start(ImportPreviewActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals(1, ((ListView) preview.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void importErrorsReachTheScreenRecreatedDuringTheImport() throws Exception {
        // The controller is kept so the screen can be recreated in the middle of the import.
        ActivityController<ImportActivity> screen = Robolectric.buildActivity(ImportActivity.class).setup();
        idle();
        importFile(screen.get(), "Category,ItemCode,Description,Unit,NormalPrice,PromoPrice,WholesalePrice,WholesalePromoPrice,Cost",
                "Drinks,A001,Tea,pcs,5000,0,0,0,x");
        // The screen is recreated while the import is under way; the error dialog must still
        // appear on the new instance.
        screen.recreate();
        until(() -> ShadowDialog.getLatestDialog() instanceof app.ui.InfoListDialog);
    }

    @Test
    public void importCustomersFromCsv() throws Exception {
        // Reaching the screen through the main menu also checks the menu entry's target.
        ImportCustomerActivity screen = start(ImportCustomerActivity.class, fromMainMenu(R.string.title_activity_import_customer));
        importFile(screen, "Email,Name,Address,City,State,Country,Postal,Phone,Fax",
                "budi@example.com,Budi,Jl. Satu,Bogor,West Java,Indonesia,16000,0811,", "sari@example.com;Sari;;Bogor;;;;0812;");
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        ImportCustomerPreviewActivity preview = start(ImportCustomerPreviewActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals(app.getString(R.string.label_new) + " 2", saveAndShowResult(preview));
        // Looked up by name and type CUSTOMER; the phone keeps its leading zero as the text
        // "0812".
        assertEquals("0812", db.partnerDao.findPartnerByName("Sari", "CUSTOMER").getPhone());
    }

    @Test
    public void importCustomersFromADocumentProvider() throws Exception {
        ImportCustomerActivity screen = start(ImportCustomerActivity.class, fromMainMenu(R.string.title_activity_import_customer));
        // The same import, served through a content URI; its single row counts as new.
        importDocument(screen, "Email,Name,Address,City,State,Country,Postal,Phone,Fax",
                "budi@example.com,Budi,Jl. Satu,Bogor,West Java,Indonesia,16000,0811,");
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        ImportCustomerPreviewActivity preview = start(ImportCustomerPreviewActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals(app.getString(R.string.label_new) + " 1", saveAndShowResult(preview));
    }
}
