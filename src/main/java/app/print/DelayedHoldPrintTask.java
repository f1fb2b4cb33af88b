/*
 * Runs a hold print on a background thread through HoldReceiptPrinter2 after a 2.5 s pause. Back
 * on the main thread it shows a toast if the print failed and, 2 s later, starts a fresh task with
 * one fewer retry. With retries set to 3, three print runs take place in total.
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

public class DelayedHoldPrintTask  extends AsyncTask<Void, String, Integer> {
	
private BluetoothDevice device;
	
	private int retries = 1;
	
	private iReapApplication app;
	
	private Context context;
	
	private Hold hold;
	
	public DelayedHoldPrintTask(BluetoothDevice d,Context c,Hold h,iReapApplication a){
		super();
		this.device = d;	
		this.hold = h;
		this.app = a;
        this.context = c;
        
	}
	
	protected Integer doInBackground(Void... dummy) {
		try {
			HoldReceiptPrinter2 p = new HoldReceiptPrinter2(device,hold,app);
			p.setUser(app.getLoggedInUser());
			new StringBuilder().append("Dari Task").append(new Date().toString());
			// Any interrupt during the pause is swallowed, and printing still goes ahead.
			try{Thread.sleep(2500);}catch(Exception ex){}
			p.printOrder();
		} catch (Exception e) {
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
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
		    	// The task runs again whether or not this print failed; retries of 1, the default,
		    	// ends the chain.
		    	if ((retries>1)){
		    		DelayedHoldPrintTask task = new DelayedHoldPrintTask(device,context,hold,app);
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
