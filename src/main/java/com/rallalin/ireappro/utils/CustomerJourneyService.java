/*
 * Forwards queued customer-journey work to CustomerJourneyReceiver as an explicit broadcast.
 * Callers pass an intent carrying customer_journey_key to enqueueWork. onHandleWork later reads
 * that key on a background thread and, for the keys it recognises, sends a new intent to
 * CustomerJourneyReceiver holding the same key in lower case. cj_11_trial_expired_7d and
 * cj_13_not_sales_yet_afternoon are matched but forward nothing, and keys with no branch, such as
 * cj_2_before_registration or cj_4_before_sales, are dropped as well. Of the forwarded keys only
 * cj_1 and cj_3 make the receiver post a notification; the rest only reach Analytics.
 */
package com.rallalin.ireappro.utils;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class CustomerJourneyService extends JobIntentService {

    /**
     * JobIntentService expects one job id for every enqueue of a given service class, so keep 1001
     * fixed for all work sent to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, CustomerJourneyService.class, 1001, intent);
    }

    /**
     * Each branch compares the incoming key ignoring case, so "CJ_3_AFTER_REGISTRATION" enters the
     * cj_3 branch and is forwarded as "cj_3_after_registration".
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // The work intent must carry extras with customer_journey_key. Otherwise getExtras() or
        // getString() yields null and this first comparison throws, and nothing in this method
        // catches that exception.
        if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_1_after_downloaded")) {
            // The intent names CustomerJourneyReceiver by class, so sendBroadcast delivers it to
            // that receiver alone rather than to anything listening for an action. Only the
            // customer_journey_key extra is copied, and any other extras on the work intent are
            // left behind.
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_1_after_downloaded");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_3_after_registration")) {
            // Once forwarded, cj_3 makes the receiver show its notification that opens
            // SplashActivity.
            Intent broadcastIntent1 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent1.putExtra("customer_journey_key", "cj_3_after_registration");
            sendBroadcast(broadcastIntent1);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_6_step_before_category")) {
            // From here on, each forwarded key reaches a receiver branch that only logs an
            // Analytics event and shows no notification.
            Intent broadcastIntent3 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent3.putExtra("customer_journey_key", "cj_6_step_before_category");
            sendBroadcast(broadcastIntent3);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_7step_create_category")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_7step_create_category");
            sendBroadcast(broadcastIntent4);
        }  else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_9_step_create_product")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_9_step_create_product");
            sendBroadcast(broadcastIntent4);
        }  else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_11_trial_expired_7d")) {
            // no broadcast for this key
        }   else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_12_create_sales")) {
            // cj_12 is forwarded while cj_13, matched just below, is not. The receiver's branch
            // for cj_13 runs only if some other sender broadcasts that key.
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_12_create_sales");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_13_not_sales_yet_afternoon")) {
            // no broadcast for this key
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_18_step_create_gr")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_18_step_create_gr");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_19_step_create_gi")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_19_step_create_gi");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_20_boarding_product_start")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_20_boarding_product_start");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_21_boarding_product_skip")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_21_boarding_product_skip");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_22_boarding_product_follow")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_22_boarding_product_follow");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_24_boarding_sales_start")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_24_boarding_sales_start");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_25_boarding_sales_skip")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_25_boarding_sales_skip");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_26_boarding_sales_follow")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_26_boarding_sales_follow");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_27_boarding_support")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_27_boarding_support");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_28_boarding_gr")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_28_boarding_gr");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_29_boarding_report")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_29_boarding_report");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_30_boarding_reset")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_30_boarding_reset");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_31_boarding_complete")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_31_boarding_complete");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_32_boarding_scanner")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_32_boarding_scanner");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_33_boarding_web_admin_start")) {
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_33_boarding_web_admin_start");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_35_boarding_web_admin_follow")) {
            // The cj_35 branch sits before cj_34, but each branch compares against its own
            // literal, so the order does not affect which branch runs.
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_35_boarding_web_admin_follow");
            sendBroadcast(broadcastIntent4);
        } else if (intent.getExtras().getString("customer_journey_key").equalsIgnoreCase("cj_34_boarding_web_admin_skip")) {
            // This is the last branch. A key matching none of the branches falls out of
            // onHandleWork without sending anything, and the work item still counts as finished.
            Intent broadcastIntent4 = new Intent(this, CustomerJourneyReceiver.class);
            broadcastIntent4.putExtra("customer_journey_key", "cj_34_boarding_web_admin_skip");
            sendBroadcast(broadcastIntent4);
        }
    }
}
