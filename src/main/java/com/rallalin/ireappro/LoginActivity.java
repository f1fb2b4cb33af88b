/*
 * Runs the login screen of a registered store device and keeps its subscription term up to date.
 * Pressing login starts a connectivity check and then a server device lookup. After that,
 * attemptLogin checks the company, the subscription and the user against the local database, and
 * asks the server through UserRestFragment when the cache cannot decide. Work is handed to
 * headless fragments found by tag, and their results, the Play Billing callbacks and the dialog
 * choices all come back to this activity. The server time in serverDate serves as the shared
 * "now". Subscription terms are stored as purchase records whose expiry is set by a created trial,
 * an in-app purchase or a voucher.
 */
package com.rallalin.ireappro;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.android.billingclient.api.PendingPurchasesParams;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rallalin.billing.OneTimeXenditActivity;
import com.rallalin.ireappro.attendance.AttendanceActivity;
import com.rallalin.ireappro.model.Company;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.ForceUpdateChecker;
import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.model.PurchaseInfo;
import com.rallalin.ireappro.model.SubscriptionPrice;
import com.rallalin.ireappro.model.SubscriptionPriceChecker;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.model.Voucher;
import com.rallalin.ireappro.model.XenditInvoice;
import com.rallalin.ireappro.net.TrialPurchaseService;
import com.rallalin.ireappro.utils.SubscribeInAppActivity;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.rest.BaseActivity;
import app.rest.ConnectivityFragment;
import app.rest.DeviceLookupFragment;
import app.rest.FindTimeFragment;
import app.rest.RestInAppPurchaseFragment;
import app.rest.UnregisterFragment;
import app.rest.UserRestFragment;
import app.rest.VerificationFragment;
import app.rest.VoucherSearchFragment;
import app.subscription.MonthsSelectionListener;
import app.subscription.SubscribeDialog;
import app.subscription.SubscribeListener;
import app.subscription.VoucherDialog;
import app.subscription.VoucherListener;
import app.subscription.XenditOptionDialog;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.PositionListener;
import app.ui.SalesFilter;
import app.ui.SubscriptionDialog;

/**
 * This activity receives every asynchronous result on the screen: the REST fragments, the billing
 * client, the dialogs and the update and price checkers all report back through these interfaces.
 * Most logic is therefore reached through callbacks, and the order in which they arrive decides
 * what state is available, above all serverDate.
 */
