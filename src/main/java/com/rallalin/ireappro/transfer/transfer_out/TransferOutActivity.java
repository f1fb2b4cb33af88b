/*
 * Lists the transfer outs for one chosen date and starts new ones. The date is read from, and
 * written back to, the application's received date. The list reloads from the database on resume,
 * on a refresh broadcast, on a sort toggle and after a date pick. Adding a transfer needs action
 * permission 821 for today, or 821 and 823 for any other day, plus a confirmation when the working
 * date is more than six days back. createNewTransfer then builds a numbered TransferOut and opens
 * the add screen. Tapping a row needs permission 822 and opens its details.
 */
package com.rallalin.ireappro.transfer.transfer_out;

import android.app.Activity;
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
import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferRequest;

import app.transfer.ui2.TransferOutListAdapter;
import app.subscription.SubscriptionExpiryChecker;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.DialogHelper;
import app.ui.DatePickerFragment;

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

/**
 * Implements DateSelectedListener so that DatePickerFragment reports the picked date through
 * onDateSelected.
 */
public class TransferOutActivity extends Activity implements DatePickerFragment.DateSelectedListener {

    private Button setDateButton = null;
    private ImageButton addButton = null;
    private TextView dateText = null;
    /**
     * The date whose transfer outs are listed and used for new ones. It starts from the
     * application's received date.
     */
    private Date selectedDate;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private List<TransferOut> transferOuts = null;
    private ListView listView;
    private iReapApplication app;

    private BroadcastReceiver printReceiver;

    /**
     * Sort order passed to listByDate. It is true at every onCreate and is flipped by the sort
     * icon.
     */
    private boolean ascending;
    private ImageView sortIcon;
    private AppDatabase dataManager;
    private BroadcastReceiver refreshReceiver;

    /**
     * Stores the selected date on the application, then builds a fresh transfer out stamped with
     * that date and a generated number. The transfer out, an empty pending transfer request and a
     * new random device identifier are set on the application for TransferOutAddActivity to pick
     * up.
     */
    private void createNewTransfer(){
        app.setReceivedDate(selectedDate);
        String docNo = generateDocNum(selectedDate);
        if(docNo == null){
            Log.e(getClass().getName(), "error creating next transfer Out no for date "+selectedDate);
        }else{
            TransferOut tr = new TransferOut();
            tr.setCreateTime(new Date());
            tr.setUpdateTime(new Date());
            tr.setDocDate(selectedDate);
            tr.setDocNum(docNo);
            app.setTransferOut(tr);
            app.setPendingTransferRequest(new TransferRequest());
            app.setDeviceIdentifier(UUID.randomUUID().toString());
            Intent prodIntent = new Intent(TransferOutActivity.this, TransferOutAddActivity.class);
            startActivity(prodIntent);
        }
    }

