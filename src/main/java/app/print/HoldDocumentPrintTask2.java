/*
 * Prints a held document in the background through an EposPrinter set to the T9 print command. It
 * shows a short toast when the result is non-zero, and repeats for extra copies by starting a
 * fresh task two seconds after each run.
 */
package app.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;

import bluetooth2.EposPrinter;

public class HoldDocumentPrintTask2 extends AsyncTask<Void, String, Integer> {
	private iReapApplication app;
	private Context context;
	private int copies = 1;
	private Hold hold;

	public HoldDocumentPrintTask2(iReapApplication app, Context context, Hold hold) {
		this.app = app;
		this.hold = hold;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			EposPrinter printer;
			printer = new EposPrinter(app.getPrinterBluetoothName());
			printer.setPrintCommand(EposPrinter.PrintCommand.T9);
			EposHoldPrinter ehp = new EposHoldPrinter(printer, hold, app);
			ehp.setStaff(app.getLoggedInUser());
			// The value from printIfReady() becomes the task result; any exception leads to 1
			// instead.
			return ehp.printIfReady();

		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "printing failed", e);
		}
		return 1;

	}


	protected void onPostExecute(Integer result) {
		if (result != 0)
			Toast.makeText(context, "Printing failed, connection loss",
					Toast.LENGTH_SHORT).show();
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// A new task is needed for each copy because an AsyncTask instance can be executed
				// only once. copies drops by one per run, even after a failure.
				if (1 < copies) {
					HoldDocumentPrintTask2 api = new HoldDocumentPrintTask2(app, context, hold);

					api.setCopies(copies - 1);
					api.execute();
				}
			}
		}, 2000);

	}

	public void setCopies(int copies) {
		this.copies = copies;
	}
}
