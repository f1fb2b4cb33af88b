package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;

/**
 * This class prints a Hold document in the background and repeats the
 * printing as often as requested.
 */
public class HoldPrintTask4 extends AsyncTask<Void, String, Integer> {

	private BluetoothDevice device;
	private Hold hold;
	private Context context;
	private iReapApplication app;
	/**
	 * Total number of prints: 1 prints once. Each rerun starts with this value less one.
	 */
	private int retryCount = 1;

	/**
	 * Create a new printing request for a Hold document
	 * 
	 * @param device
	 *            The printer to print to
	 * @param context
	 *            The context to use to access Resources
	 * @param hold
	 *            The document to print
	 */
	public HoldPrintTask4(BluetoothDevice device, Context context, Hold hold,
			iReapApplication app) {
		this.device = device;
		this.hold = hold;
		this.app = app;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Void... nothing) {
		try {
			HoldPrinter3 printer = new HoldPrinter3(device, hold, app);
			printer.setStaff(app.getLoggedInUser());
			printer.print();
		} catch (Exception e) {
			Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
			return 1;
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer status) {
		if (status != 0) {
			Toast.makeText(context, "Print failed connection loss",
					Toast.LENGTH_LONG).show();
		}
		// This runs on the UI thread, so the handler posts there. The next print starts 2 seconds
		// later whether or not this one failed, so a count of 3 gives three prints.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (1 < retryCount) {
					HoldPrintTask4 task = new HoldPrintTask4(device,
							context, hold, app);
					task.setRetryCount(retryCount - 1);
					task.execute();
				}
			}
		}, 2000);

	}

	public void setRetryCount(int status) {
		retryCount = status;
	}

}
