/*
 * Starts and stops the ApiService server, which other devices can join by scanning a QR code of
 * its address. The activity binds to the service in onResume and unbinds in onPause, and over the
 * same span listens for local STATUS_BROADCAST intents; both the binding callback and the
 * broadcasts call setServerState, the only place serverRunning, the button and the status text
 * change. A partial wake lock is acquired whenever the server is reported running and released
 * when it stops or the activity is destroyed. On Android M and later the server starts only once
 * the app is exempt from battery optimization.
 */
package com.rallalin.ireappro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.rallalin.ireappro.api.ApiService;
import com.rallalin.ireappro.model.InAppPurchase;

import java.lang.reflect.Field;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.subscription.SubscriptionExpiryChecker;

public class MultiDeviceActivity extends Activity {
	private final String logTag = this.getClass().getName();
	private iReapApplication app;
	private boolean serverRunning = false;
	private ApiService apiService;
	private ApiServiceConnection serviceConnection;
	/**
	 * Registered in onResume and unregistered in onPause, so changes while paused are picked up
	 * only when the next binding reports isRunning.
	 */
	private StatusReceiver statusReceiver = new StatusReceiver();
	private ImageView qrCodeView;
	/**
	 * Request code that onActivityResult matches to recognise the battery-optimization screen's
	 * result.
	 */
	private static int batteryRequestCode = 120;
	private Button toggleButton;
	private TextView statusText;
	private MultiFormatWriter qrWriter = new MultiFormatWriter();
	private PowerManager powerManager;
	/**
	 * Created in onCreate but not acquired there; the receiver and binding callback acquire and
	 * release it, checking isHeld so it is never taken twice.
	 */
	private PowerManager.WakeLock wakeLock;
	
