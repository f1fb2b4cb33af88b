/*
 * Runs a one-time subscription payment. onStart builds an invoice for the requested month count
 * and asks the invoice fragment to create it. onInvoiceCreated stores the invoice and loads its
 * payment page in the WebView. A local broadcast carrying an invoice id and status then updates
 * the stored invoice and records a purchase that extends the active-until date. The purchase is
 * posted through the second fragment, and its result arrives in onPostResult. The receiver is
 * built in onCreate, registered in onResume and unregistered in onDestroy.
 */
package com.rallalin.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rallalin.ireappro.LoginActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.model.XenditInvoice;

import com.rallalin.ireappro.utils.SubscriptionWebViewClient;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.rest.RestInAppPurchaseFragment;
import app.rest.XenditInvoiceFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class OneTimeXenditActivity extends Activity
    implements
        XenditInvoiceFragment.InvoiceCallback,
        RestInAppPurchaseFragment.InAppPurchaseListener {

    private WebView webView = null;
    private AppDatabase billingManager;
    private iReapApplication app;
    /**
     * Subscription length in months, 1 unless the launch intent carries a 'month' extra. It
     * selects the IDR price and the invoice description, is appended to the order id, and is the
     * number of months added to the active-until date.
     */
    private int month = 1;
    private ProgressBar progressBar;


    private BroadcastReceiver paymentReceiver;

    /**
     * Result from the invoice fragment. On success the invoice is saved locally before its payment
     * URL loads, so the later status broadcast can find it by id.
     */
    @Override
    public void onInvoiceCreated(ErrorInfo error, XenditInvoice invoice) {
        progressBar.setVisibility(View.GONE);

        if(error!=null) {
            Toast.makeText(this, error.getInternalMessage(),
                    Toast.LENGTH_LONG).show();
        }
        else {
            billingManager.xenditInvoiceDao.insert(invoice);
            webView.loadUrl(invoice.getInvoice_url());
         }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_one_time_xendit);

        webView = (WebView)findViewById(R.id.webview);

        billingManager = AppDatabase.getInstance(this);
        app = (iReapApplication) this.getApplication();
        WebSettings webSettings = webView.getSettings();
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        webSettings.setJavaScriptEnabled(true);
        SubscriptionWebViewClient webViewClient = new SubscriptionWebViewClient(this);

        webView.setWebViewClient(webViewClient);

        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            if(extras.containsKey("month")) {
                this.month = extras.getInt("month");
            }
        }

        // Both fragments are looked up by tag before adding, so an activity that is created again
        // reuses them instead of adding duplicates. The same tags are used later to fetch them.
        XenditInvoiceFragment fragment = (XenditInvoiceFragment) getFragmentManager()
                .findFragmentByTag("XENDIT_FRAGMENT");
        if (fragment == null) {
            // The Fragment doesn't exist; create a new one
            fragment = XenditInvoiceFragment.newInstance("XENDIT_FRAGMENT");
            getFragmentManager().beginTransaction().add(fragment,
                    "XENDIT_FRAGMENT").commit();
        }

        RestInAppPurchaseFragment fragment1 = (RestInAppPurchaseFragment)
                getFragmentManager().findFragmentByTag("INAPP_FRAGMENT");

        if(fragment1==null) {
            // The Fragment doesn't exist; create a new one
            fragment1 = RestInAppPurchaseFragment.newInstance("INAPP_FRAGMENT");
            getFragmentManager().beginTransaction().add(fragment1,
                    "INAPP_FRAGMENT").commit();
        }

        // The receiver acts only when both 'id' and 'status' extras are present. It reads the
        // invoice back after updating its status, so recordInvoicePurchase receives the stored
        // record.
        this.paymentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras()!=null) {
                    if(intent.getExtras().containsKey("id")&&
                        intent.getExtras().containsKey("status")) {

                        String xendit_id = intent.getExtras().getString("id");
                        String status = intent.getExtras().getString("status");

                        billingManager.xenditInvoiceDao.updateStatus(xendit_id, status);

                        XenditInvoice invoice = billingManager.xenditInvoiceDao.findById(xendit_id);

                        recordInvoicePurchase(invoice);
                    }
                }
            }
        };

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration done in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paymentReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(paymentReceiver,
                       new IntentFilter("payment_xendit_notification"));
    }

    /**
     * On each start with a 'month' extra, a new invoice with a fresh random external id is
     * requested. The request is skipped when the fragment is missing or reports isPending().
     */
    @Override
    protected void onStart() {
        super.onStart();

        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            if(extras.containsKey("month")) {
                this.month = extras.getInt("month");
                XenditInvoice invoice = new XenditInvoice();
                invoice.setExternal_id(UUID.randomUUID().toString());
                invoice.setPayer_email(billingManager.userDao.getAdminUser().getEmail());

                // The amount is the stored IDR price for this month count, narrowed to int by the
                // cast.
                invoice.setAmount((int)billingManager.subscriptionPriceDao.findPrice("IDR", this.month).getPrice());

                // Only 1, 3, 6 and 12 months get a description; any other count leaves it unset.
                if(month==1)
                    invoice.setDescription("iReap POS PRO Subscription Voucher (1 Months)");
                else if(month==3)
                    invoice.setDescription("iReap POS PRO Subscription Voucher (3 Months)");
                else if(month==6)
                    invoice.setDescription("iReap POS PRO Subscription Voucher (6 Months)");
                else if(month==12)
                    invoice.setDescription("iReap POS PRO Subscription Voucher (12 Months)");

                XenditInvoiceFragment fragment = (XenditInvoiceFragment) getFragmentManager()
                        .findFragmentByTag("XENDIT_FRAGMENT");

                if (fragment != null && !fragment.isPending()) {
                    fragment.createInvoice(invoice);

                    Toast.makeText(this, "Please wait ...", Toast.LENGTH_LONG).show();
                }
            }
            else if(extras.containsKey("invoice_url")){
                 String url  = extras.getString("invoice_url");
                 webView.loadUrl(url);
            }
        }
    }

    /**
     * Result of postPurchase. On success the app returns to LoginActivity with
     * FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing LoginActivity in the
     * task.
     */
    @Override
    public void onPostResult(ErrorInfo error, InAppPurchase purchase) {
        progressBar.setVisibility(View.GONE);

        if(error!=null) {
            Toast.makeText(this, error.getInternalMessage(),
                    Toast.LENGTH_LONG).show();
        }
        else {

            Toast.makeText(this, "Purchase saved", Toast.LENGTH_LONG).show();

            Intent myIntent = new Intent(this, LoginActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(myIntent);

        }
    }

    /**
     * Both result callbacks hide the bar again.
     */
    @Override
    public void onRequestStarted(String tag) {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void recordInvoicePurchase(XenditInvoice invoice) {
        // Stores a purchase for the paid invoice locally and hands it to the in-app purchase fragment.

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date now  = new Date();
        InAppPurchase purchase = new InAppPurchase();
        // The code is company id, store id and the millisecond timestamp. For example, company 5
        // and store 2 give "5-2-" followed by the 17-digit yyyyMMddHHmmssSSS time.
        purchase.setCode(""+this.app.getDevice().getCompany().getId()+
                "-"+this.app.getDevice().getStore().getId()+"-"+sdf.format(now));
        // Example: invoice id abc with 3 months gives order id abc-3.
        purchase.setOrderId(invoice.getId()+"-"+month);
        purchase.setPurchaseDate(now);
        purchase.setApplyDate(now);
        InAppPurchase prevPurchase = this.app.getInAppPurchase();

        Calendar cal = Calendar.getInstance();

        // Requires a previous purchase from the application, since its active-until is read.
        // Start-of-day values are compared: if the previous end falls on a later day than today,
        // the new months are added to it; otherwise they are added to now. So a subscription
        // ending today counts as ended. Example: the old end is day 20, today is day 10 and month
        // is 3, so the new end is day 20 three months later.
        if(AppUtils.startOfDay(now).getTime().before(
           AppUtils.startOfDay(prevPurchase.getActiveUntil()).getTime()))
            cal.setTime(prevPurchase.getActiveUntil());
        else
            cal.setTime(now);

        cal.add(Calendar.MONTH, month);

        purchase.setActiveUntil(cal.getTime());

        // Saved locally and set on the application before posting, so the local copy exists
        // whatever the post result is.
        billingManager.srDao.insert(purchase);

        app.setInAppPurchase(purchase);

        RestInAppPurchaseFragment fragment = (RestInAppPurchaseFragment)
                getFragmentManager().findFragmentByTag("INAPP_FRAGMENT");

        // Without the fragment the purchase stays local only and onPostResult is not reached.
        if(fragment!=null) {
            fragment.postPurchase(purchase);
        }
    }
}
