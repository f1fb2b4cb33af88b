package com.rallalin.ireappro.attendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Attendance as the main menu opens it: the employee picked from the users, then the photo. The
 * photo goes on to the device position, which needs Play services.
 */
public class AttendanceJobsTest extends LoggedInTest {

    @Test
    public void theEmployeeIsPickedThenThePhotoIsTaken() {
        db.holdDao.database.execSQL("INSERT INTO USER (id, store_id, firstname, email, status) VALUES (8, 1, 'Ana', 'ana@example.com', 'CONFIRMED')");
        db.holdDao.database.execSQL("INSERT INTO USERLISTING (user_id, store_id, role_id) VALUES (8, 1, 3)");
        AttendanceActivity attendance = open(AttendanceActivity.class, null);
        attendance.findViewById(R.id.user).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView users = picker.findViewById(android.R.id.list);
        assertEquals(2, users.getAdapter().getCount());
        users.getAdapter().getView(0, null, users).findViewById(R.id.layout_panel).performClick();
        assertEquals("ana@example.com", ((EditText) attendance.findViewById(R.id.email)).getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        attendance.findViewById(R.id.start).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(attendance).getNextStartedActivity().getAction());
    }

    @Test
    public void withTheLocationOffThePhotoWaitsForTheLocationSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AttendanceActivity attendance = open(AttendanceActivity.class, null);
        attendance.findViewById(R.id.start).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(attendance).getNextStartedActivity().getAction());
    }
}
