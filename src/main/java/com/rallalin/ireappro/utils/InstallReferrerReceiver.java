/*
 * When the install-referrer broadcast arrives, stores the current local time as str_time_download
 * in default preferences. It then queues cj_1_after_downloaded through CustomerJourneyService,
 * which forwards the key to CustomerJourneyReceiver for the first-download notification.
 */
package com.rallalin.ireappro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an action makes getAction() return null, and this comparison throws.
        if (intent.getAction().equalsIgnoreCase("com.android.vending.INSTALL_REFERRER")) {
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString("str_time_download", timeStamp).apply();
            Intent broadcastIntent4 = new Intent(context, CustomerJourneyService.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_1_after_downloaded");
            CustomerJourneyService.enqueueWork(context, broadcastIntent4);
        }
    }
}
