/*
 * Routes navigation in the subscription web view. URLs containing the base URL plus the
 * place-order path show a dialog that cannot be cancelled; its OK button opens LoginActivity.
 * Other URLs on the buy path load inside the web view, and every other URL goes to an external
 * viewer through ACTION_VIEW.
 */
package com.rallalin.ireappro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallalin.ireappro.LoginActivity;
import com.rallalin.ireappro.R;

import app.ui.ApiUrls;

public class SubscriptionWebViewClient extends WebViewClient {
    private Activity activity;

    public SubscriptionWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String baseUrl = ApiUrls.baseUrl;
        if (url.indexOf(baseUrl + "shop.posvendor.example/buy/placeorder") > -1) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle("Retail Suite")
                    .setMessage(activity.getResources().getString(R.string.message_subscribe_complete_order))
                    .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent intentLogin = new Intent(activity, LoginActivity.class);
                            // If LoginActivity is already in the task's back stack, the activities
                            // above it are finished and it is brought to the front.
                            intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intentLogin);
                        }
                    });
            dialog.setCancelable(false);
            dialog.create().show();
            // The place-order page still loads in the WebView behind the dialog.
            return false;
        } else if (url.indexOf(baseUrl + "shop.posvendor.example/buy") > -1) {
            return false;
        } else {
            // Otherwise allow the OS to handle it
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
            return true;
        }
    }
}
