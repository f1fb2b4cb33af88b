/*
 * Shows the expense transactions of type "EX" for the ship date held by the application object,
 * and lets the user change that date, flip the sort order, open a saved expense or start a new
 * one. Each start path checks action permission 9, asks for confirmation when isBackdated finds
 * the ship date more than six days back, then calls startNewExpense. startNewExpense builds a
 * number with createDocNum, stores the pending expense on the application and opens the add
 * screen. onResume reloads the list and registers local broadcast receivers for refresh and print
 * messages, which onPause unregisters.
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
import com.rallalin.ireappro.model.ExpenseTransaction;
import com.rallalin.ireappro.model.InAppPurchase;

import app.rest.BaseActivity;
import app.subscription.SubscriptionExpiryChecker;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.DatePickerFragment;
import app.ui.DialogHelper;
import expense.ui.ExpensePanelAdapter;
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

public class ExpenseActivity extends BaseActivity implements DatePickerFragment.DateSelectedListener, View.OnClickListener {

    private Button dateButton = null;
    private ImageButton addButton = null;
    private TextView dateText = null;
    /**
     * Used both to show the chosen date and to compare it with today as text, so two dates on the
     * same calendar day always match.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Mirrors the picked date; onCreate seeds it from the application's ship date and
     * onDateSelected keeps both in step.
     */
    private Date selectedDate;
    private iReapApplication app;
    private AppDatabase repository;
    /**
     * Last list loaded into the ListView; item clicks index into it, so it must be replaced
     * whenever the adapter is rebuilt.
     */
    private List<ExpenseTransaction> transactions = null;
    private ListView listView;

    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver printReceiver;
    /**
     * Shared by every list load; onCreate starts it as true and the order icon toggles it.
     */
    private boolean sortAscending;
    private ImageView orderByIcon;

    /**
     * Writes selectedDate back to the application first, so isBackdated, the list and the add
     * screen all read the same ship date.
     */
    private void startNewExpense() {
        app.setShipDate(this.selectedDate);
        String docNum = createDocNum(this.selectedDate, "EX");
        if (docNum == null) {
            Log.e(getClass().getName(), "error creating next sales no for date " + selectedDate);
        } else {
            // reuse the pending expense if there is one
            ExpenseTransaction tempTrans = app.getPendingExpense();
            // A pending expense left on the application is reset in place: new create time, date
            // and number, with its lines emptied, so no old lines carry into the new document.
            if (tempTrans != null) {
                tempTrans.setCreateTime(new Date());
                tempTrans.setDocDate(this.selectedDate);
                tempTrans.setDocNum(docNum);
                tempTrans.getLines().clear();
            } else {
                ExpenseTransaction transaction = new ExpenseTransaction();
                transaction.setCreateTime(new Date());
                transaction.setDocDate(this.selectedDate);
                transaction.setDocNum(docNum);
                app.setPendingExpense(transaction);
            }
            // A fresh random identifier is set for every new expense, including a reused pending
            // one.
            app.setDeviceIdentifier(UUID.randomUUID().toString());
            startActivity(new Intent(this, ExpenseAddActivity.class));
        }
    }

    /**
     * Returns true when the application's ship date lies more than six whole days before today; a
     * future date or a date up to six days back gives false.
     */
    private boolean isBackdated() {
        boolean isValid = false;
        Date selectedDate = new Date();
        // Formatting to yyyy-MM-dd and parsing back drops the time of day, so the day count below
        // compares midnights. If a parse fails, the fallback keeps the current time.
        String selectDateString = new SimpleDateFormat("yyyy-MM-dd").format(app.getShipDate());

        try {
            selectedDate = new SimpleDateFormat("yyyy-MM-dd").parse(selectDateString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Date currentDate = new Date();
        String currDateString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        try {
            currentDate = new SimpleDateFormat("yyyy-MM-dd").parse(currDateString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LocalDate cDt = new LocalDate(currentDate);
        LocalDate dateVal = new LocalDate(selectedDate);

        // daysBetween(ship, today) counts forward from the ship date: seven days back gives 7 > 6,
        // true, and the confirmation is shown; six days back gives 6, false.
        if (Days.daysBetween(dateVal, cDt).getDays() > 6) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Runs when the refresh broadcast arrives. It reads the list for the current ship date, in
     * the chosen sort order.
     */
    private void refreshList() {
        app = (iReapApplication) getApplication();
        AppDatabase l_repository = AppDatabase.getInstance(this);
        try {
            // Reads by the application's ship date, not the selectedDate field, so the two must
            // already agree when the broadcast arrives.
            transactions = l_repository.expenseTransactionDao.getTransactionsByTypeAndDate("EX", app.getShipDate(), sortAscending);
            if (transactions != null && !transactions.isEmpty()) {
                ExpensePanelAdapter adapter = new ExpensePanelAdapter(this, app, transactions);
                listView.setAdapter(adapter);
            } else {
                listView.setAdapter(null);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "refresh caused exception", e);
        }
    }

    /**
     * Builds transType + four-digit year + two-digit month + two-digit day + three-digit sequence.
     * For month 3, day 7 and sequence 12, the text after the year is 0307012.
     */
    public String createDocNum(Date shipDate, String transType) {
        StringBuilder sb = new StringBuilder();
        String seqText = "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(shipDate);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Minimum and maximum are both fixed, so month and day always take two digits and the
        // sequence three. A sequence above 999 keeps only its last three digits.
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setMaximumIntegerDigits(2);
        nf.setMinimumIntegerDigits(2);
        NumberFormat nf3 = NumberFormat.getIntegerInstance();
        nf3.setMaximumIntegerDigits(3);
        nf3.setMinimumIntegerDigits(3);

        // Starts at 1 for a date with no expense and no counter row.
        int seq = 1;
        AppDatabase l_repository = AppDatabase.getInstance(this);
        ExpenseTransaction existingSales = l_repository.expenseTransactionDao.findLatestTransaction("EX", shipDate);
        Counter holdOrder = l_repository.documentCounterDao.findCounter("EXPENSE", shipDate);
        // An expense for the date but no counter row seeds a counter from that expense's sequence,
        // so the next number follows it. For example, a latest seq of 4 inserts lastNo 4 and
        // returns 5.
        if (existingSales != null) {
            if (holdOrder == null) {
                seq = existingSales.getSeq();
                holdOrder = new Counter();
                holdOrder.setLastNo(seq);
                holdOrder.setTransType("EXPENSE");
                holdOrder.setDocDate(shipDate);
                l_repository.documentCounterDao.insert(holdOrder);
                seq += 1;
            } else {
                // With a counter present, its lastNo plus one wins over whatever the latest
                // transaction holds; this method does not write the new value back.
                seq = holdOrder.getLastNo();
                seq += 1;
            }
        } else {
            // A counter with no matching expense still advances from its lastNo.
            if (holdOrder != null) {
                seq = holdOrder.getLastNo();
                seq += 1;
            }
        }
        String p = nf3.format(seq);
        sb.append(transType);
        sb.append(year);
        sb.append(nf.format(month));
        sb.append(nf.format(day));
        sb.append(p);
        seqText = sb.toString();
        return seqText;
    }

    void bindViews() {
        this.dateButton = findViewById(R.id.button_setDate);
        this.addButton = findViewById(R.id.button_expense_add);
        this.dateText = findViewById(R.id.expense_list_date);
    }

    @Override
    public void onClick(View v) {
        // Both branches run the same permission and backdate checks; they differ only in the alert
        // title used when permission is missing: error_permission_title for today,
        // text_backdate_transaction for another date.
        if (v.getId() == R.id.button_expense_add) {
            Date currentDate = new Date();
            if (dateFormat.format(currentDate).equals(dateFormat.format(selectedDate))) {
                // Action code 9 is checked against the logged-in user and the device's store
                // before any new expense is started.
                boolean hasAccess = this.repository.securityDao.hasActionPermission(this.app.getLoggedInUser(), this.app.getDevice().getStore(), 9);
                if (hasAccess) {
                    boolean isDateValid = isBackdated();
                    if (isDateValid) {
                        // The negative button does nothing, so declining leaves the list as it is
                        // and no pending expense is changed.
                        AppUtils.showConfirmation(this, this.getResources().getString(R.string.warning_msg_date),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startNewExpense();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    } else {
                        startNewExpense();
                    }
                } else {
                    DialogHelper.showAlert(getString(R.string.error_permission_title),getString(R.string.error_permission), this);
                }
            } else {
                boolean hasAccess = this.repository.securityDao.hasActionPermission(this.app.getLoggedInUser(), this.app.getDevice().getStore(), 9);
                if (hasAccess) {
                    boolean isDateValid = isBackdated();
                    if (isDateValid) {
                        AppUtils.showConfirmation(this, this.getResources().getString(R.string.warning_msg_date),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startNewExpense();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    } else {
                        startNewExpense();
                    }
                } else {
                    DialogHelper.showAlert(getString(R.string.text_backdate_transaction), getString(R.string.error_permission),this);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews runs before dateText and the buttons are used below.
        super.onCreate(savedInstanceState);
        bindViews();
        this.app = (iReapApplication) getApplication();
        this.repository = AppDatabase.getInstance(this);
        sortAscending = true;

        // The activity opens on the ship date already held by the application, so coming back from
        // another screen keeps the same day.
        this.selectedDate = this.app.getShipDate();

        this.dateText.setText(this.dateFormat.format(this.selectedDate));

        // The picker starts at the application's ship date, and its tag "expenseDate" is what
        // onDateSelected matches before updating the date label.
        this.dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment dpf = new DatePickerFragment(
                        ExpenseActivity.this.app.getShipDate());
                dpf.show(getFragmentManager(), "expenseDate");
            }
        });

        // Same flow as onClick and onOptionsItemSelected: permission 9, then the
        // more-than-six-days confirmation, then startNewExpense.
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date currentDate = new Date();
                if (dateFormat.format(currentDate).equals(dateFormat.format(selectedDate))) {
                    boolean hasAccess = ExpenseActivity.this.repository.securityDao.hasActionPermission(ExpenseActivity.this.app.getLoggedInUser(), ExpenseActivity.this.app.getDevice().getStore(), 9);
                    if (hasAccess) {
                        boolean isDateValid = isBackdated();
                        if (isDateValid) {
                            AppUtils.showConfirmation(ExpenseActivity.this, ExpenseActivity.this.getResources().getString(R.string.warning_msg_date),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startNewExpense();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                        } else {
                            startNewExpense();
                        }
                    } else {
                        DialogHelper.showAlert(ExpenseActivity.this.getString(R.string.error_permission_title),ExpenseActivity.this.getString(R.string.error_permission), ExpenseActivity.this);
                    }
                } else {

                    boolean hasAccess = ExpenseActivity.this.repository.securityDao.hasActionPermission(ExpenseActivity.this.app.getLoggedInUser(), ExpenseActivity.this.app.getDevice().getStore(), 9);
                    if (hasAccess) {
                        boolean isDateValid = isBackdated();
                        if (isDateValid) {
                            AppUtils.showConfirmation(ExpenseActivity.this, ExpenseActivity.this.getResources().getString(R.string.warning_msg_date),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startNewExpense();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                        } else {
                            startNewExpense();
                        }
                    } else {
                        DialogHelper.showAlert(ExpenseActivity.this.getString(R.string.text_backdate_transaction),ExpenseActivity.this.getString(R.string.error_permission), ExpenseActivity.this);
                    }
                }
            }
        });
        LinearLayout emptyView = findViewById(R.id.salesEmpty);
        this.listView = findViewById(R.id.listSales);
        this.listView.setEmptyView(emptyView);
        // Opening a saved expense also needs permission 9. The chosen row becomes the
        // application's pending expense, which the detail screen is then started for.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean hasAccess = ExpenseActivity.this.repository.securityDao.hasActionPermission(ExpenseActivity.this.app.getLoggedInUser(), ExpenseActivity.this.app.getDevice().getStore(), 9);
                if (hasAccess) {
                    // The bounds check keeps a stale position from indexing past the current
                    // transactions list.
                    if (transactions != null && transactions.isEmpty() == false && transactions.size() > position) {
                        app.setPendingExpense(transactions.get(position));
                        Intent i = new Intent(ExpenseActivity.this, ExpenseViewDetailActivity.class);
                        startActivity(i);
                    }
                } else {
                    DialogHelper.showAlert(getString(R.string.error_permission_title),getString(R.string.error_permission), ExpenseActivity.this);
                }
            }
        });

        // Reloads the list when the refresh broadcast arrives; it is active only between onResume
        // and onPause.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshList();
            }
        };

         // Shows the "PrintInfo" extra of a print broadcast as a long toast; intents without
         // extras or without that key are ignored.
         printReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        if (bundle.containsKey("PrintInfo")) {
                            String val = bundle.getString("PrintInfo");
                            Toast.makeText(ExpenseActivity.this, val, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        };
        // The icon is set from sortAscending here so it matches the order of the first load in
        // onResume.
        orderByIcon = (ImageView)findViewById(R.id.orderby);
        if(sortAscending)
            orderByIcon.setImageResource(R.drawable.ic_sort_asc);
        else
            orderByIcon.setImageResource(R.drawable.ic_sort_desc);
        // Each tap flips the order, swaps the icon and reloads the list for the application's ship
        // date in the new order.
        orderByIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(sortAscending){
                    sortAscending = false;
                    orderByIcon.setImageResource(R.drawable.ic_sort_desc);
                }
                else {
                    sortAscending = true;
                    orderByIcon.setImageResource(R.drawable.ic_sort_asc);
                }
                try {
                    transactions = repository.expenseTransactionDao.getTransactionsByTypeAndDate("EX", app.getShipDate(), sortAscending);

                    if (transactions != null && !transactions.isEmpty()) {
                        ExpensePanelAdapter adapter = new ExpensePanelAdapter(ExpenseActivity.this, app, transactions);
                        listView.setAdapter(adapter);
                    } else {
                        listView.setAdapter(null);
                    }
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null" rather
                    // than failing inside the toast.
                    Toast.makeText(ExpenseActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A P25 session is closed only when the configured printer model matches, compared without
        // case, and a Bluetooth name is set. Runtime errors from the session are ignored so
        // teardown always reaches super.onDestroy.
        if("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app.getPrinterModel())&&!app.getPrinterBluetoothName().isEmpty()){
            try{
                P25Session session = P25Session.getInstance();
                if (null!=session&&session.isConnected()) {
                    session.closeSession();
                }
            }catch(java.lang.RuntimeException exception){

            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item starts the same new-expense flow as the add button, with the same
        // permission and backdate checks.
        Date currentDate = new Date();
        if (item.getItemId() == R.id.action_add_cash_bank) {
            if (dateFormat.format(currentDate).equals(dateFormat.format(selectedDate))) {
                boolean hasAccess = ExpenseActivity.this.repository.securityDao.hasActionPermission(ExpenseActivity.this.app.getLoggedInUser(), ExpenseActivity.this.app.getDevice().getStore(), 9);
                if (hasAccess) {
                    boolean isDateValid = isBackdated();
                    if (isDateValid) {
                        AppUtils.showConfirmation(ExpenseActivity.this, this.getResources().getString(R.string.warning_msg_date),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startNewExpense();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    } else {
                        startNewExpense();
                    }
                } else {
                    DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), ExpenseActivity.this);
                }
            } else {

                boolean hasAccess = ExpenseActivity.this.repository.securityDao.hasActionPermission(ExpenseActivity.this.app.getLoggedInUser(), ExpenseActivity.this.app.getDevice().getStore(), 9);
                if (hasAccess) {
                    boolean isDateValid = isBackdated();
                    if (isDateValid) {
                        AppUtils.showConfirmation(ExpenseActivity.this, ExpenseActivity.this.getResources().getString(R.string.warning_msg_date),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startNewExpense();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    } else {
                        startNewExpense();
                    }
                } else {
                    DialogHelper.showAlert(getString(R.string.text_backdate_transaction),getString(R.string.error_permission), ExpenseActivity.this);
                }
            }
        }
        // The parent's result is returned even when the add item was handled here.
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        // Both receivers are removed while the activity is paused, so refresh and print messages
        // are ignored until onResume registers them again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The list is reloaded on every resume, which also picks up expenses saved on the add
        // screen.
        app = (iReapApplication) getApplication();
        AppDatabase l_repository = AppDatabase.getInstance(this);
        transactions = l_repository.expenseTransactionDao.getTransactionsByTypeAndDate("EX", app.getShipDate(), sortAscending);

        if (transactions != null && !transactions.isEmpty()) {
            ExpensePanelAdapter adapter = new ExpensePanelAdapter(this, app, transactions);
            listView.setAdapter(adapter);
        } else {
            listView.setAdapter(null);
        }
        // Unregistering first keeps a receiver from being added twice when onResume is called
        // directly from onDateSelected.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("com.rallalin.ireappro.REFRESH"));
        LocalBroadcastManager.getInstance(this).registerReceiver(printReceiver, new IntentFilter("com.rallalin.ireappro.PrintFilter"));

        // The subscription expiry check uses the latest stored purchase and runs 100 ms after
        // resume through a Handler.
        InAppPurchase entity = l_repository.srDao.findLatest();
        new Handler().postDelayed(new SubscriptionExpiryChecker(entity.getActiveUntil(), this),100);


        super.onResume();
    }

    @Override
    public void onDateSelected(Date selectedDate, String sourceTag) {
        // The label is updated only for the "expenseDate" tag, but the field and the application's
        // ship date change for any tag.
        this.selectedDate = selectedDate;

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        if ("expenseDate".equals(sourceTag)) {
            this.dateText.setText(sdf.format(selectedDate));
        }

        // The application's ship date drives the list query, isBackdated and the date picker's
        // starting value.
        this.app.setShipDate(selectedDate);

        // onResume is called directly so the list is reloaded for the new date. This also runs
        // the expiry check again.
        onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true lets the inflated cash_bank menu be shown.
        getMenuInflater().inflate(R.menu.cash_bank, menu);
        return true;
    }

    @Override
    protected int getLayoutResId() {
        // Layout that holds the date controls, sort icon, list and empty view found in bindViews
        // and onCreate.
        return R.layout.activity_expense;
    }

}
