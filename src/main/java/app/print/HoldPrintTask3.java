/*
 * Prints a hold off the main thread through HoldOrderPrinter48 on a given Bluetooth device. It
 * returns 0 when printHold returns and 1 when it throws. onPostExecute shows a toast on failure,
 * then after two seconds starts a new task with one fewer copy while copies exceeds 1.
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

public class HoldPrintTask3 extends AsyncTask<Void, String, Integer> {
	
	/**
	 * Copies left including this run; the default of 1 prints once.
	 */
	private int copies = 1;
	private final iReapApplication app;
	private final Context context;
	private final Hold hold;
	private final BluetoothDevice device;
	
	public HoldPrintTask3(final BluetoothDevice device, final Context context, final Hold hold,
						final iReapApplication app) {
		
		this.device = device;
		this.hold = hold;
		this.app = app;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
					HoldOrderPrinter48 r = new HoldOrderPrinter48(device, hold, app);
					r.setStaff(app.getLoggedInUser());
					r.printHold();
					
			return 0;
		} catch (Exception ex) {
			Log.e(getClass().getName(), String.valueOf(ex.getMessage()), ex);
		}

		return 1;

	}

	@Override
	protected void onPostExecute(Integer result) {

		if (result != 0) {
			Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
		}

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Each further copy needs a new task, since an AsyncTask instance can be executed
				// only once.
				if (1 < copies) {
					HoldPrintTask3 print = new HoldPrintTask3(
										device, context, hold, app);
					print.setCopies(copies - 1);
					print.execute();
				}

			}
		}, 2000);

	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

}
