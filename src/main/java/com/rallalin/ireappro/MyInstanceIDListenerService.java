/*
 * Whenever Firebase reports a refreshed instance ID token, starts RegistrationIntentService; the
 * token itself is not put in the intent.
 */
package com.rallalin.ireappro;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
