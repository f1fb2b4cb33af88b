/*
 * Turns a customer-journey broadcast into a Firebase Analytics event and, for three of the keys, a
 * local notification. onReceive reads the journey key from the intent extras and logs an event
 * with the same name. For cj_1, cj_2 and cj_3 it also picks the activity to open and sets
 * customerEventKey. It then looks up the title and body for that key in a JSON list from Firebase
 * Remote Config, chosen by the app's language resource, and passes them to showNotification, which
 * builds the channel, the PendingIntent and the notification. Any exception inside onReceive is
 * caught and printed, so a bad broadcast ends quietly.
 */
package com.rallalin.ireappro.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.ui.AppDatabase;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.SplashActivity;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.CustomerJourney;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomerJourneyReceiver extends BroadcastReceiver {
    /**
     * Builds a notification id from the current day of month and time as "ddHHmmss" in the
     * device's time zone, so day 25 at 14:30:05 gives 25143005. The largest possible value,
     * 31235959, fits in an int, and Locale.US fixes the digit format that parseInt reads. Two
     * calls within the same second return the same id, so the later notification replaces the
     * earlier one.
     */
    public int createNotificationId() {
        java.util.Date now = new java.util.Date();
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(now));
    }

    /**
     * Posts one high-priority notification that opens intent when tapped and dismisses itself
     * after the tap. On Android 8 and later the "iReap POS Pro" channel must exist before notify,
     * so it is created on every call. Creating an existing channel again does not reset its
     * vibration, badge or lockscreen settings, so edits to those lines reach only devices where
     * the channel is new.
     */
    public void showNotification(Context context, String title, String message, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel_ID is passed to notify as the notification id; the channel itself is CHANNEL_ID.
        int Channel_ID = createNotificationId();
        CharSequence name = "Customer Journey";
        String CHANNEL_ID = "iReap POS Pro";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mChannel.enableVibration(true);
            mChannel.setShowBadge(true);
            nm.createNotificationChannel(mChannel);
        }
        // BigTextStyle lets the expanded notification show the whole message, while setContentText
        // below supplies the collapsed one-line text.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(message)
                .setBigContentTitle(title);

        PendingIntent pendingNotificationIntent = null;
        // On Android 12 and later a PendingIntent has to state its mutability, so FLAG_IMMUTABLE
        // is set there, while older versions get no flags. Request code 0 is the same for every
        // notification, and PendingIntent matching ignores extras and flags, so two notifications
        // aimed at the same activity share one PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingNotificationIntent =
                    PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingNotificationIntent =
                    PendingIntent.getActivity(context, 0, intent,
                            0);
        }

        // The vibration pattern, lights and priority set here act only below Android 8; from 8 on,
        // the channel created above decides how the notification alerts.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setStyle(bigTextStyle)
                .setContentTitle(title)
                .setContentText(message)
                .setVibrate(new long[]{100, 250})
                .setLights(Color.YELLOW, 500, 5000)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingNotificationIntent);

        // Both branches set the same small icon; only Android 5.0 and later also get the accent
        // colour from R.color.red_actionbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            notificationBuilder.setColor(context.getResources().getColor(R.color.red_actionbar));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        }
        Notification notification = notificationBuilder.build();
        NotificationManagerCompat.from(context).notify(Channel_ID, notification);
    }

    /**
     * customerEventKey stays empty and notificationIntent stays a blank Intent unless one of the
     * first three branches matches, and only a non-empty key leads to a notification. The database
     * check for cj_2 also runs inside this call.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        iReapApplication application = (iReapApplication) context.getApplicationContext();
        Intent notificationIntent = new Intent();
        String customerEventKey = "";
        AppDatabase db = AppDatabase.getInstance(context);
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String journeyString = "";
        List<CustomerJourney> journeyList;
        try {
            // The language resource decides which Remote Config key holds the journey texts: "id"
            // selects cust_journey_id, and any other value selects cust_journey_en. getString
            // returns the values already activated, or the defaults, and does no fetch of its own.
            if (context.getResources().getString(R.string.mode_lang).equals("id")) {
                journeyString = remoteConfig.getString("cust_journey_id");
            } else {
                journeyString = remoteConfig.getString("cust_journey_en");
            }
            // The anonymous TypeToken subclass keeps the generic List<CustomerJourney> type at
            // runtime, so Gson builds CustomerJourney objects rather than maps.
            Type jType = new TypeToken<List<CustomerJourney>>() {
            }.getType();
            // Malformed JSON leaves journeyList null, so the Analytics event below is still
            // logged. An empty string also parses to null, which makes the loop below throw for
            // the keys that notify.
            try {
                journeyList = application.getGson().fromJson(journeyString, jType);
            } catch (Exception e) {
                e.printStackTrace();
                journeyList = null;
            }
            // Each branch reads the key again and compares it ignoring case, so
            // "CJ_1_After_Downloaded" also matches here. A broadcast with no extras, or with no
            // customer_journey_key, throws at this comparison. The outer catch swallows that
            // exception, so nothing is logged or shown.
            if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_1_after_downloaded")) {
                customerEventKey = "cj_1_after_downloaded";
                notificationIntent = new Intent(context, SplashActivity.class);
                // NEW_TASK combined with CLEAR_TASK makes the tap open SplashActivity as the only
                // activity in a fresh task.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try {
                    // A failure in logEvent is caught on its own, so the notification for this key
                    // is still prepared if logging throws.
                    analytics.logEvent("cj_1_after_downloaded", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_2_before_registration")) {
                // A user counts as registered when the "registered" preference is true, or else
                // when localVarDao.isRegistered() returns true; the DAO is asked only when the
                // preference is false. Registered users land in MainActivity and everyone else in
                // SplashActivity.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean registered = prefs.getBoolean("registered", false);
                if ((!registered) && (db.localVarDao.isRegistered())) {
                    registered = true;
                }
                if (registered) {
                    notificationIntent = new Intent(context, MainActivity.class);
                } else {
                    notificationIntent = new Intent(context, SplashActivity.class);
                }
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                customerEventKey = "cj_2_before_registration";
                try {
                    analytics.logEvent("cj_2_before_registration", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_3_after_registration")) {
                // cj_3 opens SplashActivity, as cj_1 does, whatever the registration state.
                customerEventKey = "cj_3_after_registration";
                notificationIntent = new Intent(context, SplashActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try {
                    analytics.logEvent("cj_3_after_registration", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_4_before_sales")) {
                // From cj_4 onward the branches only log an Analytics event named after the key.
                // customerEventKey stays empty, so no notification follows.
                try {
                    analytics.logEvent("cj_4_before_sales", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_5_step_before_category_24h")) {
                try {
                    analytics.logEvent("cj_5_step_before_category_24h", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_6_step_before_category")) {
                try {
                    analytics.logEvent("cj_6_step_before_category", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_7step_create_category")) {
                try {
                    analytics.logEvent("cj_7step_create_category", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_8_step_before_product_24h")) {
                try {
                    analytics.logEvent("cj_8_step_before_product_24h", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_9_step_create_product")) {
                try {
                    analytics.logEvent("cj_9_step_create_product", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_10_step_before_sales_24h")) {
                try {
                    analytics.logEvent("cj_10_step_before_sales_24h", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_11_trial_expired_7d")) {
                try {
                    analytics.logEvent("cj_11_trial_expired_7d", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_12_create_sales")) {
                try {
                    analytics.logEvent("cj_12_create_sales", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_13_not_sales_yet_afternoon")) {
                try {
                    analytics.logEvent("cj_13_not_sales_yet_afternoon", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_14_not_sales_yet_2d")) {
                try {
                    analytics.logEvent("cj_14_not_sales_yet_2d", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_15_sales_yet_every_morning")) {
                try {
                    analytics.logEvent("cj_15_sales_yet_every_morning", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_16_sales_yet_every_month")) {
                try {
                    analytics.logEvent("cj_16_sales_yet_every_month", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_17_random")) {

                try {
                    analytics.logEvent("cj_17_random", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_18_step_create_gr")) {

                try {
                    analytics.logEvent("cj_18_step_create_gr", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_19_step_create_gi")) {

                try {
                    analytics.logEvent("cj_19_step_create_gi", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_20_boarding_product_start")) {


                try {
                    analytics.logEvent("cj_20_boarding_product_start", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_21_boarding_product_skip")) {

                try {
                    analytics.logEvent("cj_21_boarding_product_skip", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_22_boarding_product_follow")) {


                try {
                    analytics.logEvent("cj_22_boarding_product_follow", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_24_boarding_sales_start")) {

                try {
                    analytics.logEvent("cj_24_boarding_sales_start", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_25_boarding_sales_skip")) {

                try {
                    analytics.logEvent("cj_25_boarding_sales_skip", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_26_boarding_sales_follow")) {

                try {
                    analytics.logEvent("cj_26_boarding_sales_follow", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_27_boarding_support")) {

                try {
                    analytics.logEvent("cj_27_boarding_support", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_28_boarding_gr")) {

                try {
                    analytics.logEvent("cj_28_boarding_gr", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_29_boarding_report")) {

                try {
                    analytics.logEvent("cj_29_boarding_report", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_30_boarding_reset")) {

                try {
                    analytics.logEvent("cj_30_boarding_reset", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_31_boarding_complete")) {

                try {
                    analytics.logEvent("cj_31_boarding_complete", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_32_boarding_scanner")) {

                try {
                    analytics.logEvent("cj_32_boarding_scanner", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_33_boarding_web_admin_start")) {

                try {
                    analytics.logEvent("cj_33_boarding_web_admin_start", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_35_boarding_web_admin_follow")) {

                // The cj_35 branch comes before cj_34, but each branch compares against its own
                // literal, so the order does not change which branch runs.
                try {
                    analytics.logEvent("cj_35_boarding_web_admin_follow", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_34_boarding_web_admin_skip")) {

                // A key that matches none of the branches logs no event and leaves
                // customerEventKey empty, so the method ends without a notification.
                try {
                    analytics.logEvent("cj_34_boarding_web_admin_skip", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //send notif (only the first three journey steps notify)
            if (!customerEventKey.equalsIgnoreCase("")) {
                // title and message start empty, so if the Remote Config list has no entry for the
                // key the notification is still posted with empty text. The match ignores case and
                // the first matching entry wins. For example, with customerEventKey
                // "cj_2_before_registration" and a list whose second entry has key
                // "CJ_2_BEFORE_REGISTRATION", the title and body come from that second entry.
                String title = "";
                String message = "";
                for (CustomerJourney cj : journeyList) {
                    if (cj.getKey().equalsIgnoreCase(customerEventKey)) {
                        title = cj.getTitle();
                        message = cj.getBody();
                        break;
                    }
                }

                // The notification is posted even when logEvent threw earlier in the branch.
                showNotification(context, title, message, notificationIntent);
            }

        } catch (Exception e) {
            // Any exception, such as a missing extra, a null journey list or a failing database
            // call, ends onReceive here with only a printed stack trace.
            e.printStackTrace();
        }
    }
}
