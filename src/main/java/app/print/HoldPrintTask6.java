/*
 * Prints a Hold on a background thread through HoldOrderPrinter32, with staff taken from the
 * logged-in user, then on the UI thread shows a toast on failure and chains further copies. Each
 * further copy is a fresh task started 2000 ms after the previous one finishes, carrying copies
 * minus one.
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

public class HoldPrintTask6 extends AsyncTask<Void, String, Integer>
{
	private BluetoothDevice device;
	private iReapApplication app;
	private Context context;
	private int copies = 1;
	private Hold hold;	
	
	public HoldPrintTask6(BluetoothDevice device, Context context, Hold hold, iReapApplication app)
	{
		this.device = device;		
		this.hold = hold;
		this.app = app;
		this.context = context;
	}
	
	@Override
	protected Integer doInBackground(Void... params)
	{				
		try
		{							
			HoldOrderPrinter32 printer = new HoldOrderPrinter32(device, hold, app);			
			printer.setStaff(app.getLoggedInUser());
			// The value printHold gives back is not used; only an exception turns the result into
			// 1.
			printer.printHold();
			return 0;
		}
		catch (Exception e)
		{
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));			
			return 1;
		}
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		if (result != 0)
		{
			Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
		}
		
		new Handler().postDelayed(new Runnable() 
		{
	        @Override
			public void run() 
	        {
	        	// Chaining goes on after a failed print as well; with copies set to 3 the tasks
	        	// run with 3, 2 and 1, giving three prints.
	        	if (1 < copies)
	        	{
	        		HoldPrintTask6 task = new HoldPrintTask6(device, context, hold, app);
	        		task.setCopies(copies - 1);
	        		task.execute();
	        	}
	        }
		}, 2000);
	}
	
	public void setCopies(int copies)
	{
		this.copies = copies;
	}	
}
