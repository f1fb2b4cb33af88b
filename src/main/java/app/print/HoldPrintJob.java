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
 * Same flow as the other hold task, but uses HoldOrderPrinterCut. Returns 0 on success and 1 when
 * the printer can't be reached or any exception is logged, and staff is read from the current user
 * for every copy.
 */
public class HoldPrintJob extends AsyncTask<Void, String, Integer>
{
	private final BluetoothDevice device;
	private final iReapApplication app;
	private final Context context;
	private int copies = 1;
	private final Hold hold;	
	
	public HoldPrintJob(BluetoothDevice device, Context context, Hold hold, iReapApplication app)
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
			HoldOrderPrinterCut printer = new HoldOrderPrinterCut(device, hold, app);			
			printer.setStaff(app.getLoggedInUser());
			return printer.printHold();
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
				
		// Even after a failure, another copy is queued 2000 ms later while copies exceeds 1.
		// copies = 2 prints twice in total.
		new Handler().postDelayed(new Runnable() 
		{
	        @Override
			public void run()
			{
	        	
	        	if (1 < copies)
	        	{
	        		HoldPrintJob task = new HoldPrintJob(device, context, hold, app);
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
