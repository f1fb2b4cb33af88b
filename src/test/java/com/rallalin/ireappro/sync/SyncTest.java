/*
 * Runs sync services and processors against the server and checks both ends. Each test resets the
 * AppDatabase singleton, creates a company, then copies the server's admin-device record into a
 * second device for this test's DEVICE id. That device, its company and store, and the owner user
 * are stored locally and set on the application. A local receiver on the sync broadcast copies the
 * message of a STATUS_CLOSE status into closed. run() and the tests that start processors directly
 * first clear closed, start the work, then poll until a close arrives, and compare the message
 * with the sync-complete text.
 */
package com.rallalin.ireappro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;
import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.MyGcmListenerService;
import com.rallalin.ireappro.SubmitLogIntentService;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.StandInTest;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Attendance;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.TransferRequest;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.transfer.transfer_request.TransferRequestDetailsViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import app.sync.ArticleSyncProcessor;
import app.sync.DiscountByQtySyncProcessor;
import app.sync.TransferRequestSync;
import app.ui.ApiUrls;
import app.ui.AppDatabase;

/** Sync with the server stand-in, from a device activated in a company as the start leaves it. */
public class SyncTest extends StandInTest {

    protected iReapApplication app;
    protected AppDatabase db;
    protected long companyId;
    /**
     * Written by the broadcast receiver and read by the polling loops. Null means no sync chain
     * has closed since it was last cleared.
     */
    protected String closed;

