/*
 * Lists the cash/bank transactions of type "CI" for one day and controls how new ones are started.
 * The chosen day is kept both in selectedDate and in the application's order date. The list query,
 * the back-date check and the add form all read the application copy, so the two are updated
 * together. Add requests pass a permission check and a back-date confirmation. startNewTransaction
 * then prepares the application's pending expense with a fresh document number and opens
 * CashBankAddActivity. onResume reloads the list and registers the refresh and print receivers
 * that onPause removes, and picking a date reruns onResume.
 */
package com.rallalin.ireappro.expense;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.ExpenseMaster;
import com.rallalin.ireappro.model.ExpenseTransaction;
import com.rallalin.ireappro.model.InAppPurchase;

import app.rest.BaseActivity;
import app.subscription.SubscriptionExpiryChecker;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.DatePickerFragment;
import app.ui.DialogHelper;
import expense.ui.CashBankPanelAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import p25.P25Session;
import org.joda.time.Days;
import org.joda.time.LocalDate;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CashBankActivity extends BaseActivity implements DatePickerFragment.DateSelectedListener, View.OnClickListener {

    private iReapApplication app;
    private AppDatabase dataManager;

    private Button setDateButton = null;
    private ImageButton addButton = null;
    private TextView dateText = null;
    /**
     * Day-resolution format used to label the date and to compare the chosen day with today as
     * strings.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Day picked on this screen; it starts as the application's order date and is copied back to
     * it in startNewTransaction and onDateSelected.
     */
    private Date selectedDate;

    /**
     * Rows last loaded into the list; item clicks index into it by position, so it is replaced
     * every time the adapter is.
     */
    private List<ExpenseTransaction> transactions = null;
    private ListView salesList;
    /**
     * Local-broadcast receivers created in onCreate, registered in onResume and unregistered in
     * onPause.
     */
    private BroadcastReceiver refreshReceiver, printReceiver;

    // sort order
    private boolean sortAscending;
    /**
     * Clicking it flips sortAscending; its image is set from sortAscending both at creation and on
     * each click.
     */
    private ImageView sortIcon;

    /**
     * Prepares the application's pending expense for the selected day and opens the add screen.
     * When no undeleted masters of type "C" exist, it instead shows a dialog whose positive choice
     * opens the help URL for adding them. The add form fills its account spinner from the same
     * query, so it would otherwise have nothing to select.
     */
    private void startNewTransaction() {

        List<ExpenseMaster> masters = dataManager.expenseMasterDao.findByTypeAndDeleted("C", false);
        if (masters.isEmpty()) {
            AppUtils.showChoiceDialog(CashBankActivity.this,  getResources().getString(R.string.cash_bank_screen_add_msg_master_empty), getResources().getString(R.string.text_feedback_positive), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // open the page about adding expense masters
                    AppUtils.openUrl(CashBankActivity.this, getResources().getString(R.string.url_add_expense_master));
                }
            }, getResources().getString(R.string.text_feedback_negative), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    return;
                }
            });
            return;
        }

        // The add form's date field and isBackdated both read the order date, so it is set before
        // the number is derived.
        app.setOrderDate(selectedDate);
        // Numbering is per day, so the number follows selectedDate, not today.
        String docnum = nextDocNumber(selectedDate, "CI");
        if (docnum == null) {
            Log.e(getClass().getName(), "error creating next sales no for date " + selectedDate);
            return;
        }

        // An existing pending expense object is reused and reset, with its lines cleared so
        // nothing from an unsaved attempt carries over. Otherwise a new one is created and stored
        // in the application, where CashBankAddFragment reads it.
        ExpenseTransaction expense = null;
        if (app.getPendingExpense() != null) {
            expense = app.getPendingExpense();
            expense.setCreateTime(new Date());
            expense.setDocDate(selectedDate);
            expense.setDocNum(docnum);
            expense.getLines().clear();
        }
        else {
            expense = new ExpenseTransaction();
            expense.setCreateTime(new Date());
            expense.setDocDate(selectedDate);
            expense.setDocNum(docnum);
            app.setPendingExpense(expense);
        }
        // A new random identifier is made for each started transaction; the add fragment passes it
        // to insertTransaction together with the device's mobile id.
        app.setDeviceIdentifier(UUID.randomUUID().toString());

        Intent intent = new Intent(CashBankActivity.this, CashBankAddActivity.class);
        // Started without an "action" extra, so CashBankAddActivity shows the entry form rather
        // than the cancellation fragment.
        startActivity(intent);
    }

    /**
     * Returns true when the application's order date lies more than six days before today. Both
     * dates are cut to their yyyy-MM-dd day by formatting and reparsing, so the time of day does
     * not count. A parse failure is only printed and leaves that date at the current moment.
     * Example: an order date seven days ago gives daysBetween 7, so true; six days ago gives 6, so
     * false; a future date gives a negative count, so false.
     */
    private boolean isBackdated() {
        boolean backdate = false;
        Date resd = new Date();
        String mydate = new SimpleDateFormat("yyyy-MM-dd").format(app.getOrderDate());
        try {
            resd = new SimpleDateFormat("yyyy-MM-dd").parse(mydate);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        Date currdate = new Date();
        String mycurrdate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        try {
            currdate = new SimpleDateFormat("yyyy-MM-dd").parse(mycurrdate);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        LocalDate cd = new LocalDate(currdate);
        LocalDate od = new LocalDate(resd);
        int md = Days.daysBetween(od, cd).getDays();
        if (md > 6) {
            backdate = true;
        }
        return backdate;
    }

    /**
     * Any failure is only logged, and the list keeps its previous adapter.
     */
    private void refreshList() {
        // Only the refresh broadcast calls this; it reloads the rows for the application's order
        // date in the current sort order and replaces both the row list and the adapter.
        this.app = (iReapApplication)getApplication();
        AppDatabase dataManager = AppDatabase.getInstance(this);
        try {
            transactions = dataManager.expenseTransactionDao.getTransactionsByTypeAndDate("CI", app.getOrderDate(), sortAscending);
            if (transactions != null && !transactions.isEmpty()) {
                CashBankPanelAdapter adapter = new CashBankPanelAdapter(this, app, transactions);
                salesList.setAdapter(adapter);
            }
            else {
                // A null adapter makes the list show the empty view set in onCreate.
                salesList.setAdapter(null);
            }
        }
        catch (Exception ex) {
            Log.e(getClass().getName(), "refresh caused exception", ex);
        }
    }

    /**
     * Builds docType, the four-digit year, two-digit month and day, and a three-digit sequence.
     * The sequence is the "CASHBANK" counter's lastNo + 1 when a counter exists for the date.
     * Otherwise, if a "CI" transaction exists that day, a counter is first saved with that
     * transaction's seq and seq + 1 is used; with neither, the sequence is 1. The lookups use "CI"
     * and "CASHBANK" whatever docType is passed. Only the seeding branch writes a counter here.
     * Example: month 3, day 5 and a counter at 11 give docType + year + "0305" + "012".
     */
    public String nextDocNumber(Date date, String docType) {
        // retrieve current date, transaction number
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR); // full year e.g. 2015
        int month = cal.get(Calendar.MONTH) + 1; // January = 0, Feb = 1, etc.
        int day = cal.get(Calendar.DAY_OF_MONTH); // day in month
        String trxnum;
        int nextNo = 1;
        NumberFormat intformatter2 = NumberFormat.getIntegerInstance();
        // Month and day are padded to two digits, so 3 becomes "03".
        intformatter2.setMaximumIntegerDigits(2);
        intformatter2.setMinimumIntegerDigits(2);
        NumberFormat intformatter3 = NumberFormat.getIntegerInstance();
        // A maximum of three integer digits makes NumberFormat drop higher-order digits, so a
        // sequence of 1000 would print as "000".
        intformatter3.setMaximumIntegerDigits(3);
        intformatter3.setMinimumIntegerDigits(3);

        // determine the last trxnum for the date
        AppDatabase dataManager = AppDatabase.getInstance(this);
        ExpenseTransaction maxCashBank = dataManager.expenseTransactionDao.findLatestTransaction("CI", date);
        // The counter is looked up per type and date, like the latest transaction above.
        Counter cnu = dataManager.documentCounterDao.findCounter("CASHBANK", date);
        if (maxCashBank != null) {
            if (cnu == null) {
                // take the sequence from the last transaction
                int seq = maxCashBank.getSeq();
                // save the current sequence as last number
                String msg = "existing sales exist, docnum: " + maxCashBank.getDocNum();
                Counter counterLast = new Counter();
                counterLast.setLastNo(seq);
                counterLast.setTransType("CASHBANK");
                counterLast.setDocDate(date);
                // Seeding the counter from the existing transaction lets later calls continue from
                // the stored lastNo.
                dataManager.documentCounterDao.saveCounter(counterLast);
                nextNo = seq + 1;
            }
            else {
                int prevNo = cnu.getLastNo();
                nextNo = prevNo + 1;
            }
        }
        else {
            // not even 1
            if (cnu != null) {
                int prevNo = cnu.getLastNo();
                nextNo = prevNo + 1;
            }
        }
        String query_id = intformatter3.format(nextNo);
        trxnum = docType + year + intformatter2.format(month) + intformatter2.format(day) + query_id;
        return trxnum;
    }

    void bindViews() {
        setDateButton = (Button) findViewById(R.id.button_setDate);
        addButton = (ImageButton) findViewById(R.id.button_cashbank_add);
        dateText = (TextView) findViewById(R.id.cash_bank_list_date);
    }

	/**
	 * Handles the add button id. A new transaction needs action permission 9, and an order date
	 * more than six days old needs the user to confirm a warning first. The two branches differ
	 * only in the permission error's title, which names back-dating when the chosen day is not
	 * today.
	 */
	@Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_cashbank_add) {
            // check new transaction date.
            Date curDate = new Date();
            String currentDate = dateFormat.format(curDate);
            // Compared as yyyy-MM-dd strings, so only the calendar day matters.
            String chosenDate = dateFormat.format(selectedDate);
            if (!(currentDate.equals(chosenDate))) {
                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 9)) {
                    if (isBackdated()) {
                        AppUtils.showConfirm(this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startNewTransaction();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });
                    }
                    else {
                        startNewTransaction();
                    }
                }
                else {
                    DialogHelper.showPermissionError(getString(R.string.text_backdate_transaction), getString(R.string.error_permission), CashBankActivity.this);
                }
            } else {
                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 9)) {
                    if (isBackdated()) {
                        AppUtils.showConfirm(this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startNewTransaction();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });
                    }
                    else {
                        startNewTransaction();
                    }
                }
                else {
                    DialogHelper.showPermissionError(getString(R.string.error_permission_title), getString(R.string.error_permission), CashBankActivity.this);
                }
            }
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();

        app = (iReapApplication)getApplication();
        this.dataManager = AppDatabase.getInstance(this);
        // Lists start in ascending order on each creation; the choice is not restored.
        sortAscending = true;

        selectedDate = app.getOrderDate();
        dateText.setText(dateFormat.format(selectedDate));

        setDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at the application's order date; the tag given here is the one
                // onDateSelected checks before updating the label.
                DatePickerFragment newFragment = new DatePickerFragment(app.getOrderDate());
                newFragment.show(getFragmentManager(), "cashBankDate");
            }
        });

        // Same gating as onClick and the action bar item: permission 9 is required, and a date
        // more than six days old needs confirmation before startNewTransaction.
        addButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // check new transaction date.
                                Date curDate = new Date();
                                String currentDate = dateFormat.format(curDate);
                                String chosenDate = dateFormat.format(selectedDate);
                                if (! (currentDate.equals(chosenDate))) {
                                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 9)) {
                                        if (isBackdated()) {
                                                AppUtils.showConfirm(CashBankActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                        startNewTransaction();
                                                                }
                                                        }, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                        return;
                                                                }
                                                        });
                                        }
                                        else {
                                                startNewTransaction();
                                        }
                                }
                                else {
                                        DialogHelper.showPermissionError(getString(R.string.text_backdate_transaction), getString(R.string.error_permission), CashBankActivity.this);
                                }
                        }
                                else {
                                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 9)) {
                                        if (isBackdated()) {
                                                AppUtils.showConfirm(CashBankActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                        startNewTransaction();
                                                                }
                                                        }, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                        return;
                                                                }
                                                        });
                                        }
                                        else {
                                                startNewTransaction();
                                        }
                                }
                                else {
                                        DialogHelper.showPermissionError(getString(R.string.error_permission_title), getString(R.string.error_permission), CashBankActivity.this);
                                }
                        }
                        }
        });

        LinearLayout emptyView = (LinearLayout) findViewById(R.id.salesEmpty);
        salesList = (ListView)findViewById(R.id.listSales);
        // The empty view appears whenever the adapter is null or empty, which every reload path
        // relies on.
        salesList.setEmptyView(emptyView);
        salesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Opening a row needs the same action permission 9 as adding.
                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 9)) {
                    // Drops clicks whose position lies beyond the current row list.
                    if (transactions == null || transactions.isEmpty() || transactions.size() <= position) {
                        return;
                    }
                    if (transactions.size() > position) {
                        // The tapped transaction is stored as the application's pending expense
                        // before the detail screen opens.
                        app.setPendingExpense(transactions.get(position));
                        Intent intent = new Intent(CashBankActivity.this, ExpenseViewDetailActivity.class);
                        startActivity(intent);
                    }
                }
                else {
                    DialogHelper.showPermissionError(getString(R.string.error_permission_title), getString(R.string.error_permission), CashBankActivity.this);
                }

            }
        });
        this.refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // reload the list on a refresh broadcast
                refreshList();
            }
        };
        // Shows the "PrintInfo" extra as a long toast; broadcasts without it are ignored.
        this.printReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null && extras.containsKey("PrintInfo")) {
                        String msg = extras.getString("PrintInfo");
                        Toast toast = Toast.makeText(CashBankActivity.this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        };

        // orderby
        sortIcon = (ImageView) findViewById(R.id.orderby);
        if (sortAscending) {
            sortIcon.setImageResource(R.drawable.ic_sort_asc);;
        }
        else {
            sortIcon.setImageResource(R.drawable.ic_sort_desc);
        }
        // Flips the order, updates the icon and reloads the list. Unlike refreshList, a load
        // failure is shown as a toast with the exception message.
        sortIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (sortAscending) {
                    // order by descending
                    sortIcon.setImageResource(R.drawable.ic_sort_desc);
                    sortAscending = false;
                }
                else {
                    // sort ascending
                    sortAscending = true;
                    sortIcon.setImageResource(R.drawable.ic_sort_asc);
                }
                try {
                    transactions = dataManager.expenseTransactionDao.getTransactionsByTypeAndDate("CI", app.getOrderDate(), sortAscending);
                    if (transactions != null && !transactions.isEmpty()) {
                        CashBankPanelAdapter adapter = new CashBankPanelAdapter(CashBankActivity.this, app, transactions);
                        salesList.setAdapter(adapter);
                    }
                    else {
                        salesList.setAdapter(null);
                    }
                }
                catch (Exception e) {
                    Toast.makeText(CashBankActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

	@Override
    protected void onDestroy() {
        // Closes a connected P25 session only when the configured printer model matches this
        // string and a non-empty Bluetooth name is set. Runtime errors from the session are
        // ignored so super.onDestroy still runs.
        if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(this.app.getPrinterModel()) && ! this.app.getPrinterBluetoothName().isEmpty()) {
            try {
                P25Session s = P25Session.getInstance();
                if (s != null && s.isConnected()) {
                    s.closeSession();
                }
            }
            catch (RuntimeException ex) {}
        }
        super.onDestroy();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        Date curDate = new Date();
        int id = item.getItemId();
        // Same gating as the add button; every item, handled or not, still returns the superclass
        // result.
        if (id == R.id.action_add_cash_bank) {
            // check new transaction date.
            String currentDate = dateFormat.format(curDate);
            String chosenDate = dateFormat.format(selectedDate);
            if (! (currentDate.equals(chosenDate))) {
                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 9)) {
                    if (isBackdated()) {
                        AppUtils.showConfirm(this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startNewTransaction();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });
                    }
                    else {
                        startNewTransaction();
                    }
                }
                else {
                    DialogHelper.showPermissionError(getString(R.string.text_backdate_transaction), getString(R.string.error_permission), CashBankActivity.this);
                }
            }
            else {

                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 9)) {
                    if (isBackdated()) {
                        AppUtils.showConfirm(this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startNewTransaction();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });
                    }
                    else {
                        startNewTransaction();
                    }
                }
                else {
                    DialogHelper.showPermissionError(getString(R.string.error_permission_title), getString(R.string.error_permission), CashBankActivity.this);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cash_bank, menu);
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_cash_bank;
    }

    @Override
    protected void onPause() {
        // Both receivers are removed, so refresh and print broadcasts are not delivered while the
        // screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.printReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reloads the list for the application's order date, registers the receivers and schedules
        // a subscription expiry check. onDateSelected also calls this method, and
        // LocalBroadcastManager keeps one entry per registration. Unregistering first therefore
        // keeps each receiver registered once.
        app = (iReapApplication)getApplication();
        AppDatabase dataManager = AppDatabase.getInstance(this);
        transactions = dataManager.expenseTransactionDao.getTransactionsByTypeAndDate("CI", app.getOrderDate(), sortAscending);
        if (transactions != null && !transactions.isEmpty()) {
            CashBankPanelAdapter adapter = new CashBankPanelAdapter(this, app, transactions);
            salesList.setAdapter(adapter);
        }
        else {
            salesList.setAdapter(null);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.printReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.refreshReceiver, new IntentFilter("com.rallalin.ireappro.REFRESH"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.printReceiver, new IntentFilter("com.rallalin.ireappro.PrintFilter"));
        // The check gets the latest in-app purchase record's active-until value and runs 100 ms
        // after this call through a handler on the calling UI thread.
        InAppPurchase iap = dataManager.srDao.findLatest();
        Handler handler = new Handler();
        // subscription expiry checking
			Runnable subsExpiry = new SubscriptionExpiryChecker(iap.getActiveUntil(), CashBankActivity.this);
			handler.postDelayed(subsExpiry, 100L);
		
        super.onResume();
    }

    @Override
    public void onDateSelected(Date date, String tag) {
        selectedDate = date;
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        if ("cashBankDate".equals(tag)) {
            dateText.setText(fmt.format(date));
        }

        app.setOrderDate(date);
        // Calls onResume directly to reload for the new date. This also schedules another expiry
        // check.
        onResume();
    }
}
