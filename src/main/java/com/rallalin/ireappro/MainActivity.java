/*
 * Builds a menu from a static table that pairs each title's string resource with a target class,
 * and opens the chosen class when a row is tapped. A target that extends Service is started as a
 * service, with a progress dialog fed by local broadcasts. Any other target is started as an
 * activity. The receiver for the latest dialog is kept in a field so it can be unregistered when
 * that dialog is dismissed or when the activity is destroyed.
 */
package com.rallalin.ireappro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.rallalin.ireappro.attendance.AttendanceActivity;

import java.util.ArrayList;
import java.util.List;

import app.sync.SyncProgressReceiver;
import app.sync.SyncUtils;

/**
 * The main menu, opened after the login: one entry per top-level screen.
 */
public class MainActivity extends Activity {

    /** Title and screen of each entry; each part adds its top-level screens here. */
    static final Object[][] ENTRIES = {
            {R.string.main_attendance, AttendanceActivity.class},
            {R.string.main_menu_expense, com.rallalin.ireappro.expense.MenuExpenseActivity.class},
            {R.string.title_activity_sales, com.rallalin.ireappro.sales.SalesActivity.class},
            {R.string.main_menu_sync, com.rallalin.ireappro.sync.SynchronizationService.class},
            {R.string.main_menu_visits, com.rallalin.ireappro.salesman.visit.VisitListActivity.class},
            {R.string.title_store, com.rallalin.ireappro.store.StoreActivity.class},
            {R.string.title_user, com.rallalin.ireappro.user.UserActivity.class},
            {R.string.main_menu_goods_receipt, com.rallalin.ireappro.receipt.GoodReceiptActivity.class},
            {R.string.main_menu_goods_issue, com.rallalin.ireappro.issue.GoodIssueActivity.class},
            {R.string.main_menu_stock_request, com.rallalin.ireappro.stockrequest.StockRequestActivity.class},
            {R.string.main_menu_transfer, com.rallalin.ireappro.transfer.TransferActivity.class},
            {R.string.main_menu_reports, com.rallalin.ireappro.report.ReportActivity.class},
            {R.string.title_setting, SettingActivity.class},
            {R.string.title_about, AboutActivity.class},
            {R.string.title_release_note, com.rallalin.ireappro.release.ReleaseNoteActivity.class},
            {R.string.main_menu_multidevice, MultiDeviceActivity.class},
            {R.string.title_step_two, com.rallalin.ireappro.onboarding.step_two.StepTwoMainActivity.class},
            {R.string.title_step_three, com.rallalin.ireappro.onboarding.step_three.StepThreeMainActivity.class},
            {R.string.title_step_four, com.rallalin.ireappro.onboarding.step_four.StepFourMainActivity.class},
            {R.string.title_intro, com.rallalin.ireappro.introduction.IntroActivity.class},
            {R.string.main_menu_salesman, com.rallalin.ireappro.salesman.SalesmanActivity.class},
            {R.string.title_activity_master, MasterActivity.class},
            {R.string.title_activity_import_customer, ImportCustomerActivity.class},
    };

    /** The receiver of the sync progress shown by the current dialog, if any. */
    private SyncProgressReceiver syncReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // background sync: the hourly job, and the sync account where the system sync runs it
        SyncUtils.scheduleSyncJob(this);
        SyncUtils.addSyncAccount(this);
        // Titles are added in table order, so a list position is also the row index in ENTRIES.
        // Column 0 of every row must be an Integer resource id, or the cast below throws
        // ClassCastException.
        List<String> titles = new ArrayList<>();
        for (Object[] entry : ENTRIES) {
            titles.add(getString((Integer) entry[0]));
        }
        ListView menu = (ListView) findViewById(R.id.main_menu);
        menu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This lookup depends on the adapter having been built from ENTRIES in the same
                // order. Reordering the table moves the title and its target together.
                Class<?> screen = (Class<?>) ENTRIES[position][1];
                // startActivity cannot launch a service, so any target that is Service or a
                // subclass of it goes through syncNow instead.
                if (Service.class.isAssignableFrom(screen)) {
                    syncNow(screen);
                } else {
                    startActivity(new Intent(MainActivity.this, screen));
                }
            }
        });
    }

    /** Starts the sync, its progress shown in a dialog until the user closes it. */
    private void syncNow(Class<?> service) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(getString(R.string.main_menu_sync));
        // Each call creates a new receiver bound to its own dialog, so progress updates only the
        // dialog shown for that tap.
        final SyncProgressReceiver receiver = new SyncProgressReceiver();
        receiver.setDialog(dialog);
        // Only the most recent receiver is kept here. Earlier receivers are unregistered by their
        // own dialog's dismiss listener.
        syncReceiver = receiver;
        // Registration happens before the service is started, so broadcasts sent on this action as
        // soon as the service begins still reach the dialog.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.rallalin.ireappro.SYNC_BROADCAST"));
        // The lambda captures this receiver rather than the field, so dismissing an older dialog
        // never unregisters a newer receiver.
        dialog.setOnDismissListener(d -> LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver));
        dialog.show();
        // The service starts last, once the dialog is already on screen to show its progress.
        startService(new Intent(this, service));
    }

    @Override
    protected void onDestroy() {
        // The field is null until a sync entry has been tapped, so there is nothing to unregister
        // in that case.
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
            // Clearing the field keeps a later call from unregistering the same receiver twice.
            syncReceiver = null;
        }
        super.onDestroy();
    }
}