    @Before
    public void device() throws Exception {
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        // each test is a fresh install: the database singleton must not outlive the application
        java.lang.reflect.Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance open a new database for this test's
        // application.
        instance.set(null, null);
        db = AppDatabase.getInstance(app);
        company("Shop", "owner@example.com", "secret");
        // The device record left on the server for the admin device is used as the template.
        JsonObject admin = server.find("device", "mobileId", "admin-device", "");
        companyId = admin.getAsJsonObject("company").get("id").getAsLong();
        // Gives the company and the store the value "-" in each of five address fields before the
        // copy is made.
        for (String place : new String[]{"company", "store"}) {
            for (String field : new String[]{"address", "city", "state", "country", "postal"}) {
                admin.getAsJsonObject(place).addProperty(field, "-");
            }
        }
        // Works on a deep copy so the admin's record is not changed. The copy gets id 0 and this
        // test's device id before it is saved.
        JsonObject mine = admin.deepCopy();
        mine.addProperty("id", 0);
        mine.addProperty("mobileId", DEVICE);
        // The device parsed from the server's saved JSON carries the company and store stored just
        // below.
        Device device = app.getGson().fromJson(server.save("device", mine), Device.class);
        db.companyDao.saveCompany(device.getCompany());
        db.storeDao.insert(device.getStore());
        db.deviceDao.insert(device);
        app.setDevice(device);
        User owner = app.getGson().fromJson(server.anyUser("owner@example.com"), User.class);
        db.userDao.insertUser(owner);
        app.setLoggedInUser(owner);
        // Only a STATUS_CLOSE status sets closed; other status messages on the same action are
        // ignored.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("STATUS_CLOSE".equals(intent.getStringExtra("KEY_STATUS"))) closed = intent.getStringExtra("KEY_MESSAGE");
            }
        }, new IntentFilter("com.rallalin.ireappro.SYNC_BROADCAST"));
    }

    /** Runs the service with that start intent until the chain closes; gives the closing message. */
    protected String run(Class<?> service, Intent intent) throws Exception {
        // Clearing first keeps a close from an earlier run from ending the wait at once.
        closed = null;
        // The intent is pointed at the given service class and delivered as a single start
        // command.
        Robolectric.buildService((Class) service, intent.setClass(app, service)).create().startCommand(0, 1);
        until(() -> closed != null);
        return closed;
    }

    private String complete() { return app.getString(R.string.text_sync_complete); }

    private JsonObject partner(String name) {
        JsonObject partner = new JsonObject();
        partner.addProperty("name", name);
        partner.addProperty("type", "CUSTOMER");
        partner.addProperty("updateTime", "2026-01-01T10:00:00");
        // Saves the partner on the server under the company path and returns the saved JSON, which
        // includes its id.
        return server.save(companyId + "/partner", partner);
    }

    private Attendance attendance(User user) {
        Attendance attendance = new Attendance();
        attendance.setUser(user);
        attendance.setCheckInTime(new Date());
        attendance.setCreateTime(new Date());
        attendance.setUpdateTime(new Date());
        // The attendance is stored through specialPriceWhsDao as a local record that has not been
        // synced yet, and the same DAO's findUnsynced reads it back later.
        db.specialPriceWhsDao.insert(attendance);
        return attendance;
    }

    @Test
    public void fullSyncDownloadsMasterDataAndUploadsWhatWasRecorded() throws Exception {
        JsonObject partner = partner("Customer from the office");
        attendance(app.getLoggedInUser());

        // A start intent without a sync key runs the full sync.
        assertEquals(complete(), run(SynchronizationService.class, new Intent()));
        assertEquals(1, server.list(companyId + "/attendance").size());
        // After a successful upload, no unsynced attendance remains in the first fetch of 20.
        assertTrue(db.specialPriceWhsDao.findUnsynced(20, "In").isEmpty());
        assertNotNull(db.partnerDao.findPartnerById(partner.get("id").getAsInt()));
    }

    @Test
    public void lastSyncKeepsDownloadsIncrementalUntilAResetSync() throws Exception {
        int id = partner("Customer").get("id").getAsInt();
        assertEquals(complete(), run(SynchronizationService.class, new Intent()));
        // Removes the partner locally only; the server still has it.
        db.documentCounterDao.database.execSQL("DELETE FROM PARTNER");

        assertEquals(complete(), run(SynchronizationService.class, new Intent()));
        // The second plain sync only downloads what changed since the last one, so the deleted
        // partner does not come back.
        assertNull(db.partnerDao.findPartnerById(id));
        // The RESET_DATA key downloads everything again, which brings the partner back.
        assertEquals(complete(), run(SynchronizationService.class, new Intent().putExtra("SYNC_SPECIFIC_KEY", "RESET_DATA")));
        assertNotNull(db.partnerDao.findPartnerById(id));
    }

    @Test
    public void downloadsEveryPageThenConfirmsTheLastSync() throws Exception {
        for (int i = 1; i <= 7; i++) {
            // Seven discounts for articles 1 to 7, each with an update time one day after the
            // previous one.
            server.save(companyId + "/discbyqty", JsonParser.parseString("{article:{id:" + i + "},startDate:'2026-01-01T00:00:00',"
                    + "stopDate:'2026-12-31T00:00:00',updateTime:'2026-01-0" + i + "T00:00:00'}").getAsJsonObject());
        }
        closed = null;
        // Runs only the discount-by-quantity processor, outside any service.
        new DiscountByQtySyncProcessor(app, app).start();
        until(() -> closed != null);
        assertEquals(complete(), closed);
        for (JsonObject discount : server.list(companyId + "/discbyqty")) {
            assertNotNull(db.discountByQtyDao.findById(discount.get("id").getAsLong(), false));
        }
        // The server's last-sync mark for DiscByQty must exist once the processor closes.
        JsonObject mark = server.find(companyId + "/lastsync", "objectType", "DiscByQty", "no confirmation");
        // The mark must hold the id of the seventh discount in the server's list, the last one
        // downloaded.
        assertEquals(server.list(companyId + "/discbyqty").get(6).get("id").getAsLong(), mark.get("lastId").getAsLong());
    }

    /** A sync of three pages of discounts, then one discount changed: the next sync starts again at the first page. */
    @Test
    public void theSyncAfterAMultiPageOneDownloadsWhatChangedSince() throws Exception {
        // Eleven discounts that all share one update time.
        for (int i = 1; i <= 11; i++) {
            server.save(companyId + "/discbyqty", JsonParser.parseString("{article:{id:" + i + "},startDate:'2026-01-01T00:00:00',"
                    + "stopDate:'2026-12-31T00:00:00',updateTime:'2026-01-01T00:00:00'}").getAsJsonObject());
        }
        closed = null;
        new DiscountByQtySyncProcessor(app, app).start();
        until(() -> closed != null);
        // The changed discount is stamped with the current time, so it is newer than anything the
        // first sync saw.
        JsonObject changed = server.save(companyId + "/discbyqty", JsonParser.parseString("{article:{id:12},startDate:'2026-01-01T00:00:00',"
                + "stopDate:'2026-12-31T00:00:00',updateTime:'" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "'}").getAsJsonObject());

        closed = null;
        new DiscountByQtySyncProcessor(app, app).start();
        until(() -> closed != null);
        assertEquals(complete(), closed);
        // The second run must have fetched the discount added after the first run.
        assertNotNull(db.discountByQtyDao.findById(changed.get("id").getAsLong(), false));
    }

    /** An article on the server without an update time: it is stored and the sync goes on. */
    @Test
    public void anArticleWithoutAnUpdateTimeIsStoredAndTheSyncGoesOn() throws Exception {
        // The article is created without an updateTime.
        JsonObject article = teaOnTheServer();

        assertEquals(complete(), run(SynchronizationService.class, new Intent()));
        assertNotNull(db.articleDao.findById(article.get("id").getAsInt()));
    }

    private JsonObject teaOnTheServer() {
        // The category is saved first so the article can refer to it by the id the server gave it.
        JsonObject category = server.save(companyId + "/category", JsonParser.parseString("{name:'Drinks',updateTime:'2026-01-01T10:00:00'}").getAsJsonObject());
        return server.save(companyId + "/article", JsonParser.parseString("{itemCode:'A-1',description:'Tea',uom:'pcs',"
                + "currency:'IDR',normalPrice:5000,category:{id:" + category.get("id") + ",name:'Drinks'}}").getAsJsonObject());
    }

    /** A reset sync's article download: the server's article pages are stored. */
    @Test
    public void articlePagesOfAResetSyncAreStored() throws Exception {
        JsonObject article = teaOnTheServer();
        closed = null;
        new ArticleSyncProcessor(app, app).start();
        until(() -> closed != null);
        assertEquals(complete(), closed);
        // Exactly one ARTICLE row with the server's id, so the page was stored once.
        assertEquals(1, DatabaseUtils.queryNumEntries(db.documentCounterDao.database, "ARTICLE", "id = ?", new String[]{article.get("id").getAsString()}));
    }

    @Test
    public void aRefusedUploadIsSkippedAndTheRestGoOn() throws Exception {
        User stranger = new User();
        // The user with id 99 is only created locally. The attendance recorded for it is the
        // upload the server refuses.
        stranger.setId(99);
        stranger.setEmail("stranger@example.com");
        db.userDao.insertUser(stranger);
        attendance(stranger);
        attendance(app.getLoggedInUser());

        assertEquals(complete(), run(SynchronizationService.class, new Intent().putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX")));
        // One attendance reaches the server and the refused one stays unsynced, so the owner's
        // record was still sent.
        assertEquals(1, server.list(companyId + "/attendance").size());
        assertEquals(1, db.specialPriceWhsDao.findUnsynced(20, "In").size());
    }

    /** A full batch of records the server refuses comes back on every fetch: the upload still ends after the retries. */
    @Test
    public void aFullBatchOfRefusedUploadsStillEndsTheSync() throws Exception {
        User stranger = new User();
        stranger.setId(99);
        stranger.setEmail("stranger@example.com");
        db.userDao.insertUser(stranger);
        attendance(app.getLoggedInUser());
        // Twenty refused records plus the owner's one, while findUnsynced reads 20 at a time.
        for (int i = 0; i < 20; i++) attendance(stranger);

        assertEquals(complete(), run(SynchronizationService.class, new Intent().putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX")));
        assertEquals(1, server.list(companyId + "/attendance").size());
        // All twenty refused records stay unsynced, and the upload still ends with the complete
        // message.
        assertEquals(20, db.specialPriceWhsDao.findUnsynced(20, "In").size());
    }

    @Test
    public void hourlyJobUploadsWhatWasRecorded() throws Exception {
        // Opening the main screen is what schedules the job read on the next line.
        Robolectric.buildActivity(MainActivity.class).setup();
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        // 3600000 ms is one hour.
        assertEquals(3600000L, job.getIntervalMillis());
        attendance(app.getLoggedInUser());

        closed = null;
        // onStartJob is called with no job parameters.
        Robolectric.setupService(SyncJob.class).onStartJob(null);
        until(() -> closed != null);
        assertEquals(1, server.list(companyId + "/attendance").size());
    }

    @Test
    public void syncNowFromTheMainMenuShowsItsProgress() throws Exception {
        partner("Customer");
        ListView menu = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.main_menu);
        // Looks up the sync entry by its label instead of a fixed menu position.
        int entry = ((ArrayAdapter<String>) menu.getAdapter()).getPosition(app.getString(R.string.main_menu_sync));
        menu.performItemClick(null, entry, entry);
        // The service intent that the menu started is then run through run() so the close can be
        // awaited.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(complete(), run(SynchronizationService.class, started));
        // The progress dialog opened by the menu ends up showing the complete message.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(complete(), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void singleSalesServiceUploadsEachUnsyncedSale() throws Exception {
        for (String docNum : new String[]{"S-1", "S-2"}) {
            // Two unsynced SALES rows written with raw SQL, one per document number.
            db.documentCounterDao.database.execSQL("INSERT INTO SALES (type, docnum, docdate, totalquantity, grossamount, netamount, tax, totalamount, "
                    + "createtime) VALUES ('SALES', ?, '2026-01-01', 1, 10, 10, 0, 10, '2026-01-01 10:00:00')", new Object[]{docNum});
        }
        Robolectric.buildService(SingleSalesService.class).create().startCommand(0, 1);
        // Waits until the service has marked both sales as synced, then counts them on the server.
        until(() -> db.salesDao.getUnsyncedSales().isEmpty());
        assertEquals(2, server.list(companyId + "/sales").size());
    }

    /** A transfer request deleted on its screen: the quick sync finds it on the server by number and stores, deletes it there and goes on. */
    @Test
    public void aDeletedTransferRequestIsDeletedOnTheServer() throws Exception {
        long store = app.getDevice().getStore().getId();
        // Store 900 is another branch of the same company, used as the request's source.
        db.documentCounterDao.database.execSQL("INSERT INTO STORE (id, company_id, name, address, city, state, country, postal, phone, fax, status) "
                + "VALUES (900, ?, 'Branch', 'a', 'c', 's', 'ID', '1', '1', '1', 'ACTIVE')", new Object[]{companyId});
        // TR-1 is published both locally and on the server, from store 900 to this device's store.
        db.documentCounterDao.database.execSQL("INSERT INTO TRANSFERREQUEST (docnum, docdate, source_id, dest_id, total_quantity, total_line, status, create_time) "
                + "VALUES ('TR-1', '2026-01-01', 900, ?, 0, 0, 'PUBLISHED', '2026-01-01')", new Object[]{store});
        server.save(companyId + "/transferrequest", JsonParser.parseString("{docNum:'TR-1',status:'PUBLISHED',sourceStore:{id:900},"
                + "destinationStore:{id:" + store + "}}").getAsJsonObject());
        // The details screen shows the application's current transfer request, so it is set before
        // the screen is built.
        app.setTransferRequest(db.transferRequestDao.findPublished().get(0));
        TransferRequestDetailsViewActivity view = Robolectric.buildActivity(TransferRequestDetailsViewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(view).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the delete confirmation posted. That work starts the service taken on the
        // next line.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(complete(), run(SynchronizationService.class, shadowOf(app).getNextStartedService()));
        assertTrue(server.list(companyId + "/transferrequest").isEmpty());
        // After the sync, no deleted request is left waiting for upload.
        assertTrue(db.transferRequestDao.findDeletedUnsynced().isEmpty());
    }

    /** A transfer request deleted on the device: the full sync deletes it on the server too. */
    @Test
    public void fullSyncDeletesADeletedTransferRequestOnTheServer() throws Exception {
        long store = app.getDevice().getStore().getId();
        db.documentCounterDao.database.execSQL("INSERT INTO STORE (id, company_id, name, address, city, state, country, postal, phone, fax, status) "
                + "VALUES (900, ?, 'Branch', 'a', 'c', 's', 'ID', '1', '1', '1', 'ACTIVE')", new Object[]{companyId});
        db.documentCounterDao.database.execSQL("INSERT INTO TRANSFERREQUEST (docnum, docdate, source_id, dest_id, total_quantity, total_line, status, create_time) "
                + "VALUES ('TR-1', '2026-01-01', 900, ?, 0, 0, 'DELETED', '2026-01-01')", new Object[]{store});
        server.save(companyId + "/transferrequest", JsonParser.parseString("{docNum:'TR-1',status:'PUBLISHED',sourceStore:{id:900},"
                + "destinationStore:{id:" + store + "}}").getAsJsonObject());

        assertEquals(complete(), run(SynchronizationService.class, new Intent()));
        assertTrue(server.list(companyId + "/transferrequest").isEmpty());
        assertTrue(db.transferRequestDao.findDeletedUnsynced().isEmpty());
    }

    /** A full page of transfer requests for another store, then one for this store: the sync passes the page and stores the one. */
    @Test
    public void aFullPageOfOtherStoresTransferRequestsIsPassedOver() throws Exception {
        long store = app.getDevice().getStore().getId();
        for (int i = 1; i <= 100; i++) {
            // A hundred requests with store 900 as source and this store as destination.
            server.save(companyId + "/transferrequest", JsonParser.parseString("{docNum:'TR-" + i + "',status:'PUBLISHED',sourceStore:{id:900},"
                    + "destinationStore:{id:" + store + "},docDate:'2026-01-01T00:00:00',createTime:'2026-01-01T00:00:00',updateTime:'2026-01-01T10:00:00'}").getAsJsonObject());
        }
        // TR-101 has this store as source and a later update time than the hundred before it.
        JsonObject mine = server.save(companyId + "/transferrequest", JsonParser.parseString("{docNum:'TR-101',status:'PUBLISHED',sourceStore:{id:" + store + "},"
                + "destinationStore:{id:900},docDate:'2026-01-02T00:00:00',createTime:'2026-01-02T00:00:00',updateTime:'2026-01-02T10:00:00'}").getAsJsonObject());

        closed = null;
        new TransferRequestSync(app, app).startSync();
        until(() -> closed != null);
        assertEquals(complete(), closed);
        // findByDocNum takes a TransferRequest, so the server JSON is parsed into one first.
        assertNotNull(db.transferRequestDao.findByDocNum(app.getGson().fromJson(mine, TransferRequest.class)));
    }

    @Test
    public void pushUpdateStartsTheSyncAndAResetOneResetsIt() {
        MyGcmListenerService push = Robolectric.setupService(MyGcmListenerService.class);
        push.onMessageReceived(new RemoteMessage.Builder("to").addData("message", "update").build());
        // An "update" push starts the synchronization service.
        assertEquals(SynchronizationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // commit() writes the reset flag at once, before the next push reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reset", true).commit();
        push.onMessageReceived(new RemoteMessage.Builder("to").addData("message", "update").build());
        // With the flag set, the same push starts the sync with the RESET_DATA key.
        assertEquals("RESET_DATA", shadowOf(app).getNextStartedService().getStringExtra("SYNC_SPECIFIC_KEY"));
    }

    @Test
    public void logLineIsPostedToTheServer() throws Exception {
        ApiUrls.sendLog(app, DEVICE, "ERROR", "printer offline");
        // sendLog only starts a service. Its intent is taken from the application's shadow and run
        // here.
        Robolectric.buildIntentService(SubmitLogIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        until(() -> !server.list("log").isEmpty());
        // The server's first log entry carries the text that was sent.
        assertEquals("printer offline", server.list("log").get(0).get("log").getAsString());
    }
}
