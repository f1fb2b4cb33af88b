/*
 * Prints a hold through HoldOrderPrinter2 on a background thread, with the logged-in user set as
 * staff. It then chains repeat runs 2 s apart while retries stays above 1, with no pause before
 * printing.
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

public class HoldPrintTask2 extends AsyncTask<Void, String, Integer>  {

	private BluetoothDevice device;
	private int retries = 1;
	private iReapApplication app;
	private Context context;
	private Hold hold;
	
	public HoldPrintTask2(BluetoothDevice d,Context c,Hold h,iReapApplication a){
		super();
		this.device = d;	
		this.hold = h;
		this.app = a;
        this.context = c;
        
	}
	
	protected Integer doInBackground(Void... dummy) {
		try {
			HoldOrderPrinter2 p = new HoldOrderPrinter2(device,hold,app);
			p.setStaff(app.getLoggedInUser());
			p.printOrder();
		} catch (Exception e) {
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
			// Any exception becomes result 1, which shows the failure toast; 0 means printOrder
			// returned normally.
			return 1;
		}
		return 0;
    }
	
	protected void onPostExecute(Integer result) {
		if (result!=0){
			Toast.makeText(context, "Print failed connection loss",Toast.LENGTH_LONG).show();
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	// Each new task gets retries minus one, so setRetries(n) yields n runs, each
		    	// starting 2 s after the previous one completes.
		    	if ((retries>1)){
					HoldPrintTask2 task = new HoldPrintTask2(device,context,hold,app);
					task.setRetries(retries-1);
					task.execute();
		    	}
		    }
		}, 2000);
	}
	
	public void setRetries(int r){
		this.retries = r;
	}

}
