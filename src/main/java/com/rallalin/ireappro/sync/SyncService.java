/*
 * Hosts one SyncAdapter for the whole process, created with autoInitialize true on the first
 * onCreate, and returns its binder to the sync framework.
 */
package com.rallalin.ireappro.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.rallalin.ireappro.iReapApplication;

import app.sync.SyncAdapter;

public class SyncService extends Service {
    /**
     * Static, so every instance of the service shares one adapter; syncLock makes sure it is
     * created only once.
     */
    private static SyncAdapter syncAdapter = null;
    private static final Object syncLock = new Object();

    @Override
    public void onCreate() {
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), (iReapApplication)getApplication(), true); //autoInitialize
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service lifecycle runs onCreate before onBind, so the adapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }

}
