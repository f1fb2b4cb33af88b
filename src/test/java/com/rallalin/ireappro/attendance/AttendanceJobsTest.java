/*
 * The first test adds a second user at store 1 and picks them in the attendance screen's user
 * dialog. It grants camera and location access, registers a camera activity so the capture intent
 * resolves, writes a JPEG into the file the screen prepared and returns the capture result. It
 * then checks that the position request fails, that check-in is refused for lack of a position and
 * that check-out finds no check-in, which leaves one photo file and no ATTENDANCE row. The second
 * test turns both location providers off and expects the start button to open the location
 * settings instead of the camera.
 */
package com.rallalin.ireappro.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.ui.ApiUrls;
import standin.ServerStandIn;

/**
 * Attendance as the main menu opens it: the employee picked from the users, then the photo. The
 * photo goes on to the device position, asked of Play services' fused location client, which fails
 * here: the check-in then runs its checks and keeps the stamped photo, but refuses for want of a
 * position.
 */
public class AttendanceJobsTest extends LoggedInTest {

    @Test
    public void theEmployeeIsPickedThePhotoTakenAndTheCheckInWaitsForAPosition() throws Exception {
        // The password is stored hashed with ApiUrls.hashPassword, so the "pw" typed later can
        // match it. The user row goes through the database handle held by documentCounterDao.
        db.documentCounterDao.database.execSQL("INSERT INTO USER (id, store_id, firstname, email, password, status) VALUES (8, 1, 'Ana', 'ana@example.com', ?, 'CONFIRMED')",
                new Object[]{ApiUrls.hashPassword("pw")});
        // The USERLISTING row ties user 8 to store 1 with role 3.
        db.documentCounterDao.database.execSQL("INSERT INTO USERLISTING (user_id, store_id, role_id) VALUES (8, 1, 3)");
        AttendanceActivity attendance = open(AttendanceActivity.class, null);
        attendance.findViewById(R.id.user).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView users = picker.findViewById(android.R.id.list);
        // There are two rows: the added user and one other user already on the device.
        assertEquals(2, users.getAdapter().getCount());
        // The test builds the row view from the adapter and clicks its layout_panel, where the
        // row's click handler sits. Row 0 is the added user, as the email check shows.
        users.getAdapter().getView(0, null, users).findViewById(R.id.layout_panel).performClick();
        assertEquals("ana@example.com", ((EditText) attendance.findViewById(R.id.email)).getText().toString());
        ((EditText) attendance.findViewById(R.id.password)).setText("pw");

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A camera activity that answers ACTION_IMAGE_CAPTURE in the default category is
        // registered so the capture intent resolves to something.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        attendance.findViewById(R.id.start).performClick();
        Intent photo = shadowOf(attendance).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());

        // The screen created the photo file in the pictures directory before it started the
        // camera. listFiles()[0] takes it as the only file there, and the 40×40 JPEG is the
        // captured picture.
        try (FileOutputStream out = new FileOutputStream(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0])) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The OK result carries no data, so the screen reads the photo from the file it created.
        shadowOf(attendance).receiveResult(photo, Activity.RESULT_OK, null);
        // locationAnswered waits on the position request. The toast that names
        // LocationServices.API is the failure of the fused location client.
        locationAnswered();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("LocationServices.API"));

        // A server is started with argument 0 and its url becomes the API base, so the check-in
        // can run its checks.
        ServerStandIn server = new ServerStandIn().start(0);
        ApiUrls.setServer(server.url());
        attendance.findViewById(R.id.check_in).performClick();
        until(() -> attendance.getString(R.string.attendancee_err_location).equals(ShadowToast.getTextOfLatestToast()));
        // the refused check-in left no record to check out
        attendance.findViewById(R.id.check_out).performClick();
        until(() -> attendance.getString(R.string.attendance_check_in_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        // The stamped photo stays in iReapPro/Attendance under the app's files even though no
        // record is written.
        assertEquals(1, new File(app.getFilesDir(), "iReapPro/Attendance").list().length);
        assertEquals(0, DatabaseUtils.queryNumEntries(db.documentCounterDao.database, "ATTENDANCE"));
    }

    @Test
    public void withTheLocationOffThePhotoWaitsForTheLocationSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        // With GPS and network both off, pressing start opens the location source settings instead
        // of the camera.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AttendanceActivity attendance = open(AttendanceActivity.class, null);
        attendance.findViewById(R.id.start).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(attendance).getNextStartedActivity().getAction());
    }
}
