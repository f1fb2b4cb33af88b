/*
 * Registers the device on the server, clears the local tables and writes a small JPEG. It then
 * inserts an attendance whose check-in is already synced, with server id 40, and whose picture
 * path names that file; the picture address and picture sync time are left unset.
 * AttendancePictureUploadProcessor runs with a callback that sets a flag. Once it completes, the
 * server holds one uploaded file whose multipart body names the field "file", the photo's file
 * name and the image/jpeg type, and the row holds an address and a picture sync time.
 */
package com.rallalin.ireappro.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.rallalin.ireappro.StandInTest;
import com.rallalin.ireappro.iReapApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.sync.AttendancePictureUploadProcessor;
import app.sync.SyncCallback;
import app.ui.AppDatabase;

/**
 * A check-in photo goes to the server as a multipart upload; the attendance then keeps the
 * picture address the server answered with.
 */
public class AttendancePictureUploadTest extends StandInTest {

    @Test
    public void theCheckInPhotoIsUploadedAndItsAddressKept() throws Exception {
        registerDevice(server, "sam@example.com", "Co", DEVICE);
        iReapApplication app = (iReapApplication) RuntimeEnvironment.getApplication();
        AppDatabase db = AppDatabase.getInstance(app);
        // Dropping the tables leaves only the rows inserted below for the processor to find.
        db.dropAllTables();
        File photo = new File(app.getFilesDir(), "check-in.jpeg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SQLiteDatabase sql = db.documentCounterDao.database;
        sql.execSQL("INSERT INTO USER (id, store_id, email, status) VALUES (7, 1, 'sam@example.com', 'CONFIRMED')");
        // A set sync_time_check_in marks the check-in as already on the server. The picture column
        // holds the path of the file written above.
        sql.execSQL("INSERT INTO ATTENDANCE (id, id_server, create_time, update_time, check_in_time, user_id, file_name_pict_check_in, sync_time_check_in) "
                + "VALUES (1, 40, '2024-05-02 08:00:00', '2024-05-02 08:00:00', '2024-05-02 08:00:00', 7, ?, '2024-05-02 08:01:00')", new Object[]{photo.getPath()});

        // A one-element array lets the anonymous callback set the flag the wait reads.
        final boolean[] done = {false};
        AttendancePictureUploadProcessor upload = new AttendancePictureUploadProcessor(app, app);
        upload.setCallback(new SyncCallback() {
            @Override
            public void onComplete() {
                done[0] = true;
            }
        });
        upload.start();
        until(() -> done[0]);

        assertEquals(1, server.files.size());
        Map.Entry<String, byte[]> file = server.files.entrySet().iterator().next();
        // ISO-8859-1 maps each byte to exactly one char, so the binary JPEG part decodes without
        // error and the text headers can be searched.
        String body = new String(file.getValue(), StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"file\"; filename=\"check-in.jpeg\""));
        assertTrue(body.contains("Content-Type: image/jpeg"));
        try (Cursor row = sql.rawQuery("SELECT check_in_pict_url, sync_time_pict_check_in FROM ATTENDANCE WHERE id = 1", null)) {
            row.moveToFirst();
            // The address kept in the row is the one the server answered with, which contains
            // "attendance/picture".
            assertTrue(row.getString(0).contains("attendance/picture"));
            assertNotNull(row.getString(1));
        }
    }
}
