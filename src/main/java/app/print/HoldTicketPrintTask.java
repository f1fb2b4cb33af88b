/*
 * Prints a hold ticket through HoldPrinter4 on a background thread, returning 0 on success and 1
 * when print() throws. The UI side shows a long toast on failure and chains follow-up copies.
 */
package app.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;

public class HoldTicketPrintTask extends AsyncTask<Void, String, Integer> {
	private Context context;
	private Hold hold;
	private iReapApplication app;
	private int copies = 1;

	public HoldTicketPrintTask(Context context, Hold hold,
                               iReapApplication app) {
		this.hold = hold;
		this.app = app;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			// A new HoldPrinter4 is built for every run, so each copy starts from a fresh printer
			// object.
			HoldPrinter4 api = new HoldPrinter4(context, hold,
					app);
			api.setStaff(app.getLoggedInUser());
			api.print();
		} catch (Exception e) {
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			return 1;
		}
		return 0;
	}


	protected void onPostExecute(Integer result) {
		if (result != 0)
			Toast.makeText(context, "Print failed connection loss",
					Toast.LENGTH_LONG).show();
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// With copies = 2, one more task with copies = 1 starts 2000 ms later and ends the
				// chain; a failed run does not stop it.
				if (1 < copies) {
					HoldTicketPrintTask api = new HoldTicketPrintTask(
							context, hold, app);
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
