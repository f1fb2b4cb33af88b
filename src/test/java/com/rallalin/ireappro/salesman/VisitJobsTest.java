/*
 * Covers the salesman's visit list and what starting a visit does. Each test inserts raw rows,
 * opens VisitListActivity through open(), and idles the main looper where the list or a dialog
 * acts after a click. Starting a visit puts a new current sales order on the application and
 * launches SalesmanVisitActivity. The order's doc number begins with O, then the visit date as
 * yyyyMMdd, then 1. The date picker and action 61 change that path: a past date asks for
 * confirmation first, and without the action nothing starts.
 */
package com.rallalin.ireappro.salesman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.SalesmanVisit;
import com.rallalin.ireappro.salesman.visit.SalesmanVisitActivity;
import com.rallalin.ireappro.salesman.visit.VisitListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A customer visit as the salesman starts it from the visit list. The visit screen fills its
 * customer list once its map is ready, which needs Play services: here it stops at the map.
 */
public class VisitJobsTest extends LoggedInTest {

    @Test
    public void aVisitStartsFromTheListWithTodaysOrderNumber() {
        // One customer, so the list has someone to visit.
        db.documentCounterDao.database.execSQL("INSERT INTO PARTNER (id, email, name, type, address, store_id) VALUES (1, 'a@example.com', 'Apotek Sehat', 'CUSTOMER', 'Jl. Satu', 1)");
        VisitListActivity list = open(VisitListActivity.class, null);
        list.findViewById(R.id.button_sales_order_add).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SalesmanVisitActivity.class.getName(), next.getComponent().getClassName());
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Only the prefix is checked: O, today's date and 1.
        assertTrue(app.getCurrentSalesOrder().getDocNum().startsWith("O" + day + "1"));

        SalesmanVisitActivity visit = open(SalesmanVisitActivity.class, next);
        // The map fragment is attached, but the customer list stays empty because it fills only
        // once the map is ready.
        assertNotNull(visit.getSupportFragmentManager().findFragmentById(R.id.map));
        assertEquals(0, ((RecyclerView) visit.findViewById(R.id.listCustomer)).getAdapter().getItemCount());
    }

    /** Visits V1 and V2, today, at one customer. */
    private void twoVisitsToday() {
        // Two visits, checked in at 09:00, out at 09:30 and synced at 10:00. Their server ids are
        // 11 and 12.
        db.documentCounterDao.database.execSQL("INSERT INTO PARTNER (id, email, name, type, address, store_id) VALUES (1, 'a@example.com', 'Apotek Sehat', 'CUSTOMER', 'Jl. Satu', 1)");
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Visit ids 1 and 2 give server ids 11 and 12 and doc numbers V1 and V2.
        for (int i = 1; i <= 2; i++) {
            db.documentCounterDao.database.execSQL("INSERT INTO SALESMAN_VISIT (id, id_server, doc_num, doc_date, create_time, update_time, check_in, check_out, sync_time, user_id, partner_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 1, 1)",
                    new Object[]{i, 10 + i, "V" + i, day, day + " 09:00:00", day + " 09:30:00", day + " 09:00:00", day + " 09:30:00", day + " 10:00:00"});
        }
    }

    @Test
    public void theDaysVisitsAreListedOnceEach() {
        twoVisitsToday();
        VisitListActivity list = open(VisitListActivity.class, null);
        // Idling runs work the list posted to the main looper before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows, one per visit, with neither repeated.
        assertEquals(2, list.getListView().getAdapter().getCount());
    }

    /** The list opens newest first, as its sort icon shows; a tap on the icon lists oldest first. */
    @Test
    public void theSortIconTurnsTheOrderOfTheList() {
        twoVisitsToday();
        VisitListActivity list = open(VisitListActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("V2", ((SalesmanVisit) list.getListView().getAdapter().getItem(0)).getDocNum());
        // One tap on the sort icon reverses the order, putting V1 first.
        list.findViewById(R.id.orderby).performClick();
        assertEquals("V1", ((SalesmanVisit) list.getListView().getAdapter().getItem(0)).getDocNum());
    }

    @Test
    public void withoutPermissionSixtyOneNoVisitStarts() {
        // Deleting every role-action row for 61 takes that action away from all roles, including
        // the logged-in one.
        db.documentCounterDao.database.execSQL("DELETE FROM ROLEACTION WHERE action_id = 61");
        VisitListActivity list = open(VisitListActivity.class, null);
        list.findViewById(R.id.button_sales_order_add).performClick();
        // The add button then starts nothing and shows a dialog.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aVisitDatedTenDaysBackAsksForConfirmationFirst() {
        db.documentCounterDao.database.execSQL("INSERT INTO PARTNER (id, email, name, type, address, store_id) VALUES (1, 'a@example.com', 'Apotek Sehat', 'CUSTOMER', 'Jl. Satu', 1)");
        VisitListActivity list = open(VisitListActivity.class, null);
        // A date ten days back, chosen through the list's date picker.
        Calendar back = Calendar.getInstance();
        back.add(Calendar.DAY_OF_MONTH, -10);
        list.findViewById(R.id.button_setDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(back.get(Calendar.YEAR), back.get(Calendar.MONTH), back.get(Calendar.DAY_OF_MONTH));
        // The picker's positive button applies the date; the looper idle lets the list take it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With a past date, the add button asks for confirmation instead of starting the visit.
        list.findViewById(R.id.button_sales_order_add).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.warning_msg_date), shadowOf(confirm).getMessage().toString());
        // Confirming starts the visit, and the order number carries the picked date, not today.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SalesmanVisitActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        String day = new SimpleDateFormat("yyyyMMdd").format(back.getTime());
        assertTrue(app.getCurrentSalesOrder().getDocNum().startsWith("O" + day + "1"));
    }
}
