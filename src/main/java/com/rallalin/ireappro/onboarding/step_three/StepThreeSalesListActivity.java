/*
 * Shows the sales recorded on one chosen day as a step of an onboarding guide, and lets the user
 * start a new sale, open help pages or finish the guide. onCreate binds the views and hides the
 * guide panels. onStart then reveals the panel set that the launching intent's extras ask for,
 * after a one-second delay. onResume loads the day's sales and registers two local broadcast
 * receivers, which onPause removes. Each add-sales entry point checks permissions and how far back
 * the date lies; createNewSales then fills the application's shared Sales with a number from
 * generateDocNum and opens SalesAddActivity.
 */
package com.rallalin.ireappro.onboarding.step_three;

import app.discount.SalesAdapter;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.sales.SalesAddActivity;
import com.rallalin.ireappro.utils.CustomerJourneyService;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.DatePickerFragment;
import app.ui.DialogHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import p25.P25Session;

/**
 * Reacts to the date picker through onDateSelected and to its guide, topic and menu views through
 * onClick. Three entry points repeat the same permission-and-backdate sequence before calling
 * createNewSales: the add button, the options menu item and the add-sales menu icon.
 */
public class StepThreeSalesListActivity extends Activity implements DatePickerFragment.DateSelectedListener, View.OnClickListener {


    private ImageButton addSalesButton = null;
    private TextView dateText = null;
    /**
     * Formats dates as year-month-day only, so equal strings mean the same calendar day whatever
     * the time of day. The add-sales checks rely on this to compare the selected date with today.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The day whose sales are listed and for which new sales are numbered. It is kept in step with
     * the application's start date, which isBackdated reads.
     */
    private Date selectedDate;
    /**
     * Reloaded from the database on every resume, date change and refresh broadcast; it is null or
     * empty when the day has no sales.
     */
    private List<Sales> salesList=null;
    private AppDatabase dataManager;
    private iReapApplication app;
    /**
     * refreshReceiver reloads the list and printReceiver shows print status as a toast. Both are
     * registered in onResume and unregistered in onPause, so they only receive broadcasts while
     * the screen is in front.
     */
    private BroadcastReceiver refreshReceiver, printReceiver;
    private ListView salesListView;

    /**
     * Passed to the sales query as the ordering flag and used to pick the sort icon. Only onCreate
     * assigns it, always to true.
     */
    private boolean sortAscending;
    private ImageView sortIcon;

    /**
     * Guide panels whose visibility onCreate, onStart and the skip handler switch between the
     * step-two view, the web-admin prompt and the step-three continue message.
     */
    private LinearLayout stepTwoMessage,stepThreeMessage,addSalesLayout,webAdminLayout;
    private TextView webAdminNameText;
    private LinearLayout stepTwoPanel;

