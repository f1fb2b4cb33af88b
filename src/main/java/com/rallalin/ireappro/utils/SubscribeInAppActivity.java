/*
 * Builds a Play Billing client when the screen is created and connects it at once. The button
 * opens a subscription dialog, and the dialog's choice arrives in onPosition, which queries the
 * matching product and opens the Play purchase screen. The purchase result comes back through
 * onPurchasesUpdated, which returns to the login screen on success. The connection callbacks only
 * log, so nothing here reconnects after a disconnect.
 */
package com.rallalin.ireappro.utils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.rallalin.ireappro.LoginActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.rest.BaseActivity;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.PositionListener;
import app.ui.SubscriptionDialog;

/**
 * The in-app (Google Play) way of SubscribeDialog as a screen, opened by the login's expiry
 * notices: the user picks 1, 3, 6 or 12 months and the Play purchase of token1month ...
 * token12month starts. A finished purchase goes back to the login, which verifies and consumes
 * the purchases it finds when it starts; anything else is reported as a purchase error.
 */
public class SubscribeInAppActivity extends BaseActivity implements PurchasesUpdatedListener,
        BillingClientStateListener, PositionListener {

    private static final String TAG = SubscribeInAppActivity.class.getSimpleName();

    /**
     * Created in onCreate, so onPosition and the purchase callbacks depend on onCreate having run
     * first.
     */
    private BillingClient billingClient;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_subscribe_in_app;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.text_subscribe_title);

        // setListener routes purchase results to onPurchasesUpdated; enabling pending one-time
        // purchases lets the library accept inapp products whose payment completes later.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        billingClient.startConnection(this);

        findViewById(R.id.button_subscribe_inapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The latest stored record's active-until time, cut to the start of its day, is
                // the date the dialog works from.
                Date activeUntilDate = AppUtils.startOfDay(AppDatabase.getInstance(SubscribeInAppActivity.this)
                        .srDao.findLatest().getActiveUntil()).getTime();
                // This activity is passed in as the PositionListener, so the user's choice in the
                // dialog arrives in onPosition.
                new SubscriptionDialog(SubscribeInAppActivity.this, (iReapApplication) getApplication(),
                        activeUntilDate, SubscribeInAppActivity.this, new Date()).show();
            }
        });
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.i(TAG, "billing setup finished, response: " + billingResult.getResponseCode());
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.i(TAG, "billing service disconnected");
    }

    @Override
    public void onPosition(int position) {
        // Turns the chosen month count into a product id; for example, position 3 gives
        // token3month, so the dialog must pass month counts rather than list indexes.
        String skuToken = "token" + position + "month";

        // Queries exactly one product by that id, using the one-time product type "inapp".
        QueryProductDetailsParams skuDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(Arrays.asList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuToken)
                        .setProductType("inapp")
                        .build()))
                .build();

        billingClient.queryProductDetailsAsync(skuDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult detailsResult) {
                List<ProductDetails> list = detailsResult.getProductDetailsList();
                int responseCode = billingResult.getResponseCode();
                // Only the first returned detail is used; an empty list skips the launch and falls
                // through to the error below, keeping the query's own response code.
                if (!list.isEmpty()) {
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Arrays.asList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(list.get(0))
                                    .build()))
                            .build();
                    // Replaces the query's code with the launch result, so the check below tests
                    // whether the purchase screen opened, where 0 means success.
                    responseCode = billingClient.launchBillingFlow(SubscribeInAppActivity.this, billingFlowParams).getResponseCode();
                }
                // Only the failure to open the purchase screen is handled here; the purchase's own
                // outcome arrives later in onPurchasesUpdated.
                if (list.isEmpty() || responseCode != 0) {
                    Log.e(TAG, "cannot launch billing screen, response: " + responseCode);
                    showPurchaseError();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Code 0 with at least one purchase counts as success; a cancelled or failed result, or a
        // null or empty list, shows the error.
        if (billingResult.getResponseCode() == 0 && list != null && !list.isEmpty()) {
            Intent intent = new Intent(this, LoginActivity.class);
            // CLEAR_TOP closes this screen and any others above an existing login in the task, so
            // the user lands back on the login.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Log.d(TAG, "billing result: " + billingResult.getResponseCode());
            showPurchaseError();
        }
    }

    private void showPurchaseError() {
        // The alert is posted with runOnUiThread so this method can be called from the billing
        // callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // TAG doubles as the alert's title.
                showAlert(TAG, getString(R.string.error_purchase));
            }
        });
    }
}
