/*
 * Lists the incoming transfers recorded for one selected date and starts new ones. The date is
 * read from and written back to the application object, so other screens share it; picking a new
 * date reruns onResume to reload the list. Starting a transfer checks action codes through the
 * security DAO and may ask for confirmation on old dates. It then builds a document number from a
 * per-date counter and hands a new TransferIn to the add screen through the application object.
 * Local broadcasts refresh the list or show print messages while the screen is in the foreground.
 */
package com.rallalin.ireappro.transfer.transfer_in;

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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.transfer.ui.TransferInAdapter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferOut;

import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.DatePickerFragment;
import app.ui.DialogHelper;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import p25.P25Session;

import app.subscription.SubscriptionExpiryChecker;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TransferInActivity extends Activity implements DatePickerFragment.DateSelectedListener {

    private iReapApplication app;
    private AppDatabase appHelper;
    private ListView transferList;
    private Button setDateButton = null;
    private ImageButton addButton = null;
    private TextView dateText = null;
    /**
     * Used for the date label and for comparing the selected day with today as text; comparing
     * "yyyy-MM-dd" strings ignores the time of day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Day whose transfers are listed and on which new ones are dated; it starts as the
     * application's issue date and is changed only by onDateSelected.
     */
    private Date selectedDate;
    /**
     * Last list bound to the adapter; item clicks index into it, so it is replaced every time the
     * adapter is.
     */
    private List<TransferIn> transferIns = null;

    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver printReceiver;
    /**
     * Order passed to findByDate; it is set to true in onCreate and flipped by the sort button.
     */
    private boolean sortAscending;
    private ImageView sortButton;

    private void createTransfer() {
        // Stores the transfer's date in the application object so that later screens reading it
        // see the same day.
        app.setIssueDate(selectedDate);

        String docNum = generateDocNum(selectedDate);
        // On a null number the error is only logged and no screen opens.
        if (docNum == null) {
            String msg = "error creating next transfer In no for date "+selectedDate;
            Log.e(getClass().getName(), msg);
        }else {
            TransferIn order = new TransferIn();
            order.setCreateTime(new Date());
            order.setUpdateTime(new Date());
            order.setDocDate(selectedDate);
            order.setDocNum(docNum);
            app.setTransferIn(order);
            // Each new transfer-in replaces what the previous one left in the application object:
            // an empty pending TransferOut and a fresh random identifier.
            app.setPendingTransferOut(new TransferOut());
            app.setDeviceIdentifier(UUID.randomUUID().toString());
            startActivity(new Intent(TransferInActivity.this, TransferInAddActivity.class));
        }
    }

    /**
     * True only when the issue date is seven or more calendar days before today.
     * daysBetween(issue, today) of 7 gives true; 6, 0 or any later date gives false.
     */
    private boolean isBackdated(){
        Date dateformatted = new Date();
        // The issue date is round-tripped through "yyyy-MM-dd" text so only its calendar day is
        // kept; if parsing fails, dateformatted stays at the current moment and the count comes
        // out as 0 days.
        String dateFormattedString = new SimpleDateFormat("yyyy-MM-dd").format(app.getIssueDate());
        try {
            dateformatted = new SimpleDateFormat("yyyy-MM-dd").parse(dateFormattedString);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Date dateNow = new Date();
        String dateNowString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        try {
            dateNow = new SimpleDateFormat("yyyy-MM-dd").parse(dateNowString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Days duration = Days.daysBetween(new LocalDate(dateformatted), new LocalDate(dateNow));
        int days = duration.getDays();
        if(days > 6) return true;
        return false;
    }

    private void refreshList(){
        // Fetches the application object and the database on each call, then rebinds the list for
        // selectedDate in the current sort order.
        app = (iReapApplication) getApplication();

        AppDatabase db = AppDatabase.getInstance(TransferInActivity.this);

        try{
            transferIns = db.transferInDao.findByDate(selectedDate, sortAscending);

            if(transferIns != null && !transferIns.isEmpty()){
                TransferInAdapter illAdapter = new TransferInAdapter(this, app, transferIns);
                transferList.setAdapter(illAdapter);
            }else{
                // A null adapter lets the ListView show the empty view registered in onCreate.
                transferList.setAdapter(null);
            }
        }catch(Exception e){
            // Query failures are only logged; transferIns and the bound adapter keep their
            // previous contents.
            Log.e(getClass().getName(), "refresh caused exception", e);
        }
    }

    /**
     * Builds "TI" + year + two-digit month + two-digit day + three-digit sequence. Example: for
     * month 3, day 7 and a stored counter with lastNo 4, nextNo is 5 and the number ends in
     * "0307005".
     */
    public String generateDocNum(Date dateTransfer){
        Calendar dateString = Calendar.getInstance();
        dateString.setTime(dateTransfer);
        int year = dateString.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1.
        int month = dateString.get(Calendar.MONTH)+1;
        int day = dateString.get(Calendar.DATE);

        NumberFormat format2D = NumberFormat.getIntegerInstance();
        format2D.setMaximumIntegerDigits(2);
        format2D.setMinimumIntegerDigits(2);
        NumberFormat format3D = NumberFormat.getIntegerInstance();
        // With at most three integer digits, NumberFormat keeps only the low-order digits, so a
        // sequence above 999 loses its leading digits.
        format3D.setMaximumIntegerDigits(3);
        format3D.setMinimumIntegerDigits(3);

        // Used when neither a transfer nor a counter exists for the date, so the day's first
        // number ends in "001".
        int nextNo = 1;
        AppDatabase db = AppDatabase.getInstance(this);

        TransferIn ixo = db.transferInDao.findLatestByDate(dateTransfer);
        Counter tcounter = db.documentCounterDao.getCounter("TI", dateTransfer);

        if(ixo != null){
            // A transfer exists for the date but no counter does: a counter is seeded with that
            // transfer's seq and numbering continues after it. The inserted counter holds the
            // existing seq, not the number returned here.
            if(tcounter == null){
                String docNo = ixo.getDocNum();
                StringBuilder message = new StringBuilder("existing sales exist, ");
                message.append("docnum: ").append(docNo);
                int maxSeq = ixo.getSeq();
                Counter c = new Counter();
                c.setLastNo(maxSeq);
                c.setTransType("TI");
                c.setDocDate(dateTransfer);
                db.documentCounterDao.insert(c);
                nextNo = maxSeq + 1;
            }else{
                // Whenever a counter exists it alone decides the next number, whether or not a
                // transfer row exists; the branch below applies the same rule.
                int last = tcounter.getLastNo();
                nextNo = last + 1;
            }
        }else{
            if(tcounter != null){
                int last = tcounter.getLastNo();
                nextNo = last + 1;
            }
        }

        String autonum = format3D.format(nextNo);
        return "TI" + String.valueOf(year) + format2D.format(month) + format2D.format(day) + autonum;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_in);

        app = (iReapApplication) getApplication();
        appHelper = AppDatabase.getInstance(this);
        // Must be set before onResume runs the first query with it.
        sortAscending = true;

        // dateFormat.format below requires the shared issue date to be non-null here.
        selectedDate = app.getIssueDate();

        dateText = (TextView) this.findViewById(R.id.sales_list_date);
        dateText.setText(dateFormat.format(selectedDate));

        setDateButton = (Button)findViewById(R.id.button_setDate);
        setDateButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The picker opens on the application's issue date; its tag "transferInDate" comes
                // back as the source in onDateSelected.
                DatePickerFragment datePicker = new DatePickerFragment(app.getIssueDate());
                datePicker.show(getFragmentManager(),	"transferInDate");
            }
        });

        addButton = (ImageButton)findViewById(R.id.button_to_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date = new Date();
                String currentDate = dateFormat.format(date);
                String selected = dateFormat.format(selectedDate);

                // Any selected day other than today, earlier or later, takes this branch and needs
                // action code 833 in addition to 831.
                if(!currentDate.equals(selected)){
                    if (appHelper.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 831) && appHelper.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 833)){
                        // Example: an issue date 3 days ago goes straight to createTransfer, while
                        // one 10 days ago asks for confirmation first; the "no" button leaves
                        // everything unchanged.
                        if(isBackdated()){
                            AppUtils.showConfirm(TransferInActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    createTransfer();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //no
                                }
                            });
                        }
                        else{
                            createTransfer();
                        }

                    }else{
                        DialogHelper.showAlert(getString(R.string.text_backdate_transaction),
                                getString(R.string.error_permission), TransferInActivity.this);
                    }
                }else{
                    // For today's date only action code 831 is required.
                    if (appHelper.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 831)){
                        if(isBackdated()){
                            AppUtils.showConfirm(TransferInActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    createTransfer();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //no
                                }
                            });
                        }
                        else{
                            createTransfer();
                        }

                    }else{
                        DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), TransferInActivity.this);
                    }
                }

            }
        });

        LinearLayout emptyView = (LinearLayout) findViewById(R.id.transferOutEmpty);
        transferList = (ListView) findViewById(R.id.listTransferOut);
        // The empty view shows whenever the adapter is null or has no items.
        transferList.setEmptyView(emptyView);

        transferList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening a saved transfer needs action code 832.
                if (appHelper.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 832)){
                    // Guards against a position that the currently bound list does not have.
                    if(transferIns != null && !transferIns.isEmpty() && transferIns.size()>position){
                        TransferIn transferIn = transferIns.get(position);

                        // The chosen transfer is passed to the details screen through the
                        // application object, not through intent extras.
                        app.setTransferIn(transferIn);
                        Intent intent = new Intent(TransferInActivity.this, TransferInDetailsViewActivity.class);
                        startActivity(intent);
                    }

                } else {
                    DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), TransferInActivity.this);
                }

            }
        });

        // Both receivers are created once here and are registered only between onResume and
        // onPause.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent arg1) {
                refreshList();
            }
        };
        printReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent != null) {
                    Bundle extra = intent.getExtras();
                    // Print results arrive as a "PrintInfo" string extra and are shown as a long
                    // toast; other broadcasts on that filter are ignored.
                    if(extra != null && extra.containsKey("PrintInfo")) {
                        String pi = extra.getString("PrintInfo");
                        Toast.makeText(TransferInActivity.this, pi, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        if (sortAscending){
            sortButton = (ImageView) this.findViewById(R.id.orderby);
            sortButton.setImageResource(R.drawable.ic_sort_asc);

        }else {
            sortButton = (ImageView) this.findViewById(R.id.orderby);
            sortButton.setImageResource(R.drawable.ic_sort_desc);
        }

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the order and the icon, then queries the same date directly rather than
                // through refreshList; failures here show the exception message as a toast instead
                // of being logged.
                if (sortAscending){
                    sortAscending = false;
                    sortButton.setImageResource(R.drawable.ic_sort_desc);

                }else {
                    sortAscending = true;
                    sortButton.setImageResource(R.drawable.ic_sort_asc);
                }

                try{
                    transferIns = appHelper.transferInDao.findByDate(selectedDate, sortAscending);

                    if(transferIns != null && !transferIns.isEmpty()){
                        TransferInAdapter illAdapter = new TransferInAdapter(TransferInActivity.this, app, transferIns);
                        transferList.setAdapter(illAdapter);
                    }else{
                        transferList.setAdapter(null);
                    }
                } catch(Exception e){
                    Toast.makeText(TransferInActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes a connected P25Session on exit only when the configured printer model string
        // matches and a Bluetooth printer name is set; runtime errors while closing are logged so
        // destruction still proceeds.
        if("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app.getPrinterModel()) && !app.getPrinterBluetoothName().isEmpty()) {
            try {
                P25Session sess = P25Session.getInstance();
                if(sess != null && sess.isConnected())
                    sess.closeSession();
            }catch(RuntimeException e) {
                Log.e("TransferOutActivity", String.valueOf(e.getMessage()), e);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transfer_in, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add menu item repeats the add button's checks: code 831 always, code 833 as well for
        // any day other than today, and confirmation for issue dates seven or more days old. Every
        // item, handled or not, also goes to the default handler.
        int id = item.getItemId();
        Date date = new Date();
        if (id == R.id.action_add_transferin) {
            String currentDate = dateFormat.format(date);
            String selected = dateFormat.format(selectedDate);

            if(!currentDate.equals(selected)){

                if (appHelper.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 831) && appHelper.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 833)){
                    if(isBackdated()){
                        AppUtils.showConfirm(TransferInActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createTransfer();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //no
                            }
                        });
                    }
                    else{
                        createTransfer();
                    }
                }else{
                    DialogHelper.showAlert(getString(R.string.text_backdate_transaction),
                            getString(R.string.error_permission), TransferInActivity.this);
                }
            }else{
                if (appHelper.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 831)){

                    if(isBackdated()){
                        AppUtils.showConfirm(TransferInActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createTransfer();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //no
                            }
                        });
                    }
                    else{
                        createTransfer();
                    }

                } else {
                    DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), TransferInActivity.this);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // unregister the broadcast receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reloads the list on every resume so that transfers saved on other screens appear.
        app = (iReapApplication) getApplication();
        AppDatabase db = AppDatabase.getInstance(TransferInActivity.this);

        transferIns = db.transferInDao.findByDate(selectedDate, sortAscending);

        if(transferIns != null && !transferIns.isEmpty()){
            TransferInAdapter illAdapter = new TransferInAdapter(this, app, transferIns);
            transferList.setAdapter(illAdapter);
        }else{
            transferList.setAdapter(null);
        }

        // Unregistering before registering keeps exactly one registration per receiver, even when
        // onResume runs again from onDateSelected.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                new IntentFilter("com.rallalin.ireappro.REFRESH"));
        LocalBroadcastManager.getInstance(this).registerReceiver(printReceiver,
                new IntentFilter("com.rallalin.ireappro.PrintFilter"));
        // The expiry date of the latest purchase record is checked by SubscriptionExpiryChecker,
        // posted 100 ms later on a Handler for the current thread.
        InAppPurchase sr = db.srDao.findLatest();
        new Handler().postDelayed(new SubscriptionExpiryChecker(sr.getActiveUntil(), TransferInActivity.this), 100);
        super.onResume();
    }

    @Override
    public void onDateSelected(Date date, String source) {
        // The new date becomes both the listed day and the application's issue date; onResume then
        // reloads the list and registers the receivers again.
        this.selectedDate = date;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The label changes only for the source tag this activity used when it opened the picker.
        if("transferInDate".equals(source)) {
            this.dateText.setText(dateFormat.format(date));
        }
        app.setIssueDate(date);
        onResume();
    }
}