    private Button acceptButton,skipButton;
    private ImageView addSalesMenuIcon;
    private FrameLayout appBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_three_sales_list);


        // The application object holds the logged-in user, the device store, the start date and
        // the in-progress Sales that this screen reads and writes.
        this.app = (iReapApplication)this.getApplication();

        this.dataManager = AppDatabase.getInstance(StepThreeSalesListActivity.this);
        sortAscending = true;


        // Starts on the date the application last remembered, so returning to this screen keeps
        // the day chosen earlier.
        selectedDate = app.getStartDate();
        dateText = (TextView)findViewById(R.id.sales_list_date);
        dateText.setText(dateFormat.format(selectedDate));

        addSalesButton = (ImageButton)findViewById(R.id.button_sales_add);
        addSalesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Dates other than today need both action 61 and action 611; today needs only
                // action 61. A date more than six days back also needs the user to confirm before
                // the sale is created.
                Date today = new Date();
                if (!dateFormat.format(today).equals(dateFormat.format(selectedDate))) {
                    if ((dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),61))
                            && (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),611))) {
                        if(isBackdated()){
                            // Only the positive button creates the sale; the negative listener is
                            // empty, so cancelling just closes the dialog.
                            AppUtils.showConfirm(StepThreeSalesListActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which){

                                    createNewSales();
                                }
                            }, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which){

                                }
                            });

                        }else{
                            createNewSales();
                        }

                    }else {
                        DialogHelper.showMessage(getString(R.string.text_backdate_transaction), getString(R.string.error_permission), StepThreeSalesListActivity.this);
                    }
                } else {

                    if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),61)) {

                        if(isBackdated()){
                            AppUtils.showConfirm(StepThreeSalesListActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which){

                                    createNewSales();
                                }
                            }, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which){

                                }
                            });

                        }else{
                            createNewSales();
                        }

                    }else {
                        DialogHelper.showMessage(getString(R.string.error_permission_title), getString(R.string.error_permission), StepThreeSalesListActivity.this);
                    }

                }//else ujung

            }

        });

        LinearLayout emptyPanel = (LinearLayout)findViewById(R.id.salesEmpty);
        salesListView = (ListView)findViewById(R.id.listSales);
        // When no adapter is set, as happens for an empty day, the list shows the empty panel in
        // its place.
        salesListView.setEmptyView(emptyPanel);

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Any broadcast on the refresh action reloads the sales for the current date and
                // sort order.
                StepThreeSalesListActivity.this.refreshSalesList();

            }

        };


        printReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents carrying a PrintInfo extra produce a toast; any other intent is
                // ignored.
                if(intent!=null){
                    Bundle extras = intent.getExtras();
                    if(extras!=null){
                        if(extras.containsKey("PrintInfo")){

                            String status = extras.getString("PrintInfo");

                            Toast.makeText(StepThreeSalesListActivity.this, status, Toast.LENGTH_LONG).show();


                        }
                    }

                }
            }
        };

        sortIcon = (ImageView)findViewById(R.id.orderby);
        if(sortAscending)
            sortIcon.setImageResource(R.drawable.ic_sort_asc);
        else
            sortIcon.setImageResource(R.drawable.ic_sort_desc);

        stepTwoPanel = findViewById(R.id.layout_step_two_panel);

        stepTwoMessage = findViewById(R.id.step_two_main_message);
        stepThreeMessage = findViewById(R.id.step_three_continue_message);
        addSalesLayout = findViewById(R.id.layout_add_sales);
        addSalesMenuIcon = findViewById(R.id.menu_add_sales);
        appBarLayout = findViewById(R.id.layout_app_bar);
        webAdminLayout = findViewById(R.id.step_three_show_webadmin);
        webAdminNameText = findViewById(R.id.nameText_webadmin);
        acceptButton = findViewById(R.id.accept_from_step_three_message_continue_webadmin);
        skipButton = findViewById(R.id.skip_from_step_three_message_continue_webadmin);
        // Leaves the guide for the main screen and allows printing. FLAG_ACTIVITY_CLEAR_TOP
        // removes the activities above an existing main screen, if there is one.
        findViewById(R.id.skip_from_step_two_message).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                app.setPrintAllowed(true);
                Intent menuIntent = new Intent(StepThreeSalesListActivity.this, MainActivity.class);
                menuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                StepThreeSalesListActivity.this.startActivity(menuIntent);
            }
        });
        acceptButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);


        // Every guide panel and the app bar start hidden; onStart decides what to show once the
        // launching extras have been read.
        stepTwoPanel.setVisibility(View.GONE);
        stepTwoMessage.setVisibility(View.GONE);
        stepThreeMessage.setVisibility(View.GONE);
        addSalesLayout.setVisibility(View.GONE);
        appBarLayout.setVisibility(View.GONE);


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The topic views, the complete button and the add-sales icon all go through the shared
        // onClick, which dispatches on the view id.
        findViewById(R.id.complete).setOnClickListener(this);
        findViewById(R.id.linear_topic_1).setOnClickListener(this);
        findViewById(R.id.linear_topic_2).setOnClickListener(this);
        findViewById(R.id.linear_topic_3).setOnClickListener(this);
        findViewById(R.id.linear_topic_4).setOnClickListener(this);
        addSalesMenuIcon.setOnClickListener(this);

    }

    @Override
    protected void onPause(){
        // Balances the registrations made in onResume, so no receiver stays attached while the
        // activity is in the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
        super.onPause();
    }


    @Override
    protected void onResume(){
        this.app = (iReapApplication)this.getApplication();

        // Loads synchronously on the calling thread. A null or empty result clears the adapter so
        // the empty panel appears rather than a stale list.
        salesList = AppDatabase.getInstance(this).salesDao.getSalesByDate(selectedDate, sortAscending);
        if(salesList!=null && !salesList.isEmpty()){
            SalesAdapter adapter = new SalesAdapter(this, app, salesList);
            salesListView.setAdapter(adapter);
        }else{
            salesListView.setAdapter(null);
        }

        // Registers on the local broadcast bus under a fixed action string. Only senders inside
        // this app reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                new IntentFilter("com.rallalin.ireappro.REFRESH"));

        LocalBroadcastManager.getInstance(this).registerReceiver(printReceiver,
                new IntentFilter("com.rallalin.ireappro.PrintFilter"));

        this.updateMemoryInfo();

        super.onResume();
    }


    @Override
    protected void onStart(){
        super.onStart();

        // onStart runs every time the activity becomes visible, so the delayed panel change
        // repeats each time the screen returns with the same intent extras.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            // The payment extra takes precedence; the plain navigation extra is checked only when
            // the payment extra is absent.
            if(bundle.containsKey("navigation_payment")){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StepThreeSalesListActivity.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The flag is written only when it is still false, so later visits leave
                        // it as it is.
                        boolean guide = prefs.getBoolean("already_display_website",false);
                        if(!guide) {
                            editor.putBoolean("already_display_website", true).apply();
                        }

                        Intent intent = new Intent(StepThreeSalesListActivity.this, CustomerJourneyService.class);
                        intent.putExtra("customer_journey_key","cj_33_boarding_web_admin_start");
                        CustomerJourneyService.enqueueWork(StepThreeSalesListActivity.this, intent);

                        stepTwoPanel.setVisibility(View.VISIBLE);
                        stepTwoMessage.setVisibility(View.GONE);
                        stepThreeMessage.setVisibility(View.GONE);
                        webAdminLayout.setVisibility(View.VISIBLE);
                        addSalesLayout.setVisibility(View.GONE);
                        appBarLayout.setVisibility(View.GONE);
                        // Shows at most the first ten characters of the part of the user's email
                        // before the first @. For example, a 12-character local part is cut to its
                        // first 10 characters, and a 6-character one is shown whole.
                        String email = app.getLoggedInUser().getEmail().split("@")[0];
                        String newEmail;
                        if(email.length()>10){
                            newEmail = email.substring(0,10);
                        }else{
                            newEmail = email;
                        }
                        webAdminNameText.setText(getResources().getString(R.string.step_three_payment_complete, newEmail));

                    }
                },1000);
            }else if(bundle.containsKey("navigation")){
                // Shows the step-two message with the add-sales controls and the app bar, and
                // hides the web-admin prompt.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        stepTwoPanel.setVisibility(View.VISIBLE);
                        stepTwoMessage.setVisibility(View.VISIBLE);
                        stepThreeMessage.setVisibility(View.GONE);
                        addSalesLayout.setVisibility(View.VISIBLE);
                        appBarLayout.setVisibility(View.VISIBLE);
                        webAdminLayout.setVisibility(View.GONE);
                    }
                },1000);
            }
        }
    }

    private void createNewSales(){


        // Saves the selected date as the application's start date, so the sale screen and later
        // visits use the same day.
        this.app.setStartDate(selectedDate);

        // The prefix S marks a sales document; the returned number encodes the selected date and a
        // per-day sequence.
        String docNum = this.generateDocNum(selectedDate,"S");
        if(docNum==null){
            Log.e(this.getClass().getName(),"error creating next sales no for date "+selectedDate);
        }else{
            // Reuses the shared Sales object when it exists, clearing its lines, partner, hold
            // number and discount and then recalculating. Without this reset, a new sale would
            // carry over the previous one's contents.
            if(app.getSales()!=null){
                Sales sales = app.getSales();
                sales.setType("SALES");
                sales.setDiscTotal(0d);
                sales.setCreateTime(new Date());
                sales.setDocDate(selectedDate);
                sales.setDocNum(docNum);
                sales.getLines().clear();
                sales.setPartner(null);
                sales.setHoldNo(null);
                sales.setCurrentStage(0);
                sales.recalculate();
            }else{
                // A fresh Sales gets the same header fields. It is stored on the application so
                // SalesAddActivity can pick it up.
                Sales sales = new Sales();
                sales.setType("SALES");
                sales.setCreateTime(new Date());
                sales.setDocDate(selectedDate);
                sales.setDocNum(docNum);
                sales.setHoldNo(null);
                sales.setDiscTotal(0d);
                sales.setCurrentStage(0);
                app.setSales(sales);
            }

            //create new uuid
            app.setDeviceIdentifier(UUID.randomUUID().toString());

            // The navigation extra tells SalesAddActivity that it was opened from the sales flow.
            Intent intent = new Intent(StepThreeSalesListActivity.this, SalesAddActivity.class);
            intent.putExtra("navigation","sales");
            StepThreeSalesListActivity.this.startActivity(intent);


        }
    }

    private void updateMemoryInfo(){

        LinearLayout memoryLayout = (LinearLayout)findViewById(R.id.layout_memory);

        TextView memoryUsage = (TextView)findViewById(R.id.memory_usage);
        TextView memoryTotal = (TextView)findViewById(R.id.memory_total);
        // Reads system memory figures from ActivityManager; this method is called on every resume.
        ActivityManager activityManager = (ActivityManager) this.getSystemService( ACTIVITY_SERVICE );
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo( memoryInfo );


        // availMem and totalMem are in bytes, and dividing by 1024*1024 gives whole megabytes. For
        // example, 157286400 bytes gives 150.
        long avail = memoryInfo.availMem / (1024*1024);
        long total = memoryInfo.totalMem / (1024*1024);
        memoryUsage.setText(String.format("%d ", avail));
        memoryTotal.setText(String.format("/ %d MB)", total));

        // At 200 MB or less free, the free figure turns red and the memory layout is shown. Above
        // 200 MB the layout is hidden. For example, 150 MB shows the warning and 300 MB hides it.
        if(avail<=200){
            memoryUsage.setTextColor(this.getResources().getColor(R.color.red_light));
        }

        if(avail<=200){
            memoryLayout.setVisibility(View.VISIBLE);
        }else{
            memoryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds type + four-digit year + two-digit month + two-digit day + three-digit sequence. For
     * example, type S, month 3, day 5 and next number 7 give S, then the year, then 0305007.
     */
    public String generateDocNum(Date date, String type){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int year = cal.get(Calendar.YEAR);
        // Calendar months run from zero, so one is added to get 1 to 12.
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DATE);

        // Pads to exactly two digits. With a maximum of two, any higher-order digits are dropped.
        NumberFormat twoDigit = NumberFormat.getIntegerInstance();
        twoDigit.setMaximumIntegerDigits(2);
        twoDigit.setMinimumIntegerDigits(2);

        // Pads the sequence to three digits, so 7 becomes 007. Because the maximum is three
        // digits, a sequence of 1000 or more keeps only its last three digits.
        NumberFormat threeDigit = NumberFormat.getIntegerInstance();
        threeDigit.setMaximumIntegerDigits(3);
        threeDigit.setMinimumIntegerDigits(3);

        // Defaults to 1 when the date has neither a prior sale nor a counter, so the first sale of
        // a day ends in 001.
        int nextno=1; AppDatabase database = AppDatabase.getInstance(this); Sales s = database.salesDao.findLastSalesByDate(date);

        // Looks up the per-day SALES counter for the same date that the sale lookup uses.
        Counter counter = database.documentCounterDao.getCounter("SALES", date);
        if(s!=null){
            if(counter==null){
                new StringBuilder().append("existing sales exist, docnum: ").append(s.getDocNum());
                // Sales exist but no counter does, so a counter is seeded from the last sale's
                // sequence and the next number is one above it. For example, a last sequence of 4
                // stores 4 and returns 5.
                nextno = s.getSeq(); Counter newCounter = new Counter(); newCounter.setLastNo(nextno); newCounter.setTransType("SALES"); newCounter.setDocDate(date); database.documentCounterDao.insert(newCounter); nextno++;
            }else{
                // When a counter exists it is used even if sales exist, and the next number is its
                // last number plus one. A counter that already exists is only read here, never
                // written.
                nextno = counter.getLastNo(); nextno++;
            }
        }else{
            if(counter!=null){
                nextno = counter.getLastNo(); nextno++;
            }
        }

        String sequence = threeDigit.format(nextno);
        return type+String.valueOf(year)+twoDigit.format(month)+twoDigit.format(day)+sequence;
    }


    @Override
    public void onDateSelected(Date date, String datePickerTag) {
        // Takes the new date even when the tag is not salesDate; the tag only controls whether the
        // date label is updated.
        selectedDate = date;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        if("salesDate".equals(datePickerTag)){
            dateText.setText(df.format(date));
        }
        this.app.setStartDate(selectedDate);

        // Unregisters first because the onResume call below registers both receivers again.
        // Without this, each receiver would be attached twice and would react twice to every
        // broadcast.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
        // Calling onResume reloads the list for the new date and refreshes the memory panel
        // without waiting for a lifecycle change.
        onResume();
    }

    private void refreshSalesList(){

        this.app = (iReapApplication)this.getApplication();

        AppDatabase ds = AppDatabase.getInstance(StepThreeSalesListActivity.this);
        // Runs the same query as onResume but inside a try, because it is triggered by broadcasts
        // at any time while the screen is in front.
        try{

            // Any exception is logged and leaves the current list in place.

            salesList = ds.salesDao.getSalesByDate(selectedDate, sortAscending);
            if(salesList!=null && !salesList.isEmpty()){
                SalesAdapter adapter = new SalesAdapter(StepThreeSalesListActivity.this, app, salesList);

                salesListView.setAdapter(adapter);
            }else{
                salesListView.setAdapter(null);
            }


        }catch(Exception ex){
            Log.e(this.getClass().getName(), "refresh caused exception",ex);
        }

    }

    @Override
    protected void onDestroy(){

        // Applies only when the configured printer model equals this string, ignoring case, and a
        // printer Bluetooth name is set.
        if("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app.getPrinterModel())){
            if(!app.getPrinterBluetoothName().isEmpty()){
                // Closes the shared P25Session only if it is connected. A RuntimeException here is
                // caught so that super.onDestroy still runs.
                try{
                    P25Session p25Session = P25Session.getInstance();
                    if(p25Session!=null && p25Session.isConnected())
                        p25Session.closeSession();
                }catch(RuntimeException rex){

                }
            }
        }

        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sales, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the add-sales menu item with the same date, permission and backdate rules as the
        // add button. Other items fall through to the superclass.
        Date today = new Date();
        if (item.getItemId() == R.id.action_add_sales) {

            if(!dateFormat.format(today).equals(dateFormat.format(selectedDate))){
                if((dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),61))
                        && (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),611))){

                    if(isBackdated()){
                        AppUtils.showConfirm(StepThreeSalesListActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){

                                createNewSales();
                            }
                        }, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){

                            }
                        });

                    }else{
                        createNewSales();
                    }

                }else {
                    DialogHelper.showMessage(getString(R.string.text_backdate_transaction), getString(R.string.error_permission), StepThreeSalesListActivity.this);
                }

            } else {

                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),61)) {
                    if(isBackdated()){
                        AppUtils.showConfirm(StepThreeSalesListActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){

                                createNewSales();
                            }
                        }, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){

                            }
                        });
                    }else {

                        createNewSales();
                    }
                }else {
                    DialogHelper.showMessage(getString(R.string.error_permission_title), getString(R.string.error_permission), StepThreeSalesListActivity.this);
                }
            }//else ujung

        }

        // Returns the superclass result even after handling add-sales, so the item is not reported
        // as consumed by this method.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports whether the application's start date is more than six days before today. Formatting
     * both dates as year-month-day and parsing them back drops the time of day, so only whole
     * calendar days are counted.
     */
    private boolean isBackdated() {
        Date datenow = new Date();
        String dateAfterFormat = new SimpleDateFormat("yyyy-MM-dd").format(app.getStartDate());

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // If parsing fails, the value keeps the current moment with its time of day as a
            // fallback.
            datenow = formatter.parse(dateAfterFormat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Date dateNow = new Date();

        String getdatenow = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        try{
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            dateNow = formatter.parse(getdatenow);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LocalDate currentDate = new LocalDate(dateNow);
        LocalDate backDate = new LocalDate(datenow);
        // Positive when the start date is earlier than today and negative when it is later. For
        // example, seven days back gives 7, which is more than 6, so the result is true; six days
        // back gives 6 and returns false.
        int dateBackdate = Days.daysBetween(backDate, currentDate).getDays();


        // A future or same-day start date gives zero or less and never counts as backdated.
        return dateBackdate > 6;

    }


    @Override
    public void onBackPressed(){
        // Back navigation is disabled on this onboarding step.
    }

    @Override
    public void onClick(View view) {
        // Each help topic first queues a tracking event through CustomerJourneyService and then
        // opens a web page with an ACTION_VIEW intent.
        if(view.getId() == R.id.linear_topic_1){
            //customer journey
            Intent intent = new Intent(this, CustomerJourneyService.class);
            intent.putExtra("customer_journey_key","cj_27_boarding_support");
            CustomerJourneyService.enqueueWork(this, intent);

            String phone = "+620000000002";
            // During business hours, as decided by AppUtils.isBusinessHours, a different contact
            // number is used.
            if(AppUtils.isBusinessHours(app)){
                phone = "+620000000001";
            }
            // The chat link carries a prefilled message, Indonesian when the mode_lang resource is
            // id and English otherwise.
            String url = "https://api.whatsapp.com/send?phone="+ phone + (this.getResources().getString(R.string.mode_lang).equals("id")?"&text=Hi,%20saya%20baru%20mencoba%20IREAPPRO%20sampai%20input%20penjualan%20dan%20membutuhkan%20informasi%0A":"&text=Hi,%20I%20just%20tried%20IREAPPRO%20until%20sales%20input%20and%20need%20information.%0A");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }else if(view.getId() == R.id.linear_topic_2){
            //customer journey
            Intent intent = new Intent(this, CustomerJourneyService.class);
            intent.putExtra("customer_journey_key","cj_28_boarding_gr");
            CustomerJourneyService.enqueueWork(this, intent);

            // The same language check picks the Indonesian or English guide page; topics 3, 4 and
            // 5 follow the same pattern.
            String url = this.getResources().getString(R.string.mode_lang).equals("id")?"https://www.vendor.example/id/guide/mencatat-penerimaan-barang.php":"https://www.vendor.example/en/guide/good-receipt.php";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }else if(view.getId() == R.id.linear_topic_3){
            //customer journey
            Intent intent = new Intent(this, CustomerJourneyService.class);
            intent.putExtra("customer_journey_key","cj_32_boarding_scanner");
            CustomerJourneyService.enqueueWork(this, intent);

            String url = this.getResources().getString(R.string.mode_lang).equals("id")?"https://www.vendor.example/id/guide/cara-menggunakan-bluetooth-barcode-scanner.php":"https://www.vendor.example/en/guide/use-bluetooth-barcode-scanner.php";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }else if(view.getId() == R.id.linear_topic_4){
            //customer journey
            Intent intent = new Intent(this, CustomerJourneyService.class);
            intent.putExtra("customer_journey_key","cj_29_boarding_report");
            CustomerJourneyService.enqueueWork(this, intent);

            String url = this.getResources().getString(R.string.mode_lang).equals("id")?"https://www.vendor.example/id/guide/laporan-transaksi-penjualan-harian.php":"https://www.vendor.example/en/guide/report-daily-sales.php";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }else if(view.getId() == R.id.linear_topic_5){
            //customer journey
            Intent intent = new Intent(this, CustomerJourneyService.class);
            intent.putExtra("customer_journey_key","cj_30_boarding_reset");
            CustomerJourneyService.enqueueWork(this, intent);

            String url = this.getResources().getString(R.string.mode_lang).equals("id")?"https://www.vendor.example/id/guide/menghapus-seluruh-master-data.php":"https://www.vendor.example/en/guide/delete-all-masterdata.php";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }else if(view.getId() == R.id.complete){
            //customer journey
            Intent intent = new Intent(this, CustomerJourneyService.class);
            intent.putExtra("customer_journey_key","cj_31_boarding_complete");
            CustomerJourneyService.enqueueWork(this, intent);


            // Setting displayGuide to false records that the guide is finished before returning to
            // the main screen.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("displayGuide",false);
            editor.apply();

            Intent intentMain = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings back an existing main screen and removes the onboarding activities
            // stacked above it.
            intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intentMain);
        }else if(view.getId() == R.id.menu_add_sales){

            // This is the add-sales icon of the step-two panel. It applies the same rules as the
            // add button: both permissions for another day, one for today, and a confirmation when
            // more than six days back.
            Date today = new Date();
            if(!dateFormat.format(today).equals(dateFormat.format(selectedDate))){
                if((dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),61))
                        && (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),611))){
                    if(isBackdated()){
                        AppUtils.showConfirm(StepThreeSalesListActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){

                                createNewSales();
                            }
                        }, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){

                            }
                        });

                    }else{
                        createNewSales();
                    }
                }else {
                    DialogHelper.showMessage(getString(R.string.text_backdate_transaction), getString(R.string.error_permission), StepThreeSalesListActivity.this);
                }
            } else {

                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),61)) {
                    if(isBackdated()){
                        AppUtils.showConfirm(StepThreeSalesListActivity.this, getResources().getString(R.string.warning_msg_date), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){

                                createNewSales();
                            }
                        }, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){

                            }
                        });

                    }else{
                        createNewSales();
                    }
                }else {
                    DialogHelper.showMessage(getString(R.string.error_permission_title), getString(R.string.error_permission), StepThreeSalesListActivity.this);
                }
            }
        } else if(view.getId() == R.id.accept_from_step_three_message_continue_webadmin){
            //customer journey
            Intent intent = new Intent(this, CustomerJourneyService.class);
            // Queues the follow event and opens the web admin login page in the browser, leaving
            // the panels as they are.
            intent.putExtra("customer_journey_key","cj_35_boarding_web_admin_follow");
            CustomerJourneyService.enqueueWork(this, intent);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://admin.vendor.example/login"));
            startActivity(i);
        } else if(view.getId() == R.id.skip_from_step_three_message_continue_webadmin){
            //customer journey
            Intent intent = new Intent(this, CustomerJourneyService.class);
            intent.putExtra("customer_journey_key","cj_34_boarding_web_admin_skip");
            CustomerJourneyService.enqueueWork(this, intent);

            // Skipping the web-admin prompt replaces it with the step-three continue message while
            // the add-sales controls and the app bar stay hidden.
            stepTwoPanel.setVisibility(View.VISIBLE);
            stepTwoMessage.setVisibility(View.GONE);
            stepThreeMessage.setVisibility(View.VISIBLE);
            webAdminLayout.setVisibility(View.GONE);
            addSalesLayout.setVisibility(View.GONE);
            appBarLayout.setVisibility(View.GONE);
        }

    }
}
