package com.rallalin.ireappro.salesman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallalin.ireappro.StandInTest;
import com.rallalin.ireappro.iReapApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import app.sync.SalesmanVisitPictureSyncProcessor;
import app.sync.SalesmanVisitSync;
import app.sync.SyncCallback;
import app.ui.AppDatabase;

/**
 * A checked-out visit, as the visit screen stores it, goes to the server: the visit first, then
 * each of its photos as a multipart upload naming the visit the server numbered.
 */
public class VisitUploadTest extends StandInTest {

    @Test
    public void aCheckedOutVisitAndItsPhotosAreUploaded() throws Exception {
        // The registration reply holds the company id that prefixes the server's list path below.
        JsonObject company = server.register(JsonParser.parseString("{admin:{email:'sam@example.com'},company:{name:'Co'},store:{name:'Main store'},"
                + "configuration:{currency:'IDR'},device:{mobileId:'" + DEVICE + "'}}").getAsJsonObject(), null, null);
        iReapApplication app = (iReapApplication) RuntimeEnvironment.getApplication();
        SQLiteDatabase sql = AppDatabase.getInstance(app).documentCounterDao.database;
        // User 7 is the visit's user_id below.
        sql.execSQL("INSERT INTO USER (id, store_id, email, status) VALUES (7, 1, 'sam@example.com', 'CONFIRMED')");
        sql.execSQL("INSERT INTO PARTNER (id, email, name, type, store_id) VALUES (1, 'a@example.com', 'Apotek Sehat', 'CUSTOMER', 1)");
        // Both check_in and check_out are set, so the visit is checked out.
        sql.execSQL("INSERT INTO SALESMAN_VISIT (id, doc_num, doc_date, create_time, update_time, check_in, check_out, check_in_lat, check_in_long, user_id, partner_id, note) "
                + "VALUES (1, 'V1', '2024-05-02', '2024-05-02 08:00:00', '2024-05-02 09:00:00', '2024-05-02 08:00:00', '2024-05-02 09:00:00', -6.2, 106.8, 7, 1, 'restocked')");
        for (String type : new String[]{"Check In", "Check Out"}) {
            // Each photo is named after its type with the space replaced, e.g. Check-Out.jpeg.
            File photo = new File(app.getFilesDir(), type.replace(' ', '-') + ".jpeg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // A 4 by 4 bitmap written as JPEG gives the upload real image bytes.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            sql.execSQL("INSERT INTO SALESMAN_VISIT_PICTURE (create_time, create_by, visit_id, file_path_name, type) VALUES ('2024-05-02 09:00:00', 'sam@example.com', 1, ?, ?)",
                    new Object[]{photo.getPath(), type});
        }

        // The flag is a one-element array so the anonymous callback can set it.
        final boolean[] done = {false};
        SalesmanVisitSync visits = new SalesmanVisitSync(app, app);
        SalesmanVisitPictureSyncProcessor pictures = new SalesmanVisitPictureSyncProcessor(app, app);
        // The visit sync hands over to the picture upload, so photos go up after the visit and can
        // name its server id.
        visits.setCallback(pictures);
        pictures.setListener(new SyncCallback() {
            @Override
            public void onSyncFinished() {
                done[0] = true;
            }
        });
        visits.startSync();
        until(() -> done[0]);

        // The server lists visits under the company id followed by /salesmanvisit.
        JsonObject visit = server.list(company.getAsJsonObject("company").get("id").getAsLong() + "/salesmanvisit").get(0);
        assertEquals("Apotek Sehat", visit.getAsJsonObject("partner").get("name").getAsString());
        // the stand-in keeps the last upload of a path: the check-out photo
        String body = new String(server.files.get("salesmanvisit/picture"), StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"pictures\"; filename=\"Check-Out.jpeg\""));
        // The part's JSON names the visit by the id the server gave it, with the photo type next
        // to it.
        assertTrue(body.contains("\"id\":" + visit.get("id").getAsLong() + "},\"type\":\"Check Out\""));
        // Each of the two local photo rows now has a server picture URL and a sync time.
        try (Cursor row = sql.rawQuery("SELECT count(*) FROM SALESMAN_VISIT_PICTURE WHERE picture_url LIKE '%salesmanvisit/picture%' AND sync_time IS NOT NULL", null)) {
            row.moveToFirst();
            assertEquals(2, row.getInt(0));
        }
    }
}
