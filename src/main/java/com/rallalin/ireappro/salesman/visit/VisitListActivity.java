/*
 * Lists the salesman visits of one chosen date in a ListView. The user can change the date, flip
 * the sort order, open a visit or start a new one. onCreate binds the views and wires up the
 * VisitAdapter, the EndlessScrollListener and two local broadcast receivers. onResume clears the
 * adapter, reloads the day's visits from AppDatabase and registers the receivers, which onPause
 * removes again. Picking a date and a refresh broadcast both go back through onResume, so every
 * reload follows the same clear-then-load order. Starting a visit checks action permissions, asks
 * for confirmation when the date counts as backdated, then prepares the application's current
 * SalesOrder and opens SalesmanVisitActivity.
 */
package com.rallalin.ireappro.salesman.visit;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesmanVisit;
import com.rallalin.ireappro.utils.EndlessScrollListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.subscription.SubscriptionExpiryChecker;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.DatePickerFragment;
import app.ui.DialogHelper;
import org.joda.time.Days;
import org.joda.time.LocalDate;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own click handler for the buttons, receiver of date picker results and listener for
 * visit taps.
 */
public class VisitListActivity extends ListActivity
        implements View.OnClickListener, DatePickerFragment.DateSelectedListener, VisitAdapter.OnVisitClickListener {

    private ListView listView;
    private VisitAdapter adapter;
    private iReapApplication app;
    private AppDatabase dbHelper;
    /**
     * The date new orders are dated with and the date the picker opens on; it starts as the
     * current moment.
     */
    private Date selectedDate = new Date();

    private TextView dateText;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private EndlessScrollListener loadMoreListener;
    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver printReceiver;
    /**
     * True between showLoading and hideLoading.
     */
    private boolean loading = false;
    private ProgressBar progressBar;

    private ImageView sortIcon;
    /**
     * False until the sort icon is first tapped, so the first load passes false to findByDocDate.
     */
    private boolean sortAscending;
    private boolean conditionFlag = false;

    /**
     * Prepares the application's current SalesOrder for a new visit dated selectedDate and opens
     * SalesmanVisitActivity. An existing order is reused with its lines and partner cleared and
     * its totals recalculated, so nothing from the previous order carries over. Otherwise a new
     * order is made and stored in the app.
     */
    private void createSalesOrder() {
        app.setTransactionDate(selectedDate);
        // The document number uses the prefix "O"; buildDocNum describes its layout.
        String docNum = buildDocNum(selectedDate, "O");
        if (docNum == null) {
            Log.e(getClass().getName(), "error creating next sales no for date " + selectedDate);

        } else {

            if (app.getCurrentSalesOrder() != null) {
                SalesOrder salesOrder = app.getCurrentSalesOrder();
                salesOrder.setType("SALES");
                salesOrder.setDiscTotal(0);
                salesOrder.setCreateTime(new Date());
                salesOrder.setDocDate(selectedDate);
                salesOrder.setDocNum(docNum);
                salesOrder.getLines().clear();
                salesOrder.setPartner(null);
                salesOrder.recalculate();
            } else {
                SalesOrder salesOrder = new SalesOrder();
                salesOrder.setType("SALES");
                salesOrder.setCreateTime(new Date());
                salesOrder.setDocDate(selectedDate);
                salesOrder.setDocNum(docNum);
                salesOrder.setDiscTotal(0);
                app.setCurrentSalesOrder(salesOrder);
            }
            // Each new order gets a fresh random identifier stored on the application before the
            // next screen opens.
            app.setDeviceIdentifier(UUID.randomUUID().toString());
            startActivity(new Intent(this, SalesmanVisitActivity.class));
        }
    }


    /**
     * Formats the picked date and today as yyyy-MM-dd and parses them back, which drops the
     * time of day so only calendar days are compared. Returns true when the picked date is more
     * than 6 days before today.
     */
    private boolean isBackdated() {
        Date pickedDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = dateFormat.format(selectedDate);
        try {
            // If this parse fails, pickedDate keeps the current instant including its time of day.
            pickedDate = new SimpleDateFormat("yyyy-MM-dd").parse(strDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Date today = new Date();
        SimpleDateFormat todayFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayString = todayFormat.format(new Date());
        try {
            today = new SimpleDateFormat("yyyy-MM-dd").parse(todayString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocalDate todayDay = new LocalDate(today);
        LocalDate selectedDay = new LocalDate(pickedDate);
        long dateDifference = Days.daysBetween(selectedDay, todayDay).getDays();

        return dateDifference > 6;
    }


    /**
     * Must run after setContentView, since it looks views up in the inflated layout. The sort icon
     * starts at whatever sortAscending holds, which is false on first creation.
     */
    private void bindViews() {
        listView = (ListView) findViewById(android.R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        findViewById(R.id.button_sales_order_add).setOnClickListener(this);
        findViewById(R.id.button_setDate).setOnClickListener(this);
        dateText = (TextView) findViewById(R.id.sales_list_date);
        sortIcon = (ImageView) findViewById(R.id.orderby);
        sortIcon.setOnClickListener(this);
        if (sortAscending) sortIcon.setImageResource(R.drawable.ic_sort_asc);
        else sortIcon.setImageResource(R.drawable.ic_sort_desc);
    }

    /**
     * Appends the visits for the date shown in dateText to the adapter. The text "-" means no
     * date, and getByDate is then called with null. The day's visits come whole with offset 0, so
     * a later page appends nothing.
     */
    private void loadVisits(int offset) {
        if (offset > 0) {
            return;
        }
        // The spinner is shown and hidden around a database query that runs on the calling thread.
        showLoading();
        Date date = null;
        if (String.valueOf(dateText.getText()).equalsIgnoreCase("-")) {
            List<SalesmanVisit> list = dbHelper.salesmanVisitDao.findByDocDate(date, sortAscending);
            adapter.addVisits(list);
        } else {
            try {
                // If the text does not parse with the app's date format, date stays null and the
                // query runs with null, as in the "-" case.
                date = app.getDateFormat().parse(String.valueOf(dateText.getText()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            List<SalesmanVisit> list = dbHelper.salesmanVisitDao.findByDocDate(date, sortAscending);
            adapter.addVisits(list);
        }
        hideLoading();
    }

    private void hideLoading() {
        loading = false;
        progressBar.setVisibility(View.GONE);
    }

    private void showLoading() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVisitClick(long id) {
        Intent intent = new Intent(VisitListActivity.this, SalesmanVisitActivity.class);
        intent.putExtra("salesman_visit_id", id);
        startActivity(intent);
    }

    /**
     * Builds a document number from the prefix, the year, a two-digit month, a two-digit day, the
     * device store's id and a three-digit sequence. The sequence is one past the last number the
     * "SO" counter holds for that date, or 1 when there is none; the counter key is "SO" whatever
     * the prefix. For example, prefix "O", month 3, day 5, store id 2 and last number 41 give "O"
     * + year + "0305" + "2" + "042".
     */
    public String buildDocNum(Date date, String typePrefix) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        String key = "SO";
        // Setting both minimum and maximum digits zero-pads short values and drops leading digits
        // past the limit, so a sequence of 1000 formats as "000".
        NumberFormat formatter2 = NumberFormat.getIntegerInstance();
        formatter2.setMaximumIntegerDigits(2);
        formatter2.setMinimumIntegerDigits(2);
        NumberFormat formatter3 = NumberFormat.getIntegerInstance();
        formatter3.setMaximumIntegerDigits(3);
        formatter3.setMinimumIntegerDigits(3);
        Counter counter = AppDatabase.getInstance(this).documentCounterDao.getCounter(key, date);
        int counterNext = 1;
        if (counter != null) counterNext = counter.getLastNo() + 1;
        String formattedSeq = formatter3.format(counterNext);

        return typePrefix + year + formatter2.format(month) + formatter2.format(day) + app.getDeviceStore().getId()
                + formattedSeq;
    }

    @Override
    public void onClick(View v) {
        // When selectedDate falls on today's calendar day, only the first action permission is
        // checked; on any other day both permissions must be granted.
        if (v.getId() == R.id.button_sales_order_add) {
            Date d = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = dateFormat.format(d);
            String strSale = dateFormat.format(selectedDate);
            // Dates are compared as yyyy-MM-dd strings so the time of day is ignored.
            if (strDate.equals(strSale)) {
                Boolean authorize = dbHelper.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(), 61);
                if (authorize) {
                    if (isBackdated()) {
                        // ask confirmation
                        String title = getResources().getString(R.string.warning_msg_date);
                        // The first listener creates the order and the second does nothing, so the
                        // order is only created when the user confirms.
                        AppUtils.showConfirmation(VisitListActivity.this, title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createSalesOrder();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    } else {
                        createSalesOrder();
                    }
                } else {
                    DialogHelper.showMessage(getString(R.string.error_permission_title),
                            getString(R.string.error_permission), this);
                }
            } else {
                // Both permission lookups run before the test, so each is queried even when the
                // first is denied.
                Boolean authorize = dbHelper.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(), 61);
                Boolean canBackDate = dbHelper.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(), 611);
                if (authorize && canBackDate) {
                    if (isBackdated()) {
                        // ask confirmation
                        String title = getResources().getString(R.string.warning_msg_date);
                        AppUtils.showConfirmation(VisitListActivity.this, title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createSalesOrder();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    } else {
                        createSalesOrder();
                    }
                } else {
                    // A refusal here is titled as a backdated transaction, unlike the plain
                    // permission error shown for today.
                    DialogHelper.showMessage(getString(R.string.text_backdate_transaction),
                            getString(R.string.error_permission), this);
                }
            }

        } else if (v.getId() == R.id.button_setDate) {
            // The picker opens on selectedDate and answers through onDateSelected with the
            // "salesOrderDate" tag.
            DatePickerFragment newFragment = new DatePickerFragment(selectedDate);
            newFragment.show(getFragmentManager(), "salesOrderDate");
        } else if (v.getId() == R.id.orderby) {
            // Toggling the order reloads from scratch: the list is cleared and the scroll listener
            // reset before offset 0 is loaded, so old rows are not mixed with rows in the new
            // order.
            if (sortAscending) {
                sortAscending = false;
                sortIcon.setImageResource(R.drawable.ic_sort_desc);
            } else {
                sortAscending = true;
                sortIcon.setImageResource(R.drawable.ic_sort_asc);
            }
            adapter.clearVisits();
            loadMoreListener.reset();
            loadVisits(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_list);

        bindViews();
        // dbHelper and app are set here, before anything reads them; loading itself waits for
        // onResume.
        dbHelper = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();
        // Replaces the list found by bindViews with the ListActivity's own list, looked up by the
        // same android.R.id.list id.
        listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        LinearLayout emptyView = (LinearLayout) findViewById(R.id.salesmanVisitEmpty);
        // The empty view shows in place of the list whenever the adapter has no visits.
        listView.setEmptyView(emptyView);
        loadMoreListener = new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // page - 1 is passed as the offset, and loadVisits acts only on offset 0.
                loadVisits(page - 1);
                return true;
            }
        };
        listView.setOnScrollListener(loadMoreListener);
        adapter = new VisitAdapter(this, app, this);
        listView.setAdapter(adapter);

        // The shown date starts as today in the app's date format, which loadVisits later parses
        // back.
        selectedDate = new Date();
        dateText.setText(app.getDateFormat().format(selectedDate));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A REFRESH broadcast reloads the list by running onResume, which clears and reloads the
        // visits and registers the receivers again.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onResume();
            }
        };
        // Shows a PrintInfo extra from a print broadcast as a long toast; broadcasts without that
        // extra are ignored.
        printReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    Bundle b = intent.getExtras();
                    if (b != null && b.containsKey("PrintInfo")) {
                        Toast.makeText(VisitListActivity.this,
                                b.getString("PrintInfo"), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        };
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("condition")) {
            conditionFlag = extras.getBoolean("condition", false);
        }
        conditionFlag = app.getMultiTeamEnabled();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.visit_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Follows the same flow as the add button in onClick: date check, permissions, optional
        // confirmation, then createSalesOrder.
        if (id == R.id.action_add_visit) {
            // create new visit
            Date d = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = dateFormat.format(d);

            String strSale = dateFormat.format(selectedDate);
            if (strDate.equals(strSale)) {
                Boolean authorize = dbHelper.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(), 61);
                if (authorize) {
                    if (isBackdated()) {
                        // ask confirmation
                        String title = getResources().getString(R.string.warning_msg_date);
                        AppUtils.showConfirmation(VisitListActivity.this, title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createSalesOrder();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    } else {
                        createSalesOrder();
                    }
                } else {
                    DialogHelper.showMessage(getString(R.string.error_permission_title),
                            getString(R.string.error_permission), this);
                }
            } else {
                Boolean authorize = dbHelper.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(), 61);
                Boolean canBackDate = dbHelper.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(), 611);
                if (authorize && canBackDate) {
                    if (isBackdated()) {
                        // ask confirmation
                        String title = getResources().getString(R.string.warning_msg_date);
                        AppUtils.showConfirmation(VisitListActivity.this, title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createSalesOrder();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    } else {
                        createSalesOrder();
                    }
                } else {
                    DialogHelper.showMessage(getString(R.string.text_backdate_transaction),
                            getString(R.string.error_permission), this);
                }
            }
        }
        // The superclass is called for every item, including the add action.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        // Receivers are registered only while the activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each resume reloads the list from the database, so changes made in SalesmanVisitActivity
        // show on return.
        adapter.clearVisits();
        loadMoreListener.reset();
        loadVisits(0);
        // Unregistering first keeps a receiver from being registered twice, since the refresh
        // receiver and onDateSelected also call onResume directly.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(
                "com.rallalin.ireappro.REFRESH"));
        LocalBroadcastManager.getInstance(this).registerReceiver(printReceiver, new IntentFilter(
                "com.rallalin.ireappro.PrintFilter"));
        // The latest purchase's active-until value is handed to SubscriptionExpiryChecker, posted
        // to run 100 ms later on a Handler for this thread.
        InAppPurchase inAppPurchase = dbHelper.srDao.findLatest();
        new Handler().postDelayed(new SubscriptionExpiryChecker(
                inAppPurchase.getActiveUntil(), this), 100L);
        super.onResume();
    }

    @Override
    public void onDateSelected(Date dt, String tag) {
        // Only the "salesOrderDate" tag changes the date, but the list reloads for any tag.
        if ("salesOrderDate".equals(tag)) {
            selectedDate = dt;
            String dateString = app.getDateFormat().format(dt);
            dateText.setText(dateString);
        }
        onResume();
    }


}
