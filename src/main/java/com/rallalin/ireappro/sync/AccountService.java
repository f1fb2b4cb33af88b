/*
 * Bound service that hands the binder of a SyncAccountAuthenticator, built in onCreate, to whoever
 * binds, and builds the fixed account the sync code uses.
 */
package com.rallalin.ireappro.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.sync.SyncAccountAuthenticator;

public class AccountService extends Service {
    private static final String TAG = "AccountService";
    private SyncAccountAuthenticator authenticator;


    @Override
    public void onCreate() {

        Log.i(TAG, "Service created");
        authenticator = new SyncAccountAuthenticator(this);
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroyed");
    }

    /**
     * Returns a new Account on each call, always with name "sync" and type
     * "com.rallalin.ireappro"; Account equality compares exactly these two fields.
     */
    public static Account getSyncAccount() {
        return new Account("sync", "com.rallalin.ireappro");
    }


    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