public class LoginActivity extends BaseActivity implements UserRestFragment.UserCallback, PurchasesUpdatedListener,
        BillingClientStateListener, RestInAppPurchaseFragment.InAppPurchaseListener, SubscribeListener,
        VoucherListener, VoucherSearchFragment.VoucherListener, UnregisterDialog.UnregisterListener,
        UnregisterFragment.UnregisterCallback, VerificationFragment.VerificationCallback,
        PositionListener, ForceUpdateChecker.OnUpdateNeededListener, FindTimeFragment.FindTimeListener,
        ConnectivityFragment.ConnectionListener, DeviceLookupFragment.DeviceListener,
        MonthsSelectionListener, SubscriptionPriceChecker.OnSubscriptionPriceListener {

    /**
     * Finishes a verified purchase once Play Billing has consumed it. On success it extends the
     * subscription by extendMonths, stores and uploads the new record, and refreshes the expiry
     * label. On failure it alerts the user and sends an error log. onVerified creates one instance
     * for each consume request.
     */
    public class ConsumePurchaseListener implements ConsumeResponseListener {

        /**
         * The consumed purchase; its order id is reused in the stored record and in error
         * messages.
         */
        private Purchase purchase;
        /**
         * Months to add, chosen in onVerified from the product id: 1, 3, 6 or 12, with 1 for any
         * unrecognised product.
         */
        private int extendMonths;

        public ConsumePurchaseListener(Purchase purchase, int months) {
            this.purchase = purchase;
            this.extendMonths = months;
        }

        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            Log.d(TAG, "consumption finished");
            // onVerified showed the progress indicator right after consumeAsync; it is dismissed
            // here on the UI thread whatever the outcome.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });

            int responseCode = billingResult.getResponseCode();
            // Zero is the billing library's OK response code; any other code is handled as a
            // failed consumption in the else branch.
            if (responseCode == 0) {
                Log.d(TAG, "Consumption successful. add " + extendMonths + " month extended life.");

                // The record code is companyId-storeId-timestamp. For example, company 5 and store
                // 12 give "5-12-" followed by the 17-digit yyyyMMddHHmmssSSS server time, so codes
                // from one store differ by the millisecond.
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                // Uses the server time rather than the device clock, so the purchase and apply
                // dates match what the server treats as now.
                Date date = serverDate;
                InAppPurchase p = new InAppPurchase();
                p.setCode(app.getDevice().getCompany().getId() + "-" + app.getDevice().getStore().getId() + "-" + dateFormat.format(date));
                // Appending the month count keeps it visible in the stored order id; for example,
                // order id "ABC" with 3 months becomes "ABC-3".
                p.setOrderId(purchase.getOrderId() + "-" + String.valueOf(extendMonths));
                p.setPurchaseDate(date);
                p.setApplyDate(date);

                InAppPurchase oldPurchase = app.getInAppPurchase();

                // Picks the base for the extension. If today's start of day is still before the
                // old expiry day, the months are added to the old expiry so unused days are kept;
                // otherwise they are added to now. On the expiry day itself before() is false, so
                // the base is now. Example: an expiry 10 days away plus 3 months lands 3 months
                // after that expiry, while an expiry that passed last week plus 1 month lands 1
                // month after today.
                Calendar cal = Calendar.getInstance();
                Date activeUntilDate = AppUtils.startOfDay(oldPurchase.getActiveUntil()).getTime();
                Date nowDate = AppUtils.startOfDay(date).getTime();
                if (nowDate.before(activeUntilDate)) {
                    cal.setTime(oldPurchase.getActiveUntil());
                } else {
                    cal.setTime(date);
                }
                cal.add(Calendar.MONTH, extendMonths);
                p.setActiveUntil(cal.getTime());

                // The record is stored locally first and then set as the application's current
                // purchase, which isSubscriptionActive reads on the next login attempt.
                dataManager.srDao.insert(p);
                app.setInAppPurchase(p);

                // Uploads the record through the in-app fragment. Its result comes back to
                // onPostResult, which marks the matching row as synced.
                RestInAppPurchaseFragment restInAppPurchaseFragment
                        = (RestInAppPurchaseFragment) getFragmentManager().findFragmentByTag("INAPP_FRAGMENT");
                if (restInAppPurchaseFragment != null) {
                    restInAppPurchaseFragment.postPurchase(p);
                }

                // Copied to a final local so the anonymous Runnable can capture it.
                final Date finalActiveUntil = p.getActiveUntil();
                // UI work goes through runOnUiThread so it runs on the main thread, whichever
                // thread delivers this callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        activeDateText.setText(dateFormat.format(finalActiveUntil));
                        updateActiveDateColor(finalActiveUntil);
                        String message = getString(R.string.purchase_complete_msg, String.valueOf(extendMonths));
                        showTitledAlert(TAG, getString(R.string.purchase_complete_title), message);
                    }
                });


            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlert(TAG, getString(R.string.error_purchase) + " Order Id: " + purchase.getOrderId());
                    }
                });
                // A failure to send the remote log is ignored so it cannot hide the purchase error
                // already shown to the user.
                try {
                    ApiUrls.sendLog(LoginActivity.this, SalesFilter.getInstance().getReference(), "ERROR",
                            "Error consuming purchase for order id: " + purchase.getOrderId() + ", "
                                    + ApiUrls.getDeviceInfo() + ", response: " + billingResult.getResponseCode());
                } catch (Exception exx) {

                }
            }
        }

    }



    /**
     * Used both as the log tag and as the first argument of the BaseActivity alert helpers.
     */
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * The server location row; setupServerView fills it in and then hides it.
     */
    private LinearLayout serverLayout;

    /**
     * Created once in onCreate and connected right away; this activity is both its purchase
     * listener and its connection-state listener.
     */
    private BillingClient billingClient;
    /**
     * True only between a successful onBillingSetupFinished and a later disconnect or failed
     * setup. Its current value is handed to SubscribeDialog each time the subscribe button opens
     * it.
     */
    private boolean billingReady = false;

    private FirebaseAnalytics analytics;

    private iReapApplication app;
    private TextView companyText;
    private TextView storeText;
    private Button loginButton;
    private Button subscribeButton;
    private EditText emailInput;
    private EditText passwordInput;
    private CheckBox rememberCheckBox;
    private TextView deviceText;
    private TextView helpText;
    private TextView forgotPasswordText;
    private TextView versionText;
    private TextView activeDateText;
    private TextView serverLocationText;
    /**
     * Read from the package manager in onCreate to build the version label.
     */
    private String versionName;
    private int versionCode;

    private LinearLayout bottomLayout;
    private LinearLayout contentLayout;

    /**
     * A voucher entered while serverDate was unknown. It is held here until onTimeReceived with
     * fetch type 1 starts the search with it.
     */
    private String voucherCode;

    /**
     * The shared notion of "now", taken from the server. Expiry checks, trial creation and new
     * purchase records use it. updateActiveDateColor, isSubscriptionActive and
     * ExpiryDialogRunnable fall back to the device clock while it is null.
     */
    private Date serverDate;

    /**
     * Local database access for the company, users, purchase records (srDao), invoices and
     * subscription prices.
     */
    private AppDatabase dataManager;

    /**
     * Refreshes the expiry label from the latest stored purchase when the local trial-update
     * broadcast arrives. It is registered in onResume and unregistered in onDestroy.
     */
    private BroadcastReceiver trialUpdateReceiver;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // app.getDevice() supplies the company and store used for the labels here and for every
        // purchase code built later in this class.
        app = (iReapApplication) getApplication();
        dataManager = AppDatabase.getInstance(this);

        // Billing connects at once; its setup callback then looks for purchases left unconsumed
        // from earlier sessions.
        initBillingClient();

        analytics = FirebaseAnalytics.getInstance(this);

        companyText = (TextView) findViewById(R.id.text_login_company);
        storeText = (TextView) findViewById(R.id.text_login_store);
        loginButton = (Button) findViewById(R.id.button_login);
        subscribeButton = (Button) findViewById(R.id.button_subscribe);
        emailInput = (EditText) findViewById(R.id.login_email);
        passwordInput = (EditText) findViewById(R.id.login_password);
        deviceText = (TextView) findViewById(R.id.text_login_device);
        versionText = (TextView) findViewById(R.id.text_login_version);
        activeDateText = (TextView) findViewById(R.id.active_date);
        rememberCheckBox = (CheckBox) findViewById(R.id.checkbox_remember);
        helpText = (TextView) findViewById(R.id.help);
        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        contentLayout = (LinearLayout) findViewById(R.id.LinearLayout1);
        forgotPasswordText = (TextView) findViewById(R.id.forgot_password);

        companyText.setText(app.getDevice().getCompany().getName());
        storeText.setText(app.getDevice().getStore().getName());

        // The login button does not check credentials directly. It starts the connectivity check,
        // and that result decides between server device validation and a purely local login (see
        // onConnectionChecked).
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                retryConnection();
            }
        });

        helpText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openWhatsAppHelp();
            }
        });

        forgotPasswordText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the password reset page of the web server in a browser; the menu's
                // forgot-password item opens the same address.
                String url = ApiUrls.baseUrl + "pro.pos.example/forget";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        // The subscribe button opens SubscribeDialog, which receives billingReady as it stands at
        // that moment.
        subscribeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubscribeDialog();
            }
        });

        // The device reference from SalesFilter is shown as the device label. The same value is
        // the key for the server device lookup and for remote logs.
        deviceText.setText(SalesFilter.getInstance().getReference());
        try {
            // The label reads as versionName, then " r", then versionCode. Both values come from
            // the same package info, and a failed lookup only leaves the label unchanged.
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            versionText.setText(versionName + " r" + String.valueOf(versionCode));

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error retrieving version information", e);
        } catch (Exception ex) {
            Log.e(TAG, "Other error");
        }

        // Each headless worker fragment is looked up by tag before a new one is created. After the
        // activity is recreated, the fragment restored by the fragment manager is reused instead
        // of being added twice. These tags must match the ones used in every later
        // findFragmentByTag call.
        UserRestFragment userRestFragment = (UserRestFragment) getFragmentManager().findFragmentByTag("USER_FRAGMENT");
        if (userRestFragment == null) {
            userRestFragment = UserRestFragment.newInstance("USER_FRAGMENT");
            getFragmentManager().beginTransaction().add(userRestFragment, "USER_FRAGMENT").commit();
        }

        RestInAppPurchaseFragment restInAppPurchaseFragment = (RestInAppPurchaseFragment) getFragmentManager().findFragmentByTag("INAPP_FRAGMENT");
        if (restInAppPurchaseFragment == null) {
            restInAppPurchaseFragment = RestInAppPurchaseFragment.newInstance("INAPP_FRAGMENT");
            getFragmentManager().beginTransaction().add(restInAppPurchaseFragment, "INAPP_FRAGMENT").commit();
        }

        VoucherSearchFragment voucherSearchFragment = (VoucherSearchFragment) getFragmentManager().findFragmentByTag("VOUCHER_FRAGMENT");
        if (voucherSearchFragment == null) {
            voucherSearchFragment = VoucherSearchFragment.newInstance("VOUCHER_FRAGMENT");
            getFragmentManager().beginTransaction().add(voucherSearchFragment, "VOUCHER_FRAGMENT").commit();
        }

        VerificationFragment verificationFragment = (VerificationFragment) getFragmentManager().findFragmentByTag("VERIFICATION_FRAGMENT");
        if (verificationFragment == null) {
            verificationFragment = VerificationFragment.newInstance("VERIFICATION_FRAGMENT");
            getFragmentManager().beginTransaction().add(verificationFragment, "VERIFICATION_FRAGMENT").commit();
        }

        UnregisterFragment unregisterFragment = (UnregisterFragment) getFragmentManager().findFragmentByTag("UNREGISTER_FRAGMENT");
        if (unregisterFragment == null) {
            unregisterFragment = UnregisterFragment.newInstance("UNREGISTER_FRAGMENT");
            getFragmentManager().beginTransaction().add(unregisterFragment, "UNREGISTER_FRAGMENT").commit();
        }

        FindTimeFragment findTimeFragment = (FindTimeFragment) getFragmentManager().findFragmentByTag("restTimeFragment");
        if (findTimeFragment == null) {
            findTimeFragment = FindTimeFragment.newInstance("restTimeFragment");
            getFragmentManager().beginTransaction().add(findTimeFragment, "restTimeFragment").commit();
        }

        ConnectivityFragment connectivityFragment = (ConnectivityFragment) getFragmentManager()
                .findFragmentByTag("connectionFragment");
        if (connectivityFragment == null) {
            connectivityFragment = ConnectivityFragment.newInstance("connectionFragment");
            getFragmentManager().beginTransaction().add(connectivityFragment, "connectionFragment").commit();
        }

        DeviceLookupFragment deviceLookupFragment = (DeviceLookupFragment) getFragmentManager()
                .findFragmentByTag("DeviceFragment");
        if (deviceLookupFragment == null) {
            deviceLookupFragment = DeviceLookupFragment.newInstance("DeviceFragment");
            getFragmentManager().beginTransaction().add(deviceLookupFragment, "DeviceFragment").commit();
        }

        // Runs only on a fresh start. After recreation the widgets restore their own text and
        // checked state, so reapplying the saved id would overwrite what the user typed.
        if (savedInstanceState == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String rememberedUserId = sp.getString("rememberUserId", "");
            // An empty stored id, which is what an unchecked remember box saves, means no user is
            // remembered.
            if (!rememberedUserId.isEmpty()) {
                emailInput.setText(rememberedUserId);
                rememberCheckBox.setChecked(true);
            } else {
                rememberCheckBox.setChecked(false);
            }
        }


        // Check whether this device supports Google Play services

        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // An unsupported Play services status is only reported to the remote log; the screen keeps
        // working without it.
        if (statusCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "This device is not supported.");
            try {
                ApiUrls.sendLog(LoginActivity.this, SalesFilter.getInstance().getReference(), "ERROR",
                        "Google Play Service not supported, version " + Build.VERSION.RELEASE + ", "
                                + ApiUrls.getDeviceInfo());
            } catch (Exception e) {

            }
        }

        // Reads the newest purchase straight from the database rather than from the application
        // state. The null checks cover a broadcast that arrives before the database or the label
        // exists.
        trialUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (dataManager != null) {
                    InAppPurchase currentPurchase = dataManager.srDao.findLatest();
                    if (currentPurchase != null) {
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        if (activeDateText != null) {
                            activeDateText.setText(dateFormat.format(currentPurchase.getActiveUntil()));
                            updateActiveDateColor(currentPurchase.getActiveUntil());
                        }
                    }
                }
            }
        };

        disablePermanentMenuKey();

        setupServerView();

        // Keeps the soft keyboard closed when the screen opens, even though the email field can
        // take focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Both checkers answer asynchronously: an update prompt arrives in onUpdateNeeded and a
        // new price list in onUpdateSubscriptionPrice.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check();
        SubscriptionPriceChecker.with(this).onUpdateNeeded(this, app).check();

        // Fetch type 0 is the startup fetch. Its branch in onTimeReceived sets serverDate, creates
        // a trial record when none exists, fills the expiry label and schedules the expiry
        // reminder.
        findTimeFragment.fetchTime(0);

        // Setup key board event listener
        // to detect if keyboard displayed or not
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (contentLayout != null) {
                            // Root height minus content height approximates the space the soft
                            // keyboard takes. Above 200 dp (400 px at density 2.0) the keyboard is
                            // treated as open and the bottom bar is hidden, so it does not crowd
                            // the form.
                            float heightDiff = contentLayout.getRootView().getHeight() - contentLayout.getHeight();
                            if (heightDiff > dpToPx(LoginActivity.this, 200)) {
                                bottomLayout.setVisibility(View.GONE);
                            } else {
                                bottomLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

        showMemoryUsage();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        // Runs once per install because the flag is written before the topic changes. The device
        // leaves both unknown-device topics and joins the beforeSales topic for the language: "Id"
        // when the language setting says so, English otherwise.
        boolean isRegisterDevice = sp.getBoolean("isRegisterDevice", false);
        if (!isRegisterDevice){
            editor.putBoolean("isRegisterDevice", true);
            editor.apply();
            FirebaseMessaging.getInstance().unsubscribeFromTopic("unknownDeviceEn");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("unknownDeviceId");
            if (getResources().getString(R.string.lang_setting).equalsIgnoreCase("Id")){
                FirebaseMessaging.getInstance().subscribeToTopic("beforeSalesId");
            }else{
                FirebaseMessaging.getInstance().subscribeToTopic("beforeSalesEn");
            }
        }

        // The default is true, so the event is skipped when the key is absent. It is logged, and
        // the flag set, only when a false value has been stored under this key.
        boolean alreadyFirstFirstLoginScreen = sp.getBoolean("already_first_first_login_screen", true);
        if (!alreadyFirstFirstLoginScreen) {
            editor.putBoolean("already_first_first_login_screen", true);
            editor.apply();
            try {
                analytics.logEvent("first_time_login_screen", null);
            } catch (Exception exx) {
                Log.e(TAG, "Firebase Analytics Error : " + exx.getMessage());
            }
        }

        // When a salesman device is loaded, the store icon changes and the warehouse row shows
        // that device's warehouse name.
        if (app.loadSalesmanDevice() != null) {

            ImageView storeImage = (ImageView) findViewById(R.id.image_login_store);
            ImageView warehouseImage = (ImageView) findViewById(R.id.image_login_warehouse);
            TextView warehouseText = (TextView) findViewById(R.id.text_login_warehouse);

            storeImage.setImageResource(R.drawable.ic_bike);
            warehouseImage.setVisibility(View.VISIBLE);
            warehouseText.setVisibility(View.VISIBLE);

            warehouseText.setText(app.loadSalesmanDevice().getWhs().getName());

        }
    }

    @Override
    protected void onResume() {
        // Brings the progress indicator back in line with the user fragment. If a user lookup is
        // still running, for instance after the activity was recreated, the spinner is shown
        // again; otherwise any leftover spinner is dismissed.
        super.onResume();
        UserRestFragment userRestFragment = (UserRestFragment) getFragmentManager().findFragmentByTag("USER_FRAGMENT");
        if (userRestFragment != null) {
            if (userRestFragment.isRunning()) {
                showProgress();
            } else {
                dismissProgress();
            }
        }
        // Registered on every resume; trialUpdateReceiver already exists because onCreate always
        // runs before onResume.
        LocalBroadcastManager.getInstance(this).registerReceiver(trialUpdateReceiver,
                new IntentFilter("com.rallalin.ireappro.TRIALUPDATE_BROADCAST"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(trialUpdateReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds the unregister, attendance and web-link entries handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case starts its action and then falls through to the superclass call; no case
        // returns true itself. The unregister dialog gets this activity as its listener, and
        // unregister() below forwards the confirmation to the fragment.
        switch(item.getItemId()) {
            case R.id.action_unregister:
                UnregisterDialog unregisterDialog = new UnregisterDialog(this, app, this);
                unregisterDialog.show();
                break;
            case R.id.action_attendance:
                openAttendance();
                break;
            case R.id.action_gotowebsite:
                String url = ApiUrls.baseUrl + "pro.pos.example";
                Intent browseIntent = new Intent(Intent.ACTION_VIEW);
                browseIntent.setData(Uri.parse(url));
                startActivity(browseIntent);
                break;
            case R.id.action_aboutireap:
                Intent browseIntentAbout = new Intent(Intent.ACTION_VIEW);
                browseIntentAbout.setData(Uri.parse("http://www.pos.example"));
                startActivity(browseIntentAbout);
                break;
            case R.id.action_forgotpassword:
                String urlForgot = ApiUrls.baseUrl + "pro.pos.example/forget";
                Intent browseIntentForgot = new Intent(Intent.ACTION_VIEW);
                browseIntentForgot.setData(Uri.parse(urlForgot));
                startActivity(browseIntentForgot);
                break;
            case R.id.action_help:
                Intent browseIntentHelp = new Intent(Intent.ACTION_VIEW);
                browseIntentHelp.setData(Uri.parse("http://www.pos.example/en/how-to-pos-pro/"));
                startActivity(browseIntentHelp);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills in the server host label, then hides the whole row.
     */
    private void setupServerView() {
        serverLayout = (LinearLayout) findViewById(R.id.server);
        serverLocationText = (TextView) findViewById(R.id.server_location);
        serverLocationText.setText("pro.pos.example");
        serverLayout.setVisibility(View.GONE);
    }

    /**
     * Shows free and total RAM in MB by dividing byte counts by 1048576 (1024 × 1024). For
     * example, 3221225472 free bytes show as 3072. At 200 MB free or less, the free figure turns
     * red. The format strings supply the spacing and closing parenthesis that the layout expects.
     */
    private void showMemoryUsage() {
        TextView memoryTextView = (TextView) findViewById(R.id.memory_usage);
        TextView memoryTotalTextView = (TextView) findViewById(R.id.memory_total);
        ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        long availableMegs = memInfo.availMem / 1048576L;
        long totalMem = memInfo.totalMem / 1048576L;
        memoryTextView.setText(String.format("%d ", availableMegs));
        memoryTotalTextView.setText(String.format("/ %d MB)", totalMem));

        if (availableMegs <= 200) {
            memoryTextView.setTextColor(getResources().getColor(R.color.red_light));
        }
    }


    /**
     * Opens the extension dialog with the latest stored expiry, truncated to start of day, and
     * serverDate. Nothing opens when no purchase record exists. Callers make sure serverDate is
     * set first and fetch it with type 2 when it is missing.
     */
    private void showInAppExtendDialog() {
        InAppPurchase currentPurchase = dataManager.srDao.findLatest();
        if (currentPurchase != null) {
            Date activeUntilDate = AppUtils.startOfDay(currentPurchase.getActiveUntil()).getTime();
            SubscriptionDialog expiredDialog = new SubscriptionDialog(this, app, activeUntilDate, this, serverDate);
            expiredDialog.show();
        }
    }

    /**
     * Colours the expiry label by comparing midnight of the expiry day with midnight of today
     * (server time, or device time while serverDate is null). Seven or more days ahead is blue,
     * zero to six days is yellow, and past expiry is red. Example: expiring tomorrow gives
     * 86400000 ms, which is yellow; expired yesterday gives a negative difference, which is red.
     */
    private void updateActiveDateColor(Date activeUntil) {
        Calendar activeUntilCal = Calendar.getInstance();
        activeUntilCal.setTime(activeUntil);
        activeUntilCal.set(Calendar.HOUR_OF_DAY, 0);
        activeUntilCal.set(Calendar.MINUTE, 0);
        activeUntilCal.set(Calendar.SECOND, 0);
        activeUntilCal.set(Calendar.MILLISECOND, 0);

        Calendar nowCal = Calendar.getInstance();
        if (serverDate != null) {
            nowCal.setTime(serverDate);
        } else {
            nowCal.setTime(new Date());
        }
        nowCal.set(Calendar.HOUR_OF_DAY, 0);
        nowCal.set(Calendar.MINUTE, 0);
        nowCal.set(Calendar.SECOND, 0);
        nowCal.set(Calendar.MILLISECOND, 0);

        long millisDiff = activeUntilCal.getTimeInMillis() - nowCal.getTimeInMillis();
        if (millisDiff >= 0) {
            // seven days in milliseconds
            if (millisDiff >= 604800000L) {
                activeDateText.setTextColor(getResources().getColor(R.color.blue_light));
            } else {
                activeDateText.setTextColor(getResources().getColor(R.color.yellow_light));
            }
        } else {
            activeDateText.setTextColor(getResources().getColor(R.color.red_light));
        }
    }

     /**
      * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
      * framework treats the device as having no hardware menu key. Any reflection failure is
      * printed and otherwise ignored.
      */
     private void disablePermanentMenuKey(){
         try{
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if(menuKeyField != null){
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Raises the stored count of successful logins by one and resets youtube_already_played to
     * false on every login. Any preference failure is logged and the count stays as it was.
     */
    private void incrementLoginSuccess() {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int loginSuccessCount = sp.getInt("loginSuccess", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("loginSuccess", loginSuccessCount + 1);
            editor.putBoolean("youtube_already_played", false);
            editor.apply();
            editor.commit();
        } catch (Exception ex) {
            Log.e(getClass().getName(), "failed increment login success");
        }
    }

    /**
     * Returns the stored count, or 0 when none is stored or reading fails. openWhatsAppHelp uses 0
     * to choose the introduction message.
     */
    private int getLoginSuccessCount() {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int loginSuccessCount = sp.getInt("loginSuccess", 0);
            return loginSuccessCount;
        } catch (Exception ex) {
            Log.e(TAG, "failed retrieving login success counter");
        }
        return 0;
    }

    /**
     * Entry point of the login button. It asks the connectivity fragment to check the network, and
     * the answer arrives in onConnectionChecked; without the fragment, nothing happens.
     */
    private void retryConnection() {
        ConnectivityFragment connectivityFragment
                = (ConnectivityFragment) getFragmentManager().findFragmentByTag("connectionFragment");
        if (connectivityFragment != null) {
            connectivityFragment.checkConnection();
        }
    }

    /**
     * Local login path, reached when the device is offline, when the server device lookup failed,
     * or when the store matched. The checks run in this order: suspended company, empty email,
     * expired subscription, then the cached user. A confirmed, not-deleted user listed for this
     * store with a matching password hash goes to MainActivity. Other cached states either ask the
     * server straight away or show a message whose button does, and the answer lands in
     * onFindResult.
     */
    private void attemptLogin() {

        // The company status is the first gate, so a suspended company cannot log in even with
        // valid credentials.
        Company company = dataManager.companyDao.getCompany();
        Log.d(TAG, "company status: " + company.getStatus());
        if ("SUSPENDED".equals(company.getStatus())) {
            showAlert(TAG, getString(R.string.error_company_suspended));
            return;
        }

        String emailText = this.emailInput.getText().toString();
        if (emailText.isEmpty()) {
            Toast.makeText(LoginActivity.this, R.string.error_login_user_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // check license ....
        if (!isSubscriptionActive()) {
            // An expired subscription blocks login before any user is looked up; the check is the
            // inclusive one in isSubscriptionActive.
            showAlert(TAG, getString(R.string.text_extend_msg));
        } else {
            User user = dataManager.userDao.getUserByEmail(emailText, true);
            // Only a cached user with status CONFIRMED is checked locally. An unknown or
            // unconfirmed email goes straight to the server lookup in the final else.
            if (user != null && "CONFIRMED".equals(user.getStatus())) {
                // A deleted cached user is not refused outright: the message's button queries the
                // server again, and onFindResult decides with the server copy.
                if (user.isDeleted()) {
                    AppUtils.showMessageWithButton(LoginActivity.this, this.getResources()
                            .getString(R.string.error_login_invalid_and_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserRestFragment fragment = (UserRestFragment) getFragmentManager()
                                    .findFragmentByTag("USER_FRAGMENT");
                            if (fragment != null) {
                                fragment.findUser(emailInput.getText().toString(), true);
                            }
                        }
                    });
                } else {
                    boolean isStoreExist = user.isStoreExist(app.getDevice().getStore());
                    if (isStoreExist) {
                        // The typed password is hashed with ApiUrls.hashPassword and compared with
                        // the stored hash; a null stored password always fails.
                        String encryptedPassword = ApiUrls.hashPassword(passwordInput.getText().toString());
                        if (user.getPassword() != null && user.getPassword().equals(encryptedPassword)) {
                            // Sets the logged-in user and resets every working date the
                            // application holds to now, so the following screens start from today.
                            app.setLoggedInUser(user);
                            app.setEndDate(new Date());
                            app.setDueDate(new Date());
                            app.setStartDate(new Date());
                            app.setPostDate(new Date());
                            app.setIssueDate(new Date());
                            app.setReceivedDate(new Date());
                            app.setShipDate(new Date());
                            app.setOrderDate(new Date());
                            app.setTransactionDate(new Date());
                            // An unchecked box stores an empty string, which onCreate reads as no
                            // remembered user.
                            if (rememberCheckBox.isChecked()) {
                                saveRememberedUserId(emailInput.getText().toString());
                            } else {
                                saveRememberedUserId("");
                            }
                            ApiUrls.sendLog(LoginActivity.this, SalesFilter.getInstance().getReference(),
                                    "INFO", "User: " + user.getEmail() + " logged in");

                            // The counter and the first-success analytics event repeat the steps
                            // in onFindResult; keep the two login paths in step when changing
                            // either one.
                            incrementLoginSuccess();

                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                            SharedPreferences.Editor editor = sp.edit();
                            // Same default-true pattern as the first-screen flag: the event fires
                            // only when false has been stored.
                            boolean alreadyFirstLoginSuccess = sp.getBoolean("already_first_login_success", true);
                            if (!alreadyFirstLoginSuccess) {
                                editor.putBoolean("already_first_login_success", true);
                                editor.apply();
                                try {
                                    analytics.logEvent("first_time_login_success", null);
                                } catch (Exception exx) {
                                    Log.e(TAG, "Firebase Analytics Error : " + exx.getMessage());
                                }
                            }

                            // finish() removes the login screen, so pressing back in MainActivity
                            // does not return here.
                            Intent i = new Intent(this, MainActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            // A password that does not match the cache leads, on confirmation, to
                            // a server lookup. onFindResult then checks the typed password against
                            // the server's copy of the user.
                            AppUtils.showMessageWithButton(LoginActivity.this, this.getResources().getString(R.string.error_login_invalid_and_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UserRestFragment fragment = (UserRestFragment) getFragmentManager().findFragmentByTag("USER_FRAGMENT");
                                    if (fragment != null) {
                                        fragment.findUser(emailInput.getText().toString(), true);
                                    }
                                }
                            });
                        }
                    } else {
                        // A store not listed for the cached user also retries through the server,
                        // and onFindResult checks the store again against the returned user.
                        AppUtils.showMessageWithButton(LoginActivity.this, this.getResources().getString(R.string.error_login_store_notlisted_and_retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserRestFragment fragment = (UserRestFragment) getFragmentManager().findFragmentByTag("USER_FRAGMENT");
                                if (fragment != null) {
                                    fragment.findUser(emailInput.getText().toString(), true);
                                }
                            }
                        });
                    }
                }
            } else {
                // With no confirmed cached user, the server is queried directly and the answer
                // comes back through onFindResult.
                final UserRestFragment userFragment = (UserRestFragment) getFragmentManager().findFragmentByTag("USER_FRAGMENT");
                if (userFragment != null) {
                    userFragment.findUser(emailInput.getText().toString(), true);
                }
            }
        }
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        dismissProgress();
        if (errorInfo != null) {
            showErrorAlert(TAG, errorInfo);
        } else {
            AppUtils.showMessage(this, getResources().getString(R.string.device_not_found, SalesFilter.getInstance().getReference()));
        }
    }

    @Override
    public void onUpdateResult(ErrorInfo errorInfo, User user) {

    }

    @Override
    public void onFindResult(ErrorInfo errorInfo, User user) {

        dismissProgress();

        if (errorInfo != null) {
            showErrorAlert(TAG, errorInfo);
        } else {
            if (user != null && "CONFIRMED".equals(user.getStatus()) ) {
                String encryptedPassword = ApiUrls.hashPassword(passwordInput.getText().toString());
                if (user.isStoreExist( app.getDevice().getStore() ) ) {

                    if (user.getPassword() != null && user.getPassword().equals(encryptedPassword)) {
                        // Upsert by id: an existing row is updated with the server copy; otherwise
                        // the user is inserted.
                        User found = dataManager.userDao.getUserById(user.getId(), false);
                        if (found != null) {
                            dataManager.userDao.updateUser(user);
                        } else {
                            dataManager.userDao.insertUser(user);
                            Log.i(TAG, "new user created");
                        }
                        app.setLoggedInUser(user);
                        app.setEndDate(new Date());
                        app.setDueDate(new Date());
                        app.setStartDate(new Date());
                        app.setPostDate(new Date());
                        app.setIssueDate(new Date());
                        app.setReceivedDate(new Date());
                        app.setShipDate(new Date());
                        app.setOrderDate(new Date());
                        app.setTransactionDate(new Date());
                        if (rememberCheckBox.isChecked()) {
                            saveRememberedUserId(emailInput.getText().toString());
                        } else {
                            saveRememberedUserId("");
                        }

                        try {
                            ApiUrls.sendLog(LoginActivity.this, SalesFilter.getInstance().getReference(),
                                    "INFO", "User: " + user.getEmail() + " logged in");
                        } catch (Exception e) {

                        }

                        incrementLoginSuccess();

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = sp.edit();
                        boolean alreadyFirstLoginSuccess = sp.getBoolean("already_first_login_success", true);
                        if (!alreadyFirstLoginSuccess) {
                            editor.putBoolean("already_first_login_success", true);
                            editor.apply();
                            try {
                                analytics.logEvent("first_time_login_success", null);
                            } catch (Exception exx) {
                                Log.e(TAG, "Firebase Analytics Error : " + exx.getMessage());
                            }
                        }

                        Intent i = new Intent(this, MainActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        Toast.makeText(LoginActivity.this, R.string.error_login_password_incorrect, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, R.string.error_login_store_notlisted, Toast.LENGTH_SHORT).show();
                }
            } else if (user != null && "NEW".equals(user.getStatus())) {
                AppUtils.showMessage(this, getString(R.string.error_user_unconfirmed));
            } else {
                AppUtils.showMessage(this, getString(R.string.error_login_email_not_found));
            }
        }
    }

    @Override
    public void onSaveResult(ErrorInfo errorInfo, User user) {
        // not used
    }

    @Override
    public void onPostResult(ErrorInfo errorInfo, InAppPurchase currentPurchase) {
        if (errorInfo != null) {
            Log.e(TAG, "error happen: " + errorInfo.getCode());
            Log.e(TAG, errorInfo.getExceptionMessage());
        } else {
            Log.i(TAG, "purchase information sent successfully");
            if (currentPurchase != null) {
                InAppPurchase p = dataManager.srDao.findByCode(currentPurchase.getCode());
                if (p != null) {
                    dataManager.srDao.markSynced(p);
                }
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            if (sp.getBoolean("isTrialNewCompany", false)) {
                editor.putBoolean("isTrialNewCompany", false);
                editor.apply();
            }

        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Marks billing as unavailable; SubscribeDialog receives this flag the next time it is
        // opened.
        billingReady = false;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        // On a successful setup, the store is asked for in-app purchases it still holds. Each one
        // in state 1 (PURCHASED) is sent for server verification, which leads to onVerified and
        // consumption. Purchases in any other state are left alone.
        if (billingResult.getResponseCode() == 0) {
            Log.i(TAG, "billing setup finished, and OK");
            billingReady = true;

            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType("inapp").build();

            billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    if (billingResult.getResponseCode() == 0
                            && list != null) {
                        // list all unverified and not consumed purchases
                        // try to verify them
                        if (!list.isEmpty()) {
                            for (Purchase purchase : list) {
                                Log.d(TAG, "found purchase " + purchase.getProducts());
                                Log.d(TAG, "orderId: " + purchase.getOrderId());
                                if (purchase.getPurchaseState() == 1) {
                                    VerificationFragment verificationFragment = (VerificationFragment)
                                            getFragmentManager().findFragmentByTag("VERIFICATION_FRAGMENT");
                                    if (verificationFragment != null) {
                                        verificationFragment.verifyPurchase(purchase);
                                        Toast.makeText(LoginActivity.this, "Please wait ...", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }

                    }
                }
            });
        } else {
            Log.e(TAG, "billing setup not OK, message: " + billingResult.getResponseCode());
            Log.e(TAG, "billing setup not OK, message: " + billingResult.getDebugMessage());
            billingReady = false;
        }
    }

    /**
     * Pending purchases are enabled for one-time products, so a deferred payment reaches
     * onPurchasesUpdated in state 2 before it completes. startConnection reports back to
     * onBillingSetupFinished or onBillingServiceDisconnected.
     */
    public void initBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        billingClient.startConnection(this);
    }

    /**
     * Inclusive day check: returns true when today (server date, or device date while serverDate
     * is null, both at start of day) is on or before the expiry day. Example: expiry today gives
     * true; expiry yesterday gives false. It needs app.getInAppPurchase() to be set, which the
     * startup time fetch and the purchase and voucher paths do.
     */
    public boolean isSubscriptionActive() {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

        Date nowDate;
        if (serverDate != null) {
            nowDate = AppUtils.startOfDay(serverDate).getTime();
        } else {
            nowDate = AppUtils.startOfDay(new Date()).getTime();
        }

        Date activeUntilDate = AppUtils.startOfDay(
                app.getInAppPurchase().getActiveUntil()
        ).getTime();
        Log.d(TAG, "active until: " + dateFormat.format(activeUntilDate) );
        Log.d(TAG, "now: " + dateFormat.format(nowDate) );
        if (nowDate.before(activeUntilDate) || nowDate.equals(activeUntilDate)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Written with commit(), so the id is saved synchronously before MainActivity starts.
     */
    public void saveRememberedUserId(String userId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("rememberUserId", userId);
        editor.commit();
    }

    @Override
    public void onVoucherResult(ErrorInfo errorInfo, Voucher voucher) {
     dismissProgress();
     if (errorInfo != null) {
            if (errorInfo.getCode() == 400
                    && errorInfo.getExceptionMessage().contains("store with id:")) {
                AppUtils.showTitledMessage(this, getResources().getString(R.string.app_name),
                        getResources().getString(R.string.warning_store_not_found, app.getDevice().getStore().getName()));
            } else {
                showErrorAlert(TAG, errorInfo);
            }
            return;
        }

        if (voucher != null) {
            if (voucher.isOut() && !voucher.isUsed()) {
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                Date date = serverDate;
                InAppPurchase p = new InAppPurchase();
                // Same companyId-storeId-timestamp code format as purchase records, stamped with
                // serverDate.
                p.setCode(app.getDevice().getCompany().getId() + "-" + app.getDevice().getStore().getId() + "-" + dateFormat.format(date));
                p.setOrderId(voucher.getCode());
                p.setPurchaseDate(date);
                p.setApplyDate(date);

                InAppPurchase oldPurchase = app.getInAppPurchase();

                Date now = AppUtils.startOfDay(date).getTime();
                Date oldActiveUntill = AppUtils.startOfDay(oldPurchase.getActiveUntil()).getTime();
                Calendar cal = Calendar.getInstance();
                // Same base rule as purchases: the extension builds on the old expiry only while
                // today is strictly before that expiry day.
                if (now.before(oldActiveUntill)) {
                    cal.setTime(oldPurchase.getActiveUntil());
                } else {
                    cal.setTime(date);
                }
                // The voucher type serves as the month count. For example, type 6 on an expiry
                // still 20 days away ends six months after that expiry.
                cal.add(Calendar.MONTH, voucher.getType());
                Date activeUntil = cal.getTime();
                p.setActiveUntil(activeUntil);

                dataManager.srDao.insert(p);
                app.setInAppPurchase(p);

                final Date finalActiveUntill = p.getActiveUntil();
                DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
                activeDateText.setText(dateFormat2.format(finalActiveUntill));
                updateActiveDateColor(finalActiveUntill);

                RestInAppPurchaseFragment restInAppPurchaseFragment
                        = (RestInAppPurchaseFragment) getFragmentManager().findFragmentByTag("INAPP_FRAGMENT");
                if (restInAppPurchaseFragment != null) {
                    restInAppPurchaseFragment.postPurchase(p);
                }

                // The service receives the device reference, the voucher code and the new expiry
                // as epoch milliseconds.
                Intent intent = new Intent(LoginActivity.this, UpdateVoucherIntentService.class);
                intent.putExtra("KeyMobileId", SalesFilter.getInstance().getReference());
                intent.putExtra("KeyVoucherCode", voucher.getCode());
                intent.putExtra("KeyActiveUntil", activeUntil.getTime());
                startService(intent);

                showTitledAlert(TAG,
                        getString(R.string.voucher_complete_title),
                        getString(R.string.voucher_complete_msg)
                );

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sp.edit();
                // Clearing the trial flag ends the trial banners in ExpiryDialogRunnable and the
                // introduction text in openWhatsAppHelp.
                if (sp.getBoolean("isTrialNewCompany", false)) {
                    editor.putBoolean("isTrialNewCompany", false);
                    editor.apply();
                }

            } else if (voucher.isOut() && voucher.isUsed() && voucher.getStore() != null){
                // Shows the code, the store that used it and its apply day formatted as
                // yyyy-MM-dd.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                showAlert(TAG, getString(R.string.error_voucher_used,
                        voucher.getCode(),
                        voucher.getStore().getName(),
                        dateFormat.format(voucher.getApplyTime())));
                try {
                    ApiUrls.sendLog(this, SalesFilter.getInstance().getReference(),
                            "ERROR", "Invalid voucher, not out or has been used: " + voucher.getCode()
                                    + ", " + ApiUrls.getDeviceInfo());
                } catch (Exception ex) {
                }
            } else {
                // Covers vouchers that are not yet out, and used vouchers with no store recorded.
                showAlert(TAG, getString(R.string.error_voucher_invalid));
                try {
                    ApiUrls.sendLog(this, SalesFilter.getInstance().getReference(),
                            "ERROR", "Invalid voucher, not out or has been used: " + voucher.getCode()
                                    + ", " + ApiUrls.getDeviceInfo());
                } catch (Exception ex) {
                }
            }
        } else {
            showAlert(TAG, getString(R.string.error_voucher_invalid));
            try {
                ApiUrls.sendLog(this, SalesFilter.getInstance().getReference(),
                        "ERROR", "Voucher not found, " + ApiUrls.getDeviceInfo());
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onVoucherSubmitted(final String voucherCode) {
        Log.d(TAG, "entering voucher code");

        if (serverDate != null) {
            VoucherSearchFragment fragment
                    = (VoucherSearchFragment) getFragmentManager().findFragmentByTag("VOUCHER_FRAGMENT");
            if (fragment != null) {
                fragment.prepareSearch(voucherCode, app.getDevice().getStore().getId());
            }
        } else {
            this.voucherCode = voucherCode;
            FindTimeFragment findTimeFragment = (FindTimeFragment) getFragmentManager().findFragmentByTag("restTimeFragment");
            if (findTimeFragment != null) {
                findTimeFragment.fetchTime(1);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, List<Purchase> list) {
        // handles a finished purchase flow, successful or not
        if (billingResult.getResponseCode() == 0
                && list != null) {

            if (!list.isEmpty()) {
                Purchase purchase = list.get(0);

                if (purchase.getPurchaseState() == 1) {
                    // a new purchase happened, verify it
                    VerificationFragment verificationFragment = (VerificationFragment)
                            getFragmentManager().findFragmentByTag("VERIFICATION_FRAGMENT");
                    if (verificationFragment != null) {
                        verificationFragment.verifyPurchase(purchase);
                        Toast.makeText(LoginActivity.this, "Please wait ...", Toast.LENGTH_LONG).show();
                    }
                } else if (purchase.getPurchaseState() == 2) {
                    // purchase flow launched but not completed yet
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTitledAlert(TAG, "Pending Purchase", getString(R.string.pending_purchase));
                        }
                    });
                }
            }
        } else {
            // any other response code is treated as an error
            Log.d(TAG, "billing result: " + billingResult.getResponseCode());
            Log.d(TAG, "billing result: " + billingResult.getDebugMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert(TAG, getString(R.string.error_purchase));
                }
            });
            try {
                ApiUrls.sendLog(this, SalesFilter.getInstance().getReference(), "ERROR",
                        "Billing purchase flow response: " + billingResult.getResponseCode() + ", "
                                + "version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onPosition(int position) {
        Log.d(TAG, "returned from subscription dialog, selected: " + position);
        String skuToken = "";
        switch (position) {
            case 1:
                skuToken = "token1month";
                break;
            case 3:
                skuToken = "token3month";
                break;
            case 6:
                skuToken = "token6month";
                break;
            case 12:
                skuToken = "token12month";
                break;
        }

        List<QueryProductDetailsParams.Product> skuList = Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuToken)
                        .setProductType("inapp")
                        .build()
        );

        QueryProductDetailsParams skuDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(skuList)
                .build();

        billingClient.queryProductDetailsAsync(skuDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult detailsResult) {
                List<ProductDetails> list = detailsResult.getProductDetailsList();
                // An empty detail list launches nothing and shows no message.
                if (!list.isEmpty()) {
                    ProductDetails productDetails = list.get(0);
                    productDetails.getProductId();

                    List<BillingFlowParams.ProductDetailsParams> productList = Arrays.asList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productList)
                            .build();

                    // launch the billing flow
                    BillingResult result = billingClient.launchBillingFlow(LoginActivity.this,
                            billingFlowParams);

                    int responseCode = result.getResponseCode();
                    // A non-zero code means the payment sheet did not open, so the user is alerted
                    // and the code is logged remotely.
                    if (responseCode != 0) {
                        // the payment screen could not be launched
                        Log.e(TAG, "cannot launch billing screen, response: " + responseCode);
                        showAlert(TAG, getString(R.string.error_purchase));
                        try {
                            ApiUrls.sendLog(LoginActivity.this, SalesFilter.getInstance().getReference(),
                                    "ERROR", "Billing purchase flow response: " + responseCode
                                            + ", " + "version " + Build.VERSION.RELEASE + ", " + ApiUrls.getDeviceInfo());
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        });

    }

    private void openAttendance() {
        // Attendance can be opened without logging in; the origin extra is set to LOGIN.
        Intent intent = new Intent(this, AttendanceActivity.class);
        intent.putExtra("origin", "LOGIN");
        startActivity(intent);
    }

    private void showSubscribeDialog() {
        // The dialog gets billingReady as it is at opening time, with this activity as its
        // listener.
        SubscribeDialog dialog = new SubscribeDialog(this, billingReady, this);
        dialog.show();
    }

    /**
     * With no stored PENDING invoice, shows the payment option dialog, which needs a stored
     * purchase record for its expiry date. Otherwise it reopens the first pending invoice URL in
     * OneTimeXenditActivity, so that invoice can be paid instead of a new one being started.
     */
    private void handlePendingPayment() {
        List<XenditInvoice> invoices = dataManager.xenditInvoiceDao.findByStatus("PENDING");
        if (invoices.isEmpty()) {
            InAppPurchase purchase = dataManager.srDao.findLatest();
            if (purchase != null) {
                Date activeUntilDate = AppUtils.startOfDay(purchase.getActiveUntil()).getTime();
                XenditOptionDialog optionDialog = new XenditOptionDialog(this, app, activeUntilDate, this, serverDate);
                optionDialog.show();
            }
        } else {
            Intent intent = new Intent(this, OneTimeXenditActivity.class);
            intent.putExtra("invoice_url", invoices.get(0).getInvoice_url());
            startActivity(intent);
        }
    }

    @Override
    public void onOptionSelected(int option) {
        if (option == 1) {
            // extend subscription
            if (serverDate != null) {
                showInAppExtendDialog();
            } else {
                FindTimeFragment findTimeFragment = (FindTimeFragment) getFragmentManager().findFragmentByTag("restTimeFragment");
                if (findTimeFragment != null) {
                    findTimeFragment.fetchTime(2);
                }
            }
        } else if (option == 2) {
            VoucherDialog voucherDialog = new VoucherDialog(this, this);
            voucherDialog.show();
        } else if (option == 3) {
            // handle pending payment
            if (serverDate != null) {
                handlePendingPayment();
            } else {
                FindTimeFragment findTimeFragment = (FindTimeFragment) getFragmentManager().findFragmentByTag("restTimeFragment");
                if (findTimeFragment != null) {
                    findTimeFragment.fetchTime(3);
                }
            }
        }
    }

    @Override
    public void onVerified(ErrorInfo errorInfo, Purchase purchase, PurchaseInfo purchaseInfo) {
        dismissProgress();

        if (errorInfo != null) {
            showAlert(TAG, getString(R.string.error_payment_verification));
        } else {
            int extendMonths = 1;
            // Only the first product id of the purchase decides the month count.
            String product = purchase.getProducts().get(0);
            switch (product) {
                case "token1month":
                    extendMonths = 1;
                    break;
                case "token3month":
                    extendMonths = 3;
                    break;
                case "token6month":
                    extendMonths = 6;
                    break;
                case "token12month":
                    extendMonths = 12;
                    break;
            }

            // consume the purchase
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumePurchaseListener listener = new ConsumePurchaseListener(purchase, extendMonths);
            Log.d(TAG, "consuming purchased product: " + extendMonths + " month(s)");
            billingClient.consumeAsync(consumeParams, listener);

            showProgress();
        }
    }

    @Override
    public void onDeviceResult(ErrorInfo errorInfo, Device device) {
        dismissProgress();

        // if error found, let user in
        if (errorInfo != null) {
            attemptLogin();
        } else {
            if (device == null) {
                AppUtils.showMessage(LoginActivity.this, this.getResources().getString(R.string.message_store_not_found));
            } else {
                // check if current store match the one stored here
                if (device.getStore().getId() == app.getDevice().getStore().getId()) {
                    attemptLogin();
                } else {
                    AppUtils.showMessage(LoginActivity.this, this.getResources().getString(R.string.message_store_not_match));
                }
            }
        }
    }


    @Override
    public void onMonthsSelected(int months) {
        Log.d(TAG, "returned from option xendit dialog, selected: " + months);
        Intent intent = new Intent(this, OneTimeXenditActivity.class);
        intent.putExtra("month", months);
        startActivity(intent);
    }

    private void openWhatsAppHelp() {
        // Picks one of two support numbers using AppUtils.isBusinessHours and opens the chat link
        // in whatever app handles it. A new trial company with no successful login yet gets the
        // introduction text; everyone else gets the help text. The message resource is appended
        // directly after the number with no separator added here. If launching throws, the
        // exception message is shown as a toast.
        boolean businessHours = AppUtils.isBusinessHours((iReapApplication) getApplication() );
        String phone;
        if (businessHours) {
            phone = "+6200000000001";
        } else {
            phone = "+6200000000002";
        }

        String message;
        int count = getLoginSuccessCount();
        boolean isTrialNewCompany = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isTrialNewCompany", false);

        if (isTrialNewCompany && count == 0) {
            message = getResources().getString(R.string.bot_introduction);
        } else {
            message = getResources().getString(R.string.bot_need_help);
        }

        try {
            String url = "https://api.whatsapp.com/send?phone="+ phone + message;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception ex) {
            Toast.makeText(LoginActivity.this, String.valueOf(ex.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void unregister() {
        UnregisterFragment fragment = (UnregisterFragment) getFragmentManager().findFragmentByTag("UNREGISTER_FRAGMENT");
        if (fragment != null) {
            fragment.unregister();
        }
    }

    @Override
    public void onUnregistered(ErrorInfo errorInfo) {
        dismissProgress();

        if (errorInfo != null) {
            showErrorAlert(TAG, errorInfo);
        } else {

            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.text_unregister_menu);
            alertDialogBuilder.setMessage(R.string.text_unregister_complete);
            alertDialogBuilder.setPositiveButton(
                    R.string.button_unregister_closeapps,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );
            android.app.AlertDialog unregisterDialog = alertDialogBuilder.create();
            unregisterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            unregisterDialog.show();
        }
    }

    @Override
    public void onUpdateNeeded(final String updateUrl, final boolean isForceUpdate, final String changeLog) {

        String negativeStr = (isForceUpdate) ?
                this.getResources().getString(R.string.version_update_btn_negative_force) :
                this.getResources().getString(R.string.version_update_btn_negative);

        List<String> strings = new ArrayList<>(Arrays.asList(changeLog.split("<br>")));
        StringBuilder sb = new StringBuilder();
        for (String line : strings) {
            sb.append(line).append("\n");
        }

        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(this.getResources().getString(R.string.version_update_available))
                .setMessage(sb.toString())
                .setPositiveButton(this.getResources().getString(R.string.version_update_btn_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl(updateUrl);
                    } }).
                        setNegativeButton(negativeStr, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (isForceUpdate) {
                                    finish();
                                }
                            }
                        }).setCancelable(false).create();
        dialog.show();
    }

    @Override
    public void onUpdateSubscriptionPrice(List<SubscriptionPrice> subscriptionPriceList) {
        // replace the stored subscription prices with the new list
        dataManager.subscriptionPriceDao.deleteAll();
        for (SubscriptionPrice subsVer: subscriptionPriceList) {
            dataManager.subscriptionPriceDao.insert(subsVer);
        }
    }

    private void openUrl(String url){
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the URL open in a task of its own.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(myIntent);
    }

    /**
     * Converts dp to pixels by multiplying by the display density, for example 200 dp at density
     * 3.0 gives 600 px.
     */
    public float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * metrics.density;
    }

    @Override
    public void onRequestStarted(String currentRequest) {
        // no progress bar for the in-app purchase fragment, which runs in the background
        Log.d(TAG, "tag: " + currentRequest);
        if (!"INAPP_FRAGMENT".equals(currentRequest)
        ) {
            showProgress();
        }
    }

    @Override
    public void onSearchStarted(String tag) {
        onRequestStarted(tag);
    }

    @Override
    public void onCheckStarted(String tag) {
        onRequestStarted(tag);
    }

    /**
     * Reminder shown shortly after the startup time fetch, chosen by the days left until expiry,
     * with both days at start of day. A new trial company gets the full-screen banner at 13 days
     * left, the smaller banner at 12, and the expiry warning above 2. Any account gets the warning
     * at 2 days or fewer, and the extend message once expiry has passed. A non-trial account with
     * more than 2 days left sees nothing.
     */
    class ExpiryDialogRunnable implements Runnable {

        private Date expiryDate;

        private ExpiryDialogRunnable(Date expiryDate) {
            this.expiryDate = expiryDate;
        }

        @Override
        public void run() {
            Date now;
            if (serverDate != null) {
                now = AppUtils.startOfDay(serverDate).getTime();
            } else {
                now = AppUtils.startOfDay(new Date()).getTime();
            }
            Date activeUntil = AppUtils.startOfDay(expiryDate).getTime();
            Log.d(TAG, "now: " + now);
            Log.d(TAG, "activeUntil: " + activeUntil);

            // onVoucherResult and onPostResult clear this flag, so an account extended that way no
            // longer gets the trial banners.
            boolean isTrial = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getBoolean("isTrialNewCompany", false);

            if (now.before(activeUntil) || now.equals(activeUntil)) {
                long daysLeft = AppUtils.daysBetween(now, activeUntil);
                // A trial record created in onTimeReceived expires 13 days after it is created,
                // which is the count matched here on the creation day. The banners label the 13
                // and 12 branches as 14 and 13 days, just as the warnings show daysLeft + 1.
                if (isTrial && daysLeft == 13) {
                    final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(LoginActivity.this, R.style.CustomAlertDialogFreeTrial).create();
                    final View dialogLayout = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_ireap_free_trial_in_login, null);
                    ImageView bannerImage = (ImageView) dialogLayout.findViewById(R.id.banner_image);

                    if (getResources().getString(R.string.lang_setting).equalsIgnoreCase("Id")){
                        bannerImage.setImageResource(R.drawable.free_trial_14_days_id);
                    }else{
                        bannerImage.setImageResource(R.drawable.free_trial_14_days_en);
                    }

                    bannerImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    ImageView circleCross = (ImageView) dialogLayout.findViewById(R.id.circle_button);
                    circleCross.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.setView(dialogLayout);
                    dialog.setCancelable(true);
                    // Dims the background to 70%; the window is then sized to the full display so
                    // the banner fills the screen.
                    dialog.getWindow().setDimAmount(0.7f);

                    int width = getResources().getDisplayMetrics().widthPixels;
                    int height = getResources().getDisplayMetrics().heightPixels;

                    dialog.getWindow().setLayout(width, height);

                    // Shown after a further 1000 ms. If the activity's window is gone by then, for
                    // example because a login has already finished it, the BadTokenException is
                    // caught and the banner is skipped.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1000);

                } else if (isTrial && daysLeft == 12) {

                    final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(LoginActivity.this, R.style.CustomAlertDialogFreeTrial).create();
                    final View dialogLayout = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_ireap_free_trial_in_login, null);
                    ImageView bannerImage = (ImageView) dialogLayout.findViewById(R.id.banner_image);

                    if (getResources().getString(R.string.lang_setting).equalsIgnoreCase("Id")){
                        bannerImage.setImageResource(R.drawable.free_trial_13_days_id);
                    }else{
                        bannerImage.setImageResource(R.drawable.free_trial_13_days_en);
                    }

                    bannerImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    ImageView circleCross = (ImageView) dialogLayout.findViewById(R.id.circle_button);
                    circleCross.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.setView(dialogLayout);
                    dialog.setCancelable(true);
                    dialog.getWindow().setDimAmount(0.7f);

                    int width = getResources().getDisplayMetrics().widthPixels;
                    int height = getResources().getDisplayMetrics().heightPixels;

                    // Unlike the 14-day banner, this one takes 90% of the screen height, for
                    // example 1728 px on a 1920 px tall display.
                    dialog.getWindow().setLayout(width, (int)(height * 0.9));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1000);

                } else {
                    // The message counts today as well, showing daysLeft + 1; for example, 5 days
                    // left reads as 6.
                    if (isTrial && daysLeft > 2) {
                        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(LoginActivity.this, R.style.CustomAlertDialog).create();
                        final View dialogLayout = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_warning_subscription_expire, null);
                        Button btnPositive = (Button) dialogLayout.findViewById(R.id.positive_button);
                        Button btnNegative = (Button) dialogLayout.findViewById(R.id.negative_button);

                        TextView title = (TextView) dialogLayout.findViewById(R.id.title);
                        TextView message = (TextView) dialogLayout.findViewById(R.id.message);

                        title.setText(getString(R.string.app_name));
                        message.setText(getString(R.string.warning_subscription_expire, String.valueOf(daysLeft + 1)));

                        dialog.setView(dialogLayout);
                        // Not cancellable: the user must pick subscribe, which opens
                        // SubscribeInAppActivity, or OK.
                        dialog.setCancelable(false);

                        btnPositive.setText(LoginActivity.this.getString(R.string.text_subscribe_title));
                        btnPositive.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(LoginActivity.this, SubscribeInAppActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });

                        btnNegative.setText(LoginActivity.this.getString(R.string.ok));
                        btnNegative.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                    } else if (daysLeft <= 2) {
                        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(LoginActivity.this, R.style.CustomAlertDialog).create();
                        final View dialogLayout = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_warning_subscription_expire, null);
                        Button btnPositive = (Button) dialogLayout.findViewById(R.id.positive_button);
                        Button btnNegative = (Button) dialogLayout.findViewById(R.id.negative_button);
                        TextView title = (TextView) dialogLayout.findViewById(R.id.title);
                        TextView message = (TextView) dialogLayout.findViewById(R.id.message);
                        title.setText(getString(R.string.app_name));
                        message.setText(getString(R.string.warning_subscription_expire, String.valueOf(daysLeft + 1)));

                        dialog.setView(dialogLayout);
                        dialog.setCancelable(false);
                        btnPositive.setText(LoginActivity.this.getString(R.string.text_subscribe_title));
                        btnPositive.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(LoginActivity.this, SubscribeInAppActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        btnNegative.setText(LoginActivity.this.getString(R.string.ok));
                        btnNegative.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            } else {
                // subscription already expired
                final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(LoginActivity.this, R.style.CustomAlertDialog).create();
                final View dialogLayout = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_warning_subscription_expire, null);
                Button btnPositive = (Button) dialogLayout.findViewById(R.id.positive_button);
                Button btnNegative = (Button) dialogLayout.findViewById(R.id.negative_button);
                TextView title = (TextView) dialogLayout.findViewById(R.id.title);
                TextView message = (TextView) dialogLayout.findViewById(R.id.message);
                title.setText(getString(R.string.app_name));
                // Uses the same extend message that attemptLogin shows when it blocks an expired
                // login.
                message.setText(getString(R.string.text_extend_msg));

                dialog.setView(dialogLayout);
                dialog.setCancelable(false);
                btnPositive.setText(LoginActivity.this.getString(R.string.text_subscribe_title));
                btnPositive.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LoginActivity.this, SubscribeInAppActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                btnNegative.setText(LoginActivity.this.getString(R.string.ok));
                btnNegative.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onTimeReceived(ErrorInfo errorInfo, Long serverDateMillis, int fetchType) {
        dismissProgress();

        switch (fetchType) {
            case 0:
                if (errorInfo == null) {
                    // A null or zero reply falls back to the device clock so startup can go on
                    // without the server.
                    if (serverDateMillis == null || serverDateMillis == 0l) {
                        this.serverDate = new Date();
                    } else {
                        this.serverDate = millisToDate(serverDateMillis);
                    }
                } else {
                    this.serverDate = new Date();
                }

                InAppPurchase currentPurchase = dataManager.srDao.findLatest();
                // With no purchase record stored, a trial record is created. It expires 13 days
                // after the server time, has order id TRIAL and the usual company-store-timestamp
                // code, and TrialPurchaseService is started with that code.
                if (currentPurchase == null) {
                    DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    Date date = this.serverDate;
                    currentPurchase = new InAppPurchase();
                    String code = app.getDevice().getCompany().getId() + "-" + app.getDevice().getStore().getId() + "-" + dateFormat.format(date);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.DAY_OF_MONTH, 13); //Add 13 days
                    Date activeUntil = cal.getTime();

                    currentPurchase.setCode(code);
                    currentPurchase.setPurchaseDate(date);
                    currentPurchase.setApplyDate(date);
                    currentPurchase.setActiveUntil(activeUntil);
                    currentPurchase.setOrderId("TRIAL");

                    dataManager.srDao.insert(currentPurchase);

                    Intent intent = new Intent(this, TrialPurchaseService.class);
                    intent.putExtra("purchaseCode", currentPurchase.getCode());
                    startService(intent);
                }

                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                activeDateText.setText(dateFormat.format(currentPurchase.getActiveUntil()));
                // Setting the application's purchase here is what isSubscriptionActive reads, so
                // attemptLogin depends on this fetch having completed.
                app.setInAppPurchase(currentPurchase);
                updateActiveDateColor(currentPurchase.getActiveUntil());

                // The reminder runs 500 ms later on the main thread; its banners add their own
                // 1000 ms delay.
                new Handler().postDelayed(new ExpiryDialogRunnable(currentPurchase.getActiveUntil()), 500);

                break;
            case 1:
                if (errorInfo == null) {
                    if ((serverDateMillis == null) || (serverDateMillis.longValue() == 0l)) {
                        return;
                    } else {
                        this.serverDate = millisToDate(serverDateMillis);
                        VoucherSearchFragment fragment
                                = (VoucherSearchFragment) getFragmentManager().findFragmentByTag("VOUCHER_FRAGMENT");
                        if (fragment != null) {
                            fragment.prepareSearch(voucherCode, app.getDevice().getStore().getId());
                        }
                    }
                } else {
                    if (errorInfo.getCode() == 0) {// no internet connection
                        showAlert(TAG, getString(R.string.msg_subscribe_must_online));
                    } else {
                        // Any server error other than code 0 is shown with its details.
                        showErrorAlert(TAG, errorInfo);
                    }
                }
                break;
            case 2:
                if (errorInfo == null) {
                    if ((serverDateMillis == null) || (serverDateMillis.longValue() == 0l)) {
                        return;
                    } else {
                        this.serverDate = millisToDate(serverDateMillis);
                        showInAppExtendDialog();
                    }
                } else {
                    if (errorInfo.getCode() == 0) {// no internet connection
                        showAlert(TAG, getString(R.string.msg_subscribe_must_online));
                    } else {
                        showErrorAlert(TAG, errorInfo);
                    }
                }
                break;
        }

    }

    @Override
    public void onConnectionChecked(Boolean isConnected) {
        dismissProgress();

        if (isConnected.booleanValue()) {
            DeviceLookupFragment deviceFragment
                    = (DeviceLookupFragment) getFragmentManager().findFragmentByTag("DeviceFragment");
            if (deviceFragment != null && !deviceFragment.isSearching()) {
                deviceFragment.searchDevice(SalesFilter.getInstance().getReference());
            }
        } else {
            attemptLogin();
        }
    }

    /**
     * The Date returned holds the same instant as millis; the default zone and English locale only
     * shape the Calendar's fields and do not shift the value.
     */
    private Date millisToDate(long millis) {
        TimeZone tz = TimeZone.getDefault();
        Calendar c = Calendar.getInstance(Locale.ENGLISH);
        c.setTimeZone(tz);
        c.setTimeInMillis(millis);
        return c.getTime();
    }
}
