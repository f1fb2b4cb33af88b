/*
 * Prints a held order on a background thread through HoldPrinter and reruns itself to produce
 * extra copies. doInBackground returns 0 on success and 1 on any exception. onPostExecute shows a
 * toast for 1 and, two seconds later, starts a fresh task with retryCount lowered by one while the
 * count is still above 1.
 */
package app.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;

public class PrintTask extends AsyncTask<Void,String,Integer>
{
	private iReapApplication app;
	private Hold hold;
	private Context context;
	/**
	 * Copies left including this run. The default 1 prints once, and 3 runs three tasks two
	 * seconds apart. A failed run still chains to the next.
	 */
	private int retryCount = 1;

	public PrintTask(Context c,Hold hold,iReapApplication a)
	{
		super();
		this.app = a;
		this.hold = hold;
		this.context = c;
	}

	@Override
	protected Integer doInBackground(Void[] params)
	{
		try
		{
			HoldPrinter printer = new HoldPrinter(hold,app);
			printer.setUser(app.getLoggedInUser());
			printer.print();
			return 0;
		}
		catch (Exception ex)
		{
			Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
			return 1;
		}
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		if (result != 0)
		{
			Toast.makeText(context,"Print failed connection loss",Toast.LENGTH_LONG).show();
		}

		// print the remaining copies one after another
		new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (1 < retryCount)
					{
						PrintTask pt = new PrintTask(context,hold,app);
						pt.setRetryCount(retryCount-1);
						pt.execute();
					}
				}}, 2000);
	}

	public void setRetryCount(int count) {
		retryCount = count;
	}
}
