/*
 * Builds two published stock lists on one article, each saved on the server under the device's
 * company and then inserted on the device. It then opens the list screen, follows a row into its
 * details and deletes that list through the menu and its confirmation dialog. The delete is
 * checked in two stages: first on the device, where the list is set apart as deleted and a sync
 * for a specific transaction is started; then by running that sync, which removes the list from
 * the server and from the device.
 */
package com.rallalin.ireappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.StockList;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.stocklist.StockListActivity;
import com.rallalin.ireappro.stocklist.StockListDetailsViewActivity;
import com.rallalin.ireappro.sync.SynchronizationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

/** Stock lists: the list, a list's details, and deleting it, which the sync sends to the server. */
public class StockListScreensTest extends MasterDataTest {

    /**
     * Makes a published list for store 1 with a single line of the given quantity, and sets the
     * total to that same quantity.
     */
    private void stockList(String description, Article article, double qty) {
        StockList list = new StockList();
        Store store = new Store();
        store.setId(1);
        list.setStore(store);
        list.setDescription(description);
        list.setStatus(StockList.STATUS_PUBLISHED);
        list.setCreateTime(new Date());
        list.setUpdateTime(new Date());
        list.addLine(article, qty, 0);
        list.setTotalQuantity(qty);
        // as a sync leaves it: held on the server, under the server's id
        String key = server.find("device", "mobileId", DEVICE, "").getAsJsonObject("company").get("id").getAsLong() + "/stocklist";
        // The id the server returns is set on the list before the device insert, so both copies
        // share one id.
        list.setId(server.save(key, app.getGson().toJsonTree(list).getAsJsonObject()).get("id").getAsInt());
        db.stockListDao.insert(list);
    }

    @Test
    public void openAndDeleteAStockList() throws Exception {
        Article tea = db.articleDao.readArticle("Drinks", "A001", "Tea", "IDR", 5000);
        db.articleDao.saveArticle(tea);
        stockList("Shelf 1", tea, 12);
        stockList("Shelf 2", tea, 3);

        StockListActivity list = start(StockListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.listTransferOut);
        // Both lists show as rows.
        assertEquals(2, rows.getAdapter().getCount());
        // The test does not fix which list sits in which row, so the description is read from the
        // details screen and carried into the later checks.
        shadowOf(rows).performItemClick(1);
        Intent details = shadowOf(list).getNextStartedActivity();
        StockListDetailsViewActivity view = start(StockListDetailsViewActivity.class, details);
        String shown = ((TextView) view.findViewById(R.id.stocklist_desc)).getText().toString();
        assertTrue(shown.equals("Shelf 1") || shown.equals("Shelf 2"));

        // The screen swallows a delete within 3 s of the last one; the emulated clock starts near 0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        shadowOf(view).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the confirmed delete before the service and database checks.
        idle();
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SynchronizationService.class.getName(), sync.getComponent().getClassName());
        assertEquals("SPECIFIC_TRX", sync.getStringExtra("SYNC_SPECIFIC_KEY"));
        // The deleted list is held apart: findDeleted returns only it, and findAll returns only
        // the other list.
        assertEquals(1, db.stockListDao.findDeleted().size());
        assertEquals(shown, db.stockListDao.findDeleted().get(0).getDescription());
        assertEquals(1, db.stockListDao.findAll().size());

        // the sync sends the delete: the list leaves the server, then the device
        Robolectric.buildService(SynchronizationService.class, sync).create().startCommand(0, 1);
        // The loop waits until the device no longer holds the deleted list.
        until(() -> db.stockListDao.findDeleted().isEmpty());
        assertEquals(1, onServer("stocklist").size());
        // The server keeps exactly one list, and it is not the one that was deleted.
        assertNotEquals(shown, onServer("stocklist").get(0).get("description").getAsString());
    }
}