    /**
     * True when the application's received date is more than six calendar days before today.
     */
    private boolean isBackdatedBeyondLimit() {
        Date actualDate = new Date();

        // Formatting both dates to yyyy-MM-dd and parsing them back drops the time of day, so only
        // calendar days are compared. If a parse fails, that date keeps the current full time.
        String yesterdayString = new SimpleDateFormat("yyyy-MM-dd").format(app.getReceivedDate());
        try {
            actualDate = new SimpleDateFormat("yyyy-MM-dd").parse(yesterdayString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Date today = new Date();
        String todayString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        try {
            today = new SimpleDateFormat("yyyy-MM-dd").parse(todayString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Joda LocalDate takes the day in the default time zone.
        LocalDate start = new LocalDate(today);
        LocalDate end = new LocalDate(actualDate);

        // Days from the working date to today
        int diff = Days.daysBetween(end, start).getDays();
        // Example: a working date on the 1st and today on the 8th give 7, which is above 6, so
        // this returns true. The 2nd gives 6, so it returns false. A future working date gives a
        // negative count and false.
        if(diff > 6){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Reloads on the refresh broadcast. Any exception is only logged, and the list keeps its
     * previous adapter.
     */
    private void refreshList(){
        app = (iReapApplication) getApplication();
        AppDatabase dataManager = AppDatabase.getInstance(TransferOutActivity.this);
        try{
            transferOuts = dataManager.transferOutDao.listByDate(selectedDate, ascending);
            if (transferOuts!=null && !transferOuts.isEmpty()) {
                TransferOutListAdapter lsadapter = new TransferOutListAdapter(this, app, transferOuts);
                listView.setAdapter(lsadapter);
            } else {
                listView.setAdapter(null);
            }
        }catch(Exception ex){
            Log.e(getClass().getName(), "refresh caused exception", ex);
        }

    }

    /**
     * Builds "TO" followed by the four-digit year, two-digit month, two-digit day and a
     * three-digit sequence. For month 3, day 5 and a counter whose last number is 7, the tail
     * reads 0305008.
     */
    public String generateDocNum(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        numberFormat.setMaximumIntegerDigits(2);
        numberFormat.setMinimumIntegerDigits(2);

        // The sequence is padded to three digits, and a maximum of three integer digits means
        // numbers of 1000 or more keep only their last three digits.
        NumberFormat threeDigitNumberFormat = NumberFormat.getIntegerInstance();
        threeDigitNumberFormat.setMaximumIntegerDigits(3);
        threeDigitNumberFormat.setMinimumIntegerDigits(3);

        AppDatabase dataManager = AppDatabase.getInstance(this);
        // A sequence of 1 is used when the date has neither a transfer out nor a TO counter.
        int freshDocNo = 1;
        TransferOut last = dataManager.transferOutDao.findLatestByDate(date);
        Counter counter = dataManager.documentCounterDao.findCounter("TO", date);
        if(last != null){
            // A transfer out exists but no counter does. A TO counter for the date is created and
            // seeded with that transfer's seq, and the new number is seq + 1.
            if(counter==null){
                StringBuilder sb=new StringBuilder("existing sales exist, docnum: ");
                sb.append(last.getDocNum());
                int seq = last.getSeq();
                counter = new Counter();
                counter.setLastNo(seq);
                counter.setTransType("TO");
                counter.setDocDate(date);
                dataManager.documentCounterDao.insert(counter);
                freshDocNo = seq+1;
            }else{
                // With a counter, the number is its last number + 1. The counter itself is not
                // raised here.
                int lastNo = counter.getLastNo();
                freshDocNo = lastNo+1;
            }
        }else{
            if(counter!=null){
                int lastNo = counter.getLastNo();
                freshDocNo = lastNo+1;
            }
        }

        String monthNumber = numberFormat.format(month);
        String dayNumber = numberFormat.format(day);
        String printedDocNo = threeDigitNumberFormat.format(freshDocNo);

        return "TO"+String.valueOf(year)+ monthNumber+dayNumber+printedDocNo;
    }

    /**
     * Wires the date picker, the add button, row taps, both broadcast receivers and the sort icon.
     * The list is loaded in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_out);

        app=(iReapApplication)getApplication();
        dataManager = AppDatabase.getInstance(TransferOutActivity.this);
        ascending = true;
        selectedDate = app.getReceivedDate();
        dateText =(TextView) findViewById(R.id.sales_list_date);
        dateText.setText(dateFormat.format(selectedDate));
        setDateButton =(Button) findViewById(R.id.button_setDate);
        setDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The picker opens on the application's received date. Its tag is the one
                // onDateSelected checks before updating the date label.
                final DatePickerFragment newFragment = new DatePickerFragment(app.getReceivedDate());
                newFragment.show(getFragmentManager(), "transferOutDate");
            }
        });
        addButton =(ImageButton) findViewById(R.id.button_to_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Date today = new Date();
                // Comparing formatted strings tests whether the selected date is today's calendar
                // day.
                if (!dateFormat.format(today).equals(dateFormat.format(selectedDate))){
                    // A day other than today needs both 821 and 823. Without them, an error titled
                    // for backdated transactions is shown.
                    if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),app.getDevice().getStore(), 821) &&
                            dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),app.getDevice().getStore(), 823) ){
                        // Past the six-day limit, a confirmation is asked first. Its negative
                        // button does nothing, so no transfer is created.
                        if(isBackdatedBeyondLimit()){
                            AppUtils.showConfirm(TransferOutActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    createNewTransfer();
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            });
                        }else{
                            createNewTransfer();
                        }
                    }else{
                        DialogHelper.showError(getString(R.string.text_backdate_transaction),
                                getString(R.string.error_permission), TransferOutActivity.this);
                    }
                }else{
                    // Today needs only permission 821.
                    if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),app.getDevice().getStore(), 821)){
                        if(isBackdatedBeyondLimit()) {
                            AppUtils.showConfirm(TransferOutActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    createNewTransfer();
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            });
                        }else{
                            createNewTransfer();
                        }
                    }else{
                        DialogHelper.showError(getString(R.string.error_permission_title),
                                getString(R.string.error_permission), TransferOutActivity.this);
                    }
                }
            }
        });

        LinearLayout emptyTran = (LinearLayout) findViewById(R.id.transferOutEmpty);
        listView = (ListView) findViewById(R.id.listTransferOut);
        listView.setEmptyView(emptyTran);
        // Opens the details of the tapped row when permission 822 is held.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                if(dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),app.getDevice().getStore(), 822)){
                    // The position is checked against the list loaded last, so a tap arriving
                    // after a reload has shrunk the list is ignored.
                    if(transferOuts!=null && !transferOuts.isEmpty() && transferOuts.size() > position){
                        TransferOut tr = transferOuts.get(position);
                        app.setTransferOut(tr);
                        Intent dataView = new Intent(TransferOutActivity.this, TransferOutDetailsViewActivity.class);
                        startActivity(dataView);
                    }
                }else{
                    DialogHelper.showError(getString(R.string.error_permission_title),
                            getString(R.string.error_permission), TransferOutActivity.this);
                }
            }
        });

        // Reloads on the refresh broadcast. It is registered only between onResume and onPause.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshList();
            }
        };

        // Shows the PrintInfo extra of a print broadcast as a long toast, and ignores broadcasts
        // without it.
        printReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent != null){
                    Bundle bundle = intent.getExtras();
                    if(bundle != null && bundle.containsKey("PrintInfo")){
                        String printInfo = bundle.getString("PrintInfo");
                        Toast.makeText(TransferOutActivity.this,printInfo,Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        };

        sortIcon =(ImageView)findViewById(R.id.orderby);
        if(ascending){
            sortIcon.setImageResource(R.drawable.ic_sort_asc);
        }else{
            sortIcon.setImageResource(R.drawable.ic_sort_desc);
        }
        // Flips the order, swaps the icon and reloads the list. A failure shows the exception
        // message as a toast, leaves the previous adapter in place and keeps the flipped order.
        sortIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(ascending){
                    ascending = false;
                    sortIcon.setImageResource(R.drawable.ic_sort_desc);
                }else{
                    ascending = true;
                    sortIcon.setImageResource(R.drawable.ic_sort_asc);
                }
                try {
                    transferOuts = dataManager.transferOutDao.listByDate(selectedDate, ascending);
                    if (transferOuts!=null && !transferOuts.isEmpty()) {
                        TransferOutListAdapter lsadapter = new TransferOutListAdapter(TransferOutActivity.this, app, transferOuts);
                        listView.setAdapter(lsadapter);
                    } else {
                        listView.setAdapter(null);
                    }
                }catch (Exception ex){
                    Toast.makeText(TransferOutActivity.this,String.valueOf(ex.getMessage()), Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * When the configured printer model matches the fixed Bluetooth model string and a Bluetooth
     * name is set, a connected P25Session is closed. Runtime errors are only logged, so
     * destruction still goes on.
     */
    @Override
    protected void onDestroy(){
        if("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app.getPrinterModel()) &&
                !app.getPrinterBluetoothName().isEmpty()){
            try {
                P25Session session = P25Session.getInstance();
                if (session != null) {
                    if (session.isConnected()) {
                        session.closeSession();
                    }
                }
            }catch(RuntimeException ex){
                Log.e("TransferOutActivity", String.valueOf(ex.getMessage()),ex);
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the add menu item with the same permission and backdate rules as the add button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Date actualDate = new Date();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add_transferout) {
            if (!dateFormat.format(actualDate).equals(dateFormat.format(selectedDate))){
                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),app.getDevice().getStore(), 821) &&
                        dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),app.getDevice().getStore(), 823) ){

                    if(isBackdatedBeyondLimit()) {
                        AppUtils.showConfirm(TransferOutActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                createNewTransfer();
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                    }else{
                        createNewTransfer();
                    }

                }else{
                    DialogHelper.showError(getString(R.string.text_backdate_transaction),
                            getString(R.string.error_permission), TransferOutActivity.this);
                }
            }else{
                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),app.getDevice().getStore(), 821)){

                    if(isBackdatedBeyondLimit()){
                        AppUtils.showConfirm(TransferOutActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                createNewTransfer();
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                    }else{
                        createNewTransfer();
                    }

                }else{
                    DialogHelper.showError(getString(R.string.error_permission_title),
                            getString(R.string.error_permission), TransferOutActivity.this);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transfer_out, menu);
        return true;
    }

    /**
     * Both receivers are unregistered so that no broadcast reaches the activity while it is
     * paused.
     */
    @Override
    protected void onPause(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
        super.onPause();
    }

    /**
     * Reloads the list for the selected date and order, re-registers the receivers and schedules
     * the subscription check.
     */
    @Override
    protected void onResume(){
        app=(iReapApplication)getApplication();
        AppDatabase dataManager = AppDatabase.getInstance(TransferOutActivity.this);

        transferOuts = dataManager.transferOutDao.listByDate(selectedDate, ascending);
        if (transferOuts!=null && !transferOuts.isEmpty()) {
            TransferOutListAdapter lsadapter = new TransferOutListAdapter(this, app, transferOuts);
            listView.setAdapter(lsadapter);
        } else {
            listView.setAdapter(null);
        }
        // Unregistering first keeps a repeated onResume call, such as the one from onDateSelected,
        // from registering the same receiver twice and getting each broadcast twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(refreshReceiver, new IntentFilter("com.rallalin.ireappro.REFRESH"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(printReceiver, new IntentFilter("com.rallalin.ireappro.PrintFilter"));

        // The latest subscription's active-until date goes to SubscriptionExpiryChecker, which
        // runs 100 ms later on this thread's handler.
        InAppPurchase subscription = dataManager.srDao.findLatest();
        Handler handler = new Handler();
        handler.postDelayed(new SubscriptionExpiryChecker(subscription.getActiveUntil(), this), 100);
        super.onResume();
    }

    /**
     * selectedDate and the application's received date change for any tag, but the date label
     * changes only for the transferOutDate tag.
     */
    @Override
    public void onDateSelected(Date date, String tag) {
        selectedDate = date;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if("transferOutDate".equals(tag)){
            dateText.setText(dateFormat.format(date));
        }
        app.setReceivedDate(date);
        // Called directly to reload the list for the new date. This also repeats the
        // subscription check.
        this.onResume();
    }
}
