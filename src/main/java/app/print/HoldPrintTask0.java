/*
 * Prints a hold on a Bluetooth device off the UI thread using HoldPrinter31. Back on the UI
 * thread, it shows a toast if printing failed and may start a fresh copy of itself two seconds
 * later. Each follow-up task gets the same device, context, hold and app, with a retry count one
 * lower, so the chain stops once the count reaches 1.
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

/**
 * Async printing
 */
public class HoldPrintTask0 extends AsyncTask<Void, String, Integer> {
    private BluetoothDevice device;
    private Context context;
    private Hold hold;
    private iReapApplication app;
    /**
     * This counts total runs, not only retries after a failure, because the next run is scheduled
     * whatever the result. A value of 3 prints three times (3, then 2, then 1).
     */
    private int retryCount = 1;

    public HoldPrintTask0(BluetoothDevice device, Context context, Hold dto, iReapApplication app) {
        this.device = device;
        this.hold = dto;
        this.app = app;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            HoldPrinter31 printer = new HoldPrinter31(device, hold, app);
            printer.setUser(app.getLoggedInUser());
            printer.print();
            // 0 means success and 1 means failure; onPostExecute shows the toast only for a
            // non-zero result.
            return 0;
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()), ex);
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer i) {
        if (i != 0) {
            Toast.makeText(this.context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        // A new task object is built because an AsyncTask instance can be executed only once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (1 < retryCount) {
                    HoldPrintTask0 re = new HoldPrintTask0(device, context, hold, app);
                    re.setRetryCount(retryCount - 1);
                    re.execute();
                }
            }
        }, 2000);
    }

    public void setRetryCount(int c) {
        retryCount = c;
    }
}
