/*
 * Prints a hold on a Bluetooth printer from a background thread. It picks the first bonded device
 * whose name matches the configured printer name and, if an address is set, whose address matches
 * too. It then opens a StarIOPort to that device and hands the port to StarHoldReceiptPrinter. On
 * the main thread, onPostExecute shows a toast on failure and, two seconds later, starts a new
 * task with one fewer copy, so extra copies print one after another.
 */
package app.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;

import com.starmicronics.stario.StarIOPort;

/**
 * Finds the configured bonded printer and prints the hold through StarIOPort. Returns 0 on
 * success and 1 on any failure.
 */
public class DeviceLookupPrintTask extends AsyncTask<Void, String, Integer> {
	
	/**
	 * Copies left including this run; a value of 1 or less ends the chain after this print.
	 */
	private int copies = 1;
	private iReapApplication app;
	private Hold hold;
	private Context context;
	
	public DeviceLookupPrintTask(iReapApplication app, Context context, Hold hold) {
		this.app = app;
		this.hold = hold;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			BluetoothDevice brt = null;
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// A null adapter means no Bluetooth hardware, and a disabled adapter has no bonded
			// devices to search, so both cases return 1.
			if ((adapter != null) && (adapter.isEnabled())) {
				// first bonded device matching the configured name and, if set, address
				for (BluetoothDevice b : adapter.getBondedDevices()) {
					if (app.getPrinterBluetoothName().equalsIgnoreCase(b.getName())) {
						// A null or empty stored address accepts any bonded device whose name
						// matches.
						if (app.getPrinterBluetoothAddress() == null
							|| app.getPrinterBluetoothAddress().isEmpty()
							|| app.getPrinterBluetoothAddress().equalsIgnoreCase(b.getAddress())) {
							brt = b;
							break;
						}
					}
				}
				if (brt != null) {
					new StringBuilder().append("ready to print to ").append(brt.getName()).append("-")
							.append(brt.getAddress());
					
					// The connection is opened by the matched device's address.
					StarIOPort printer = StarIOPort.getPort(
									"BT:"+brt.getAddress(), "", 3000, context);
					
					StarHoldReceiptPrinter starPrinter = new StarHoldReceiptPrinter(hold, app, printer);
					starPrinter.setStaff(app.getLoggedInUser());
					starPrinter.print();
					
					return 0;
				} else {
					Log.e(getClass().getName(),
							"selected bluetooth printer not found in device bounded");
					return 1;
				}
			} else {
				Log.e(getClass().getName(), "bluetooth adapter not found or not ready");
				return 1;
			}
		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(), "printing failed", ex);
		}
		return 1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result != 0) {
			Toast.makeText(context, "Printing failed, connection loss", Toast.LENGTH_SHORT).show();
		}
		// Handler() binds to the looper of the thread that calls it, here the main thread.
		// Example: copies 3 prints now, then a task with 2, then a task with 1, which starts no
		// further task.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (1 < copies) {
					DeviceLookupPrintTask print = new DeviceLookupPrintTask(app, context,hold);
					print.setCopies(copies - 1);
					print.execute();
				}
			}
		}, 2000);
	}

	/**
	 * Call before execute(); only onPostExecute reads this value.
	 */
	public void setCopies(int copies) {
		this.copies = copies;
	}

}