	public class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// Only the values "start" and "stop" act; any other value or a missing key is ignored.
			if (extras != null && extras.containsKey("key_status")){
				if (extras.getString("key_status").equals("start")) {
					setServerState(true);
					if (!wakeLock.isHeld()) wakeLock.acquire();
				}
				if (extras.getString("key_status").equals("stop")) {
					setServerState(false);
					if (wakeLock.isHeld()) wakeLock.release();
				}
			}
		}
	}

	private class ApiServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Reads the running state on each bind, so returning to this screen resynchronises the
			// button and wake lock with the server.
			apiService = ((ApiService.ServiceBinder) service).getService();
			if (apiService != null) {
				if (apiService.isRunning()) {
					setServerState(true);
					if (!wakeLock.isHeld()) wakeLock.acquire();
				} else {
					setServerState(false);
					if (wakeLock.isHeld()) wakeLock.release();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so start and stop requests are skipped until the service binds again.
			apiService = null;
		}
	};

	private void showQrCode() {
		try {
			// An empty address leaves the previous image in place; otherwise the address is
			// encoded as a 300 by 300 QR matrix and rendered to a bitmap.
			final String serverAddress = ApiUrls.getServerAddress(true);
			if (!serverAddress.isEmpty()) {
				BitMatrix bitMatrix = qrWriter.encode(serverAddress, BarcodeFormat.QR_CODE, 300, 300);

				Bitmap rawBitmap = new com.journeyapps.barcodescanner.BarcodeEncoder().createBitmap(bitMatrix);

				qrCodeView.setImageBitmap(rawBitmap);
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the private sHasPermanentMenuKey flag of ViewConfiguration through reflection so the
	 * device is treated as having no hardware menu key; any failure is only printed.
	 */
	private void disableHardwareMenuKey() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A failure to query PowerManager counts as exempt, so startServer goes ahead and starts the
	 * service.
	 */
	private boolean isBatteryOptimizationIgnored() {
		try {
			String packageName = getPackageName();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm.isIgnoringBatteryOptimizations(packageName))
				return true;
			else
				return false;
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return true;
	}

	private void requestIgnoreBatteryOptimization() {
		try {
			Intent intent = new Intent();
			String packageName = getPackageName();

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// When already exempt this opens the general settings list; otherwise it asks for this
			// package specifically, identified by a "package:" URI.
			if (pm.isIgnoringBatteryOptimizations(packageName))
				intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			else {
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
			}

			startActivityForResult(intent, batteryRequestCode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void toggleServer() {
		// serverRunning changes only in setServerState, so the button acts on the last reported
		// server state, not on the last tap.
		if (serverRunning)
			stopServer();
		else
			startServer();
	}

	private void startServer() {
		// Does nothing while unbound or already running. The button and status text are not
		// updated here; they change when the service reports its state.
		if (apiService != null && !apiService.isRunning()) {
			// on marshmallow we will check for battery optimization setting
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
				if (isBatteryOptimizationIgnored()) {
					startService(new Intent(this, ApiService.class));
					showQrCode();
				} else
					requestIgnoreBatteryOptimization();
			} else {
				startService(new Intent(this, ApiService.class));
				showQrCode();
			}
		}
	}

	private void stopServer() {
		// The QR image is cleared at once, even when the service is not reachable.
		qrCodeView.setImageBitmap(null);
		if (apiService != null) {
			if (apiService.isRunning())
				apiService.shutdown();
		} else {
			Log.e(logTag, "cannot get service access handler, do nothing");
		}
	}

	public void setServerState(boolean running) {
		if (running) {
			toggleButton.setEnabled(true);
			toggleButton.setText(R.string.text_stopserver);
			toggleButton.setBackgroundResource(R.drawable.stopbutton);
			serverRunning = true;
			// An empty address puts the multiple_device_offline string into the status line in
			// place of the address.
			final String serverAddress = ApiUrls.getServerAddress(true);

			final String runAddress =serverAddress.isEmpty() ? getResources()
					.getString(R.string.multiple_device_offline) : serverAddress;
			String status = getString(R.string.text_multiserver_status_run, runAddress);

			statusText.setText(status);
			// Larger, centred text distinguishes the running status from the stopped one.
			statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			// center the text
			statusText.setGravity(Gravity.CENTER_HORIZONTAL);

			// show QR Code
			showQrCode();
		} else {
			toggleButton.setEnabled(true);
			toggleButton.setText(R.string.text_startserver);
			toggleButton.setBackgroundResource(R.drawable.startbutton);
			serverRunning = false;
			statusText.setText(getString(R.string.text_multiserver_status_stop));
		}
	}

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		// Only an accepted battery-optimization request starts the service; cancelling leaves it
		// stopped.
		if (requestCode == batteryRequestCode && resultCode == RESULT_OK) {
			startService(new Intent(this, ApiService.class));
			showQrCode();
		}
    }
	
	@SuppressLint("InvalidWakeLockTag")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multidevice);
		app = (iReapApplication)getApplication();
		toggleButton = (Button) findViewById(R.id.server_button);
		toggleButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toggleServer();
			}
		});
		
		statusText = (TextView) findViewById(R.id.statusText);
		statusText.setText(getString(R.string.text_multiserver_status_stop));

		qrCodeView = (ImageView) findViewById(R.id.qrCode);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off while the server runs.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.rallalin.ireappro:iReapProWakelockTag");


		// Starts in the stopped layout; the bind in onResume corrects it if the service is already
		// running.
		setServerState(false);
		disableHardwareMenuKey();

		AppDatabase appContainer = AppDatabase.getInstance(this);

		InAppPurchase subscription = appContainer.srDao.findLatest();
		// Same expiry check as the main menu screen: the latest subscription record, run 100 ms
		// after creation; findLatest must return a record here.
		new Handler().postDelayed(new SubscriptionExpiryChecker(subscription.getActiveUntil(), this), 100);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindService(serviceConnection);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
	}

	@Override
	protected void onResume() {
		// A fresh connection object is created on each resume, and that same object is unbound in
		// onPause.
		super.onResume();
		// bind service to this activity
		bindService(new Intent(this, ApiService.class), (serviceConnection = new ApiServiceConnection()), Context.BIND_AUTO_CREATE);

		IntentFilter statusFilter = new IntentFilter("com.rallalin.ireappro.STATUS_BROADCAST");
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, statusFilter);
	}

	@Override
	protected void onDestroy() {
		// Releases only if still held, since a "stop" status may already have released it.
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything leaves the menu with no entries.
		return true;
	}
}
