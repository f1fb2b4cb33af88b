/*
 * Prints a held order (Hold) on a Bluetooth device off the UI thread. doInBackground gives the
 * hold and the logged-in user to HoldPrinter2 and returns 0 on success or 1 on any exception.
 * onPostExecute shows a toast on failure and may start a fresh copy of the task.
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

public class BluetoothPrintTask3 extends AsyncTask<Void, String, Integer> {
    private BluetoothDevice device;
    private Hold hold;
    private Context context;
    private iReapApplication app;
    /**
     * Total number of runs, this one included; the default of 1 means no re-run, and setRetries
     * must be called before execute.
     */
    private int retries=1;

    public BluetoothPrintTask3(BluetoothDevice device, Context context, Hold hold, iReapApplication app) {
        this.device = device;
        this.hold = hold;
        this.app = app;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {

        try {

            HoldPrinter2 printer = new HoldPrinter2(device,hold,app);
            printer.setUser(app.getLoggedInUser());
            printer.printHold();
            return 0;

        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            return 1;
        }
    }

    /**
     * Runs on the UI thread, so the no-argument Handler below posts to the main looper. The
     * delayed re-run is scheduled whether the print succeeded or failed: with retries 3 the task
     * runs three times (3, then 2, then 1), and the task holding 1 stops.
     */
    @Override
    protected void onPostExecute(Integer integer) {
        if(integer!=0 ){
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        // run the print again after a delay while retries remain
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(1<retries){

                    BluetoothPrintTask3 task = new BluetoothPrintTask3(device,context,hold,app);
                    task.setRetries(retries-1);
                    task.execute();

                }

            }
        }, 2000);


    }

    public void setRetries(int retries) {
        this.retries = retries;
    }
}
