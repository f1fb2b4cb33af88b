/*
 * Drives the salesman's schedule on a logged-in app. Partners, schedules and visits are inserted
 * through the raw SQLite handle, the salesman home is opened, and the schedule list is reached
 * from its button. Before each test, location permission is granted and the GPS provider enabled.
 * The last test revokes both to follow the permission and settings prompts across pause and
 * resume. The home screen is kept in a field so assertions can still read its counts and buttons
 * once the list is open.
 */
package com.rallalin.ireappro.salesman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.salesman.schedule.ScheduleAdapter;
import com.rallalin.ireappro.salesman.schedule.ScheduleListActivity;
import com.rallalin.ireappro.salesman.visit.SalesmanVisitActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The salesman's day from the salesman home: today's counts, the schedule list with each
 * customer's distance, and a visit started from a schedule. The current location comes from Play
 * services' fused location client, which fails here, so the distance stays unknown until a fix.
 */
public class ScheduleJobsTest extends LoggedInTest {

    /**
     * Today in the schedule_date form, so the seeded rows land on the day the screens show.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Before
    public void schedules() {
        // Partner 1 has coordinates; partner 2, inserted next, has none.
        db.documentCounterDao.database.execSQL("INSERT INTO PARTNER (id, email, name, type, address, lat, lon, store_id) VALUES (1, 'a@example.com', 'Apotek Sehat', 'CUSTOMER', 'Jl. Satu', -6.2, 106.8, 1)");
        db.documentCounterDao.database.execSQL("INSERT INTO PARTNER (id, email, name, type, address, store_id) VALUES (2, 'b@example.com', 'Toko Baru', 'CUSTOMER', 'Jl. Dua', 1)");
        // Schedules 10 and 11 fall today and 12 far in the past, so the home counts 2 and the list
        // shows two rows. Schedule 11 has status USED.
        db.documentCounterDao.database.execSQL("INSERT INTO SALESMAN_SCHEDULE (id, partner_id, schedule_date, remarks, status) VALUES (10, 1, ?, 'restock', 'NEW'), (11, 2, ?, NULL, 'USED'), (12, 2, '2000-01-01', NULL, 'NEW')",
                new Object[]{today, today});
        // With permission granted and a provider enabled, the list opens without asking the user
        // for anything.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Set by scheduleFromHome so that tests can check the home after moving on to the list.
     */
    private SalesmanActivity home;

    private ScheduleListActivity scheduleFromHome() throws Exception {
        home = open(SalesmanActivity.class, null);
        // The home counts 2 schedules; the one dated in the past is left out.
        assertEquals("2", ((TextView) home.findViewById(R.id.schedule_count)).getText().toString());
        home.findViewById(R.id.button_schedule).performClick();
        ScheduleListActivity list = open(ScheduleListActivity.class, shadowOf(home).getNextStartedActivity());
        locationAnswered();
        return list;
    }

    @Test
    public void aScheduledCustomerIsVisitedFromTheSalesmanHome() throws Exception {
        ScheduleListActivity list = scheduleFromHome();
        ListView rows = list.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Apotek Sehat", ((TextView) first.findViewById(R.id.partner_name)).getText().toString());
        // Until a location arrives, the distance reads as a dash.
        assertEquals("Distance - km", ((TextView) first.findViewById(R.id.estimated)).getText().toString());
        // Row 1 is schedule 11, whose USED status shows as done.
        assertEquals(View.VISIBLE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.layout_done).getVisibility());
        // a fix, as the fused client's callback hands it on where Play services run
        ((ScheduleAdapter) rows.getAdapter()).setUserLocation(-6.21, 106.8);
        // Rebinding the row picks up the new location. A 0.01 degree step in latitude is about
        // 1.11 km at 111 km a degree, shown to two decimals.
        first = rows.getAdapter().getView(0, first, rows);
        assertEquals("Distance 1.11 km", ((TextView) first.findViewById(R.id.estimated)).getText().toString());

        // The visit button passes on the schedule id, 10 here.
        first.findViewById(R.id.visit).performClick();
        Intent visit = shadowOf(list).getNextStartedActivity();
        assertEquals(SalesmanVisitActivity.class.getName(), visit.getComponent().getClassName());
        assertEquals(10, visit.getLongExtra("salesman_schedule_id", 0));
    }

    @Test
    public void whileAVisitIsInProgressNoScheduledVisitStarts() throws Exception {
        // Visit 5 for partner 2 checked in at 08:00 and has no check_out, so the home shows it as
        // in progress.
        db.documentCounterDao.database.execSQL("INSERT INTO SALESMAN_VISIT (id, doc_num, doc_date, create_time, update_time, check_in, user_id, partner_id) VALUES (5, 'V1', ?, ?, ?, ?, 7, 2)",
                new Object[]{today, today + " 08:00:00", today + " 08:00:00", today + " 08:00:00"});
        ScheduleListActivity list = scheduleFromHome();
        assertEquals("1", ((TextView) home.findViewById(R.id.visit_count)).getText().toString());
        assertEquals("1 In Progress", ((Button) home.findViewById(R.id.button_visit)).getText().toString());
        ListView rows = list.getListView();
        // Starting a scheduled visit now opens nothing and shows the in-progress warning instead.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.visit).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(list.getString(R.string.text_warning_schedule_visit_on_progress),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // the home's visit button reopens the visit in progress
        home.findViewById(R.id.button_visit).performClick();
        // The visit id passed on is that of the open visit, 5.
        assertEquals(5, shadowOf(home).getNextStartedActivity().getLongExtra("salesman_visit_id", 0));
    }

    @Test
    public void theLocationPromptsComeOnceNotOnEveryReturn() {
        // With no permission and both providers off, the list's first start asks for permissions.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<ScheduleListActivity> screen = Robolectric.buildActivity(ScheduleListActivity.class).setup();
        ShadowActivity list = shadowOf(screen.get());
        // Robolectric records the permission request as a started activity, which the result below
        // answers.
        Intent prompt = list.getNextStartedActivity();
        // the user denies at the prompt, which had paused the screen
        screen.pause();
        // The result carries the permission names and a denied result for each, in the extras a
        // permission request returns.
        list.receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", list.getLastRequestedPermission().requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        screen.resume();
        // After a denial, resuming asks nothing again and shows no dialog.
        assertNull(list.getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // allowed later from the system settings, with location still off
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once permission is granted but location is still off, resuming sends the user to the
        // location source settings.
        screen.pause().resume();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, list.getNextStartedActivity().getAction());
        // back from the location settings without turning it on
        screen.pause().resume();
        // Coming back with location still off prompts nothing more, and both schedules stay
        // listed.
        assertNull(list.getNextStartedActivity());
        assertEquals(2, screen.get().getListView().getAdapter().getCount());
        // The controller is driven through destroy so the screen's lifecycle ends cleanly.
        screen.pause().stop().destroy();
    }
}
