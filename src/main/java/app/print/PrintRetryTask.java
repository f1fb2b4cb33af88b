/*
 * Prints a hold order in the background and repeats the print a set number of times.
 * doInBackground waits 2.5 seconds, then calls printOrder on a HoldOrderPrinter3 built for the
 * device, hold and logged-in user, returning 0 if no exception escaped and 1 otherwise.
 * onPostExecute shows a toast on failure, then 2 seconds later starts a new task with retryCount
 * reduced by one while it is above 1. Example: a count of 3 gives three runs, with counts 3, 2 and
 * 1, whatever each result was.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;

import java.util.Date;

public class PrintRetryTask extends AsyncTask<Void, String, Integer>{
	
	private BluetoothDevice device;
	private Context context;
	private Hold hold;
	private iReapApplication app;
	/**
	 * Defaults to 1, meaning a single run with no repeat; set it with setRetryCount before
	 * execute.
	 */
	private int retryCount = 1;
	
	public PrintRetryTask(BluetoothDevice device, Context context, Hold hold, iReapApplication app) {
		this.device = device;
		this.hold = hold;
		this.app = app;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		
		try {
			// now time for printing
			HoldOrderPrinter3 printer = new HoldOrderPrinter3(device, hold, app);
			printer.setUser(app.getLoggedInUser());
			
			String ns = "Dari Task" + (new Date()).toString();
			
			// sleep 2.5 seconds
			try {
				// An interrupted sleep is ignored and printing goes ahead.
				Thread.sleep(2500);
			} catch (Exception e) {}
			
			printer.printOrder();
			
			return 0;

		} catch (Exception e) {
			Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			return 1;
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {

		if (result != 0) {
			// show toast failed message
			Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
		}
		
		// onPostExecute runs on the main thread, so this Handler posts the next attempt there. A
		// new task is built each time because an AsyncTask can be executed only once.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// print again while retries remain
				if (1 < retryCount) {
					PrintRetryTask task = new PrintRetryTask(device, context, hold, app);
					task.setRetryCount(retryCount-1);
					task.execute();
				}
			}
		}, 2000);

	}

	/**
	 * Must be called before execute to take effect; values of 1 or less mean no repeat.
	 */
	public void setRetryCount(int retryCount) {
	
		this.retryCount = retryCount;
	
	}
	
}
