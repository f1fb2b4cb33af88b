/*
 * Runs the app's local API router inside an Android service and reports its start and stop through
 * local broadcasts. Each start command builds an AppRouter from the application, the shared
 * database instance and this service, then starts it. The running flag keeps repeated start
 * commands from creating a second router. shutdown stops the router, broadcasts the stop and ends
 * the service. Bound clients get the service object through ServiceBinder.
 */
package com.rallalin.ireappro.api;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallalin.ireappro.iReapApplication;

import java.io.IOException;

import api.AppRouter;
import app.ui.AppDatabase;

public class ApiService extends Service {
	
	private AppRouter router;
	private ServiceBinder binder = new ServiceBinder();
	/**
	 * Set before the router starts and cleared on start failure or shutdown; it is the only guard
	 * against starting twice.
	 */
	private boolean running;

	public class ServiceBinder extends Binder{
		public ApiService getService(){
			return ApiService.this;
		}
	}

	/**
	 * Sends action "com.rallalin.ireappro.STATUS_BROADCAST" through LocalBroadcastManager, with
	 * extra "key_status" set to "start" or "stop", so only receivers inside this app get it.
	 */
	public void broadcastStatus(boolean running) {
		Intent intent = new Intent("com.rallalin.ireappro.STATUS_BROADCAST");
		if(running == true){
			intent.putExtra("key_status", "start");
		}
		else{
			intent.putExtra("key_status", "stop");
		}
		LocalBroadcastManager.getInstance(this)
		.sendBroadcast(intent);
	}
	
	public void shutdown() {
		running = false;
		// No stop broadcast is sent if the router was never created, e.g. when shutdown runs
		// before any start command.
		if (router != null) {
			router.stop();
			broadcastStatus(false);
		}
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!running){
			running = true;
			try {
				iReapApplication app = (iReapApplication) getApplication();
				AppDatabase db = AppDatabase.getInstance(this);
				router = new AppRouter(app, db, this);
				router.start();
				broadcastStatus(true);
			} catch (IOException e) {
				Log.e("ApiService", "failed starting router", e);
				// Clearing the flag lets a later start command try again instead of being ignored.
				running = false;
			}
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it, so the
		// router only runs again after a new start command.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	
	}


	public boolean isRunning() {
		return running;
	}

}
