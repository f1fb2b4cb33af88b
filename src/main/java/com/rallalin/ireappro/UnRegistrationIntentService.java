/*
 * Handles intents by dropping the "global" topic and, when given, the company topic passed in
 * CompanyKey. Nothing is unsubscribed unless a non-empty "registrationToken" preference exists.
 */
package com.rallalin.ireappro;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Unsubscribes this device from Firebase Cloud Messaging topics.
 */

public class UnRegistrationIntentService extends IntentService {

    /**
     * Topics dropped on every run that passes the token check.
     */
    private static final String[] DEFAULT_TOPICS = new String[] {"global"};

    public UnRegistrationIntentService() {
        super("UnRegIntentService");
    }

    private void unsubscribe(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    private void unsubscribeGlobalTopics() {
        for (String topic : DEFAULT_TOPICS) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            synchronized ("UnRegIntentService") {
                // With no stored token, no topic is touched. Any exception in the block is caught
                // and discarded.
                String token = sharedPreferences.getString("registrationToken", "");
                if(token!=null && !token.isEmpty()) {
                    unsubscribeGlobalTopics();

                    Bundle extra = intent.getExtras();

                    if (extra != null) {
                        if (extra.containsKey("CompanyKey")) {
                            String topicID = extra.getString("CompanyKey", "");
                            // CompanyKey has the form "COMP_<id>", as built in SplashActivity; an
                            // empty value is skipped.
                            if (!"".equals(topicID)) {
                                unsubscribe(topicID);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }
}
