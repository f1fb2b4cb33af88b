/*
 * Drives the About screen, the release notes and the data repair screen under Robolectric, on the
 * logged-in state the base class seeds. The About test reads the user and version labels, then
 * checks that sharing starts a chooser and that the repair menu item opens DataFixActivity. The
 * repair tests write receipt lines straight into INVTRANS, press recalculate, wait for the closing
 * toast, and read the article's quantity back through the DAO.
 */
package com.rallalin.ireappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallalin.ireappro.dbfix.DataFixActivity;
import com.rallalin.ireappro.release.ReleaseNoteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


/**
 * About, release notes and data repair as the main menu opens them.
 */
public class AboutJobsTest extends LoggedInTest {

    @Test
    public void aboutShowsTheUserAndSharesTheAppThenOpensTheRepair() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The expected text includes the double space; Sam and Staff come from user 7 and role 3
        // as the base class seeds them.
        assertEquals("Sam  (Staff)", ((TextView) about.findViewById(R.id.text_user)).getText().toString());
        assertEquals("Version 1.0 r1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.button_about_share).performClick();
        Intent share = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        shadowOf(about).clickMenuItem(R.id.action_db_fix);
        assertEquals(DataFixActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void releaseNotesListTheVersions() {
        ReleaseNoteActivity notes = Robolectric.buildActivity(ReleaseNoteActivity.class).setup().get();
        RecyclerView list = notes.findViewById(R.id.listReleaseNote);
        // One row for each entry of the release_code array.
        assertEquals(notes.getResources().getStringArray(R.array.release_code).length, list.getAdapter().getItemCount());
    }

    /** A receipt line of the article in the inventory transactions. */
    private void received(String docNum, int articleId, double quantity) {
        // The type, date, line number and time are fixed, so repeated calls with the same docNum
        // differ only in quantity.
        db.documentCounterDao.database.execSQL("INSERT INTO INVTRANS (transtype, docdate, docnum, lineno, article_id, quantity, createtime) "
                + "VALUES ('RECEIPT', '2024-01-01', ?, 1, ?, ?, '2024-01-01 10:00:00')", new Object[]{docNum, articleId, quantity});
    }

    /** Runs the repair from its screen; gives the toast it ends with. */
    private String repair() throws Exception {
        DataFixActivity repair = Robolectric.buildActivity(DataFixActivity.class).setup().get();
        // The repair runs off the click; the toast is the only sign that it has finished.
        repair.findViewById(R.id.button_recalculate).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void repairSetsTheStockFromTheTransactions() throws Exception {
        // The article starts with quantity 5.
        int id = article("A1", "Drinks", 0, 0, 5).getId();
        for (int line = 1; line <= 2; line++) {
            received("GR" + line, id, 1.5);
        }
        assertTrue(repair().startsWith("1 item(s) recalculated"));
        // Two receipts of 1.5 give 3, not 8: the starting quantity is replaced by the sum of the
        // transactions, not added to it.
        assertEquals(3, db.articleDao.findById(id).getQuantity(), 0.001);
    }

    /** A receipt line stored twice is kept once; a line of the same key with another quantity is no duplicate and stays. */
    @Test
    public void repairRemovesADuplicateLineButKeepsOneWithAnotherQuantity() throws Exception {
        int id = article("A1", "Drinks", 0, 0, 5).getId();
        // Three GR1 lines: one 1.5 is dropped as a duplicate, leaving 1.5 + 2 = 3.5 in place of
        // the starting 5.
        for (double quantity : new double[]{1.5, 1.5, 2}) {
            received("GR1", id, quantity);
        }
        repair();
        assertEquals(3.5, db.articleDao.findById(id).getQuantity(), 0.001);
    }
}
